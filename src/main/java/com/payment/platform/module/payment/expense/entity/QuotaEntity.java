/*
 * Maps one pay_expense_quota row: an employee's quota at an institution, with total and available
 * amounts, a validity window and a target.
 */
package com.payment.platform.module.payment.expense.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_expense_quota")
public class QuotaEntity extends PaymentEnterpriseBaseEntity {
    private String employeeId;
    private String institutionId;
    private String outBizNo;
    private String quotaId;
    private BigDecimal totalAmount;
    private BigDecimal availableAmount;
    private OffsetDateTime validFrom;
    private OffsetDateTime validTo;
    private String quotaType;
    private String targetType;
    private String targetId;
    private String status;

    /**
     * Optimistic lock: when two updates start from the same read, only the first succeeds,
     * provided the MyBatis-Plus interceptor is active.
     */
    @Version
    private Integer version;
}
