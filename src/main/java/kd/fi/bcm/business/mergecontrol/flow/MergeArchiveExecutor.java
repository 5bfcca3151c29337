/*
 * Runs archiving as a merge flow. doSubmit defaults the org scope to the selected orgs only. init
 * loads the merge data of every sorted org. check keeps in checkedList the orgs that skipReason
 * accepts, and submit writes archiveStatus() into each kept record and saves them in one
 * transaction. skipReason and archiveStatus are the two points a subclass overrides, which is how
 * cancelling reuses the whole flow.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeConstant;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 归档：默认币流程已提交且未归档的组织，把其默认币合并控制记录的归档状态置为已归档（C）
 */
public class MergeArchiveExecutor extends AbstractMergeFlowExecutor {

    /**
     * The archive acts on the selected orgs themselves.
     */
    @Override
    public ResultBox doSubmit(McContext mcContext) {
        // putIfAbsent keeps a scope the caller already chose; only a missing includeson becomes
        // INCLUDE_SELF.
        mcContext.getDataMap().putIfAbsent("includeson", MergeConstant.INCLUDE_SELF);
        return super.doSubmit(mcContext);
    }

    @Override
    protected void init() {
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        mcDataMap = MergeStatusService.getInstance().batchLoadMcData(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId(), orgIds);
        // check fills this list and submit reads it, so init has to run before both.
        checkedList = new ArrayList<>(sortOrg.size());
    }

    @Override
    protected ResultBox check() {
        ResultBox result = ResultBox.of();
        for (DynamicObject org : sortOrg) {
            String orgNumber = org.getString("number");
            // A repeated org number is skipped silently, so each org is judged and saved only
            // once.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }
            MergeData mergeData = mcDataMap.get(org.getLong("id"));
            // No record, or a record without ec data, counts as not submitted. This also keeps
            // submit from meeting a missing entry.
            String skip = mergeData == null || mergeData.getEcData() == null
                    ? MergeMessage.NOT_SUBMIT.getText() : skipReason(mergeData.getMergeStatus());
            if (skip != null) {
                // Each message is a template that gets the org number filled in.
                result.addError(String.format(skip, orgNumber));
                continue;
            }
            checkedList.add(org);
        }
        return result;
    }

    /**
     * 不能归档的原因（消息模板），可处理时为 null
     */
    protected String skipReason(McStatus status) {
        if (!status.getFlow().isSubmit()) {
            return MergeMessage.NOT_SUBMIT.getText();
        }
        if (status.getArchive().isArchive()) {
            return MergeMessage.HAS_ARCHIVE.getText();
        }
        return null;
    }

    protected String archiveStatus() {
        return "C";
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject org : checkedList) {
            DynamicObject ecData = mcDataMap.get(org.getLong("id")).getEcData();
            ecData.set("archivestatus", archiveStatus());
            mcList.add(ecData);
        }
        // When nothing was accepted, no transaction is opened and the result stays empty.
        if (mcList.isEmpty()) {
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
            } catch (Exception e) {
                // A failed update rolls back the whole batch and is reported, not thrown.
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
