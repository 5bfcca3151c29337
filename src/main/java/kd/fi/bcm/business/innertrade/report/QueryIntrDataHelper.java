/*
 * Reads intercompany rows from bcm_extenddata_bus. Every query is limited by scope to one model,
 * extension model, scenario, year, period and currency. Each query is then narrowed by org, either
 * to a set of seller or buyer orgs or to a single consolidation unit. queryIntrDataByParam builds
 * an IntrMergeContext from the parameter to obtain the merged column list and merged extension
 * model, then queries the unit's merged rows. It turns each row into an IntrRow keyed by column
 * number, flags difference rows, and wraps the rows with the columns into an IntrTable.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads intercompany data from the extension data (bcm_extenddata_bus): rows of an extension model
 * (datamodel) in a model, scenario, year, period and currency, of the orgs that keep them (org: a
 * seller, a buyer, or the consolidation unit of merged rows). A row's org and counterparty are its
 * {@link IntrConstant#FIELD_ORG_NUMBER} and {@link IntrConstant#FIELD_IC_NUMBER} dimension columns.
 */
public class QueryIntrDataHelper {

    /**
     * Package-visible entity name of the extension data all queries read.
     */
    static final String DATA_ENTITY = "bcm_extenddata_bus";

    private QueryIntrDataHelper() {
    }

    /** The sellers' or buyers' rows of the given orgs. */
    public static DynamicObjectCollection querySellerOrBuyerData(String modelNumber, String extModelNumber, String sceneNumber,
                                                                 String yearNumber, String periodNumber, String currencyNumber,
                                                                 Collection<String> orgNumbers) {
        // The shared scope filters come first; the org condition is added on top.
        QFBuilder qf = scope(modelNumber, extModelNumber, sceneNumber, yearNumber, periodNumber, currencyNumber);
        // Rows of any of the listed orgs, sellers and buyers alike, come back in one collection.
        qf.add("org", "in", orgNumbers);
        return QueryServiceHelper.query(DATA_ENTITY, selectFields(), qf.toArray());
    }

    /** The merged rows of a consolidation unit. */
    public static DynamicObjectCollection queryMergeData(String modelNumber, String extModelNumber, String entityNumber,
                                                         String sceneNumber, String yearNumber, String periodNumber,
                                                         String currencyNumber) {
        QFBuilder qf = scope(modelNumber, extModelNumber, sceneNumber, yearNumber, periodNumber, currencyNumber);
        // Merged rows are stored under the consolidation unit itself, so the unit number is
        // matched by equality.
        qf.add("org", "=", entityNumber);
        return QueryServiceHelper.query(DATA_ENTITY, selectFields(), qf.toArray());
    }

    /** The saved merged sheet of the parameter's unit and template. */
    public static IntrTable queryIntrDataByParam(IntrMergeParam param) {
        // The context supplies the merged column list and the merged extension model for the
        // parameter's template.
        IntrMergeContext ctx = new IntrMergeContext(param);
        List<IntrField> fields = ctx.getMergeFieldList();
        // The second element of each parameter pair is passed as the number the query filters by.
        DynamicObjectCollection dyns = queryMergeData(param.getModel().p2, ctx.getMergeExtModel().p2, param.getEntity().p2,
                param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, param.getCurrency().p2);
        List<IntrRow> rows = new ArrayList<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            // One map per row, keyed by column number, holding the value read from that column's
            // bound field.
            Map<String, Object> data = new HashMap<>(fields.size());
            boolean isDiff = false;
            for (IntrField field : fields) {
                Object value = dyn.get(field.getBoundField());
                data.put(field.getNumber(), value);
                // A row is a difference row when its INTR_000 column holds the difference text;
                // the text is the receiver of equals, so a null value never flags a row.
                if ("INTR_000".equals(field.getNumber()) && IntrConstant.getDiffText().equals(value)) {
                    isDiff = true;
                }
            }
            // Reads the row id from the id column that selectFields appends.
            rows.add(new IntrRow(dyn.getLong("id"), isDiff, data));
        }
        return new IntrTable(fields, rows);
    }

    /**
     * The six equality filters both queries share.
     */
    private static QFBuilder scope(String modelNumber, String extModelNumber, String sceneNumber, String yearNumber,
                                   String periodNumber, String currencyNumber) {
        return new QFBuilder("modelnumber", "=", modelNumber).add("datamodel", "=", extModelNumber)
                .add("scenario", "=", sceneNumber).add("year", "=", yearNumber).add("period", "=", periodNumber)
                .add("currency", "=", currencyNumber);
    }

    private static String selectFields() {
        // Selects every field the metadata declares and appends id, so each row can be read with
        // getLong("id").
        return String.join(",", EntityMetadataCache.getDataEntityType(DATA_ENTITY).getAllFields().keySet()) + ",id";
    }
}
