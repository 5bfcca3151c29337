/*
 * Defines the two categories of ratio types with their codes and localized names, and indexes the
 * preset InvRelaTypeEnum values by their codes.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Ratio types of investments: their categories, and the preset ratio types by the code a rule
 * script names them by.
 */
public class InvRelationTypeConstant {

    private InvRelationTypeConstant() {
    }

    /** The category of a ratio type, stored in its categorized field. */
    public enum CatalogEnum {
        /** A share ratio type. */
        relation("0"),
        /** A dynamic (change type) ratio. */
        change_type("1");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            // The labels are loaded through ResManager under fixed resource keys, so the Chinese
            // text shown here is the default and other languages come from the resources. Any
            // constant other than relation gets the change type label.
            return this == relation ? ResManager.loadKDString("股比类型", "InvRelationTypeConstant_0", "fi-bcm-common")
                    : ResManager.loadKDString("变动类型", "InvRelationTypeConstant_1", "fi-bcm-common");
        }
    }

    /** The preset ratio types by their codes (D, A, M, SLU, DLU, UD1..UD20). */
    public static Map<String, InvRelaTypeEnum> getCode2InvRelaTypeEnum() {
        Map<String, InvRelaTypeEnum> result = new LinkedHashMap<>();
        // A new map is built on each call, ordered as the enum declares its values. If two values
        // share a code, the later one wins.
        for (InvRelaTypeEnum type : InvRelaTypeEnum.values()) {
            result.put(type.getCode(), type);
        }
        return result;
    }
}
