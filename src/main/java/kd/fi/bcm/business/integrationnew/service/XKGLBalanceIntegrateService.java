/*
 * Loads general-ledger balance rows through XkGLBalanceDataProvider and matches each row against
 * the scheme's combined mapping rows. Each matched amount is stored under its mapping row in the
 * context result, which OlapOutput then writes. execute drives the run: beforeExecute loads the
 * dimension relations, the single-dimension rules with their lookup indexes, the default members
 * and the empty-member substitutes. initPriorityList then splits the mapping rows into an
 * account-first tier and the rest, and match filters one data row against one mapping row, maps
 * the dimensions the row leaves uncovered, and extracts amounts. Calls to match share state
 * through the context custom params "matched", "priority" and "break", which execute resets for
 * each data row. Unless the global param IntegrationIsNotUseIndex is set, indexMap and
 * combineIndexMap narrow the candidate rule ids before the real filters run.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.EqualsFilter;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.XkGLBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The fields _ctx, _provider, _output, isOpenTrace and isDataTransUseDimMapOrder are not declared
 * here and come from AbstractIntegrateService. The mutable fields below are filled by
 * beforeExecute and initPriorityList and then read by match for every data row.
 */
public class XKGLBalanceIntegrateService extends AbstractIntegrateService {
    /**
     * Watch logger started in execute; each later info call labels one stage of the run
     * (preprocessing, query, matching, output).
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(XKGLBalanceIntegrateService.class);
    /**
     * Source base-entity number to display name, filled from bcm_isbaseentlist in initSrcInfo and
     * used only to label trace details.
     */
    private final Map<String/* srcNum */, String/* srcName */> srcNumNameMap = new HashMap<>(16);
    /**
     * Target dimension to the member written when an assistant or contact source dimension has no
     * value. It holds the empty alias, "ICNone", shortnumber plus "None", or the source-null
     * marker string (see initTargetDimMemberMap).
     */
    private final Map<String/* targetDimension */, String/* targetMember */> targetDimMemberMap = new HashMap<>(16);
    /**
     * 维度对应的单维度科目映射分录规则
     */
    private Map<String/* srcDimension */, DynamicObjectCollection> singleMap;
    /**
     * Source dimension to the empty alias, set in initSrcInfo when a rule's srcmembnumber equals
     * the alias (or "None"). Because the search stops after the first hit, at most one dimension
     * gets an entry.
     */
    private Map<String/* srcDimension */, String/* emptyAlias */> singleMapWithSpecial = new HashMap<>(16);

    /**
     * 维度对应的单维度科目映射分录规则 索引
     * first String 源数据维度
     * second String scope 映射范围
     * third Object 按照映射范围的不同【相同、介于、类似、包含、范围】，选取映射范围对应索引key【源数据个数】
     * fourth Set<Long> 对应映射规则id
     */
    private Map<String, Map<String, Map<Object, Set<Long>>>> indexMap = new HashMap<>(16);


    /**
     * 组合维度映射关系 索引
     * first String scope 映射范围
     * second Object 按照映射范围的不同【相同、介于、类似、包含、范围】，选取映射范围对应索引key【源数据个数】
     * third Set<Long> 对应映射规则id
     */
    private Map<String, Map<Object, Set<Long>>> combineIndexMap = new HashMap<>(16);

    /**
     * Mapped keys of every source dimension in the multi-dimension relation. match compares its
     * size with a mapping row's source items to find the dimensions that row does not cover.
     */
    private final List<String> allSourceKey = new ArrayList<>();

    /**
     * 维度映射维度关系
     * 源是key 目标是value
     */
    private Map<String/* srcDimension */, String/* targetDimension */> singleDimMap;

    /**
     * 维度映射维度对应顺序号
     * 源是key 顺序号是value
     */
    private Map<String/* srcDimension */, Integer/* sequence */> srcDimIndex;

    /**
     * 维度映射目标维度最后源维度
     * 目标是key 源是value
     */
    private Map<String/* targetDimension */, String/* srcDimension */> lastSrc;

    /**
     * 维度映射维度资源对应的固定值
     */
    private Map<String/* srcDimension */, List<String>/* srcMemberNumber */> srcDefaultMap;
    // first 辅助 second 往来
    private Pair<Set<String>, Set<String>> asstAndComassist;
    /**
     * 公共的数据源信息
     */
    private Map<String, String> commonSrcInfo;

    /**
     * First-tier mapping rows (an AccountView item with EQUALS scope and priority 999), keyed by
     * that account number. execute reads only the values and tries every candidate.
     */
    private final Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
    /**
     * All kept mapping rows outside the first tier, in group order. They are tried in this order,
     * and the loop stops once match sets "break".
     */
    private final List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    /**
     * Custom-param key; match sets it to true once a data row has passed every source check of a
     * mapping row, which suppresses the second tier.
     */
    private static final String MATCHED = "matched";
    private static final String ALL = "*";
    private static final String IGNORE = "IGNORE";
    private static final String NONE = "None";
    // 比优先级【指单维度科目、科目组顺序】本身更低的优先级
    private static final int srcAccountNotExist_priority = -2;
    /**
     * A ChangeType number ending in "all" is expanded into its "local" and "for" columns; one
     * ending in "for" is written as original currency "OC".
     */
    private static final String ALL_SUFFIX = "all";
    private static final String LOCAL_SUFFIX = "local";
    private static final String FOR_SUFFIX = "for";

    // used for deal c&c scence
    private boolean multiCurrency = false;
    /**
     * 0 means no currency map is defined; multiCurrency is derived from this value in
     * beforeExecute.
     */
    private Long currencyMapId = 0L;
    /**
     * When true, the indexes are not built and every mapping row or rule is a candidate.
     */
    private boolean isNotUseIndex = false;
    /**
     * When true, empty assistant or contact members get a marker string instead of a None member,
     * and clearNone removes those values before output.
     */
    private boolean IS_IGNORE_WHEN_SOURCENULL = false;
    /**
     * p1 says whether an empty-dimension alias is configured; p2 is the alias compared with rule
     * source numbers.
     */
    private Pair<Boolean, String> glEmptyDimensionAliasSetting;

    /**
     * The three global settings are read once per service instance and then held for the whole
     * run.
     */
    public XKGLBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
        this.isNotUseIndex = ConfigServiceHelper.getGlobalBoolParam("IntegrationIsNotUseIndex");
        this.IS_IGNORE_WHEN_SOURCENULL = ConfigServiceHelper.getGlobalBoolParam("isIgnoreWhenSourceNull");
        // 置空参数
        this.glEmptyDimensionAliasSetting = ConfigServiceHelper.getGLEmptyDimensionAliasSetting();
    }

    /**
     * 将fetchtype用集成开始年初和本期发生进行截取
     */
    private void dealFetchType() {
        // Each ChangeType number is cut at its first "|" and lowercased with the English locale,
        // e.g. "ABCAll|x" becomes "abcall". match uses the result directly as a data-row column
        // name and tests its "all" and "for" suffixes. The mapping rows are changed in place.
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        groups.forEach(g -> g.forEach(row -> {
            MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
            String number = fetchType.getNumber().split("\\|")[0].toLowerCase(Locale.ENGLISH);
            fetchType.setNumber(number);
        }));
    }

    /**
     * Returns the same combined groups that execute checks; initPriorityList builds its tiers from
     * them.
     */
    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }

    /**
     * currencyMapId must be set before initSrcInfo, which skips the Currency-to-Currency relation
     * and keeps only Currency rules of that map. initSrcInfo must run before
     * initTargetDimMemberMap, because the latter walks singleDimMap and reads
     * singleMapWithSpecial.
     */
    @Override
    protected void beforeExecute() {
        currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        multiCurrency = currencyMapId != 0;
        super.beforeExecute();
        initSrcInfo();
        initSrcDefaultMap();
        initTargetDimMemberMap();
        initAllSourceKey();
        dealFetchType();
    }

    @Override
    protected void check() {
        super.check();
        if (multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
            throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。", "GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
        }

    }

    @Override
    public void execute() {
        // With no combined groups the run ends here, before timing, loading or output.
        if (_ctx.getCombineMappedGroup() == null || _ctx.getCombineMappedGroup().size() == 0) return;

        log.startWatch();
        // 子类重载
        beforeExecute();
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        log.info(String.format("集成方案[%s]预处理耗时", schemeAndOrg));
        // Data is loaded before initPriorityList, because that step drops any mapping row whose
        // account rule matches no account present in the data.
        IDataSet<IRow> ds = _provider.loadData();
        initCommonSrcInfo();
        initPriorityList(ds);
        log.info(String.format("集成方案[%s]查询总账数据耗时", schemeAndOrg));
        // The matched and priority params are reset for every data row, so the results of one row
        // never affect the tiers of the next.
        ds.forEach(row -> {
            _ctx.putCustomParam(MATCHED, false);
            _ctx.putCustomParam("priority", null);
            // idSet is null when indexes are off; otherwise it holds the ids of the mapping rows
            // whose account rule could cover this row's account, and every other row is skipped.
            Set<Long> idSet = isNotUseIndex ? null : getIdSet((String) row.get("account"), combineIndexMap);
            Collection<MappedRow> accountHigh = accountHighPriority.values();
            if (accountHigh.size() > 0) {
                // Every first-tier candidate is tried with no break, so several first-tier rows
                // can each add values for the same data row.
                for (MappedRow maprow : accountHigh) {
                    if (isNotUseIndex || (idSet != null && idSet.contains(maprow.getId()))) {
                        match(row, maprow);
                    }
                }
            }
            // The second tier runs only when no first-tier row passed all of its checks for this
            // data row.
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                for (MappedRow mrow : notHighPriorityMappedRows) {
                    if (isNotUseIndex || (idSet != null && idSet.contains(mrow.getId()))) {
                        match(row, mrow);
                        // "break" is set when a later match has a different priority from the
                        // first accepted one; the flag is cleared so the next data row starts
                        // fresh.
                        if (_ctx.getCustomParam("break") != null) {
                            _ctx.putCustomParam("break", null);
                            break;
                        }
                    }
                }
            }
        });
        log.info(String.format("集成方案[%s]匹配过程耗时", schemeAndOrg));

        // Marker values can exist only when this flag is on, because initTargetDimMemberMap writes
        // the marker only in that case.
        if (IS_IGNORE_WHEN_SOURCENULL) {
            clearNone();
        }

        // 执行实际输出
        _output.output();
        log.info(String.format("集成方案[%s]输出耗时", schemeAndOrg));
        afterExecute();
    }

    /**
     * 清除带有源数据为空标记的记录
     */
    private void clearNone() {
        // Each result list is rebuilt without any value item whose properties contain the
        // source-null marker. An entry whose items all carry the marker keeps an empty ValueList.
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        for (Map.Entry<MappedRow, ValueList> map : resultSet.entrySet()) {
            ValueList valueList = map.getValue();
            if (valueList != null && valueList.getValueList() != null) {
                ValueList newValueList = new ValueList();
                for (IValueItem valueItem : valueList.getValueList()) {
                    Map<String, Object> properties = valueItem.getProperties();
                    boolean isNone = false;
                    if (properties != null && properties.size() > 0) {
                        for (Map.Entry<String, Object> propertie : properties.entrySet()) {
                            if ("#isSetNoneWhen@SourceNull$".equals(propertie.getValue())) {
                                isNone = true;
                                break;
                            }
                        }
                    }
                    if (!isNone) {
                        newValueList.addValue(valueItem);
                    }
                }
                resultSet.put(map.getKey(), newValueList);
            }
        }
    }

    /**
     * 初始化公共的数据源信息
     */
    private void initCommonSrcInfo() {
        // Seeds Entity, Period and Currency for every srcInfo copy used in trace details. The
        // currency falls back to a localized label when the mapped currency number is empty.
        commonSrcInfo = new HashMap<>();
        commonSrcInfo.put("Entity", _ctx.getMapOrg().p2);
        commonSrcInfo.put("Period", _ctx.getMapPeriod().p2);
        commonSrcInfo.put("Currency", StringUtils.isEmpty(_ctx.getMapCurrency().p2) ?
                ResManager.loadKDString("综合本位币", "TransFormulaUtil_0", "fi-bcm-business", new Object[0]) : _ctx.getMapCurrency().p2);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new XkGLBalanceDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    /**
     * 与单个MappedRow做匹配
     *
     * @param realRow
     * @param mappedRow
     */
    @Override
    public void match(IRow realRow, MappedRow mappedRow) { // CHECKSTYLE:OFF
        // fetchType stays null unless the mapping row has a ChangeType item. A null fetchType
        // still lets the row count as matched but adds no value.
        String fetchType = null;
        // Source dimension key to a name/number map. A key that is present with a null value means
        // the dimension exists for this row but has no member; an absent key means it does not
        // apply.
        Map<String/* srcDimNum */, Map<String/* name */, String/* number */>> assgrp = (Map<String, Map<String, String>>) realRow.get("assgrp");
        Map<String/* srcDimNum */, Map<String/* name */, String/* number */>> comassist = (Map<String, Map<String, String>>) realRow.get("comassist");

        // isIgnore and targetMemberExist decide at the end whether the value items are stored;
        // each source item can flip them.
        Map<String/* flagName */, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);
        ValueItem valueItem = new ValueItem();
        // Replaced by the AccountView item's priority when one exists; used for the tier
        // comparison near the end.
        int priority = srcAccountNotExist_priority;
        // Per-call copy, so trace details of one match never leak into another.
        Map<String, String> srcInfo = new HashMap<>(commonSrcInfo);
        // Every source item of the mapping row must pass; any failed check returns without storing
        // anything.
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            String mappedKey = src.getMappedDim().getMappedKey();
            String srcNumber = src.getNumber();
            String value = null;
            String linkValue = null;
            if ("AccountBook".equalsIgnoreCase(mappedKey)) {
                value = (String) realRow.get("booktype");
                linkValue = value;
            } else if ("Currency".equalsIgnoreCase(mappedKey)) {
                value = (String) realRow.get("currency");
                linkValue = value;
            } else if ("ChangeType".equalsIgnoreCase(mappedKey)) {
                fetchType = srcNumber;
                // An absent amount column rejects the row, except for "all" types: "abcall" is not
                // itself a column, and its "abclocal" and "abcfor" columns are read later.
                if (!fetchType.endsWith("all") && realRow.get(fetchType) == null) {
                    return;
                }
                value = fetchType;
                linkValue = value;
            } else if ("AccountView".equals(mappedKey)) {
                value = (String) realRow.get("account");
                linkValue = value;
                priority = src.getPriority();
            } else {
                // comassist1 and comassist2 come from the contact map, every other key from the
                // assistant map. When the key is absent, value and linkValue stay null, the filter
                // is skipped and the trace omits the entry.
                boolean isComassist = mappedKey.equals("comassist1") || mappedKey.equals("comassist2");
                if (isComassist) {
                    if (comassist != null && comassist.containsKey(mappedKey)) {
                        if (comassist.get(mappedKey) == null) {// 多条件下存在数据，某维度源没有数据,则跳过此条曲线
                            if (!ALL.equals(srcNumber)) {
                                return;
                            } else {
                                // A "*" item accepts the empty member, and the trace records
                                // "None".
                                linkValue = NONE;
                            }
                        } else {
                            value = comassist.get(mappedKey).get("number");
                            linkValue = value;
                        }
                    }
                } else {
                    if (assgrp != null && assgrp.containsKey(mappedKey)) {
                        if (assgrp.get(mappedKey) == null) {// 多条件下存在数据，某维度源没有数据,则跳过此条曲线
                            if (!ALL.equals(srcNumber)) {
                                return;
                            } else {
                                linkValue = NONE;
                            }
                        } else {
                            value = assgrp.get(mappedKey).get("number");
                            linkValue = value;
                        }
                    }
                }
            }

            // 若value为null则代表为*映射
            if (value != null && !ALL.equals(srcNumber) &&
                    !FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
                return;
            }
            //匹配前，先添加公共、账户、辅助项映射过来的维度，避免会计科目先映射为往来维度而无法再插入值
            srcInfo.put(mappedKey, linkValue);
            // 将维度转换给目标维度
            DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
            if (singlePair != null) {
                String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
                MappedTargetItem mappedTargetItem = mappedRow.getTargMapped().get(targetDimension);
                if (mappedTargetItem != null) {
                    // source、dynamic
                    String targetMember = mappedTargetItem.getNumber();
                    // An IGNORE target marks the whole value as ignored, but the loop keeps going
                    // so other items can still reject the row.
                    if (IGNORE.equalsIgnoreCase(targetMember)) {
                        flagMap.put("isIgnore", true);
                    } else {
                        // A "*" target copies the source member, looked up case-insensitively in
                        // the model dimension. For example, "abc" found as "ABC" is written as
                        // "ABC"; if no member is found, the raw value is written but
                        // targetMemberExist is cleared, so nothing is stored.
                        if (ALL.equals(targetMember)) {
                            if (value == null) {
                                flagMap.put("targetMemberExist", false);
                            } else {
                                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDimension, value);
                                if (m == null) {
                                    flagMap.put("targetMemberExist", false);
                                }
                                valueItem.setProperty(targetDimension, m == null ? value : m.getNumber());
                            }
                        } else {
                            valueItem.setProperty(targetDimension, targetMember);
                        }
                    }
                }
            }
        }

        int allSourceSize = allSourceKey.size();
        // When the relation has more source dimensions than this mapping row covers, each
        // uncovered dimension is resolved through the single-dimension rules.
        if (allSourceSize > mappedRow.getSrcMapped().size()) {
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }

            if (isDataTransUseDimMapOrder) {
                // 按维度映射关系中维度对应顺序号，遍历处理并进行一对一维度映射
                // 目标维度是否存在已映射一对一维度
                Map<String, Boolean> targetFlagMap = new HashMap<>(16);
                // disjunction is the symmetric difference; it is sorted by relation sequence, and
                // dimensions without a sequence go last (9999).
                ArrayList<String> emptySrc = new ArrayList<>(CollectionUtils.disjunction(allSourceKey, mappedRowKey));
                emptySrc.sort(Comparator.comparingInt(o -> srcDimIndex.getOrDefault(o, 9999)));
                for (String srcDim : emptySrc) {
                    String srcMember = null;
                    String linkValue = null;
                    String targetDimension = singleDimMap.get(srcDim);
                    boolean existTarget = singleDimMap.containsKey(srcDim);

                    // 上一个源维度映射到同一目标维度时，抛弃当前映射关系
                    if (targetFlagMap.getOrDefault(targetDimension, false)) {
                        continue;
                    }

                    if ("AccountBook".equals(srcDim)) {
                        srcMember = (String) realRow.get("booktype");
                        linkValue = srcMember;
                    } else if ("Currency".equals(srcDim)) {
                        srcMember = (String) realRow.get("currency");
                        linkValue = srcMember;
                    } else {
                        boolean isComassist = srcDim.equals("comassist1") || srcDim.equals("comassist2");
                        if (isComassist) {
                            if (comassist != null && comassist.containsKey(srcDim)) {
                                if (comassist.get(srcDim) != null) {
                                    srcMember = comassist.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    // An empty member fills the target with its default member
                                    // only when nothing has set that target yet, so an explicit
                                    // mapping takes precedence.
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;
                                }
                            } else {
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }
                        } else {
                            if (assgrp != null && assgrp.containsKey(srcDim)) {
                                if (assgrp.get(srcDim) != null) {
                                    srcMember = assgrp.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;
                                }
                            } else {
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }
                        }
                    }
                    // With an empty-alias rule on this dimension, the missing member is replaced
                    // by the target default, so the alias rule can take part in matching.
                    if (srcMember == null && !StringUtil.isEmptyString(singleMapWithSpecial.get(srcDim))) {
                        srcMember = targetDimMemberMap.get(targetDimension);
                    }
                    // An empty member does not reject the row; only "None" (if set) goes to the
                    // trace, and the dimension is skipped.
                    if (srcMember == null) {
                        if (!StringUtils.isEmpty(linkValue)) {// 空放入None
                            srcInfo.put(srcDim, linkValue);
                        }
                        continue;
                    }

                    if (existTarget) {
                        DynamicObjectCollection col = singleMap.get(srcDim);
                        if ("AccountBook".equals(srcDim)) {
                            // Only dimensions with a single relation are checked; AccountBook is
                            // checked through matchBook and rejects on mismatch.
                            if (!matchBook(srcMember, col)) {
                                return;
                            }
                        } else {// 其余维度
                            // A miss rejects the row only when this is the last source dimension
                            // for the target. For example, with A then B both mapped to T, a miss
                            // on A falls through to B, and a miss on B then rejects.
                            if (matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
                                targetFlagMap.put(targetDimension, true);
                            } else {
                                if (srcDim.equals(lastSrc.get(targetDimension))) {
                                    return;
                                }
                            }
                        }
                    }
                    // 此处放值为了与数据库原始值对应
                    srcInfo.put(srcDim, linkValue);
                }
            } else {
                // Unordered path: no fallback between dimensions, so any miss rejects the row.
                Collection<String> emptySrc = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
                for (String srcDim : emptySrc) {
                    String srcMember = null;
                    String linkValue = null;
                    String targetDimension = singleDimMap.get(srcDim);
                    boolean existTarget = singleDimMap.containsKey(srcDim);

                    if ("AccountBook".equals(srcDim)) {
                        srcMember = (String) realRow.get("booktype");
                        linkValue = srcMember;
                    } else if ("Currency".equals(srcDim)) {
                        srcMember = (String) realRow.get("currency");
                        linkValue = srcMember;
                    } else {
                        boolean isComassist = srcDim.equals("comassist1") || srcDim.equals("comassist2");
                        if (isComassist) {
                            if (comassist != null && comassist.containsKey(srcDim)) {
                                if (comassist.get(srcDim) != null) {
                                    srcMember = comassist.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;
                                }
                            } else {
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }
                        } else {
                            if (assgrp != null && assgrp.containsKey(srcDim)) {
                                if (assgrp.get(srcDim) != null) {
                                    srcMember = assgrp.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;
                                }
                            } else {
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }
                        }
                    }
                    if (srcMember == null && !StringUtil.isEmptyString(singleMapWithSpecial.get(srcDim))) {
                        srcMember = targetDimMemberMap.get(targetDimension);
                    }
                    if (srcMember == null) {
                        if (!StringUtils.isEmpty(linkValue)) {// 空放入None
                            srcInfo.put(srcDim, linkValue);
                        }
                        continue;
                    }
                    DynamicObjectCollection col = singleMap.get(srcDim);
                    if ("AccountBook".equals(srcDim)) {
                        if (!matchBook(srcMember, col)) {
                            return;
                        }
                    } else {// 其余维度
                        // A dimension with no single-dimension rules rejects the row here, even
                        // when it has no target relation.
                        if (col == null) {
                            return;
                        }
                        // Without a target relation the rule lookup is skipped, and the member
                        // only goes to the trace.
                        if (existTarget && !matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
                            return;
                        }
                    }
                    // 此处放值为了与数据库原始值对应
                    srcInfo.put(srcDim, linkValue);
                }
            }
        }

        // Dimensions with fixed allowed members: those already recorded, or absent from the row,
        // are skipped; a present but empty member, or a member outside the list, rejects the row.
        for (Map.Entry<String/* srcDim */, List<String>> entry : srcDefaultMap.entrySet()) {
            String key = entry.getKey();
            if (srcInfo.containsKey(key)) continue;

            String srcMember;
            boolean isComassist = (key.equals("comassist1") || key.equals("comassist2"));
            if (isComassist) {
                if (comassist == null || !comassist.containsKey(key)) {
                    continue;
                }
                if (comassist.get(key) != null) {
                    srcMember = comassist.get(key).get("number");
                } else {
                    return;
                }
            } else {
                if (assgrp == null || !assgrp.containsKey(key)) {
                    continue;
                }
                if (assgrp.get(key) != null) {
                    srcMember = assgrp.get(key).get("number");
                } else {
                    return;
                }
            }
            if (!entry.getValue().contains(srcMember)) {
                return;
            }
            if (StringUtils.isNotEmpty(srcMember)) {
                srcInfo.put(key, srcMember);
            }
        }

        // 如果能匹配到任意一个映射项那么不走余量分配
        _ctx.putCustomParam(MATCHED, true);

        // The first accepted match of a data row stores its priority. A later match with a
        // different priority sets "break" and returns before adding values, while equal priorities
        // keep adding. For example, first 5 then 3 stops at the 3.
        if (_ctx.getCustomParam("priority") != null && priority != (int) _ctx.getCustomParam("priority")) {
            _ctx.putCustomParam("break", true);
            return;
        }

        _ctx.putCustomParam("priority", priority);

        ValueItem newItem = null;
        boolean isNegate = mappedRow.isNegate();
        // A row without a ChangeType still consumes the match, because MATCHED was already set
        // above.
        if (fetchType == null) { // 无取数类型时不取数
            return;
        } else if (fetchType.endsWith(ALL_SUFFIX)) {  // 同时取本位币和原币
            // 本位币
            String fetchLocal = fetchType.replace(ALL_SUFFIX, LOCAL_SUFFIX);
            BigDecimal amount = new BigDecimal(realRow.get(fetchLocal).toString());
            // isNegate flips the stored value only; the trace receives the unsigned amount and the
            // sign symbol separately.
            valueItem.setValue(isNegate ? amount.negate() : amount);
            valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            // ChangeType in srcInfo is overwritten before each buildDataTrace, which builds its
            // detail at once, so each trace names its own column.
            srcInfo.put("ChangeType", fetchLocal);
            buildDataTrace(valueItem, isNegate, amount, srcInfo);

            // 原币
            String fetchFor = fetchType.replace(ALL_SUFFIX, FOR_SUFFIX);
            // The copy is taken after the dimension properties are set, so both items share every
            // target member except currency and value.
            newItem = new ValueItem(valueItem);
            amount = new BigDecimal(realRow.get(fetchFor).toString());
            newItem.setValue(isNegate ? amount.negate() : amount);
            newItem.setProperty("Currency", "OC");
            srcInfo.put("ChangeType", fetchFor);
            buildDataTrace(newItem, isNegate, amount, srcInfo);
        } else {
            BigDecimal amount = new BigDecimal(realRow.get(fetchType).toString());
            valueItem.setValue(isNegate ? amount.negate() : amount);
            // Columns ending in "for" are original currency "OC"; all others use the context
            // currency.
            if (fetchType.endsWith(FOR_SUFFIX)) {
                valueItem.setProperty("Currency", "OC");
            } else {
                valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            }
            buildDataTrace(valueItem, isNegate, amount, srcInfo);
        }

        // computeIfAbsent keeps one list per mapping row, so values from several data rows
        // accumulate under the same mapping row.
        if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {// 忽略不为空添加到取数列表
            ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
            vl.addValue(valueItem);
            if (newItem != null) {
                vl.addValue(newItem);
            }
        }
    }

    /**
     * Only whether rules exist for AccountBook matters, not their content. With no rules the
     * member must equal the "mainBook" param; otherwise it must equal the book number mapped for
     * the current org in "org2book", falling back to mainBook when the org has no entry.
     */
    private boolean matchBook(String srcMember, DynamicObjectCollection col) {
        if (col == null) {
            if (!srcMember.equals(_ctx.getCustomParam("mainBook"))) {  // 无映射时使用主账簿
                return false;
            }
        } else {
            Map<String, Pair<Long, String>> org2book = (Map<String, Pair<Long, String>>) _ctx.getCustomParam("org2book");
            if (org2book.get(_ctx.getOrg().p2) != null) {
                if (!srcMember.equals(org2book.get(_ctx.getOrg().p2).p2)) {
                    return false;
                }
            } else {
                if (!srcMember.equals(_ctx.getCustomParam("mainBook"))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void buildDataTrace(ValueItem item, boolean isNegate, BigDecimal amount, Map<String, String> srcInfo) {
        // Trace is built only when tracing is on and the amount is non-zero. For example, amount
        // 100 with negate gives m "-100", v "100" and the subtract symbol.
        if (isOpenTrace && BigDecimal.ZERO.compareTo(amount) != 0) {
            final String detail = getDataTraceDetail(srcInfo);
            DataTraceFrom dataTraceFrom = new DataTraceFrom();
            String m = item.getValue() instanceof BigDecimal ? ((BigDecimal) item.getValue()).toPlainString() : item.getValue().toString();
            dataTraceFrom.setM(m);
            final String symbol = isNegate ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
            dataTraceFrom.setSymbol(symbol);
            List<DataTraceFromItem> ld = new ArrayList<>();
            dataTraceFrom.setDf(ld);
            // One trace item with weight 1, carrying the detail text and the unsigned source
            // amount.
            DataTraceFromItem dci = new DataTraceFromItem();
            dci.setS(1);
            dci.setD(detail);
            dci.setV(amount.toPlainString());
            dci.setOprt(symbol);
            ld.add(dci);
            item.setDataTraceFrom(dataTraceFrom);
        }
    }

    /**
     * Joins each non-null srcInfo entry as "key|name：value" with an "asst/" or "comassist/"
     * prefix, separated by "，", and strips the trailing separator. The order follows HashMap
     * iteration, and a key missing from srcNumNameMap prints "null" as its name.
     */
    private String getDataTraceDetail(Map<String, String> srcInfo) {
        StringBuilder sb = new StringBuilder();
        srcInfo.forEach((k, v) -> {
            if (v == null) return;
            if (asstAndComassist.p1.contains(k)) {
                sb.append("asst/");
            } else if (asstAndComassist.p2.contains(k)) {
                sb.append("comassist/");
            }
            sb.append(k).append("|").append(srcNumNameMap.get(k)).append("：").append(v);
            sb.append("，");
        });
        return sb.length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);
    }

    /**
     * 实现编码映射与单维与多维混合
     * 编码映射的各维度之间是"和"的关系
     * 单维度映射-中因含有不同映射范围，因此是"或"的关系
     */
    private boolean matchSingleMemMap(String srcMember, String srcDim, List<DynamicObject> issinglemap, ValueItem valueItem, String targetDim, Map<String/* flagName */, Boolean> flagMap) {
        // Returns true when at least one rule matched. It then writes the chosen target member
        // onto valueItem and may set isIgnore or clear targetMemberExist.
        boolean matchSingle = false;
        if (issinglemap == null) return false;

        // Priority to the first target found at that priority; later rules of the same priority
        // are ignored, and the highest key wins below.
        Map<Integer/* isPriority */, String/*targetMemNumber*/> tempTargetMap = new HashMap<>(16);
        // An empty id set (no index for this dimension) leaves no candidates, so the method
        // returns false.
        Set<Long> idSet = isNotUseIndex ? null : getIdSet(srcMember, srcDim);
        for (DynamicObject isObject : issinglemap) {

            if (isNotUseIndex || (idSet != null && idSet.contains(isObject.getLong("id")))) {

                int scope = isObject.getInt("scope");
                MappedSourceItem sourceItem = null;
                // A rule's entries are merged into one source item carrying the rule's scope, e.g.
                // the two bounds of a range.
                for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                    if (sourceItem == null) {
                        sourceItem = buildSourceMapped(srcDyn, scope);
                    } else {
                        sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                    }
                }

                // Scopes not listed keep priority 0; an EQUALS rule with "*" ranks LOW and an
                // exact EQUALS ranks HIGH.
                int isPriority = 0;
                if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                    isPriority = sourceItem != null && ALL.equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
                } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                    isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
                } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                    isPriority = ValueItemPriorityEnum.IN.getValue();
                } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                    isPriority = ValueItemPriorityEnum.LIKE.getValue();
                }

                // 同一优先级只取第一个匹配的目标成员
                if (tempTargetMap.get(isPriority) == null) {
                    // An empty member returns false as soon as a candidate rule reaches a free
                    // priority slot, even if other slots are already filled.
                    if (!StringUtils.isEmpty(srcMember)) {
                        if (sourceItem == null || ALL.equals(sourceItem.getNumber()) ||
                                FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                            String targetMemNum = isObject.getString("targmembnumber");
                            if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                                tempTargetMap.put(isPriority, IGNORE);
                            } else {
                                // A "*" target resolves to the model's member number; "" records
                                // that no member exists.
                                if (ALL.equals(targetMemNum)) {
                                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim, srcMember);
                                    if (m != null) {
                                        tempTargetMap.put(isPriority, m.getNumber());
                                    } else {
                                        tempTargetMap.put(isPriority, "");
                                    }
                                } else {
                                    tempTargetMap.put(isPriority, targetMemNum);
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                }
            }
        }

        if (tempTargetMap.size() > 0) {

            // The largest priority key wins; e.g. {1:"A", 3:"B"} yields "B".
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            // The member is still written even when flagged, so the flags alone decide whether
            // match stores the value.
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
            } else if (IGNORE.equals(targetNumber)) {
                flagMap.put("isIgnore", true);
            }
            valueItem.setProperty(targetDim, targetNumber);
            matchSingle = true;
        }

        return matchSingle;
    }


    /**
     * Looks up the index of one source dimension; with none, it returns an empty set rather than
     * null.
     */
    private Set<Long> getIdSet(String srcMember, String srcDim) {
        Set<Long> idSet = new HashSet<>();
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.get(srcDim);
        if (scopeMap == null) {
            return idSet;
        }
        return getIdSet(srcMember, scopeMap);
    }

    /**
     * Key "1" takes exact hits plus the "*" bucket; "2" tests "a,b" bounds; "3" tests patterns;
     * "4" tests member sets. Rules filed under any other scope key never become candidates.
     */
    private Set<Long> getIdSet(String srcMember, Map<String, Map<Object, Set<Long>>> scopeMap) {
        Set<Long> idSet = new HashSet<>();
        for (Map.Entry<String, Map<Object, Set<Long>>> mapEntry : scopeMap.entrySet()) {
            String key = mapEntry.getKey();
            Map<Object, Set<Long>> value = mapEntry.getValue();
            if ("1".equals(key)) {
                Set<Long> ids1 = value.get(srcMember);
                if (ids1 != null) {
                    idSet.addAll(ids1);
                }

                Set<Long> ids2 = value.get(ALL);
                if (ids2 != null) {
                    idSet.addAll(ids2);
                }
            } else if ("2".equals(key)) {
                for (Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()) {
                    boolean isInIndexBetween = checkIsInIndexBetween((String) valueEntry.getKey(), srcMember);
                    if (isInIndexBetween) {
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            } else if ("3".equals(key)) {
                for (Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()) {
                    boolean isInIndexLike = checkIsInIndexLike((String) valueEntry.getKey(), srcMember);
                    if (isInIndexLike) {
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            } else if ("4".equals(key)) {
                for (Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()) {
                    Set<String> indexSet = (Set<String>) valueEntry.getKey();
                    if (indexSet.contains(srcMember)) {
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * Splits the key at every wildcard ("%", "*", "?", "_") and accepts a member that contains each
     * part; for example "1001%" accepts "100102". Candidates still pass through the real filter
     * afterwards.
     */
    private boolean checkIsInIndexLike(String key, String compare) {
        // Empty parts always pass: "%01" splits into "" and "01". Java's split drops trailing
        // empties, so "1001%" yields only "1001".
        for (String part : key.split("[%*?_]")) {
            if (!compare.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key is "a,b" in either order, and bounds are swapped so big is the larger one. The
     * comparison is lexicographic and inclusive: with "1001,1200", "1100" and "10015" pass and "2"
     * fails.
     */
    private boolean checkIsInIndexBetween(String key, String compare) {
        String[] split = key.split(",");
        String big = split[0];
        String small = split[1];
        if (big.compareTo(small) < 0) {
            String temp = small;
            small = big;
            big = temp;
        }

        return big.compareTo(compare) >= 0 && small.compareTo(compare) <= 0;
    }

    /**
     * Builds one source item from a rule entry, using the parent rule's scope instead of a scope
     * of its own.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * 加载映射模型
     */
    private void initSrcInfo() {
        // 查询单个维度
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        // Base entities of the scheme: id to number resolves dimension ids, and number to name
        // labels the traces.
        DynamicObjectCollection baseents = QueryServiceHelper.query("bcm_isbaseentlist", "id,number,name", new QFilter[]{filter});
        Map<Long, String> baseentMap = new HashMap<>(16);
        for (DynamicObject ent : baseents) {
            baseentMap.put(ent.getLong("id"), ent.getString("number"));
            srcNumNameMap.put(ent.getString("number"), ent.getString("name"));
        }

        // 往来和辅助项 //CHECKSTYLE:ON
        asstAndComassist = IntegrationUtil.getBaseEntity(_ctx);
        // 维度映射相关
        DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap",
                "sequence,mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension",
                new QFilter[]{filter}, "sequence");

        // dimMap is sorted by sequence, so a later put overwrites, and lastSrc ends with the
        // highest-sequence source for each target. Only relations with mappedtype 1 are kept.
        singleDimMap = new HashMap<>();
        srcDimIndex = new HashMap<>(16);
        lastSrc = new HashMap<>(16);
        for (DynamicObject dot : dimMap) {
            if (dot.getInt("mappedtype") == 1) {// 默认单维度映射
                long targetId = dot.getLong("isdimmaptargentry.tagdimension");
                long srcId = dot.getLong("isdimmapsrcentry.srcdimension");
                String src = baseentMap.get(srcId);
                String target = MemberReader.getDimensionNumById(targetId);
                // 币种与币种的维度映射以单维度映射规则为准
                if (multiCurrency && "Currency".equals(src) && "Currency".equals(target)) {
                    continue;
                }
                singleDimMap.put(src, target);
                srcDimIndex.put(src, dot.getInt("sequence"));
                lastSrc.put(target, src);
            }
        }

        // 单维度科目映射规则
        // 查询所有单维度映射规则
        Map<Long, Map<String, Object>> pubMap = IntegrationUtil.getPubMap(_ctx.getSchema().p1, null);
        // Rules of this scheme, plus the public mappings referenced by it.
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        if (pubMap.size() > 0) {
            filter.or(new QFilter("pubmappingid", "in", pubMap.keySet()));
        }
        DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap",
                "scope,dimmapid,pubmappingid,targmembnumber,srcmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq",
                new QFilter[]{filter});
        List<DynamicObject> allSingleMapList = IntegrationUtil.addPubMapping(allSingleMap, pubMap);

        singleMap = new HashMap<>();
        boolean isSingleMapWithSpecial = false;

        for (DynamicObject e : allSingleMapList) {
            // The source dimension of a rule is taken from its first entry.
            Long srcDimId = e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim");
            String srcDimNum = baseentMap.get(srcDimId);

            // 和单维度字典对比一致
            if (multiCurrency && "Currency".equals(srcDimNum)) {
                // In multi-currency mode only the Currency rules that belong to the defined
                // currency map are kept.
                if (!currencyMapId.equals(e.getLong("dimmapid"))) {
                    continue;
                }
            }
            singleMap.computeIfAbsent(srcDimNum, k -> new DynamicObjectCollection());
            DynamicObjectCollection col = singleMap.get(srcDimNum);
            col.add(e);

            // Once an alias rule is found the search stops, so later alias rules for other
            // dimensions are not recorded.
            if (!isSingleMapWithSpecial) {
                // none alias
                if (glEmptyDimensionAliasSetting.p1) {
                    if (glEmptyDimensionAliasSetting.p2.equals(e.getString("srcmembnumber"))) {
                        isSingleMapWithSpecial = true;
                        singleMapWithSpecial.put(srcDimNum, glEmptyDimensionAliasSetting.p2);
                    }
                } else {
                    if (NONE.equals(e.getString("srcmembnumber"))) {
                        isSingleMapWithSpecial = true;
                        singleMapWithSpecial.put(srcDimNum, NONE);
                    }
                }
            }
            // Each kept rule is indexed, so a dimension in singleMap always has an index entry
            // when indexes are on.
            if (!isNotUseIndex) {
                addIndexMap(srcDimNum, e);
            }

        }
    }

    /**
     * Rules are filed by scope string: "1" by srcmembnumber, "2" by "first,second" entry numbers,
     * "3" by the first entry's pattern, and "4" by the set of all entry numbers. Equal member sets
     * share a bucket. Other scopes are not indexed.
     */
    private void addIndexMap(String srcDimNum, DynamicObject obj) {
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.computeIfAbsent(srcDimNum, e -> new HashMap<>());
        String scope = obj.getString("scope");
        if ("1".equals(scope)) {
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            String srcmembnumber = obj.getString("srcmembnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(srcmembnumber, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        } else if ("2".equals(scope)) {
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            String key = issinglemapentry.get(0).getString("srcmemnumber") + "," + issinglemapentry.get(1).getString("srcmemnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        } else if ("3".equals(scope)) {
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            String key = issinglemapentry.get(0).getString("srcmemnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        } else if ("4".equals(scope)) {
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            Set<String> keySet = new HashSet<>(16);
            for (DynamicObject object : issinglemapentry) {
                keySet.add(object.getString("srcmemnumber"));
            }
            Set<Long> isSet = srcMap.computeIfAbsent(keySet, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        }
    }

    /**
     * 获取目标维度默认值(#NONE#代替)
     * 源为往来/辅助代表源数据维度值为空
     */
    private void initTargetDimMemberMap() {
        // Dimension number to shortnumber, used to build the "None" member names below.
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber", new QFilter[]{filter});
        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e -> number2Short.put(e.getString("number"), e.getString("shortnumber")));

        // 辅助项和往来维度空值特殊处理，如果源数据不存在的变化为目标维度#none#或之前生成的#none#
        Pair<Set<String>, Set<String>> asstNums = IntegrationUtil.getAsstInSingle(_ctx);
        // Only relations whose source is an assistant or contact dimension (compared
        // case-insensitively) get a default. The alias comes first; otherwise "ICNone" or
        // shortnumber plus "None" (e.g. "CT" gives "CTNone"), or the marker when source-null
        // ignoring is on.
        singleDimMap.forEach((src, target) -> {
            if (asstNums.p1.stream().anyMatch(p -> p.equalsIgnoreCase(src)) ||
                    asstNums.p2.stream().anyMatch(p -> p.equalsIgnoreCase(src))) {
                String glEmptyDimensionAlias = singleMapWithSpecial.get(src);
                if (!StringUtil.isEmptyString(glEmptyDimensionAlias)) {
                    targetDimMemberMap.put(target, glEmptyDimensionAlias);
                } else if (!this.IS_IGNORE_WHEN_SOURCENULL) {
                    if (target.equals("InternalCompany")) {
                        // 内部单位特殊处理为 ICNone
                        targetDimMemberMap.put(target, "ICNone");
                    } else {
                        targetDimMemberMap.put(target, number2Short.get(target) + "None");
                    }
                } else {
                    // 源数据为空时数据不写入，以此为“标记”
                    targetDimMemberMap.put(target, "#isSetNoneWhen@SourceNull$");
                }

            }
        });

    }

    /**
     * 维度映射维度资源定义指定成员
     */
    private void initSrcDefaultMap() {
        // Dimension number to the list of allowed member numbers. match rejects a row whose member
        // is not in the list; duplicates are kept.
        srcDefaultMap = new HashMap<>();
        _ctx.getSourceDefaultValsMap().values().forEach(e -> {
            String key = e.getDimItem().getNumber();
            srcDefaultMap.computeIfAbsent(key, k -> new ArrayList<>());
            List<String> members = srcDefaultMap.get(key);
            e.getDefVals().forEach(p -> members.add(p.getNumber()));
        });
    }

    /**
     * Collects the mapped key of every source dimension in the multi-dimension relation.
     */
    private void initAllSourceKey() {
        for (Map.Entry<Long, MappedDimItem> aSource : _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * Mapping rows whose account rule matches no account in the data are dropped from both tiers
     * and from the index. The rest keep their group order.
     */
    private void initPriorityList(IDataSet<IRow> dataSet) {
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0)
            return;

        Set<String> accounts = new HashSet<>(16);
        dataSet.forEach(row -> accounts.add(row.get("account").toString()));
        serviceMappedGroup.forEach(g -> g.forEach(row -> {
            // 通过预处理丢弃掉数据中没有对应科目的row
            if (!accountInDataSet(accounts, row)) return;

            boolean accountHigh = false;
            for (MappedSourceItem src : row.getSrcMapped().values()) {
                if ("AccountView".equals(src.getMappedDim().getNumber())) {
                    if (MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope())) { // 第一梯队
                        // Only an exact account rule with priority 999 enters the first tier;
                        // every other row goes to the second.
                        if (src.getPriority() == 999) { //第一梯队之单维度科目映射
                            accountHighPriority.put(src.getNumber(), row);
                            accountHigh = true;
                            break;
                        }
                    }
                }
            }
            if (!accountHigh) {
                notHighPriorityMappedRows.add(row);
            }
            // The index is built only for kept rows, so dropped rows never appear as candidates.
            if (!isNotUseIndex) {
                addCombineIndexMap(row);
            }
        }));
    }

    /**
     * Only the first AccountView item is indexed, under its scope string. A range key joins the
     * scope items' numbers with "," into the "a,b" form that checkIsInIndexBetween reads.
     */
    private void addCombineIndexMap(MappedRow row) {
        for (MappedSourceItem src : row.getSrcMapped().values()) {
            if (!"AccountView".equals(src.getMappedDim().getNumber())) {
                continue;
            }
            Integer scope = src.getScope();
            Long id = row.getId();
            Map<Object, Set<Long>> srcMap = combineIndexMap.computeIfAbsent(scope + "", e -> new HashMap<>());
            if (MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(scope)) {
                Set<Long> isSet = srcMap.computeIfAbsent(src.getNumber(), e -> new HashSet<>());
                isSet.add(id);
            } else if (MapScopeEnum.RANGE == (MapScopeEnum.getEnumByindex(scope))) {
                StringBuilder keySb = new StringBuilder(16);
                for (MappedSourceItem object : src.getScopeSourceItems()) {
                    keySb.append(object.getNumber()).append(",");
                }
                String key = keySb.substring(0, keySb.length() - 1);
                Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
                isSet.add(id);
            } else if (MapScopeEnum.LIKE == (MapScopeEnum.getEnumByindex(scope))) {
                Set<Long> isSet = srcMap.computeIfAbsent(src.getNumber(), e -> new HashSet<>());
                isSet.add(id);
            } else if (MapScopeEnum.INCLUDE == (MapScopeEnum.getEnumByindex(scope))) {
                Set<String> keySet = new HashSet<>(16);
                for (MappedSourceItem object : src.getScopeSourceItems()) {
                    keySet.add(object.getNumber());
                }
                Set<Long> isSet = srcMap.computeIfAbsent(keySet, e -> new HashSet<>());
                isSet.add(id);
            }
            break;
        }
    }

    /**
     * "*" always passes. An EqualsFilter is checked with one set lookup; any other filter is tried
     * on each data account until one matches.
     */
    private boolean accountInDataSet(Set<String> accounts, MappedRow row) {
        boolean isMatch = false;
        MappedSourceItem srcAccount = row.getSrcMapped().get("AccountView");
        String srcNumber = srcAccount.getNumber();
        if (ALL.equals(srcNumber)) {
            return true;
        }

        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        if (filter instanceof EqualsFilter) {
            // 等于
            isMatch = accounts.contains(srcNumber);
        } else {
            for (String account : accounts) {
                if (FilterFactory.getFilter(srcAccount, _ctx).isMatched(srcAccount, account, _ctx)) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }
}
