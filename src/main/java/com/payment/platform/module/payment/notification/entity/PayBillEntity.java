/*
 * Maps one row of the pay_bill table to a MyBatis-Plus entity: the payment number, account and
 * employee, consumption and peer-pay amounts, notification reason and message, and expense-rule
 * details, plus whatever fields PaymentEnterpriseBaseEntity supplies. Lombok generates the rest of
 * the accessors, while the two getters written here make Jackson output notifyMsg and extInfos as
 * raw JSON.
 */
package com.payment.platform.module.payment.notification.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * With callSuper = true, equals and hashCode also compare the inherited base-entity fields, so two
 * rows with identical own fields but different inherited values are not equal.
 */
@Data // lombok 注解类：生成 Getter、Setter、HashCode、 Equals、 toString
@TableName("pay_bill") // MybatisPlus 注解类：指定表名为 pay_bill
@EqualsAndHashCode(callSuper = true)
public class PayBillEntity extends PaymentEnterpriseBaseEntity {

    /**
     * 支付流水号
     */
    private String payNo;

    /**
     * 账户ID
     */
    private String accountId;

    /**
     * 员工号
     */
    private String employeeId;

    /**
     * 消费类型
     */
    private String consumeType;

    /**
     * 消费金额
     */
    private BigDecimal consumeAmount;

    /**
     * 业务创建时间
     */
    private OffsetDateTime gmtBizCreate;

    /**
     * 收款时间
     */
    private OffsetDateTime gmtRecievePay;

    /**
     * 同行消费金额
     */
    private BigDecimal peerPayAmount;

    /**
     * 通知原因
     */
    private String notifyReason;

    /**
     * 通知消息，JSON 原文输出
     */
    private String notifyMsg;

    /**
     * 关联支付流水号
     */
    private String relatedPayNo;

    /**
     * 费用规则组ID
     */
    private String expenseRuleGroupId;

    /**
     * 费用场景码
     */
    private String expenseSceneCode;

    /**
     * 费用类型
     */
    private String expenseType;

    /**
     * 状态
     */
    private String status;

    /**
     * 扩展信息，JSON 原文输出
     */
    private String extInfos;

    public @JsonRawValue String getNotifyMsg() {
        return notifyMsg;
    }

    /**
     * Because this getter exists, Lombok does not generate one for extInfos, and the raw-JSON
     * annotation applies.
     */
    public @JsonRawValue String getExtInfos() {
        return extInfos;
    }
}
