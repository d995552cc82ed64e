/*
 * Maps one row of pay_bill_order to a MyBatis-Plus entity holding an order's number, trade number,
 * product code, title, amount and status, its merchant and shop, the payment time and the fund
 * channel, keyed alongside a payNo of the same name and type as on PayBillEntity.
 */
package com.payment.platform.module.payment.notification.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Lombok's equals calls BigDecimal.equals on orderAmount, which also compares scale, so an amount
 * of 10.0 and one of 10.00 make two otherwise identical entities unequal; callSuper = true adds
 * the inherited fields to the comparison.
 */
@Data // lombok 注解类：生成 Getter、Setter、HashCode、 Equals、 toString
@TableName("pay_bill_order") // MybatisPlus 注解类：指定表名为 pay_bill_order
@EqualsAndHashCode(callSuper = true)
public class PayBillOrderEntity extends PaymentEnterpriseBaseEntity {

    /**
     * 支付流水号
     */
    private String payNo;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 交易号
     */
    private String tradeNo;

    /**
     * 产品码
     */
    private String productCode;

    /**
     * 订单标题
     */
    private String orderTitle;

    /**
     * 订单金额
     */
    private BigDecimal orderAmount;

    /**
     * 订单状态
     */
    private String orderStatus;

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 商户ID
     */
    private String merchantId;

    /**
     * 门店名称
     */
    private String shopName;

    /**
     * 支付时间
     */
    private OffsetDateTime gmtPayment;

    /**
     * 资金渠道
     */
    private String fundChannel;
}
