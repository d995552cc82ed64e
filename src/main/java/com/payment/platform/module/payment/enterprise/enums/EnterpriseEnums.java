/*
 * Defines two string-backed enums for enterprises: lifecycle statuses and the fund ways an
 * enterprise can sign for. Each constant's value equals its own name, so getValue and name()
 * return the same text.
 */
package com.payment.platform.module.payment.enterprise.enums;

/**
 * 企业相关枚举定义
 */
public final class EnterpriseEnums {

    /**
     * The service stores statuses as raw strings: unsign writes ENTERPRISE_UNSIGN, and delete
     * accepts only that value before writing ENTERPRISE_WITHDRAW.
     */
    public enum EnterpriseStatus {
        ENTERPRISE_APPLICATION("ENTERPRISE_APPLICATION"), // 预申请
        ENTERPRISE_CREATE("ENTERPRISE_CREATE"), // 待签约
        ENTERPRISE_ACTIVATED("ENTERPRISE_ACTIVATED"), // 已完成签约
        ENTERPRISE_UNSIGN("ENTERPRISE_UNSIGN"), // 企业已经解约
        ENTERPRISE_WITHDRAW("ENTERPRISE_WITHDRAW"), // 企业已注销
        ENTERPRISE_AUTH("ENTERPRISE_AUTH"), // 信用审核中
        ENTERPRISE_AUTH_REJECTED("ENTERPRISE_AUTH_REJECTED"); // 信用审核未通过
        /**
         * The wire text kept for each constant, identical to the constant name.
         */
        private final String value;

        EnterpriseStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 企业签约能力 */
    public enum SignFundWay {
        BALANCE("BALANCE"), // 余额资金
        CREDIT("CREDIT"), // 信用资金
        CORPORATE_CARD("CORPORATE_CARD"), // 对公卡支付
        ENT_FA_EXPRESS("ENT_FA_EXPRESS"), // 企业理财-宝财通
        GEN_PER_ADV_PAY("GEN_PER_ADV_PAY"), // 事前个代
        CARD_PAY_LEDGER("CARD_PAY_LEDGER"), // 先享后付卡
        PER_ALI_CREDIT("PER_ALI_CREDIT"); // 芝麻信用
        private final String value;

        SignFundWay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
