/*
 * Reads and writes the merge-control status of an organisation for a model, scenario, year and
 * period, delegating storage to a shared MergeStatusService. Read methods fetch MergeData and
 * reduce it to McStatus or to a MergeControlStatus with per-stage maps, while write methods
 * forward a fixed status code to the service. The check-status helpers first resolve the org id to
 * a tree node and skip the write when the org is not found. Where a currency number is given, it
 * selects the entity-currency side (EcData, Flow) when it equals the org node's currency and the
 * other side (PcData, PcFlow) otherwise; stage check rows are written directly to
 * bcm_stagecontrolstatus in a transaction.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Static-only helper; all state lives in the service instance below.
 */
public class MergeStatusHelper {
    /**
     * Throwing here stops instantiation even through reflection.
     */
    private MergeStatusHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * Singleton service fetched once at class load and shared by the static methods below.
     */
    private static final MergeStatusService msService = MergeStatusService.getInstance();

    public static McStatus getMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        return msService.getMergeData(modelId, scenarioId, yearId, periodId, orgId).getMergeStatus();
    }

    public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
        return msService.getMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber).getMergeStatus();
    }

    /**
     * Non-manual lookup with no currency, so the service applies its own default currency.
     */
    public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, false, null);
    }

    /**
     * Same lookup flagged as manual, passing the given currency number through to the service.
     */
    public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String pcCurrency) {
        return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, true, pcCurrency);
    }

    /**
     * Keeps the service's keys as they are and replaces each MergeData with its McStatus; the map
     * is presized to the result count so it never rehashes while filling.
     */
    private static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, boolean isManual, String currencyNumber) {
        Map<Long, MergeData> mcDataMap = msService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, isManual, currencyNumber);
        Map<Long, McStatus> mcMap = new HashMap<>(mcDataMap.size());
        for (Map.Entry<Long, MergeData> entry : mcDataMap.entrySet()) {
            mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
        }
        return mcMap;
    }

    /**
     * Keys are composite strings built by the service across scenario, year, period and org; this
     * method only maps each value to its McStatus and does not build or parse the keys.
     */
    public static Map<String, McStatus> batchGetMcStatus4Periods(final Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds) {
        Map<String, MergeData> mcDataMap = msService.batchGetMcData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
        Map<String, McStatus> mcMap = new HashMap<>(mcDataMap.size());
        for (Map.Entry<String, MergeData> entry : mcDataMap.entrySet()) {
            mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
        }
        return mcMap;
    }

    public static void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String orgNumber, String currencyNumber) {
        msService.updateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId,orgNumber, currencyNumber);
    }

    /**
     * Forwards to the service's batchUpdateMergeStatus for the given orgs.
     */
    public static void batchUpdateCalcStatus(Long modelId, Long scenarioId, Long fyId, Long periodId, Collection<Long> orgIds) {
        msService.batchUpdateMergeStatus(modelId, scenarioId, fyId, periodId, orgIds);
    }

    public static void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String currencyNum, Collection<String> orgNumbers) {
        msService.batchUpdateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, currencyNum, orgNumbers);
    }


    /***************************************************************
     * 检查状态更新方法群                                                 *
     ***************************************************************/

    //检查状态改变 进行中 Z
    public static void updateChkStatusProcessing(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
        // Unknown org ids resolve to the NotFoundTreeNode sentinel, in which case nothing is
        // written.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            // Creates the MergeData record if it is absent before writing "Z", so the in-progress
            // mark has a row to land on; the other check-status methods do not initialise and rely
            // on an existing record.
            MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, currencyNumber);
            msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "Z");
        }
    }

    //检查状态改变 完成
    public static void updateChkStatusSuccess(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            // "C" marks the check as completed.
            msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "C");
        }
    }

    //检查状态改变 中断
    public static void updateChkStatusFail(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            // "U" marks the check as interrupted.
            msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "U");
        }
    }

    //检查状态改变 待检查 B
    public static void updateChkStatusNeedChk(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            // "B" marks the org as waiting to be checked.
            msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, "B");
        }
    }


    //这里只是关于Stage级别，不影响StageMerge
    public static void updateChkStatusByStage(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber, Map<Long, Boolean> stageStatusMap) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            MergeData mergeData = msService.getOrInitMcData(modelId, scenarioId, yearId, periodId, orgId, currencyNumber);
            // Stays 0 when the chosen side has no control row, so any stage rows inserted below
            // then reference mergecontrol 0.
            Long mergeControlId = 0L;
            boolean isSubmitOrApproval;
            Map<Long, DynamicObject> stageStageDataMap;
            // currencyNumber must be non-null, since equals is called on it; a match with the
            // org's own currency selects the entity-currency data, anything else the other side.
            if (currencyNumber.equals(orgNode.getCurrency())) {
                isSubmitOrApproval = mergeData.getMergeStatus().getFlow().isSubmitOrApproval();
                stageStageDataMap = mergeData.getEcStageDataMap();
                if (mergeData.getEcData() != null) {
                    mergeControlId = mergeData.getEcData().getLong("id");
                }
            } else {
                isSubmitOrApproval = mergeData.getMergeStatus().getPcFlow().isSubmitOrApproval();
                stageStageDataMap = mergeData.getPcStageDataMap();
                if (mergeData.getPcData() != null) {
                    mergeControlId = mergeData.getPcData().getLong("id");
                }
            }

            //已提交不再修改状态
            if (isSubmitOrApproval || stageStatusMap == null) {
                return;
            }

            //阶段状态修改
            List<DynamicObject> insertData = new ArrayList<>(10);
            List<DynamicObject> updateData = new ArrayList<>(10);
            // Each Boolean maps to "C" for true and "U" for false, so values must be non-null to
            // unbox. For example, {101: true, 102: false} with an existing row only for stage 101
            // updates 101 to "C" and inserts a new row for 102 with "U".
            for (Map.Entry<Long, Boolean> entry : stageStatusMap.entrySet()) {
                Long stageId = entry.getKey();
                DynamicObject stageDy = stageStageDataMap.get(stageId);
                if (stageDy == null) {
                    // New rows get a fresh global id and are linked to the stage, model and
                    // control row chosen above.
                    stageDy = BusinessDataServiceHelper.newDynamicObject("bcm_stagecontrolstatus");
                    stageDy.set("id", GlobalIdUtil.genGlobalLongId());
                    stageDy.set("lockstage", stageId);
                    stageDy.set("model", modelId);
                    stageDy.set("mergecontrol", mergeControlId);
                    stageDy.set("chkstatus", entry.getValue() ? "C" : "U");
                    stageDy.set("modifier", UserServiceHelper.getCurrentUserId());
                    stageDy.set("modifytime", TimeServiceHelper.now());
                    insertData.add(stageDy);
                } else {
                    // Existing rows keep their id and links; only the status and modifier fields
                    // change.
                    stageDy.set("chkstatus", entry.getValue() ? "C" : "U");
                    stageDy.set("modifier", UserServiceHelper.getCurrentUserId());
                    stageDy.set("modifytime", TimeServiceHelper.now());
                    updateData.add(stageDy);
                }
            }

            // Inserts run before updates inside one required transaction. On any exception the
            // transaction is marked for rollback and the exception does not propagate, so callers
            // receive no error.
            try (TXHandle tx = TX.required()) {
                try {
                    if (!insertData.isEmpty()) {
                        SaveServiceHelper.save(insertData.toArray(new DynamicObject[insertData.size()]));
                    }

                    if (!updateData.isEmpty()) {
                        SaveServiceHelper.update(updateData.toArray(new DynamicObject[updateData.size()]));
                    }
                } catch (Exception e) {
                    // Rolls back both the inserts and the updates together.
                    tx.markRollback();
                }
            }
        }
    }


    /***************************************************************
     *  状态表状态处理
     */
    public static MergeControlStatus getMergeControlStatus(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, String currencyNumber) {
        MergeControlStatus mergeControlStatus = new MergeControlStatus();

        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The root "Entity" member and unknown orgs both return the default status without reading
        // merge data.
        if ("Entity".equals(orgTreeNode.getNumber()) || IDNumberTreeNode.NotFoundTreeNode == orgTreeNode) {
            return mergeControlStatus.buildDefault();
        }

        // Reads existing data only; unlike the stage update path, it does not initialise a missing
        // record.
        MergeData mergeData = msService.getMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber);

        final DynamicObject mergeControlData;
        final List<DynamicObject> stageMergeDataList;
        if (currencyNumber.equals(orgTreeNode.getCurrency())) {
            mergeControlData = mergeData.getEcData();
            stageMergeDataList = mergeData.getEcStageMergeDataList();
        } else {
            mergeControlData = mergeData.getPcData();
            stageMergeDataList = mergeData.getPcStageMergeDataList();
        }

        // Archive status always comes from the entity-currency row whatever currency was asked
        // for, defaulting to "B" when that row is missing.
        mergeControlStatus.setArchive(mergeData.getEcData() == null ? "B" : mergeData.getEcData().getString("archivestatus"));
        // Flow fields come from the side chosen above; when it has no row the defaults are an
        // empty action, task id 0, sort 0 and flow status "B".
        mergeControlStatus.setAction(mergeControlData == null ? "" : mergeControlData.getString("flowtask.action"));
        mergeControlStatus.setFlowTaskId(mergeControlData == null ? 0L : mergeControlData.getLong("flowtask.id"));
        mergeControlStatus.setFlowSort(mergeControlData == null ? 0 : mergeControlData.getInt("flowtask.flowstep.sort"));
        mergeControlStatus.setOrgMergeStatus(mergeControlData == null ? "B" : mergeControlData.getString("flowstatus"));

        //阶段状态
        Map<String, String> stageMergeNumberMapForNumber = new HashMap<>(16);
        Map<Long, String> stageMergeNumberMapForId = new HashMap<>(16);

        Map<Integer, String> stageMergeNumberMapForStage = new HashMap<>(16);
        Map<Integer, Integer> stageMergeNumberMapForSort = new HashMap<>(16);

        // Each stage record fills four lookups keyed by stage number, stage id and stage level;
        // records sharing a key overwrite earlier ones, so the last record wins.
        for (DynamicObject record : stageMergeDataList) {
            stageMergeNumberMapForNumber.put(record.getString("lockstage.number"), record.getString("flowstatus"));
            stageMergeNumberMapForId.put(record.getLong("lockstage.id"), record.getString("flowstatus"));

            stageMergeNumberMapForStage.put(record.getInt("lockstage.stage"), record.getString("flowstatus"));
            // Keyed by stage level, this map holds the flow step sort rather than a status.
            stageMergeNumberMapForSort.put(record.getInt("lockstage.stage"), record.getInt("flowtask.flowstep.sort"));
        }
        mergeControlStatus.setStageMergeStatusMapForId(stageMergeNumberMapForId);
        mergeControlStatus.setStageMergeStatusMapForNumber(stageMergeNumberMapForNumber);

        mergeControlStatus.setStageMergeNumberMapForStage(stageMergeNumberMapForStage);
        mergeControlStatus.setStageMergeNumberMapForSort(stageMergeNumberMapForSort);
        return mergeControlStatus;
    }


    /****************************************************************
     * 确认状态处理
     ****************************************************************/

    public static void  updateCheckStatusNotStart(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId) {
        // "A" sets the confirm status to not started.
        msService.updateCheckStatus(modelId, scenarioId, fyId, periodId, orgId, "A");
    }

    public static void updateCheckStatusNeedConfirm(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId) {
        // "B" sets the confirm status to awaiting confirmation.
        msService.updateCheckStatus(modelId, scenarioId, fyId, periodId, orgId, "B");
    }

    public static void updateCheckStatusConfirm(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId) {
        // "C" sets the confirm status to confirmed.
        msService.updateCheckStatus(modelId, scenarioId, fyId, periodId, orgId, "C");
    }
}
