package com.payment.platform.module.system.role.dto;

import lombok.Data;

/**
 * 角色更新参数（为空的字段不更新）
 */
@Data
public class RoleUpdateDTO {

    /** 角色名称 */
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
