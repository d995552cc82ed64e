/*
 * Defines the lifecycle states of a face-to-face payment application order. Each state carries a
 * string value, exposed by a Lombok-generated getter.
 */
package com.payment.platform.module.payment.facetoface.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 当面付申请单状态枚举
 */
@Getter
@AllArgsConstructor
public enum FacetofaceOrderStatus {

    /**
     * 初始化
     */
    INIT("INIT"),

    /**
     * 已提交
     */
    SUBMITTED("SUBMITTED"),

    /**
     * 商家审核中
     */
    MERCHANT_AUDITING("MERCHANT_AUDITING"),

    /**
     * 商家待确认
     */
    MERCHANT_CONFIRM("MERCHANT_CONFIRM"),

    /**
     * 开通成功
     */
    SUCCESS("SUCCESS"),

    /**
     * 已关闭
     */
    CLOSED("CLOSED");

    /**
     * Text form of the state. It is identical to the constant's name for every state.
     */
    private final String value;
}
