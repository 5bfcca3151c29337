/*
 * Undoes the check confirmation for a set of orgs. check() walks needOrgList, keeps in checkedList
 * the orgs that may be reset and reports why the others are skipped. submit() then sets their
 * check status back to B and saves them together. Both steps read the merge data in mcStatusMap by
 * org id, so check must run first, and the map is expected to hold every org in needOrgList.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 取消对账确认：组织范围与 CheckCompleteExecutor 相同；流程已提交或对账状态未确认（非 C）的组织跳过，
 * 其余的对账状态改回待确认（B）。
 */
public class CheckCancelCompleteExecutor extends CheckCompleteExecutor {

    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (needOrgList.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        Set<String> dealOrgNumber = new HashSet<>(needOrgList.size());
        for (DynamicObject org : needOrgList) {
            String orgNumber = org.getString("number");
            // An org number seen before is skipped without a message, so duplicates in needOrgList
            // are checked and saved only once.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }
            // This open-period rule applies only when CM012 is on. It reports through add, not
            // addError, unlike the two rules below.
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            MergeData mergeData = mcStatusMap.get(org.getLong("id"));
            if (mergeData.getMergeStatus().getFlow().isFlowSubmit()) {
                result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                continue;
            }
            if (!"C".equals(mergeData.getEcData().getString("checkstatus"))) {
                result.addError(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
                continue;
            }
            checkedList.add(org);
        }
        return result;
    }

    @Override
    public ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject org : checkedList) {
            DynamicObject mcData = mcStatusMap.get(org.getLong("id")).getEcData();
            mcData.set("checkstatus", "B");
            mcList.add(mcData);
        }
        // The whole batch is saved in one transaction. An exception marks it for rollback, so no
        // record is kept, and the exception text is returned as an error instead of being thrown.
        try (TXHandle tx = TX.required()) {
            try {
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
