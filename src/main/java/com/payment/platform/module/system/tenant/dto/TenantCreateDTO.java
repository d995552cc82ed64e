package com.payment.platform.module.system.tenant.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 租户创建参数
 */
@Data
public class TenantCreateDTO {

    /** 租户名称 */
    @NotBlank(message = "租户名称不能为空")
    private String name;

    /** 租户编码（同时作为初始管理员账号和密码） */
    @NotBlank(message = "租户编码不能为空")
    private String code;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
