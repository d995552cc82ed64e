/*
 * Holder for the enums of expense institutions. Each constant carries the exact string stored in
 * the status column.
 */
package com.payment.platform.module.payment.expense.institution.enums;

/**
 * 费控制度相关枚举
 */
public final class InstitutionEnums {

    /**
     * The constructor is private so the holder class is never instantiated.
     */
    private InstitutionEnums() {
    }

    /** 费控制度状态 */
    public enum InstitutionStatus {
        /** 已创建 */
        INSTITUTION_CREATE("INSTITUTION_CREATE"),
        /** 生效中 */
        INSTITUTION_EFFECTIVE("INSTITUTION_EFFECTIVE"),
        /** 失效 */
        INSTITUTION_INVALID("INSTITUTION_INVALID");

        private final String value;

        InstitutionStatus(String value) {
            this.value = value;
        }

        /**
         * Compare stored statuses against getValue(), as InstitutionScopeSyncService does for
         * INSTITUTION_INVALID.
         */
        public String getValue() {
            return value;
        }
    }
}
