/*
 * Groups three string-valued enums for the points module: account status, record direction and
 * business type. Each constant stores a string equal to its own name, and getValue returns it.
 */
package com.payment.platform.module.payment.points.enums;

/**
 * 积分模块相关枚举
 */
public final class PointsEnums {

    /** 积分账户状态 */
    public enum PointsStatus {
        ACTIVE("ACTIVE"),
        FROZEN("FROZEN");

        private final String value;

        PointsStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 积分流水类型 */
    public enum PointsChangeType {
        ADD("ADD"),
        DEDUCT("DEDUCT");

        private final String value;

        PointsChangeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 积分业务类型 */
    public enum BusinessType {
        /**
         * These values match the defaults the points controller uses for a missing businessType:
         * "TRANSFER" when deducting and "RECHARGE" when adding.
         */
        TRANSFER("TRANSFER"),
        RECHARGE("RECHARGE");

        private final String value;

        BusinessType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
