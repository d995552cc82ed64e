package com.payment.platform.module.payment.notification.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.OffsetDateTime;

/**
 * 支付宝通知日志：每条收到的通知（验签失败、处理异常也记）写一行。
 */
@Data
@TableName("pay_alipay_notify_log")
@EqualsAndHashCode(callSuper = true)
public class AlipayNotifyLogEntity extends PaymentTenantBaseEntity {

    /**
     * 通知ID
     */
    private String notifyId;

    /**
     * 消息方法，如 alipay.commerce.ec.consume.change.notify
     */
    private String msgMethod;

    /**
     * 通知类型
     */
    private String notifyType;

    /**
     * 通知原文（全部参数的 JSON）
     */
    private String message;

    /**
     * 接收时间
     */
    private OffsetDateTime receivedAt;

    /**
     * 验签结果
     */
    private Boolean verifyResult;

    /**
     * 处理结果
     */
    private Boolean processResult;

    /**
     * 异常信息
     */
    private String error;
}
