/*
 * Maps one row of pay_expense_rule, tying a rule to an institution and an external business
 * number, with a condition string and a single limit.
 */
package com.payment.platform.module.payment.expense.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_expense_rule")
public class ExpenseRuleEntity extends PaymentEnterpriseBaseEntity {

    private String outBizNo;
    private String institutionId;
    private String ruleId;

    private String standardName;
    private String standardDesc;
    private String expenseTypeSubCategory;
    private String conditionInfo;
    private BigDecimal singleLimit;

    /**
     * New instances start as RULE_ACTIVE until a setter or a loaded row replaces the value.
     */
    private String status = "RULE_ACTIVE";
}
