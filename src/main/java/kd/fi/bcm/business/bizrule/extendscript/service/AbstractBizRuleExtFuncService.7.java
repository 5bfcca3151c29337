package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService{
    /**
     * Matches a source-field equality such as "s.x=".
     */
    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");
    /**
     * Matches a source-field in-list such as "s.x.in(...)".
     */
    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");
    /**
     * Matches a field-to-field equality between source (s) and target (t), in either order.
     */
    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");

    public BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        //1.检查是否存在拓展数据模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, cube);
        //2.获取汇总值
        //2.1查看统计条件，是否存在相同的查询结果
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(cube, (Long)params.get(SysDimensionEnum.Entity.getNumber()).p1);
        // The cache key covers cube, data model, entity parent and entity, scenario, year, period,
        // currency and process. Results are kept in ThreadCache, so they are shared only within
        // one thread. Inside, they are keyed by the extScope list.
        String keyStr = new StringJoiner("|")
                .add(cube)
                .add(dataModel)
                .add(entityNode.getParent().getNumber())
                .add(entityNode.getNumber())
                .add(params.get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Year.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Period.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Currency.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Process.getNumber()).p2).toString();
        Map<List<String>, ExtendResultSet> resultSetMap = (Map<List<String>, ExtendResultSet>) ThreadCache.get(keyStr, HashMap::new);

        ExtendResultSet extendResultSet = getSameExtScopeResult(resultSetMap, extScope);
        Map<String, Set<String>> bigMembersInData = getDimValuesMap(cube, MemberReader.findModelIdByNum(cube), dimScope);
        IOutline outline = transferToOutline(cube, params);
        // The cached result is reused only when extScope is empty and a matching entry exists. Any
        // non-empty extScope rebuilds the query and overwrites the map entry for that list.
        if(extendResultSet == null || CollectionUtils.isNotEmpty(extScope)) {
            Set<String> extendsNumbers = extendsModel.getExtFieldEntry().stream().map(ext -> ext.getExtField().getNumber()).collect(Collectors.toSet());
            List<XDMScopeInfo> inScopeInfos = new ArrayList<>();
            List<XDMScopeInfo> notInScopeInfos = new ArrayList<>();
            for (String scopeStr : extScope) {
                // Each scope entry is "field@@code@@value" or "field@@code". Without a value, null
                // is passed, so only the operator is set. An entry with no "@@" at all fails on
                // split[1].
                String[] split = scopeStr.split("@@");
                if (split.length == 3) {
                    getCondition(split[0], split[1], split[2], inScopeInfos, notInScopeInfos, extendsModel);
                } else {
                    getCondition(split[0], split[1], null, inScopeInfos, notInScopeInfos, extendsModel);
                }
            }
            if (params.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                getCondition(SysDimensionEnum.AuditTrail.getNumber(), "1", params.get(SysDimensionEnum.AuditTrail.getNumber()).p2, inScopeInfos, notInScopeInfos, extendsModel);
            }

            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            XDMScopeInfo finalXdmScopeInfo1 = xdmScopeInfo;
            // All in-conditions are merged into one scope object first. Not-in conditions are then
            // removed one by one with except, and its result replaces the running scope.
            inScopeInfos.forEach((in) -> finalXdmScopeInfo1.XDMScope(extendsModel.getNumber(), extendsNumbers, new Object[]{in}));
            for (XDMScopeInfo no : notInScopeInfos) {
                xdmScopeInfo = (XDMScopeInfo) xdmScopeInfo.except(new Object[]{no});
            }
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            // These maps are filled while the filter is built and then passed to
            // getExtendDataModel, so the filter must be built first.
            Map<String, String[]> dimNumMap = new HashMap<>(16); //记录查询过的维度编码，避免多次获取
            Map<String, String> dimQcpMap = new HashMap<>(16);   //记录过滤成员的list，避免多次获取
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            resultSetMap.put(extScope, extendResultSet);
        }

        return getSumResult(outline, fieldNumber, bigMembersInData, extendResultSet);
    }

    private Map<String, Set<String>> getDimValuesMap(String modelNumber, Long modelId , Map<String, String> dimScope) {
        Map<String, Set<String>> res = new HashMap<>();
        for (Map.Entry<String, String> entry : dimScope.entrySet()) {
            Set<String> numbers = new HashSet<>();
            // Each dimension value is a JSON list of objects with number and scope. scope must be
            // an integer string, or parseInt throws.
            List<Map<String, String>> scopes = SerializationUtils.fromJsonString(entry.getValue(), List.class);
            for (Map<String, String> scope : scopes) {
                String id = scope.get("id");
                String number = scope.get("number");
                String value = scope.get("scope");
                String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, entry.getKey());
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, entry.getKey(), number);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(entry.getKey())) {
                    numbers = new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItem4UnmodifiableSet();
                } else {
                    Set<String> temp = new HashSet<>();
                    new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItems(item->{temp.add(item.getNumber());});
                    numbers = temp;
                }
            }
            // Dimensions whose member set came out empty are left out of the map.
            if(!numbers.isEmpty()) {
                res.put(entry.getKey(), numbers);
            }
        }
        return res;
    }

    private IOutline transferToOutline(String number, Map<String, Pair<Long, String>> params) {
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(number);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(number);
        params.forEach((k,v)->{
            bizRuleExecParam.addCommonParamPair(k,v);
        });
        outline.setComputingContext(new ComputingContext(olapConnection, outline, bizRuleExecParam.getCommonParam()));
        return outline;
    }

    /**
     * 获取成员条件
     */
    private void getCondition(String item, String code, String value, List<XDMScopeInfo> inScopeInfos,
                              List<XDMScopeInfo> notInScopeInfos, ExtendsModel extendsModel) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        filterItem.setName(item);
        // Codes 2, 4, 6 and 8 go to the not-in list and are later subtracted. Code 6 means "not <
        // value", which is effectively >=. Code 8 means "not > value", which is effectively <=. An
        // unknown code builds the item but adds it to neither list.
        switch (code) {
            case "1":
                filterItem.setCondition("in");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "2":
                filterItem.setCondition("in");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "3":
                filterItem.setCondition("like");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "4":
                filterItem.setCondition("like");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "5":
                filterItem.setCondition(">");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "6":
                filterItem.setCondition("<");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "7":
                filterItem.setCondition("<");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "8":
                filterItem.setCondition(">");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "9":
                filterItem.setCondition("is null");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            case "10":
                filterItem.setCondition("is not null");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            default:
                break;
        }

        // Only extended fields get typed values (date, number, or text with like wrapping). Any
        // other field takes the raw string as a single value.
        if (extendsModel.getFieldEntryByNumber(item) != null && extendsModel.getFieldEntryByNumber(item).getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
            extendsModel.getFieldEntryByNumber(item).getExtField();
            Object valueByType = getValueByType(extendsModel, item, value, code);
            if (valueByType instanceof List) {
                filterItem.setValues((List) valueByType);
            } else if (valueByType != null) {
                filterItem.setValues(Collections.singletonList(valueByType));
            }
        } else if (value != null) {
            filterItem.setValues(Collections.singletonList(value));
        }
    }


    private Object getValueByType(ExtendsModel extendsModel, String field, String value, String code) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        Object res;
        // A comma anywhere in the value makes it a list. For example, "1,2" on a numeric field
        // becomes [1, 2].
        boolean multiValue = value.contains(",");
        if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("dateext")) {
            try {
                if (multiValue) {
                    String[] splits = value.split(",");
                    // In a list, an unparseable date becomes a null element and is not rejected.
                    res = Arrays.stream(splits).map(s -> {
                        try {
                            return DateTimeUtils.parseDate(s);
                        } catch (ParseException e) {
                            return null;
                        }
                    }).collect(Collectors.toList());
                } else {
                    res = DateTimeUtils.parseDate(value);
                }
            } catch (ParseException e) {
                // A single date that fails to parse is kept as the raw string.
                res = value;
            }
        } else if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("numext")) {
            if (multiValue) {
                String[] splits = value.split(",");
                // A non-numeric part throws NumberFormatException from BigDecimal and aborts the
                // call.
                res = Arrays.stream(splits).map(BigDecimal::new).collect(Collectors.toList());
            } else {
                res = new BigDecimal(value);
            }
        } else {
            if (multiValue) {
                String[] splits = value.split(",");
                res = Arrays.asList(splits);
            } else {
                if ((ParamConstant.MethodEnum.LIKE.getCode().equals(code) || ParamConstant.MethodEnum.NOT_LIKE.getCode().equals(code))) {
                    // For like and not-like, a text value without % is wrapped on both sides, so
                    // "abc" becomes "%abc%". A value that already has % is used as given. List
                    // values are never wrapped.
                    if (!value.contains("%")) {
                        value = "%" + value + "%";
                    }
                }
                res = value;
            }
        }
        return res;
    }

    private ExtendResultSet getSameExtScopeResult(Map<List<String>, ExtendResultSet> resultSetMap, List<String> extScope) {

        for(Map.Entry<List<String>, ExtendResultSet> entry : resultSetMap.entrySet()){
            List<String> src = entry.getKey();
            if(isSameExtScope(src, extScope))
                return entry.getValue();
        }

        return null;
    }

    /**
     * Matching ignores order: sizes must be equal and each element of src must occur in extScope.
     * Duplicates are not counted, so ["a","a"] matches ["a","b"].
     */
    private boolean isSameExtScope(List<String> src, List<String> extScope) {
        if(src.size() == extScope.size()){
            for (String conditionStr : src){
                Optional<String> first = extScope.stream().filter(scope -> scope.equals(conditionStr)).findFirst();
                if(!first.isPresent())
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        Object[] result;
        Map<String, String[]> dimNumMap = new HashMap<>(16); //记录查询过的维度编码，避免多次获取
        Map<String, String> dimQcpMap   = new HashMap<>(16);   //记录过滤成员的list，避免多次获取

        ExtendsModel extendsModel = ExtendService.existExtendModel(datamodelNum, outline.getModelNum());
        if(extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getColValue函数参数中指定的拓展数据模型编码无效。", "AbstractBizRuleExtFuncService_3", "fi-bcm-business", new Object[0]));
        }
        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
        // Only one background dimension is allowed in the scope for this function.
        if(BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo))
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));

        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);

        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        // The array has one slot per row. count always points at the next free slot, so count-1 is
        // the value just stored.
        result = new Object[extendResultSet.getEdResultSet().getRows().length];
        int count = 0;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for(EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            result[count++] = values.get(metaData.getColIndex(number));
            if(values.get(metaData.getColIndex(number)) instanceof Date) {
                // Date values are returned as text, for example "2020/01/31". A new formatter is
                // created locally because SimpleDateFormat holds mutable state.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                result[count-1] = dateFormat.format((Date)result[count-1]);
            }
        }
        return result;
    }

    @Override
    public WhenFilterItem when(IOutline outline, Object[] args) {
        WhenFilterItem whenFilterItem = new WhenFilterItem();
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        for (Object arg : args) {
            // Null or empty arguments are skipped, so callers may pass unused condition slots.
            if (arg == null || arg.toString().isEmpty()) {
                continue;
            }
            String str = arg.toString();
            // Each argument must hold exactly one condition. Any comma is rejected before pattern
            // matching.
            if (str.contains(",")) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
            }
            // The special pattern is tested first because "s.a=t.b" would also match the plain
            // equality pattern.
            if (WHEN_SPECIAL_PATTERN.matcher(str).find()) {
                String[] splits = str.split("=");
                String left = splits[0];
                String right = splits[1];
                String[] lefts = left.split("\\.");
                String[] rights = right.split("\\.");
                SpecialFilterItem specialFilterItem;
                // SpecialFilterItem is always built as (source, target). When the left side starts
                // with "s" it is the source; otherwise the two sides are swapped. Short dimension
                // numbers are mapped to full numbers, and unknown names are kept as written.
                if ("s".equals(lefts[0])) { //左是来源进右是目标
                    specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(lefts[1].trim(), lefts[1]).trim(), shortNums.getOrDefault(rights[1].trim(), rights[1].trim()));
                } else {
                    specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(rights[1].trim(), rights[1]).trim(), shortNums.getOrDefault(lefts[1].trim(), lefts[1].trim()));
                }
                whenFilterItem.addSpecial(specialFilterItem);
            } else if (WHEN_EQUAL_PATTERN.matcher(str).find()) {
                String[] splits = str.split("=");
                // For "s.ACC='100'" the column is ACC and the value is 100 once the quotes are
                // removed.
                String col = splits[0].split("\\.")[1].trim();
                NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(col, col), "=");
                String value = splits[1].trim();
                if (value.contains("'")) {
                    value = value.replaceAll("'", "");
                }
                normalFilterItem.setValue(value);
                whenFilterItem.addNormal(normalFilterItem);
            } else if (WHEN_IN_PATTERN.matcher(str).find()) {
                String[] splits = str.split("\\.");
                NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(splits[1].trim(), splits[1].trim()), "in");
                // For "s.ACC.in('a')" the third dot-separated part is "in('a')", and the text
                // between the brackets is the value list.
                String valueStr = splits[2].substring(splits[2].indexOf("(") + 1, splits[2].indexOf(")"));
                for (String val : valueStr.split(",")) {
                    String value = val.trim();
                    if (value.contains("'")) {
                        value = value.replaceAll("'", "");
                    }
                    normalFilterItem.addValue(value);
                }
                whenFilterItem.addNormal(normalFilterItem);
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
            }
        }

        return whenFilterItem;
    }
}
