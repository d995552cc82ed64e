package com.payment.platform.module.system.dept.dto;

import lombok.Data;

/**
 * 部门更新参数
 */
@Data
public class DeptUpdateDTO {

    /** 部门ID */
    private Long id;

    /** 部门名称 */
    private String name;

    /** 部门编码 */
    private String code;

    /** 显示排序 */
    private Integer order;

    /** 负责人 */
    private String leader;

    /** 联系电话 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 父级部门ID */
    private Long parentId;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
