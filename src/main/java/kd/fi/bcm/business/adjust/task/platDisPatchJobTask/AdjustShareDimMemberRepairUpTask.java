/*
 * Repair job for one model's adjustment data. Rows in t_bcm_rptadjustdata that point at account or
 * custom-dimension members with storage type '3' are repointed to a member with the same number
 * and another storage type. The model's adjustment headers then have their data and spread JSON
 * blanked. All SQL runs in one block passed to PlatUtil.executeWithTXNew, and progress is reported
 * after each step; the entity caches are cleared only after that block returns.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description: 调整表影响引用数据的修复
 */
public class AdjustShareDimMemberRepairUpTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The model id is read from the job parameters and spliced into every statement as a
        // literal.
        long modelId = LongUtil.toLong(params.get("modelId"));
        PlatUtil.executeWithTXNew(tx -> {
            // For each matching row, the subquery picks the smallest fid among accounts in the
            // same model with the same number whose storage type is not '3', so several candidates
            // resolve to the lowest id.
            String accountSql = "UPDATE t_bcm_rptadjustdata entry\n" +
                    "SET faccountid = (\n" +
                    "    SELECT MIN(fid)\n" +
                    "    FROM t_bcm_structofaccount child\n" +
                    "    WHERE child.fmodelid = entry.fmodelid\n" +
                    "      AND child.fnumber in (SELECT fnumber FROM t_bcm_structofaccount account WHERE account.fid = entry.faccountid)\n" +
                    "      AND child.fstoragetype  != '3'\n" +
                    ")\n" +
                    "where entry.fmodelid = MODELIDVAL and entry.faccountid in (select fid from t_bcm_structofaccount where fmodelid = MODELIDVAL and fstoragetype = '3')";
            DB.execute(BCMConstant.DBROUTE,accountSql.replace("MODELIDVAL",Long.toString(modelId)));
            // Progress is 40 after accounts and rises by 10 per non-system dimension, so three
            // custom dimensions report 50, 60 and 70.
            int process = 40;
            feedbackProgress(process ,ResManager.loadKDString("科目转换完成","AdjustShareDimMemberRepairUpTask_1","fi-bcm-business",new Object[0]),null);
            String defineSql = "UPDATE t_bcm_rptadjustdata entry\n" +
                    "SET DEFINEFIELD = (\n" +
                    "    SELECT MIN(fid)\n" +
                    "    FROM t_bcm_structofdefined child\n" +
                    "    WHERE child.fmodelid = entry.fmodelid\n" +
                    "      AND child.fnumber in (SELECT fnumber FROM t_bcm_structofdefined define WHERE define.fid = entry.DEFINEFIELD)\n" +
                    "      AND child.fdimensionid  = DEFINEDIMENSIONID\n" +
                    "      AND child.fstoragetype  != '3'\n" +
                    ")\n" +
                    "where entry.fmodelid = MODELIDVAL and entry.DEFINEFIELD in (select fid from t_bcm_structofdefined  where fmodelid = MODELIDVAL and fstoragetype = '3' and fdimensionid  = DEFINEDIMENSIONID)";
            for (Dimension dim : SchemeContext.getInstanceThreadCahce(modelId).getDimensions()) {
                if (dim.isIssys()) {
                    continue;
                }
                // Placeholders are replaced on the untouched template on each pass. DEFINEFIELD
                // becomes the dimension's mapped column prefixed with f, both as the updated
                // column and inside its own subquery, and DEFINEDIMENSIONID limits members to this
                // dimension.
                DB.execute(BCMConstant.DBROUTE,defineSql.replace("MODELIDVAL",Long.toString(modelId)).
                        replace("DEFINEFIELD","f" + dim.getFieldmapped()).replace("DEFINEDIMENSIONID",dim.getId() + ""));
                process += 10;
                feedbackProgress(process,String.format(ResManager.loadKDString("%s转换完成","AdjustShareDimMemberRepairUpTask_2","fi-bcm-business", new Object[0]),dim.getName()),null);
            }
            // Runs last, so headers are blanked only after every dimension has been rewritten.
            DB.execute(BCMConstant.DBROUTE,"update t_bcm_rptadjust set fdata = ' ',fspreadjson = ' ' where fmodelid = " + modelId);
        });
        // The rows were changed by direct SQL, so cached entities of both forms are dropped to
        // force fresh reads.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
    }

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }
}
