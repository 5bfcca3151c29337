/*
 * Builds the reconciliation context for one organization. The constructor runs a fixed chain of
 * init steps: load model flags and batch sizes, resolve the organization and its currency, apply
 * lock and submission checks, load dimensions, load and permission-filter templates, then derive
 * the organization sets and the per-dimension query scopes. Each step after initModel and
 * initEntity returns at once when isAvailable is false, so the first interruption stops the rest.
 * Later steps read fields set by earlier ones (isCompany, entity, checkTmplMap, entityVersion), so
 * the call order must be kept. Callers read the outcome through the ICheckContext getters and the
 * shared properties map.
 */
package kd.fi.bcm.business.check;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailBatchModel;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 对账上下文
 */
public class CheckContext implements ICheckContext {
    /**
     * Shared static watch logger; the constructor starts its watch and the finally block ends it,
     * so each context logs how long its initialization took.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CheckContext.class.getClass());
    private Pair<Long, String> model; // 模型
    /**
     * Query scope per dimension number; each value pairs the dimension number with its member
     * numbers, and addScope with a null scope removes the key instead of storing null.
     */
    private Map<String, Pair<String, String[]>> scopes; // 查询范围
    /**
     * Every dimension number of the model in dseq order, filled by initDim; getSelectField reruns
     * initDim when this is still null.
     */
    private List<String> selectDimKeys; // 选择字段

    /**
     * Set by initEntity from the organization row; p3, the long number, drives every subtree
     * filter below.
     */
    private Tuple<Long, String, String> entity; // 组织id，组织number，组织longnumber
    /**
     * Taken from the parameter's currency when one is given, otherwise from the organization row.
     */
    protected String currencyNumber; // 币种
    /**
     * True when the checked organization is a leaf, set in initEntity; it switches the subtree
     * used, the currency scope and the no-merge handling.
     */
    private boolean isCompany; // 是否单体组织

    private boolean isSpptMultRule; // 是否支持多规则核算
    private boolean isSpptDataSort; // 是否启用数据排序维度
    /**
     * Set by initDim: true only when the model has the MYCOMPANY dimension and it is a system
     * dimension.
     */
    private boolean isSpptMyCompany; // 是否启用管理组织维度

    private CheckParam param;

    /**
     * Numbers of non-system dimensions only, in dseq order; initScope builds one scope per entry
     * from the templates.
     */
    private List<String> userDefineDims;
    private List<String> allDims;

    /**
     * Two-way map for non-system dimensions: field name to dimension number and dimension number
     * to field name, both in one map.
     */
    private Map<String, String> fieldMapped;
    /**
     * Two-way map between a non-system dimension's number and its short number, stored in the same
     * map.
     */
    private Map<String, String> userDefineNumberMap;
    private Map<EntityKey, Pair<Long, String>> parentMap;
    /**
     * Templates grouped by process number (the lambda variable is called elimType but holds the
     * process number); rebuilt on each initCheckTmpls call.
     */
    private Map<String, List<CheckTmpl>> checkTmplMap;
    private Map<String, Long> allDimNumberIdMapped;
    private Map<Long, String> allDimIdNumberMapped;
    /**
     * Not filled here; only set from outside through setEntCurrencyMapped.
     */
    private Map<String, String> entCurrencyMapped;

    /**
     * Defaults to true and is changed only through setNeedMonitorDataStatus.
     */
    private boolean isNeedMonitorDataStatus = true; // 模型属性监控数据状态锁是否打开/是否需要监控模型属性，默认需要



    // 对账组织树
    private Set<String> leafEntitySet; // 根据合并口径和会计政策取到的明细组织
    /**
     * Numbers of non-leaf organizations under the checked long number whose long number is in
     * entityVersion.
     */
    private Set<String> unLeafEntitySet; // 根据合并口径和会计政策取到的非明细组织(取CheckParam里的组织，可能不是最外层组织)
    /**
     * Ids of the same non-leaf organizations held in unLeafEntitySet, filled in the same loop.
     */
    private Set<Long> unLeafEntityIds; // 根据合并口径和会计政策取到的非明细组织(取CheckParam里的组织，可能不是最外层组织)
    /**
     * Non-leaf organizations whose merge source is anything other than CSTE.
     */
    private Set<String> srptUnLeafEntitySet; // 财报中存在的非明细组织
    /**
     * Non-leaf organizations whose merge source is CSTE.
     */
    private Set<String> csteUnLeafEntitySet; // 抵销中存在的非明细组织

    /**
     * Set of long numbers, one per change type, chosen in initEntityVersion; the same set object
     * is also stored under the "entityVersion" property, so pruning it changes both.
     */
    private Set<String> entityVersion; // 该组织根据模型口径的会计政策取到的组织集合

    /**
     * Cleared by a caught exception, by interruptContinueCheck, by a leaf organization that is not
     * an inner org, or by checkScope finding no leaf organizations or no templates.
     */
    private boolean isAvailable = true;
    private boolean isIncludeADJ;
    /**
     * Replaced with a failed result on exception or with a success map holding a control code on
     * interruption.
     */
    private CheckResult checkResult = new CheckResult();
    /**
     * Loose property bag; this class writes noMerge, InternalCompanyIds, entityVersion,
     * TmplSingleMemberRangeMap and TmplCellMemberRangeMap into it.
     */
    private Map<String, Object> properties = new HashMap<>(16);
    // 按变更类型取到的生效组织，key为变更类型
    Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap<>(16);

    /**
     * Organizations for adjustment checking: intermediates plus leaves when the MYCOMPANY
     * dimension is a system dimension, otherwise the same members as leafEntitySet.
     */
    private Set<String> adjEntitySet;

    /**
     * Always overwritten in initModel by getParamConfig, which falls back to 1000 on any missing,
     * non-numeric or non-positive value.
     */
    private int batchSize = 1000;// 默认批次1000

    /**
     * Replaced only when the configured value lies in 1..10000; for example a setting of "20000"
     * leaves 1000 in place.
     */
    private int checkJNGroupSize = 1000; // 默认组间分录配组组织分组的大小

    /**
     * Runs every init step in order inside one try block; any Throwable makes the context
     * unavailable with CheckResult.fail carrying the message, and the constructor then returns
     * normally, so callers must test isAvailable.
     */
    public CheckContext(CheckParam param) {
        log.startWatch();
        this.scopes = new HashMap<>(16);
        this.param = param;
        this.model = param.getModel();
        this.isIncludeADJ = param.isIncludeAdj();
        try {
            initModel();

            // Has no isAvailable guard; it must run before checkEntityStatus and the later steps
            // because they read entity, isCompany and currencyNumber.
            initEntity();
            // 检查封存控制
            checkEntityStatus();

            initDim();

            initCheckTmpls();

            initNoMerges();
            initEntityVersion();
            initEntityScope();
            initScope();

            // Runs last because it validates the scopes from initScope and the sets from
            // initEntityScope.
            checkScope();
        } catch (Throwable t) {
            isAvailable = false;
            setCheckResult(CheckResult.fail(t.getMessage()));
            log.info("init CheckContext error:" + ThrowableHelper.toString(t));
            return;
        } finally {
            // Runs on success and failure alike; after initEntity the parameter's entity pair
            // holds the organization number read from the database.
            log.infoEnd(String.format("组织%s进行对账，初始化CheckContext耗时。", getCheckParam().getEntity().p2));
        }

    }

    /**
     * 检查封存控制
     */
    private void checkEntityStatus() {
        if (!isAvailable) {
            return;
        }

        // 抵销页面引用锁控制
        if (!isCompany && getCheckParam().isGenerateElim() && getCheckParam().isIncludeAdj()
                && getCheckParam().getCreateTypeEnum() == CheckCreateTypeEnum.CHECKADJUST_CREATE) {
            // Only for non-leaf organizations creating eliminations under adjustment checking with
            // adjustments included: if the merge control reports a quote lock for this scene,
            // year, period and organization, checking stops with the scene-version control code.
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(getModel().p1, getCheckParam().getScene().p1,
                    getCheckParam().getYear().p1, getCheckParam().getPeriod().p1, getCheckParam().getEntity().p1);
            if (isQuoteLocked) {
                interruptContinueCheck(param.getEntity().p2, CheckConstant.CHECKCONTEXT_CONTROL_SCENEVERSION);
                return;
            }
        }

        // When the CM012 model parameter is on, the period's datastatus must pass, and checkstatus
        // must also pass when that child setting is enabled; each failure stops with its own
        // control code.
        boolean isCM012Open = ConfigServiceHelper.getBoolParam(getModel().p1, "CM012");
        if (isCM012Open) {
            // 是否封存，包括：（1）年度被锁（2）期间版本被锁
            if (!PeriodSettingHelper.checkPeriodStatus(getModel().p1, getEntity().p2, param.getScene().p1,
                    param.getYear().p1, param.getPeriod().p1, "datastatus")) {
                interruptContinueCheck(param.getEntity().p2, CheckConstant.CHECKCONTEXT_CONTROL_DATALOCK);
                return;
            }

            // 校验锁
            if (ConfigServiceHelper.getBoolChildParam(getModel().p1, "CM012", "checkstatus")
                    && !PeriodSettingHelper.checkPeriodStatus(getModel().p1, getEntity().p2, param.getScene().p1,
                    param.getYear().p1, param.getPeriod().p1, "checkstatus")) {
                interruptContinueCheck(param.getEntity().p2, CheckConstant.CHECKCONTEXT_CONTROL_CHECKLOCK);
                return;
            }
        }
        // 虚拟合并
        if (param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(param.getCreateTypeEnum().value)) {
            // Adjustment-created checks stop if the organization is already submitted; an
            // organization missing from the returned map counts as not submitted.
            Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model.p1, Sets.newHashSet(getEntity().p2),
                    param.getScene().p1, param.getYear().p1, param.getPeriod().p1);
            if (orgStatus.getOrDefault(getEntity().p2, Boolean.FALSE)) {
                interruptContinueCheck(param.getEntity().p2, CheckConstant.CHECKCONTEXT_CONTROL_ALLINONESUBMIT);
                return;
            }
            if (isCM012Open) {
                // 是否被录入状态锁
                Set<String> orgNumbersOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModel().p1, Sets.newHashSet(getEntity().p2),
                        param.getScene().p1, param.getYear().p1, param.getPeriod().p1, "entrystatus");
                // With CM012 on, the organization must appear among those whose entrystatus period
                // is open, otherwise checking stops with the entry-status code.
                if (!orgNumbersOpen.contains(getEntity().p2)) {
                    interruptContinueCheck(param.getEntity().p2, CheckConstant.CHECKCONTEXT_CONTROL_ENTRYSTATUS);
                    return;
                }
            }
        }
    }

    /**
     * 初始化不合并的组织
     */
    private void initNoMerges() {
        if (!isAvailable) {
            return;
        }
        // Stores the no-merge organization numbers for this scene, year and period;
        // initEntityVersion reads them back through getNoMerge.
        putProperty("noMerge", MergeControlHelper.getNoMergeByNumber(model.p1, getCheckParam().getScene().p1,
                getCheckParam().getYear().p1, getCheckParam().getPeriod().p1));
    }

    /**
     * Reads the multi-rule and data-sort flags from the model row, both batch-size settings, and
     * the intercompany member ids; it has no isAvailable guard and runs first.
     */
    private void initModel() {
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort", new QFilter[] { new QFilter("id", "=", model.p1) });
        this.isSpptMultRule = dyna.getBoolean("isspptmultrule");
        this.isSpptDataSort = dyna.getBoolean("isspptdatasort");
        this.batchSize = getParamConfig("checkQueryOlapBatchSize");
        int adjustGroupSize = getParamConfig("CheckJNGroupSize");
        if (adjustGroupSize > 0 && adjustGroupSize <= 10000) {
            checkJNGroupSize = adjustGroupSize;
        }

        // 缓存模型内部单位相关的成员ID，供后续使用
        String modelNumber = MemberReader.findModelNumberById(model.p1);
        // Looks up the three named members of the intercompany dimension by number in this model
        // and keeps their ids as a set.
        Set<Long> icIds = Stream.of("InternalCompany", "ICTotal", "ICEntity")
                .map(num -> MemberReader.findMemberByNumber(modelNumber, DimEntityNumEnum.INTERCOMPANY.getNumber(), num).getId())
                .collect(Collectors.toSet());
        putProperty("InternalCompanyIds", icIds);
    }

    /**
     * Parses a model parameter as a decimal and truncates it to int, falling back to 1000. For
     * example "2500.7" gives 2500, "0" or "-5" gives 1000, "abc" gives 1000, and any exception
     * while reading also gives 1000.
     */
    private int getParamConfig(String Key) {
        try {
            // 默认批次1000
            String batchSizStr = ConfigServiceHelper.getStringParam(model.p1, Key);
            if (StringUtils.isNotEmpty(batchSizStr) && NumberUtils.isNumber(batchSizStr)) {
                int i = new BigDecimal(batchSizStr).intValue();
                if (i <= 0) {
                    return 1000;
                } else {
                    return i;
                }
            }
            return 1000;
        } catch (Exception e) {
            log.error("init config check_olap_batchSize  error" + e.getCause());

        }
        return 1000;
    }

    private void initDim() {
        if (!isAvailable) {
            return;
        }
        // Ordered by dseq, so allDims and selectDimKeys keep the model's dimension order; all
        // seven collections are rebuilt on each call.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", "=", model.p1).toArray(), "dseq");
        fieldMapped = new HashMap<>(16);
        allDims = new ArrayList<>(10);
        selectDimKeys = new ArrayList<>(10);
        userDefineDims = new ArrayList<>(10);
        userDefineNumberMap = new HashMap<>(16);
        allDimNumberIdMapped = new HashMap<>(16);
        allDimIdNumberMapped = new HashMap<>(16);
        dims.forEach(e -> {
            allDims.add(e.getString("number"));
            selectDimKeys.add(e.getString("number"));
            if (!e.getBoolean("issysdimension")) {
                fieldMapped.put(e.getString("fieldmapped"), e.getString("number"));
                fieldMapped.put(e.getString("number"), e.getString("fieldmapped"));
                userDefineDims.add(e.getString("number"));
                userDefineNumberMap.put(e.getString("number"), e.getString("shortnumber"));
                userDefineNumberMap.put(e.getString("shortnumber"), e.getString("number"));
            }
            allDimNumberIdMapped.put(e.getString("number"), e.getLong("id"));
            allDimIdNumberMapped.put(e.getLong("id"), e.getString("number"));
        });
        // The MYCOMPANY dimension counts as enabled only when it exists and is not user-defined.
        isSpptMyCompany = allDims.contains(PresetConstant.MYCOMPANY_DIM) && !userDefineDims.contains(PresetConstant.MYCOMPANY_DIM);
    }

    @Override
    public void addScope(String dimNum, Pair<String, String[]> scope) {
        if (scope == null) {
            scopes.remove(dimNum);
        } else {
            scopes.put(dimNum, scope);
        }
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public void setScopes(Map<String, Pair<String, String[]>> scopes) {
        this.scopes = scopes;
    }

    @Override
    public String[] getSelectField() {
        // Lazily rebuilds the dimension lists if they were never loaded, for example after an
        // early interruption skipped initDim.
        if (selectDimKeys == null) {
            initDim();
        }
        return selectDimKeys.toArray(new String[0]);
    }

    public void setSelectField(List<String> fields) {
        this.selectDimKeys = fields;
    }

    @Override
    public String[] getMeasures() {
        return new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() };
    }

    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        // Returns the map's live value view, so later addScope calls show through it.
        return scopes.values();
    }

    /**
     * Column list for the template query; entry fields are aliased, so each template yields one
     * row per entry and the rows are later grouped by template number.
     */
    private String getSelector() {
        List<String> selector = new ArrayList<>(29);
        selector.add("id");
        selector.add("issingledc");
        selector.add("islinkage");
        selector.add("balance");
        selector.add("number");
        selector.add("name");
        selector.add("elimtype");
        selector.add("diffmode");
        selector.add("diffmethod");
        selector.add("diffmodeformula");
        selector.add("checkconfig");
        selector.add("journaltype");
        selector.add("adjustcatalog.id as adjustcatalogid");
        selector.add("entryentity.id as tmplentryid");
        selector.add("entryentity.mappingaccount.id as mappingaccountid");
        selector.add("entryentity.changetype.id as changetypeid");
        selector.add("entryentity.changetype.number as " + PresetConstant.CHANGETYPE_DIM);
        selector.add("entryentity.elim_changetype.id as elimchangetypeid");
        selector.add("entryentity.elim_changetype.number as elim" + PresetConstant.CHANGETYPE_DIM);
        selector.add("entryentity.mycompany.id as mycompanyid");
        selector.add("entryentity.mycompany.number as " + PresetConstant.MYCOMPANY_DIM);
        selector.add("entryentity.dc as dc");
        selector.add("entryentity.elimdc as elimdc");
        selector.add("entryentity.seq as seq");
        selector.add("entryentity.diffitem as diffitem");
        selector.add("entryentity.entrygroup as entrygroup");
        selector.add("entryentity.entrymyop as entrymyop");
        selector.add("templatecatalog.id");
        selector.add("templatecatalog.number");
        selector.add("templatecatalog.process.id as processid");
        selector.add("templatecatalog.process.number as processnumber");
        return String.join(",", selector);
    }

    @SuppressWarnings("unchecked")
    private void initCheckTmpls() {
        if (!isAvailable) {
            return;
        }
        Set<Long> tmplids = new HashSet<>();
        Set<Long> tmplIdParam = new HashSet<>();
        QFBuilder qf = new QFBuilder();
        //校验记录重做，获取模板
        if (this.isBatchDiff()) {
            // When the parameter carries check record ids, the templates are the ones referenced
            // by those records; otherwise the explicitly given template ids are used, if any.
            tmplIdParam.addAll(queryTmplsByCheckRecord(getCheckParam().get("checkRecordIds")));
        } else if (param.getCheckTmpl() != null) {
            tmplIdParam.addAll(Arrays.asList(param.getCheckTmpl().p1));
        }

        // The candidate ids, possibly none, go to CheckUtil.queryDispensedTmpls together with the
        // scene, elimination type and organization number, and only the ids it returns are
        // queried.
        qf.add("id", "in",
                CheckUtil.queryDispensedTmpls(model.p1, param.getScene().p1, tmplIdParam, param.getElimType(),
                        Sets.newHashSet(this.entity.p2)));// 根据组织获取模板
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmpl", getSelector(), qf.toArray());

        // Users without root permission on the model lose every template listed under the NOPERM
        // permission class.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.model.p1));
        if (!adminUserBol) {
            // 不是管理员 需要权限过滤
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper
                    .getPermissionMapBatch("bcm_checktmpl", String.valueOf(this.model.p1), RequestContext.get().getUserId());
            List<Long> noPermIds = checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
            if (!CollectionUtils.isEmpty(noPermIds)) {
                doc.removeIf(e -> noPermIds.contains(e.getLong("id")));
            }
        }

        // Keyed by catalog id, so a catalog shared by many rows is loaded and saved once.
        Map<Long, DynamicObject> needUpdateDy = new HashMap<>(5);
        for (DynamicObject d : doc) {
            // Rows whose catalog has no process get it filled in here, and any catalog changed
            // that way is saved before the effective-date filter runs.
            if (StringUtils.isEmpty(d.getString("processnumber"))) {
                initTmplCatalogProcess(d, needUpdateDy);
            }
            tmplids.add(d.getLong("id"));
        }
        if (needUpdateDy.size() > 0) {
            SaveServiceHelper.save(needUpdateDy.values().toArray(new DynamicObject[0]));
        }
        // 模板生效范围过滤（判断年月范围）
        Set<Long> effectiveTmpls = CheckUtil.queryEffectiveTmpls(model.p1, param.getYear().p1,
                param.getPeriod().p1, tmplids);
        // 模糊年月范围过滤模板
        doc.removeIf(d -> !effectiveTmpls.contains(d.getLong("id")));
        // No template left after the permission and effective-period filters: checking stops with
        // the no-template control code.
        if (doc.isEmpty()) {
            interruptContinueCheck(param.getEntity().p2, CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE);
            return;
        }
        //按照过程和模板编码分组
        Map<String, Map<String, List<DynamicObject>>> groupDos = doc.stream().collect(Collectors.groupingBy(e -> e.getString("processnumber"),
                Collectors.groupingBy(e -> e.getString("number"))));

        // Grouping is by process number, then template number; the fill step above leaves each
        // remaining row with a process number or has already thrown.
        if (checkTmplMap == null) {
            checkTmplMap = new HashMap<>(16);
        }
        if (!checkTmplMap.isEmpty()) {
            checkTmplMap.clear();
        }

        //初始化分录明细模型
        CheckTmplDetailBatchModel checkTmplBatchModel = new CheckTmplDetailBatchModel();
        // The batch detail model must receive every entry group and run initCheckTmplDetailModels
        // before any CheckTmpl is built from it.
        groupDos.forEach((elimType, v) -> v.forEach((tmplNumber, doList) -> checkTmplBatchModel.addEntryInfo(elimType, tmplNumber, doList)));
        checkTmplBatchModel.initCheckTmplDetailModels();

        //构造检查模型
        groupDos.forEach((elimType, v) -> {
            List<CheckTmpl> tmplList = new ArrayList<>(10);
            // One CheckTmpl per template number, built from the shared batch model; the resulting
            // lists replace the map's earlier contents.
            v.forEach((tmplNumber, doList) -> tmplList.add(CheckRecordHelper.newCheckTmpl(this, elimType, tmplNumber, checkTmplBatchModel)));
            checkTmplMap.put(elimType, tmplList);
        });

        // Both template member-range properties are set to null right after the template map is
        // rebuilt.
        putProperty("TmplSingleMemberRangeMap", null);
        putProperty("TmplCellMemberRangeMap", null);
    }

    /**
     * Collects the distinct template ids referenced by the given check records.
     */
    private Set<Long> queryTmplsByCheckRecord(Object checkRecordIds) {
            Set<Long> tmplIds = new HashSet<>();
            QueryServiceHelper.query("bcm_checkrecord",
                    "checktmpl.id",
                    new QFilter[] { new QFilter("id", "in", checkRecordIds) })
                    .forEach(e -> tmplIds.add(e.getLong("checktmpl.id")));
            return tmplIds;
        }

    /**
     * 中断对账
     */
    private void interruptContinueCheck(String orgNum, Long v) {
        isAvailable = false;
        Map<String, Set<Long>> result = new HashMap<>(16);
        result.put(orgNum, Sets.newHashSet(v));
        checkResult = CheckResult.success(result);

    }

    /**
     * Finds the process member whose number equals the catalog number, sets it on the catalog,
     * queues the catalog for saving and patches the row's processid and processnumber; if no such
     * process member exists it throws a business exception naming the catalog number.
     */
    private void initTmplCatalogProcess(DynamicObject d, Map<Long, DynamicObject> needUpdateDy) {
        Long id = d.getLong("templatecatalog.id");
        String number = d.getString("templatecatalog.number");
        DynamicObject dy = needUpdateDy.get(id);
        // Catalog already handled for an earlier row: reuse its process id without another query.
        if (dy != null) {
            d.set("processid", dy.getLong("process.id"));
            d.set("processnumber", number);
        } else {
            DynamicObject process = DimensionServiceHelper.queryMemberIdByNumber("bcm_processmembertree", model.p1, number);
            if (process != null) {
                Long processId = process.getLong("id");
                DynamicObject cat = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("bcm_checktmplcatalog"));
                DynamicObject processObj = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_processmembertree"));
                processObj.set("id", processId);
                cat.set("process", processObj);
                cat.set("process.id", processId);
                needUpdateDy.put(id, cat);
                d.set("processid", processId);
                d.set("processnumber", number);
            } else {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("请维护模板分类中的过程属性：%s", "CheckContext_1", "fi-bcm-business", new Object[0]), number));
            }
        }
    }

    /**
     * 确定查询范围
     */
    private void initScope() {
        if (!isAvailable) {
            return;
        }
        // Without templates there is nothing to scope; checkScope then marks the context
        // unavailable.
        if (checkTmplMap.isEmpty()) {
            return;
        }
        // Scene, year and period always get one-member scopes built from the parameter's numbers.
        addScope(PresetConstant.SCENE_DIM, Pair.onePair(PresetConstant.SCENE_DIM, toStringArray(param.getScene().p2)));
        addScope(PresetConstant.FY_DIM, Pair.onePair(PresetConstant.FY_DIM, toStringArray(param.getYear().p2)));
        addScope(PresetConstant.PERIOD_DIM, Pair.onePair(PresetConstant.PERIOD_DIM, toStringArray(param.getPeriod().p2)));
        // Leaf organizations get no currency scope; others use the parameter's currency number
        // when present, otherwise the organization's currency.
        if (!isCompany) {
            // 单体情况不用筛选币种
            if (param.getCurrency() != null && param.getCurrency().p2 != null) {
                //前端过来的
                addScope(PresetConstant.CURRENCY_DIM, Pair.onePair(PresetConstant.CURRENCY_DIM, toStringArray(param.getCurrency().p2)));
            } else {
                addScope(PresetConstant.CURRENCY_DIM, Pair.onePair(PresetConstant.CURRENCY_DIM, toStringArray(currencyNumber)));
            }
        }

        // 科目范围过滤，影响where语句
        Set<String> accountNumb = new HashSet<>(16);
        Set<String> ctNumb = new HashSet<>(16);
        Set<String> ruleNumb = new HashSet<>(16);
        Set<String> dataSortNumb = new HashSet<>(16);
        Set<String> auditTrailNumb = new HashSet<>(16);
        Map<String, Set<String>> userDefinedDimMap = new HashMap<>(16);

        // Leaf audit-trail members of this model whose aggregation operator is SKIP; they are kept
        // out of the audit-trail scope.
        QFBuilder qf = new QFBuilder();
        qf.add("model.id", "=", model.p1);
        qf.add("aggoprt", "=", AggOprtEnum.SKIP.getSign());
        qf.add("isleaf", "=", Boolean.TRUE);
        Set<String> skipAggoprtATNums = QueryServiceHelper
                .query("bcm_audittrialmembertree", "number,datasource", qf.toArray())
                .stream().map(e -> e.getString("number"))
                .collect(Collectors.toSet());

        // Scopes are the union over every non-diff-item entry of every template; diff-item entries
        // add nothing.
        checkTmplMap.forEach((k, v) -> v.stream().forEach(e -> e.getEntries().forEach(entry -> {
            if (!entry.isDiffitem()) {
                Optional.ofNullable(entry.getAccountNumbers()).ifPresent(p -> accountNumb.addAll(entry.getAccountNumbers()));
                Optional.ofNullable(entry.getChangetypeNumber()).ifPresent(p -> ctNumb.add(entry.getChangetypeNumber()));
                // Rule and data-sort members are collected only when the model supports those
                // dimensions, matching the scopes added below.
                if (isSpptMultRule) {
                    Optional.ofNullable(entry.getRuleNumbers()).ifPresent(p -> ruleNumb.addAll(entry.getRuleNumbers()));
                }
                if (isSpptDataSort) {
                    Optional.ofNullable(entry.getDatasortNumbers()).ifPresent(p -> dataSortNumb.addAll(entry.getDatasortNumbers()));
                }
                userDefineDims.forEach(dimNum -> initUserDefineDimScope(userDefinedDimMap, entry, dimNum));
                initAudittrailDimScope(auditTrailNumb, entry, "audittrail", skipAggoprtATNums); // 处理审计追踪维度
            }
        })));

        // The account scope is always added, even when empty, and checkScope then rejects an empty
        // scope if its dimension is one it checks.
        addScope(PresetConstant.ACCOUNT_DIM, Pair.onePair(PresetConstant.ACCOUNT_DIM, accountNumb.toArray(new String[0])));
        // 模型存在变动类型维度时才加入变动类型范围
        if (MemberReader.isExistChangeTypeDimension(model.p1)) {
            // Change-type and audit-trail scopes are added only when the model has those
            // dimensions.
            addScope(PresetConstant.CHANGETYPE_DIM, Pair.onePair(PresetConstant.CHANGETYPE_DIM, ctNumb.toArray(new String[0])));
        }
        // 模型存在审计追踪维度时才加入审计追踪范围
        if (MemberReader.isExistAuditTrailDimension(model.p1)) {
            addScope(PresetConstant.AUDITTRIAL_DIM, Pair.onePair(PresetConstant.AUDITTRIAL_DIM, auditTrailNumb.toArray(new String[0])));
        }
        // A user-defined dimension gets a key only when some entry uses it; if its member set ends
        // up empty, the scope is removed instead of being kept empty.
        userDefinedDimMap.forEach((dimNumber, membSet) -> {
            if (membSet == null || membSet.size() == 0) {
                addScope(dimNumber, null);
            } else {
                addScope(dimNumber, Pair.onePair(dimNumber, membSet.toArray(new String[0])));
            }
        });
        if (isSpptMultRule) {
            addScope(PresetConstant.RULE_DIM, Pair.onePair(PresetConstant.RULE_DIM, ruleNumb.toArray(new String[0])));
        }
        if (isSpptDataSort) {
            addScope(PresetConstant.DATASORT_DIM, Pair.onePair(PresetConstant.DATASORT_DIM, dataSortNumb.toArray(new String[0])));
        }

    }

    /**
     * 检查上下文中查询条件是否准备完毕
     */
    private void checkScope() {
        if (!isAvailable) {
            return;
        }
        Set<String> dimNames = new HashSet<>(16);
        // Any scope whose dimension is in DimTypesEnum, other than entity, MYCOMPANY and
        // intercompany, must have members. For example an empty change-type scope adds that
        // dimension's display name and leads to the exception below.
        for (Pair<String, String[]> pair : getScopes()) {
            if (null != pair && !PresetConstant.ENTITY_DIM.equals(pair.p1) && !PresetConstant.MYCOMPANY_DIM.equals(pair.p1)
                    && !PresetConstant.INTERNALCOMPANY_DIM.equals(pair.p1)
                    && DimTypesEnum.include(pair.p1) && (pair.p2 == null || pair.p2.length == 0)) {
                //单体自己的管理组织本身不需要查询id，不需要对账,内部单位成员不能为空，否则内部交易金额为0
                dimNames.add(DimTypesEnum.getDimTypesEnumByNumber(pair.p1).getName());
            }
        }
        if (dimNames.size() > 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("抵销模板中“%s维度”为空，请检查抵销模板。", "CheckContext_3", "fi-bcm-business", new Object[0]),
                            String.join(", ", dimNames)));
        }

        // Reached only after initEntityScope has run, so leafEntitySet is non-null here; an empty
        // set makes the context unavailable with only a warning.
        if (leafEntitySet.isEmpty()) {
            // 没有可对账的组织。
            isAvailable = false;
            log.warn(String.format("组织%s下没有可参与对账的明细节点，不需要对账。", this.getCheckParam().getEntity().p2));
        }

        if (checkTmplMap.isEmpty()) {
            // 没有匹配到可用的模板
            isAvailable = false;
            log.warn("没有匹配到对账模板，不需要对账。");
        }

    }

    /**
     * Has no isAvailable guard and throws when the parameter has no organization id; the
     * organization is read for the parameter's year and period.
     */
    protected void initEntity() {
        Long entityid = this.getCheckParam().getEntity().p1;
        if (entityid == null) {
            throw new KDBizException(ResManager.loadKDString("组织为空，请检查对账参数。", "CheckContext_11", "fi-bcm-business", new Object[0]));
        }
        DynamicObject dyna = OrgCurrencyServiceHelper.getOrgById(entityid, this.getCheckParam().getYear().p1,
                this.getCheckParam().getPeriod().p1);
        if (dyna != null) {
            boolean isLeaf = dyna.getBoolean("isleaf");
            // A leaf organization is treated as a single company; a leaf that is not an inner org
            // makes the context unavailable.
            setCompany(isLeaf);
            // Replaces the parameter's entity pair with the id and the database number, so later
            // readers of the parameter see the current number.
            this.getCheckParam().setEntity(Pair.onePair(entityid, dyna.getString("number")));
            this.entity = Tuple.create(dyna.getLong("id"), dyna.getString("number"), dyna.getString("longnumber"));
            if (this.getCheckParam().getCurrency() != null) {
                this.currencyNumber = this.getCheckParam().getCurrency().p2;
            } else {
                currencyNumber = dyna.getString("currency.number");// param为null从实体中获取币种
            }
            if (isLeaf && !dyna.getBoolean("isinnerorg")) {
                isAvailable = false;
            }
        }

    }

    private void initEntityVersion() {
        if (!isAvailable) {
            return;
        }
        // 根据对账时间点当天，检查生效的父节点，是否存在组织
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", model.p1);
        // Candidates are inner orgs, plus non-leaf nodes outside the HW app, excluding
        // exchange-rate nodes, within the org's subtree, at the org itself or at its ancestors.
        QFilter qFilter = new QFilter("isinnerorg", "=", Boolean.TRUE);
        // 非HW应用：组织口径为内部单位，或非明细
        if (!ConfigServiceHelper.isHwApp()) {
            qFilter.or("isleaf", "=", Boolean.FALSE);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        qfBuilder.add(getEntityVersionLongNumberQF());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
                "id,isleaf,longnumber,number,isinnerorg", qfBuilder.toArray()); // 在模型期间范围内,isleaf = true or false

        Set<String> noMerge = this.getNoMerge();

        if (!isCompany) {
            // For a non-leaf organization, first drops no-merge entries that are the organization
            // or its ancestors. For example with long number "Entity!A!B", "A" matches "!A!" and
            // "B" matches the "!B" ending, so both are dropped while a descendant "C" is kept.
            if (noMerge != null && noMerge.size() > 0) {// 需要监控抵销不合并
                noMerge.removeIf(num -> {
                    String eNum = num.startsWith("Entity!") ? num + "!" : "!" + num + "!";
                    String eNum2 = num.startsWith("Entity!") ? num : "!" + num;
                    return entity.p3.contains(eNum) || entity.p3.endsWith(eNum2);
                });//去除 明细及其非明细的父层级

                // Then removes every candidate at or below a remaining no-merge number: "C"
                // removes longnumbers containing "!C!" or ending in "!C". Entries already starting
                // with "Entity!" are matched as a long-number prefix instead.
                doc.removeIf(e -> noMerge.stream().anyMatch(num -> {
                    String eNum = num.startsWith("Entity!") ? num + "!" : "!" + num + "!";
                    String eNum2 = num.startsWith("Entity!") ? num : "!" + num;
                    return e.getString("longnumber").contains(eNum) || e.getString("longnumber").endsWith(eNum2);
                }));///去除 明细及其非明细的父层级

            }
        } else {
            //             单体：去除明细==noMerge 集合元素的next级别
            doc.removeIf(e -> e.getBoolean("isleaf") && noMerge.stream().anyMatch(num -> {
                // For a leaf organization, only leaf candidates whose long number ends with a
                // no-merge number are removed; their parents stay.
                String eNum2 = num.startsWith("Entity!") ? num : "!" + num;
                return e.getString("longnumber").endsWith(eNum2);
            }));
        }

        // The internal-company filter is skipped when the check is redone from check records.
        if (param.get("checkRecordIds") == null) {
            CheckUtil.filterInnerInternalCompany(model.p1, param.getScene().p1, param.getYear().p1,
                    param.getPeriod().p1, doc);
        }
        //获取有效的组织
        FilterOrgStructParam orgParam = new FilterOrgStructParam(model.p1, param.getScene().p1,
                param.getYear().p2, param.getPeriod().p1);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        // Keeps only candidates that are effective in the merge structure for this scene, year and
        // period.
        Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam,
                doc.stream().map(p -> p.getLong("id")).collect(Collectors.toList())); // 剔除在合并口径中断了的组织
        // Groups effective organizations by change type, passing no parent number for a leaf
        // organization.
        Map<String, Set<Long>> orgByChangeType = EntityVersioningUtil.sortOrgByChangeType(model.p2,
                this.isCompany ? null : this.entity.p2, effectiveOrgMap.keySet(), orgParam.getEffRecordDictionary());
        // 将多节点一个变更方式，取一个作为记录
        orgByChangeType.forEach((num, orgIdList) -> {
            // Only the first id of each change-type group is kept, giving one long number per
            // change type.
            if (!orgIdList.isEmpty()) {
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(model.p2, "Entity", orgIdList.iterator().next());
                sortedOrgByChangeType.put(num, Pair.onePair(orgNode.getId(), orgNode.getLongNumber()));
            }
        });
        // entityVersion对应的区间就是符合期间对应的版本的
        entityVersion = sortedOrgByChangeType.values().stream().map(e -> e.p2).collect(Collectors.toSet());
        // Shares the same set object with the field, so later pruning in initEntityScope also
        // changes the stored property.
        putProperty("entityVersion", entityVersion);
    }

    private void initEntityScope() {
        if (!isAvailable) {
            return;
        }
        unLeafEntitySet = new HashSet<>(16);
        unLeafEntityIds = new HashSet<>(16);
        QFBuilder qf3 = new QFBuilder();
        qf3.add("model", "=", model.p1);
        qf3.add("isleaf", "=", Boolean.FALSE);
        qf3.add("isexchangerate", "=", Boolean.FALSE);
        qf3.add(getLongNumberQF());
        // Non-leaf nodes under the org's long number count only when their long number is among
        // the chosen versions.
        QueryServiceHelper.query("bcm_entitymembertree", "id,number, longnumber, currency.number", qf3.toArray()).forEach(e -> {
            if (entityVersion.contains(e.getString("longnumber"))) {
                unLeafEntitySet.add(e.getString("number"));
                unLeafEntityIds.add(e.getLong("id"));
            }
        });

        // 合并口径 -》 财报对账
        srptUnLeafEntitySet = new HashSet<>(16);
        // 合并口径 -》 抵销对账
        csteUnLeafEntitySet = new HashSet<>(16);
        // Each such non-leaf node is split by merge source: CSTE goes to the elimination set, any
        // other source to the financial-report set.
        Map<String, MergeDataSourceEnum> mergeDataSourceMap = MergeControlHelper.getMergeSource(model.p1,
                this.getCheckParam().getScene().p1, this.getCheckParam().getYear().p1, this.getCheckParam().getPeriod().p1,
                unLeafEntitySet);


        mergeDataSourceMap.forEach((k, v) -> {
            if (v == MergeDataSourceEnum.CSTE) {
                csteUnLeafEntitySet.add(k);
            } else {
                srptUnLeafEntitySet.add(k);
            }
        });

        // 根据会计政策剔除的非明细
        Set<String> myCsteUnLeafEntitySetByCM028 = new HashSet<>(16);
        Set<String> myLeafEntitySet = new HashSet<>(16);
        // Copy of entityVersion, so pruning for MYCOMPANY checking leaves entityVersion itself
        // intact.
        Set<String> adjentityVersion = new HashSet<>(entityVersion);

        // 调整对账启用管理维度 并且没有根据会计政策 取内部单位
        if (!ConfigServiceHelper.getBoolParam(model.p1, "CM028") && param.getCreateTypeEnum() != null
                && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(param.getCreateTypeEnum().value)) {
            // For adjustment checks with CM028 off, removes versions lying strictly below a CSTE
            // intermediate. For example with "M" in the set, "Entity!G!M!L1" contains "!M!" and is
            // removed, while "Entity!G!M" is kept. The copy is pruned when MYCOMPANY is a system
            // dimension, otherwise entityVersion itself.
            if (isSpptMyCompany) {
                // 这里是当前组织下的 中间单位 但是由于有些组织可能不在该口径内生效，所以需要模糊匹配
                adjentityVersion.removeIf(e -> {
                    for (String csteEntity : csteUnLeafEntitySet) {
                        if (e.contains("!" + csteEntity + "!")) {
                            return true;
                        }
                    }
                    return false;
                });// 去除中间单位  等于 父节点包括中间单位 子节点排除中间单位
            } else {
                entityVersion.removeIf(e -> {
                    for (String csteEntity : csteUnLeafEntitySet) {
                        if (e.contains("!" + csteEntity + "!")) {
                            return true;
                        }
                    }
                    return false;
                });
            }

            // Keeps the CSTE intermediates for which some remaining version ends with their
            // number.
            csteUnLeafEntitySet.forEach(e -> {
                if (adjentityVersion.stream().anyMatch(v -> v.endsWith(e))) {
                    myCsteUnLeafEntitySetByCM028.add(e);
                }
            });// 主要是取内部单位的上级

            putProperty("entityVersion", entityVersion);
        } else {
            // With CM028 on, or for a check not created as an adjustment, every CSTE intermediate
            // is used.
            myCsteUnLeafEntitySetByCM028.addAll(csteUnLeafEntitySet); // CM028 建议取全量的中间单位
        }

        leafEntitySet = new HashSet<>(16);


        // A leaf organization searches inner-org leaves under the long number returned by
        // getSecondLongNumber; a non-leaf one searches under its own long number.
        if (isCompany) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", model.p1);
            qf.add("isinnerorg", "=", Boolean.TRUE);
            qf.add("isexchangerate", "=", Boolean.FALSE);
            qf.add("isleaf", "=", Boolean.TRUE);
            qf.add("isinnerorg", "=", Boolean.TRUE);
            qf.add("longnumber", "like", EntityServiceHelper.getSecondLongNumber(this.entity.p3) + "!%");
            QueryServiceHelper.query("bcm_entitymembertree", "number, longnumber, currency.number", qf.toArray()).forEach(e -> {
                // A leaf is counted for normal checking when its long number is in entityVersion,
                // and for adjustment when it is in the pruned copy.
                if (entityVersion.contains(e.getString("longnumber"))) {
                    leafEntitySet.add(e.getString("number"));
                }
                if (adjentityVersion.contains(e.getString("longnumber"))) {
                    myLeafEntitySet.add(e.getString("number"));
                }
            });
        } else {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", model.p1);
            qf.add("isinnerorg", "=", Boolean.TRUE);
            qf.add("isexchangerate", "=", Boolean.FALSE);
            qf.add("isleaf", "=", Boolean.TRUE);//明细节点
            qf.add("longnumber", "like", this.entity.p3 + "!%");
            QueryServiceHelper.query("bcm_entitymembertree", "number, longnumber, currency.number", qf.toArray()).forEach(e -> {
                if (entityVersion.contains(e.getString("longnumber"))) {
                    leafEntitySet.add(e.getString("number"));
                }
                if (adjentityVersion.contains(e.getString("longnumber"))) {
                    myLeafEntitySet.add(e.getString("number"));
                }
            });
        }

        // With MYCOMPANY enabled, adjustment covers the kept intermediates plus the pruned leaves;
        // otherwise it uses the normal leaves.
        adjEntitySet = new HashSet<>(16);
        if (isSpptMyCompany) {
            adjEntitySet.addAll(myCsteUnLeafEntitySetByCM028);
            adjEntitySet.addAll(myLeafEntitySet);
        } else {
            adjEntitySet.addAll(leafEntitySet);
        }

        // With an update parameter, only organizations named as company or MYCOMPANY in its entity
        // keys survive, and adjEntitySet is rebuilt from the filtered sets.
        if (this.getCheckParam().getCheckUpdateParam() != null) { // 只保留数据更新过的组织
            Set<String> entityParamSet = new HashSet<>(16);
            this.getCheckParam().getCheckUpdateParam().getEntityKeys().forEach(key -> {
                entityParamSet.add(key.getMycompany());
                entityParamSet.add(key.getCompany());
            });
            leafEntitySet.removeIf(e -> !entityParamSet.contains(e));
            // 启用管理组织
            if (this.isSpptMyCompany) {
                adjEntitySet.clear();
                adjEntitySet.addAll(myCsteUnLeafEntitySetByCM028);
                myLeafEntitySet.removeIf(e -> !entityParamSet.contains(e));
                adjEntitySet.addAll(myLeafEntitySet);
            } else {

                adjEntitySet.clear();
                adjEntitySet.addAll(leafEntitySet);
            }

        }
    }


    /**
     * Matches the subtree, the node itself and its ancestor long numbers, so parent nodes can be
     * selected as versions.
     */
    private QFilter getEntityVersionLongNumberQF() {
        String longNumber = getLongNumber();
        return new QFilter("longnumber", "like", longNumber + "!%")
                .or("longnumber", "=", longNumber)
                .or("longnumber", "in", EntityServiceHelper.getParentLongNumber(longNumber));
    }

    /**
     * Like the version filter but without ancestors: only the node and its subtree.
     */
    private QFilter getLongNumberQF() {
        String longNumber = getLongNumber();
        return new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber);
    }

    /**
     * A leaf organization is scoped by the long number from getSecondLongNumber instead of its
     * own.
     */
    private String getLongNumber() {
        return isCompany ? EntityServiceHelper.getSecondLongNumber(this.entity.p3) : this.entity.p3;
    }

    /**
     * Wraps a single value into a one-element array for Pair.onePair.
     */
    private String[] toStringArray(String... s) {
        return s;
    }

    @Override
    public List<String> getAllDims() {
        return allDims;
    }

    /**
     * Finds the first entry detail whose sign equals the dimension's mapped field and adds its
     * member numbers to that dimension's set; the map gets a key only when a match exists.
     */
    private void initUserDefineDimScope(Map<String, Set<String>> userDefineDimMap, CheckTmpl.Entry entry, String dimNum) {
        String field = fieldMapped.get(dimNum);
        Optional<CheckTmpl.EntryDetailWithSign> t = entry.getDims().stream().filter(e -> field.equals(e.getSign())).findFirst();
        if (t.isPresent()) {
            CheckTmpl.EntryDetailWithSign detailWithSign = t.get();
            Set<String> dimSet = userDefineDimMap.computeIfAbsent(dimNum, k -> new HashSet<>(16));
            dimSet.addAll(detailWithSign.getNumberSet());
        }
    }

    /**
     * 处理审计追踪维度
     */
    private void initAudittrailDimScope(Set<String> dimSet, CheckTmpl.Entry entry, String dimNum, Set<String> skipAggoprtATNums) {
        // Matches the literal sign "audittrail" and copies the member set before removing
        // EntityInputTraDif and SKIP members, so the template's own set is left untouched.
        Optional<CheckTmpl.EntryDetailWithSign> t = entry.getDims().stream().filter(e -> dimNum.equals(e.getSign())).findFirst();
        if (t.isPresent()) {
            CheckTmpl.EntryDetailWithSign detailWithSign = t.get();
            //排除分录录入调整新增的审计追踪，不参与对账
            Set<String> numberSet = new HashSet<>(detailWithSign.getNumberSet());
            numberSet.removeIf(e -> "EntityInputTraDif".equals(e) || skipAggoprtATNums.contains(e));
            dimSet.addAll(numberSet);
        }

    }

    @Override
    public List<String> getUserDefineDims() {
        return userDefineDims;
    }

    @Override
    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    @Override
    public CheckParam getCheckParam() {
        return param;
    }

    @Override
    public Map<String, String> getUserDefineNumberMap() {
        return userDefineNumberMap;
    }

    @Override
    public Map<String, String> getFieldMapped() {
        return fieldMapped;
    }

    @Override
    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean isCompany) {
        this.isCompany = isCompany;
    }

    @Override
    public Map<EntityKey, Pair<Long, String>> getParentMap() {
        return parentMap;
    }

    @Override
    public void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap) {
        this.parentMap = parentMap;
    }

    @Override
    public Map<String, List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }

    @Override
    public Map<String, Long> getAllDimNumberIdMapped() {
        return allDimNumberIdMapped;
    }

    @Override
    public Map<Long, String> getAllDimIdNumberMapped() {
        return allDimIdNumberMapped;
    }

    @Override
    public Map<String, String> getEntCurrencyMapped() {
        return entCurrencyMapped;
    }

    @Override
    public void setEntCurrencyMapped(Map<String, String> entCurrencyMapped) {
        this.entCurrencyMapped = entCurrencyMapped;
    }

    @Override
    public boolean isSpptMultRule() {
        return isSpptMultRule;
    }

    @Override
    public boolean isSpptDataSort() {
        return isSpptDataSort;
    }

    @Override
    public boolean isSpptMyCompany() {
        return isSpptMyCompany;
    }

    /**
     * 设置监控模型属性,数据锁表
     */
    @Override
    public void setNeedMonitorDataStatus(boolean b) {
        isNeedMonitorDataStatus = b;
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        return isNeedMonitorDataStatus;
    }

    @Override
    public Set<String> getLeafEntitySet() {
        return leafEntitySet;
    }

    @Override
    public Set<String> getUnLeafEntitySet() {
        return unLeafEntitySet;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public CheckResult getCheckResult() {
        return checkResult;
    }

    @Override
    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }

    @Override
    public <T> void putProperty(String key, T v) {
        properties.put(key, v);
    }

    /**
     * Unchecked cast: a type mismatch only shows where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public String getCurrencyNumber() {
        return currencyNumber;
    }

    @Override
    public boolean isIncludeADJ() {
        return isIncludeADJ;
    }

    @Override
    public Set<String> getAdjEntitySet() {
        return adjEntitySet;
    }

    @Override
    public Set<String> getNoMerge() {
        // Set by initNoMerges; initEntityVersion removes entries from this same stored set.
        return this.<Set<String>>getProperty("noMerge");
    }

    @Override
    public boolean isBatchDiff() {
        return this.getCheckRecordIds() != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Long> getCheckRecordIds() {
        return (Set<Long>) this.getCheckParam().get("checkRecordIds");
    }

    @Override
    public Set<String> getSrptUnLeafEntitySet() {
        return srptUnLeafEntitySet;
    }



    @Override
    public Set<String> getCsteUnLeafEntitySet() {
        return csteUnLeafEntitySet;
    }

    @Override
    public Set<Long> getUnLeafEntityIds() {
        return unLeafEntityIds;
    }


    @Override
    public int getBatchSize() {
        return this.batchSize;
    }

    @Override
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        return sortedOrgByChangeType;
    }

    public List<String> getSelectDimKeys() {
        return selectDimKeys;
    }

    public CheckParam getParam() {
        return param;
    }


    public Set<String> getEntityVersion() {
        return entityVersion;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setCheckTmplMap(Map<String, List<CheckTmpl>> checkTmplMap) {
        this.checkTmplMap = checkTmplMap;
    }

    /**
     * Value checked in initModel to lie in 1..10000, otherwise 1000.
     */
    @Override
    public int getCheckJNGroupSize() {

        return checkJNGroupSize;
    }
}
