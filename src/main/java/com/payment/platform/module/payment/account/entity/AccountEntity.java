package com.payment.platform.module.payment.account.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 资金专户，对应表 {@code pay_account}。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_account")
public class AccountEntity extends PaymentEnterpriseBaseEntity {

    /** 资金专户号 */
    private String accountBookId;

    /** 账户名称 */
    private String accountName;

    /** 账户类型 */
    private String accountType;

    /** 使用场景，如 B2B_TRANS */
    private String scene;

    /** 转账授权签约状态：PENDING / AUTHORIZED / AUTHORIZE_FAILED / UNAUTHORIZED */
    private String signStatus;

    /** 签约时间 */
    private OffsetDateTime signTime;

    /** 备注 */
    private String remark;
}
