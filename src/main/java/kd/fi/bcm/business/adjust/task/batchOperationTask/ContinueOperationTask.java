/*
 * Makes continuation copies of audited year- or period-carry adjustment entries in the context's
 * target scenario, year and period. Query setup loads heads without fields and entries as dataset
 * rows. The validators reject heads that are not continuation type, not audited, or
 * linkage-sourced. beforeValidatorData adds audited linkage entries to the entry list of the head
 * they came from. dispose copies each head and its entries, re-targets their dimensions,
 * optionally replaces organisations and carries balances across years, then numbers, saves, copies
 * permissions and attachments, and runs pre-audit; the convert service and loss-carry schemes are
 * cached across that loop.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.convert.NewAdjustConvertService;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.model.param.ContinueParam;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AbstractDynamicRowValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckDimMemDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckPermDynaModelValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 延续类调整/抵销分录
 */
public class ContinueOperationTask extends AbstractBatchNewOperationTask {

    /**
     * Filled on first use by getLossCarrySchemes with only the open schemes, and read only when
     * the source and target years differ.
     */
    private List<LossCarryScheme> lossCarrySchemes;
    /**
     * One instance must serve the whole batch: dispose calls prepareConvertData on all heads
     * before the per-head singleConvert calls.
     */
    private NewAdjustConvertService adjConvertSer;

    /**
     * The entry load type set here is reused by beforeValidatorData for the linkage query, so
     * linked entries come back in the same row form as the head's own entries.
     */
    @Override
    void onPrepareQueryParam(AdjustQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.LoadNoFields);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    void onAddValidators(AdjustValidatorExecute e) {
        e.addValidator(new AdjustCheckPermDynaModelValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemDynaModelValidator());

        // The first two checks return early, so a head gets at most one error from them; the
        // linkage check runs only for audited year or period entries.
        e.addValidator(new AbstractDynamicRowValidator() {
            @Override
            protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
                // 只有延续类分录才需要执行延续操作
                if (!JournalTypeEnum.YEAR.getKey().equals(adjust.getString("journaltype")) &&
                        !JournalTypeEnum.PERIOD.getKey().equals(adjust.getString("journaltype"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("该分录不是延续类分录，无法进行操作。",
                            "AdjustContinueOperation_0", "fi-bcm-business"));
                    return;
                }

                if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许对已审核的调整抵销分录进行延续操作。",
                            "AdjustContinueCheckValidator_1", "fi-bcm-business"));
                    return;
                }
                // 联动分录不允许延续
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。",
                            "AdjustCreateLinkageOperation_2", "fi-bcm-business"));
                }
            }
        });
    }

    /**
     * Builds a map from each non-linkage head's linkagelinksource to that head's id, e.g. head 100
     * with source 200 gives {200 → 100}. Audited entries whose adjust is 200 are then regrouped
     * under 100 and appended to the list in adjustDatas for that id, so they are copied along with
     * head 100's own entries.
     */
    @Override
    void beforeValidatorData(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        super.beforeValidatorData(adjustBeans);
        //查询联动生成的分录数据
        List<IDynamicObjectModel> adjustDys = adjustBeans.values().stream().map(AdjustDataBean::getHead).collect(Collectors.toList());
        Map<Long, List<IDynamicObjectModel>> adjustDatas = adjustBeans.values().stream().collect(Collectors.toMap(p -> p.getHead().getLong("id"), AdjustDataBean::getEntries));
        Map<Long, Long> link2SrcMap = new HashMap<>(adjustDys.size());
        adjustDys.stream().filter(p -> p.getInt("sourcetype") != ElimRptAdjSourceTypeEnum.LINK.getValue()).forEach(p -> {
            long linkSourceId = p.getLong("linkagelinksource");
            if (linkSourceId != 0) {
                link2SrcMap.put(linkSourceId, p.getLong("id"));
            }
        });

        // Heads whose linkagelinksource is 0 add no key, so when none has a source the extra query
        // is skipped.
        if (!link2SrcMap.isEmpty()) {
            //查询联动分录
            QFilter qf = new QFilter("adjust", "in", link2SrcMap.keySet()).and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
            List<IDynamicObjectModel> linkEntries = AdjustQueryServiceHelper.loadByStrategy(getQueryParam().getEntryLoadType(),
                    "bcm_rptadjustdata", getQueryParam().getEntryProperty(), qf.toArray(), "showseq,groupnum,dseq");
            //重组联动分录数据集合
            Map<Long, List<IDynamicObjectModel>> src2LinkEntries = linkEntries.stream().collect(Collectors.groupingBy(p -> link2SrcMap.getOrDefault(p.getBaseDataId("adjust"), 0L)));
            src2LinkEntries.forEach((srcId, entries) -> adjustDatas.computeIfAbsent(srcId, key -> Lists.newArrayList()).addAll(entries));
        }
    }


    @Override
    void dispose(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        List<IDynamicObjectModel> newElims = adjustBeans.values().stream().map(AdjustDataBean::getHead).collect(Collectors.toList());
        Map<Long, List<IDynamicObjectModel>> newEntrys = adjustBeans.values().stream().collect(Collectors.toMap(p -> p.getHead().getLong("id"), AdjustDataBean::getEntries));
        // isCM040 turns on organisation replacement for relation-process entries. isOverYear
        // compares year ids and triggers the cross-year carry for every entry.
        ContinueParam continueParam = AdjustQueryServiceHelper.getContinueParam(_ctx().getModelId(), false);
        boolean isCM040 = continueParam.isIsrReplaceOrgCode();  //是否维度替换
        boolean isOverYear = this.getSrcYear() != this.getTarYear();
        String continueType = continueParam.getLinkCreateType();   //延续联动生成方式

        // The result lists gather every head that succeeds. tempEntryList is reused per head and
        // cleared in finally, so entries from a failed head never reach the next one.
        List<DynamicObject> resultNewElimList = new ArrayList<>(newElims.size());
        List<DynamicObject> resultEntryList = new ArrayList<>(newEntrys.size());
        List<IDynamicObjectModel> tempEntryList = new ArrayList<>(16);

        // Convert data is prepared once for all heads before any singleConvert call in the loop.
        getAdjConvertService().prepareConvertData(newElims);

        for (IDynamicObjectModel oldElim : newElims) {
            try {
                long srcAdjustId = oldElim.getLong("id");
                boolean isLinkPage = ElimRptAdjSourceTypeEnum.LINK.getValue() == oldElim.getInt("sourcetype");
                List<IDynamicObjectModel> tempEntryModelList = newEntrys.get(srcAdjustId);
                // A head with no entries counts as a success but produces no copy.
                if (CollectionUtil.isEmpty(tempEntryModelList)) {
                    addSuccessCount();
                    continue;
                }
                // 头部数据重新设置
                IDynamicObjectModel tempNewElim = oldElim.copy(true);
                AdjustOperationHelper.resetElim(tempNewElim, true);

                // Taken from the copied head's entity and used later as the owning-organisation
                // number in the replacement lookup.
                IDNumberTreeNode belongOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", tempNewElim.getBaseDataId("entity"));
                // The copy gets a fresh id so it is saved as a new record, not as an overwrite of
                // the source.
                PlatUtil.executeIgoredExc(tx -> tempNewElim.set("id", getIdDistributor().getLongId()));
                tempNewElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
                tempNewElim.set("scenario", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                        "bcm_scenemembertree", getTarScene()));
                tempNewElim.set("year", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                        "bcm_fymembertree", getTarYear()));
                tempNewElim.set("period", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                        "bcm_periodmembertree", getTarPeriod()));


                // The head's audit trail is switched to ManualJournal only when both the
                // ManualJournal and AutoJournal members exist and the source is a linkage page or
                // currently uses AutoJournal. Entries follow the same rule below.
                IDNumberTreeNode manualNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "AuditTrail", "ManualJournal");
                IDNumberTreeNode autoNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "AuditTrail", "AutoJournal");
                if (manualNode != IDNumberTreeNode.NotFoundTreeNode && autoNode != IDNumberTreeNode.NotFoundTreeNode &&
                        (isLinkPage || autoNode.getId() == tempNewElim.getBaseDataId("audittrail"))) {
                    tempNewElim.set("audittrail", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                            "bcm_audittrialmembertree", manualNode.getId()));
                }

                AdjustOperationHelper.resetElimCommonEntries(tempNewElim);
                tempNewElim.set("creator", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                        "bos_user", RequestContext.get().getCurrUserId()));
                tempNewElim.set("createtime", TimeServiceHelper.now());
                tempNewElim.set("iscontinuous", 1);
                // extend holds the source id and later becomes the key of src2tarAdjustMap for
                // permission and attachment copying.
                tempNewElim.set("extend", srcAdjustId);
                tempNewElim.set("extendfrom", oldElim.getString("number"));
                tempNewElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
                // 设置默认的联动生成方式
                switch (continueType) {
                    case "0":
                        tempNewElim.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
                        break;
                    case "1":
                        tempNewElim.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
                        break;
                    case "2":
                        tempNewElim.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
                        break;
                    default:
                        break;
                }

                for (IDynamicObjectModel entryModel : tempEntryModelList) {
                    // Each entry is cloned with a new id, re-pointed to the new head, and takes
                    // its scenario, year and period from the head.
                    IDynamicObjectModel entry = AdjustOperationHelper.cloneNewEntry(entryModel);
                    IDynamicObjectModel finalEntry = entry;
                    PlatUtil.executeIgoredExc(tx-> finalEntry.set("id", getIdDistributor().getLongId()));

                    entry.set("adjust", tempNewElim.get("id"));
                    entry.set("scenario", tempNewElim.getBaseDataId("scenario"));
                    entry.set("year", tempNewElim.getBaseDataId("year"));
                    entry.set("period", tempNewElim.getBaseDataId("period"));
                    entry.set("checkrecordentry", 0);
                    entry.set("ischanged", '0');
                    // Entries whose source is in the linkage list become 4; all others become 3.
                    entry.set("entrysource", EntrySourceEnum.getLinkList().contains(entry.getInt("entrysource")) ? 4 : 3);

                    if (manualNode != IDNumberTreeNode.NotFoundTreeNode && autoNode != IDNumberTreeNode.NotFoundTreeNode &&
                            (isLinkPage || autoNode.getId() == entry.getBaseDataId("audittrail"))) {
                        entry.set("audittrail", manualNode.getId());
                    }

                    //校验采用组织关系处理
                    if (isCM040 && OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))) {
                        IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", entry.getBaseDataId("entity"));
                        Pair<Boolean, String> oldOrgPair = AdjustOperationHelper.dealEntryEffectEntity(entry, null);
                        if (StringUtils.isNotEmpty(oldOrgPair.p2)) {
                            addWarnOper(tempNewElim.getLong("id"), oldOrgPair.p2);
                        }
                        //原组织无法处理时尝试替换组织
                        if (!oldOrgPair.p1) {
                            Set<String> newOrgNodeSet = continueParam.getReplaceOrgCode(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(), belongOrgNode.getNumber(), oldOrgNode.getNumber());
                            if (!CollectionUtil.isEmpty(newOrgNodeSet)) {
                                for (String newOrgNodeNum : newOrgNodeSet) {
                                    if (AdjustOperationHelper.dealEntryEffectEntity(entry, BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "Entity", newOrgNodeNum)).p1) {
                                        addWarnOper(tempNewElim.getLong("id"), String.format(ResManager.loadKDString("延续分录特殊配置自动结转%1$s组织。", "ContinueOperationTask_1", "fi-bcm-business"), newOrgNodeNum));
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Carries the entry into the target year using the open loss-carry schemes.
                    if (isOverYear) {
                        //分录结转
                        AdjustOperationHelper.changeCarryYearAdjustElim(AdjustOperationHelper.createVersionParam(_ctx().getModelId(), getTarScene(), getTarYear(), getTarPeriod()), entry, getLossCarrySchemes());
                    }
                    //精度
                    AdjustOperationHelper.dealEntryPrecision(_ctx().getModelId(), _ctx().getScenariodNum(), entry);
                    tempEntryList.add(entry);
                }


                // Conversion runs per head with only that head's entries, before show sequence and
                // owning-organisation repair.
                getAdjConvertService().singleConvert(tempNewElim, tempEntryList, false);

                List<DynamicObject> tempEntries = tempEntryList.stream().map(p -> (DynamicObject) p.getData()).collect(Collectors.toList());
                AdjustConvertUtil.setAdjustDataShowSeq(tempEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna((DynamicObject) tempNewElim.getData(), tempEntries, false);
                resultNewElimList.add((DynamicObject) tempNewElim.getData());
                resultEntryList.addAll(tempEntries);
                addSuccessCount();
            } catch (Throwable t) {
                addErrorOper(oldElim.getLong("id"), oldElim.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            } finally {
                tempEntryList.clear();
            }

        }
        // Numbers are assigned in one batch after the loop, so only heads that succeeded get one.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", resultNewElimList);
        AdjustmentServiceHelper.rebuildAdjustCommembEntry(_ctx().getModelId(), resultNewElimList, resultEntryList);

        // One key per copied head, because each source produces at most one copy.
        Map<Long, Long> src2tarAdjustMap = resultNewElimList.parallelStream().
                collect(Collectors.toMap(p -> p.getLong("extend"), p -> p.getLong("id")));

        // Heads, entries and permission-class copies are saved in one transaction, so a failure
        // leaves none of them.
        PlatUtil.executeWithTX(tx -> {
            SaveServiceHelper.save(resultNewElimList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(resultEntryList.toArray(new DynamicObject[0]));
            //拷贝权限分类
            AdjustOperationHelper.clonePermClassFromSrcAdjust(_ctx().getModelId(), src2tarAdjustMap);
        });

        //拷贝附件
        ThreadPoolService.runInThread(() -> AdjustAttachmentHelper.copyAttachment(src2tarAdjustMap));

        //调整抵销分录创建生成审核数据
        AdjustmentServiceHelper.doOperationForeAudit(_ctx(), resultNewElimList, resultEntryList, getRecordLog());
    }

    /**
     * Loaded once per task; closed schemes are dropped from the cached list.
     */
    public List<LossCarryScheme> getLossCarrySchemes() {
        if (lossCarrySchemes == null) {
            lossCarrySchemes = AdjustEntryConfig.get().getLossCarrySchemes(_ctx().getModelId());
            lossCarrySchemes.removeIf(lossCarryScheme -> !lossCarryScheme.isOpen());
        }
        return lossCarrySchemes;
    }


    /**
     * Unboxes the user parameter, so srcYear must be set as a Long or this throws.
     */
    long getSrcYear() {
        return (Long) getUserDefineParam("srcYear");
    }

    /**
     * Target scenario, year and period come from the context, not from the source head.
     */
    long getTarScene() {
        return _ctx().getScenarioId();
    }

    long getTarYear() {
        return _ctx().getFyId();
    }

    long getTarPeriod() {
        return _ctx().getPeriodId();
    }

    public NewAdjustConvertService getAdjConvertService() {
        if (adjConvertSer == null) {
            adjConvertSer = new NewAdjustConvertService(_ctx());
        }
        return adjConvertSer;
    }
}
