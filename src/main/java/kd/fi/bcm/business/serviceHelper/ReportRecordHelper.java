/*
 * Resets the status of consolidation report records and deletes or clears the reports behind them,
 * all inside one transaction. The list-based delReportRecord reads the selected list rows and each
 * report's current status, then sorts every row into a delete, clear-data, reset-data or failure
 * bucket. It then syncs task status, deletes reports, clears data through reSetWeavingRptData and
 * resetData, and writes success and failure operation logs plus error infos into a
 * BCMOperationResult. The single-id overload deletes one report unless it is complete or
 * committed, and clearRepeatRoport removes duplicate reports for the given templates.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DeleteReportSetEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds only static helpers with no fields; the only shared state is the per-thread cache used by
 * getBillListOrgPeriodStatus.
 */
@SdkDeprecated
public class ReportRecordHelper {

    /**
     * delKeys are ids of bcm_reportlistentity rows, but the success ids added to the result are
     * the ids of the linked bcm_reportentity reports. The view is used only to write operation
     * logs. The bill count is set to delKeys.length only when no exception escapes.
     */
    public static OperationResult delReportRecord(Object[] delKeys, IFormView view) {
    	int all = 0;
        String opName = ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin", new Object[0]);
        BCMOperationResult operationResult = new BCMOperationResult();

        // Every delete and save below runs in this transaction; the catch marks it for rollback so
        // a failure part-way undoes earlier deletes, and the finally always closes the handle.
        TXHandle h = TX.required();
        try {
            QFilter filter = new QFilter("id", "in", delKeys);
            String selectFields = "id,report,template,template.name,template.versionnumber,template.issavebydim,reportstatus,model,fyear,period,scene,entity,entity.number,entity.name";
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});

            // Status is looked up per report, not per list row; on a duplicate report id the merge
            // keeps the first status. A list row whose report no longer exists has a null status,
            // which is not WEAVING or BACK and so takes the first branch.
            Set<Long> delRptIds = doc.stream().map(d -> d.getLong("report")).collect(Collectors.toSet());
            filter = new QFilter("id", "in", delRptIds);
            selectFields = "id,reportstatus";
            DynamicObjectCollection rptDoc = QueryServiceHelper.query("bcm_reportentity", selectFields, new QFilter[]{filter});
            Map<Long, String> statusMap = rptDoc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("reportstatus"), (v1, v2) -> v1));

            List<Long> canDelIds = new ArrayList<>();
            List<Long> canDelUpdateIds = new ArrayList<>();

            List<Long> resetdataIDs = new ArrayList<>(10);
            List<Long> resetDataFailIDs = new ArrayList<>(10);

            List<Long> delIdsLog = new ArrayList<>(10);
            List<Long> failIdsLog = new ArrayList<>(10);
            List<Long> noDimTempLogs = new ArrayList<>(10);
            List<Long> closePeriodLogs = new ArrayList<>(10);
            doc.forEach(p -> {
                // A row whose report is neither WEAVING nor BACK (including a missing report) may
                // only have its data reset. That needs a template saved by dimension or an UNWEAVE
                // status. For example, a COMMIT report on a template without dimension saving
                // lands in noDimTempLogs.
                if (!ReportStatusEnum.WEAVING.status().equals(statusMap.get(p.getLong("report")))
                        && !ReportStatusEnum.BACK.status().equals(statusMap.get(p.getLong("report")))) {
                    if (p.getBoolean("template.issavebydim")
                    		||ReportStatusEnum.UNWEAVE.status().equals(statusMap.get(p.getLong("report")))) {
                        // The reset is allowed when model parameter CM073 is on, or when the
                        // report is missing. Otherwise the row is recorded as a dimension-report
                        // reset failure.
                        if (ParamSettingServiceHelper.getBoolean(p.getLong("model"), "CM073") || statusMap.get(p.getLong("report")) == null) {
                            resetdataIDs.add(p.getLong("report"));
                            delIdsLog.add(p.getLong("id"));
                            operationResult.putSuccessMsgMap(String.valueOf(p.getLong("report")), getSuccessMsgFromTemplate(p));
                            return;
                        }
                        resetDataFailIDs.add(p.getLong("id"));
                        return;
                    }
                    noDimTempLogs.add(p.getLong("id"));
                } else {
                    // Here the status is WEAVING or BACK. A formula-fetch run still executing for
                    // the same template, model, entity, scene, year and period blocks the row
                    // before any period check.
                    if (ReportServiceHelper.checkIsExcute(p.getLong("template"), p.getLong("model"), p.getLong("entity"), p.getLong("scene"), p.getLong("fyear"), p.getLong("period"))) {
                        failIdsLog.add(p.getLong("id"));
                        return;
                    }
                    // When model parameter CM012 is on, the row's entity number must be among the
                    // orgs whose period is open; otherwise it goes to closePeriodLogs.
                    if (ConfigServiceHelper.getBoolParam(p.getLong("model"), "CM012")
                            && !getBillListOrgPeriodStatus(doc, p.getLong("model"), p.getLong("scene"), p.getLong("fyear"), p.getLong("period")).contains(p.getString("entity.number"))) {
                        closePeriodLogs.add(p.getLong("id"));
                    } else {
                        // Because the status is WEAVING or BACK here, the second test is true only
                        // for BACK. A BACK report is always deleted. A WEAVING report is deleted
                        // only when isDeleteRecordWithReset (defaulting to the RPTRECORD number)
                        // is set, and otherwise is kept for data clearing.
                        if (ConfigServiceHelper.getBoolParam(p.getLong("model"), "isDeleteRecordWithReset", DeleteReportSetEnum.RPTRECORD.getNumber())
                                || !ReportStatusEnum.WEAVING.status().equals(statusMap.get(p.getLong("report")))) {
                            canDelIds.add(p.getLong("report"));
                        } else {
                            canDelUpdateIds.add(p.getLong("report"));
                        }
                        delIdsLog.add(p.getLong("id"));
                        operationResult.putSuccessMsgMap(String.valueOf(p.getLong("report")), getSuccessMsgFromTemplate(p));
                    }
                }
            });

            // Task status is synchronised for the reports about to be deleted, before the delete
            // runs.
            MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(),true);
            QFilter idFilter = new QFilter("id", "in", delKeys);
            List<DynamicObject> sucessData = new ArrayList<>(delKeys.length);
            List<DynamicObject> failData = new ArrayList<>(delKeys.length);
            // The list rows are read again and split by list-row id. Any row not collected in
            // delIdsLog is treated as failed, whichever failure bucket it is in.
            QueryServiceHelper.query("bcm_reportlistentity",
                            "id,entity.name,template.number,template.name,model.id, period.number, fyear.number", new QFilter[]{idFilter})
                    .forEach(e->{
                        if (!delIdsLog.contains(e.getLong("id"))) {
                            failData.add(e);
                        }else{
                            sucessData.add(e);
                        }
                    });

            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
            // reports still being woven are kept and only have their data cleared
            reSetWeavingRptData(canDelUpdateIds);

            // resetData checks CM073 again and does nothing for an empty list.
            resetData(resetdataIDs);

            all = delKeys.length;

            // Success ids come from all three action lists. The same report id can be added more
            // than once when several list rows point to it.
            for (int i = 0; i < canDelIds.size(); i++) {
                operationResult.addSuccessPkId(canDelIds.get(i));
            }
            for (int i = 0; i < canDelUpdateIds.size(); i++) {
                operationResult.addSuccessPkId(canDelUpdateIds.get(i));
            }
            for (int i = 0; i < resetdataIDs.size(); i++) {
                operationResult.addSuccessPkId(resetdataIDs.get(i));
            }

            // modelId ends up as the model of the last successful row and is reused for the
            // failure log; with no successes it stays 0.
            long modelId=0;

            List<String> sucessLogList=new ArrayList<>(sucessData.size());
            for (DynamicObject sucessDatum : sucessData) {
                Object org = sucessDatum.get("entity.name");
                Object number = sucessDatum.get("template.number");
                Object name = sucessDatum.get("template.name");
                modelId = sucessDatum.getLong("model.id");
                String yearNum = sucessDatum.getString("fyear.number");
                String periodNum = sucessDatum.getString("period.number");
                sucessLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s，重置状态成功。", "ReportRecordHelper_4", "fi-bcm-business", new Object[0]),yearNum,periodNum,org.toString(),number.toString(),name.toString()));
            }
            // The log is written only when at least one line exists.
            if(sucessLogList.size()!=0) {
                OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6", "fi-bcm-business", new Object[0]), sucessLogList,modelId);
            }

            List<String> failLogList=new ArrayList<>(failData.size());
            for (DynamicObject failDataum : failData) {
                Object org = failDataum.get("entity.name");
                Object number = failDataum.get("template.number");
                Object name = failDataum.get("template.name");
                // Failure reasons are checked in a fixed order: formula-fetch running,
                // dimensionless report already reported or complete, period closed or not open,
                // and dimension report reset refused. The first match adds an error info and a log
                // line, then skips the rest.
                if(failIdsLog.contains(failDataum.getLong("id"))){
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：在公式取数菜单中处于执行中状态，重置状态失败。",
                            "ReportRecordHelper_5",
                            "fi-bcm-business",
                            new Object[]{}),
                            org.toString(),
                            number.toString(),
                            name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：在公式取数菜单中处于执行中状态，重置状态失败。", "ReportRecordHelper_5", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    continue;
                }
                if(noDimTempLogs.contains(failDataum.getLong("id"))) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态。", "ReportRecordHelper_7", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态。", "ReportRecordHelper_7", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    continue;
                }
                if(closePeriodLogs.contains(failDataum.getLong("id"))){
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态。", "ReportRecordHelper_8", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态。", "ReportRecordHelper_8", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    continue;
                }
                if(resetDataFailIDs.contains(failDataum.getLong("id"))){
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的有维度报表不允许重置状态。", "ReportRecordHelper_9", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的有维度报表不允许重置状态。", "ReportRecordHelper_9", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
                    continue;
                }
                // A failed row that matches none of the four reasons gets only this generic log
                // line and no error info.
                failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s，重置状态失败。", "ReportRecordHelper_3", "fi-bcm-business", new Object[0]),org.toString(),number.toString(),name.toString()));
            }
            if(failLogList.size()!=0) {
                OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6", "fi-bcm-business", new Object[0]), failLogList,modelId);
            }
        } catch (Throwable ex) {
            h.markRollback();
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setTitle(opName);
            operateErrorInfo.setMessage(ex.getMessage());
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return operationResult;
        } finally {
            h.close();
        }
        operationResult.setBillCount(all);
        return operationResult;
    }

    /**
     * Stamps the current user and time on each WEAVING report kept in place, nulls its data and
     * spreadjson, and saves the reports through SaveServiceHelper.
     */
    private static void reSetWeavingRptData(List<Long> canDelUpdateIds) {
        QFilter updateFilter = new QFilter("id","in",canDelUpdateIds);
        DynamicObject[] updateRpts = BusinessDataServiceHelper.load("bcm_reportentity", "modifier,modifytime,data,spreadjson", updateFilter.toArray());
        for(DynamicObject updateRpt:updateRpts){
            updateRpt.set("modifier",RequestContext.getOrCreate().getCurrUserId());
            updateRpt.set("modifytime", TimeServiceHelper.now());
            updateRpt.set("data",null);
            updateRpt.set("spreadjson",null);
        }
        SaveServiceHelper.save(updateRpts);
    }

    /**
     * Builds "entity template version" text for success messages. A null version gives "V1.0";
     * otherwise %.1f rounds the BigDecimal half-up, so 2 gives "V2.0" and 1.25 gives "V1.3".
     */
    public static String getSuccessMsgFromTemplate(DynamicObject obj) {
        BigDecimal versionnumber = obj.getBigDecimal("template.versionnumber");
        String version = versionnumber == null ? "V1.0" : String.format("V%.1f", versionnumber);
        return obj.getString("entity.name") + " " + obj.getString("template.name") + " " + version;
    }

    /**
     * Returns the numbers of orgs whose period is open for one model, scene, year and period,
     * caching the result per thread under a key built from those ids. On a cache miss, it queries
     * the open status for every entity number in the whole list, so each distinct combination is
     * queried once per thread.
     */
    private static Set<String> getBillListOrgPeriodStatus(DynamicObjectCollection billList, long modelid, long scenarioid, long yearid, long periodid) {

        return ThreadCache.get("ReportRecordHelper.getBillListOrgPeriodStatus"+modelid+scenarioid+yearid+periodid,()-> {
            Set<String> orgNums = billList.stream().map(r -> r.getString("entity.number")).collect(Collectors.toSet());
            Set<String> openOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelid, orgNums, scenarioid, yearid, periodid, "datastatus");
            return openOrgs;
        });

    }

    /**
     * Clears data and spreadjson on the given reports. An empty list returns at once. CM073 is
     * read only for the first loaded report's model; if it is off, nothing is saved. The write
     * goes through BusinessDataWriter using the first report's type.
     */
    public static void resetData(List<Long> resetdataIDs) {
        if (resetdataIDs.isEmpty())
            return;
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_reportentity", "model.id,data,spreadjson", new QFilter[]{new QFilter("id", "in", resetdataIDs)});
        if (docs != null && docs.length > 0) {
            long modelid = docs[0].getLong("model.id");
            if(!ParamSettingServiceHelper.getBoolean(modelid, "CM073"))
               return;
            for (DynamicObject obj : docs) {
                obj.set("data", null);
                obj.set("spreadjson", null);
            }
            BusinessDataWriter.save(docs[0].getDynamicObjectType(), docs);
        }
    }

    /**
     * Deletes a single report and returns the localized summary "total, succeeded, failed". The id
     * is queued for deletion unconditionally and removed only when the query finds it COMPLETE or
     * COMMIT, so a committed report gives 1, 0, 1 and any other status gives 1, 1, 0.
     */
    public static OPDescMultiLangEnumBridge delReportRecord(Long reportId) {
        int all = 0;
        int success = 0;
        int fail = 0;

        TXHandle h = TX.required();
        try {
            QFilter filter = new QFilter("id", "=", reportId);
            String selectFields = "id, reportstatus";
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", selectFields, new QFilter[]{filter});
            List<Long> canDelIds = new ArrayList<>();
            canDelIds.add(reportId);
            doc.forEach(p -> {
                if (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus"))
                || ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus"))) {
                    // remove is called with the boxed Long, so it removes the matching element
                    // rather than an index.
                    canDelIds.remove(p.getLong("id"));
                }
            });
            MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(),true);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());

            // all is assigned only after the delete, so an exception thrown earlier yields counts
            // of 0, 0, 0 from the catch.
            all = 1;
            success = canDelIds.size();
            fail = all-success;
        } catch (Throwable ex) {
            h.markRollback();
            return new OPDescMultiLangEnumBridge("共%1$s张单据，成功%2$s张，失败%3$s张。", "ReportRecordHelper_0", "fi-bcm-business", OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{all, 0, all}));
        } finally {
            h.close();
        }

        return new OPDescMultiLangEnumBridge("共%1$s张单据，成功%2$s张，失败%3$s张。", "ReportRecordHelper_0", "fi-bcm-business", OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{all, success, fail}));
    }

    /**
     * Keeps the most recently modified report for each key and deletes the older duplicates.
     */
    public static int clearRepeatRoport(Object[] tmpids) {
        // Reports come back newest first, so the first report seen for each key is the one kept.
        QFilter tmpFilter = new QFilter("template", "in", tmpids);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,fyear,period,currency,entity,scene,template",
                new QFilter[]{tmpFilter}, "modifytime desc");

        Set<String> repeat = new HashSet<>();
        List<Long> ids = new ArrayList<>();
        if (doc != null) {
            for (DynamicObject rep : doc) {
                long fyear = rep.getLong("fyear");
                long period = rep.getLong("period");
                long currency = rep.getLong("currency");
                long entity = rep.getLong("entity");
                long scene = rep.getLong("scene");
                long template = rep.getLong("template");
                // The key joins the six ids as decimal text; for example fyear 10, period 2,
                // currency 3, entity 4, scene 5, template 6 give "1023456".
                String key = "" + fyear + period + currency + entity + scene + template;

                // Set.add returns false for a key already seen, so only the older reports with
                // that key are collected.
                if (!repeat.add(key))
                    ids.add(rep.getLong("id"));
            }
        }

        // Returns the number of rows DeleteServiceHelper reports as deleted.
        return DeleteServiceHelper.delete("bcm_reportentity", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
