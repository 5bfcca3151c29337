/*
 * Loads, once in the constructor, the number and datatype of every member of one model in the
 * given member entity. Lookups are then answered from that map without further queries.
 */
package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data types of the members of one dimension of a model, read once from the dimension's
 * member entity.
 */
public class DataTypeCacheInfo {

    private final String dimNumber;
    private final Map<String, String> member2DataType = new HashMap<>(64);

    public DataTypeCacheInfo(long modelId, String memberEntity, String dimNumber) {
        this.dimNumber = dimNumber;
        // Without a member entity the map stays empty, so every lookup falls back to DEFAULT.
        if (memberEntity == null) {
            return;
        }
        for (DynamicObject member : QueryServiceHelper.query(memberEntity, "number, datatype",
                new QFilter[] { new QFilter("model", "=", modelId) })) {
            // A repeated member number keeps the last row read.
            member2DataType.put(member.getString("number"), member.getString("datatype"));
        }
    }

    /**
     * The data type of the member; DEFAULT when the member or its type is unknown, or the
     * dimension is not this one.
     */
    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String memberNumber) {
        // Only lookups for the dimension given at construction reach the map; any other dimension
        // returns DEFAULT at once.
        if (!this.dimNumber.equals(dimNumber)) {
            return DataTypeEnum.DEFAULT;
        }
        String index = member2DataType.get(memberNumber);
        // The stored datatype is an index string resolved through DataTypeEnum. An unknown member,
        // or an index that resolves to null, both end in DEFAULT.
        DataTypeEnum type = index == null ? null : DataTypeEnum.getDataTypeEnumByIndex(index);
        return type == null ? DataTypeEnum.DEFAULT : type;
    }
}
