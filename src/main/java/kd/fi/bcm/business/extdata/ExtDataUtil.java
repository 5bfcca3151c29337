/*
 * Reads the associated dimension members of extension members into MultiF7Results. Loading a
 * single member walks each of its association entries through combMultiF7ByEntrys, which resolves
 * each entry's dimension and member through MemberReader. The batch form first queries which
 * numbers have association rows, then loads those members one at a time. The first dimension that
 * resolves becomes the result's dimension for all later rows.
 */
package kd.fi.bcm.business.extdata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 拓展维成员（bcm_structofextend）关联维度：成员的 entryentityasso 分录记关联维度（assodim）及其成员（assomember）与范围（assoscope）
 */
public class ExtDataUtil {

    private static final String EXT_ENTITY = "bcm_structofextend";

    private ExtDataUtil() {
    }

    /**
     * Adds the associated members of the entry rows to results and sets its dimension from the
     * first row.
     */
    public static void combMultiF7ByEntrys(DynamicObjectCollection entrys, long modelId, MultiF7Results results) {
        for (DynamicObject row : entrys) {
            Object dimRef = row.get("assodim");
            // assodim is read either as a reference object, whose id is taken, or as a plain id
            // value.
            long dimId = dimRef instanceof DynamicObject ? ((DynamicObject) dimRef).getLong("id") : row.getLong("assodim");
            // Rows with no dimension, and dimensions the reader cannot find, are skipped without
            // error.
            if (dimId == 0L) {
                continue;
            }
            DynamicObject dim = MemberReader.getDimensionDynById(dimId);
            if (dim == null) {
                continue;
            }
            // Only the first dimension is kept; rows of other dimensions are still added under it.
            if (results.getDimDy() == null) {
                results.setDimDy(dim);
            }
            long memberId = row.getLong("assomember");
            // The member is looked up in the member table that the dimension's membermodel field
            // names.
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, dim.getString("membermodel"), memberId);
            MultiF7Result result = new MultiF7Result();
            result.setId(memberId);
            result.setNumber(node.getNumber());
            result.setName(node.getName());
            result.setScope(row.getInt("assoscope"));
            results.addMultiResultSet(result);
        }
    }

    /**
     * The associated members of the extension member (by number); an empty result when it has no
     * association.
     */
    public static MultiF7Results getMultiF7ValueByExtMem(String extNumber, long modelId) {
        MultiF7Results results = new MultiF7Results();
        DynamicObject[] members = BusinessDataServiceHelper.load(EXT_ENTITY, "id,number,entryentityasso",
                new QFilter("model", "=", modelId).and("number", "=", extNumber).toArray());
        for (DynamicObject member : members) {
            combMultiF7ByEntrys(member.getDynamicObjectCollection("entryentityasso"), modelId, results);
        }
        return results;
    }

    /**
     * Extension member number -> its associated members, for the given members that have an
     * association.
     */
    public static Map<String, MultiF7Results> getMultiF7ValueByExtMems(Collection<String> extNumbers, long modelId) {
        Map<String, MultiF7Results> map = new LinkedHashMap<>(16);
        if (extNumbers == null || extNumbers.isEmpty()) {
            return map;
        }
        for (DynamicObject member : QueryServiceHelper.query(EXT_ENTITY, "number,entryentityasso",
                new QFilter("model", "=", modelId).and("number", "in", extNumbers).toArray())) {
            String number = member.getString("number");
            // A number may come back on several rows, so containsKey loads each number only once.
            // A zero entryentityasso means the row has no association entry.
            if (member.getLong("entryentityasso") != 0L && !map.containsKey(number)) {
                MultiF7Results results = getMultiF7ValueByExtMem(number, modelId);
                // Members none of whose entries resolved a dimension are left out of the map.
                if (results.getDimDy() != null) {
                    map.put(number, results);
                }
            }
        }
        return map;
    }
}
