/*
 * Holds the fixed choices of the paper template scenario settings: ExceptEnum maps a stored code
 * to a choice and gives the choice's label in the user's language through the multilingual bridge.
 */
package kd.fi.bcm.common.papertemplate;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Values of the scenario settings of paper templates.
 */
public class PaperTemplateScenarioSettingConstant {

    private PaperTemplateScenarioSettingConstant() {
    }

    /** Whether a template setting applies or is left out, stored in its isexcept field. */
    public enum ExceptEnum {
        /**
         * "0" and "1" are the stored codes; each bridge holds the default label, its resource key
         * and its resource group.
         */
        APPLICABLE("0", new MultiLangEnumBridge("适用", "ExceptEnum_0", "fi-bcm-common")),
        NOT_APPLICABLE("1", new MultiLangEnumBridge("不适用", "ExceptEnum_1", "fi-bcm-common"));

        private final String code;
        private final MultiLangEnumBridge name;

        ExceptEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /** The label written before the members this choice covers. */
        public String getName() {
            // Loaded on each call, so the label follows the current language.
            return name.loadKDString();
        }

        /** The choice with this code; an empty or unknown code applies. */
        public static ExceptEnum getExcepByCode(String code) {
            // Only an exact "1" gives NOT_APPLICABLE; null, "0", "2" or " 1" all give APPLICABLE,
            // and equals is called on the constant, so a null code never throws.
            return NOT_APPLICABLE.code.equals(code) ? NOT_APPLICABLE : APPLICABLE;
        }
    }
}
