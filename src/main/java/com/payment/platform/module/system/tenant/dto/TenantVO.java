package com.payment.platform.module.system.tenant.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TenantVO extends BaseVO {

    /** 租户名称 */
    private String name;

    /** 租户编码 */
    private String code;

    /** 初始管理员密码（仅创建应答中给出一次） */
    private String adminPassword;
}
