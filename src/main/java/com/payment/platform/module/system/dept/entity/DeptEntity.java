package com.payment.platform.module.system.dept.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 部门表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dept")
public class DeptEntity extends UserBaseEntity {

    /** 部门名称 */
    private String name;

    /** 显示排序 */
    @TableField("\"order\"")
    private Integer order;

    /** 部门编码 */
    private String code;

    /** 负责人 */
    private String leader;

    /** 联系电话 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 父级部门ID */
    private Long parentId;
}
