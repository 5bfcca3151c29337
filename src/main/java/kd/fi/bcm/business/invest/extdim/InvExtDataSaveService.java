/*
 * Maps a data type code to the column of bcm_extenddata_inv holding its value; the reader uses
 * getValueField and the writer the constants, so both pick the same column.
 */
package kd.fi.bcm.business.invest.extdim;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Investment extension data (bcm_extenddata_inv): one value per extension member and relation,
 * held in the column of its data type.
 */
public class InvExtDataSaveService {

    /** amounts, numbers and proportions */
    public static final String NUM_VALUE = "numvalue";
    /** text, enum and date values */
    public static final String TEXT_VALUE = "textvalue";

    private InvExtDataSaveService() {
    }

    /**
     * The column holding a value of the data type: text, date and enum values are held as text,
     * the other types (and a missing type) as a number.
     */
    public static String getValueField(String dataType) {
        // The code is compared with each type's OIndex; null or an unknown code matches none and
        // falls through to numvalue.
        if (DataTypeEnum.TXT.getOIndex().equals(dataType) || DataTypeEnum.DATETP.getOIndex().equals(dataType)
                || DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            return TEXT_VALUE;
        }
        return NUM_VALUE;
    }
}
