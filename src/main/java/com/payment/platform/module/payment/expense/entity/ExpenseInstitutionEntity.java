/*
 * Maps one row of pay_expense_institution through MyBatis-Plus. Lombok generates the accessors and
 * an equality check that also compares the base entity's fields. An institution's scene and
 * expense type, status, validity window, grant and period settings, and amount limits are held
 * here. Amounts use BigDecimal to keep exact decimal values.
 */
package com.payment.platform.module.payment.expense.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_expense_institution")
public class ExpenseInstitutionEntity extends PaymentEnterpriseBaseEntity {

    private String institutionId;
    private String institutionName;
    private String institutionDesc;

    private String sceneType;
    private String expenseType;
    private String expenseSubType;

    private String status;

    private String effective;
    private OffsetDateTime effectiveStartDate;
    private OffsetDateTime effectiveEndDate;
    private String consultMode;
    private String multiEmployeeShareMode;
    private String grantMode;
    private String periodType;

    private BigDecimal amount;
    private BigDecimal singleLimit;

    private String effectiveTimeType;
    private String applicableScope;

    /**
     * 非持久化字段（不映射到 pay_expense_institution 表）
     */
    @TableField(exist = false)
    private String departmentId;

    private String currency;
}
