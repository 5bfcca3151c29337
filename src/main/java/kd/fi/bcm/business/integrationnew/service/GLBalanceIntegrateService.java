/*
 * Turns ledger balance rows (account, accounting and internal-dimension members, currency, book
 * type and amount fields) into value items for the OLAP output by matching each row against the
 * combined mapping rows. execute runs beforeExecute, which builds source-dimension lookups,
 * single-dimension mapping records and their indexes, default-value lists and empty-dimension
 * target members, and trims fetch types. It then loads the data, sorts mapping rows into an
 * account-high-priority set and the rest, and calls match for each data row and candidate mapping
 * row. match and execute share per-row state through the context custom params matched, priority
 * and break. Accepted values collect in the context result keyed by mapping row, and output writes
 * them at the end.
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
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceDataProvider;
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

public class GLBalanceIntegrateService extends AbstractIntegrateService {

    /**
     * Started at the beginning of execute; each info call after it labels one phase with the
     * scheme and organisation.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceIntegrateService.class);

    /**
     * Base-entity number to name, filled by initSrcInfo and read by getDataTraceDetail to label
     * each traced source value.
     */
    private final Map<String, String> srcNumNameMap = new HashMap<>(16);
    /**
     * Keyed by getKey(source, target). Holds the member written to a target dimension when an
     * accounting or internal source dimension is empty; filled by initTargetDimMemberMap.
     */
    private final Map<String, String> targetDimMemberMap = new HashMap<>(16);

    /**
     * Source dimension number to its single-dimension mapping records, covering the scheme's own
     * records plus the public mapping records.
     */
    private Map<String, DynamicObjectCollection> singleMap;
    /**
     * Source dimensions that have a single-mapping record whose source member equals the
     * empty-dimension alias, or None when no alias is enabled. The value is that alias.
     */
    private Map<String, String> singleMapWithSpecial = new HashMap<>(16);
    /**
     * Source dimension to scope string to key to mapping record ids. The key is a member number
     * for scope 1, "low,high" for scope 2, a pattern for scope 3 and a Set of members for scope 4.
     */
    private Map<String, Map<String, Map<Object, Set<Long>>>> indexMap = new HashMap<>(16);
    /**
     * Same scope-to-key-to-id layout as indexMap, built only from the account source item of
     * combined mapping rows and read with the data row's account.
     */
    private Map<String, Map<Object, Set<Long>>> combineIndexMap = new HashMap<>(16);

    /**
     * Mapped keys of every multi-dimension source dimension; match compares them with a mapping
     * row's own keys to find the dimensions that row leaves unmapped.
     */
    private final List<String> allSourceKey = new ArrayList<>();

    /**
     * Source dimension to target dimension for each single-dimension mapping (mappedtype 1).
     */
    private Map<String, String> singleDimMap;
    /**
     * Sequence of the dimension mapping for each source; the ordered branch of match sorts
     * unmapped source dimensions by it.
     */
    private Map<String, Integer> srcDimIndex;
    /**
     * Target dimension to the source that maps to it with the highest sequence, because the query
     * is sorted by sequence and later puts overwrite earlier ones.
     */
    private Map<String, String> lastSrc;
    private Map<String, List<String>> srcDefaultMap;
    /**
     * p1 holds the accounting dimensions and p2 the internal dimensions; getDataTraceDetail uses
     * them to prefix trace entries.
     */
    private Pair<Set<String>, Set<String>> asstAndComassist;
    /**
     * Entity, period and currency labels that seed every match's trace information.
     */
    private Map<String, String> commonSrcInfo;
    /**
     * Account number to mapping rows whose account source uses equals scope with priority 999;
     * only rows whose account can occur in the loaded data are kept.
     */
    private final Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
    private final List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    private static final String MATCHED = "matched";
    private static final String ALL = "*";
    private static final String IGNORE = "IGNORE";
    private static final String NONE = "None";
    /**
     * Priority recorded for a mapping row that has no AccountView source item.
     */
    private static final int srcAccountNotExist_priority = -2;
    private static final String ALL_SUFFIX = "all";
    private static final String LOCAL_SUFFIX = "local";
    private static final String FOR_SUFFIX = "for";
    /**
     * True only when beforeExecute finds a non-zero original-currency map id.
     */
    private boolean multiCurrency = false;
    private Long currencyMapId = 0L;

    /**
     * When true, every candidate mapping row and record is tried, and the getIdSet calls are
     * skipped so no index is consulted.
     */
    private boolean isNotUseIndex = false;

    /**
     * When true, empty accounting or internal dimensions get a marker member, and clearNone later
     * drops the value items that carry it.
     */
    private boolean IS_IGNORE_WHEN_SOURCENULL = false;

    /**
     * p1 tells whether an alias for empty ledger dimensions is enabled, and p2 is the alias.
     */
    private Pair<Boolean, String> glEmptyDimensionAliasSetting;

    /**
     * Per source dimension, the map returned by IntegrationUtil.buildAttrExpandedMap. A non-empty
     * entry switches "*" targets to IntegrationUtil.matchByAttrMapping instead of a plain member
     * lookup.
     */
    private final Map<String, Map<String, String>> attrExpandedMap = new HashMap<>(16);

    /**
     * The three global settings are read once, when the service is built, and hold for the whole
     * run.
     */
    public GLBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
        isNotUseIndex = ConfigServiceHelper.getGlobalBoolParam("IntegrationIsNotUseIndex");
        IS_IGNORE_WHEN_SOURCENULL = ConfigServiceHelper.getGlobalBoolParam("isIgnoreWhenSourceNull");
        glEmptyDimensionAliasSetting = ConfigServiceHelper.getGLEmptyDimensionAliasSetting();
    }

    /**
     * Keeps only the text before the first "|" of each ChangeType source number, lower-cased, so
     * that match can use it as a row field name and test its all, local or for suffix. Every
     * combined mapping row is expected to carry a ChangeType source item.
     */
    private void dealFetchType() {
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        groups.forEach(
            g -> g.forEach(row -> {
                MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
                String number = fetchType.getNumber().split("\\|")[0] //NOSONAR
                    .toLowerCase(Locale.ENGLISH);
                fetchType.setNumber(number);
            }));
    }

    /**
     * The combined groups serve both as the execute guard and as the input of initPriorityList.
     */
    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }

    @Override
    protected void beforeExecute() {
        // 获取原币映射
        currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        // A non-zero currency map id turns on multi-currency. This has to happen before
        // initSrcInfo, which then drops Currency-to-Currency single mappings and keeps only
        // currency records from that map.
        multiCurrency = currencyMapId != 0L;
        // Runs ahead of initSrcInfo; initTargetDimMemberMap must come after initSrcInfo because it
        // reads singleDimMap and singleMapWithSpecial.
        super.beforeExecute();
        // 构建源维度信息及独立维度映射
        initSrcInfo();
        // 构建源维度的默认值至Map<String,List>
        initSrcDefaultMap();
        // 获得核算维度为空时的目标成员
        initTargetDimMemberMap();
        // 获得全部的源维度编码
        initAllSourceKey();
        // Runs last so that every ChangeType number is already trimmed before match reads it.
        dealFetchType();
    }

    @Override
    protected void check() {
        super.check();
        // Multi-currency integration is refused unless the model has parameter CM031 enabled.
        if (multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
            throw new KDBizException(
                ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。", "GLBalanceIntegrateService_1",
                    "fi-bcm-business", new Object[0]));

        }
    }

    @Override
    public void execute() {
        // With no combined groups, nothing is initialised, matched or output.
        if (_ctx.getCombineMappedGroup() == null || _ctx.getCombineMappedGroup().size() == 0) {
            return;
        }

        log.startWatch();
        beforeExecute();

        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        log.info(String.format("集成方案[%s]预处理耗时", schemeAndOrg));

        // 查询总账数据
        IDataSet<IRow> ds = _provider.loadData();
        // Built after beforeExecute so the mapped organisation, period and currency from the
        // context are available.
        initCommonSrcInfo();
        // Walks the data set once to collect accounts, so the same data set is iterated again
        // below.
        initPriorityList(ds);
        log.info(String.format("集成方案[%s]查询总账数据耗时", schemeAndOrg));

        //遍历
        ds.forEach(row -> {
            //未匹配上
            _ctx.putCustomParam(MATCHED, false);
            // Both params are reset for every data row. matched records whether any mapping row
            // accepted it, and priority holds the account priority of the first accepted row.
            _ctx.putCustomParam("priority", null);
            // Ids of mapping rows whose account scope admits this row's account. A row whose id is
            // missing from the set is skipped.
            Set<Long> idSet = isNotUseIndex ? null : getIdSet((String) row.get("account"), combineIndexMap);
            Collection<MappedRow> accountHigh = accountHighPriority.values();
            // Every admitted high-priority row is tried, and break is not read in this loop, so
            // one data row can add values to several of these mapping rows.
            if (accountHigh.size() > 0) {
                for (MappedRow maprow : accountHigh) {
                    if(!isNotUseIndex && (idSet == null || !idSet.contains(maprow.getId()))){
                        continue;
                    }
                    match(row, maprow);
                }
            }
            // The remaining rows are tried in list order only when no high-priority row accepted
            // the data row.
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                for (MappedRow mrow : notHighPriorityMappedRows) {
                    if(!isNotUseIndex && (idSet == null || !idSet.contains(mrow.getId()))){
                        continue;
                    }
                    match(row, mrow);
                    // Set by match when an accepted row's priority differs from the first accepted
                    // one. For example, priorities 10, 10 and 5 let both 10s add values, then stop
                    // at the 5, which adds nothing.
                    if (_ctx.getCustomParam("break") != null) {
                        _ctx.putCustomParam("break", null);
                        // Leaves only this data row's lambda; the next data row starts with fresh
                        // params.
                        return;
                    }
                }
            }
        });
        log.info(String.format("集成方案[%s]匹配过程耗时", schemeAndOrg));
        // Marker values exist only in this mode, because initTargetDimMemberMap writes them only
        // here.
        if(IS_IGNORE_WHEN_SOURCENULL){
            clearNone();
        }
        _output.output();
        log.info(String.format("集成方案[%s]输出耗时", schemeAndOrg));

        // 后续执行
        afterExecute();
    }

    /**
     * Rebuilds each result list so that value items with any property equal to the empty-source
     * marker are dropped before output.
     */
    private void clearNone() {
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        for (Map.Entry<MappedRow, ValueList> map : resultSet.entrySet()) {
            ValueList valueList = map.getValue();
            if (valueList == null || valueList.getValueList() == null) {
                continue;
            }

            ValueList newValueList = new ValueList();
            for (IValueItem valueItem : valueList.getValueList()) {
                Map<String, Object> properties = valueItem.getProperties();
                boolean isNone = false;
                if (properties != null && properties.size() > 0) {
                    for (Map.Entry propertie : properties.entrySet()) {
                        // The marker is the member initTargetDimMemberMap assigns to empty
                        // accounting or internal dimensions when source-null values are to be
                        // ignored.
                        if ("#isSetNoneWhen@SourceNull$".equals(propertie.getValue())) {
                            isNone = true;
                            break;
                        }
                    }
                } else {
                    newValueList.addValue(valueItem);
                }
                if (!isNone) {
                    newValueList.addValue(valueItem);
                }
            }
            // Replacing the value for a key that already exists is not a structural change, so the
            // entry-set loop can go on.
            resultSet.put(map.getKey(), newValueList);
        }
    }

    private void initCommonSrcInfo() {
        commonSrcInfo = new HashMap<>();
        commonSrcInfo.put("Entity", _ctx.getMapOrg().p2);
        commonSrcInfo.put("Period", _ctx.getMapPeriod().p2);
        //如果为空，表示是综合本位币
        commonSrcInfo.put("Currency", StringUtils.isEmpty(_ctx.getMapCurrency().p2)
            ? ResManager.loadKDString("综合本位币", "TransFormulaUtil_0", "fi-bcm-business", new Object[0])
            : _ctx.getMapCurrency().p2);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLBalanceDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    /**
     * Works in four stages and returns early, without marking matched, at the first mismatch.
     * First, each source item of the mapping row is checked against the data row, building target
     * properties and trace labels. Second, source dimensions the row leaves out are resolved
     * through single-dimension mappings. Third, source dimensions with default values must hold
     * one of those values. Fourth, after the matched and priority bookkeeping, one or two value
     * items are built from the fetch-type amount fields and added to the result.
     */
    @Override
    public void match(IRow realRow, MappedRow mappedRow) {
        // Stays null when the mapping row has no ChangeType source. The row can then still count
        // as matched, but it yields no value.
        String fetchType = null;
        // Dimension key to a member map holding number. A key that is present with a null map
        // means the dimension is empty on this data row.
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) realRow.get("assgrp");
        Map<String, Map<String, String>> comassist = (Map<String, Map<String, String>>) realRow.get("comassist");

        // isIgnore turns true when a target member is IGNORE, and targetMemberExist turns false
        // when no target member can be found. Either one keeps the values out of the result.
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);

        ValueItem valueItem = new ValueItem();
        // Replaced by the account source item's priority when the mapping row has one.
        int priority = srcAccountNotExist_priority;
        // Trace labels per source dimension, seeded with entity, period and currency.
        Map<String, String> srcInfo = new HashMap<>(commonSrcInfo);
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            String mappedKey = src.getMappedDim().getMappedKey();
            String srcNumber = src.getNumber();
            String value = null, linkValue = null;
            if ("AccountBookType".equalsIgnoreCase(mappedKey)) {
                //账套类型
                value = (String) realRow.get("booktype");
                linkValue = value;
            } else if ("Currency".equalsIgnoreCase(mappedKey)) {
                //币别
                value = (String) realRow.get("currency");
                linkValue = value;
            } else if ("ChangeType".equalsIgnoreCase(mappedKey)) {
                //获取的是取数类型
                fetchType = srcNumber;
                //如果按某一币别取数，那么判断srcNumber是否存在于源值中；如果按全币别取数，过滤条件为all
                if (!fetchType.endsWith(ALL_SUFFIX) && realRow.get(fetchType) == null) {
                    return;
                }
                value = fetchType;
                //用于不匹配时存储异常信息
                linkValue = value;
            } else if ("AccountView".equals(mappedKey)) {
                value = (String) realRow.get("account");
                linkValue = value;
                // The account source item's priority drives the priority and break handling after
                // matching.
                priority = src.getPriority();
            } else {
                boolean isComassist = mappedKey.equals("comassist1") || mappedKey.equals("comassist2");
                if (isComassist) {
                    //对应内部往来维度
                    if (comassist != null && comassist.containsKey(mappedKey)) {
                        //存在该维度
                        if (comassist.get(mappedKey) == null) {
                            //值为空代表为*
                            if (!ALL.equals(srcNumber)) {
                                // An empty internal dimension only matches a "*" source member.
                                // value stays null, so the filter below is skipped, and the trace
                                // shows None.
                                return;
                            }
                            linkValue = "None";
                        } else {
                            value = comassist.get(mappedKey).get("number");
                            linkValue = value;
                        }
                    }
                } else {
                    // A dimension missing from the row leaves both value and linkValue null; the
                    // null trace label is dropped later by getDataTraceDetail.
                    if (assgrp != null && assgrp.containsKey(mappedKey)) {
                        //对应核算维度 存在该维度
                        if (assgrp.get(mappedKey) == null) {
                            if (!ALL.equals(srcNumber)) {
                                return;
                            }
                            linkValue = "None";
                        } else {
                            value = assgrp.get(mappedKey).get("number");
                            linkValue = value;
                        }
                    }
                }
            }
            //（非 *）操作，判断msrc中映射的源值是否匹配
            if (value != null && !ALL.equals(srcNumber)) {
                if (!(FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx))) {
                    return;
                }
            }
            srcInfo.put(mappedKey, linkValue);
            //单维映射处理
            DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation()
                .getSingeDimRelationByDimId(src.getMappedDim().getId());
            // When this source dimension also has a single-dimension relation, the mapping row's
            // member for the related target decides that target's property.
            if (singlePair != null) {
                String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
                String targetMember = mappedRow.getTargMapped().get(targetDimension).getNumber();
                if (IGNORE.equalsIgnoreCase(targetMember)) {
                    flagMap.put("isIgnore", true);
                } else if (ALL.equals(targetMember)) {
                    if (value == null) {
                        //源值为空，目标成员不存在
                        flagMap.put("targetMemberExist", false);
                    } else {
                        String realSrcDim = singlePair.getSourceDimItem().getDimItem().getMappedKey();
                        Map<String, String> reverseIndex = attrExpandedMap.get(realSrcDim);
                        if (reverseIndex != null && !reverseIndex.isEmpty()) {
                            String attrMatchResult = IntegrationUtil.matchByAttrMapping(attrExpandedMap, value,
                                realSrcDim, targetDimension, _ctx.getModel().p2);
                            if (attrMatchResult != null) {
                                valueItem.setProperty(targetDimension, attrMatchResult);
                            } else {
                                flagMap.put("targetMemberExist", false);
                                valueItem.setProperty(targetDimension, value);
                            }
                        } else {
                            IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2,
                                targetDimension, value);
                            if (m == null) {
                                flagMap.put("targetMemberExist", false);
                            }
                            valueItem.setProperty(targetDimension, m == null ? value : m.getNumber());
                        }
                    }
                } else {
                    // A fixed target member is written as given.
                    valueItem.setProperty(targetDimension, targetMember);
                }
            }
        }

        //最后获取映射存在的空缺的独立维度值
        int allSourceSize = allSourceKey.size();
        // The single-mapping stage runs only when the mapping row covers fewer source dimensions
        // than allSourceKey holds.
        if (allSourceSize > mappedRow.getSrcMapped().size()) {
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            // Ordered mode lets several source dimensions feed one target: the first that matches
            // wins, and the row is rejected only when the last source for that target fails.
            if (isDataTransUseDimMapOrder) {
                Map<String, Boolean> targetFlagMap = new HashMap<>(16);
                // CollectionUtils.disjunction returns the keys found in only one of the two lists.
                // They are sorted by mapping sequence, unknown keys last; for example, sequences
                // X=2, Y=1 and unknown Z give Y, X, Z.
                ArrayList<String> emptySrc = new ArrayList<>(CollectionUtils.disjunction(allSourceKey, mappedRowKey));
                emptySrc.sort(Comparator.comparingInt(o -> srcDimIndex.getOrDefault(o, 9999)));
                for (String srcDim : emptySrc) {
                    String srcMember = null;
                    String linkValue = null;
                    // targetDimension is null when the source dimension has no single-dimension
                    // target; existTarget tells that case apart.
                    String targetDimension = singleDimMap.get(srcDim);
                    boolean existTarget = singleDimMap.containsKey(srcDim);
                    // A target already set by an earlier source dimension in this loop is not
                    // resolved again.
                    if (targetFlagMap.getOrDefault(targetDimension, false)) {
                        // 该目标维度已匹配，跳过
                        continue;
                    }
                    if ("Currency".equals(srcDim)) {
                        //币别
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
                                    // An empty internal dimension with an unset target gets the
                                    // empty member (alias, short-number None, ICNone or marker)
                                    // and adds nothing to matching.
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        //为空,可以匹配上
                                        valueItem.setProperty(targetDimension,
                                            targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                                    }
                                    linkValue = "None";
                                }
                            } else if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                valueItem.setProperty(targetDimension,
                                    targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                            }
                        } else if (assgrp != null && assgrp.containsKey(srcDim)) {
                            if (assgrp.get(srcDim) != null) {
                                srcMember = assgrp.get(srcDim).get("number");
                                linkValue = srcMember;
                            } else {
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension,
                                        targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                                }
                                linkValue = "None";
                            }
                        } else if (existTarget && valueItem.getProperty(targetDimension) == null) {
                            valueItem.setProperty(targetDimension,
                                targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                        }
                    }
                    // When the dimension has a single-mapping record for the alias or None, the
                    // empty member becomes the source value, so that record can be matched like
                    // any other member.
                    if (srcMember == null && !StringUtil.isEmptyString(singleMapWithSpecial.get(srcDim))) {
                        srcMember = targetDimMemberMap.get(getKey(srcDim, targetDimension));
                    }
                    // With no source value, only the trace label is kept and no single mapping is
                    // tried.
                    if (srcMember == null) {
                        if(!StringUtils.isEmpty(linkValue)){
                            srcInfo.put(srcDim, linkValue);
                        }
                        continue;
                    }
                    // Example: sources A (sequence 1) and B (sequence 2) both map to target T, so
                    // lastSrc gives B. If A fails, B is tried; if B matches, T is done; if B fails
                    // too, the data row is rejected.
                    if (existTarget) {
                        DynamicObjectCollection col = singleMap.get(srcDim);
                        if(matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)){
                            targetFlagMap.put(targetDimension, true);
                        }else if(srcDim.equals(lastSrc.get(targetDimension))){
                            //都对应同一个映射记录，如果此项为最后一项，并且在之前没有映射上，直接跳过不输出
                            return;
                        }
                    }
                    srcInfo.put(srcDim, linkValue);
                }
            } else {
                // Unordered mode resolves every unmapped source dimension on its own. Any failure
                // rejects the data row.
                Collection<String> emptySrc = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
                for (String srcDim : emptySrc) {
                    String srcMember = null;
                    String linkValue = null;
                    String targetDimension = singleDimMap.get(srcDim);
                    boolean existTarget = singleDimMap.containsKey(srcDim);
                    if ("Currency".equals(srcDim)) {
                        //币别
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
                                        //为空,可以匹配上
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                                    }
                                    linkValue = "None";
                                }
                            } else if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                valueItem.setProperty(targetDimension, targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                            }
                        } else if (assgrp != null && assgrp.containsKey(srcDim)) {
                            if (assgrp.get(srcDim) != null) {
                                srcMember = assgrp.get(srcDim).get("number");
                                linkValue = srcMember;
                            } else {
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                                }
                                linkValue = "None";
                            }
                        } else if (existTarget && valueItem.getProperty(targetDimension) == null) {
                            valueItem.setProperty(targetDimension, targetDimMemberMap.get(getKey(srcDim, targetDimension)));
                        }
                    }
                    if (srcMember == null && !StringUtil.isEmptyString(singleMapWithSpecial.get(srcDim))) {
                        srcMember = targetDimMemberMap.get(getKey(srcDim, targetDimension));
                    }
                    if (srcMember == null) {
                        if(!StringUtils.isEmpty(linkValue)){
                            srcInfo.put(srcDim, linkValue);
                        }
                        continue;
                    }
                    DynamicObjectCollection col = singleMap.get(srcDim);
                    // A source value whose dimension has no single mapping records rejects the
                    // row, whether or not the dimension has a target.
                    if (col == null) {
                        return;
                    } else if (existTarget&&!matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
                        return;
                    }
                    srcInfo.put(srcDim, linkValue);
                }
            }
        }

        // 对于有默认值的源维度，取数字段要在默认值集合中，否则不匹配
        for (Map.Entry<String, List<String>> entry : srcDefaultMap.entrySet()) {
            // Dimensions already resolved above are not checked against their default values.
            String key = entry.getKey();
            if (srcInfo.containsKey(key)) {
                continue;
            }
            boolean isComassist = key.equals("comassist1") || key.equals("comassist2");
            String srcMember;
            // 内部往来维度
            if (isComassist) {
                if (comassist == null || !comassist.containsKey(key)) {
                    // An internal dimension missing from the row is not constrained.
                    continue;
                } else if (comassist.get(key) == null) {
                    // An empty internal dimension cannot equal any default value, so the row is
                    // rejected.
                    return;
                }
                srcMember = comassist.get(key).get("number");
            } else {
                // 核算维度
                if (assgrp == null || !assgrp.containsKey(key)) {
                    // An accounting dimension missing from the row is not constrained.
                    continue;
                } else if (assgrp.get(key) == null) {
                    // An empty accounting dimension cannot equal any default value, so the row is
                    // rejected.
                    return;
                }
                srcMember = assgrp.get(key).get("number");
            }
            // The member has to be one of the default numbers collected by initSrcDefaultMap.
            if (!entry.getValue().contains(srcMember)) {
                // 默认值与取数字段不一致
                return;
            }
            // 当源值不为空时放入srcInfo
            if (StringUtils.isNotEmpty(srcMember)) {
                srcInfo.put(key, srcMember);
            }
        }

        //遍历结束
        _ctx.putCustomParam(MATCHED, true);
        //优先级与已匹配的不同时，中断后续匹配
        if (_ctx.getCustomParam("priority") != null
            && priority != (int) _ctx.getCustomParam("priority")) {
            // The first accepted mapping row fixes the priority for this data row. An accepted row
            // with a different priority only signals execute to stop, and it contributes no value.
            _ctx.putCustomParam("break", true);
            return;
        } else {
            _ctx.putCustomParam("priority", priority);
        }

        ValueItem newItem = null;
        boolean isNegate = mappedRow.isNegate();
        // 当取数字段为null时，该账簿不进行数据传输。
        if (fetchType == null) {
            // matched is already true here, so the lower-priority rows are not tried even though
            // nothing is output.
            return;
        }
        // An all type yields two items. For example, xall reads field xlocal into valueItem with
        // the context currency, and field xfor into newItem, built from valueItem, with currency
        // OC.
        if (fetchType.endsWith(ALL_SUFFIX)) {
            String fetchLocal = fetchType.replace(ALL_SUFFIX, LOCAL_SUFFIX);
            BigDecimal amount = new BigDecimal(realRow.get(fetchLocal).toString());
            valueItem.setValue(isNegate ? amount.negate() : amount);
            valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            // ChangeType is overwritten before each trace so that the trace names the concrete
            // field. buildDataTrace reads srcInfo at once, so the second overwrite does not affect
            // the first trace.
            srcInfo.put("ChangeType", fetchLocal);
            buildDataTrace(valueItem, isNegate, amount, srcInfo);
            String fetchFor = fetchType.replace(ALL_SUFFIX, FOR_SUFFIX);
            newItem = new ValueItem(valueItem);
            amount = new BigDecimal(realRow.get(fetchFor).toString());
            newItem.setValue(isNegate ? amount.negate() : amount);
            newItem.setProperty("Currency", "OC");
            srcInfo.put("ChangeType", fetchFor);
            buildDataTrace(newItem, isNegate, amount, srcInfo);
        } else {
            BigDecimal amount = new BigDecimal(realRow.get(fetchType).toString());
            valueItem.setValue(isNegate ? amount.negate() : amount);
            // A for type carries original-currency amounts and is tagged OC; any other type gets
            // the context currency.
            if (fetchType.endsWith(FOR_SUFFIX)) {
                valueItem.setProperty("Currency", "OC");
            } else {
                valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            }
            buildDataTrace(valueItem, isNegate, amount, srcInfo);
        }
        // The result list is keyed by mapping row, so every data row accepted by the same mapping
        // row appends to one list.
        if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
            ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
            vl.addValue(valueItem);
            if (newItem != null) {
                vl.addValue(newItem);
            }
        }
    }

    /**
     * Concatenates target then source, for example InternalCompany and comassist1 give
     * InternalCompanycomassist1.
     */
    private static String getKey(String srcDim, String targetDimension) {
        return targetDimension + srcDim;
    }

    private void buildDataTrace(ValueItem item, boolean isNegate, BigDecimal amount, Map<String, String> srcInfo) {
        // Nothing is recorded when tracing is off or the amount is zero. compareTo treats 0.00 as
        // zero too.
        if (!isOpenTrace || BigDecimal.ZERO.compareTo(amount) == 0) {
            return;
        }
        String detail = getDataTraceDetail(srcInfo);

        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        // The recorded value is the signed result, while v keeps the raw amount. Negating 100
        // gives m -100, v 100 and the subtract symbol.
        String m = (item.getValue() instanceof BigDecimal) ? ((BigDecimal) item.getValue()).toPlainString()
            : item.getValue().toString();
        dataTraceFrom.setM(m);
        String symbol = isNegate ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
        dataTraceFrom.setSymbol(symbol);
        List<DataTraceFromItem> ld = new ArrayList<>();
        dataTraceFrom.setDf(ld);
        DataTraceFromItem dci = new DataTraceFromItem();
        // The trace holds exactly one source item, whose detail describes every source dimension
        // that was used.
        dci.setS(1);
        dci.setD(detail);
        dci.setV(amount.toPlainString());
        dci.setOprt(symbol);
        ld.add(dci);
        item.setDataTraceFrom(dataTraceFrom);
    }

    /**
     * 获得数据痕迹详情
     */
    private String getDataTraceDetail(Map<String, String> srcInfo) {
        StringBuilder sb = new StringBuilder();
        // Null labels are skipped. Entries come in the map's iteration order, each as
        // key|name：value with an asst/ or comassist/ prefix for those dimension kinds.
        srcInfo.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            if (asstAndComassist.p1.contains(k)) {
                sb.append("asst/");
            } else if (asstAndComassist.p2.contains(k)) {
                sb.append("comassist/");
            }
            sb.append(k).append("|").append(srcNumNameMap.get(k)).append("：").append(v);
            // 添加分割符
            sb.append("，");
        });
        if (sb.length() != 0) {
            // Removes the trailing full-width comma.
            return sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 配置在独立维度下的属性
     *
     * @param srcMember   源值
     * @param srcDim      源维度
     * @param issinglemap 映射元数据
     * @param valueItem   映射数据
     * @return 是否匹配
     */
    private boolean matchSingleMemMap(String srcMember, String srcDim, List<DynamicObject> issinglemap, ValueItem valueItem, String targetDim, Map<String, Boolean> flagMap) {
        // Single-mapping records are grouped into priority tiers by scope: equals with a specific
        // member is HIGH, equals with "*" is LOW, and range, include and like get their own tiers.
        // The first passing record of each tier gives that tier's target, and the tier with the
        // largest key wins.
        boolean matchSingle = false;
        if (issinglemap == null) {
            return false;
        }
        //值：目标值 Key：优先级
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        // Ids of records whose scope key admits the source member. When the dimension has no
        // index, the set is empty and every record is skipped.
        Set<Long> idSet = isNotUseIndex ? null : getIdSet(srcMember, srcDim);
        Map<String, String> attrReverseIndex = attrExpandedMap.get(srcDim);
        boolean hasAttrMapping = attrReverseIndex != null && !attrReverseIndex.isEmpty();
        for (DynamicObject isObject : issinglemap) {
            if(!isNotUseIndex && (idSet == null || !idSet.contains(isObject.getLong("id")))){
                continue;
            }
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // All entries of a record are merged into one source item, which lets a range or
            // include record be filtered as a whole.
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = (sourceItem == null || !ALL.equals(sourceItem.getNumber()))
                    ? ValueItemPriorityEnum.HIGH.getValue() : ValueItemPriorityEnum.LOW.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            //该优先级还没有匹配结果时才去获取值，这样只需要获取一次
            if (tempTargetMap.get(isPriority) == null) {
                // An empty source member fails the whole lookup, not just this record.
                if (StringUtils.isEmpty(srcMember)) {
                    return false;
                }
                //判定条件，有条件按照条件过滤，没有的话只要保证源值存在就行
                if (sourceItem != null && !ALL.equals(sourceItem.getNumber())) {
                    if (!(FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx))) {
                        continue;
                    }
                }
                String targetMemNum = isObject.getString("targmembnumber");
                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                } else if (ALL.equals(targetMemNum)) {
                    if(hasAttrMapping){
                        String attrMatchResult = IntegrationUtil.matchByAttrMapping(
                                attrExpandedMap, srcMember, srcDim, targetDim, _ctx.getModel().p2);
                        tempTargetMap.put(isPriority, attrMatchResult != null ? attrMatchResult : "");
                    } else {
                        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2,
                                targetDim, srcMember);
                        tempTargetMap.put(isPriority, m != null ? m.getNumber() : "");
                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }
        if (tempTargetMap.size() > 0) {
            // Example: when both the HIGH tier and the LIKE tier hold results, the one under the
            // larger enum value is used.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            // The property is still written for an empty or IGNORE target, but the flags keep the
            // value out of the result.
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

    private Set<Long> getIdSet(String srcMember, String srcDim) {
        Set<Long> idSet = new HashSet<>();
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.get(srcDim);
        if (scopeMap == null) {
            // Returns an empty, non-null set, so callers skip every record.
            return idSet;
        }
        return getIdSet(srcMember, scopeMap);
    }

    private Set<Long> getIdSet(String srcMember, Map<String, Map<Object, Set<Long>>> scopeMap) {
        Set<Long> idSet = new HashSet<>();
        //遍历下map，查询出id的集合，之后在去遍历
        for (Map.Entry<String, Map<Object, Set<Long>>> mapEntry: scopeMap.entrySet()) {
            String key = mapEntry.getKey();
            Map<Object, Set<Long>> value = mapEntry.getValue();
            if ("1".equals(key)) {
                Set<Long> ids1 = value.get(srcMember);
                if(ids1 != null){
                    idSet.addAll(ids1);
                }
                Set<Long> ids2 = value.get("*");
                if(ids2 != null){
                    idSet.addAll(ids2);
                }
            } else if ("2".equals(key)) {
                for(Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()){
                    boolean isInIndexBetween = checkIsInIndexBetween((String) valueEntry.getKey(), srcMember);
                    if(isInIndexBetween){
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            } else if ("3".equals(key)) {
                for(Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()){
                    boolean isInIndexLike = checkIsInIndexLike((String) valueEntry.getKey(), srcMember);
                    if(isInIndexLike){
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            } else if ("4".equals(key)) {
                for(Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()){
                    Set<String> indexSet = (Set<String>) valueEntry.getKey();
                    if(indexSet.contains(srcMember)){
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * The key is split at every wildcard ('%', '*', '?', '_') and each part must occur somewhere in
     * the member. For example, "10%" admits "1001" and also "2010". A pattern of only '%' admits
     * everything.
     */
    private boolean checkIsInIndexLike(String key, String compare) {
        // A leading wildcard gives an empty first part, which every member contains; for example,
        // %10 only needs 10 to appear.
        for (String part : key.split("[%*?_]")) {
            if (!compare.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bounds may come in either order and are compared as strings, inclusive. With 1001,1999,
     * the member 1500 is inside, 15 is inside as well because of string order, and 2 is outside.
     */
    private boolean checkIsInIndexBetween(String key, String compare) {
        String[] split = key.split(",");
        String big = split[0];
        String small = split[1];
        if(big.compareTo(small) < 0){
            String temp = small;
            small = big;
            big = temp;
        }
        return big.compareTo(compare) >= 0 && small.compareTo(compare) <= 0;
    }

    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        // The source item takes the record's scope, not a scope of its own entry.
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum,
            _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    private void initSrcInfo() {
        //查询baseent维度集合
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        // The scheme's base entities give id-to-number lookups and the number-to-name map used for
        // traces.
        DynamicObjectCollection baseents = QueryServiceHelper.query("bcm_isbaseentlist", "id,number,name",
            new QFilter[]{filter});
        Map<Long, String> baseentMap = new HashMap<>(16);
        for (DynamicObject ent : baseents) {
            baseentMap.put(ent.getLong("id"), ent.getString("number"));
            srcNumNameMap.put(ent.getString("number"), ent.getString("name"));
        }

        //固定的内部往来和核算维度
        asstAndComassist = IntegrationUtil.getBaseEntity(_ctx);

        //获得映射关系的集合
        DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap",
            "sequence,mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension",
            new QFilter[]{filter}, "sequence");
        //独立维度映射情况，key：源维度 value：目标维度
        singleDimMap = new HashMap<>();
        // Filled in mapping-sequence order, so a source listed twice keeps its later target and
        // lastSrc keeps the last source for each target.
        srcDimIndex = new HashMap<>(16);
        lastSrc = new HashMap<>(16);
        for (DynamicObject dot : dimMap) {
            //只要独立维度的数据
            if (dot.getInt("mappedtype") == 1) {
                long targetId = dot.getLong("isdimmaptargentry.tagdimension");
                long srcId = dot.getLong("isdimmapsrcentry.srcdimension");
                String src = baseentMap.get(srcId);
                String target = MemberReader.getDimensionNumById(targetId);
                // In multi-currency mode, currency is converted by the currency map rather than by
                // this single mapping.
                if (multiCurrency && "Currency".equals(src) && "Currency".equals(target)) {
                    continue;
                }
                singleDimMap.put(src, target);
                srcDimIndex.put(src, dot.getInt("sequence"));
                lastSrc.put(target, src);
            }
        }

        //获取公共映射并构建映射的结构
        Map<Long, Map<String, Object>> pubMap = IntegrationUtil.getPubMap(_ctx.getSchema().p1, null);
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        // Records of referenced public mappings are loaded along with the scheme's own records.
        if (pubMap.size() > 0) {
            filter.or(new QFilter("pubmappingid", "in", pubMap.keySet()));
        }

        DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap",
            "scope,dimmapid,pubmappingid,targmembnumber,srcmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,"
                + "issinglemapentry.srcmembid,issinglemapentry.seq",
            new QFilter[]{filter});

        //加上公共映射和自身
        List<DynamicObject> allSingleMapList = IntegrationUtil.addPubMapping(allSingleMap, pubMap);

        singleMap = new HashMap<>();

        for (DynamicObject e : allSingleMapList) {
            // The first entry's source dimension decides which source dimension a record belongs
            // to.
            Long srcDimId = e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim");
            String srcDimNum = baseentMap.get(srcDimId);
            // In multi-currency mode, only currency records from the defined currency map are
            // kept.
            if (multiCurrency && "Currency".equals(srcDimNum) && !currencyMapId.equals(e.getLong("dimmapid"))) {
                continue;
            }
            singleMap.computeIfAbsent(srcDimNum, k -> new DynamicObjectCollection());
            DynamicObjectCollection col = singleMap.get(srcDimNum);
            col.add(e);
            //要看空维值是否已经被替换
            if(glEmptyDimensionAliasSetting.p1){
                if(glEmptyDimensionAliasSetting.p2.equals(e.getString("srcmembnumber"))){
                    singleMapWithSpecial.put(srcDimNum, glEmptyDimensionAliasSetting.p2);
                }
            } else {
                if (NONE.equals(e.getString("srcmembnumber"))) {
                    singleMapWithSpecial.put(srcDimNum, NONE);
                }
            }
            if(!isNotUseIndex){
                addIndexMap(srcDimNum, e);
            }
        }
        // Runs after singleMap is built and shares the same public mapping and base-entity
        // lookups.
        initAttrMapping(pubMap, baseentMap);
    }

    private void initAttrMapping(Map<Long, Map<String, Object>> pubMap, Map<Long, String> baseentMap) {
        attrExpandedMap.putAll(IntegrationUtil.buildAttrExpandedMap(pubMap, baseentMap, _ctx.getModel().p2));
    }

    /**
     * 创建索引
     * @param srcDimNum 源维度
     * @param obj 行数据
     */
    private void addIndexMap(String srcDimNum,DynamicObject obj){
        // Scope 1 is keyed by the record's own source member, scope 2 by its first two entries
        // joined with a comma (the form checkIsInIndexBetween splits), scope 3 by the first
        // entry's pattern, and scope 4 by the set of all entry members.
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.computeIfAbsent(srcDimNum, e -> new HashMap<>());
        String scope = obj.getString("scope");
        if("1".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            String srcmembnumber = obj.getString("srcmembnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(srcmembnumber, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        } else if("2".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            String key = issinglemapentry.get(0).getString("srcmemnumber") + "," + issinglemapentry.get(1).getString("srcmemnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        } else if("3".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            String key = issinglemapentry.get(0).getString("srcmemnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        } else if("4".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            Set<String> keySet = new HashSet<>(16);
            for (DynamicObject object : issinglemapentry){
                keySet.add(object.getString("srcmemnumber"));
            }
            Set<Long> isSet = srcMap.computeIfAbsent(keySet, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        }
    }


    /**
     * Only single mappings whose source is an accounting or internal dimension, compared ignoring
     * case, get an empty member.
     */
    private void initTargetDimMemberMap() {
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        DynamicObjectCollection dims = QueryServiceHelper.query(
            "bcm_dimension", "id,number,shortnumber", new QFilter[]{filter});
        //获取维度短编码
        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e -> number2Short.put(e.getString("number"), e.getString("shortnumber")));
        // 获取独立维度中的核算维度和内部往来维度
        Pair<Set<String>, Set<String>> asstNums = IntegrationUtil.getAsstInSingle(_ctx);

        singleDimMap.forEach((src, target) -> {
            if (asstNums.p1.stream().anyMatch(p -> p.equalsIgnoreCase(src))
                || asstNums.p2.stream().anyMatch(p -> p.equalsIgnoreCase(src))) {
                String glEmptyDimensionAlias = singleMapWithSpecial.get(src);
                // A flagged alias or None record wins, so an empty dimension is matched through
                // that record's own target.
                if(!StringUtil.isEmptyString(glEmptyDimensionAlias)){
                    targetDimMemberMap.put(getKey(src, target), glEmptyDimensionAlias);
                } else if(!IS_IGNORE_WHEN_SOURCENULL){
                    if (target.equals("InternalCompany")) {
                        targetDimMemberMap.put(getKey(src, target), "ICNone");
                    } else {
                        // A target with short number AB gets ABNone; InternalCompany gets ICNone
                        // instead.
                        targetDimMemberMap.put(getKey(src, target), number2Short.get(target) + "None");
                    }
                } else {
                    // The marker lets clearNone remove these values after matching.
                    targetDimMemberMap.put(getKey(src, target), "#isSetNoneWhen@SourceNull$");
                }
            }
        });
    }

    private void initSrcDefaultMap() {
        srcDefaultMap = new HashMap<>();
        _ctx.getSourceDefaultValsMap().values().forEach(e -> {
            String key = e.getDimItem().getNumber();
            // Several default-value entries for the same dimension add to one list.
            srcDefaultMap.computeIfAbsent(key, k -> new ArrayList<>());
            List<String> members = srcDefaultMap.get(key);
            e.getDefVals().forEach(p -> members.add(p.getNumber()));
        });
    }

    private void initAllSourceKey() {
        for (Map.Entry<Long, MappedDimItem> aSource : _ctx.getMappedRelation().getMultiDimRelaionPair()
            .getSourceDimMap().entrySet()) {
            // Keyed by mapped key, the same key that match reads from each source item's mapped
            // dimension.
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }


    /**
     * 初始化优先级列表 存在科目同时映射时，科目的相对优先级
     */
    private void initPriorityList(IDataSet<IRow> dataSet) {
        //存着所有的映射关系
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
        // With no mapping groups, both priority lists and the combined index stay empty.
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
            return;
        }

        Set<String> accounts = new HashSet<>(16);
        // Collects every account in the data, so mapping rows for absent accounts can be dropped.
        dataSet.forEach(row -> accounts.add(row.get("account").toString()));
        serviceMappedGroup.forEach(g -> g.forEach(row -> {
            //映射行的科目需存在于实际数据中
            if (!accountInDataSet(accounts, row)) {
                return;
            }

            boolean accountHigh = false;

            for (MappedSourceItem src : row.getSrcMapped().values()) {
                // Only an account source with equals scope and priority 999 puts a row into the
                // high-priority set, keyed by its account number.
                if ("AccountView".equals(src.getMappedDim().getNumber())
                    && MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope()) && src.getPriority() == 999) {
                    accountHighPriority.put(src.getNumber(), row);
                    accountHigh = true;
                    break;
                }
            }
            if (!accountHigh) {
                notHighPriorityMappedRows.add(row);
            }
            // Both high-priority and ordinary rows are indexed, because execute filters both lists
            // by the same account id set.
            if (!isNotUseIndex) {
                addCombineIndexMap(row);
            }
        }));
    }

    private void addCombineIndexMap(MappedRow row){
        // Only the first AccountView source is indexed; the break after it ends the loop, and
        // other dimensions are skipped before reaching it.
        for (MappedSourceItem src : row.getSrcMapped().values()){
            if(!"AccountView".equals(src.getMappedDim().getNumber())){
                continue;
            }
            Integer scope = src.getScope();
            Long id = row.getId();
            Map<Object, Set<Long>> srcMap = combineIndexMap.computeIfAbsent(scope + "", e -> new HashMap<>());
            if (MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(scope)) {
                Set<Long> isSet = srcMap.computeIfAbsent(src.getNumber(), e -> new HashSet<>());
                isSet.add(id);
            } else if (MapScopeEnum.RANGE == MapScopeEnum.getEnumByindex(scope)) {
                StringBuilder keySb = new StringBuilder(16);
                for (MappedSourceItem object : src.getScopeSourceItems()){
                    keySb.append(object.getNumber()).append(",");
                }
                // Range members are joined with commas, for example 1001,1999, and
                // checkIsInIndexBetween reads the first two.
                String key = keySb.substring(0, keySb.length() - 1);
                Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
                isSet.add(id);
            } else if (MapScopeEnum.LIKE == MapScopeEnum.getEnumByindex(scope)) {
                Set<Long> isSet = srcMap.computeIfAbsent(src.getNumber(), e -> new HashSet<>());
                isSet.add(id);
            } else if (MapScopeEnum.INCLUDE == MapScopeEnum.getEnumByindex(scope)) {
                Set<String> keySet = new HashSet<>(16);
                for (MappedSourceItem object : src.getScopeSourceItems()){
                    keySet.add(object.getNumber());
                }
                Set<Long> isSet = srcMap.computeIfAbsent(keySet, e -> new HashSet<>());
                isSet.add(id);
            }
            break;
        }
    }

    //映射行的科目可能不存在于数据之中，需要去判断
    private boolean accountInDataSet(Set<String> accounts, MappedRow row) {
        boolean isMatch = false;
        MappedSourceItem srcAccount = row.getSrcMapped().get("AccountView");
        String srcNumber = srcAccount.getNumber();
        // A "*" account admits the row whatever accounts the data holds.
        if (ALL.equals(srcNumber)) {
            return true;
        }
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        // An equals filter needs only a set lookup; the other filters test each account until one
        // passes.
        if (filter instanceof EqualsFilter) {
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
