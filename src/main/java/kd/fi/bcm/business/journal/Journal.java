/*
 * Builds rule-generated adjustment entries for the consolidation model named by a ComputingContext
 * and saves them as bcm_rptadjust heads with bcm_rptadjustdata rows. The constructor checks that
 * the scope's process allows rule entries and loads the model's dimensions, which every later step
 * reads. open finds or creates a head and makes it current. Each insert call expands a member spec
 * into entry rows for that head and checks them against data locks. submit numbers the rows, saves
 * heads and rows, can build linkage entries, and pushes the result to the multidimensional data.
 * clear deletes entries that rules created earlier.
 */
package kd.fi.bcm.business.journal;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;

import org.mozilla.javascript.WrappedException;

/**
 * Holds the pending heads and rows between open, insert and submit, so one instance collects a
 * whole batch; open must run before any insert because rows take the current head id.
 */
public class Journal {

    /**
     * Computing context that supplies the scope members (scenario, year, period, process, entity,
     * currency) read throughout.
     */
    private ComputingContext ctx;
    /**
     * Journal-number prefix; getPrefix falls back to "R_JL_" while this is null.
     */
    private String prefix;

    /**
     * Id of the head chosen by the last open call; addEntryRows stamps it on each row as "adjust",
     * and the per-head counters are keyed by it.
     */
    private String currentid;
    /**
     * Audit-trail number passed to the last open call; when not empty it replaces the AuditTrail
     * member of every generated row.
     */
    private String auditnumber;
    /**
     * Journal type written to the head; 0 (never set) is stored as 1 by fillHeadDynamic.
     */
    private int journalType;
    private boolean autoLink;
    /**
     * Permission-class id written to every saved head; null when setPermClass received an empty
     * string or was never called.
     */
    private Long permClass;
    /**
     * Every entry row built since construction, across all heads, in insertion order; submit
     * numbers, sorts and saves them together.
     */
    private List<DynamicObject> entryRows = new ArrayList<>(10);
    /**
     * 需要保存分录的头
     */
    private Set<String> insertHead = new HashSet<>(16);
    /**
     * 需要新增的头部
     */
    private final Map<String, DynamicObject> newHeads = new HashMap<>(16);
    /**
     * 需要更新的头部
     */
    private final Map<String, DynamicObject> updateHeads = new HashMap<>(16);
    /**
     * Dimension number to dimension id for the model, filled once by getAllDimNumberIdMapped and
     * used to tell known dimensions from unknown ones.
     */
    private Map<String, Long> mapped = new HashMap<>(16);
    /**
     * Dimension numbers in "dseq" order; every member list built here is positional and must
     * follow this order, since values are read back by allDim.indexOf.
     */
    private List<String> allDim = new ArrayList<>(16);
    /**
     * Two-way map for non-system dimensions: fieldmapped column to dimension number and dimension
     * number to fieldmapped column, so one map answers lookups in both directions.
     */
    private Map<String, String> fieldMapped = new HashMap<>(16);
    /**
     * Dimension number to its "memberform" value, copied into the sign fields of the common and
     * spread member entries.
     */
    private Map<String, String> dimnumToFormMapper = new HashMap<>(16);
    /**
     * Dimension short number to full number, letting member specs name a dimension by either form.
     */
    private Map<String, String> shortNumberMap = new HashMap<>(16);
    /**
     * The money measure used both for OLAP queries and as the cell-set measure.
     */
    private String measures = FacTabFieldDefEnum.FIELD_MONEY.getField();
    /**
     * Local cell set over all dimensions and the money measure, built in the constructor once
     * allDim is filled; insert writes each generated value into it.
     */
    private CellSet cellSets;

    private Set<String> process = new HashSet<>(16);
    /**
     * Processes whose entries belong to the parent organisation; getEntryId uses it to pick the
     * parent entity as the head's organisation.
     */
    private Set<String> parentLevelProcess = new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));

    /**
     * Model id resolved from the outline's model number; 0 until the constructor sets it, and
     * every query here filters on it.
     */
    private long modelId = 0L;

    /**
     * Head id to number of rows added for it; submit uses presence in this map to decide which
     * heads get saved, and the count to pad "dseq".
     */
    private Map<String, Integer> headId2EntryCount = new HashMap<>();
    /**
     * Head id to the largest group number used for it, which sets how wide submit pads the "G"
     * group numbers.
     */
    private Map<String, Integer> headId2GroupCount = new HashMap<>();

    /**
     * Extra head field values from addProperty("H", …), applied last in fillHeadDynamic so they
     * override preset values.
     */
    private final Map<String, Object> headPropertyMap = new HashMap<>();
    /**
     * Extra entry field values from addProperty("D", …), applied last to each new row in
     * addEntryRows.
     */
    private final Map<String, Object> entryPropertyMap = new HashMap<>();
    /**
     * Property names of bcm_rptadjust and bcm_rptadjustdata, loaded in the constructor to validate
     * addProperty names.
     */
    private final Set<String> headProperties = new HashSet<>(16);
    private final Set<String> entryProperties = new HashSet<>(16);

    /**
     * When true, the sign of the factor picks the debit or credit side and the amount is not
     * multiplied; when false, the account's direction and the value's sign decide the side.
     */
    private boolean customDC;

    /**
     * Always throws, so an instance can only be made with a context.
     */
    public Journal() {
        throw new BizRuleException(ResManager.loadKDString("创建Journal对象请传入上下文变量ctx或者使用getJournal()函数返回的对象。",
                "Journal_10", "fi-bcm-business"));
    }

    /**
     * Order matters: modelId must be set before checkProcess and the dimension load, and allDim
     * must be filled before the CellSet is built from it.
     */
    public Journal(ComputingContext ctx) {
        this.ctx = ctx;
        this.modelId = MemberReader.findModelIdByNum(ctx.getOutline().getModelNum());
        checkProcess();
        getAllDimNumberIdMapped();
        cellSets = new CellSet(allDim.toArray(new String[allDim.size()]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        headProperties.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjust").getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet()));
        entryProperties.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet()));
    }

    /**
     * Joins the lower-cased entries of fields with commas after dropping the trailing comma,
     * giving a select list in dimension order.
     */
    private String getSelector() {
        StringBuilder selector = new StringBuilder();
        for (String dim : fields) {
            selector.append(dim.toLowerCase(Locale.ENGLISH)).append(",");
        }
        return selector.substring(0, selector.length() - 1);
    }

    public int getJournalType() {
        return journalType;
    }

    public void setJournalType(int journalType) {
        this.journalType = journalType;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    /**
     * An empty string clears the permission class; any other value must match a
     * bcm_permissionclass number in this model or a BizRuleException is thrown.
     */
    public void setPermClass(String permClass) {
        if ("".equals(permClass)) {
            this.permClass = null;
        } else {
            QFilter qf = new QFilter("model", "=", modelId).and("number", "=", permClass);
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_permissionclass", "id,number", qf.toArray());
            if (dyn == null) {
                throw new BizRuleException(ResManager.loadKDString("请检查体系中是否存在该权限类。", "Journal_15", "fi-bcm-business"));
            } else {
                this.permClass = dyn.getLong("id");
            }
        }
    }

    public boolean isCustomDC() {
        return customDC;
    }

    public void setCustomDC(boolean customDC) {
        this.customDC = customDC;
    }

    /**
     * 设置分录/单据上的自定义字段值
     *
     * @param type     H=分录单头,D=分录单据明细行
     * @param property 单据或分录字段名
     * @param value    值
     */
    public void addProperty(String type, String property, Object value) {
        // Names are checked against the head and entry entity metadata. Values are applied in
        // fillHeadDynamic and addEntryRows, so they must be added before open and insert to take
        // effect.
        if ("H".equals(type)) {
            if (headProperties.contains(property)) {
                headPropertyMap.put(property, value);
            } else {
                throw new RuntimeException("not exists property " + property);
            }
        } else if ("D".equals(type)) {
            if (entryProperties.contains(property)) {
                entryPropertyMap.put(property, value);
            } else {
                throw new RuntimeException("not exists property " + property);
            }
        } else {
            throw new BizRuleException(ResManager.loadKDString("未指定字段位置，其中H表示分录头，D标识分录行。", "Journal_9", "fi-bcm-business"));
        }
    }

    /**
     * Deletes heads holding rule rows (entrysource "8", the value addEntryRows writes) for the
     * scope's process and organisation, after making sure none of their data is locked.
     */
    private void doClear(ComputingContext ctx, boolean deleteShare, String jlCode) {
        // Scope items are Pairs whose p1 is the member id and p2 the member number; the casts
        // assume every one of these dimensions is present in scope.
        Long scenario = (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1;
        Long year = (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1;
        Long period = (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1;
        Long entity = (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())).p1;
        String processNumber = (String) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p2;
        QFilter qFilter = new QFilter("entrysource", "=", "8");
        // Without a journal code all rule entries of the scope are matched; with one, the head
        // must also match model, scenario, year, period and the full journal number.
        if (StringUtils.isNotEmpty(jlCode)) {
            qFilter.and("adjust.model", "=", modelId);
            qFilter.and("adjust.scenario", "=", scenario);
            qFilter.and("adjust.year", "=", year);
            qFilter.and("adjust.period", "=", period);
            qFilter.and("adjust.number", "=", jlCode);
        }
        qFilter.and("process", "=", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p1);
        qFilter.and("adjust", "!=", Long.valueOf(0));
        IDNumberTreeNode curNode = MemberReader.findEntityMemberById(ctx.getOutline().getModelNum(), entity);
        // Under a related process the organisation to match is computed from the entity's parent
        // and long number by getParentDirectChild; otherwise it is the scope entity's own number.
        if (OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
            qFilter.and("olaporg", "=", AdjustCheckServiceHelper.getParentDirectChild(curNode.getParent().getNumber(), curNode.getLongNumber()));
        } else {
            qFilter.and("olaporg", "=", curNode.getNumber());
        }
        List<Long> adjustIdlist = new ArrayList<>(10);
        adjustIdlist.addAll(AdjustQueryServiceHelper.queryAdjustIds(modelId, scenario, year, period, null, Collections.singletonList(qFilter)));

        // Filled by the lock-check callback with each locked entry, so the error below can list
        // the locked member numbers.
        List<IDynamicObjectModel> lockEntry = new ArrayList<>();

        Map<Long, HashBasedTable<Long, Long, List<String>>> table = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds("Journal.clear",
                new AdjustOperationContext(modelId,
                        ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1).longValue(),
                        ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1).longValue(),
                        ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1).longValue()), adjustIdlist, (pair) -> String.valueOf(lockEntry.add(pair.p1)));
        if (!table.isEmpty()) {
            //删除分录失败，“%1$s”维度成员“%2$s”已锁定。
            String lockDimNumber = LockScopeServiceHelper.getLockDimNumber(modelId);
            String idmName = MemberReader.getDimNumberMapNameById(modelId).get(lockDimNumber);
            // Finds the entry field holding the lock dimension: the mapped column for custom
            // dimensions, else the lower-cased dimension number.
            String field = fieldMapped.get(lockDimNumber) == null ? lockDimNumber.toLowerCase() : fieldMapped.get(lockDimNumber);
            Set<String> members = lockEntry.stream().map(entry -> entry.getString(field + ".number")).collect(Collectors.toSet());
            StringJoiner sj = new StringJoiner(",");
            members.forEach(sj::add);
            throw new BizRuleException(String.format(ResManager.loadKDString("删除分录失败，“%1$s”维度成员“%2$s”已锁定。",
                    "Journal_12", "fi-bcm-business"), idmName, sj));
        }
        // Skipped when no matching head exists, so clearing an empty scope does nothing; autoElim
        // is switched on before running the clear.
        if (!adjustIdlist.isEmpty()) {
            AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scenario, year, period, adjustIdlist);
            clearOperation.setAutoElim(true);
            clearOperation.excute();
        }
    }

    /**
     * clear the Journal entries generated by rules
     */
    public void clear(ComputingContext ctx, boolean deleteShare) {
        doClear(ctx, deleteShare, null);
    }

    /**
     * Clears every rule entry of the current scope without a journal code.
     */
    public void clear() {
        doClear(ctx, false, null);
    }

    public void clear(boolean deleteShare) {
        doClear(ctx, deleteShare, null);
    }

    /**
     * @param jlCode 根据自定义分录编号清除规则生成的分录
     */
    public void clear(String jlCode) {
        String finalJlCode = dealJlCodeParam(jlCode);
        doClear(ctx, false, finalJlCode);
    }

    /**
     * @param jlCode    根据自定义分录编号清除规则生成的分录
     */
    public void clear(String jlCode, boolean deletShare) {
        String finalJlCode = dealJlCodeParam(jlCode);
        doClear(ctx, deletShare, finalJlCode);
    }

    /**
     * @param jlCode      分录编号
     * @param jlName      分录名称
     * @param atCode      业务类型（审计线索）[默认空不赋值]
     * @param templateCode  分录目录编码（为空时使用root）
     * @param jlDesc      分录说明
     */
    public void open(String jlCode, String jlName, String atCode, String templateCode, String jlDesc) {
        if (ctx == null) {
            throw new RuntimeException("Journal Object should contain Context(ctx)");
        }
        // The short code is expanded into the full head number first, so lookup and the stored
        // number use the same form.
        String tempJLCode = dealJlCodeParam(jlCode);
        checkAuditTrail(atCode);
        checkAdjCatalog(templateCode);
        getAdjEntryByNumber(tempJLCode, atCode, templateCode, jlName, jlDesc);//1.找到对应头   2.修改之前的分录
    }

    /**
     * @param srcDims  来源数值
     * @param tarDims  目标维度/成员  ReportItem@WCXCZZASH001
     * @param tarFactor  目标维度成员系数（即乘以目标维度成员系数）
     * @param summary   摘要
     * @param groupNumber  分录组号（默认1）
     */
    public void insert(Number srcDims, String tarDims, Double tarFactor, String summary, String groupNumber) {
        checkFactor(tarFactor);
        // isDebit is non-null only with custom debit/credit; then the amount is used as given and
        // the factor only chooses the side.
        Boolean isDebit = getDebit(tarFactor);
        BigDecimal src;
        if (isDebit != null) {
            src = new BigDecimal(srcDims.toString());
        } else {
            // Without custom debit/credit the amount is scaled by the factor; for example Integer
            // 100 with factor 0.5 gives 100 * 0.5 = 50.0 and BigDecimal 50.0.
            if (srcDims instanceof Integer) {
                src = BigDecimal.valueOf(((Integer) srcDims) * tarFactor);
            } else if (srcDims instanceof Double) {
                final BigDecimal tar = BigDecimal.valueOf(((Double) srcDims));
                BigDecimal factor = BigDecimal.valueOf(tarFactor);
                src = tar.multiply(factor);
            } else if (srcDims instanceof BigDecimal) {
                final BigDecimal tar = (BigDecimal) srcDims;
                BigDecimal factor = BigDecimal.valueOf(tarFactor);
                src = tar.multiply(factor);
            } else if (srcDims instanceof Long) {
                src = BigDecimal.valueOf(((Long) srcDims) * tarFactor);
            } else {
                src = new BigDecimal(srcDims.toString());
            }
        }

        // One member list per dimension in allDim order; their Cartesian product gives every
        // target cell.
        List<List<String>> memberList = dealTarDims(tarDims);
        List<List<String>> result = new LinkedList<>();

        // Rejects the call before expanding when the product of list sizes exceeds the threshold.
        checkDimSize(memberList);

        CartesianUtil.descartes(memberList, result, 0, new ArrayList<>(10));
        // A non-numeric groupNumber makes parseInt throw; an empty one means group 1.
        int gNumber = StringUtils.isEmpty(groupNumber) ? 1 : Integer.parseInt(groupNumber);

        // Keeps the largest group number seen for this head, for the padding done in doSubmit.
        headId2GroupCount.putIfAbsent(currentid, gNumber);
        headId2GroupCount.put(currentid, Integer.max(headId2GroupCount.get(currentid), gNumber));

        int seq = 1;
        // Index of the first row added by this call, so entryInsertCheck checks only the new rows.
        int start = entryRows.size();
        for (List<String> lis : result) {
            addEntryRows(lis, src, summary, seq++, String.valueOf(gNumber), isDebit);
            // The array is sized to allDim, matching the positional member list of each
            // combination.
            cellSets.set(lis.toArray(new String[allDim.size()]), measures, src);
        }
        entryInsertCheck(start);
    }

    /**
     * Checks the rows from index start to the end of entryRows against data locks and throws if
     * any are locked; nothing is checked when no row was added.
     */
    public void entryInsertCheck(int start) {
        List<DynamicObject> list = new ArrayList<>(10);
        if (start == entryRows.size()) {
            return;
        }
        IntStream.range(start, entryRows.size()).forEach(ind -> list.add(entryRows.get(ind)));

        HashBasedTable<Long, Long, List<String>> res = AdjustOperationHelper.batchCheckOlapDataLock("Journal.insert", new AdjustOperationContext(modelId,
                ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1).longValue(),
                ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1).longValue(),
                ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1).longValue()), list, null);
        if (!res.isEmpty()) {
            String lockDimNumber = LockScopeServiceHelper.getLockDimNumber(modelId);
            String idmName = MemberReader.getDimNumberMapNameById(modelId).get(lockDimNumber);
            // Locked rows are reported by member number, found through the lock dimension's entity
            // tree and the row's field for that dimension.
            String field = fieldMapped.get(lockDimNumber) == null ? lockDimNumber.toLowerCase() : fieldMapped.get(lockDimNumber);
            Set<String> members = list.stream().map(entry ->
                    MemberReader.findMemberById(modelId, MemberReader.getEntityNumberByDim(ctx.getOutline().getModelNum(), lockDimNumber), entry.getLong(field)).getNumber())
                    .collect(Collectors.toSet());
            StringJoiner sj = new StringJoiner(",");
            members.forEach(sj::add);
            throw new BizRuleException(String.format(ResManager.loadKDString("插入分录失败，“%1$s”维度成员“%2$s”已锁定。",
                    "Journal_14", "fi-bcm-business"), idmName, sj));
        }
    }

    /**
     * Returns null unless custom debit/credit is on; then true for a factor of 1 and false
     * otherwise (checkFactor has already limited it to 1 or -1).
     */
    private Boolean getDebit(Double tarFactor) {
        Boolean isDebit = null;
        if (isCustomDC()) {
            // 根据系数决定是借(正)还是贷(负)
            isDebit = tarFactor == 1;
        }
        return isDebit;
    }

    /**
     * 检查系数是否合法
     *
     * @param tarFactor 系数
     */
    private void checkFactor(Double tarFactor) {
        // With custom debit/credit off any factor is accepted; with it on only 1 (debit) and -1
        // (credit) pass.
        if (customDC && tarFactor != 1 && tarFactor != -1) {
            throw new BizRuleException(ResManager.loadKDString("规则生成自定义借贷方向的分录时，factor参数只能输入1（借方）或-1（贷方）。", "Journal_8", "fi-bcm-business"));
        }
    }

    /**
     * @param srcDims     来源维度成员集合
     * @param tarDims     目标维度成员集合
     * @param tarFactor 拷贝源数据至目标维度的系数[拷贝后是否乘以对应系数]
     * @param summary    摘要
     * @param groupNumber 分录组编号
     */
    public void insert(String srcDims, String tarDims, Double tarFactor, String summary, String groupNumber) {
        checkFactor(tarFactor);
        // A null source goes to the three-argument insert, which only sets cells in the local cell
        // set and adds no rows; a blank but non-null source throws below.
        if (null == srcDims) {
            insert(tarDims, tarFactor, summary);
            return;
        }
        if (srcDims.trim().length() != 0) {
            // 处理来源维度成员，处理例如：维度1@成员1,维度2@成员2
            Map<String, String> srcMap = dealSrcStr(srcDims);
            Map<String, String> tarMap = dealTarStr(tarDims);
            // The query filter is the source members plus scope members for the remaining
            // dimensions.
            Map<String, String> commonMap = getCommonDimensionMap(srcMap);
            String process = commonMap.get(SysDimensionEnum.Process.getNumber());
            String entity = commonMap.get(SysDimensionEnum.Entity.getNumber());
            // Unless the process is a special-entity one, an entity number such as "P_E1" is
            // reduced to its second part "E1" before querying.
            if (!TransMemberUtil.isSpecialEntity(process)) {
                String[] p_s = entity.split("_");
                if (p_s.length > 1) {
                    commonMap.put(SysDimensionEnum.Entity.getNumber(), p_s[1]);
                }
            }
            MDResultSet mdResultSet = getOlapDatas(commonMap);
            // Column index of each dimension in the result set, looked up once instead of per row.
            Map<String, Integer> allDimIndex = new HashMap<>(mapped.size());
            MDResultSetMetaData md = mdResultSet.getMetaData();
            for (String dim : mapped.keySet()) {
                allDimIndex.put(dim, md.getColIndex(dim));
            }
            mdResultSet.beforeFirst();
            int seq = 1;
            Boolean isDebit = getDebit(tarFactor);
            int start = entryRows.size();
            while (mdResultSet.next()) {
                Row row = mdResultSet.getRow();
                List<String> members = new LinkedList<>();
                for (String dim : allDim) {
                    // The audit trail given to open replaces whatever audit trail the source row
                    // holds.
                    if (SysDimensionEnum.AuditTrail.getNumber().equals(dim) && StringUtils.isNotEmpty(auditnumber)) {
                        members.add(auditnumber);
                        continue;
                    }
                    String memberNum = row.getValue(allDimIndex.get(dim)).toString();
                    // Target members override the source row's member; dimensions not in tarDims
                    // keep the source value.
                    if (tarMap.get(dim) != null) {
                        members.add(tarMap.get(dim));
                    } else {
                        members.add(memberNum);
                    }
                }
                BigDecimal val = row.getBigDecimal(measures);
                BigDecimal value;
                if (isDebit != null) {
                    value = val;
                } else {
                    // For example a source value of 200 with factor -0.5 becomes -100.
                    value = val.multiply(BigDecimal.valueOf(tarFactor));
                }
                cellSets.set(members.toArray(new String[members.size()]), measures, value);
                // An empty groupNumber puts the row in group 1; unlike the numeric insert, this
                // does not update headId2GroupCount.
                addEntryRows(members, value, summary, seq++, StringUtils.isEmpty(groupNumber) ? "1" : groupNumber, isDebit);
            }
            entryInsertCheck(start);
        } else {
            throw new RuntimeException("dimension or member missed!!!");
        }
    }

    /**
     * @param tarDims     目标维度成员
     * @param tarFactor 拷贝源数据至目标维度的系数
     */
    public void insert(String tarDims, Double tarFactor, String summary) {

        List<List<String>> memberList = dealTarDims(tarDims);
        List<List<String>> result = new LinkedList<>();

        checkDimSize(memberList);
        CartesianUtil.descartes(memberList, result, 0, new ArrayList<>(10));

        for (List<String> lis : result) {
            cellSets.set(lis.toArray(new String[allDim.size()]), measures, null);
        }
    }

    /**
     * Saves everything collected since construction; heads that received no rows are not saved.
     */
    public void submit() {
        doSubmit();
    }

    public Map<String, DynamicObject> getNewHeads() {
        return newHeads;
    }

    public Map<String, DynamicObject> getUpdateHeads() {
        return updateHeads;
    }

    public Set<String> getInsertHead() {
        return insertHead;
    }

    public List<DynamicObject> getEntryRows() {
        return entryRows;
    }

    public Map<String, Integer> getHeadId2EntryCount() {
        return headId2EntryCount;
    }

    public Map<String, Integer> getHeadId2GroupCount() {
        return headId2GroupCount;
    }

    /**
     * Saves heads that have rows, then their rows, optional linkage entries, and pushes the data
     * on; saved records are deleted again if a lock is found afterwards.
     */
    public void doSubmit() {
        //只有带分录的分录单才允许提交
        List<Long> pks = new ArrayList<>(10);
        List<DynamicObject> newHeadList = new ArrayList<>(getNewHeads().values());
        List<DynamicObject> updateHeadList = new ArrayList<>(getUpdateHeads().values());

        // pks collects only heads that have at least one row; others are filtered from both head
        // lists so they are not saved.
        if (!getInsertHead().isEmpty() && !getEntryRows().isEmpty()) {
            for (String headid : getInsertHead()) {
                if (null != getHeadId2EntryCount().get(headid)) {
                    pks.add(Long.valueOf(headid));
                }
            }

            newHeadList.removeIf(head -> !pks.contains(head.getLong("id")));
            updateHeadList.removeIf(head -> !pks.contains(head.getLong("id")));

            List<DynamicObject> allHead = new ArrayList<>();
            allHead.addAll(newHeadList);
            allHead.addAll(updateHeadList);
            // Rebuilds the common and spread member entries of each head from the current model
            // dimensions, replacing any earlier content.
            for (DynamicObject head : allHead) {
                DynamicObjectCollection commembentry = head.getDynamicObjectCollection("commembentry");
                insertCommonEntry(commembentry);

                DynamicObjectCollection spreadmembentry = head.getDynamicObjectCollection("spreadmembentry");
                insertSpreadMemEntry(spreadmembentry);
            }
        }

        //初始化dseq字段
        Map<String, NumberFormat> map = new HashMap<>();
        Map<String, Integer> countMap = new HashMap<>();
        Map<String, NumberFormat> groupMap = new HashMap<>();
        // Pads "dseq" to the digit count of the head's row count; with 12 rows the format needs 2
        // digits, so rows become "01" to "12".
        getHeadId2EntryCount().forEach((k, v) -> {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());
            numberFormat.setGroupingUsed(false);
            map.put(k, numberFormat);
            countMap.put(k, 0);
        });
        // Same padding for group numbers; with a largest group of 12, "G3" becomes "G03".
        getHeadId2GroupCount().forEach((k, v) -> {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());
            numberFormat.setGroupingUsed(false);
            groupMap.put(k, numberFormat);
        });
        // Rows are numbered per head in entryRows order, replacing the provisional "dseq" set in
        // addEntryRows.
        for (DynamicObject dyna : getEntryRows()) {
            String adjust = dyna.getString("adjust");
            if (map.containsKey(adjust)) {
                int number = countMap.get(adjust) + 1;
                dyna.set("dseq", map.get(adjust).format(number));
                countMap.put(adjust, number);
            }

            if (groupMap.containsKey(adjust)) {
                String groupnum = dyna.getString("groupnum");
                // Only group numbers of the form "G" plus digits are re-padded; the digits are
                // parsed, so any other text after "G" would fail here.
                if (groupnum.startsWith("G")) {
                    int number = Integer.parseInt(groupnum.substring(1));
                    dyna.set("groupnum", "G" + groupMap.get(adjust).format(number));
                }
            }
        }

        if (!pks.isEmpty()) {
            // Rows are grouped by head id so each head's organisation list and layout can be set
            // from its own rows.
            Map<Long, List<DynamicObject>> pk2Entries = getEntryRows().stream().collect(Collectors.groupingBy(p -> p.getLong("adjust")));
            //先排序再保存
            AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(getEntryRows(), AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            if (!newHeadList.isEmpty()) {
                for (DynamicObject head : newHeadList) {
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head, pk2Entries.get(head.getLong("id")), true);
                    // Layout defaults are applied only to new heads; updated heads keep their
                    // layout.
                    AdjustUserConfigHelper.applyDefaultLayoutSetting(AdjustFunctionTypeEnum.FUNC_RULE, modelId, head, pk2Entries.get(head.getLong("id")));
                    head.set("permission", permClass);
                }
                SaveServiceHelper.save(newHeadList.toArray(new DynamicObject[0]));
                PermClassEntityHelper.saveBathPermClass(newHeadList, modelId, "permission");
            }
            if (!updateHeadList.isEmpty()) {
                for (DynamicObject head : updateHeadList) {
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head, pk2Entries.get(head.getLong("id")), true);
                    head.set("permission", permClass);
                }
                SaveServiceHelper.save(updateHeadList.toArray(new DynamicObject[0]));
                PermClassEntityHelper.saveBathPermClass(updateHeadList, modelId, "permission");
            }
            // The returned saved rows are kept so they can be deleted if the sync below reports a
            // lock.
            Object[] saves = SaveServiceHelper.save(getEntryRows().toArray(new DynamicObject[getEntryRows().size()]));
            // These ThreadCache flags are set around the linkage and sync calls and removed
            // afterwards when no exception is thrown.
            ThreadCache.put("ignoreClear", true);
            // With auto-link on, linkage entries are built for the saved heads and their ids,
            // except 0, are added to pks so the sync covers them too.
            if (isAutoLink()) {
                LinkageMappingService linkageMappingService = LinkageMappingService.newObject(pks, EntrySourceEnum.MANUALLINKAGECREATE);
                // When the model has lock dimensions, the generated linkage data is checked; if
                // any is locked, new heads, linkage heads, linkage rows and this batch's rows are
                // deleted before throwing.
                if (LockScopeServiceHelper.isExistLockDim(modelId)) {
                    LinkageDataCollector2 linkageDataCollector2 = LinkageFunction.create(modelId,
                            (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1,
                            (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1,
                            (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1)
                            .createLink(pks, EntrySourceEnum.MANUALLINKAGECREATE, true);
                    HashBasedTable<Long, Long, List<String>> res = AdjustOperationHelper.batchCheckOlapDataLockByModel("Journal.insert",
                            new AdjustOperationContext(modelId,
                                    ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1).longValue(),
                                    ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1).longValue(),
                                    ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1).longValue()), linkageDataCollector2.getCreateLinkageDatas(), null);
                    if (!res.isEmpty()) {
                        //存在锁定时删除已保存的数据
                        if (!newHeadList.isEmpty()) {
                            DeleteServiceHelper.delete(newHeadList.get(0).getDynamicObjectType(), newHeadList.stream().map(head -> head.getLong("id")).toArray());
                        }
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"), linkageDataCollector2.getNewLinkHeadList().stream().map(row -> row.getLong("id")).toArray());
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"), linkageDataCollector2.getCreateLinkageDatas().stream().map(row -> row.getLong("id")).toArray());
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"), getEntryRows().stream().map(row -> row.getLong("id")).toArray());
                        throw new BizRuleException(ResManager.loadKDString("插入的维度组合成员存在锁定的联动的维度组合成员，规则执行失败。", "Journal_13", "fi-bcm-business"));
                    }
                    Collection<Long> values = linkageMappingService.buildAutoElimLinkage().getSourceId2LinkageIdMap().values().stream().filter(e -> e != 0L).collect(Collectors.toList());
                    pks.addAll(values);
                } else {
                    Collection<Long> values = linkageMappingService.buildAutoElimLinkage().getSourceId2LinkageIdMap().values().stream().filter(e -> e != 0L).collect(Collectors.toList());
                    pks.addAll(values);
                }
            }
            ThreadCache.put("ignoreLock", true);
            // Pushes the saved entries of all heads in pks into the multidimensional data.
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), pks, true, AdjustTypeEnum.ADJUST, false);
            // If the flag is present after the sync, the new heads and saved rows of this batch
            // are deleted, and execution then continues normally.
            if (null != ThreadCache.get("isLockException")) {
                ThreadCache.remove("isLockException");
                if (newHeadList.size() > 0){
                    List<Long> ids = newHeadList.stream().map(head -> head.getLong("id"))
                            .collect(Collectors.toList());
                    DeleteServiceHelper.delete("bcm_rptadjust",new QFBuilder("id","in",ids).toArray());
                }
                if (saves.length > 0){
                    List<Long> entries = Arrays.stream(saves).map(save -> ((DynamicObject) save).getLong("id"))
                            .collect(Collectors.toList());
                    DeleteServiceHelper.delete("bcm_rptadjustdata",new QFBuilder("id","in",entries).toArray());
                }

            }
            ThreadCache.remove("ignoreLock");
            ThreadCache.remove("ignoreClear");
            // Pending head maps are emptied so a later open loads the saved heads again instead of
            // the pending objects.
            getNewHeads().clear();
            getUpdateHeads().clear();

        }

    }


    /**
     * 校验流程
     */
    private void checkProcess() {
        process = getAdjProcess();
        String processNumber = (String) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p2;
        if (processNumber == null || !process.contains(processNumber)) {
            IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(),
                    (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p1);
            if (!"EJE".equals(processNode.getParent().getNumber())) {
                throw new RuntimeException(ResManager.loadKDString("非调整过程下，不能通过规则生成分录。", "Journal_0", "fi-bcm-business"));
            }
        }

    }

    /**
     * Returns the numbers of process members with datasource "2" and isbizrule true in this model,
     * read through the business data cache.
     */
    private Set<String> getAdjProcess() {
        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.and("datasource", "=", "2");
        range.and("isbizrule", "=", true);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree", "number", range.toArray());
        return map.values().stream().map(value -> value.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 查找
     *
     * @param tempJLCode  分录编号
     * @param atCode     业务类型（审计线索）
     * @param templateCode 分录目录
     */
    private void getAdjEntryByNumber(String tempJLCode, String atCode, String templateCode, String jlName, String jlDesc) {
        QFBuilder range = new QFBuilder("number", "=", tempJLCode);
        range.and("model.number", "=", ctx.getOutline().getModelNum());
        StringBuilder selectFields = new StringBuilder("id,name,number,model,scenario,year,period,process,audittrail,status,"
                + "creator,createtime,modifier,modifytime,journaltype,balancetype,sourcetype,entity,bussnesstype,"
                + "updatecycle,belongorg,inputmode,permission,commembentry,commembentry.comdimension,commembentry.commembid,commembentry.seq,"
                + "commembentry.comentitysign,spreadmembentry,spreadmembentry.spreaddimension,spreadmembentry.spreadmembid,spreadmembentry.seq,spreadmembentry.spreadentitysign,"
                + "templatecatalog,description,checkrecord,entrysource,linkagelinksource,linkcreatetype,multiplecurrency,belongorglist,belongorglist.belongorgmem");
        // Custom head properties are added to the select list so they are loaded and can be
        // overwritten.
        if (!headPropertyMap.isEmpty()) {
            for (String property : headPropertyMap.keySet()) {
                selectFields.append(",").append(property);
            }
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", selectFields.toString(),
                range.toArray());
        if (dyn == null) {
            // A head opened earlier in this instance but not yet saved is reused, so repeated open
            // calls with one code share a head.
            dyn = (newHeads.get(tempJLCode) == null) ? updateHeads.get(tempJLCode) : newHeads.get(tempJLCode);
        }
        if (dyn == null) {
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            //如果没有，新增一个headDynamicObject
            initNewHeadDynamic(dyn, tempJLCode);
            newHeads.put(tempJLCode, dyn);
        } else {
            // Existing heads are checked for locked data before being changed; any lock stops the
            // rule with an exception.
            updateHeads.put(tempJLCode, dyn);
            //已有分录单，判断增量更新的规则维度组合成员是否存在锁定，存在锁定不应该修改说明，审计线索，分录目录
            Map<Long, HashBasedTable<Long, Long, List<String>>> res = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds("Journal.open", new AdjustOperationContext(modelId,
                            ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1).longValue(),
                            ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1).longValue(),
                            ((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1).longValue()),
                    Collections.singletonList(dyn.getLong("id")), null);
            if (!res.isEmpty()) {
                throw new BizRuleException(ResManager.loadKDString("插入的维度组合成员存在锁定的维度组合成员，规则执行失败。", "Journal_11", "fi-bcm-business"));
            }
        }
        fillHeadDynamic(dyn, tempJLCode, atCode, templateCode, jlName, jlDesc);
        // The head becomes current for the following insert calls.
        currentid = dyn.getString("id");
        auditnumber = atCode;
    }

    /**
     * Only called for new heads; the id comes from the global id generator so rows can reference
     * the head before it is saved.
     */
    private void initNewHeadDynamic(DynamicObject dyn, String number) {
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        dyn.set("model", modelId);
        dyn.set("number", number);
        dyn.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("createtime", TimeServiceHelper.now());
    }

    /**
     * Fills or overwrites head fields from the scope on every open, so reopening a saved head also
     * resets its status, type and organisation.
     */
    private void fillHeadDynamic(DynamicObject dyn, String number, String at, String templateCode, String jlName, String jlDesc) {
        dyn.set("name", jlName);
        dyn.set("scenario", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1);
        dyn.set("year", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1);
        dyn.set("period", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1);
        dyn.set("status", RptAdjustStatusEnum.AUDIT.status());
        dyn.set("process", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p2);
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        // A journal type of 0 (the unset default) is stored as 1.
        dyn.set("journaltype", journalType == 0 ? 1 : journalType);
        dyn.set("balancetype", 2);
        // The head organisation is the scope entity, or its parent under parent-level processes
        // (see getEntryId).
        Long entryId = getEntryId((Pair) ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()));
        dyn.set("entity", entryId);
        dyn.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess((String) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p2));
        dyn.set("updatecycle", "REQUIRED");
        dyn.set("belongorg", entryId);
        dyn.set("inputmode", "summoney");
        //分录目录
        dyn.set("templatecatalog", checkAdjCatalog(templateCode).getPkValue());
        dyn.set("description", jlDesc);
        dyn.set("checkrecord", 0);
        dyn.set("linkcreatetype", isAutoLink() ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        dyn.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        dyn.set("entrysource", "0");
        dyn.set("multiplecurrency", "0");
        if (headPropertyMap.size() > 0) {
            for (Map.Entry<String, Object> entry : headPropertyMap.entrySet()) {
                dyn.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 检查分录目录
     */
    private DynamicObject checkAdjCatalog(String templateCode) {
        if (StringUtils.isEmpty(templateCode)) {
            templateCode = "root";
        }
        QFBuilder range = new QFBuilder("number", "=", templateCode);
        range.and("model.number", "=", ctx.getOutline().getModelNum());
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatecatalog", range.toArray());
        if (dyn == null) {
            throw new RuntimeException("AdjCatalog number is error!!!");
        }
        return dyn;
    }

    /**
     * 检查审计线索
     */
    private IDNumberTreeNode checkAuditTrail(String atCode) {
        if (StringUtils.isNotEmpty(atCode)) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.AUDITTRIAL.getNumber(), atCode);
            if (node == null || node.getId() == -1) {
                throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("未找到编码为%s的审计线索，请检查后重试。",
                        "Journal_2", "fi-bcm-business"), atCode)));
            }
            return node;
        }
        return null;
    }

    // 处理分录编号
    private String dealJlCodeParam(String jlCode) {
        String result = jlCode;
        Set<String> curProcess = new HashSet<>(Arrays.asList("RAdj", "ERAdj", "DEJE", "DADJ"));
        // This must stay the same set as parentLevelProcess, because getEntryId uses
        // parentLevelProcess to choose the parent organisation for the same processes.
        Set<String> parProcess = new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));
        Pair<Long, String> process = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
        Pair<Long, String> entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber());
        String year = (String) ((Pair) ctx.getScopeItems().get(PresetConstant.FY_DIM)).p2;
        String period = (String) ((Pair) ctx.getScopeItems().get(PresetConstant.PERIOD_DIM)).p2;
        if (process == null) {
            throw new RuntimeException("Dimension Process is missing");
        }
        // Needed for the EJE-parent test on processes that are not in either set.
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(), process.p1);

        String processNum = process.p2;
        // For example with the default prefix, process "RAdj", entity "E01", year "FY2024", period
        // "M_M03" and code "A1": year from index 2 gives "2024", period from index 3 gives "03",
        // so the result is "R_JL_RAdj_E01_202403_A1".
        if (curProcess.contains(processNum)) {
            result = String.format("%s%s_%s_%s%s_%s", getPrefix(), process.p2, entity.p2, year.substring(2), period.substring(3), jlCode);
        } else if (parProcess.contains(processNum) || (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(processNode.getParent().getNumber()))) {
            String parentEntity = queryMemberParentNumber(entity.p1);
            // If the entity number already starts with its parent's number the entity is used
            // alone; otherwise "parent_entity" is used, so the code names both levels.
            if (entity.p2.startsWith(parentEntity)) {
                result = String.format("%s%s_%s_%s%s_%s", getPrefix(), process.p2, entity.p2, year.substring(2), period.substring(3), jlCode);
            } else {
                result = String.format("%s%s_%s_%s%s_%s", getPrefix(), process.p2, parentEntity + "_" + entity.p2, year.substring(2), period.substring(3), jlCode);
            }
        }
        return result;
    }

    /**
     * Reads the parent number from the entity member tree via the business data cache.
     */
    private String queryMemberParentNumber(Long p1) {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(new Long[]{p1}, "bcm_entitymembertree");
        return map.get(p1).getDynamicObject("parent").getString("number");
    }

    /**
     * Returns the parent entity's id, or 0 when the node or its parent is not found.
     */
    private Long queryMemberParentId(Long p1) {
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_entitymembertree", p1);
        if (node != null && node.getParent() != null) {
            return node.getParent().getId();
        } else {
            return 0L;
        }
    }

    /**
     * 获取分录所属组织
     *
     * @param entityPair 组织维度成员
     * @return 组织ID
     */
    private Long getEntryId(Pair<Long, String> entityPair) {
        Long entryId;
        Pair<Long, String> processDim = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(), processDim.p1);
        if (parentLevelProcess.contains(processDim.p2) || (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(processNode.getParent().getNumber()))) {
            entryId = queryMemberParentId(entityPair.p1);
        } else {
            entryId = entityPair.p1;
        }
        return entryId;
    }

    /**
     * 处理维度成员字符串，并且验证维度
     *
     * @param tarDims 处理例如：维度1@成员1,维度2@成员2
     * @return list
     */
    private List<List<String>> dealTarDims(String tarDims) {
        List<List<String>> memberList = new ArrayList<>(10);
        Map<String, String> memberMap = dealTarStr(tarDims);
        // 取出运行时范围中不属于公共范围的维度成员
        Map<String, List<String>> notCommScopeInfo = new HashMap<>(16);
        // Runtime filters on dimensions outside the common scope keep all their values, which
        // multiplies the number of combinations.
        ctx.getRuntimeScope(null).getFilters().forEach(d -> {
            if (!ctx.getScopeItems().containsKey(d.getName())) {
                notCommScopeInfo.put(d.getName(), d.getValues());
            }
        });
        allDim.forEach(dim -> {
            String member = memberMap.get(dim);
            if (SysDimensionEnum.Entity.getNumber().equals(dim) && StringUtils.isNotEmpty(member)) {
                memberList.add(new ArrayList(Collections.singletonList(member)));
            } else if (ctx.getScopeItems().containsKey(dim)) {
                memberList.add(new ArrayList(Collections
                        .singletonList(((Pair) ctx.getScopeItems().get(dim)).p2)));
            } else if (memberMap.containsKey(dim)) {
                memberList.add(new ArrayList(Collections
                        .singletonList(member)));
            } else if (notCommScopeInfo.containsKey(dim)) {
                memberList.add(new ArrayList(notCommScopeInfo.get(dim)));
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                // With no audit trail from open the member is "", which makes getMemId return 0
                // and addEntryRows throw "missing auditTrail".
                if (StringUtils.isNotEmpty(auditnumber)) {
                    memberList.add(new ArrayList(Collections.singletonList(auditnumber)));
                } else {
                    memberList.add(new ArrayList(Collections.singletonList("")));
                }
            } else {
                // A dimension named nowhere expands to every leaf member, which is what most often
                // pushes checkDimSize over its threshold.
                List<String> members = getBaseMember(dim);
                memberList.add(members);
            }
        });
        return memberList;
    }

    /**
     * 取维度下的明细成员编码
     */
    private List<String> getBaseMember(String dim) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim, modelNum);
        List<String> numList = new ArrayList<>(nodes.size());
        for (IDNumberTreeNode node : nodes) {
            if (node.isLeaf()) {
                numList.add(node.getNumber());
            }
        }
        return numList;
    }

    /**
     * Queries leaf member numbers from the dimension's member tree entity; dimensions without a
     * system enum use the user-defined member tree.
     */
    private Set<String> getBaseMemberSet(String dim) {
        SysDimensionEnum sysEnum = SysDimensionEnum.getEnumByNumber(dim);
        String entity = sysEnum == null ? "bcm_userdefinedmembertree" : sysEnum.getMemberTreemodel();

        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.and("isleaf", "=", true);
        range.and("dimension", "=", mapped.get(dim));
        return QueryServiceHelper.query(entity, "number", range.toArray()).stream()
                .map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 处理目标维度成员
     *
     * @param tarDims 处理例如：维度1@成员1,维度2@成员2
     * @return map
     */
    private Map<String, String> dealTarStr(String tarDims) {
        Map<String, String> memberMap = new HashMap<>(16);
        String[] splits = tarDims.split(",");
        for (String split : splits) {
            if (!split.contains("@")) {
                throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度成员“%1$s”的格式必须是“XX@XX”，请修改。",
                        "Journal_6", "fi-bcm-business"), split)));
            }
            // Only the first two parts are used, so text after a second "@" is ignored.
            String[] temps = split.split("@");
            String dim = temps[0];
            String mem = temps[1];
            if (mapped.containsKey(dim)) {
                if (ctx.getScopeItems().containsKey(dim)) {
                    throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("目标维度不可包含scope范围中的维度“%1$s”，请检查后重试。",
                            "Journal_5", "fi-bcm-business"), dim)));
                }
                memberMap.put(dim, mem);
            } else {
                // A short number is stored under the full number, so later lookups by allDim find
                // it.
                if (shortNumberMap.containsKey(dim)) {
                    memberMap.put(shortNumberMap.get(dim), mem);
                } else {
                    throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度“%1$s”不存在，请检查修正后重试。",
                            "Journal_4", "fi-bcm-business"), dim)));
                }
            }
        }
        return memberMap;
    }

    /**
     * 处理来源维度成员
     *
     * @param srcDims 处理例如：维度1@成员1,维度2@成员2
     * @return map
     */
    private Map<String, String> dealSrcStr(String srcDims) {
        Map<String, String> memberMap = new HashMap<>(16);
        String[] splits = srcDims.split(",");
        for (String split : splits) {
            if (!split.contains("@")) {
                throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度成员“%1$s”的格式必须是“XX@XX”，请修改。",
                        "Journal_6", "fi-bcm-business"), split)));
            }
            String[] temps = split.split("@");
            String dim = temps[0];
            String mem = temps[1];
            if (mapped.containsKey(dim)) {
                memberMap.put(dim, mem);
            } else {
                if (shortNumberMap.containsKey(dim)) {
                    memberMap.put(shortNumberMap.get(dim), mem);
                } else {
                    throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString("维度“%1$s”不存在，请检查修正后重试。",
                            "Journal_4", "fi-bcm-business"), dim)));
                }

            }
        }
        return memberMap;
    }

    /**
     * Source members override scope members; a dimension in neither map is left out, so the OLAP
     * query does not filter on it.
     */
    private Map<String, String> getCommonDimensionMap(Map<String, String> srcMap) {
        Map<String, String> map = new HashMap<>(16);
        allDim.forEach(dim -> {
            if (srcMap.get(dim) != null) {
                map.put(dim, srcMap.get(dim));
            } else if (ctx.getScopeItems().containsKey(dim)) {
                map.put(dim, (String) ((Pair) ctx.getScopeItems().get(dim)).p2);
            }
        });
        return map;
    }

    /**
     * Builds one entry row from a positional member list; rows whose account direction is neither
     * "1" nor "2" are skipped when custom debit/credit is off.
     */
    private void addEntryRows(List<String> members, BigDecimal value, String summary, int seq, String groupNumber, Boolean isDebit) {
        // The value is rounded by the context first, so debit, credit and summoney all use the
        // rounded amount.
        value = (BigDecimal) ctx.executeRound(value);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObject entry = new DynamicObject(entityType, null);
        entry.set("id", GlobalIdUtil.genGlobalLongId());
        // Provisional sequence ("01" … "09", then the number); doSubmit rewrites it per head.
        entry.set("dseq", seq < 10 ? "0" + seq : Integer.valueOf(seq));
        entry.set("adjust", currentid);
        entry.set("model", modelId);
        entry.set("scenario", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1);
        entry.set("year", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1);
        entry.set("period", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1);
        entry.set("process", ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p1);

        Long audit = getMemId(members, SysDimensionEnum.AuditTrail);
        // An empty audit trail gives 0 from getMemId and stops the row here.
        if (audit == 0) {
            throw new BizRuleException("missing auditTrail");
        }
        entry.set("audittrail", audit);

        Long entityId = getMemId(members, SysDimensionEnum.Entity);
        // Falls back to the scope entity when no entity id was resolved.
        entry.set("entity", IDUtils.isNull(entityId) ? (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())).p1 : entityId);
        entry.set("mycompany", getMemId(members, SysDimensionEnum.MyCompany));
        entry.set("internalcompany", getMemId(members, SysDimensionEnum.InternalCompany));
        // Uses the same parent-or-self rule as the head organisation.
        entry.set("merge", getEntryId((Pair) ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())));

        Long accountId = getMemId(members, SysDimensionEnum.Account);
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bcm_accountmembertree", "drcrdirect");

        // With custom debit/credit the rounded value goes to the chosen side as given, including
        // its sign.
        if (isDebit != null) {
            if (isDebit) {
                entry.set("debit", value);
            } else {
                entry.set("credit", value);
            }
        } else {
            // Otherwise the absolute value is booked; for example on a direction "1" account -30
            // becomes credit 30, on a direction "2" account -30 becomes debit 30, while summoney
            // keeps -30.
            BigDecimal journalValue = value.abs();
            if ("1".equals(account.getString("drcrdirect"))) {
                // 借方科目：非负数记借方，负数记贷方
                if (value.compareTo(BigDecimal.ZERO) >= 0) {
                    entry.set("debit", journalValue);
                } else {
                    entry.set("credit", journalValue);
                }
            } else if ("2".equals(account.getString("drcrdirect"))) {
                // 贷方科目：负数记借方，非负数记贷方
                if (value.compareTo(BigDecimal.ZERO) < 0) {
                    entry.set("debit", journalValue);
                } else {
                    entry.set("credit", journalValue);
                }
            } else {
                return;
            }
        }

        entry.set("summoney", value);
        entry.set("account", accountId);
        entry.set("changetype", getMemId(members, SysDimensionEnum.ChangeType));
        entry.set("multigaap", getMemId(members, SysDimensionEnum.MultiGAAP));
        entry.set("datasort", getMemId(members, SysDimensionEnum.DataSort));
        entry.set("currency", ((Pair) ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM)).p1);

        // Each of the six preset dimension fields is mapped through fieldMapped to a dimension
        // number, and its member id is looked up; 0 when the model has no dimension on that field.
        entry.set("dim1", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)) == null ? 0
                : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)),
                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)))))
        );
        entry.set("dim2", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)) == null ? 0
                : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)),
                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)))))
        );
        entry.set("dim3", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)) == null ? 0
                : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)),
                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)))))
        );
        entry.set("dim4", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)) == null ? 0
                : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)),
                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)))))
        );
        entry.set("dim5", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)) == null ? 0
                : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)),
                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)))))
        );
        entry.set("dim6", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)) == null ? 0
                : queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)),
                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)))))
        );

        entry.set("groupnum", "G" + groupNumber);
        // Entry source 8 marks rule-generated rows; doClear selects rows by this value.
        entry.set("entrysource", 8);
        entry.set("description", StringUtils.isNotEmpty(summary) ? summary : ResManager.loadKDString("业务规则分录", "Journal_1", "fi-bcm-business"));
        entry.set("differ", 0.0);

        entry.set("isdefaultcurrency", "1");
        entry.set("linksource", 0);

        // Custom entry properties are applied after all preset fields, so they win.
        if (entryPropertyMap.size() > 0) {
            for (Map.Entry<String, Object> objectEntry : entryPropertyMap.entrySet()) {
                entry.set(objectEntry.getKey(), objectEntry.getValue());
            }
        }
        entryRows.add(entry);
        // Marks the head as having rows and counts them; doSubmit saves only heads recorded here.
        insertHead.add(currentid);
        headId2EntryCount.putIfAbsent(currentid, 0);
        headId2EntryCount.put(currentid, headId2EntryCount.get(currentid) + 1);
    }

    /**
     * Returns 0 when the dimension is not in the model or its member is empty; otherwise resolves
     * the member to an id.
     */
    public Long getMemId(List<String> members, SysDimensionEnum sysDimensionEnum) {
        if (!getAllDim().contains(sysDimensionEnum.getNumber())
                || StringUtils.isEmpty(members.get(getAllDim().indexOf(sysDimensionEnum.getNumber())))) {
            return 0L;
        }
        // For Entity the member string only matters under a related process, where the effective
        // organisation is queried from the parent entity and that member; otherwise the scope
        // entity id is returned.
        if (sysDimensionEnum == SysDimensionEnum.Entity) {
            // 关联性处理过程下取有效组织
            if (OrgRelaProcessMembPool.isRelaProcess((String) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber())).p2)) {
                return InvestServiceHelper.queryEffectiveOrg(modelId,
                    (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber())).p1,
                    (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber())).p1,
                    (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber())).p1,
                    queryMemberParentId((Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())).p1),
                    members.get(allDim.indexOf(sysDimensionEnum.getNumber())));
            } else {
                return (Long) ((Pair) ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())).p1;
            }

        } else {
            return queryDimensionMemberByNumber(sysDimensionEnum.getNumber(),
                    members.get(allDim.indexOf(sysDimensionEnum.getNumber())));
        }
    }

    public List<String> getAllDim() {
        return allDim;
    }

    /**
     * Resolves a member number within a dimension of this model; a missing member (null node or id
     * -1) throws a WrappedException for the script.
     */
    public Long queryDimensionMemberByNumber(String dimNumber, String dimMemNumber) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, dimMemNumber);
        if (node == null || node.getId() == -1) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s不存在成员%2$s，请检查后重试。",
                    "Journal_3", "fi-bcm-business"), dimNumber, dimMemNumber)));
        }
        return node.getId();
    }

    /**
     * Rebuilds the spread member entries: preset spread dimensions first in fixed order, then
     * every other model dimension that is not a common scope dimension, numbered from 0.
     */
    private void insertSpreadMemEntry(DynamicObjectCollection spreadmembentry) {
        //先清除上次加载的或者手动加载的
        spreadmembentry.clear();
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        //范围内的公共维度集合（年，期间，情景，过程，币种）
        List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM);
        //需要循环的维度集合（主体，账户，变动类型，我的公司，内部公司，规则类型，数据排序，其他维度）
        List<String> spreadDefaultDimNumSet = new ArrayList<>(10);
        spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);
        spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
        // Change type is added only when the model has that dimension; internal company is added
        // unconditionally below.
        if (MemberReader.isExistChangeTypeDimension(modelId)) {
            spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);
        }
        if (allDim.contains(PresetConstant.MYCOMPANY_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
        }
        // 添加内部公司
        spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);
        if (allDim.contains(PresetConstant.RULE_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);
        }
        if (allDim.contains(PresetConstant.DATASORT_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);
        }
        //先添加默认展开维度，再添加其他维度
        int seqspread = 0;
        for (String dim : spreadDefaultDimNumSet) {
            spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null, dimnumToFormMapper.get(dim), seqspread++));
        }
        // Only the values (full dimension numbers) of the short-number map are used.
        Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getOutline().getModelNum());
        for (String dim : dimMap.values()) {
            if (!commonDims.contains(dim) && !spreadDefaultDimNumSet.contains(dim)) {
                spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null, dimnumToFormMapper.get(dim), seqspread++));
            }

        }
    }

    /**
     * Builds one spread row; the member id is always passed as null, so only the dimension is
     * recorded.
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId, String spreadentitysign, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimId);
        dynaObj.set("spreadmembid", memId);
        dynaObj.set("spreadentitysign", spreadentitysign);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Rebuilds the common member entries with the scope members of scenario, year, period, process
     * and currency, seq 0 to 4.
     */
    private void insertCommonEntry(DynamicObjectCollection commembentry) {
        //先清除上次加载的或者手动加载的
        commembentry.clear();
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.SCENE_DIM), (Long) ((Pair) ctx.getScopeItems().get(PresetConstant.SCENE_DIM)).p1, dimnumToFormMapper.get(PresetConstant.SCENE_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.FY_DIM), (Long) ((Pair) ctx.getScopeItems().get(PresetConstant.FY_DIM)).p1, dimnumToFormMapper.get(PresetConstant.FY_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PERIOD_DIM), (Long) ((Pair) ctx.getScopeItems().get(PresetConstant.PERIOD_DIM)).p1, dimnumToFormMapper.get(PresetConstant.PERIOD_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PROCESS_DIM), (Long) ((Pair) ctx.getScopeItems().get(PresetConstant.PROCESS_DIM)).p1, dimnumToFormMapper.get(PresetConstant.PROCESS_DIM), seq++));
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.CURRENCY_DIM), (Long) ((Pair) ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM)).p1, dimnumToFormMapper.get(PresetConstant.CURRENCY_DIM), seq++));
    }

    /**
     * Column name of each dimension in dseq order: lower-cased number for system dimensions,
     * fieldmapped column for the others; filled by getAllDimNumberIdMapped.
     */
    private List<String> fields = new ArrayList<>(10);

    /**
     * Loads the model's dimensions ordered by "dseq" and fills all dimension lookup maps; the
     * constructor calls it once.
     */
    private void getAllDimNumberIdMapped() {
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension,memberform",
                new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        dims.forEach(dim -> {
            mapped.put(dim.getString("number"), dim.getLong("id"));
            allDim.add(dim.getString("number"));
            shortNumberMap.put(dim.getString("shortnumber"), dim.getString("number"));
            if (!dim.getBoolean("issysdimension")) {
                fieldMapped.put(dim.getString("fieldmapped"), dim.getString("number"));
                fieldMapped.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
            fields.add(dim.getBoolean("issysdimension") ?
                    dim.getString("number").toLowerCase(Locale.ENGLISH) : dim.getString("fieldmapped"));
            dimnumToFormMapper.put(dim.getString("number"), dim.getString("memberform"));
        });
    }

    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId, String comentitysign, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimId);
        dynaObj.set("commembid", memId);
        dynaObj.set("comentitysign", comentitysign);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Filters on every entry of the map, selects all dimensions in allDim order plus the money
     * measure, drops null values and keeps dynamic data.
     */
    private MDResultSet getOlapDatas(Map<String, String> dimensionMap) {
        SQLBuilder sqlBuilder = new SQLBuilder(ctx.getOutline().getModelNum());
        dimensionMap.forEach((k, v) -> {
            sqlBuilder.addFilter(k, v);
        });
        sqlBuilder.addSelectField(allDim.toArray(new String[allDim.size()]));
        sqlBuilder.addMeasures(measures);
        sqlBuilder.setIncludeNull(false);
        sqlBuilder.setExcludeDynaData(false);
        return OlapServiceHelper.queryData(sqlBuilder);
    }

    /**
     * 检查维度组合数量是否超过阀值
     */
    private void checkDimSize(List<List<String>> memberList) {
        long val = memberList.stream().mapToLong(List::size).reduce(1L, (a, b) -> a * b);
        // 当前结果集合阀值 50万
        long threshold = 500000L;
        if (val > threshold) {
            throw new KDBizException(ResManager.loadKDString("insert操作涉及的维度组合范围太大，请缩减范围后重试。", "Journal_7", "fi-bcm-business"));
        }
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Prefix used by dealJlCodeParam when building full journal numbers.
     */
    public String getPrefix() {
        return this.prefix == null ? "R_JL_" : this.prefix;
    }
}
