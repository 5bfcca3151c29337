/*
 * Two read helpers for investment extension data. getCalValueTable loads stored values into an
 * InvEDResultCellTable under a seven-part ExtendExtUniqueKey. getSheetExtMemberByExtModel resolves
 * an extension model's field ids to their member rows.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;

/**
 * Reads investment extension data.
 */
public class InvExtDataServiceHelper {

    private InvExtDataServiceHelper() {
    }

    /**
     * The stored values of the query, by key: account, org, merge org, shareholder (internal
     * company), invested company (entity), relation type and category. They are read from the
     * investment extension data (bcm_extenddata_inv) of the query's model and data model; a
     * dimension filter is on the field of the dimension's name, a filter on the field it names.
     */
    public static InvEDResultCellTable getCalValueTable(EdQueryComInfo edQueryComInfo) {
        InvEDResultCellTable table = new InvEDResultCellTable();
        // The model show number and data model always apply; the query's dimension and field
        // filters are added to them.
        QFilter filter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber())
                .and("datamodel", "=", edQueryComInfo.getDatamodel());
        edQueryComInfo.getDimFilter().forEach((dim, members) ->
                filter.and(dim.toLowerCase(Locale.ROOT), "in", Arrays.asList(members)));
        edQueryComInfo.getFilter().forEach((field, values) -> filter.and(field, "in", Arrays.asList(values)));
        // The query's select list must include id, datatype and the seven key fields read below.
        try (DataSet ds = QueryServiceHelper.queryDataSet("InvExtDataServiceHelper.getCalValueTable", "bcm_extenddata_inv",
                String.join(",", edQueryComInfo.getExtselects()), filter.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ExtendExtUniqueKey key = new ExtendExtUniqueKey(row.getString("account"), row.getString("org"),
                        row.getString("merge"), row.getString("internalcompany"), row.getString("entity"),
                        row.getString("relationtype"), row.getString("categorized"));
                Object id = row.get("id");
                // A null id is stored as 0; the value comes from numvalue or textvalue as the
                // row's datatype selects.
                table.put(key, id == null ? 0L : ((Number) id).longValue(),
                        row.get(InvExtDataSaveService.getValueField(row.getString("datatype"))));
            }
        }
        return table;
    }

    /**
     * The extension members (bcm_structofextend) of an extension model, by id.
     */
    public static Map<Long, DynamicObject> getSheetExtMemberByExtModel(long modelId, long extModelId) {
        Set<Long> memberIds = new HashSet<>(16);
        // Ids of the extension fields of the extension model.
        new ExtendsModel(extModelId).getExtFieldEntry().forEach(e -> memberIds.add(e.getExtField().getId()));
        Map<Long, DynamicObject> members = new HashMap<>(16);
        // No fields means no query and an empty map.
        if (memberIds.isEmpty()) {
            return members;
        }
        // Restricting to the model keeps rows of other models out.
        QFilter filter = new QFilter("id", "in", memberIds).and("model", "=", modelId);
        QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype", filter.toArray())
                .forEach(d -> members.put(d.getLong("id"), d));
        return members;
    }
}
