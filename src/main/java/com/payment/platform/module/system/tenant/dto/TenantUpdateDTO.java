package com.payment.platform.module.system.tenant.dto;

import lombok.Data;

/**
 * 租户更新参数
 */
@Data
public class TenantUpdateDTO {

    /** 租户ID */
    private Long id;

    /** 租户名称 */
    private String name;

    /** 租户编码 */
    private String code;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
