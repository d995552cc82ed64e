package com.payment.platform.module.portal.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 应用视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ApplicationVO extends BaseVO {

    /** 租户ID */
    private Long tenantId;

    /** 创建人ID */
    private Long createdId;

    /** 修改人ID */
    private Long updatedId;

    /** 应用名称 */
    private String name;

    /** 访问地址 */
    private String accessUrl;

    /** 图标地址 */
    private String iconUrl;
}
