/*
 * Decides, for each combination of dimension members on a report, whether the cell is blocked: a
 * member is a non-leaf dynamic member, the org is an exchange-rate org, or a merge org is used
 * outside the allowed process, audit trail and change type cases. doPrePareData runs first: it
 * maps fixed members to their associated members, turns the fixed dimensions into flags once, and
 * loads the exchange-rate org numbers. doCheckSingle then returns true when the combination is
 * blocked, using those flags. Per-member answers such as isLeafOrLabel and isExchangeRateOrg are
 * cached by key in the thread cache, so one answer serves all combinations in a thread.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;

/**
 * 明细标识判读
 *
 */
public class NotDetailedLabelBizAccess extends AbstractBizStatusAccess {


    /**
     * Set during preparation when the fixed dimensions alone block every combination;
     * doCheckSingle then returns true at once.
     */
    private boolean isNotDetailedLabelForFix = false;
    /**
     * True when Entity is fixed to a member not numbered like the dimension; the org flags are
     * then computed once from the fixed member instead of per combination.
     */
    private boolean isOrgInFix = false;
    /**
     * Whether the org is a non-label, non-leaf member; set once from the fixed Entity, or per
     * combination in doCheckSingle when Entity is not fixed.
     */
    private boolean isNotLabelAndMergeOrg = false;
    /**
     * This page cache and datatypemap are handed to CellDataTypeUtil and reused across
     * combinations.
     */
    private IPageCache cache = new NoPluginCache();
    Map<String, DataTypeAcctCacheInfo> datatypemap = new HashMap<>(16);
    private Set<String> exchangeRateOrgInfo;// 保存模型下所有的汇率组织
    private boolean isConInput = false;// 是否合并录入
    /**
     * Maps dimension number and member number to the associated member number; empty when Entity
     * is not among the common dimensions.
     */
    private Table<String, String, String> assoMembs;

    public NotDetailedLabelBizAccess(BizStatusContext ctx) {
        super(ctx);
        // Read once per instance from the model's report config; it opens EIRpt input cells in
        // doCheckSingle.
        isConInput = ConfigServiceHelper.getIsConInput(MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber()), IsConInputTypeEnum.REPORT.getNumber());
    }

    @Override
    protected void doPrePareData() {
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();
        if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // An Entity fixed to the member numbered like the dimension itself blocks everything,
            // so the fixed flag is set and stopPreData is called.
            if (DimTypesEnum.ENTITY.getNumber().equals(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getNumber())) {
                isNotDetailedLabelForFix = true;
                stopPreData();
            } else {
                isOrgInFix = true;
            }
        }
        if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
            // Element 1 of the Entity common dimension is a number that is resolved to the
            // member's own number and cached per thread under "on" plus that number.
            String par_sonNum = (String) this._ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
            String orgRealNum = (String) ThreadCache.get("on" + par_sonNum, () -> MemberReader.findMemberByNumber(
                    this._ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
            boolean isCWP = "CWP".equals(fixDimension.get(DimTypesEnum.AUDITTRIAL.getNumber()))
                    && "ERAdj".equals(fixDimension.get(DimTypesEnum.PROCESS.getNumber()));
            Object isWithCwp = ThreadCache.get("isWithCwp");
            boolean isCwp = isWithCwp instanceof Boolean && (boolean) isWithCwp;
            // CWP holds when the fixed Audit Trail is CWP with Process ERAdj, or when the thread
            // cache holds a true isWithCwp flag.
            if (isCWP || isCwp) {
                // In the CWP case the cached table is dropped and rebuilt including the org.
                // Otherwise the org-excluding table is cached under a key of its own per org.
                ThreadCache.remove("assoMembInModel" + getModelId());
                assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + getModelId(), () -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getQueryCommandInfo().getModelNumber()));
            } else {
                assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModelExOrg" + getModelId() + "_" + orgRealNum, () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(), orgRealNum));
            }
            // 固定维度成员替换为关联成员
            for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
                // Only values of keys already present are replaced, so the fixed map keeps its
                // keys and later code sees associated members.
                if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
                    fixDimension.put(dim2Memb.getKey(), assoMembs.get(dim2Memb.getKey(), dim2Memb.getValue()));
                }
            }
        } else {
            // An empty table lets later contains and get calls on assoMembs work when Entity is
            // not a common dimension.
            assoMembs = (HashBasedTable) HashBasedTable.create();
        }
        WatchLoggerUtil.debug(log,"assoMembs_"+assoMembs);
        boolean withCwp = queryCommandInfo.isWithCwp();
        if (isOrgInFix) {
            // With CWP data, Process and Audit Trail are left out of the fixed check; Entity is
            // left out too, and its merge flag is computed on the next line.
            isNotDetailedLabelForFix = fixDimension.entrySet().stream().filter(f -> !DimTypesEnum.ENTITY.getNumber().equals(f.getKey())
                            && (!withCwp || !"Process".equals(f.getKey()) && !"AuditTrail".equals(f.getKey())))
                    .anyMatch(f -> isLeafOrLabel(f.getKey(),f.getValue()));
            isNotLabelAndMergeOrg = isNoLableAndMergeEntity(DimTypesEnum.ENTITY.getNumber(), fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
        } else {
            // Without a real fixed org every fixed dimension, Entity included if present, goes
            // through isLeafOrLabel.
            isNotDetailedLabelForFix = fixDimension.entrySet().stream()
                    .filter(f -> !withCwp || !"Process".equals(f.getKey()) && !"AuditTrail".equals(f.getKey()))
                    .anyMatch(f -> isLeafOrLabel(f.getKey(),f.getValue()));
        }
        // Must run before doCheckSingle, because isExchangeRateOrg reads the set it fills.
        createOrgIsExchangeRateOrg();
    }

    /**
     * Replaces the base hook with an empty one, so nothing runs before each single check.
     */
    @Override
    public void beforeCheckSingle(Map<String, String> comb) {

    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (isNotDetailedLabelForFix || isOrgInFixAndExchangeRateOrg()) {
            return true;
        }

        Map<String, String> fixDimension = getFixDimension();
        // 当有组织的时候，还需要校验组织维度
        boolean isNotDetailedLabelForRowCol;
        if (isOrgInFix) {
            // Only dimensions that are not fixed and have a value are checked; with a fixed org
            // Extends is skipped, otherwise Entity is skipped because the org is judged further
            // down.
            isNotDetailedLabelForRowCol = comb.entrySet().stream()
                    .anyMatch(rc -> {
                        if (!fixDimension.containsKey(rc.getKey()) && rc.getValue() != null) {
                            if (rc.getKey().equals("Extends")) return false;
                            return isLeafOrLabel(rc.getKey(), rc.getValue());
                        }
                        return false;
                    });
        } else {
            // 如果行列组合中包含了维度，过滤出来非固定维度的成员进行校验
            isNotDetailedLabelForRowCol = comb.entrySet().stream()
                    .anyMatch(rc -> {
                        if (!fixDimension.containsKey(rc.getKey()) && rc.getValue() != null) {
                            return !DimTypesEnum.ENTITY.getNumber().equals(rc.getKey())
                                    && isLeafOrLabel(rc.getKey(), rc.getValue());
                        }
                        return false;
                    });
        }

        if (isNotDetailedLabelForRowCol) {
            return true;
        }

        String orgNumber = comb.get(DimTypesEnum.ENTITY.getNumber());
        boolean isExchangeRateOrg = isExchangeRateOrg(orgNumber);
        if (isExchangeRateOrg) {
            return true;
        }
        // Without a fixed org the merge flag is recomputed from this combination's Entity and
        // stored in the field, replacing the value from the previous call.
        if (!isOrgInFix) {
            isNotLabelAndMergeOrg = isNoLableAndMergeEntity(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        }

        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        // Process and Audit Trail are mapped to their associated members before the number
        // comparisons below.
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), processNumber)) {
            processNumber = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), processNumber);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), at)) {
            at = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), at);
        }
        // For a non-label merge org, a CSTE process or a CWP audit trail member opens the cell.
        if ("CSTE".equals(processNumber) || _ctx.getEffCombChecker().getAtCWPNums().contains(at)) {
            if (isNotLabelAndMergeOrg) {
                return false;
            }
        }
        if (isNotLabelAndMergeOrg && specialCtController(comb)) {
            return false;
        }
        // EIRpt with an input audit trail is open for every org when consolidated input is
        // configured.
        if ("EIRpt".equals(processNumber) && _ctx.getEffCombChecker().getAtInputNums().contains(at) && isConInput) {
            return false;
        }
        if ("EIRpt".equals(processNumber) && _ctx.getEffCombChecker().getAtInputNums().contains(at) && isNotLabelAndMergeOrg) {
            // Otherwise a merge org is open only for allowed member combinations, and else only
            // text and date cells stay open; any other data type returns true.
            if (isAllowEntryForMergeEntity(comb)) {
                return false;
            }
            DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(Long.valueOf(this.getModelId()), cache, comb, datatypemap);
            return cellDataType != DataTypeEnum.TXT && cellDataType != DataTypeEnum.DATETP;
        }
        // Last rule: the cell is blocked when the org itself is a non-leaf dynamic member.
        return isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
    }


    /**
     * 判断合并组织上该单元格组合是否允许录入
     *
     * @param comb 单元格组合
     * @return 是否被许可
     */
    private boolean isAllowEntryForMergeEntity(Map<String, String> comb ) {
        // anyMatch grants entry as soon as one entry passes; a false from one entry, such as an
        // own-logic change type, only means that entry grants nothing.
        return comb.entrySet().stream().anyMatch(e -> {
            String dimNum = e.getKey();
            String memNum = e.getValue();
            // 自有逻辑的变动类型成员不放行
            if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum) && _ctx.getEffCombChecker().getOwnLogicCTMembers().contains(memNum)) {
                return false;
            }
            // 合并维度仅非合并成员放行
            if (DimEntityNumEnum.isMergeDim(DimEntityNumEnum.getEntieyNumByNumber(dimNum))) {
                // For a merge dimension the entry passes only when its member is in the model's
                // set of non-merge members.
                return MemberReader.getNoMergeMembersSet(_ctx.getQueryCommandInfo().getModelNumber(), dimNum).contains(memNum);
            }
            // 其余维度不放行
            return false;
        });
    }

    private boolean specialCtController(Map<String, String> comb) {
        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String ctNumber = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
        // BFLY and BBOY01 are always allowed, plus whatever special change types the checker
        // supplies.
        Set<String> ctSet = new HashSet(16);
        ctSet.add("BFLY");      // 期初
        // 期初固定添加BBOY01
        ctSet.add("BBOY01");
        ctSet.addAll(_ctx.getEffCombChecker().getSpecialCTNumbers());  // 特殊情况放开记录
        List<String> processList = Arrays.asList("EIRpt", "IRpt");
        // 组织本身输入 特殊变动类型 编制过程/汇率调整过程 可录入
        // 或者 CWP下
        if (ctSet.contains(ctNumber) && (processList.contains(processNumber) && "EntityInput".equals(atNumber)
                || "ERAdj".equals(processNumber) && "CWP".equals(atNumber))) {
            // Because && binds before ||, the rule reads: allowed change type and either EIRpt or
            // IRpt with EntityInput, or ERAdj with CWP; e.g. BFLY, IRpt, EntityInput returns true.
            return true;
        }
        return false;
    }

    private boolean isOrgInFixAndExchangeRateOrg() {
        if (isOrgInFix) {
            Map<String, String> fixDimension = getFixDimension();
            return isExchangeRateOrg(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
        }
        return false;
    }


    /**
     * 判断该组织是否为合并组织
     *
     * @param orgNumber
     * @return
     */
    protected boolean isNoLableAndMergeEntity(String dimNum, String orgNumber) {
        // Cached per dimension and member in BcmThreadCache; true only for a member whose storage
        // type is not LABEL and which is not a leaf.
        return (boolean) BcmThreadCache.get("isNoLableAndMergeEntity_", dimNum ,orgNumber, () -> {
                IDNumberTreeNode member = getMember(dimNum, orgNumber);
                return (StorageTypeEnum.LABEL != member.getStorageType() && !member.isLeaf());
        });
    }

    public boolean isLeafOrLabel(String dimNumber, String memNum) {
        // Despite its name it returns true only for a non-leaf member with DYNAMIC storage, looked
        // up through its associated member if one exists; the result is cached under "lf" plus
        // dimension and member, e.g. lfAccountA01.
        return (boolean) ThreadCache.get("lf" + dimNumber + memNum, () -> {
            IDNumberTreeNode member = getMember(dimNumber, assoMembs.get(dimNumber, memNum) == null ? memNum : assoMembs.get(dimNumber, memNum));
            return (!member.isLeaf() && StorageTypeEnum.DYNAMIC == member.getStorageType());
        });

    }

    private boolean isExchangeRateOrg(String orgNumber) {
        return (Boolean) ThreadCache.get("isExchangeRateOrg_" + orgNumber, () -> {
            String trueNumber = orgNumber;
            // A number with an underscore is cut to the part after the first underscore, e.g.
            // 100_200 gives 200; the answer is cached per org number.
            if (trueNumber.contains("_")) {
                trueNumber = orgNumber.split("_")[1];
            }
            return exchangeRateOrgInfo.contains(trueNumber);
        });
    }

    private void createOrgIsExchangeRateOrg() {
        // Loaded once per instance: the numbers of all Entity members of this model flagged as
        // exchange-rate orgs.
        if (exchangeRateOrgInfo == null) {
            exchangeRateOrgInfo = new HashSet<>();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("isexchangerate", "=", Boolean.TRUE);
            DynamicObjectCollection orgs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "number", new QFilter[]{qFilter});
            orgs.forEach(org -> exchangeRateOrgInfo.add(org.getString("number")));
        }
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode();
    }


}
