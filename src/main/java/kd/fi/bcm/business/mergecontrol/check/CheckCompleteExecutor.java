/*
 * Marks the check status of consolidation data as complete ("C") for a set of organizations.
 * doSubmit stores the context and then calls init, check and submit in that order, because each
 * step reads instance fields filled by the step before it. init resolves and filters the
 * organizations, prepares their merge data and reads the CM012 setting. check applies the rules to
 * each organization and moves those that pass into checkedList. submit saves the new status for
 * that list in one transaction. The save messages and the check messages are merged into a single
 * result.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.model.ResultBox;

public class CheckCompleteExecutor implements IMergeExecutor {
    protected MergeControlService mergeService = MergeControlService.getInstance();
    protected McContext ctx;

    /**
     * Ids and numbers of the organizations in needOrgList, rebuilt by init. Organizations that
     * share a number collapse to one entry in orgNumbers.
     */
    private Set<Long> orgIds = new HashSet<>();
    private Set<String> orgNumbers = new HashSet<>();

    /**
     * Merge data keyed by organization id, loaded in init. check and submit read it by id without
     * a null check, so every organization in needOrgList is expected to have an entry.
     */
    protected Map<Long, MergeData> mcStatusMap = new HashMap<>();
    /**
     * Organizations in scope after the merge-structure filter. The query orders them by level and
     * then dseq, so for a shared number check meets the first such row first.
     */
    protected List<DynamicObject> needOrgList = new ArrayList<>();
    /**
     * Filled by check and read by submit. init does not clear it, so reusing one instance for a
     * second doSubmit would keep the earlier entries.
     */
    protected List<DynamicObject> checkedList = new ArrayList<>();//校验通过的组织列表

    /**
     * Read from config parameter CM012 in init. When true, only organizations whose numbers are in
     * periodStatusOpenOrgNumbers can pass check.
     */
    protected boolean OPEN_CM012 = false;//CM012=检查期间数据状态
    protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();

    /**
     * submit runs even when check reported errors, because it saves only what check put in
     * checkedList. Its result comes first, with the check messages appended after it.
     */
    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;

        init();
        ResultBox check = check();
        ResultBox result = submit();
        result.append(check);

        return result;
    }

    public void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        Map<String, Object> dataMap = ctx.getDataMap();
        // Passed to a primitive boolean parameter, so a missing "includeChildren" key fails with a
        // NullPointerException when it is unboxed.
        Boolean includeAllChildren = (Boolean) dataMap.get("includeChildren");

        //过滤合并范围
        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> selectOrgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(
            Collectors.toList());

        //按包含下级处理选中组织
        needOrgList = getOrgListByScope(modelId, selectOrgIds, includeAllChildren);
        //过滤有/无合并资格的组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
        // Called for its effect on needOrgList. The sets and loads below all work on the filtered
        // list.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, needOrgList);

        orgIds = needOrgList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        orgNumbers = needOrgList.stream().map(e -> e.getString("number")).collect(Collectors.toSet());

        //批量初始化合并数据
        MergeStatusService.getInstance()
            .batchInitMcData(modelId, scenarioId, fyId, periodId, orgIds);

        //再查询
        mcStatusMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        //查询指定期间启用了数据状态的组织
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, fyId, periodId, "datastatus");

        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
    }

    /**
     * Rules are tried in this order, and the first one that fails ends processing of that
     * organization: duplicate number (silently skipped), period data status not open under CM012
     * (message only), already submitted in the flow, unconfirmed check record for a non-leaf
     * organization under CM044, and status already "C". An empty scope returns only the EMPTY_DATA
     * message.
     */
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (needOrgList.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        // Deduplicates by number. If a shared organization appears as two rows with number "A01",
        // only the first row is checked and can reach checkedList; the second is skipped without a
        // message.
        Set<String> dealOrgNumber = new HashSet<>(needOrgList.size());
        long modelId = ctx.getModelId();

        //CM044：是否检查非叶子组织的检查记录，以及不检查的组织编码
        Pair<Boolean, Set<String>> cm044CheckParam = MergeControlHelper.getCM044CheckParam(modelId, ctx.getScenariodNum());
        boolean isCheckRecord = cm044CheckParam.p1;
        Set<String> notCheckOrgNumbers = cm044CheckParam.p2;

        // Stays empty unless CM044 asks for record checks. It is then filled only for non-leaf
        // organizations, which are the only ones looked up below.
        Map<Long, Boolean> checkRecordStatus = new HashMap<>(1);//orgid 和 是否有检查记录
        if (isCheckRecord) {
            checkRecordStatus = CheckServiceHelper.batchQueryCheckRecordStatus(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), needOrgList.stream()
                .filter(o -> !o.getBoolean("isleaf")).map(o -> o.getLong("id")).collect(
                    Collectors.toSet()));
        }

        for (DynamicObject org : needOrgList) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");

            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }

            // Added with add rather than addError, unlike the rules that follow.
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            MergeData mergeData = mcStatusMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject ecData = mergeData.getEcData();
            if (mcStatus.getFlow().isFlowSubmit()) {
                result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                continue;
            }

            //非叶子组织需已确认检查记录，CM044中排除的组织除外
            if (isCheckRecord && (notCheckOrgNumbers.isEmpty() || !notCheckOrgNumbers.contains(orgNumber)) && !org.getBoolean(
                "isleaf") && !checkRecordStatus.get(orgId)) {
                // Reached when CM044 checking is on, the organization is not a leaf, its number is
                // not in the CM044 exclusion set, and its check record is not confirmed.
                result.addError(String.format(MergeMessage.CHECKRECORD_NOT_CONFIRM.getText(), orgNumber));
                continue;
            }

            // "C" is the value submit writes, so an organization already at "C" is reported rather
            // than saved again.
            if ("C".equals(ecData.getString("checkstatus"))) {
                result.addError(String.format(MergeMessage.HAS_CHECKED.getText(), orgNumber));
                continue;
            }
            checkedList.add(org);
        }

        return result;
    }

    /**
     * Sets "checkstatus" on the same data objects held in mcStatusMap, then saves them all with
     * updateModifyDate turned off. A failed save marks the transaction for rollback and returns
     * the exception text as an error instead of throwing it. The in-memory objects still hold "C"
     * after a rollback.
     */
    public ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());

        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = mcStatusMap.get(memberId);
            DynamicObject mcData = mergeData.getEcData();
            mcData.set("checkstatus", "C");
            mcList.add(mcData);
        }
        try (TXHandle tx = TX.required()) {
            try {
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]),  op);
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }

    /**
     * 按包含下级获取组织维度
     *
     * @param orgIds             选定的组织
     * @param includeAllChildren 是否包含所有下级
     * @return 组织维度
     */
    private DynamicObjectCollection getOrgListByScope(long modelId, List<Long> orgIds, boolean includeAllChildren) {
        // With includeAllChildren, a selected organization is kept only if it exists (id > 0) and
        // is not a leaf. It is then kept with its non-leaf descendants, and leaves are never
        // added. For example, selecting P, which has a non-leaf child A and a leaf child L, gives
        // {P, A}, while selecting L alone gives an empty set. An id already added through an
        // earlier selection is not expanded again. Without the flag, the selected ids are used as
        // given.
        Set<Long> scopeOrgIds = new HashSet<>(orgIds.size());
        if (includeAllChildren) {
            orgIds.forEach(orgId -> {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                if (orgNode.getId() > 0 && !orgNode.isLeaf() && !scopeOrgIds.contains(orgId)) {
                    scopeOrgIds.add(orgId);
                    scopeOrgIds.addAll(
                        orgNode.getAllChildren().stream().filter(o -> !o.isLeaf()).map(IDNumberTreeNode::getId)
                            .collect(Collectors.toSet()));
                }
            });
        } else {
            scopeOrgIds.addAll(orgIds);
        }
        //查询组织维度
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", scopeOrgIds);
        // Excludes exchange-rate members. The permission filter added next limits the query to
        // members the user can read or write in the entity dimension.
        filter.and("isexchangerate", "=", "0");
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
        filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId,
                "bcm_entitymembertree", "id"));
        return QueryServiceHelper.query("bcm_entitymembertree",
            "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
            filter.toArray(), "level,dseq");
    }
}
