/*
 * Filters a list of adjustment templates in place before they are used. A template is dropped when
 * its merge node or all of its organisations are blocked by archive, flow-submit, period or
 * group-submit status. An entry is dropped when a dimension member it resolves to is missing,
 * non-leaf, a label or an unusable account. Callers set the context and data first; validate then
 * loads per-organisation status caches in beforeValidate, runs the filters against them and clears
 * them in afterValidate. Reasons go only to an optional debug collector keyed by template number.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.DebugLogCollector;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;

public class CommonAdjustTemplateModelValidator implements IValidator<List<CommonAdjustTemplateModel>> {

    private AdjustOperationContext ctx;
    /**
     * Mutated by validate: rejected templates and entries are removed from this same list.
     */
    private List<CommonAdjustTemplateModel> checkDataList;
    /**
     * Maps organisation id to number for every org that validate checks: the merge node for
     * related-entity processes, otherwise each org in the template's scope. Being final, it is
     * cleared rather than replaced.
     */
    private final Map<Long, String> orgIdMap = new HashMap<>(100);
    /**
     * Holds status per organisation id, loaded in beforeValidate and reset to null afterwards. An
     * org with no entry here passes every status check.
     */
    private Map<Long, McStatus> mcStatusMap = null;
    /**
     * Holds the numbers of organisations returned by the open-period query on entrystatus. It is
     * left null when parameter CM012 is off, which makes checkPeriodStatus accept every org.
     */
    private Set<String> periodStatusOpenOrgNum;
    /**
     * Filled by the same batch query as mcStatusMap, and read only by checkPhaseSubmitGrpStatus.
     */
    private Map<Long, McStatus> org2MC;
    private final DebugLogCollector debugLogCollector;

    public CommonAdjustTemplateModelValidator(DebugLogCollector debugLogCollector) {
        this.debugLogCollector = debugLogCollector;
    }

    /**
     * Messages are dropped when no collector was supplied.
     */
    private void addLog(String tmpNum, String logInfo) {
        if (debugLogCollector != null) {
            debugLogCollector.addDebugLog(tmpNum, logInfo);
        }
    }

    private void beforeValidate() {
        checkDataList.forEach(tmp -> {
            if (OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess())) {
                orgIdMap.put(tmp.getMergeNode().getId(), tmp.getMergeNode().getNumber());
            } else {
                tmp.getOrgScope().forEach(org -> {
                    orgIdMap.put(org, MemberReader.findEntityMemberById(ctx.getModelNum(), org).getNumber());
                });
            }
        });
        // One batch query covers all templates, so the later per-org checks are map lookups.
        mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(ctx.getModelId()), "CM012")) {
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), new HashSet<>(orgIdMap.values()), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
        }
        org2MC = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
    }


    @Override
    public void validate() {
        if (CollectionUtils.isEmpty(checkDataList)) {
            return;
        }
        beforeValidate();
        // A template is removed when its header checks fail or when no entry survives the entry
        // checks. checkTemplateModel may also shrink the template's org scope as a side effect.
        checkDataList.removeIf(tmp -> {
            if (!checkTemplateModel(tmp)) {
                return true;
            }
            // 模板明细行校验
            tmp.getEntries().removeIf(entry -> !checkTemplateEntry(tmp, entry));
            if (tmp.getEntries().isEmpty()) {
                addLog(tmp.getNumber(), ResManager.loadKDString("暂无可用的调整抵消分录。", "CommonAdjustTemplateModelValidator_0", "fi-bcm-business", new Object[0]));
                return true;
            }
            return false;
        });
        afterValidate();
    }

    /**
     * Returns true to keep the template. For related-entity processes only the merge node's status
     * decides, and a blocked merge node rejects the whole template. Otherwise each org is checked
     * and blocked ones are removed from the scope. Orgs not found in the Entity dimension are
     * always removed, and an emptied scope rejects the template.
     */
    private boolean checkTemplateModel(CommonAdjustTemplateModel tmp) {
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess());
        if (hasMerge) {
            if (checkFlowAndPeriodControlStatus(tmp, tmp.getMergeNode())) {
                return false;
            }
        }
        tmp.getOrgScope().removeIf(org -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), org);
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织“%s”不存在。", "CommonAdjustTemplateModelValidator_1", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                return true;
            }
            if (!hasMerge) {
                return checkFlowAndPeriodControlStatus(tmp, orgNode);
            }
            return false;
        });
        if (tmp.getOrgScope().isEmpty()) {
            addLog(tmp.getNumber(), ResManager.loadKDString("可用组织范围为空。", "CommonAdjustTemplateModelValidator_7", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns true when the org is blocked, the opposite sense of the other check methods. Checks
     * run in the order archived, flow submitted, period not open, group submitted, and only the
     * first failure is logged.
     */
    private boolean checkFlowAndPeriodControlStatus(CommonAdjustTemplateModel tmp, IDNumberTreeNode org) {
        McStatus mc = mcStatusMap.get(org.getId());
        if (mc != null) {
            if (mc.getArchive().isArchive()) {
                addLog(tmp.getNumber(), ResManager.loadKDString("所选组织的智能合并状态不是处理中，不能执行操作。", "CommonAdjustTemplateModelValidator_3", "fi-bcm-business", new Object[0]));
                return true;
            }
            if (!checkFlowStatus(mc, tmp, org.getId())) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织“%s”已提交。", "CommonAdjustTemplateModelValidator_4", "fi-bcm-business", new Object[0]), org.getNumber()));
                return true;
            }
            if (!checkPeriodStatus(org.getId())) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织“%s”期间管理未开启。", "CommonAdjustTemplateModelValidator_5", "fi-bcm-business", new Object[0]), org.getNumber()));
                return true;
            }
            if (!checkPhaseSubmitGrpStatus(tmp, org.getId())) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("所选组织的智能合并状态不是“处理中”，不能执行操作。", "CommonAdjustTemplateModelValidator_6", "fi-bcm-business", new Object[0]), org.getNumber()));
                return true;
            }
        }
        return false;
    }

    private boolean checkPeriodStatus(long org) {
        return periodStatusOpenOrgNum == null || periodStatusOpenOrgNum.contains(orgIdMap.get(org));
    }

    /**
     * Returns true when allowed. Related-entity processes listed in submitProcessList are blocked
     * by a submitted flow, RAdj is blocked by a submitted pcFlow, and every other process passes.
     */
    private boolean checkFlowStatus(McStatus mc, CommonAdjustTemplateModel tmp, long org) {
        if (OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess()) && AdjustCheckDataSysToMDDValidator.submitProcessList.contains(tmp.getProcess())) {
            return !mc.getFlow().isSubmit();
        }
        if ("RAdj".equals(tmp.getProcess())) {
            return !mc.getPcFlow().isSubmit();
        }
        return true;
    }

    /**
     * RAdj always passes. Any other process is blocked once the org's flow is submitted; for
     * example, a submitted org under DADJ returns false.
     */
    private boolean checkPhaseSubmitGrpStatus(CommonAdjustTemplateModel tmp, long orgId) {
        String process = tmp.getProcess();
        if ("RAdj".equals(process)) {
            return true;
        }
        McStatus mcstatus = org2MC.get(orgId);
        if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
            return false;
        }
        return true;
    }

    private boolean checkTemplateEntry(CommonAdjustTemplateModel tmp, CommonTemplateEntry entry) {
        // Common dimension entries give fallback member ids; when two share a dimension number,
        // the first is kept.
        Map<String, Long> comDimMap = tmp.getCommDimensionEntries().stream().collect(Collectors.toMap(com -> com.getDimension().getNumber(), p -> p.getMember().getId(), (v1, v2) -> v1));
        String floatScope = (String) entry.getRowData().get("floatscope");
        Set<String> floatScopeSet = new HashSet<>(16);
        if (floatScope != null) {
            // floatscope lists comma-separated dimension numbers that this entry leaves floating,
            // so they are skipped below.
            floatScopeSet.addAll(Arrays.asList(floatScope.split(",")));
        }
        IDNumberTreeNode dimTree = null;
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            // Entity, Scenario, Year and Period are never checked here, nor are floating
            // dimensions.
            if (!"Entity".equals(dim.getNumber()) && !"Scenario".equals(dim.getNumber()) && !"Year".equals(dim.getNumber()) && !"Period".equals(dim.getNumber()) && !floatScopeSet.contains(dim.getNumber())) {
                // The member id comes from the row, then from the template's common entry, then 0.
                // For example, a row without Account whose common entries map Account to 123 is
                // checked against member 123.
                long memId = LongUtil.toLong(entry.getRowData().getOrDefault(dim.getNumber(), comDimMap.getOrDefault(dim.getNumber(), 0L)));
                dimTree = MemberReader.findMemberById(ctx.getModelNum(), dim.getEntity(), memId);
                if ("MyCompany".equals(dim.getNumber())) {
                    if (SystemVarsEnum.isDimVarsByNumber(dimTree.getNumber())) {
                        // For the related-entity variable, dimTree stays on the variable node when
                        // every org in scope has a usable MyCompany member of the same number.
                        // Otherwise the first missing or label member replaces it, so the checks
                        // below reject the entry.
                        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimTree.getNumber())) {
                            // 关联主体需每个组织在我方组织维度中都有可用成员，否则取第一个不可用的成员参与后续校验
                            for (Long orgId : tmp.getOrgScope()) {
                                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                                IDNumberTreeNode realMcNode = MemberReader.findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
                                if (realMcNode != IDNumberTreeNode.NotFoundTreeNode && StorageTypeEnum.LABEL != realMcNode.getStorageType()) {
                                    continue;
                                }
                                dimTree = realMcNode;
                                break;
                            }
                        }
                    }
                }
                // The first failing dimension rejects the entry; dimensions are visited in the
                // order ctx.getSctx().getDimensions() returns them.
                if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("成员“%s”不存在。", "CommonAdjustTemplateModelValidator_8", "fi-bcm-business", new Object[0]), dim.getName()));
                    return false;
                }
                if (!dimTree.isLeaf()) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度“%1$s”下的“%2$s”成员不能是非明细成员。", "CommonAdjustTemplateModelValidator_9", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getNumber(), dimTree.getName()));
                    return false;
                }
                if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度%1$s下%2$s成员存储类型为标签成员。", "CommonAdjustTemplateModelValidator_12", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
                    return false;
                }
                // Account members must also not be text, date or enum typed, must have a
                // debit/credit direction and must not be calculated.
                if ("Account".equals(dim.getNumber())) {
                    DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                    if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                        addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员数据类型为文本，日期，枚举成员。", "CommonAdjustTemplateModelValidator_13", "fi-bcm-business", new Object[0]), dimTree.getName()));
                        return false;
                    }
                    if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                        addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员不存在借贷方向。", "CommonAdjustTemplateModelValidator_14", "fi-bcm-business", new Object[0]), dimTree.getName()));
                        return false;
                    }
                    if ((Boolean) dimTree.getProperty("iscaltype")) {
                        addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员为计算类科目。", "CommonAdjustTemplateModelValidator_15", "fi-bcm-business", new Object[0]), dimTree.getName()));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Resets state so the instance can run again with new data. Without clearing orgIdMap, ids
     * from an earlier run would join the next batch queries.
     */
    private void afterValidate() {
        mcStatusMap = null;
        periodStatusOpenOrgNum = null;
        org2MC = null;
        orgIdMap.clear();
    }


    @Override
    public void setCheckData(List<CommonAdjustTemplateModel> checkDataList) {
        this.checkDataList = checkDataList;
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Outcomes are reported only through the debug log and by removing items, so this setter and
     * the two below do nothing.
     */
    @Override
    public void setValidateResult(OperationResult op) {
    }

    @Override
    public void setAdjLog(AdjRecordLog log) {

    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {

    }

    /**
     * Failures here never count as warnings.
     */
    @Override
    public Boolean isOnlyWarning() {
        return Boolean.FALSE;
    }


    /**
     * Validation continues only while at least one template is left; for example, this returns
     * false once validate has removed every template, or when given null.
     */
    @Override
    public Boolean isContinueValidate(List<CommonAdjustTemplateModel> checkData) {
        if(checkData != null && checkData.size() >= 1){
            return true;
        }
        return false;
    }
}
