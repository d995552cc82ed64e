/*
 * Maps one row of pay_expense_issue_batch through MyBatis-Plus, with Lombok generating accessors
 * and an equals/hashCode that also compares the inherited base-entity fields.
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
@TableName("pay_expense_issue_batch")
public class IssueBatchEntity extends PaymentEnterpriseBaseEntity {
    private String issueBatchId;
    private String batchNo;
    private String institutionId;
    private String issueName;
    private String quotaType;
    private String shareMode;
    private Integer totalCount;
    private BigDecimal totalAmount;
    private String status;
    private OffsetDateTime effectiveStartDate;
    private OffsetDateTime effectiveEndDate;
    private String issueDesc;

    /**
     * When MyBatis-Plus optimistic locking is enabled, updates match on this value and increment
     * it, so an update from a stale copy changes zero rows.
     */
    @Version
    private Integer version;
}
