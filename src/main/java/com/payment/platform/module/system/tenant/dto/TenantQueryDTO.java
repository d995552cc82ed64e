package com.payment.platform.module.system.tenant.dto;

import lombok.Data;

/**
 * 租户查询参数
 */
@Data
public class TenantQueryDTO {

    /** 租户名称（模糊） */
    private String name;

    /** 租户编码（模糊） */
    private String code;

    /** 状态 */
    private String status;
}
