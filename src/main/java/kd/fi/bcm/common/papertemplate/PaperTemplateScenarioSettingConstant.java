package kd.fi.bcm.common.papertemplate;

/**
 * Values of the scenario settings of paper templates.
 */
public class PaperTemplateScenarioSettingConstant {

    private PaperTemplateScenarioSettingConstant() {
    }

    /** Whether a template setting applies or is left out, stored in its isexcept field. */
    public enum ExceptEnum {
        APPLICABLE("0"),
        NOT_APPLICABLE("1");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The choice with this code; an empty or unknown code applies. */
        public static ExceptEnum getExcepByCode(String code) {
            return NOT_APPLICABLE.code.equals(code) ? NOT_APPLICABLE : APPLICABLE;
        }
    }
}
