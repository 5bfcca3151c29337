/*
 * Maps a member's stored datatype code to a type and display name, and finds which of the preset
 * dimensions that carry a data type exist in a given model. getDataTypePerSetDims reads
 * bcm_dimension rows through QueryServiceHelper and filters the preset list against them.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data type of a member or field, with the code stored in its datatype field.
 */
public enum DataTypeEnum {

    DEFAULT("0", new MultiLangEnumBridge("默认", "DataTypeEnum_0", "fi-bcm-common")),
    CURRENCY("1", new MultiLangEnumBridge("货币", "DataTypeEnum_1", "fi-bcm-common")),
    UNCURRENCY("2", new MultiLangEnumBridge("非货币", "DataTypeEnum_2", "fi-bcm-common")),
    TXT("3", new MultiLangEnumBridge("文本", "DataTypeEnum_3", "fi-bcm-common")),
    DATETP("4", new MultiLangEnumBridge("日期", "DataTypeEnum_4", "fi-bcm-common")),
    PROPORTION("5", new MultiLangEnumBridge("比例", "DataTypeEnum_5", "fi-bcm-common")),
    ENUMTP("6", new MultiLangEnumBridge("枚举", "DataTypeEnum_6", "fi-bcm-common"));

    /** The preset dimensions whose members carry a data type, if the model holds them. */
    private static final String[] DATATYPE_PRESET_DIMS = {DimTypesEnum.ACCOUNT.getNumber(),
            DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.DATASORT.getNumber()};

    public final String index;

    private final MultiLangEnumBridge bridge;

    DataTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The member data type with this code, or null. */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        // Exact text match; "6" gives ENUMTP, while null or an unknown code gives null.
        for (DataTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The numbers of the model's preset dimensions whose members carry a data type. */
    public static List<String> getDataTypePerSetDims(long modelId) {
        // Restricts the query to this model's dimensions whose number is one of the four presets,
        // so at most four distinct numbers come back.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "in", DATATYPE_PRESET_DIMS);
        List<String> held = new ArrayList<>(DATATYPE_PRESET_DIMS.length);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", filter.toArray())) {
            held.add(dim.getString("number"));
        }
        // Builds the result by walking the preset array rather than the query rows, so the order
        // is always Account, ChangeType, AuditTrail, DataSort whatever order the query returns,
        // and a preset is added at most once even if rows repeat. Example: a model holding only
        // DataSort and Account yields [Account, DataSort]; a model holding none of the four yields
        // an empty list.
        List<String> dims = new ArrayList<>(DATATYPE_PRESET_DIMS.length);
        for (String dim : DATATYPE_PRESET_DIMS) {
            if (held.contains(dim)) {
                dims.add(dim);
            }
        }
        return dims;
    }
}
