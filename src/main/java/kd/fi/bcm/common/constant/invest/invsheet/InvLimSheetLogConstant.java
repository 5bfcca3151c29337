/*
 * Maps the operations and change kinds of the sheet change log to the string codes stored for
 * them, each read through getCode.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Values of the change log of investment elimination sheets.
 */
public class InvLimSheetLogConstant {

    private InvLimSheetLogConstant() {
    }

    /** The operation during which a change happened, stored in the log's operation field. */
    public enum Operation {
        /**
         * The codes run from "1" to "3" in declaration order. The log stores the code, not the
         * constant name.
         */
        GENERATE_LIST("1"),
        GENERATE_MERGE("2"),
        SAVE("3");

        private final String code;

        Operation(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** What changed, stored in the log's changetype field. */
    public enum ChangeType {
        SHEET_SAVE("1"),
        SHEET_COPY("2"),
        SHEET_REMOVE("3"),
        PAGE_REMOVE("4");

        private final String code;

        ChangeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
