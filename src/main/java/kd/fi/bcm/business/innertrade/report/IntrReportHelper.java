/*
 * Reads and writes intercompany sheet headers and their stored rows. A header is found by the ids
 * of its model, template, unit, scenario, year, period and currency, while its rows in the
 * extension data entity are keyed by the numbers of the same parts plus the merged extension
 * model's number. saveReport ties both together: it saves the header, builds an IntrMergeContext
 * to learn which extension model and columns hold the rows, deletes the unit's old rows and saves
 * the new ones.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Intercompany sheets (bcm_intrreportentity): the sheet of a template for a unit, scenario, year,
 * period and currency, its status, and its merged rows, kept as extension data of the template's
 * merged extension model.
 */
public class IntrReportHelper {

    static final String REPORT = "bcm_intrreportentity";

    private IntrReportHelper() {
    }

    /** The sheet (id, gentype, reportstatus, currency) or null. */
    public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long sceneId, Long yearId,
                                              Long periodId, Long currencyId) {
        // Matches on all seven ids; queryOne returns one matching row or null.
        return QueryServiceHelper.queryOne(REPORT, "id,gentype,reportstatus,currency.id",
                new QFBuilder("model", "=", modelId).add("template", "=", templateId).add("entity", "=", entityId)
                        .add("scenario", "=", sceneId).add("year", "=", yearId).add("period", "=", periodId)
                        .add("currency", "=", currencyId).toArray());
    }

    /** Sets the status of a sheet; checkStatus "1" keeps a submitted sheet from being submitted again. */
    public static void updateStatus(Long userId, Long reportId, String status, String checkStatus) {
        // A missing sheet is ignored without notice.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, REPORT);
        if (report == null) {
            return;
        }
        // With checkStatus 1, setting the status the sheet already has does nothing and leaves
        // modifier and time untouched; any other checkStatus always writes.
        if ("1".equals(checkStatus) && status.equals(report.getString("reportstatus"))) {
            return;
        }
        report.set("reportstatus", status);
        report.set("modifier", userId);
        report.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * Saves a sheet: its header (new or the existing one, rejected for a new round) and its rows,
     * which replace the earlier rows of the unit; returns the sheet's id.
     */
    public static Long saveReport(IntrReportData data) {
        DynamicObject existing = getReportInfo(data.getModel().p1, data.getTemplateId(), data.getEntity().p1,
                data.getScenario().p1, data.getYear().p1, data.getPeriod().p1, data.getCurrency().p1);
        // An existing sheet is reloaded in full, so the save updates it instead of inserting; only
        // a new one gets a fresh id, its scope and its creator.
        DynamicObject report = existing == null ? BusinessDataServiceHelper.newDynamicObject(REPORT)
                : BusinessDataServiceHelper.loadSingle(existing.getLong("id"), REPORT);
        if (existing == null) {
            report.set("id", DBServiceHelper.genGlobalLongId());
            report.set("model", data.getModel().p1);
            report.set("template", data.getTemplateId());
            report.set("entity", data.getEntity().p1);
            report.set("scenario", data.getScenario().p1);
            report.set("year", data.getYear().p1);
            report.set("period", data.getPeriod().p1);
            report.set("currency", data.getCurrency().p1);
            report.set("creator", data.getUserId());
            report.set("createtime", TimeServiceHelper.now());
        }
        // Set to rejected on every save, new or existing, whatever the status was before.
        report.set("reportstatus", IntrReportStatusEnum.REJECTED.value);
        report.set("gentype", data.getType().value);
        report.set("description", data.getDescription());
        report.set("remark", data.getRemark());
        report.set("modifier", data.getUserId());
        report.set("modifytime", TimeServiceHelper.now());
        // Saved on its own, before the old rows are deleted and the new ones written in later
        // calls.
        SaveServiceHelper.save(new DynamicObject[]{report});

        IntrMergeParam param = new IntrMergeParam(data.getModel(), data.getTemplateId(), data.getEntity(),
                data.getScenario(), data.getYear(), data.getPeriod(), data.getCurrency());
        // The context is built here only to find the merged extension model and its INTR_000
        // column.
        IntrMergeContext ctx = new IntrMergeContext(param);
        Pair<Long, String> mergeModel = ctx.getMergeExtModel();
        // Deletion uses numbers, the second part of each pair, matching how the rows are stored
        // below; it runs even when the table is null or empty, so saving an empty sheet clears the
        // unit's rows.
        deleteExtData(data.getModel().p2, data.getEntity().p2, data.getScenario().p2, data.getYear().p2,
                data.getPeriod().p2, data.getCurrency().p2, mergeModel.p2);
        List<DynamicObject> rows = new ArrayList<>(16);
        if (data.getTable() != null) {
            for (IntrRow row : data.getTable().getRows()) {
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(QueryIntrDataHelper.DATA_ENTITY);
                dy.set("id", DBServiceHelper.genGlobalLongId());
                dy.set("modelnumber", data.getModel().p2);
                dy.set("datamodel", mergeModel.p2);
                dy.set("org", data.getEntity().p2);
                dy.set("scenario", data.getScenario().p2);
                dy.set("year", data.getYear().p2);
                dy.set("period", data.getPeriod().p2);
                dy.set("currency", data.getCurrency().p2);
                // Each head column is written under its bound field; a Pair (x, y) is stored as x,
                // and a column missing from the row's map writes null.
                for (IntrField field : data.getTable().getHead()) {
                    Object value = row.getData().get(field.getNumber());
                    dy.set(field.getBoundField(), value instanceof Pair ? ((Pair<?, ?>) value).p1 : value);
                }
                // Runs after the column loop, so for a difference row the INTR_000 column holds
                // the difference text whatever the row's map gave it; a template without INTR_000
                // leaves the row as written.
                if (row.isDiffRow()) {
                    IntrField diffField = ctx.getMergeFieldMap().get("INTR_000");
                    if (diffField != null) {
                        dy.set(diffField.getBoundField(), IntrConstant.getDiffText());
                    }
                }
                rows.add(dy);
            }
        }
        // One save call for all rows, skipped when there are none.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        // For a new sheet this is the id set above.
        return report.getLong("id");
    }

    /** Deletes the rows of an extension model of a unit in a scenario, year, period and currency. */
    public static void deleteExtData(String modelNumber, String entityNumber, String sceneNumber, String yearNumber,
                                     String periodNumber, String currencyNumber, String extModelNumber) {
        // Matches rows by numbers, not ids, and by the extension model's number, so rows of other
        // models for the same unit stay.
        DeleteServiceHelper.delete(QueryIntrDataHelper.DATA_ENTITY, new QFBuilder("modelnumber", "=", modelNumber)
                .add("datamodel", "=", extModelNumber).add("org", "=", entityNumber).add("scenario", "=", sceneNumber)
                .add("year", "=", yearNumber).add("period", "=", periodNumber).add("currency", "=", currencyNumber).toArray());
    }
}
