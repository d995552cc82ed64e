/*
 * Lists the four quota states, each paired with a string value.
 */
package com.payment.platform.module.payment.expense.quota.enums;

/**
 * 额度状态
 */
public enum QuotaStatus {
    /** 生效中 */
    QUOTA_ACTIVE("QUOTA_ACTIVE"),
    /** 已冻结 */
    QUOTA_FROZEN("QUOTA_FROZEN"),
    /** 待发放 */
    QUOTA_PENDING("QUOTA_PENDING"),
    /** 已用尽 */
    QUOTA_EXHAUSTED("QUOTA_EXHAUSTED");

    /**
     * Each constant passes its own name, so getValue() returns the same text as name(), e.g.
     * QUOTA_FROZEN gives "QUOTA_FROZEN".
     */
    private final String value;

    QuotaStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
