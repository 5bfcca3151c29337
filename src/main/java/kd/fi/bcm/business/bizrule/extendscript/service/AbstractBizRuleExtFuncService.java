package kd.fi.bcm.business.bizrule.extendscript.service;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MethodParamsValidator;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

/**
 * Backs the getXDMSet script function and turns extend-data query results into assignment
 * expressions plus synchronisation log objects.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBizRuleExtFuncService.class);

    private static final String IN = "in";
    private static final String NOTIN = "not in";
    private static final String NOTLIKE = "not like";
    private static final String LIKE = "like";
    private static final int scale = 15;
    private static final String OPERATORSTR = "[+\\-*/=]";
    /**
     * Matches a source field equality such as "s.amount=".
     */
    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");
    /**
     * Matches a source field IN call such as "s.code.in(a,b)".
     */
    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");
    /**
     * Matches a field-to-field equality with t or s on either side, such as "t.code = s.code".
     */
    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");
    private static final int ALLOW_IN_MAX_AMOUNT = 50_0000;

    /**
     * These are the seven system dimensions every model carries.
     */
    private static final Set<String> MODEL_DEFAULT_DIMS = new HashSet<>(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()));

    /**
     * 根据数据模型维度和维度范围获取值
     *
     * @param args        参数列表
     * @param argsNum     参数个数
     * @param outline     计算状态
     * @return 查询结果
     */
    @Override
    public ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
        // 参数类型
        int type = MethodParamsValidator.checkAndReturnParamType("getXDMSet", args);

        ExtendsModel extendsModel = null;
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        XDMScopeInfo xdmScopeInfo = null;
        QFilter qf = null;
        String orderBy = "";
        String orderType = "";
        String dimStr = "";
        boolean needSum = true;
        // Types 8 to 15 take the same arguments as types 0 to 7, with one trailing boolean that
        // sets needSum. Types 4, 5, 7 and their pairs take the model number from the scope object,
        // not from args[0]. An unknown type leaves extendsModel null and fails at the null check
        // below.
        switch (type) {
            case 0:
            case 8:
                extendsModel = ExtendService.existExtendModel((String)args[0],outline.getModelNum());
                dimStr = (String) args[1];
                if (type == 8){
                    needSum = (boolean) args[2];
                }
                break;
            case 1:
            case 9:
                extendsModel = ExtendService.existExtendModel((String)args[0],outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                if (type == 9){
                    needSum = (boolean) args[2];
                }
                break;
            case 2:
            case 10:
                extendsModel = ExtendService.existExtendModel((String)args[0],outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = "D";
                if (type == 10){
                    needSum = (boolean) args[3];
                }
                break;
            case 3:
            case 11:
                extendsModel = ExtendService.existExtendModel((String)args[0],outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = (String) args[3];
                if (!"A".equals(orderType) && !"D".equals(orderType)) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business", new Object[0]));
                }
                if (type == 11){
                    needSum = (boolean) args[4];
                }
                break;
            case 4:
            case 12:
                // getXDMSet(dimScope,"SORT")
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),outline.getModelNum());
                orderBy = (String) args[1];
                orderType = "D";
                if (type == 12){
                    needSum = (boolean) args[2];
                }
                break;
            case 5:
            case 13:
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),outline.getModelNum());
                orderBy = (String) args[1];
                orderType = (String) args[2];
                if (!"A".equals(orderType) && !"D".equals(orderType)) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business", new Object[0]));
                }
                if (type == 13){
                    needSum = (boolean) args[3];
                }
                break;
            case 6:
            case 14:
                extendsModel = ExtendService.existExtendModel((String)args[0],outline.getModelNum());
                if (type == 14){
                    needSum = (boolean) args[1];
                }
                break;
            case 7:
            case 15:
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),outline.getModelNum());
                if (type == 15){
                    needSum = (boolean) args[1];
                }
                break;
            default:
                break;
        }
        // This overrides any needSum passed by the caller.
        if (ScriptBuiltinExtHelper.isIntrOnlyExectype(outline)){
            needSum = false;
        }
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。", "ScriptBuiltinExtHelper_2", "fi-bcm-business", new Object[0]));
        }
        if(ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType())== ExtendDimGroupType.EQUITY){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型。", "ScriptBuiltinExtHelper_52", "fi-bcm-business", new Object[0]), "getXDMSet"));
        }
        // A scope with more than one background dimension is rejected before any filter is built.
        if(BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)){
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        // Only types 0 and 6 read dimStr, and for type 6 it stays empty. Each parsed dimension
        // becomes a single-value IN condition.
        if (type == 0 || type == 6) {
            Map<String,String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                dimNumMap.put(entry.getKey(), new String[]{entry.getValue()});
                dimQcpMap.put(entry.getKey(), IN);
            }
        } else {
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            if (xdmScopeInfo != null) {
                qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            }
        }
        //默认全部合计
        if (needSum) {
            BizRuleUtil.setMethodNeed(extendsModel.getNumber());
        }
        QueryCommand queryCommand = getQueryCommand(outline, extendsModel, qf, orderBy, orderType, dimNumMap, dimQcpMap);
        // 执行查询
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    private QueryCommand getQueryCommand(IOutline outline, ExtendsModel extendsModel, QFilter qf, String orderBy, String orderType, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // Returns the name of a requested dimension the model lacks. A non-empty result aborts the
        // query.
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), dim));
        }
        // This runs on the same maps before the command is built from them.
        getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            // The sort field must be a field of this model whose mapped column contains "numext".
            // It is matched against the trimmed name.
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(orderBy.trim()) && fieldEntry.getExtField().getMapped().contains("numext")).findFirst();
            if (!first.isPresent()) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定默认、货币、数值或比例的数据类型作为排序字段。", "ScriptBuiltinExtHelper_41", "fi-bcm-business", new Object[0]));
            }
            EDSortInfo esi = new EDSortInfo();
            // Any order type other than "A" sorts descending. Types 2 and 4 always pass "D".
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        return queryCommand;
    }

    /**
     * Keeps one list per extend model number, filled from the first result set of that model. It
     * holds the result columns named in dimNumbers, without the entity dimension.
     */
    private Map<String, List<String>> getExtendModelDimNums(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers) {
        Map<String, List<String>> extendModelDimNumMap = new HashMap<>(16);
        for (ExtendResultSet extendResultSet : extendResultSetList) {
            String extendModel = extendResultSet.getExtendsModel().getNumber();
            if (!extendModelDimNumMap.containsKey(extendModel)) {
                List<String> extendModelDimNums = new ArrayList<>(10);
                List<EDColumn> colMetaData = extendResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                for (EDColumn edColumn : colMetaData) {
                    if (dimNumbers.contains(edColumn.getMdName()) && !DimTypesEnum.ENTITY.getNumber().equals(edColumn.getMdName())) {
                        extendModelDimNums.add(edColumn.getMdName());
                    }
                }
                extendModelDimNumMap.put(extendModel, extendModelDimNums);
            }
        }
        return extendModelDimNumMap;
    }

    /**
     * Each accepted row yields one expression of the form "dim@member,...=sum". The logs returned
     * are filled only when no query in the list needs a sum. If any query needs a sum, the method
     * returns an empty list and adds no expressions.
     */
    private List<DynamicObject> addExpressions(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers, Map<String, List<String>> extendModelDimMap, List<Map<String, String>> dimNumMapList, List<String> expressions, IOutline outline, Map<String, Object> args, List<String> deleteDimStrList) {
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        Object ruleId = args.get("ruleid");
        List<DynamicObject> logs = new LinkedList<>();
        if(extendResultSetList.stream().anyMatch(re -> re.getQueryCommand().isNeedSum())) {
            return logs;
        }
        // The index pairs each result set with the dimension map at the same position, so both
        // lists must have the same length and order.
        IntStream.range(0, extendResultSetList.size()).forEach(ind -> {
            int count = 0;
            ExtendResultSet extendResultSet = extendResultSetList.get(ind);
            Map<String, String> dimNumMap = dimNumMapList.get(ind);
            String extendModelNum = extendResultSet.getExtendsModel().getNumber();
            Map<Long, DynamicObject> entityMap = new HashMap<>(16);
            List<Long> ids = new ArrayList<>(10);
            // Record ids from every row are gathered so that the stored records load in one query.
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow) row).getPkIds());
            }
            // The same COMMON test in addSynLog decides whether the id is stored as data or
            // databus.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
            DynamicObjectCollection dyns = QueryServiceHelper.query(extendEntity, "id,org," + dimFields, new QFilter("id", "in", ids).toArray());
            for (DynamicObject dyn : dyns) {
                entityMap.put(dyn.getLong("id"), dyn);
            }
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                List<Long> pkIds = ((ExtendRow) row).getPkIds();
                List<Long> filterPkIds = pkIds.stream().filter(entityMap::containsKey).collect(Collectors.toList());
                // A row is used only if every one of its record ids was found. Otherwise it gets
                // neither an expression nor a log, which lets addSynLog assume the lookup never
                // misses.
                if (filterPkIds.size() == pkIds.size()) {
                    Map<String, String> templateMap = new HashMap<>(dimNumMap);
                    StringBuilder sb = new StringBuilder();
                    List<Object> values = row.getValues();
                    // Fixed members from the scope win. Column values only fill dimensions that
                    // are still missing, and empty column values are skipped.
                    for (String dim : extendModelDimMap.get(extendModelNum)) {
                        if (!templateMap.containsKey(dim)) {
                            int colIndex = row.getMetaData().getColIndex(dim);
                            String colValue = (String) values.get(colIndex);
                            if (StringUtils.isNotEmpty(colValue)) {
                                templateMap.put(dim, colValue);
                            }
                        }
                    }
                    // 目标维度数量不符时，检查未在范围内的维度是否缺失
                    if (dimNumbers.size() - 6 != templateMap.size() && count == 0) {
                        Set<String> targetNames = templateMap.keySet();
                        dimNumbers.forEach(dimNumber -> {
                            if (!scopeItems.containsKey(dimNumber) && !targetNames.contains(dimNumber)) {
                                throw new BizRuleException(ResManager.loadKDString("目标维度组合缺失维度。", "ScriptBuiltinExtHelper_11", "fi-bcm-business", new Object[0]));
                            }
                        });
                    }
                    // For example, {Account=A1, ICP=I1} with sum 123 gives
                    // "Account@A1,ICP@I1=123". The pair order follows HashMap iteration.
                    int i = 0;
                    for (Map.Entry<String, String> entry : templateMap.entrySet()) {
                        sb.append(entry.getKey()).append("@").append(entry.getValue());
                        if (i < templateMap.size() - 1) {
                            sb.append(",");
                        }
                        i++;
                    }
                    // The sum column is required even when the row has a value for it.
                    if(StringUtils.isEmpty(extendResultSet.getColSumSetNumber())){
                        throw new BizRuleException(ResManager.loadKDString("缺少合计字段。", "ScriptBuiltinExtHelper_12", "fi-bcm-business", new Object[0]));
                    }
                    int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                    // If the sum column is not among the result columns, the expression is written
                    // without "=value".
                    if (colIndex > -1) {
                        sb.append("=").append(values.get(colIndex));
                    }
                    expressions.add(sb.toString());
                    count++;
                    addSynLog(templateMap, extendResultSet, (ExtendRow) row, ruleId, scopeItems, deleteDimStrList, logs, entityMap);
                }
            }
        });
        return logs;
    }

    /**
     * Builds one bcm_extendsynlog object with one entry per record id of the row. If the sum
     * column is not a field of the model, nothing is added to logs or deleteDimStrList.
     */
    private void addSynLog(Map<String, String> targetDimMap, ExtendResultSet extendResultSet, ExtendRow row, Object ruleId, Map<String, Pair<Long, String>> scopeItems, List<String> deleteDimStrList, List<DynamicObject> logs, Map<Long, DynamicObject> entityMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_extendsynlog");
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        long modelId = extendsModel.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long bizRuleId = LongUtil.toLong(ruleId);
        long extendModelId = extendsModel.getId();
        String targetDimsStr = getTotalDimStr(targetDimMap, modelId, scopeItems);
        Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(extendResultSet.getColSumSetNumber())).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        long extendFieldId = optional.get().getExtField().getId();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");

        String dimFields = "process,scenario,year,period,entity,currency,audittrail";
        String[] dims = dimFields.split(",");
        List<Long> pkIds = row.getPkIds();
        List<String> moneys = row.getMoneys();
        int index = 0;
        // Record ids and moneys are paired by position, so moneys needs at least as many entries
        // as pkIds. seq starts at 0.
        for (Long pkId : pkIds) {
            DynamicObject object = new DynamicObject(entryEntity.getDynamicObjectType());
            // Never null here, because addExpressions passes only rows whose ids are all in
            // entityMap.
            DynamicObject entity = entityMap.get(pkId);
            for (String dim : dims) {
                IDNumberTreeNode mem;
                if ("process".equals(dim)) {
                    mem = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Process.getNumber(), entity.getString(dim));
                    // PARENT_JOURNAL_BPS中的过程或父级为EJE的过程，组织取下划线前的编码
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber())
                            || (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        // For example, an org of "E01_X" is looked up as "E01".
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org")).getId());
                    }
                } else {
                    // The lowercase field name is mapped to its dimension number before the member
                    // lookup.
                    mem = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.getNumberByLowercaseNumber(dim), entity.getString(dim));
                }
                object.set(dim, mem.getId());
            }
            object.set("money", moneys.get(index));
            object.set("seq", index);
            if (ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType())) {
                object.set("data", pkId);
            } else {
                object.set("databus", pkId);
            }
            entryEntity.add(object);
            index++;
        }
        dynamicObject.set("model", modelId);
        dynamicObject.set("bizrule", bizRuleId);
        dynamicObject.set("extendsmodel", extendModelId);
        dynamicObject.set("dimstr", targetDimsStr);
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("extendmember", extendFieldId);
        // The dimension string is recorded for deletion only when a log is actually produced.
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }
}
