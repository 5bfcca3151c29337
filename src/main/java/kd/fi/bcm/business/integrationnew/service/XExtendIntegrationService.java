/*
 * Maps source rows into an extension model: each row's dimension values are translated through
 * single-dimension member mapping rules, and the resulting values, together with the extension
 * fields, are collected into the context result for output. The constructor reads the scheme,
 * extension fields, mapping rules, dimension lists and member tables once and keeps them in fields
 * that all later calls share. execute checks the extension-model lock, loads rows from the
 * provider, calls match for each row, then writes through the output. match walks the mapped
 * source and target dimensions, and matchSingleMemMap picks the winning rule for each dimension,
 * optionally narrowing candidate rules through a per-mapping index built by addIndexMap and read
 * by getIdSet.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.XExtendOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.XExtendDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Extends the flow integration base, supplying the extension-model provider and output and the row
 * matching logic; every lookup built in the constructor lives as long as the instance.
 */
public class XExtendIntegrationService extends AbstractFlowIntergrateService {

    /**
     * Numbers of the extension-model fields, in their configured sequence; match copies a value
     * for each of them into every accepted row.
     */
    List<String> extendFields = new ArrayList<>();
    /**
     * Lower-cased target dimension number mapped to source dimension number, taken only from
     * single mapping pairs of mapped type 1; match uses it to find which row column holds a target
     * dimension's value.
     */
    protected Map<String, String> mapkey;
    /**
     * Single-map rule records keyed by dimmapid, loaded for the scheme in the constructor and
     * filled lazily in match for ids not yet present.
     */
    protected Map<Long, List<DynamicObject>> singleMap;

    /**
     * 维度编码，用户自定义维度 + 系统维度
     */
    protected List<String> dimNumber = new ArrayList<>(10);

    /**
     * 前置信息
     */
    protected Set<String> preNumber = new HashSet<>(10);

    /**
     * Custom-parameter key set to true once a row yields a value item; execute resets it before
     * each row.
     */
    protected static final String MATCHED = "matched";
    /**
     * Target member number that marks a row as ignored; when it is the winning target,
     * matchSingleMemMap sets the isIgnore flag.
     */
    protected static final String IGNORE = "IGNORE";
    protected static final String TARMEMBERNOTEXIST = "tarMemberNotExist";
    protected static final String TARMEMBERNOTLEAF = "tarMemberNotLeaf";
    protected static final String CHECKRESULT = "checkresult";

    /**
     * Dimension number mapped to a map of member number and its leaf flag, for every dimension of
     * the model; its key set also drives initLowerKeyMap.
     */
    protected Map<String, Map<String, Boolean>> memberCollection;

    /**
     * 映射源维度的key
     */
    protected List<String> allSourceKey = new ArrayList<>();
    /**
     * Each dimension number from memberCollection mapped to its lower-case form, so match does not
     * lower-case the same key for every row.
     */
    protected Map<String, String> lowerKeyMap;
    /**
     * 拓展模型id
     */
    protected long extendModelId;
    /**
     * Fields read for single-map rules, including the source entries whose order
     * (issinglemapentry.seq) later decides range bounds and merge order.
     */
    protected String selectField = "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname,issinglemapentry.seq,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";

    /**
     * Non-system dimensions of the model ordered by dseq; initDimNumber takes their numbers first.
     */
    DynamicObjectCollection userdefinedDims;

    /**
     * Read from the global parameter IntegrationIsNotUseIndex; when true, every rule of a mapping
     * is tried instead of only the candidates found through indexMap.
     */
    private boolean isNotUseIndex = false;

    /**
     * dimMappedId to scope code to index key to rule ids; the key is a member number for scope 1,
     * a "first,second" pair for scope 2, a pattern for scope 3 and a set of member numbers for
     * scope 4.
     */
    private Map<Long, Map<String, Map<Object, Set<Long>>>> indexMap = new HashMap<>(16);

    /**
     * The init calls run in a fixed order: mapkey and singleMap need the context relations,
     * initDimNumber needs userdefinedDims, and initLowerKeyMap needs memberCollection filled
     * first. extendModelId is also published as the custom parameter extendModelId for the rest of
     * the run.
     */
    public XExtendIntegrationService(IIntegrateContext ctx) {
        super(ctx);
        this.isNotUseIndex = ConfigServiceHelper.getGlobalBoolParam("IntegrationIsNotUseIndex");
        DynamicObject isScheme = BusinessDataServiceHelper.loadSingle(ctx.getSchema().p1, "bcm_isscheme", "extendsmodel.id");
        extendModelId = isScheme.getLong("extendsmodel.id");
        /* 查询拓展字段编码 */
        BusinessDataServiceHelper
                .loadFromCache("bcm_extmodelfield", "extfield.number", new QFilter("extmodelid", "=",
                        Long.valueOf(extendModelId)).toArray(), "sequence").values().forEach(s -> extendFields.add(s.getString("extfield.number")));
        ctx.putCustomParam("extendModelId", extendModelId);
        initPreNumber();
        this.mapkey = new HashMap<>(16);
        ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v -> {
            // Only mapped type 1 pairs contribute; the target number is lower-cased because row
            // columns are looked up in lower case.
            if (v.getMappedType() == 1) {
                this.mapkey.put(v.getTargetDimItem().getDimItem().getNumber().toLowerCase(Locale.ENGLISH), v.getSourceDimItem().getDimItem().getNumber());
            }
        });

        this.initSingleMap();
        this.userdefinedDims = QueryServiceHelper.query("bcm_dimension",
                "id,name,fieldmapped,membermodel,number,dseq", new QFBuilder().add("model", "=", _ctx.getModel().p1)
                        .add("issysdimension", "=", "0")
                        .toArray(), "dseq");
        this.initDimNumber();
        this.initMemberCollection();
        this.initAllSourceKey();
        this.initLowerKeyMap();
    }

    private void initLowerKeyMap() {
        lowerKeyMap = new HashMap<>();
        memberCollection.keySet().forEach(dim -> {
            lowerKeyMap.put(dim, dim.toLowerCase(Locale.ENGLISH));
        });
    }

    /**
     * Entity, year, period and currency are the pre-information dimensions; initAllSourceKey keeps
     * them out of the source keys it adds.
     */
    private void initPreNumber() {
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
        preNumber.add(DimEntityNumEnum.YEAR.getNumber());
        preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
        preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
    }

    /**
     * Builds the target dimension numbers that match will map: user-defined dimensions in dseq
     * order followed by a fixed set of system dimensions, without the pre-information ones. It
     * does anything only while the list is still empty.
     */
    private void initDimNumber() {
        if (dimNumber.isEmpty()) {
            dimNumber = userdefinedDims.stream().map((d) -> d.getString("number")).collect(Collectors.toList());
            dimNumber.add(DimEntityNumEnum.INTERCOMPANY.getNumber());
            dimNumber.add(DimEntityNumEnum.CHANGETYPE.getNumber());
            dimNumber.add(DimEntityNumEnum.ACCOUNT.getNumber());
            dimNumber.add(DimEntityNumEnum.PROCESS.getNumber());
            dimNumber.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
            dimNumber.add(DimEntityNumEnum.DATASORT.getNumber());
            dimNumber.add(DimEntityNumEnum.SCENARIO.getNumber());
            dimNumber.add(DimEntityNumEnum.MULTIGAAP.getNumber());
            dimNumber.add(DimEntityNumEnum.MYCOMPANY.getNumber());
        }
    }

    /**
     * Collects the mapped keys of all source dimensions: those already in the multi-dimension
     * relation plus, for single mapping pairs of type 1, source dimensions that are neither
     * already present nor pre-information. The added items come from bcm_isbaseentlist records of
     * this scheme with the same number and are put into the map returned by getSourceDimMap before
     * the keys are read.
     */
    private void initAllSourceKey() {
        Map<Long, MappedDimItem> sourceDimMap = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap();
        // 添加所有已有源维度key
        Set<String> hasNumber = new HashSet<>(16);
        for (Map.Entry<Long, MappedDimItem> entry : sourceDimMap.entrySet()) {
            hasNumber.add(entry.getValue().getNumber());
        }
        Collection<DimMappedRelation.SingleDimRelationPair> values = _ctx.getMappedRelation().getSingleMappedRelationPair().values();
        // 添加所有单维映射中未在多维项中存在的源维度
        QFilter schemeQf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        for (DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String srcNumber = singleDimRelationPair.getSourceDimItem().getDimItem().getNumber();
            // 如果映射类型为1并且不在映射项中存在并且不为前置信息维度则添加新的源维度
            if (singleDimRelationPair.getMappedType() == 1 && !hasNumber.contains(srcNumber)
                    && !preNumber.contains(srcNumber)) {
                QFilter numberQf = new QFilter("number", "=", srcNumber);
                // 加载基础维度,理论上只会存在一个元素
                Map<Object, DynamicObject> baseMap = BusinessDataServiceHelper
                        .loadFromCache("bcm_isbaseentlist", new QFilter[]{schemeQf, numberQf});
                for (Map.Entry<Object, DynamicObject> entry : baseMap.entrySet()) {
                    Long baseId = (Long) entry.getKey();
                    DynamicObject baseDy = entry.getValue();
                    MappedDimItem mdi = new MappedDimItem(baseId, srcNumber, srcNumber, baseDy.getString("entitynumber"));
                    sourceDimMap.put(baseId, mdi);
                }
            }
        }

        // Key order follows the iteration of that map, and match walks source dimensions in this
        // order.
        for (Map.Entry<Long, MappedDimItem> aSource : sourceDimMap.entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * Loads every member of every dimension in the model into memory, one map per dimension
     * number.
     */
    private void initMemberCollection() {
        this.memberCollection = new HashMap<>(16);
        List<String> dimNumbs = DimensionServiceHelper.getDimensionNumListByModel(_ctx.getModel().p1);
        dimNumbs.forEach(number -> {
            Map<String, Boolean> members = new HashMap<>(16);
            MemberReader.getAllNodeByDimNum(number, _ctx.getModel().p2).forEach(node -> {
                members.put(node.getNumber(), node.isLeaf());
            });
            this.memberCollection.put(number, members);
        });
    }

    /**
     * Groups all single-map rules of the scheme by dimmapid, each list keeping the
     * issinglemapentry.seq order of the load; matchSingleMemMap relies on this order because the
     * first matching rule per priority wins.
     */
    private void initSingleMap() {
        this.singleMap = new HashMap<>(16);
        QFilter filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] col = BusinessDataServiceHelper
                .load("bcm_issinglemap", selectField, new QFilter[]{filter}, "issinglemapentry.seq");
        for (DynamicObject dot : col) {
            Long id = dot.getLong("dimmapid");
            this.singleMap.computeIfAbsent(id, (k) -> new ArrayList<>(10));
            List<DynamicObject> objs = this.singleMap.get(id);
            objs.add(dot);
        }
    }

    /**
     * Runs the phases in order and records elapsed time after each into spendTimeMessage, stored
     * as a custom parameter at the end. The lock check comes first, so a locked extension model
     * throws KDBizException before any data is loaded. Each row gets a fresh MappedRow, and the
     * matched flag is reset before match.
     */
    @Override
    public void execute() {
        checkExtModelLockStatus();
        StringBuilder spendTimeMessage = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        callServiceflow(sw, spendTimeMessage);
        beforeExecute();
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business", new Object[0]));
        IDataSet<IRow> ds = this._provider.loadData();
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11", "fi-bcm-business", new Object[0]));
        ds.forEach(row -> {
            this._ctx.putCustomParam("matched", false);
            this.match(row, new MappedRow(false, false));
        });
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business", new Object[0]));
        this._output.output();
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("输出到拓展数据表耗时:", "MiddleLibIntegrationService_17", "fi-bcm-business", new Object[0]));
        afterExecute();
        sw.stop();
        this._ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
    }

    /**
     * 匹配
     *
     * @param row
     */
    @Override
    public void match(IRow row, MappedRow mappedRow) {
        // A row is accepted only if every mapped target dimension reached in the walk has a value
        // in the row and a matching rule; any miss returns early and leaves nothing in the result
        // for that row. valueItem collects one property per mapped dimension plus the extension
        // fields, and flagMap carries the ignore and missing-member outcomes back from
        // matchSingleMemMap.
        ValueItem valueItem = new ValueItem();
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);
        // Nested walk: for each source key, find the relation rows whose source item has that key,
        // then each target dimension paired with it; only targets listed in dimNumber are mapped.
        for (Object key : this.allSourceKey) {
            for (Map.Entry<MappedDimItem, Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair>> rowKey : this._ctx
                    .getMappedRelation().getSingleMappedRelationPair().rowMap().entrySet()) {
                if (key.equals(rowKey.getKey().getMappedKey())) {
                    for (Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim : rowKey.getValue().entrySet()) {
                        if (this.dimNumber.contains(dim.getKey().getMappedKey())) {
                            String dimkeyStr = "";
                            // dimKey starts as the lower-case target number, is swapped for the
                            // source dimension number when mapkey has one, and is lower-cased
                            // again; for example a target "Account" mapped from a source "KM"
                            // reads the row column "km". dimkeyStr records these three steps for
                            // the debug log.
                            String dimKey = this.lowerKeyMap.get(dim.getKey().getMappedKey());

                            dimkeyStr += dimKey + ";";
                            // 数据取出的字段和mapkey的键都是小写的，所以全部转小写查询
                            if (null != mapkey.get(dimKey)) {
                                dimKey = mapkey.get(dimKey);
                                dimkeyStr += dimKey + ";";
                            }
                            dimKey = dimKey == null ? null : dimKey.toLowerCase();
                            dimkeyStr += dimKey + ";";
                            if (DebugServiceHelper.isDebugModel()) {
                                log.info(dimkeyStr);
                            }
                            // A row without a value for this dimension is dropped, as is one whose
                            // value no rule maps.
                            if (null != row.get(dimKey)) {
                                long dimMappedId = dim.getValue().getDimMappedId();
                                List<DynamicObject> issinglemap = this.singleMap.get(dimMappedId);
                                // Mappings absent from the constructor's load are fetched on
                                // demand, falling back to the inherited scheme, and cached in
                                // singleMap even when the result is empty, so this path queries
                                // each id at most once.
                                if (null == issinglemap) {
                                    QFilter qf1 = new QFilter("schemeid", "=",
                                            this._ctx.getSchema().p1)
                                            .and(new QFilter("dimmapid", "in", Long.valueOf(dimMappedId)));
                                    DynamicObject[] temp = BusinessDataServiceHelper
                                            .load("bcm_issinglemap", selectField, new QFilter[]{qf1},
                                                    "issinglemapentry.seq");
                                    temp = addExtendsMap(temp, _ctx.getSchema().p1, dimMappedId);
                                    issinglemap = new ArrayList<>(temp.length);
                                    Collections.addAll(issinglemap, temp);
                                    this.singleMap.put(dimMappedId, issinglemap);
                                }
                                if (!matchSingleMemMap(dimKey, dimMappedId, issinglemap, row, valueItem, dim, flagMap)) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Ignored rows and rows whose target member was not found add nothing; otherwise the item
        // is added to the ValueList kept under mappedRow in the context result.
        if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
            Map<String, String> singleDimMap = (Map<String, String>) this._ctx.getCustomParam("singleDimMap");
            _ctx.putCustomParam(MATCHED, true);
            ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, (k) -> new ValueList());
            // singleDimMap, read from the context, maps a field number to the property name, and
            // the row value is read under that name in lower case.
            for (String fieldNumber : this.extendFields) {
                valueItem.setProperty(singleDimMap.get(fieldNumber), row.get(singleDimMap.get(fieldNumber) == null ? null : singleDimMap.get(fieldNumber).toLowerCase()));
            }
            vl.addValue(valueItem);
        }
    }

    /**
     * Returns the loaded rules unchanged when there are any. Otherwise it looks up this mapping's
     * attributes in the exAttrMap custom parameter and, when an inheritancescheme id other than 0
     * is set, loads the rules of the mapping with the same number in that scheme, using the first
     * bcm_isdimmap hit. With no inherited scheme or no such mapping, the empty array comes back.
     */
    private DynamicObject[] addExtendsMap(DynamicObject[] temp, Long schemeId, long dimMappedId) {
        if (temp.length > 0) {
            return temp;
        }
        Map<Long, Map<String, Object>> attrMap = (Map<Long, Map<String, Object>>) this._ctx.getCustomParam("exAttrMap");
        Map<String, Object> attributes = attrMap.get(dimMappedId);
        Long id = (Long) attributes.get("inheritancescheme");
        if (id != null && id != 0L) {
            QFBuilder qf = new QFBuilder();
            qf.add("scheme", "=", id);
            qf.add("number", "=", attributes.get("number"));
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qf.toArray());
            if (load != null && load.length != 0) {
                QFilter qf1 = new QFilter("schemeid", "=", id)
                        .and(new QFilter("dimmapid", "in", Long.valueOf(load[0].getLong("id"))));
                return BusinessDataServiceHelper
                        .load("bcm_issinglemap", selectField, new QFilter[]{qf1}, "issinglemapentry.seq");
            } else {
                return temp;
            }
        }
        return temp;
    }

    /**
     * Finds the target member for one dimension of the row. Each candidate rule's source entries
     * are merged into one MappedSourceItem, its scope gives a priority, and the first rule in list
     * order that matches at a given priority fills that slot; later rules of the same priority are
     * not checked. The slot with the largest priority value wins, its target is written to
     * valueItem under the property from singleDimMap, and true is returned; with no slot filled
     * the result is false.
     */
    protected boolean matchSingleMemMap(String dimKey, long dimMappedId, List<DynamicObject> issinglemap, IRow row, ValueItem valueItem,
                                        Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim, Map<String, Boolean> flagMap) {
        boolean matchSingle = false;
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        String v = (String) row.get(dimKey);
        // The index for this mapping is built once and only narrows which rules are evaluated;
        // each candidate still goes through the full filter check below.
        if (!isNotUseIndex) {
            addIndexMap(dimMappedId, issinglemap);
        }
        Set<Long> idSet = isNotUseIndex ? null : getIdSet(v, dimMappedId);
        for (DynamicObject isObject : issinglemap) {
            if (!isNotUseIndex) {
                if (idSet != null && idSet.contains(isObject.getLong("id"))) {
                } else {
                    continue;
                }
            }
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }

            int isPriority = 0;
            // An EQUALS rule whose source is "*" gets LOW priority, so a rule naming the exact
            // member, with HIGH, takes precedence when both match; scopes outside the four listed
            // keep priority 0.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = sourceItem == null || !"*".equals(sourceItem.getNumber())
                        ? ValueItemPriorityEnum.HIGH.getValue() : ValueItemPriorityEnum.LOW.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            if (tempTargetMap.get(isPriority) == null) {
                // An empty row value ends the search with no match, but only once a rule reaches
                // an unfilled priority slot.
                if (StringUtils.isEmpty(v)) {
                    return false;
                }
                // A rule with no source entries or a "*" source matches every value; the others
                // defer to the filter chosen for the source item.
                if (sourceItem == null || "*".equals(sourceItem.getNumber())
                        || FilterFactory.getFilter(sourceItem, this._ctx).isMatched(sourceItem, v, this._ctx)) {
                    String targetMemNum = isObject.getString("targmembnumber");
                    if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                        tempTargetMap.put(isPriority, IGNORE);
                    }
                    // A "*" target passes the source value through, resolved case-insensitively
                    // among the target dimension's members, so the stored number has the member's
                    // own case; when no member is found, the empty string records that the target
                    // does not exist.
                    if ("*".equals(targetMemNum)) {
                        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(this._ctx.getModel().p2, dim.getKey().getNumber(), v);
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
        }
        if (tempTargetMap.size() > 0) {
            // For example, if a "*" EQUALS rule (LOW) and a RANGE rule (BETWEEN) both match,
            // whichever enum value is larger decides the target.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();

            // An empty target clears targetMemberExist and an IGNORE target sets isIgnore; match
            // checks both after all dimensions, and the target is still written to valueItem here.
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
            } else if (IGNORE.equals(targetNumber)) {
                flagMap.put("isIgnore", true);
            }

            Map<String, String> singleDimMap = (Map<String, String>) this._ctx
                    .getCustomParam("singleDimMap");
            valueItem.setProperty(singleDimMap.get(dim.getKey().getNumber()), targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }

    /**
     * Returns an empty set when no index exists for the mapping, which makes matchSingleMemMap
     * skip every rule of it.
     */
    private Set<Long> getIdSet(String srcMember, Long dimMappedId) {
        Set<Long> idSet = new HashSet<>();
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.get(dimMappedId);
        if (scopeMap == null) {
            return idSet;
        }
        return getIdSet(srcMember, scopeMap);
    }

    /**
     * Unions the rule ids whose index key admits srcMember: the exact number plus "*" for scope 1,
     * an inclusive bound pair for 2, a wildcard pattern for 3 and set membership for 4. Scopes 2
     * to 4 scan all keys of their map, so only scope 1 is a direct lookup.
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
                Set<Long> ids2 = value.get("*");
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
     * The key is split at each wildcard ("%", "*", "?", "_"), and every fragment must occur in the
     * value. For example, "AB%" admits both "ABC" and "XAB".
     */
    private boolean checkIsInIndexLike(String key, String compare) {
        // Fragments need not appear in order or at the ends: key "A%B" admits "BxA". A leading
        // wildcard gives an empty first fragment, which every value contains, and String.split
        // drops trailing empty fragments.
        for (String part : key.split("[%*?_]")) {
            if (!compare.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bounds may be stored in either order and are swapped so the test is small <= value <= big,
     * inclusive, by String.compareTo. The comparison is by characters, not numbers: for key
     * "6001,1001" the value "2" falls inside because "1001" < "2" < "6001", while "60011" falls
     * outside.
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
     * Builds the index for one mapping on first use; a non-empty entry means it was already built.
     * Scope 2 keys join the first two source entries in seq order with a comma, so such rules need
     * at least two entries; scope 3 uses the first entry, and scope 4 keys by the set of all entry
     * numbers, so rules with the same set share one key. An empty rule list leaves the entry
     * empty, and the build is tried again on the next call.
     */
    private void addIndexMap(Long dimMappedId, List<DynamicObject> issinglemap) {
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.computeIfAbsent(dimMappedId, e -> new HashMap<>());
        if (scopeMap.size() > 0) {
            return;
        }
        if (CollectionUtil.isEmpty(issinglemap)) {
            return;
        }
        for (DynamicObject obj : issinglemap) {
            String scope = obj.getString("scope");
            if ("1".equals(scope)) {
                Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
                String srcmembnumber = obj.getString("srcmembnumber");
                Set<Long> isSet = srcMap.computeIfAbsent(srcmembnumber, e -> new HashSet<>());
                isSet.add(obj.getLong("id"));
            } else if ("2".equals(scope)) {
                Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
                DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
                String key = issinglemapentry.get(0).getString("srcmemnumber") + ","
                        + issinglemapentry.get(1).getString("srcmemnumber");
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

    }

    /**
     * 校验拓展模型锁定状态
     */
    private void checkExtModelLockStatus() {
        // Each dimension set holds the single member of the current context; the currency set
        // stays empty when the context currency id is 0.
        Set<Long> org = Sets.newHashSet(_ctx.getOrg().p1);
        Set<Long> scenario = Sets.newHashSet(_ctx.getScene().p1);
        Set<Long> fy = Sets.newHashSet(_ctx.getFy().p1);
        Set<Long> period = Sets.newHashSet(_ctx.getPeriod().p1);
        Set<Long> currency = new HashSet<>(16);
        if (_ctx.getCurrency().p1.longValue() != 0L) {
            IDNumberTreeNode node = MemberReader.findCurrencyMemberById(_ctx.getModel().p2, (Long) _ctx.getCurrency().p1);
            // The "DC" currency member is resolved to the currency configured on the context's
            // organisation, so the lock check uses a concrete currency id.
            if ("DC".equals(node.getNumber())) {

                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(_ctx.getModel().p2, (Long) _ctx.getOrg().p1);
                String currencyNum = orgNode.getCurrency();
                IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(_ctx.getModel().p2, currencyNum);
                currency.add(currencyNode.getId());
            } else {
                currency.add(_ctx.getCurrency().p1);
            }
        }
        DynamicObjectCollection lockedData = ExtDataLockServiceHelper
                .isLocked(_ctx.getModel().p1.longValue(), extendModelId, org, scenario, fy, period, currency);
        // Any returned lock record blocks the whole integration.
        if (lockedData.isEmpty()) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("拓展模型已被锁定，不能执行集成。", "DIIntegrationService_21", "fi-bcm-business", new Object[0]));
    }

    /**
     * Does nothing; execute still calls it after output.
     */
    @Override
    protected void afterExecute() {

    }

    /**
     * 构建源维度数据
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        // The source item carries the rule's main scope and the entry's seq, with the dimension
        // resolved through the context by srcdim id; the two trailing flags are always false here.
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, this._ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * Rows come from the extension-model data provider bound to the context; execute reads them
     * once through loadData.
     */
    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new XExtendDataProvider(_ctx);
    }

    /**
     * The extension-model output writes the value items of the context result when execute calls
     * output.
     */
    @Override
    protected IOutput getOutput() {
        return new XExtendOutPut(_ctx);
    }

    /**
     * Adds nothing to the base preparation, which execute runs after the service flow.
     */
    @Override
    protected void beforeExecute() {
        super.beforeExecute();
    }

    /**
     * Returns null; this service defines no mapped groups of its own.
     */
    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return null;
    }

}
