package com.payment.platform.module.system.role.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 角色创建参数
 */
@Data
public class RoleCreateDTO {

    /** 角色名称 */
    @NotBlank(message = "角色名称不能为空")
    private String name;

    /** 角色编码 */
    private String code;

    /** 显示排序 */
    private Integer order;

    /** 数据权限范围 */
    private Integer dataScope;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
