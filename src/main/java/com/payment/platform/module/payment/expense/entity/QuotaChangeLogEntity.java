/*
 * Maps one pay_expense_quota_change_log row that records a quota change with its amount and the
 * amounts before and after it; unlike the other two entities, it has no @Version field.
 */
package com.payment.platform.module.payment.expense.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_expense_quota_change_log")
public class QuotaChangeLogEntity extends PaymentEnterpriseBaseEntity {
    private String quotaId;
    private String employeeId;
    private String institutionId;
    private String changeType;
    private String couponName;
    private BigDecimal changeAmount;
    private BigDecimal beforeAmount;
    private BigDecimal afterAmount;
    private String changeDesc;
}
