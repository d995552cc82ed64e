package com.payment.platform.module.payment.department.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 企业部门，对应表 {@code pay_department}。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_department")
public class PayDepartmentEntity extends PaymentEnterpriseBaseEntity {

    /** 支付宝部门ID */
    private String departmentId;

    /** 部门名称 */
    private String departmentName;

    /** 部门编码 */
    private String departmentCode;

    /** 父部门ID（支付宝部门ID） */
    private String parentDepartmentId;

    /** 排序号 */
    private Integer sortOrder;

    /** 负责人员工ID */
    private String leaderEmployeeId;

    /** 负责人姓名 */
    private String leaderEmployeeName;
}
