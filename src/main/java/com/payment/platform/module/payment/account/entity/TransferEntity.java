/*
 * Maps one row of the pay_transfer table through MyBatis-Plus, with Lombok generating accessors
 * and an equals/hashCode that also compares inherited base-entity fields; besides amount, payee
 * and result fields it keeps a retry counter starting at zero and a next-retry time.
 */
package com.payment.platform.module.payment.account.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/***
 * @describe 划拨账单
 ***/
@TableName("pay_transfer")
@Data
@EqualsAndHashCode(callSuper = true)
public class TransferEntity extends PaymentEnterpriseBaseEntity {
    private String status;

    private String outBizNo;

    private String accountBookId;

    private BigDecimal amount;

    private String orderTitle;

    private String payeeInfo;

    private String payeeType;

    private String orderNo;

    private String fundOrderId;

    private String errorCode;

    private String errorMsg;

    private String extInfo;

    private String remark;

    // 重试次数
    private Integer retryCount = 0;

    // 下次重试时间
    private OffsetDateTime nextRetryAt;

    /**
     * Jackson writes this text unquoted as embedded JSON, so the stored string must already be
     * valid JSON or the response becomes malformed.
     */
    @JsonRawValue
    public String getPayeeInfo() {
        return payeeInfo;
    }

    /**
     * Same raw-JSON output rule as payeeInfo.
     */
    @JsonRawValue
    public String getExtInfo() {
        return extInfo;
    }

}
