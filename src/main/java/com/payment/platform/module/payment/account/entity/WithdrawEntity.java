package com.payment.platform.module.payment.account.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 资金专户提现记录，对应表 {@code pay_withdraw}。状态见 WithdrawStatus。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_withdraw")
public class WithdrawEntity extends PaymentEnterpriseBaseEntity {

    /** 外部业务号 */
    private String outBizNo;

    /** 资金专户号 */
    private String accountBookId;

    /** 提现金额 */
    private BigDecimal amount;

    /** 支付宝订单号 */
    private String orderNo;

    /** 备注 */
    private String remark;
}
