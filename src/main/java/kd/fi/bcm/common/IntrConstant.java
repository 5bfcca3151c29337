/*
 * Holds field names and data-type sets of internal trade reconciliation sheets and the texts and
 * row keys used when their rows are built. The org and counterparty fields reuse the preset Entity
 * and InternalCompany dimension numbers, so sheet fields carry dimension numbers. The
 * stored-number set is the calculated set plus DEFAULT, so a default-type field is stored as a
 * number but not calculated as one. Both sets are unmodifiable.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Fields and values of internal trade reconciliation sheets.
 */
public class IntrConstant {

    /** The field of the org (seller) number. */
    public static final String FIELD_ORG_NUMBER = PresetConstant.ENTITY_DIM;
    /** The field of the counterparty (internal company) number. */
    public static final String FIELD_IC_NUMBER = PresetConstant.INTERNALCOMPANY_DIM;

    /** Data types of fields that are calculated as numbers. */
    public static final Set<String> DIGITAL_DATA_TYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex())));
    /** Data types of fields that are stored as numbers. */
    public static final Set<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
            DataTypeEnum.PROPORTION.getOIndex())));

    private IntrConstant() {
    }

    /** The text that marks a difference row. */
    public static String getDiffText() {
        // Each call asks the resource manager, so the text is the localized one for the current
        // language.
        return ResManager.loadKDString("差异", "IntrConstant_0", "fi-bcm-common");
    }

    /** The business type of a seller row that has no buyer row and no difference formula. */
    public static String getBisNoDiffType() {
        return ResManager.loadKDString("无差异", "IntrConstant_1", "fi-bcm-common");
    }

    /** The key of a row's formula context. */
    public static String getRowKey(int row) {
        // The key is ROW_ followed by the row number as given, e.g. row 3 gives ROW_3; no range
        // check is made.
        return "ROW_" + row;
    }
}
