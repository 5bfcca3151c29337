/*
 * Groups the enums for sheet templates, each pairing a constant with the string stored for it and
 * read through getCode. They cover the template state, when the rules run, the fields floats are
 * sorted by, and the float direction.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Values of investment elimination sheet templates.
 */
public class InvSheetTemplateConstant {

    private InvSheetTemplateConstant() {
    }

    /** The state of a template, stored in its status field. */
    public enum BillStatusEnum {
        DISABLE("0"),
        ENABLE("1");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** When the business rules of a template run. */
    public enum EexcRuleTypeEnum {
        /**
         * The codes "1" to "3" follow declaration order.
         */
        EXECWHENOPEN("1"),
        EXECWHENSAVE("2"),
        MANUAL("3");

        private final String code;

        EexcRuleTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The fields that floating relations are sorted by (keys of the float order). */
    public enum FloatFeildEnum {
        /**
         * Unlike the other enums here, these codes are field names rather than numbers, so they
         * can be used directly as keys of the float order.
         */
        INVRELATIONTYPE("invrelationtype"),
        HOLDER("holder"),
        INVESTED("invested");

        private final String code;

        FloatFeildEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** How relations float in a sheet, stored in its spreadtype field. */
    public enum SpreadTypeEnum {
        /**
         * Only two codes exist, so a stored value other than "1" or "2" matches neither constant.
         */
        FLOAT_COL("1"),
        FLOAT_ROW("2");

        private final String code;

        SpreadTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
