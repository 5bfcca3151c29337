/*
 * Converts currency data through user-defined conversion formulas for one organisation, year,
 * period and scenario. afterConvert loads the model's active formulas, keeps those that fit the
 * scenario, the conversion period and the current organisation, and groups them by execution
 * order. Each group is run in ascending order. A run resets the shared state (saveValPairs,
 * equations, udfs), collects each dimension's scope into udfsDimNums, clears the target data in
 * that scope, runs the base conversion and saves the results to the cube. The overridden hooks
 * narrow queries to those scopes. genEquation picks the first formula of the group whose dimension
 * entries match the row recorded by getDimParams, then rewrites its text into an equation.
 * getConvertRateNumber separately reports which rate a matching formula uses.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngineProxy;
import kd.fi.bcm.business.convert.ctx.CvtDataProvider;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.cvt.CvtFormula;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * udfs, udfsDimNums and dimAndMemb change as groups and rows are processed. membNum2Ids and
 * accountNum2Type keep their entries for the whole life of the instance and are not cleared in
 * this class.
 */
public class UserDefinedFormulaConvertor extends AbstractConvertor {

    /**
     * Returned by getConvertRateNumber when the matching formula uses a conversion factor but
     * names no rate number.
     */
    public static final String ONLY_HAS_CVT_NUMBER = "hasCvtNumber";
    /*
     * 收集所有满足条件的，参数：维度及其范围
     */
    private Map<String, Set<String>> udfsDimNums = new HashMap<>(16);
    /*
     * 缓存成员：number,ID@longnumber
     */
    private Map<String, Map<String, String>> membNum2Ids = new HashMap<>(16);
    /*
     * 缓存权益科目
     */
    private Map<String, String> accountNum2Type = new HashMap<>(16);
    /*
     * 满足条件的转换公式
     */
    private List<DynamicObject> udfs = new ArrayList<>(10);
    /*
     * 缓存:维度-成员
     */
    protected Map<String /** 维度 **/, String /** 成员 **/> dimAndMemb = new HashMap<>(16);

    public UserDefinedFormulaConvertor(ICvtContext ctx) {
        super(ctx);
    }

    /**
     * Loads every field of the model's formulas with status 1, then filters them in memory by
     * scenario and by effective year and period.
     */
    private List<DynamicObject> getUdfs() {
        QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
        qf.add("status", "=", "1");
        //获取所有的自定义公式
        DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
                String.join(",", (EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet())),
                qf.toArray());
        //将满足条件的筛选出来
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(_ctx.getModelVo().id);
        // Copied into an ArrayList because removeIf needs a list that can shrink.
        List<DynamicObject> list = new ArrayList<>(20);
        Collections.addAll(list, udfstmp);
        list.removeIf(udf -> {
            DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
            // A formula with no scenario is kept for any scenario. One bound to another scenario
            // is dropped, and so is one whose effective entries do not apply to the conversion
            // year and period.
            if ((udf.getDynamicObject("scenario") != null
                    && udf.getDynamicObject("scenario").getLong("id") != _ctx.getScenarioVo().id.longValue())
                    || !(ConvertDifferenceHandle.isApply(_ctx.getCvtYearVo().id, _ctx.getCvtPeriodVo().id, effectives, yearIdsList))) {
                return true;
            }
            return false;
        });
        return list;
    }

    /*
     * 处理顺序相同的，按顺序分组,可处理多个币种
     */
    private Map<Integer, List<DynamicObject>> getUserDefinedFormulasGroup() {
        // The result is null when no formula applies to the current organisation. Otherwise it is
        // a TreeMap keyed by executionorder, and getConvertRateNumber relies on that type when it
        // casts.
        List<DynamicObject> udfs = getUdfs();
        //获取公式中引用的组织
        Map<String, DynamicObject> orgs = getOrgs(udfs);
        /*
         *  过滤：去除与当前组织无关的公式
         */
        List<DynamicObject> udfsClone = new ArrayList<>(10);
        udfsClone.addAll(udfs);
        // A formula is dropped only when it has at least one Entity entry and no Entity entry's
        // range contains the real organisation number. Formulas with no Entity entry pass.
        // Example: entries Entity A (self) and Entity B (with children), with the current
        // organisation under B: A fails, B matches, and the formula is kept.
        udfsClone.removeIf(udf -> {
            boolean existOrg = false;
            //获取维度分录
            DynamicObjectCollection entryentity = udf.getDynamicObjectCollection("entryentity");
            for (DynamicObject member : entryentity) {
                if (member.getString("dimensionnum").equals(PresetConstant.ENTITY_DIM)) {
                    existOrg = true;
                    DynamicObject custom = member.getDynamicObject("propertyvalue");
                    boolean isCustom = custom != null;
                    DynamicObject org = orgs.get(member.getString("membernum"));
                    // An entry whose member is neither custom nor among the non-shared
                    // organisations loaded by getOrgs adds nothing. If that is the only Entity
                    // entry, the formula is dropped.
                    if (isCustom || org != null) {
                        Long id = isCustom ? custom.getLong("id") : org.getLong("id");
                        String longnumber = isCustom ? custom.getString("longnumber") : org.getString("longnumber");
                        Set<String> temp = new HashSet<>(16);
                        // MembRangeItem expands the member and its bound into the matching
                        // members, and each number is collected into temp.
                        new MembRangeItem("bcm_entitymembertree", id,
                                longnumber, member.getString("membernum"),
                                RangeEnum.getRangeByVal(member.getInt("membbound")),
                                isCustom, _ctx.getModelVo().id).matchItems(c -> temp.add(c.number));
                        if (temp.contains(_ctx.getRealOrgNum())) {
                            return false;
                        }
                    }
                }
            }
            return existOrg;
        });
        if (udfsClone.isEmpty()) {
            return null;
        }

        // Only rights-type accounts are loaded. rightsHandle uses just the presence of an account
        // number as a key, so the stored type value is never read here.
        Collection<DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "number, accounttype",
                new QFBuilder("model", "=", _ctx.getModelVo().id).add("accounttype", "=", AccountTypeEnum.RIGHTS.index).toArray()).values();
        accounts.forEach(a -> accountNum2Type.put(a.getString("number"), a.getString("accounttype")));
        //以顺序号为分组
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        for (DynamicObject dy : udfsClone) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
            list.add(dy);
        }
        return seqGroup;
    }

    //仅实体维度过滤组织就可以
    private Map<String, DynamicObject> getOrgs(Collection<DynamicObject> udfs) {
        // Gathers the Entity member numbers used across all formulas and loads them in one query,
        // skipping shared-storage members. A number with only shared storage is therefore absent
        // from the returned map.
        Set<String> orgNums = new HashSet<>(16);
        udfs.forEach(udf -> udf.getDynamicObjectCollection("entryentity").forEach(e -> {
            String dim = e.getString("dimensionnum");
            if (dim.equals(PresetConstant.ENTITY_DIM) && e.get("membernum") != null) {
                orgNums.add(e.getString("membernum"));
            }
        }));

        Map<String, DynamicObject> orgs = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number, longnumber",
                new QFBuilder("model", "=", _ctx.getModelVo().id)
                        .add("storagetype", "!=", StorageTypeEnum.SHARE.index)
                        .add("number", "in", orgNums).toArray())
                .values().forEach(org -> orgs.put(org.getString("number"), org));

        return orgs;
    }

    /**
     * A null or empty collection leaves udfsDimNums untouched, so the previous group's scopes
     * would remain in place.
     */
    private void initBizData(Collection<DynamicObject> udfs) {
        if (udfs == null || udfs.size() == 0) {
            return;
        }

        // Cleared because the field persists between groups. Without this, one group's dimension
        // scopes would leak into the next group's filters.
        this.udfsDimNums.clear();
        udfs.forEach(u -> {
            DynamicObjectCollection entry = u.getDynamicObjectCollection("entryentity");
            // Each entry is encoded as "isCustom|member|bound". For example, a plain member A001
            // gives "false|A001|<bound>", and a custom entry gives
            // "true|<id>@<longnumber>|<bound>". getDimNumbers splits this format back on "|".
            Map<String, Set<String>> udfsDimNumsForRemove = new HashMap<>();
            for (DynamicObject dy : entry) {
                String dimNum = dy.getString("dimensionnum");
                String memberNum = dy.getString("membernum");
                DynamicObject custom = dy.getDynamicObject("propertyvalue");
                boolean isCustom = custom != null;
                int membBound = dy.getInt("membbound");

                Set<String> dimMembSet = this.udfsDimNums.computeIfAbsent(dimNum, k -> new HashSet<>());
                dimMembSet.add(isCustom + "|" + (isCustom ? (custom.getLong("id") + "@" + custom.getString("longnumber")) : memberNum) + "|" + membBound);

                // The per-formula copy lets clearCvtData clear each formula's own scope. The
                // group-wide udfsDimNums holds the union used for query filtering.
                Set<String> dimMembSetForRemove = udfsDimNumsForRemove.computeIfAbsent(dimNum, k -> new HashSet<>());
                dimMembSetForRemove.add(isCustom + "|" + (isCustom ? (custom.getLong("id") + "@" + custom.getString("longnumber")) : memberNum) + "|" + membBound);
            }
            //转换前先依据使用范围清除原cvt币种原始表数据
            clearCvtData(udfsDimNumsForRemove);
        });
    }

    /**
     * 使用友好期间(FY,P)的时候使用
     */
    private String getYearAndPeriod(String formula, ICvtContext ctx) {
        // Two characters are cut from the start and one from the end of the call text before its
        // parameters are split on commas.
        String exp = formula.substring(2, formula.length() - 1);
        // Only parameters containing a dot are examined. The first character of the dimension part
        // and the last character of the member part are dropped, which strips the quotes of a
        // parameter such as "FY.LastYear" and leaves FY and LastYear.
        String[] splitArr = exp.split(",");
        String syear = "", speriod = "", sourceyear = "", sourcesperiod = "";
        for (String s : splitArr) {
            if (s.contains(".")) {
                String[] temp = VDmFormula.splitDimAndMemb(s);
                String left = temp[0].substring(1), right = temp[1].substring(0, temp[1].length() - 1);
                if ("FY".equals(left)) {
                    syear = right;
                    sourceyear = s;
                } else if ("P".equals(left)) {
                    speriod = right;
                    sourcesperiod = s;
                }
            }
        }
        // A relative year is resolved against the conversion year. If trans2SpecificFy gives
        // nothing, the relative text is kept. A call without an FY parameter takes the conversion
        // year.
        if (StringUtils.isNotEmpty(syear)) {
            Optional<String> p = PeriodUtils.trans2SpecificFy(ctx.getModelVo().number, ctx.getCvtYearVo().number, syear);
            if (p.isPresent()) {
                syear = p.get();
            }
        } else {
            syear = ctx.getCvtYearVo().number;
        }

        if (StringUtils.isNotEmpty(speriod)) {
            // LastPeriod may cross into the previous year, so both year and period come from
            // getLastPeriodIncludeYear. CurrentPeriod uses the context's prePeriod. Any other
            // period text is written back unchanged.
            if ("LastPeriod".equals(speriod)) {
                String[] a = PeriodUtils.getLastPeriodIncludeYear(ctx.getModelVo().number, syear, ctx.getCvtPeriodVo().number, true);
                syear = a[0];
                speriod = a[1];
            } else if ("CurrentPeriod".equals(speriod)) {
                speriod = ctx.getPrePeriod();
            }
        }
        // With no FY parameter, the year is added before every closing parenthesis in the call
        // text, because String.replace changes all occurrences.
        if (StringUtils.isNotEmpty(syear)) {
            if (StringUtils.isEmpty(sourceyear)) {
                formula = formula.replace(")", ",\"FY." + syear + "\")");
            } else {
                formula = formula.replace(sourceyear, "\"FY." + syear + "\"");
            }
        }
        // When no P parameter exists, speriod stays empty and this replacement is skipped.
        if (StringUtils.isNotEmpty(speriod)) {
            formula = formula.replace(sourcesperiod, "\"P." + speriod + "\"");
        }
        return formula;
    }

    /*
     * 特征：币种-非本位币、审计追踪维度-未进行设置、
     * 操作：依据使用范围清除原cvt币种原始表数据
     */
    private void clearCvtData(Map<String, Set<String>> udfsDimNumsForRemove) {
        // Clearing happens only when translating to another currency. With equal currencies, the
        // formula writes onto the source data itself.
        if (_ctx.getSrcCurrencyVo().number.equals(_ctx.getCvtCurrencyVo().number)) {
            return;
        }
        // 审计追踪是否设置了转换翻译
        boolean isSettingConvertAuditTrial = StringUtils.isNotEmpty(_ctx.getConvertAudittrial());
        // Builds a script that sets the scenario cell to null in the T2 source. The fixed scopes
        // are the target currency, the conversion organisation, year, period and process.
        RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
        run.setSourceEnum(OlapSourceEnum.T2);
        run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number));
        run.appendEqualSign();
        run.appendStr("null");
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
        run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        // Process Rpt is cleared under IRpt, and every other process is used as is.
        run.addDimensionScope(PresetConstant.PROCESS_DIM, Objects.equals(_ctx.getProcess(), "Rpt") ? "IRpt" : _ctx.getProcess());
        // 所有维度的清除范围取并集
        for (Map.Entry<String, Set<String>> entry : udfsDimNumsForRemove.entrySet()) {
            String dimNum = entry.getKey();
            // Entity and Scenario are fixed above. AuditTrail is left unrestricted when the
            // context has a non-empty audit-trail conversion setting.
            if ((isSettingConvertAuditTrial && PresetConstant.AUDITTRIAL_DIM.equals(dimNum)) ||
                    dimNum.equals(PresetConstant.ENTITY_DIM) ||
                    dimNum.equals(PresetConstant.SCENE_DIM)) {
                continue;
            }
            Set<String> boundSet = entry.getValue();
            // Every encoded entry of the dimension is expanded to concrete member numbers, and the
            // union becomes that dimension's clear scope.
            run.addDimensionScope(dimNum, getDimNumbers(boundSet, dimNum).toArray(new String[0]));
        }
        run.runScript();
    }

    /*
     * 作用：获取成员范围内的成员
     * 缓存维度成员ID以及成员范围LongNumber
     * 同一成员范围不会重复计算
     * @param dimNum 维度编码
     * @param memberInfo 成员信息：number或是ID@longnumber
     * @param membBound 范围界定
     * @param isCustom 是否自定义
     */
    private Set<String> getMembersNum(String dimNum, String memberInfo, int membBound, boolean isCustom) {
        // A plain member number is resolved once to "id@longnumber" and cached per dimension in
        // membNum2Ids. A custom entry already arrives in that form. A number not found in the
        // model yields an empty set and is not cached, so the lookup repeats on the next call.
        Map<String, String> membs = membNum2Ids.computeIfAbsent(dimNum, k -> new HashMap<>(16));
        String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
        Long modelId = _ctx.getModelVo().id;
        String modelNum = MemberReader.findModelNumberById(modelId);
        String memstr = null;
        if (isCustom) {
            memstr = memberInfo;
        } else {
            memstr = membs.get(memberInfo);
            if (memstr == null) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, memberInfo);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    memstr = node.getId() + "@" + node.getLongNumber();
                    membs.put(memberInfo, memstr);
                }
            }
        }
        Set<String> numberSet = new HashSet<>(16);
        if (memstr != null) {
            String[] split = memstr.split("@");
            // The expanded range is shared through the global cache under
            // "userdefinedformula|<id>|<bound>". The same member and bound therefore expand only
            // once.
            String membRangeKey = "userdefinedformula|" + split[0] + "|" + membBound;
            numberSet = (Set<String>) GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
                Set<String> temp = new HashSet<>(16);
                // For a custom entry, no member number is passed, and the range is built from the
                // id and longnumber alone.
                new MembRangeItem(entityNum, Long.valueOf(split[0]), split[1], isCustom ? null : memberInfo,
                        RangeEnum.getRangeByVal(membBound), isCustom, _ctx.getModelVo().id)
                        .matchItems(c -> temp.add(c.number));
                return temp;
            });
        }
        return numberSet;
    }

    @Override
    public Set<String> doConvert() {
        // 不处理单个公式转换
        return errorMsgs;
    }

    @Override
    protected String[] handleAcctFilter(String... membs) {
        // 科目按公式使用范围过滤
        String[] accountNums = getDimFilter(PresetConstant.ACCOUNT_DIM);
        return super.handleAcctFilter(accountNums);
    }

    @Override
    protected boolean isGenerateLogic() {
        return true;
    }

    @Override
    protected void userdefinedAcctFilter(QFBuilder qf) {
        // Restricts account lookups to leaf accounts.
        qf.add("isleaf", "=", "1");
    }
    @Override
    protected String[] getExchangeTypeFilter() {
        // Null when no formula in the current group restricts ChangeType.
        return getDimFilter(PresetConstant.CHANGETYPE_DIM);
    }

    @Override
    protected void handleUserDefinedFilter(SQLBuilder sql) {
        // Every remaining restricted dimension gets its filter replaced by the expanded member
        // union of the current group.
        udfsDimNums.forEach((dimNumber, boundSet) -> {
            if (PresetConstant.ENTITY_DIM.equals(dimNumber) //组织不处理
                    || PresetConstant.SCENE_DIM.equals(dimNumber)  // 管理场景不处理
                    || PresetConstant.FY_DIM.equals(dimNumber)      // 年度不处理
                    || PresetConstant.PERIOD_DIM.equals(dimNumber)  // 时间不处理
                    || PresetConstant.CURRENCY_DIM.equals(dimNumber) //币种不需要处理
                    || PresetConstant.ACCOUNT_DIM.equals(dimNumber) // 科目在 handleAcctFilter 中过滤
                    || PresetConstant.CHANGETYPE_DIM.equals(dimNumber) // 变动类型在 getExchangeTypeFilter 中过滤
                    // 审计追踪维度在设置了转换翻译时候不过滤
                    || (PresetConstant.AUDITTRIAL_DIM.equals(dimNumber) && _ctx.getConvertAudittrial() != null)
                    || PresetConstant.PROCESS_DIM.equals(dimNumber) // 过程维度不处理
            ) {
                return;
            }
            String[] dimFilter = getDimFilter(dimNumber);
            if (dimFilter != null) {
                sql.replaceOrAddFilter(dimNumber, dimFilter);
            }
        });
    }

    //获取当前维度实际范围
    private String[] getDimFilter(String dimNumber) {
        // Null means the dimension is unrestricted. An empty array means it is restricted but its
        // ranges resolved to no members.
        Set<String> boundSet = udfsDimNums.get(dimNumber);
        if (boundSet != null) {
            return getDimNumbers(boundSet, dimNumber).toArray(new String[0]);
        }
        return null;
    }

    // 获取实际成员编码（经范围算）
    private Set<String> getDimNumbers(Set<String> boundSet, String dimNumber) {
        Set<String> members = new HashSet<>();
        for (String bound : boundSet) {
            String[] split = bound.split("\\|");
            boolean isCustom = Boolean.parseBoolean(split[0]);
            //自定义->自定义--------------普通成员->自己
            if (!isCustom && Integer.parseInt(split[2]) == RangeEnum.VALUE_10.getValue()) {
                members.add(split[1]);
            } else {
                Set<String> membersNum = this.getMembersNum(dimNumber, split[1], Integer.parseInt(split[2]), isCustom);
                members.addAll(membersNum);
            }
        }
        return members;
    }

    @Override
    protected CalculateEngineProxy getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula, Recorder<Boolean> recorder) {
        // The calculation context is scoped to the conversion organisation, year, period, scenario
        // and target currency, plus the process.
        ICalContext calctx = new CalContext(_ctx.getModelVo().number, _ctx.getCvtOrgVo().number,
                _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, _ctx.getScenarioVo().number, _ctx.getCvtCurrencyVo().number);
        calctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), _ctx.getProcess());
        CalculateService calculateService = new CalculateService(calctx);
        // Formula data references are resolved by CvtDataProvider from kvMap and the recorders.
        // The currency column index from the result metadata is passed to it.
        calculateService.get_ctx().setExternalDataProvider(new CvtDataProvider(_ctx, kvMap, crrFormula, recorder, _metadata.getColIndex(PresetConstant.CURRENCY_DIM)));
        // The proxy sends each expression to singleCalculate of this one service, so all
        // expressions share its context and data provider.
        return new CalculateEngineProxy(calculateService) {
            @Override
            public Object calculate(String express) {
                return calculateService.singleCalculate(express);
            }
        };
    }

    @Override
    protected String[] getDimParams(Row row) {
        // Besides the base parameters, this records the row's member for each selected dimension
        // into dimAndMemb, with Entity replaced by the real organisation number. genEquation reads
        // these values, so it sees the row of the latest getDimParams call. Keys are overwritten
        // row by row and never removed.
        String[] data = super.getDimParams(row);

        // 记录当前行维度与成员
        String[] selectDimKes = _ctx.getSelectDimKes();
        String[] keys = new String[selectDimKes.length];
        int size = selectDimKes.length;
        for (int i = 0; i < size; i++) {
            if ("Entity".equals(selectDimKes[i])) {
                keys[i] = _ctx.getRealOrgNum();
            } else {
                keys[i] = row.getString(selectDimKes[i]);
            }
            dimAndMemb.put(selectDimKes[i], keys[i]);
        }
        return data;
    }

    @Override
    protected CvtEquation genEquation(String[] params) {
        String srcCurrencyNum = _ctx.getSrcCurrencyVo().number;
        String accountNum = dimAndMemb.get(PresetConstant.ACCOUNT_DIM);
        String changeTypeNum = dimAndMemb.get(PresetConstant.CHANGETYPE_DIM);

        // The formulas are checked in the current group's list order, and the first whose entries
        // all match the row decides the equation. If none matches, null is returned.
        for (DynamicObject dy : udfs) {
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            // 公式中每个维度 必须只适用于当前数据行
            boolean isOK = isInScopeForUserDefinedFormula(entry, dimAndMemb);
            if (!isOK) {
                continue;
            }
            String formula = dy.getString("cvtformulaechoed");
            CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.CurrInputCvtAmount, params);
            // A blank echoed formula yields an equation with only the left side.
            if (StringUtils.isBlank(formula)) {
                return new CvtEquation(leftEquation, null);
            }
            // The C.EC currency placeholder becomes the source currency, and an Inv call with an
            // empty first argument gets the conversion organisation.
            formula = formula.replace("\"C.EC\"", "\"C." + srcCurrencyNum + "\"");
            formula = formula.replace("Inv(\"\"", "Inv(\"" + _ctx.getCvtOrgVo().number + "\"");
            /* 历史遗留问题逻辑处理start*/
            formula = rightsHandle(accountNum, changeTypeNum, formula);
            /* 历史遗留问题逻辑处理end*/
            // 替换友好期间为具体年期，并收集转换因子
            CvtFactorExpress rightEquation = handleFormula(formula, params);
            return new CvtEquation(leftEquation, rightEquation);
        }
        return null;
    }

    /**
     * Works in two passes. First, each V call that uses a relative year or period is rewritten by
     * getYearAndPeriod and replaced once in the text. Second, the CVT calls are read from the
     * untouched input, and each recognised factor is appended to the expression.
     */
    private CvtFactorExpress handleFormula(String orginFormula, String[] params) {

        String result = orginFormula;
        //判断是否需要替换
        List<IFormula> formulas = ChkFormulaServiceHelper.getIFormulaList(orginFormula, VFormula.getVName());
        if (formulas != null && formulas.size() > 0) {
            for (Iterator<IFormula> iterator = formulas.iterator(); iterator.hasNext(); ) {
                String curFormula = iterator.next().toString();
                if (curFormula.contains("\"P.CurrentPeriod\"") || curFormula.contains("\"P.LastPeriod\"")
                        || curFormula.contains("\"FY.LastYear\"") || curFormula.contains("\"FY.CurrentYear\"")) {
                    String replacedformula = getYearAndPeriod(curFormula, _ctx);
                    // Pattern.LITERAL keeps quotes and parentheses in the call text from being
                    // read as regex syntax. replaceFirst handles repeated identical calls one per
                    // list item.
                    result = Pattern.compile(curFormula, Pattern.LITERAL).matcher(result).replaceFirst(replacedformula);
                }
            }
        }

        formulas = ChkFormulaServiceHelper.getIFormulaList(orginFormula, CvtFormula.getCVTName());
        CvtFactorExpress rightEquation = new CvtFactorExpress(result);
        if (formulas != null && formulas.size() > 0) {
            for (Iterator<IFormula> iterator = formulas.iterator(); iterator.hasNext(); ) {
                IFormula curFormula = iterator.next();
                // The factor name is the part after "@" in the first parameter. A parameter
                // without "@" would throw ArrayIndexOutOfBoundsException. Names unknown to
                // CvtFactorEnum are skipped.
                String[] number = curFormula.getParamList().get(0).toString().split("@");
                String englishName = number[1];
                CvtFactorEnum cvt = CvtFactorEnum.getCvtFactorEnumByName(englishName);
                if (cvt != null) {
                    rightEquation.appendOnlyFactor(CvtFactorFactory.instance(cvt, params));
                }
            }
        }

        return rightEquation;
    }

    /**
     * 公式中每个维度 必须只适用于当前数据行
     *
     * @param dimEntry 公式维度
     * @return 校验结果
     */
    public boolean isInScopeForUserDefinedFormula(DynamicObjectCollection dimEntry, Map<String, String> dimAndMembMap) {
        // Each dimension must match at least one of its entries. A failing entry is tolerated only
        // when the next entry in id order has the same dimension. Once a dimension matches, its
        // later entries are skipped. Example: entries Account A, Account B, ChangeType X with a
        // row of Account B and ChangeType X: A fails, but B follows and matches, and X matches, so
        // the result is true. A row with Account C fails at B. An empty entry list returns true.
        boolean isOK = true;
        Set<String> checked = new HashSet<>(16);
        // 设置审计追踪的无需检查
        if (_ctx.getConvertAudittrial() != null) {
            checked.add("AuditTrail");
        }
        int size = dimEntry.size();
        // Cloned so that sorting by id does not reorder the formula's own entry collection.
        List<DynamicObject> entry = (List<DynamicObject>) dimEntry.clone();
        entry.sort((o1, o2) -> {
            if (o1.getLong("id") > o2.getLong("id")) {
                return 1;
            }
            return -1;
        });
        for (int i = 0; i < size; i++) {
            DynamicObject e = entry.get(i);
            String dimNum = e.getString("dimensionnum");
            // 同一个维度出现多次：只要被检过一次即通过校验
            if (checked.contains(dimNum)) {
                continue;
            }
            DynamicObject custom = e.getDynamicObject("propertyvalue");
            boolean isCustom = custom != null;
            // 当前行的维度-成员
            String enterMemb = dimAndMembMap.get(dimNum);
            //非自定义且范围为本身：直接比较编码
            if (!isCustom && e.getInt("membbound") == RangeEnum.VALUE_10.getValue()) {
                if (e.getString("membernum").equals(enterMemb)) {
                    checked.add(dimNum);
                }
                // 最后一行，可构成与或
                else if (i == size - 1) {
                    isOK = false;
                    break;
                } else {
                    // 检查当前行是否还有相同维度，它同样可以构成与或
                    if (i < size - 1) {
                        // Entries of one dimension count as alternatives only while they are
                        // adjacent in id order. A different dimension in between ends the
                        // alternatives.
                        if (!entry.get(i + 1).getString("dimensionnum").equals(dimNum)) {
                            isOK = false;
                            break;
                        }
                    }

                }
            } else {
                Set<String> membersNum = this.getMembersNum(dimNum,
                        isCustom ? (custom.getLong("id") + "@" + custom.getString("longnumber")) : e.getString("membernum"),
                        e.getInt("membbound"), isCustom);
                if (membersNum.contains(enterMemb)) {
                    checked.add(dimNum);
                }
                // 最后一行，可构成与或
                else if (i == size - 1) {
                    isOK = false;
                    break;
                } else {
                    // 检查当前行是否还有相同维度，它同样可以构成与或
                    if (i < size - 1) {
                        if (!entry.get(i + 1).getString("dimensionnum").equals(dimNum)) {
                            isOK = false;
                            break;
                        }
                    }

                }

            }

        }
        return isOK;
    }

    public String getConvertRateNumber(Map<Integer, List<DynamicObject>> udfsGroup) {
        Collection<Pair<String, String[]>> scopes = _ctx.getScopes();
        // The row is taken from the context scopes, using the first member of each dimension.
        Map<String, String> dimAndMembMap = new HashMap<>(scopes.size());
        for (Pair<String, String[]> pair : scopes) {
            dimAndMembMap.put(pair.p1, pair.p2[0]);
        }
        String rateNumber = null;
        if (udfsGroup == null || udfsGroup.isEmpty()) {
            return null;
        }
        // Groups are checked from the highest executionorder down. The cast needs the TreeMap
        // built by getUserDefinedFormulasGroup.
        NavigableMap<Integer, List<DynamicObject>> descendingMap = ((TreeMap<Integer, List<DynamicObject>>) udfsGroup).descendingMap();
        for (List<DynamicObject> udfs : descendingMap.values()) {
            for (DynamicObject dy : udfs) {
                //获取维度分录
                DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
                boolean isOK = isInScopeForUserDefinedFormula(entry, dimAndMembMap);
                if (isOK) {
                    // The first matching formula decides. A blank formula gives null, a rate token
                    // gives that rate, and a factor token gives ONLY_HAS_CVT_NUMBER. A formula
                    // with neither lets the search go on to the next formula.
                    String formula = dy.getString("convertformula");
                    if (StringUtils.isBlank(formula)) {
                        return null;
                    }
                    String[] split = splitFormula(formula);
                    //如果包含汇率直接返回
                    for (String item : split) {
                        if (!StringUtils.isBlank(item) && SysMembConstant.rateNumbers.contains(item)) {
                            rateNumber = item;
                            return rateNumber;
                        }
                    }

                    //包含转换因子但没有包含汇率的情况
                    for (String item : split) {
                        if (!StringUtils.isBlank(item) && ifContains(item)) {
                            return ONLY_HAS_CVT_NUMBER;
                        }
                    }

                }
            }
        }
        return null;
    }

    private boolean ifContains(String item) {
        //getCurrentUsage 方法返回的是可能包含出来的转换因子信息
        List<CvtFactorEnum4Edit> currentUsage = CvtFactorEnum4Edit.getCurrentUsage();
        for (CvtFactorEnum4Edit cvtFactorEnum4Edit : currentUsage) {
            String number = cvtFactorEnum4Edit.getNumber();
            if (number.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public String[] splitFormula(String formula) {
        // Operators become "!" and parentheses are removed before splitting. For example,
        // "A*B+(C-D)" gives A, B, C and D. Because "=" is replaced before ">=", a comparison
        // leaves empty tokens, which callers skip as blank. Function calls keep their name joined
        // to their quoted arguments.
        return formula.replaceAll("\\+", "!").replaceAll("\\-", "!").replaceAll("\\*", "!")
                .replaceAll("\\/", "!").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("=", "!")
                .replaceAll(">", "!").replaceAll(">=", "!").replaceAll("<", "!").replaceAll("<=", "!")
                .replaceAll("<>", "!").split("!");
    }

    private String rightsHandle(String accountNum, String changeTypeNum, String formula) {
        // Rewrites only for rights accounts of the model. Other accounts get the formula back
        // unchanged.
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
        if (accountNum2Type.containsKey(accountNum)) {
            //权益科目：将 PeriodSumAmount 替换为本期发生额
            //先用临时占位符保护已有的完整因子名，防止被误替换，后续统一换回
            formula = formula.replace("CurrPeriodSumAmount", "temp1");
            // Longer names containing "EndPeriodSumAmount" are parked before it, so only bare
            // occurrences of the names are affected.
            formula = formula.replace("PrePeriodSumAmount", "temp2");
            formula = formula.replace("beginPeriodSumAmount", "temp3");
            formula = formula.replace("PreEndPeriodSumAmount", "temp4");
            formula = formula.replace("EndPeriodSumAmount", "temp5");
            if (_ctx.isFirstPeriod()) {
                if (existChangeTypeDimension && "EndingBalance".equals(changeTypeNum)) {
                    // In the first period with a ChangeType dimension and the EndingBalance row,
                    // bare PeriodSumAmount becomes (EndPeriodSumAmount-BeginYSumAmount). Otherwise
                    // it becomes CurrPeriodSumAmount.
                    formula = formula.replace("PeriodSumAmount", "(EndPeriodSumAmount-BeginYSumAmount)");
                } else {
                    formula = formula.replace("PeriodSumAmount", "CurrPeriodSumAmount");
                }
            } else {
                // Outside the first period, "PeriodSumAmount*R" becomes
                // "(CurrPeriodSumAmount-PrePeriodSumAmount)*R".
                formula = formula.replace("PeriodSumAmount", "(CurrPeriodSumAmount-PrePeriodSumAmount)");
            }
            // Restoring after the bare replacement keeps the inserted text and the parked names
            // from being rewritten again.
            formula = formula.replace("temp1", "CurrPeriodSumAmount");
            formula = formula.replace("temp2", "PrePeriodSumAmount");
            formula = formula.replace("temp3", "beginPeriodSumAmount");
            formula = formula.replace("temp4", "PreEndPeriodSumAmount");
            formula = formula.replace("temp5", "EndPeriodSumAmount");
            // PeriodYDTSumAmount does not contain the bare name, so it gets its own mapping
            // regardless of the period.
            if (existChangeTypeDimension && "EndingBalance".equals(changeTypeNum)) {
                formula = formula.replace("PeriodYDTSumAmount", "(EndPeriodSumAmount-BeginYSumAmount)");
            } else {
                formula = formula.replace("PeriodYDTSumAmount", "CurrPeriodSumAmount");
            }
        }
        return formula;
    }

    @Override
    protected boolean willGoBizConvertLogic() {
        return true;
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return null;
    }

    @Override
    public Set<String> afterConvert() {
        // Nothing is converted or cleared when no formula applies to the organisation.
        Map<Integer, List<DynamicObject>> udfsGroup = getUserDefinedFormulasGroup();
        if (udfsGroup == null || udfsGroup.isEmpty()) {
            return errorMsgs;
        }
        // Groups run in ascending execution order. Each one clears and then rebuilds the shared
        // state before converting, and saves its results before the next group starts.
        udfsGroup.forEach((priority, list) -> {
            // 清理数据
            saveValPairs.clear();
            equations.clear();
            udfs = list;
            // 数据准备
            initBizData(list);
            // 执行
            errorMsgs.addAll(super.doConvert());
            // 保存
            saveCvtValues2CubeDb(saveValPairs, OlapSourceEnum.T2);
        });

        return errorMsgs;
    }

    @Override
    protected void addSaveValPair(Pair<String[], Object> p) {
        // Pairs are only collected here and written together by afterConvert at the end of each
        // group.
        saveValPairs.add(p);
    }

    @Override
    protected IMDResultSet doQuery() {
        /**
         * 取当期的数据
         */
        SQLBuilder queryCurrentPeriodSql = buildSQL(true);
        String sourceCurrency = _ctx.getSrcCurrencyVo().number;
        String cvtTargetCurrency = _ctx.getCvtCurrencyVo().number;
        if (!StringUtils.isBlank(sourceCurrency) && !StringUtils.isBlank(cvtTargetCurrency)) {
            // Both source and target currency rows are queried, and the currency column is then
            // rewritten to the source currency so they look like source data.
            queryCurrentPeriodSql.replaceOrAddFilter(DimTypesEnum.CURRENCY.getNumber(), sourceCurrency, cvtTargetCurrency);
        }
        //仅有度量存在才执行当期、上期取数相关查询逻辑
        MDResultSet currentPeriodRs = (checkHasAcctFilter(queryCurrentPeriodSql)) ? OlapServiceHelper.queryData(queryCurrentPeriodSql) : new MDResultSet();
        //币种字段替换
        if (currentPeriodRs != null && currentPeriodRs.getFetchSize() > 0) {
            int currencyIndex = currentPeriodRs.getMetaData().getColIndex(PresetConstant.CURRENCY_DIM);
            while (currentPeriodRs.next()) {
                Row r = currentPeriodRs.getRow();
                r.replaceColumnValue(currencyIndex, _ctx.getSrcCurrencyVo().number);
            }
        }
        /**
         * 取上期的数据
         */
        SQLBuilder queryLastPeriodSql = buildSQL(true);
        String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, true);
        // If the previous year or period cannot be determined, only the current-period result is
        // returned.
        if (!StringUtils.isBlank(lastPeriod[0]) && !StringUtils.isBlank(lastPeriod[1])) {
            queryLastPeriodSql.replaceOrAddFilter(DimTypesEnum.YEAR.getNumber(), lastPeriod[0]);
            queryLastPeriodSql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), lastPeriod[1]);
            if (!StringUtils.isBlank(sourceCurrency) && !StringUtils.isBlank(cvtTargetCurrency)) {
                queryLastPeriodSql.replaceOrAddFilter(DimTypesEnum.CURRENCY.getNumber(), _ctx.getSrcCurrencyVo().number, _ctx.getCvtCurrencyVo().number);
            }
            //仅有度量存在才执行当期、上期取数相关查询逻辑
            MDResultSet lastPeriodRs = (checkHasAcctFilter(queryLastPeriodSql)) ? OlapServiceHelper.queryData(queryLastPeriodSql) : new MDResultSet();

            // 年度、期间、币种字段替换
            if (lastPeriodRs != null && lastPeriodRs.getFetchSize() > 0) {
                int fyIndex = lastPeriodRs.getMetaData().getColIndex(PresetConstant.FY_DIM);
                int periodIndex = lastPeriodRs.getMetaData().getColIndex(PresetConstant.PERIOD_DIM);
                int currencyIndex = lastPeriodRs.getMetaData().getColIndex(PresetConstant.CURRENCY_DIM);
                while (lastPeriodRs.next()) {
                    Row r = lastPeriodRs.getRow();
                    r.replaceColumnValue(fyIndex, _ctx.getCvtYearVo().number);
                    r.replaceColumnValue(periodIndex, _ctx.getCvtPeriodVo().number);
                    r.replaceColumnValue(currencyIndex, _ctx.getSrcCurrencyVo().number);
                }
                if (currentPeriodRs == null || currentPeriodRs.getFetchSize() <= 0) {
                    return lastPeriodRs;
                }
                // The last-period rows are merged into the current result through mergerReduce,
                // and that current result is returned.
                currentPeriodRs.mergerReduce(lastPeriodRs);
            }
        }
        return currentPeriodRs;
    }
}
