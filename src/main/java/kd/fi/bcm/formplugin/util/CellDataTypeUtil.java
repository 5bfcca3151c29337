/*
 * Works out the data type of a report cell from its member on each dimension. The dimensions to
 * check are the preset data-type dimensions plus the model's dimensions on the user-defined member
 * tree, and that list can be kept in the page cache as comma-joined text. Member types are loaded
 * once per dimension into the caller's cachemap and reused across calls that pass the same map.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;

/**
 * The data type of a report cell, from the members of the cell: the preset dimensions whose
 * members carry a data type are checked first, then the user-defined dimensions, and the first
 * member with a type other than DEFAULT gives the type of the cell.
 */
public class CellDataTypeUtil {

    private static final String USER_DEFINED_TREE = "bcm_userdefinedmembertree";
    private static final String DIMS_CACHE_KEY = "cellDataTypeDims";

    /**
     * @param dim2Members the member number of the cell on each dimension
     * @param cachemap    the member data types loaded so far, by dimension number; filled here
     */
    public static DataTypeEnum getCellDataType(long modelId, Map<String, String> dim2Members,
            Map<String, DataTypeAcctCacheInfo> cachemap) {
        return getCellDataType(modelId, getDataTypeDims(modelId), dim2Members, cachemap);
    }

    /**
     * Like the other form; the dimensions to check are kept in the page cache.
     */
    public static DataTypeEnum getCellDataType(Long modelId, IPageCache pageCache, Map<String, String> dim2Members,
            Map<String, DataTypeAcctCacheInfo> cachemap) {
        String key = DIMS_CACHE_KEY + modelId;
        String cached = pageCache == null ? null : pageCache.get(key);
        List<String> dims;
        if (cached == null) {
            dims = getDataTypeDims(modelId);
            if (pageCache != null) {
                pageCache.put(key, String.join(",", dims));
            }
        } else {
            // An empty list is stored as "", and "".split(",") would give one empty name, so empty
            // text is read back as an empty list.
            dims = cached.isEmpty() ? new ArrayList<>() : Arrays.asList(cached.split(","));
        }
        return getCellDataType(modelId, dims, dim2Members, cachemap);
    }

    private static DataTypeEnum getCellDataType(long modelId, List<String> dims, Map<String, String> dim2Members,
            Map<String, DataTypeAcctCacheInfo> cachemap) {
        for (String dim : dims) {
            String member = dim2Members.get(dim);
            // A dimension the cell has no member on is skipped, so it cannot give the cell a type.
            if (member == null) {
                continue;
            }
            // The type info of a dimension is loaded only on first use and stays in cachemap for
            // later calls with the same map.
            DataTypeAcctCacheInfo info = cachemap.computeIfAbsent(dim, d -> new DataTypeAcctCacheInfo(modelId, d));
            DataTypeEnum type = info.getMemberDataTypeEnum(dim, member);
            if (type != DataTypeEnum.DEFAULT) {
                return type;
            }
        }
        return DataTypeEnum.DEFAULT;
    }

    private static List<String> getDataTypeDims(long modelId) {
        List<String> dims = new ArrayList<>(DataTypeEnum.getDataTypePerSetDims(modelId));
        QFilter filter = new QFilter("model", "=", modelId);
        // Dimensions are read in dseq order, so when several user-defined members carry a type,
        // the earlier dimension decides.
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number", filter.toArray(), "dseq")) {
            String number = d.getString("number");
            // The contains check skips dimensions that the preset list already holds.
            if (!dims.contains(number) && USER_DEFINED_TREE.equals(DimensionServiceHelper.getDimMembEntityNumByDimNum(number))) {
                dims.add(number);
            }
        }
        return dims;
    }
}
