package com.payment.platform.module.payment.account.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 资金专户充值记录，对应表 {@code pay_deposit}。状态见 DepositStatus。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_deposit")
public class DepositEntity extends PaymentEnterpriseBaseEntity {

    /** 外部业务号 */
    private String outBizNo;

    /** 资金专户号 */
    private String accountBookId;

    /** 充值金额 */
    private BigDecimal amount;

    /** 充值链接 */
    private String url;

    /** 备注 */
    private String remark;
}
