/*
 * Groups the account module's status and type vocabularies as nested enums, each constant carrying
 * a string read back through getValue, while the final outer class only serves as a namespace.
 * Every value equals its constant's name, so getValue and name() currently yield the same text;
 * renaming a constant without its value would make the two differ.
 */
package com.payment.platform.module.payment.account.enums;

public final class AccountEnums {
    /**
     * Account lifecycle states, stored as the uppercase constant name.
     */
    public enum AccountStatus {
        ACTIVE("ACTIVE"),
        FROZEN("FROZEN"),
        CLOSED("CLOSED");

        private final String value;

        AccountStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * DepositStatus and WithdrawStatus hold the same three values, DEALING, SUCCESS and FAIL, but
     * are separate types, so one cannot be passed where the other is expected.
     */
    public enum DepositStatus {
        DEALING("DEALING"),
        SUCCESS("SUCCESS"),
        FAIL("FAIL");

        private final String value;

        DepositStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum WithdrawStatus {
        DEALING("DEALING"),
        SUCCESS("SUCCESS"),
        FAIL("FAIL");

        private final String value;

        WithdrawStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Adds a fourth value, REFUND, to the three states used by deposits and withdrawals.
     */
    public enum TransferStatus {
        DEALING("DEALING"),
        SUCCESS("SUCCESS"),
        FAIL("FAIL"),
        REFUND("REFUND");

        private final String value;

        TransferStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Three kinds of fund change, one for each operation whose status enum appears above.
     */
    public enum FundChangeType {
        DEPOSIT("DEPOSIT"),
        WITHDRAW("WITHDRAW"),
        TRANSFER("TRANSFER");

        private final String value;

        FundChangeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Payee kinds, with BOOK listed beside the external account and card types.
     */
    public enum PayeeType {
        ALIPAY_ACCOUNT("ALIPAY_ACCOUNT"),
        BANK_CARD("BANK_CARD"),
        BOOK("BOOK");

        private final String value;

        PayeeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Two authorization actions, both prefixed TRANS_.
     */
    public enum AccountAction {
        TRANS_AUTHORIZED("TRANS_AUTHORIZED"),
        TRANS_UNAUTHORIZED("TRANS_UNAUTHORIZED");

        private final String value;

        AccountAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Account scenes, with DEFAULT as the first constant.
     */
    public enum AccountScene {
        DEFAULT("DEFAULT"),
        B2B_TRANS("B2B_TRANS");

        private final String value;

        AccountScene(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Sign states, keeping a failed authorization distinct from an unauthorized state.
     */
    public enum AccountSignStatus {
        PENDING("PENDING"),
        AUTHORIZED("AUTHORIZED"),
        AUTHORIZE_FAILED("AUTHORIZE_FAILED"),
        UNAUTHORIZED("UNAUTHORIZED");

        private final String value;

        AccountSignStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
