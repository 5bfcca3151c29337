/*
 * Builds the filter conditions used when importing source data, from an integration scheme's
 * dimension and member mappings. getParamMap first resolves the chosen scenario, year, period,
 * currency and entity to member numbers. It then finds the simple dimension mappings that target
 * those dimensions and turns each matching member mapping's source ranges into CellFilterInfo
 * conditions, each with an SQL fragment, bound parameters and a parameter key. The scheme's own
 * parameter rows are added last. getOtherDimFilter walks the mappings from the source side instead
 * and emits bare SQL conditions. Both walks fold in member mappings from an inherited scheme and
 * strip source entries of other source dimensions from the loaded objects.
 */
package kd.fi.bcm.business.integration.di.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.DIScopeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 数据集成数据导入工具
 */
public class DIImportDataUtil {
    /**
     * @param scheme 方案
     * @param modelId 模型
     * @param scenarioId 场景
     * @param yearId 年
     * @param periodId 期间
     * @param currencyId 币种
     * @param orgId 组织
     * @return
     */
    public static Map<String,List<DimMappingFilter>> getParamMap(DynamicObject scheme,Long modelId,Long scenarioId,Long yearId,Long periodId,Long currencyId,Long orgId){
        // The scheme row supplies the id for every mapping query here, and is passed whole to
        // fillSchemeParams for its parameter rows and extension table.
        long schemeId = scheme.getLong("id");
        // Keys are dimension numbers of the chosen members and values their member numbers; the
        // currency key is absent when the currency member is not found, so currency then gets no
        // mapping filter.
        Map<String, String> inputParam = getNumberMap(modelId,scenarioId,yearId,periodId,currencyId,orgId);
        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);
        // Holds only dimensions present in inputParam that have at least one simple mapping; an
        // unmapped year or period throws inside getDimMap instead.
        Map<String, List<Tuple<Long, Long, String>>> dimMap = getDimMap(inputParam,schemeId);
        // Per source dimension counter shared by every parameter builder in this call, so keys
        // from dimension filters and from later scheme parameters continue one numbering, e.g.
        // param_X0 then param_X1.
        Map<String,Integer> paramKeyIndex = new HashMap<>(16);
        // Source base-data numbers already constrained by a dimension mapping; fillSchemeParams
        // skips scheme parameters with the same number, so one source column is not filtered
        // twice.
        Set<String> existSrcDim = new HashSet<>(16);
        // Each tuple in the value list is one simple mapping from a source dimension onto this
        // target dimension.
        for (Map.Entry<String, List<Tuple<Long, Long,String>>> entry : dimMap.entrySet()) {
            String targetDim = entry.getKey();
            if (entry.getValue() == null || !inputParam.containsKey(targetDim)) {
                continue;
            }
            List<DimMappingFilter> filters = new ArrayList<>(10);
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                // Filtering by both scheme and dimension mapping id keeps member mappings of other
                // schemes out.
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{qf});
                List<DynamicObject> memberMapList = turnListFromArray(memberMap);
                // Appends member mappings inherited from another scheme, whose source entries have
                // been re-pointed to tuple.p2 so the narrowing below keeps them.
                memberMapList = addInheritMemerMap(memberMapList,tuple.p1,tuple.p2);
                boolean haveAll = false;
                boolean haveFind = false;
                DimMappingFilter dimMappingFilter = new DimMappingFilter();
                for (DynamicObject dynamicObject : memberMapList) {
                    // Only the first target entry is read, and it is compared with the chosen
                    // member by exact string equality, case included.
                    String targetNumber = dynamicObject.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber");
                    // Removes source entries of other source dimensions from this loaded object,
                    // leaving only the ranges for tuple.p2.
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject,tuple.p2);
                    // Every mapping whose target equals the chosen member adds its own condition,
                    // so several matching mappings put several conditions into the same
                    // DimMappingFilter.
                    if (inputParam.get(targetDim).equals(targetNumber)) {
                        addParamMap(dimMappingFilter,paramKeyIndex,tuple.p3,targetDim,srcMapEntry);
                        haveFind = true;
                        existSrcDim.add(tuple.p3);
                    }
                    // A mapping with '*' on both sides is a catch-all; it is only noted here and
                    // used when no specific mapping matched.
                    if (ALL.equals(targetNumber) && ALL.equals(srcMapEntry.get(0).getString("srcmembnumber"))) {
                        haveAll = true;
                    }
                }
                // 没找到填了，目标成员为*
                if (!haveFind && haveAll) {
                    // Catch-all fallback: the source column must equal the chosen target member
                    // number itself, e.g. a chosen period P1 gives the condition = P1 on the
                    // source dimension.
                    addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, targetDim, inputParam.get(targetDim));
                    existSrcDim.add(tuple.p3);
                }
                // A tuple whose matches were all '*' sources, or that matched nothing, adds no
                // filter.
                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            // Target dimensions with no filter are left out instead of mapping to an empty list.
            if (!filters.isEmpty()) {
                result.put(targetDim,filters);
            }
        }
        // 获取方案参数
        fillSchemeParams(existSrcDim,result,paramKeyIndex,scheme);
        return result;
    }

    /**
     * DynamicObject[]转List
     * @param memberMap
     * @return
     */
    private static List<DynamicObject> turnListFromArray(DynamicObject[] memberMap) {
        // A mutable list is needed because addInheritMemerMap appends to it.
        List<DynamicObject> memberMapList = new ArrayList<>(memberMap.length);
        for (DynamicObject obj:memberMap) {
            memberMapList.add(obj);
        }
        return memberMapList;
    }

    /**
     * 如果有继承方案，补全继承方案的成员映射
     * @param dimMappingList
     * @param dimmapid
     * @param baseId
     * @return
     */
    private static List<DynamicObject> addInheritMemerMap(List<DynamicObject> dimMappingList, Long dimmapid, Long baseId) {
        // The mapping row is read only for its inheritance scheme and its number.
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, inheritancescheme.id, number", new QFilter[]{new QFilter("id","=",dimmapid)});
        if (dimMapping == null ||dimMapping.size() == 0) {
            return dimMappingList;
        }
        long inheritanceschemeId = dimMapping.get(0).getLong("inheritancescheme.id");
        // An inheritance scheme id of zero means no inheritance, and the list comes back
        // unchanged.
        if (inheritanceschemeId == 0) {
            return dimMappingList;
        }
        //找出维度底表对应的维度成员映射
        String number = dimMapping.get(0).getString("number");
        // The text before the first '-' serves as a prefix to find candidate mappings in the
        // inherited scheme; DIIntegrationUtil.filterScheme then narrows the candidates using the
        // full split.
        String[] split = number.split("-");
        QFilter schemeQf = new QFilter("scheme", "=",inheritanceschemeId);
        QFilter numberQf = new QFilter("number", "like", split[0]+"-%");
        DynamicObjectCollection dimMappingInher = QueryServiceHelper.query("bcm_isdimmap", "id, inheritancescheme.id, number",  new QFilter[]{schemeQf,numberQf});
        List<DynamicObject> res = DIIntegrationUtil.filterScheme(split,dimMappingInher);
        if (CollectionUtil.isEmpty(res)) {
            return dimMappingList;
        }
        // Maps each inherited mapping id to the base-data number carried inside its own number.
        Map<Long, String> baseNumberMap = getBaseNumberMap(res);
        List<Long> ids = res.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Member mappings of all inherited dimension mappings come in one query; dimmapid is
        // loaded so each can be matched to its base number.
        DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,dimmapid, isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{new QFilter("dimmapid", "in", ids)});
        for (DynamicObject obj: memberMap) {
            DynamicObjectCollection srcCol = obj.getDynamicObjectCollection("isgroupsrcmapentry");
            for(DynamicObject srcObj:srcCol){
                Long tempBaseId = srcObj.getLong("srcdimension");
                // One cached lookup per source entry yields that entry's base-data number.
                DynamicObject tempbaseObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "number", new QFilter[]{new QFilter("id","=",tempBaseId)});
                // Entries whose source base equals the inherited mapping's base are re-pointed to
                // baseId, the current source dimension id, so getSrcMapEntry keeps them; all other
                // entries keep their id and are filtered out later.
                if(baseNumberMap.get(obj.getLong("dimmapid")).equals(tempbaseObj.getString("number"))){
                    srcObj.set("srcdimension",baseId);
                }
            }
            // Each inherited mapping is added to the caller's list itself, which is also the
            // return value.
            dimMappingList.add(obj);
        }
        return dimMappingList;
    }

    /**
     * 关联维度编号 Map
     * @param dimMappingList
     * @return
     */
    private static Map<Long, String> getBaseNumberMap(List<DynamicObject> dimMappingList) {
        Map<Long, String> baseNumberMap = new HashMap<>(16);
        for (DynamicObject object:dimMappingList) {
            String number = object.getString("number");
            // Takes the text between the first '-' and the following ','; for the number X-Y,Z the
            // stored value is Y, so every number is expected to contain '-'.
            baseNumberMap.put(object.getLong("id"), number.split("-")[1].split(",")[0]);
        }
        return baseNumberMap;
    }

    /**
     * 获取目标维度非单一维度值
     * @param inputParam
     * @param schemeId
     * @return
     */
    public static Map<String,List<DimMappingFilter>> getOtherDimFilter(Long schemeId,Map<String,String> inputParam,long srcModelId){
        // Keys are source dimension numbers as cased in the source model; each value holds one
        // filter per mapping that produced conditions.
        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);
        // Holds only source dimensions that are keys of inputParam and have at least one simple
        // mapping.
        Map<String, List<Tuple<Long, Long, String>>> srcdimMap = getSrcDimMap(inputParam,schemeId,srcModelId);
        for (Map.Entry<String, List<Tuple<Long, Long,String>>> entry : srcdimMap.entrySet()) {
            String srcDim = entry.getKey();
            if (entry.getValue() == null || !inputParam.containsKey(srcDim)) {
                continue;
            }
            List<DimMappingFilter> filters = new ArrayList<>(10);
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{qf});
                List<DynamicObject> memberMapList = turnListFromArray(memberMap);
                memberMapList = addInheritMemerMap(memberMapList,tuple.p1,tuple.p2);
                DimMappingFilter dimMappingFilter = new DimMappingFilter();
                for (DynamicObject dynamicObject : memberMapList) {
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject,tuple.p2);
                    // Conditions are made only when the input value for the source dimension is
                    // null; a dimension given a concrete value yields an empty filter, which is
                    // dropped below. The test ignores the mapping, so every member mapping of the
                    // tuple adds its source ranges.
                    if (inputParam.get(srcDim)==null) {
                        // The target dimension is left empty, since these conditions constrain the
                        // source column directly.
                        addBcmImportParamMap(dimMappingFilter,tuple.p3,"",srcMapEntry);
                    }
                }
                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            if (!filters.isEmpty()) {
                result.put(srcDim,filters);
            }
        }
        return result;
    }

    /**
     * 获取源维度
     * @param inputParam
     * @param schemeId
     * @return Map<String, List<Tuple<Long, Long, String>>> key --编码 value-- tuple t1--维度映射表id t2--维度id t3--基础资料编码
     */
    private static Map<String, List<Tuple<Long, Long, String>>> getSrcDimMap(Map<String, String> inputParam, long schemeId,long srcModelId){
        // Turns a base-data number into the source model's own casing, so it can match keys of
        // inputParam.
        Map<String, String> lowercaseMap = getLowerCaseMap(srcModelId);
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        // Same load of SIMPLE mappings as getDimMap, but each mapping is keyed by its source side.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});
        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();
        inputParam.keySet().forEach(k -> dimMap.put(k,null));
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
            String srcDim = DIIntegrationUtil.getBaseEntListNumberById(srcentrys.get(0).getLong("srcdimension_id"));
            // The base number is looked up by its lowercase form; with no match the key becomes
            // the empty string, which matches no dimension unless inputParam has an empty key.
            srcDim = lowercaseMap.getOrDefault(srcDim, "");
            if (dimMap.containsKey(srcDim)) {
                srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
                // Reloads the base-data row to carry its number in the tuple's third slot.
                DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(srcdimensionId, "bcm_isbaseentlist", "id,number");
                dimMap.computeIfAbsent(srcDim,l->new ArrayList<>(10));
                List<Tuple<Long, Long, String>> list = dimMap.get(srcDim);
                list.add(Tuple.create(dynamicObject.getLong("id"), srcdimensionId,baseEnt.getString("number")));
            }
        }
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        // Dimensions seeded from inputParam that found no mapping stay null and are dropped;
        // unlike getDimMap, no dimension is required here.
        dimMap.forEach((k,v)->{
            if (v != null) {
                resDimMap.put(k,v);
            }
        });
        return resDimMap;
    }

    /**
     * 获取模型下维度数字映射
     * @param modelId
     * @return Map<String, String> 维度number转小写 -》number
     */
    public static Map<String, String> getLowerCaseMap(long modelId){
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        Map<String, String> lowercaseMap = new HashMap<>(dimMap.size());
        // Keys that differ only by case collapse into one entry, and which original number
        // survives depends on HashMap iteration order.
        dimMap.forEach((key, value) -> lowercaseMap.put(key.toLowerCase(), key));
        return lowercaseMap;
    }


    /**
     * Builds one SQL condition from the narrowed source entries, with the operator chosen by the
     * first entry's scope. Unlike the addParamMap variant it sets no member, symbol, parameter key
     * or original value, and it does not skip a '*' member.
     */
    private static void addBcmImportParamMap(DimMappingFilter dimMappingFilter,  String srcDim,String targetDim, DynamicObjectCollection srcMapEntry) {
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        // Scopes 1 to 8 pick the operator; any other value still adds the CellFilterInfo, but with
        // no SQL.
        int scope = srcMapEntry.get(0).getInt("scope");
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");
        info.setType(scope);
        switch (scope) {
            case 1:
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                break;
            case 2:
                // Range scopes read their bounds from the first two entries, so they need at least
                // two source entries.
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                break;
            case 3:
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                break;
            case 4:
                StringBuilder sb = new StringBuilder();
                // For entries a and b this yields ' in(?,?)' with parameters a and b, because the
                // final comma is overwritten with ')'.
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                break;
            case 5:
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);

                break;
            case 6:
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                break;
            case 7:
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                break;
            case 8:
                sb = new StringBuilder();
                sqlSb = new StringBuilder(" not in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                break;
            default:
                break;
        }
        dimMappingFilter.addCellInfo(info);
    }

    private static DynamicObjectCollection getSrcMapEntry(DynamicObject groupMapping,long srcDimId){
        DynamicObjectCollection srcCol = groupMapping.getDynamicObjectCollection("isgroupsrcmapentry");
        // removeIf changes the collection held by groupMapping, so later readers of that object
        // see only the kept entries; the result is empty when no entry uses srcDimId.
        srcCol.removeIf(src -> src.getLong("srcdimension") != srcDimId);
        return srcCol;
    }


    /**
     * 获取维度Map
     * @param inputParam
     * @param schemeId
     * @return Map<String, List<Tuple<Long, Long, String>>> key --编码 value-- tuple t1--维度映射表id t2--维度id t3-- 基础资料编号
     */
    private static Map<String,List<Tuple<Long,Long,String>>> getDimMap(Map<String, String> inputParam,long schemeId){
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});
        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();
        inputParam.keySet().forEach(k -> dimMap.put(k,null));
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection targentrys = dynamicObject.getDynamicObjectCollection("isdimmaptargentry");
            // The target dimension number comes from the first target entry; mappings whose target
            // is not a chosen dimension are ignored.
            String targetDim = MemberReader.getDimensionNumById(targentrys.get(0).getLong("tagdimension_id"));
            if (dimMap.containsKey(targetDim)) {
                DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                // Only the first source entry defines the mapping's source dimension.
                long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
                DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(srcdimensionId, "bcm_isbaseentlist", "id,number");
                dimMap.computeIfAbsent(targetDim,l->new ArrayList<>(10));
                List<Tuple<Long, Long, String>> list = dimMap.get(targetDim);
                list.add(Tuple.create(dynamicObject.getLong("id"), srcdimensionId, baseEnt.getString("number")));
            }
        }
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        dimMap.forEach((k,v)->{
            if (v == null) {
                // A chosen year or period with no simple mapping stops the import with a localized
                // message naming the dimension; other unmapped dimensions, such as scenario, are
                // just dropped.
                if (DimTypesEnum.YEAR.getNumber().equals(k) || DimTypesEnum.PERIOD.getNumber().equals(k)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("目标维度“%s”缺少成员映射。", "DIExecuteDetailPlugin_0", "fi-bcm-formplugin", new Object[0]), k));
                }
            } else {
                resDimMap.put(k,v);
            }
        });
        return resDimMap;
    }

    /**
     * 获取chooseMember Map
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyId
     * @param orgId
     * @return
     */
    private static Map<String, String> getNumberMap(Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId) {
        // Each id below is resolved against this model number in the member cache.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> numberMap = new HashMap<>();
        IDNumberTreeNode scenarioMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
        numberMap.put(scenarioMember.getDimNumber(), scenarioMember.getNumber());
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
        numberMap.put(fyMember.getDimNumber(), fyMember.getNumber());
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
        numberMap.put(periodMember.getDimNumber(), periodMember.getNumber());
        IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
        // A currency id not found in the model is left out; scenario, year, period and entity have
        // no such check.
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(currencyMember)) {
            numberMap.put(currencyMember.getDimNumber(), currencyMember.getNumber());
        }
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
        numberMap.put(entityMember.getDimNumber(), entityMember.getNumber());
        return numberMap;
    }

    /**
     * Prefix of parameter keys; a key is this prefix plus the source dimension number plus the
     * counter, e.g. param_X0.
     */
    private static final String PRE_PARAM = "param_";
    /**
     * Result key under which fillSchemeParams stores the scheme parameter filters, apart from the
     * dimension keys.
     */
    private static final String SCHEME_PARAM = "schemeparam";
    /**
     * Member number that means any member in member mappings.
     */
    private static final String ALL = "*";
    /**
     * 填充方案参数
     * @param existSrcDim 已存在源维度
     * @param paramMap 结果
     * @param paramKeyIndex 索引
     * @param scheme 方案
     */
    private static void fillSchemeParams(Set<String> existSrcDim,Map<String,List<DimMappingFilter>> paramMap,Map<String,Integer> paramKeyIndex,DynamicObject scheme) {
        // The column types of this extension table decide whether a default value is bound as a
        // number.
        String tableName = scheme.getString("extendstable");
        Set<String> unVarCharFields = new HashSet<>(16);
        // If the table does not exist, every default value is bound as a string.
        if(DB.exitsTable(BCMConstant.DBROUTE, tableName)){
            List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE,tableName);
            for (FieldInfo field : fields) {
                // Matching is on the exact type text, so a numeric type reported in another form,
                // e.g. decimal(18,2), is treated as text.
                switch (field.getDataType()) {
                    case "decimal(19,0)":
                    case "decimal(10,0)":
                    case "decimal":
                    case "numeric":
                        unVarCharFields.add(field.getFieldName());
                        break;
                    default:
                }
            }
        }

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        // 方案参数
        List<DimMappingFilter> filters = new ArrayList<>(10);
        for (DynamicObject obj:entryentity) {
            DimMappingFilter filter = new DimMappingFilter();
            String srcParamNumber = obj.getString("srcparamnumber");

            String defaultValue = obj.getString("defaultvalue");
            String paramName = obj.getString("paramname");
            // Skips parameters already constrained by a dimension mapping, and rows lacking a
            // source number or a default value.
            if (existSrcDim.contains(srcParamNumber)||StringUtils.isEmpty(srcParamNumber)||StringUtils.isEmpty(defaultValue)) {
                continue;
            }
            Object value = defaultValue;
            if(unVarCharFields.contains(srcParamNumber)){
                // A default value that is not a valid decimal makes the BigDecimal constructor
                // throw NumberFormatException.
                value = new BigDecimal(defaultValue);
            }
            String dataSrcType = scheme.getString("datasrctype");
            // Only the model adaptor source type uses the row's comparison symbol; other source
            // types always compare with '='.
            if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
                String symbolType = obj.getString("symbol");
                addParamMap(filter,paramKeyIndex,srcParamNumber,paramName,value,symbolType);
            } else {
                addParamMap(filter,paramKeyIndex,srcParamNumber,paramName,value);
            }
            // Each parameter gets its own DimMappingFilter holding a single condition.
            filters.add(filter);
        }
        // Written even when no parameter qualifies, so getParamMap always returns a schemeparam
        // entry, possibly an empty list.
        paramMap.put(SCHEME_PARAM,filters);

    }

    /**
     * 构造外部传入参数
     * @param dimMappingFilter
     * @param paramKeyIndex
     * @param srcDim
     * @param targetDim
     * @param value
     */
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex, String srcDim, String targetDim, Object value) {
        // Starts the counter at zero on first use; the key takes the current count, which is then
        // incremented, so two calls for X give param_X0 and param_X1.
        paramKeyIndex.putIfAbsent(srcDim,0);
        int index = paramKeyIndex.get(srcDim);
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        info.setType(1);
        // Member and the original value under key 'in' hold the string form, while the SQL
        // parameter keeps the object itself, so a BigDecimal is bound as a number.
        info.setMember(value.toString());
        info.setSymbol("=");
        info.setParamKey(PRE_PARAM + srcDim+index);
        info.setSql(" = ?");
        info.addSqlParam(value);
        Map<String, String> originalValue = new HashMap<>(16);
        originalValue.put("in", value.toString());
        info.setOriginalValue(originalValue);
        index++;
        paramKeyIndex.put(srcDim,index);
        dimMappingFilter.addCellInfo(info);
    }


    /**
     * 构造外部传入参数
     * @param dimMappingFilter
     * @param paramKeyIndex
     * @param srcDim
     * @param targetDim
     * @param value
     */
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex, String srcDim, String targetDim, Object value,String symbolType) {
        // An unknown or empty symbol type keeps '='.
        String symbol = "=";
           //比较类型：大于、大于等于、小于、小于等于
        if (DIScopeEnum.MORE.getIndex().equals(symbolType)) {
            symbol = DIScopeEnum.MORE.getNumber();
        }
        else if (DIScopeEnum.MORE_OR_EQUAL.getIndex().equals(symbolType)) {
            symbol = DIScopeEnum.MORE_OR_EQUAL.getNumber();
        }
        else if (DIScopeEnum.LESS.getIndex().equals(symbolType)) {
            symbol = DIScopeEnum.LESS.getNumber();
        }
        else if (DIScopeEnum.LESS_OR_EQUAL.getIndex().equals(symbolType)) {
            symbol = DIScopeEnum.LESS_OR_EQUAL.getNumber();
        }
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        info.setType(1);
        info.setMember(value.toString());
        info.setSymbol(symbol);
        info.setParamKey(PRE_PARAM + srcDim + index);
        // The symbol is set between spaces before the placeholder, so '=' gives ' = ?'.
        info.setSql(" " + symbol + " ?");
        info.addSqlParam(value);
        Map<String, String> originalValue = new HashMap<>(16);
        originalValue.put("in", value.toString());
        info.setOriginalValue(originalValue);
        index++;
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }

    /**
     * 添加参数
     * @param dimMappingFilter
     * @param paramKeyIndex
     * @param srcDim
     * @param targetDim
     * @param srcMapEntry
     */
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String,Integer> paramKeyIndex, String srcDim,String targetDim,
        DynamicObjectCollection srcMapEntry) {
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        int scope = srcMapEntry.get(0).getInt("scope");
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");
        // A '*' first member means no restriction: nothing is added, and the counter is left
        // untouched because this return comes before it.
        if (ALL.equals(firstMember)) {
            return;
        }
        info.setType(scope);
        // The counter advances by the number of keys assigned: one for single-value conditions and
        // two for ranges.
        paramKeyIndex.putIfAbsent(srcDim,0);
        int index = paramKeyIndex.get(srcDim);
        switch (scope) {
            case 1:
                info.setMember(firstMember);
                info.setSymbol("=");
                info.setParamKey(PRE_PARAM + srcDim+index);
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 2:
                // Between is stored as a lower bound with '>=' and an upper bound with '<=', using
                // keys index and index+1; at index 0 for X they are param_X0 and param_X1, and the
                // next key is param_X2.
                info.setMemberPair(Pair.onePair(firstMember,srcMapEntry.get(1).getString("srcmembnumber")));
                info.setSymbolPair(Pair.onePair(">=","<="));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim+index,PRE_PARAM + srcDim+(index+1)));
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index++;
                index++;
                break;
            case 3:
                // The '%' wildcards are stripped from the member, but the SQL parameter keeps
                // them.
                info.setMember(firstMember.replace("%", ""));
                // A leading '%' means matching on the end, otherwise on the start: '%01' becomes
                // member 01 with ENDS_WITH, while '01%' gets STARTS_WITH.
                info.setSymbol(firstMember.indexOf("%") == 0 ? "ENDS_WITH" : "STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim+index);
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 4:
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                // Member holds all values quoted and comma-joined, e.g. 'a','b', and a single key
                // covers the whole list.
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("in");
                info.setParamKey(PRE_PARAM + srcDim+index);
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                index++;
                break;
            case 5:
                info.setMember(firstMember);
                info.setSymbol("<>");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 6:
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                // Not between is kept as its complement: below the lower bound with '<' or above
                // the upper bound with '>'.
                info.setSymbolPair(Pair.onePair("<", ">"));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index , PRE_PARAM + srcDim + (index + 1)));
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index++;
                index++;
                break;
            case 7:
                info.setMember(firstMember.replace("%", ""));
                info.setSymbol(firstMember.indexOf("%") == 0 ? "NOT_ENDS_WITH" : "NOT_STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim+index);
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 8:
                sb = new StringBuilder();
                sqlSb = new StringBuilder(" not in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("not in");
                info.setParamKey(PRE_PARAM + srcDim+index);
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                index++;
                break;
            // An unknown scope still adds the info with its type, but with no SQL, member or key,
            // and the counter does not move.
            default:
                break;
        }
        // Original source values come from the narrowed entries through
        // DIIntegrationUtil.getSrcNumber.
        info.setOriginalValue(DIIntegrationUtil.getSrcNumber(srcMapEntry));
        // index is a local copy, so the advanced count must be written back for the next call.
        paramKeyIndex.put(srcDim,index);
        dimMappingFilter.addCellInfo(info);
    }

}
