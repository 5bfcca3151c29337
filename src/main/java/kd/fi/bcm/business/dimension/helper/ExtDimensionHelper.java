/*
 * Reads the members of one extension group and returns them as maps keyed by member number,
 * filtered by data type. Every public method goes through queryMembers. queryMembers first finds
 * the group by number within the model, then queries that group's direct children among the
 * requested numbers. The two type sets decide which members each method keeps.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 扩展维度（bcm_structofextend）成员：一个扩展分组下的成员及其数据类型、折算汇率类型
 */
public class ExtDimensionHelper {

    private static final String ENTITY = "bcm_structofextend";

    /** the numeric data types */
    private static final Set<String> NUMBER_TYPES = new HashSet<>(Arrays.asList(DataTypeEnum.DEFAULT.getOIndex(),
            DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex()));

    /** the data types converted by an exchange rate */
    private static final Set<String> CONVERT_TYPES = new HashSet<>(Arrays.asList(DataTypeEnum.DEFAULT.getOIndex(),
            DataTypeEnum.CURRENCY.getOIndex()));

    private ExtDimensionHelper() {
    }

    /**
     * Runs two queries: one for the group id, then one for the members whose parent is that group.
     * An unknown group, or a null or empty number list, gives an empty collection instead of the
     * member query. The group lookup still runs before the number list is checked.
     */
    private static DynamicObjectCollection queryMembers(Long modelId, String extGroup, Collection<String> numbers, String fields) {
        DynamicObject group = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter("model", "=", modelId).and("number", "=", extGroup).toArray());
        if (group == null || numbers == null || numbers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("parent", "=", group.getLong("id"));
        filter.and("number", "in", numbers);
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }

    /**
     * Member number -> member (id, number, datatype) for the given numbers of the extension group.
     */
    public static Map<String, DynamicObject> getExtMemberByNumbers(Long modelId, String extGroup, Collection<String> numbers) {
        Map<String, DynamicObject> members = new LinkedHashMap<>(16);
        for (DynamicObject member : queryMembers(modelId, extGroup, numbers, "id,number,datatype")) {
            // A member number returned twice keeps the last row. The linked map keeps the query
            // order.
            members.put(member.getString("number"), member);
        }
        return members;
    }

    /**
     * Member number -> data type, for the given members of a numeric data type.
     */
    public static Map<String, String> getExtMemberDataType(Long modelId, String extGroup, Collection<String> numbers) {
        Map<String, String> types = new LinkedHashMap<>(16);
        for (DynamicObject member : queryMembers(modelId, extGroup, numbers, "number,datatype")) {
            // Members of a non-numeric type are dropped, so the result can hold fewer entries than
            // the requested numbers.
            if (NUMBER_TYPES.contains(member.getString("datatype"))) {
                types.put(member.getString("number"), member.getString("datatype"));
            }
        }
        return types;
    }

    /**
     * Member number -> exchange rate type, for the given members that are converted by a rate
     * (currency or default data type, with a rate type set).
     */
    public static Map<String, String> getExtMemberForNumberType(Long modelId, String extGroup, Collection<String> numbers) {
        // Unlike the other two methods, this map has no defined order.
        Map<String, String> rateTypes = new HashMap<>(16);
        for (DynamicObject member : queryMembers(modelId, extGroup, numbers, "number,datatype,exchange")) {
            String exchange = member.getString("exchange");
            // A member needs both a rate-converted data type and a non-empty rate type. For
            // example, a currency member with no exchange set is left out.
            if (CONVERT_TYPES.contains(member.getString("datatype")) && exchange != null && !exchange.isEmpty()) {
                rateTypes.put(member.getString("number"), exchange);
            }
        }
        return rateTypes;
    }
}
