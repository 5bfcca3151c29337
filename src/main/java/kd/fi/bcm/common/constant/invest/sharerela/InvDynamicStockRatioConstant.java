/*
 * Pairs the level and state of dynamic share ratio rows with their stored codes, and gives the
 * fields that the elimination selects.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Values of the dynamic share ratios (bcm_dynamicstockratio).
 */
public class InvDynamicStockRatioConstant {

    private InvDynamicStockRatioConstant() {
    }

    /** The level of a ratio row, stored in its level field. */
    public enum LevelEnum {
        /** One change of a share relation. */
        detail("0"),
        /** The changes of a relation summed per change type. */
        GROUP_CHANGE_TYPE("2");

        private final String code;

        LevelEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The state of a ratio row, stored in its status field (1 marks a manual change). */
    public enum StatusEnum {
        /**
         * Neither constant holds the manual code 1, so a row marked as a manual change matches no
         * StatusEnum value.
         */
        ENABLE("0"),
        DISABLE("2");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The fields of a ratio row that the elimination reads. */
    public static String getSelectFields() {
        // One comma-separated string with no spaces. Dotted names such as shareholder.number
        // select fields of the referenced records alongside their ids.
        return "id,merge,merge.number,shareholder,shareholder.number,shareholder.name,investeecompany,"
                + "investeecompany.number,investeecompany.name,invchangetype,invchangetype.number,sharescale,"
                + "effecttemp";
    }
}
