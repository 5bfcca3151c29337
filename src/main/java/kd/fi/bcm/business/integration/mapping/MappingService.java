/*
 * Checks and fills in the dimension mappings stored for one integration scheme, using a
 * MappingContext that carries the scheme and its source and target products. checkEnableDimAndAdd
 * finds the dimensions that neither side has mapped yet and has MappingBuilder create default
 * pre-data for them. checkDim loads every mapping of the scheme and applies a set of rules chosen
 * by the number of the scheme's "issrc" reference, then returns the localized error messages it
 * collected. The remaining methods load mapping records from "bcm_isdimmap" and build display
 * names from two lookup maps that are filled on first use. Methods that use the context call
 * checkContext first, so a service built with the no-argument constructor fails fast with
 * IllegalArgumentException.
 */
package kd.fi.bcm.business.integration.mapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 映射服务
 */
public class MappingService {
    /**
     * Dimension number used as a key in the fixed single-mapping map, and used in checkDim to
     * count single mappings whose source is this dimension but whose target is not.
     */
    private static final String GlCurrency = "Currency";
    /**
     * Holds the scheme and its source and target products; it stays null only with the no-argument
     * constructor, and then every method that calls checkContext throws.
     */
    private MappingContext context;

    /**
     * Cached base-entity number-to-name map for the scheme; getDimMappingName fills it on its
     * first call and uses null to mean "not loaded yet".
     */
    private Map<String, String> baseEntMap;
    /**
     * Cached number-to-name map of the model's dimensions; it is filled in the same step as
     * baseEntMap and is read only when that map is set.
     */
    private Map<String, String> dimMap;

    public MappingService() {
    }

    public MappingService(DynamicObject scheme) {
        context = new MappingContext(scheme);
    }

    public MappingService(DynamicObject scheme, boolean initPre) {
        context = new MappingContext(scheme, initPre);
    }

    public MappingService(MappingContext context) {
        this.context = context;
    }

    /**
     * The two products each report the dimensions they require, keyed by dimension number; every
     * dimension already used on any mapping of the scheme is struck off; whatever remains is
     * turned into default mappings by a separate builder.
     */
    public void checkEnableDimAndAdd(){
        checkContext();
        DynamicObject scheme = context.getScheme();
        // 检查维度
        IProduct sourceProduct = context.getSource();
        // These maps are changed in place by checkExist below, so what is left after the loop is
        // exactly the set of unmapped dimensions.
        Map<String, DynamicObject> srcMissCheckDim = sourceProduct.checkEnableMissDim(scheme);
        IProduct targProduct = context.getTarget();
        Map<String, DynamicObject> targMissCheckDim = targProduct.checkEnableMissDim(scheme);
        QFilter[] filters = null;
        filters = new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())};

        // Loads all mappings of the scheme, sorted by mapped type and then by sequence ascending.
        DynamicObject[] dimmappings = queryDimmapping(filters);
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                checkExist(srcMissCheckDim, dimmapping, "isdimmapsrcentry", "srcdimension");
                checkExist(targMissCheckDim, dimmapping, "isdimmaptargentry", "tagdimension");
            }

        }

        // getMissDim turns the leftover maps into rows of default mapping data; an empty result on
        // both sides means nothing needs to be created.
        String[][] missSrcDim = sourceProduct.getMissDim(srcMissCheckDim);
        String[][] missTargetDim = targProduct.getMissDim(targMissCheckDim);
        // 如果有缺失维度 生成映射
        if (missSrcDim.length >0 || missTargetDim.length >0 ){
            MappingProperty property = new MappingProperty(sourceProduct.getClass(), targProduct.getClass());
            property.setDefaultsrcmappings(missSrcDim);
            property.setDefaulttargetmappings(missTargetDim);
            property.setSeq(500);
            // The builder gets a new context built from the scheme and this property, not the
            // service's own context, so the defaults and the sequence value travel only through
            // the property.
            MappingBuilder.getInstance(new MappingContext(scheme, property)).buildPreData();
        }
    }

    /**
     * Removes from checkDimNumbers every dimension number that appears in the given entry
     * collection under the given field. Example: map keys {Entity, Account} and source entries
     * naming Entity leave {Account}. It does nothing when the map is already empty or the entry is
     * absent, and it expects every entry row to have its dimension reference set.
     */
    private void checkExist(Map<String, DynamicObject> checkDimNumbers, DynamicObject dimmapping, String entry, String field) {
        if (checkDimNumbers.size() > 0) {
            DynamicObjectCollection collection = dimmapping.getDynamicObjectCollection(entry);
            if (collection != null) {
                for (DynamicObject dim : collection) {
                    String number = dim.getDynamicObject(field).getString("number");
                    if (checkDimNumbers.containsKey(number)) {
                        checkDimNumbers.remove(number);
                    }

                }
            }
        }
    }

    /**
     * Same walk as checkExist, but it removes only the key "Scenario" and stops at the first row
     * that removes it; other dimension numbers in the entry are left in the map.
     */
    private void checkExistScenario(Map<String, DynamicObject> checkDimNumbers, DynamicObject dimmapping, String entry, String field) {
        if (checkDimNumbers.size() > 0) {
            DynamicObjectCollection collection = dimmapping.getDynamicObjectCollection(entry);
            if (collection != null) {
                for (DynamicObject dim : collection) {
                    String number = dim.getDynamicObject(field).getString("number");
                    if ( "Scenario".equals(number) && checkDimNumbers.containsKey(number)) {
                        checkDimNumbers.remove(number);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds pre-data from the service's own context and returns the records the builder created.
     */
    public DynamicObject[] insertDimPreData(){
        checkContext();
        MappingBuilder mappingBuilder = MappingBuilder.getInstance(context);
        return  mappingBuilder.buildPreData();
    }

    private void checkContext() {
        if (context == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("context 未配置，请检查。", "MappingService_0",
                    "fi-bcm-business", new Object[0]));
        }
    }


    /**
     * The strategy is picked by dimType, and it alone decides how the mapping becomes value
     * objects; isExtendsTable is passed through unchanged.
     */
    public Collection<? extends DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType, Boolean isExtendsTable) {
        DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimType);
        return instance.generateVO(dimmapping, isExtendsTable);
    }

    /**
     * Loads one mapping by id with only the listed fields; it returns null when no record has that
     * id, and otherwise the mapping's own mappedtype selects the strategy.
     */
    public static MemAndComVO generateMemAndComVO(Long mappingId) {
        DynamicObject queryDimmapping = BusinessDataServiceHelper.loadSingle(mappingId, "bcm_isdimmap",
                "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname");
        if (queryDimmapping != null) {
            DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(queryDimmapping.getString("mappedtype"));
            return instance.generateMemAndComVO(queryDimmapping);
        }
        return null;
    }


    //若任务来源是集团，则校验任务来源是集团的情况
    protected boolean isFromJQ() {
        // Each source check below reads the number of the scheme's "issrc" reference, so a scheme
        // without that reference would fail here with a NullPointerException.
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        // Either of the two group source numbers counts as a group source.
        return "JQ".equals(issrc.getString("number")) || "JQONLINE".equals(issrc.getString("number"));
    }

    protected boolean isFromNGBGModel() {
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "NGBGMODEL".equals(issrc.getString("number"));
    }

    protected boolean isFromNGFRModel() {
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "NGFRMODEL".equals(issrc.getString("number"));
    }

    protected boolean isFromNGCMModel() {
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "NGCMMODEL".equals(issrc.getString("number"));
    }


    /**
     * Public, unlike the other source checks, so callers outside the class and its subclasses can
     * test for the MIDLIB source.
     */
    public  boolean isFromMidLib() {
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "MIDLIB".equals(issrc.getString("number"));
    }

    protected  boolean isFromEASREP(){
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc.getString("number"));
    }

    protected  boolean isFromXExtend(){
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc.getString("number"));
    }

    public boolean isMultiCurrency(){
        DynamicObject scheme = context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        // Multi-currency mode needs both an NGACC or MIDLIB source and the scheme's
        // "multicurrency" flag; either one alone yields false.
        return (IntegrateProductEnum.NGACCProduct.getNumber().equals(issrc.getString("number")) ||
                IntegrateProductEnum.MIDLIBProduct.getNumber().equals(issrc.getString("number"))) &&
                scheme.getBoolean("multicurrency") ;
    }

    /**
     * 维度检查
     */
    public List<String> checkDim() {
        // Most rule failures below add one message and return at once, so usually only the first
        // problem is reported; the later checks for missing source or target dimensions, and the
        // extended-model and MIDLIB checks, can add several messages.
        List<String> error = new ArrayList<>(2);
        checkContext();
        DynamicObject scheme = this.context.getScheme();
        QFilter[] filters = new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())};

        DynamicObject[] dimmappings = queryDimmapping(filters);
        // Group sources are judged only by checkJqMapping; none of the rules below apply to them.
        if (isFromJQ()) {
            return checkJqMapping(dimmappings, error);
        }
        boolean isMultiCurrency = isMultiCurrency();
        // Counts single mappings from the Currency source dimension to a target with a different
        // number; in multi-currency mode it must end at exactly 1.
        int multiCurrencyNum = 0;

        // This local context replaces the field for the rest of the method, so the source and
        // target products used below come from a fresh context built from the scheme.
        MappingContext context = new MappingContext(scheme);
        // Starts with the five dimensions that need a single mapping: Entity, Account, Year,
        // Period and Currency. Each single mapping removes its dimension, and any left over are
        // reported as missing.
        Map<String, String> fixMap = getFixMap();
        boolean srcNg = context.isSrcNg();
        // 存储组合维度映射
        Map<Long, Long> src2tarIdMap = new HashMap<>();
        ArrayListMultimap<Long, Long> tar2srcIdMap = ArrayListMultimap.create();
        // Dimension ids, with names for messages, gathered from all combined mappings (type "4");
        // srcId2num keeps the source numbers so AccountBook can be excluded later.
        Map<Long, String> targetIds = new HashMap<>();
        Map<Long, String> srcIds = new HashMap<>();
        Map<Long, String> srcId2num = new HashMap<>(16);
        boolean hasCombine=false;
        for (DynamicObject dimmapping : dimmappings) {
            String mappedType = dimmapping.getString("mappedtype");
            DynamicObjectCollection srcDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
            DynamicObjectCollection targDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
            if ("1".equals(mappedType)) {
                // A single mapping is read only through the first row of each entry collection.
                DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
                DynamicObject targDynamicObject = targDynamicObjectCollection.get(0).getDynamicObject("tagdimension");
                src2tarIdMap.put(srcDynamicObject.getLong("id"), targDynamicObject.getLong("id"));
                tar2srcIdMap.put(targDynamicObject.getLong("id"), srcDynamicObject.getLong("id"));
                String dimnumber;
                // The fixed dimension is matched on the NG side: the source number when the source
                // is NG, otherwise the target number.
                if ((srcNg)) {
                    dimnumber = srcDynamicObject.getString("number");
                } else {
                    dimnumber = targDynamicObject.getString("number");
                }
                fixMap.remove(dimnumber);
                if (isMultiCurrency && !isFromMidLib()){
                    // Example: a single mapping from source Currency to a target dimension with a
                    // different number raises the count to 1; a second such mapping raises it to
                    // 2, which is rejected later.
                    if (GlCurrency.equals(srcDynamicObject.getString("number")) && !GlCurrency.equals(targDynamicObject.getString("number"))) {
                        multiCurrencyNum = multiCurrencyNum + 1;
                    }
                }
            } else if ("4".equals(mappedType)) {
                hasCombine = true;
                for (DynamicObject src : srcDynamicObjectCollection) {
                    DynamicObject srcDynamicObject = src.getDynamicObject("srcdimension");
                    srcIds.put(srcDynamicObject.getLong("id"), srcDynamicObject.getString("name"));
                    srcId2num.put(srcDynamicObject.getLong("id"), srcDynamicObject.getString("number"));

                }
                for (DynamicObject targ : targDynamicObjectCollection) {
                    DynamicObject targDynamicObject = targ.getDynamicObject("tagdimension");
                    targetIds.put(targDynamicObject.getLong("id"), targDynamicObject.getString("name"));
                }
            }
        }

        // 模型类来源集成 未设置组合映射时不报错
        boolean fromNGModel = isFromNGBGModel() || isFromNGFRModel() || isFromNGCMModel() || isFromEASREP() || isFromXExtend();
        // For MIDLIB sources, a scheme with combined mappings gets the full checks; one without
        // them skips the missing-combined error and, as a model-type source, has all its mappings
        // struck off in the dimension check below.
        if (isFromMidLib()) {
            if (hasCombine) {
                fromNGModel = Boolean.FALSE;
            } else {
                hasCombine = Boolean.TRUE;
                fromNGModel = Boolean.TRUE;
            }
        }

        if (!fromNGModel && !hasCombine) {
            error.add(ResManager.loadKDString("未设置组合维度映射，请检查。", "MappingService_1",
                    "fi-bcm-business", new Object[0]));
            return error;
        }
        //拓展模型场景，科目一定为单一映射，故跳过fixMap检查
        if (!isFromXExtend() && fixMap.size() > 0) {
            // The remaining display names are formatted as a bracketed list, for example "[Year,
            // Period]" when those two have no single mapping.
            error.add(String.format(ResManager.loadKDString("缺少单一维度映射：%s。", "MappingService_2",
                    "fi-bcm-business", new Object[0]), fixMap.values()));
            return error;
        }

        // Zero matching mappings and more than one matching mapping give different messages;
        // MIDLIB sources skip this count entirely.
        if (isMultiCurrency && multiCurrencyNum != 1 && !isFromMidLib()) {
            if (multiCurrencyNum == 0){
                error.add(ResManager.loadKDString("不存在集成原币的单一维度映射，请修改后重试。", "MappingService_16",
                        "fi-bcm-business", new Object[0]));
            }else {
                error.add(ResManager.loadKDString("存在多个集成原币的单一维度映射，请修改后重试。", "MappingService_17",
                        "fi-bcm-business", new Object[0]));
            }
            return error;
        }

        // 组合映射缺少维度校验
        for (Long targId : targetIds.keySet()) {
            // For a combined target that also has single mappings, at least one of its
            // single-mapping sources must be among the combined sources. Example: target T is
            // single-mapped from S1, but the combined sources are only {S2}, so T is reported.
            if (tar2srcIdMap.get(targId) != null && tar2srcIdMap.get(targId).size() > 0 ){
                if (!srcIds.keySet().stream().anyMatch(srcId -> tar2srcIdMap.get(targId).contains(srcId))) {
                    error.add(String.format(ResManager.loadKDString("组合映射源维度缺少目标维度：%s映射。", "MappingService_3",
                            "fi-bcm-business", new Object[0]), targetIds.get(targId)));
                    return error;
                }
            }

        }

        // The reverse rule: a combined source with a single mapping must have that mapping's
        // target among the combined targets; sources numbered AccountBook and sources without a
        // single mapping are exempt.
        for (Map.Entry<Long, String> entry : srcIds.entrySet()) {
            Long srcId = entry.getKey();
            if (!"AccountBook".equals(srcId2num.get(srcId)) && src2tarIdMap.get(srcId)!=null && !targetIds.containsKey(src2tarIdMap.get(srcId)) ) {
                error.add(String.format(ResManager.loadKDString("组合映射目标维度缺少源维度：%s映射。", "MappingService_5",
                        "fi-bcm-business", new Object[0]), entry.getValue()));
                return error;
            }

        }
        // Each product lists the dimensions it needs covered, keyed by number; the loop below
        // strikes off those that a mapping already covers.
        Map<String, DynamicObject> srcCheckDimNumbers = context.getSource().checkDimNumbers(scheme);
        Map<String, DynamicObject> tagCheckDimNumbers = context.getTarget().checkDimNumbers(scheme);
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                // 非单一映射或模型类来源时 校验映射中的维度
                if (!"1".equalsIgnoreCase(dimmapping.getString("mappedtype")) || fromNGModel) {
                    // Combined and default mappings always count here, and so do single mappings
                    // for model-type sources.
                    checkExist(srcCheckDimNumbers, dimmapping, "isdimmapsrcentry", "srcdimension");
                    checkExist(tagCheckDimNumbers, dimmapping, "isdimmaptargentry", "tagdimension");
                }
                // 集团侧-场景不需要映射
                if ("1".equalsIgnoreCase(dimmapping.getString("mappedtype"))){
                    // A single mapping can remove only the target Scenario key, so a target side
                    // without a Scenario mapping is not reported for it.
                    checkExistScenario(tagCheckDimNumbers, dimmapping, "isdimmaptargentry", "tagdimension");
                }

            }

        }
        MappingProperty mappingProperty = MappingPropertyFactory.getInstance(context.getSource(), context.getTarget());
        // The first element of each row of the product pair's one-to-one mappings is treated as a
        // dimension number and no longer required on the NG side.
        Stream.of(mappingProperty.onemappings).forEach(v -> {
            if (srcNg) {
                srcCheckDimNumbers.remove(v[0]);
            } else {
                tagCheckDimNumbers.remove(v[0]);
            }

        });

        // A fresh fixed map is needed because the local one has been emptied by the single
        // mappings; this removes the five fixed dimensions from the NG side's required set.
        if(srcNg){
            getFixMap().forEach((k,v)->srcCheckDimNumbers.remove(k));
        }else {
            getFixMap().forEach((k,v)->tagCheckDimNumbers.remove(k));
        }

        if (srcCheckDimNumbers.size() > 0) {
            error.add(String.format( ResManager.loadKDString("源-组合或缺省维度中：%s 维度缺失。", "MappingService_14", "fi-bcm-business", new Object[0]),
                    srcCheckDimNumbers.values().stream().map(v -> v.getString("name")).collect(Collectors.toList())));
        }
        // Extended-model sources skip the general target check and get their own target rules in
        // checkXExtDim.
        if (!isFromXExtend() && tagCheckDimNumbers.size() > 0 ) {
            error.add(String.format( ResManager.loadKDString("目标-组合或缺省维度中：%s 维度缺失。", "MappingService_8", "fi-bcm-business", new Object[0]),
                    tagCheckDimNumbers.values().stream().map(v -> v.getString("name")).collect(Collectors.toList())));

        }
        if (isFromXExtend()) {
            // fixMap can still hold entries here, because the earlier missing-single-mapping check
            // was skipped for extended-model sources.
            checkXExtDim(dimmappings,error,scheme.getLong("model.id"),fixMap,scheme.getLong("id"));
        }
        if (isFromMidLib()) {
            checkComInSingle(dimmappings, error);
        }

        return error;
    }

    /**
     * Every source dimension used in a combined mapping must also be the source of some single
     * mapping. Example: single sources {A, B} and combined sources {A, C} give one error because
     * of C; with no combined mappings the check always passes.
     */
    private void checkComInSingle(DynamicObject[] dimmappings, List<String> error) {
        Set<Long> singleDimNumerSet = new HashSet<>(16);
        Set<Long> comDimNumerSet = new HashSet<>(16);
        for (DynamicObject dimmapping : dimmappings) {
            String mappedType = dimmapping.getString("mappedtype");
            DynamicObjectCollection srcDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
            if ("1".equals(mappedType)) {
                DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
                singleDimNumerSet.add(srcDynamicObject.getLong("id"));
            } else if ("4".equals(mappedType)) {
                for (DynamicObject src : srcDynamicObjectCollection) {
                    DynamicObject srcDynamicObject = src.getDynamicObject("srcdimension");
                    comDimNumerSet.add(srcDynamicObject.getLong("id"));
                }
            }
        }
        if (!singleDimNumerSet.containsAll(comDimNumerSet)) {
            error.add(ResManager.loadKDString("请配置组合映射中源维度的单维度映射。", "MappingService_25",
                "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Account is not required for extended models, so it is removed from the caller's map before
     * the rest are reported; TRUE means a message was added and the caller should stop.
     */
    private Boolean checkXExtendFixMap(Map<String, String> fixMap, List<String> error){
        fixMap.remove("Account");
        if (fixMap.size() > 0) {
            error.add(String.format(ResManager.loadKDString("缺少单一维度映射：%s。", "MappingService_2",
                    "fi-bcm-business", new Object[0]), fixMap.values()));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 若为拓展模型集成方案-全局校验-校验拓展模型维度、拓展模型字段、流程（单一映射），拓展模型摘要等（集团单维度缺省）
     * @param dimmappings 维度映射
     * @param error 错误信息
     * @param modelId 集团模型id
     * @param fixMap 单一维度映射检查map
     */
    private void checkXExtDim(DynamicObject[] dimmappings, List<String> error, Long modelId, Map<String, String> fixMap,
                              Long schemeId) {
        // A missing single mapping ends the extended-model checks with that one message.
        if (checkXExtendFixMap(fixMap,error)) {
            return;
        }
        //必须包含的单一维度映射
        HashMap<String, Long> MustDimMap = new HashMap<String, Long>(){
            {
                // Process must have a default mapping whose value is the model's process member
                // numbered "EIRpt"; the member is looked up through the model number found from
                // modelId.
                put("Process", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt").getId());
            }
        };
        //必须包含的目标缺省维度映射
        HashMap<String, String> mustTagDimMap = new HashMap<>(2);
        mustTagDimMap.put(DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.SCENARIO.getName());
        mustTagDimMap.put(DimTypesEnum.AUDITTRIAL.getNumber(),DimTypesEnum.AUDITTRIAL.getName());
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                if ("2".equalsIgnoreCase(dimmapping.getString("mappedtype"))) {
                    DynamicObjectCollection targs = (DynamicObjectCollection) dimmapping.get("isdimmaptargentry");
                    for (DynamicObject targ : targs) {
                        // Only the first default-value row of the target entry is compared, and it
                        // must hold the Process member id for the requirement to count as met.
                        if (targ != null && MustDimMap.containsKey((targ).getString("tagdimension.number"))
                                && MustDimMap.get((targ).getString("tagdimension.number")).equals(((DynamicObjectCollection)targ.get("isdimmaptargdefval")).get(0).getLong("tagmemb"))){
                            MustDimMap.remove(targ.getString("tagdimension.number"));
                        }
                        if (targ != null && mustTagDimMap.containsKey(targ.getString("tagdimension.number"))){
                            mustTagDimMap.remove(targ.getString("tagdimension.number"));
                        }
                    }
                }
            }
        }
        // Only a Process entry can remain in MustDimMap, so errorInfo gets at most one entry, the
        // Process dimension name paired with the required member name.
        if (MustDimMap.size() > 0) {
            Map<String, String> errorInfo = new HashMap<>(3);
            MustDimMap.forEach((k,v)-> {
                if ("Process".equals(k)) {
                    errorInfo.put(MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId,"Process"))
                            .getString("name"), MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt")
                            .getName());
                }
            });
            if (errorInfo.size() >0 ){
                error.add(getErrorInfo(errorInfo));
            }
        }
        if (mustTagDimMap.size() > 0) {
            error.add(getTagErrorInfo(mustTagDimMap));
        }
        // The unique-field rule runs even when the default-mapping checks above have already added
        // messages.
        checkOneByOneMapping(error, dimmappings, modelId, schemeId);
    }

    /**
     * Joins the display names with the "、" separator and trims the last one, for example two names
     * A and B give "A、B"; callers pass a non-empty map, so the trim never runs on an empty
     * builder.
     */
    private String getTagErrorInfo(Map<String, String> errorInfo) {
        StringBuilder names = new StringBuilder();
        errorInfo.forEach((k,v)-> names.append(v).append("、"));
        return String.format(ResManager.loadKDString("拓展模型集成必须包含%1s的目标缺省维度映射。", "MappingService_24",
                "fi-bcm-business", new Object[0]),names.substring(0,names.length()-1));
    }

    /**
     * 校验拓展模型唯一性字段、拓展模型维度、字段（若勾选唯一性校验，需设置1：1维度映射）
     * @param error 错误信息
     * @param dimmappings 维度映射
     * @param modelId 集团模型id
     * @param schemeId 集成方案id
     */
    private void checkOneByOneMapping(List<String> error, DynamicObject[] dimmappings, Long modelId,Long schemeId) {
        // Expects the scheme row to exist; queryOne returning null would fail on getLong.
        Long extendsModelId = getExtendsModelId(schemeId);
        // Holds the ids of the extended model's dimensions and fields marked for uniqueness
        // checks; every one that is the target of a single mapping is removed, and the rest are
        // reported.
        Set<Long> uniqueFieldList = getExtendsUniqueField(extendsModelId);
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                if ("1".equalsIgnoreCase(dimmapping.getString("mappedtype"))) {
                    if (uniqueFieldList.size() > 0) {
                        DynamicObjectCollection targs = (DynamicObjectCollection) dimmapping.get("isdimmaptargentry");
                        for (DynamicObject targ : targs) {
                            if (targ != null && uniqueFieldList.contains(targ.getLong("tagdimension.id"))){
                                uniqueFieldList.remove(targ.getLong("tagdimension.id"));
                            }
                        }
                    }
                }
            }
        }
        if (uniqueFieldList.size() > 0) {
            Set<String> names = getExtDimNames(uniqueFieldList,modelId);
            error.add(String.format(ResManager.loadKDString("拓展模型唯一性字段：%s需设置单一映射。", "MappingService_23",
                    "fi-bcm-business", new Object[0]),StringUtils.join(names.toArray(),",")));
        }
    }

    /**
     * The same id and model filter is run against both the dimension table and the
     * extended-structure table, because an id in the set may come from either one; the names are
     * merged into one set.
     */
    private Set<String> getExtDimNames(Set<Long> uniqueFieldList, Long modelId) {
        Set<String> names = new HashSet<>(uniqueFieldList.size());
        QFBuilder qfBuilderDim = new QFBuilder("id", "in",uniqueFieldList).add("model", "=",modelId);
        names.addAll(QueryServiceHelper.query("bcm_dimension","name",qfBuilderDim.toArray()).stream().map(d->d.getString("name"))
                .collect(Collectors.toSet()));
        names.addAll(QueryServiceHelper.query("bcm_structofextend","name",qfBuilderDim.toArray()).stream()
                .map(d->d.getString("name")).collect(Collectors.toSet()));
        return names;
    }

    /**
     * 获取拓展模型唯一性字段
     * @param extendsModelId 拓展模型id
     * @return 唯一性字段
     */
    private Set<Long> getExtendsUniqueField(Long extendsModelId) {
        // The same filter is applied to both the extended-model dimension and field tables, and
        // their ids are merged into one set, so both kinds of field are checked together.
        Set<Long> uniqueExtDim = new HashSet<>(8);
        //唯一性校验
        QFBuilder qfBuilder = new QFBuilder("extmodelid", "=", extendsModelId).add("uniquecheck", "=", "1");
        DynamicObjectCollection dynDims = QueryServiceHelper.query("bcm_extmodeldim", "dimension", qfBuilder.toArray());
        uniqueExtDim.addAll(dynDims.stream().map(
                dyn -> dyn.getLong("dimension")
        ).collect(Collectors.toSet()));
        DynamicObjectCollection dynExts = QueryServiceHelper.query("bcm_extmodelfield", "extfield", qfBuilder.toArray());
        uniqueExtDim.addAll(dynExts.stream().map(
                dyn -> dyn.getLong("extfield")
        ).collect(Collectors.toSet()));
        return uniqueExtDim;
    }

    /**
     * 获取拓展模型id
     * @param schemeId 集成方案id
     * @return 拓展模型id
     */
    private Long getExtendsModelId(Long schemeId) {
        // Looks up the scheme by primary key to read its extended-model reference.
        QFBuilder qfBuilder = new QFBuilder(
                "id",
                "=",
                schemeId);
        DynamicObject dyn = QueryServiceHelper.queryOne(
                "bcm_isscheme",
                "extendsmodel",
                qfBuilder.toArray());
        return dyn.getLong("extendsmodel");
    }

    /**
     * Builds both lists with the "、" separator and trims the last one; a single entry uses the
     * singular message, and more than one uses the "respectively" wording.
     */
    private String getErrorInfo(Map<String, String> errorInfo) {
        StringBuilder dims = new StringBuilder();
        StringBuilder members = new StringBuilder();
        errorInfo.forEach((k,v)-> {
            dims.append(k).append("、");
            members.append(v).append("、");
        });
        if (errorInfo.size() == 1) {
            return String.format(ResManager.loadKDString("拓展模型集成必须包含%1s维度映射，"
                    + "目标缺省值为：%2s。", "MappingService_21",
                    "fi-bcm-business", new Object[0]),dims.substring(0,dims.length()-1),
                    members.substring(0,members.length()-1));
        }
        return String.format(ResManager.loadKDString("拓展模型集成必须包含%1s维度映射，"
                + "目标缺省值分别为：%2s。", "MappingService_22",
                "fi-bcm-business", new Object[0]),dims.substring(0,dims.length()-1),
                members.substring(0,members.length()-1));

    }

    /**
     * A group source passes only with exactly one mapping that is a single mapping whose first
     * source and target dimensions are both Entity. Zero mappings, more than one mapping, any
     * other type or any other dimension all add the same message.
     */
    private List<String> checkJqMapping(DynamicObject[] dimmappings, List<String> error) {
        if (dimmappings.length != 0 && dimmappings.length <= 1) {
            // Here mappedtype is read as an int, while elsewhere it is compared as a string such
            // as "1".
            if (1 == dimmappings[0].getInt("mappedtype")) {
                DynamicObjectCollection srcDynamicObjectCollection = dimmappings[0].getDynamicObjectCollection("isdimmapsrcentry");
                DynamicObjectCollection targDynamicObjectCollection = dimmappings[0].getDynamicObjectCollection("isdimmaptargentry");
                DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
                DynamicObject targDynamicObject = targDynamicObjectCollection.get(0).getDynamicObject("tagdimension");
                String srcDimnumber = srcDynamicObject.getString("number");
                String tarDimnumber = targDynamicObject.getString("number");
                if (!"Entity".equals(srcDimnumber) || !"Entity".equals(tarDimnumber)) {
                    error.add(ResManager.loadKDString("必须有且只有一个“组织-组织”的单一映射。", "MappingService_15",
                        "fi-bcm-business", new Object[0]));
                    return error;
                } else {
                    return error;
                }
            } else {
                error.add(ResManager.loadKDString("必须有且只有一个“组织-组织”的单一映射。", "MappingService_15",
                        "fi-bcm-business", new Object[0]));
                return error;
            }
        } else {
            error.add(ResManager.loadKDString("必须有且只有一个“组织-组织”的单一映射。", "MappingService_15",
                    "fi-bcm-business", new Object[0]));
            return error;
        }

    }

    /**
     * Returns a new map on every call, so callers can remove entries without affecting each other;
     * values are localized display names keyed by dimension number.
     */
    private Map<String, String> getFixMap() {
        Map<String, String> fixMap = new HashMap<>();
        fixMap.put("Entity", ResManager.loadKDString("组织", "MappingService_9", "fi-bcm-business", new Object[0]));
        fixMap.put("Account", ResManager.loadKDString("科目", "MappingService_10", "fi-bcm-business", new Object[0]));
        fixMap.put("Year", ResManager.loadKDString("财年", "MappingService_11", "fi-bcm-business", new Object[0]));
        fixMap.put("Period", ResManager.loadKDString("期间", "MappingService_12", "fi-bcm-business", new Object[0]));
        fixMap.put(GlCurrency, ResManager.loadKDString("币种", "MappingService_13", "fi-bcm-business", new Object[0]));
        return fixMap;
    }


    /**
     * Loads the listed fields of every mapping that matches the filters, sorted by mapped type and
     * then by sequence ascending.
     */
    public static DynamicObject[] queryDimmapping(QFilter[] filters) {
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, pubmappingid, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, " +
                        "srcmemname, tagmemname, mappedtype, tagmemb,datatype,sequence",
                filters, "mappedtype,sequence asc");
    }

    /**
     * 查询包含拓展表字段的维度映射
     * @param filters 过滤条件
     * @return 维度映射
     */
    public static DynamicObject[] queryDimMappingExtendsTable(QFilter[] filters) {
        // Same load as queryDimmapping, plus the extended-table fields: inheritance scheme, data
        // filter condition, filter value and reserved field.
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, pubmappingid, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, " +
                        "srcmemname, tagmemname, mappedtype,inheritancescheme,datafiltercondition,filtervalue,reservedfield" +
                        ",tagmemb,datatype,sequence",
                filters, "mappedtype,sequence asc");
    }



    /**
     * Leaves out mappings whose target entry dimension type is bcm_structofextend, and sorts only
     * by sequence.
     */
    public DynamicObject[] querySimpleDimmapping() {
        checkContext();
        QFilter filters = new QFilter("scheme", "=", context.getScheme().getPkValue());
        filters.and("isdimmaptargentry.tagdimtype", "!=", "bcm_structofextend");
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, name, number, mappedtype,isdimmaptargentry,isdimmapsrcentry",
                filters.toArray(), "sequence asc");
    }

    /**
     * Maps each base entity number of the scheme to its name; if a number appears twice, the later
     * row wins.
     */
    private Map<String, String> queryBaseEntMap() {
        checkContext();
        QFilter filters = new QFilter("scheme", "=", context.getScheme().getPkValue());
        DynamicObject[] baseEnts = BusinessDataServiceHelper.load("bcm_isbaseentlist",
                "number,name", filters.toArray());
        Map<String, String> result = new HashMap<>(baseEnts.length);
        for (DynamicObject dot : baseEnts) {
            result.put(dot.getString("number"), dot.getString("name"));
        }
        return result;
    }


    /**
     * Expects a number of the form "target-src1,src2". Every model dimension number in the target
     * part is replaced by its name, and each source number is replaced by its base-entity name,
     * giving "target<-name1,name2". Example: "Entity-E1,E2" splits at index 6 into "Entity" and
     * "E1,E2". A number with no '-' or with '-' first is returned unchanged.
     */
    public String getDimMappingName(String number) {
        if (baseEntMap == null) {
            baseEntMap = queryBaseEntMap();
            QFilter filter = new QFilter("model", "=", context.getScheme().getLong("model.id"));
            DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,name", filter.toArray());
            dimMap = new HashMap<>(dims.size());
            dims.forEach(e -> {
                dimMap.put(e.getString("number"), e.getString("name"));
            });
        }
        int index = number.indexOf("-");
        if (index > 0) {
            String target = number.substring(0, index);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                target = target.replace(entry.getKey(), entry.getValue());
            }

            String src = number.substring(index + 1);
            StringBuilder sb = new StringBuilder(16);
            sb.append(target).append("<-");
            String[] split = src.split(",");
            for (int i = 0; i < split.length; i++) {
                // A source number not found in baseEntMap is appended by StringBuilder as the text
                // "null".
                sb.append(baseEntMap.get(split[i]));
                if (i != split.length - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        } else {
            return number;
        }

    }

    public static  boolean isDimNotEmpty(DynamicObject[] dimmappings){
        // False both for a null array and for an empty one, so callers can loop without a separate
        // null check.
        return dimmappings != null && dimmappings.length > 0;
    }
}
