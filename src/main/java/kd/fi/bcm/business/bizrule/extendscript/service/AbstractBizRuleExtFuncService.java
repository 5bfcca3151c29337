/*
 * Implements the extended-data script functions of business rules. Read paths build a QFilter from
 * an XDMScopeInfo in addXdmScopeFilter, fill the remaining dimensions from the computing context's
 * scope items in getQueryParams, and query through ExtendService or ExtDataServiceHelper; they
 * serve getXDMSet, getColSumSet, getColSum and getColValue. Write paths check that the model is
 * enabled, validate values against field data types and enum values, and build a SaveCommand; a
 * key made from the unique fields decides whether a row is updated or inserted. insertRow caches
 * its prepared result set in ThreadCache and save removes that entry, so a run of insertRow calls
 * should end with save. xSyn turns summed rows into assignment expressions and replaces
 * synchronisation logs, while xRuns, setColValue, copy, xCopy and delRows change stored rows.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MethodParamsValidator;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Backs the getXDMSet script function and turns extend-data query results into assignment
 * expressions plus synchronisation log objects.
 *
 * Runs extended-data rule functions against an extends data model in the current computing scope.
 *
 * Sums an extended data model column by dimension combination, and writes a single column value
 * after type and enum checks.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    /**
     * Shared logger; xRuns writes per-field evaluation errors and the number of updated rows
     * through it.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBizRuleExtFuncService.class);

    /**
     * Condition stored in dimQcpMap for each dimension parsed from a dimension string in
     * getXDMSet.
     */
    private static final String IN = "in";
    private static final String NOTIN = "not in";
    private static final String NOTLIKE = "not like";
    private static final String LIKE = "like";
    /**
     * Decimal places for numeric filter values; changeValues and transferValue round half-up to
     * it, so 2.5 becomes 2.500000000000000 before it is compared with stored numbers.
     */
    private static final int scale = 15;
    private static final String OPERATORSTR = "[+\\-*/=]";
    /**
     * Matches a source-side equality in a when() condition: s, a dot, a name with no dot or equals
     * sign, then =, as in s.col1='A'.
     */
    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");
    /**
     * Matches a source-side in-list such as s.col1.in('A'), which when() splits on dots and reads
     * between the parentheses.
     */
    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");
    /**
     * Matches a comparison of two column references, each prefixed with t or s, such as s.col1 =
     * t.col2. when() tests it before the equality pattern, because such a string also matches that
     * one.
     */
    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");
    /**
     * Range operators; in addXdmScopeFilter the conditions in this set on one field are
     * AND-combined into a separate map instead of the OR-combined one.
     */
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");
    /**
     * Threshold of 500000 values; in-lists at least this long are taken out of the scope by
     * getColSum and applied row by row in memory by getSumResult instead of going into the query.
     */
    private static final int ALLOW_IN_MAX_AMOUNT = 50_0000;

    /**
     * Fixed model dimensions that getQFilterByWhenFilterItem accepts in a when condition even when
     * the source model has no field entry for them; such conditions add nothing to the QFilter.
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

        // Each variable below is filled only by the switch branch for the argument shape code. A
        // code that matches no branch leaves extendsModel null and ends in the invalid-model error
        // further down.
        ExtendsModel extendsModel = null;
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        XDMScopeInfo xdmScopeInfo = null;
        QFilter qf = null;
        String orderBy = "";
        String orderType = "";
        String dimStr = "";
        // Summing is on by default; codes 8 to 15 carry a trailing boolean argument that overrides
        // it.
        boolean needSum = true;
        // Codes pair up: code n+8 takes the same arguments as n plus the needSum boolean. 0: model
        // number and dimension string; 1: model and scope; 2: model, scope and sort field,
        // descending; 3: adds an A/D order; 4 and 5: scope first, with the model taken from the
        // scope, then sort field and optional order; 6: model only; 7: scope only.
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
                // Only A (ascending) or D (descending) is accepted; any other text is rejected
                // before the query is built.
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
        // When ScriptBuiltinExtHelper.isIntrOnlyExectype reports true for this outline, needSum is
        // forced false whatever the argument said.
        if (ScriptBuiltinExtHelper.isIntrOnlyExectype(outline)){
            needSum = false;
        }
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。", "ScriptBuiltinExtHelper_2", "fi-bcm-business", new Object[0]));
        }
        // Equity-group models are refused by getXDMSet before any scope is read.
        if(ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType())== ExtendDimGroupType.EQUITY){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型。", "ScriptBuiltinExtHelper_52", "fi-bcm-business", new Object[0]), "getXDMSet"));
        }
        // A scope spanning more than one background dimension is refused.
        if(BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)){
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        // Only types 0, 6, 8 and 14 read dimStr, and for types 6 and 14 it stays empty. Each
        // parsed dimension becomes a single-value IN condition.
        if (type == 0 || type == 6 || type == 8 || type == 14) {
            Map<String,String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                dimNumMap.put(entry.getKey(), new String[]{entry.getValue()});
                dimQcpMap.put(entry.getKey(), IN);
            }
        } else {
            // Scope forms are checked against the model's fields. A null scope passes the check
            // and adds no filter, so qf stays null and only the context dimensions restrict the
            // query.
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            if (xdmScopeInfo != null) {
                qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            }
        }
        //默认全部合计
        if (needSum) {
            // Registers the extend model number with BizRuleUtil when summing is wanted; this
            // happens before the query command is built and run.
            BizRuleUtil.setMethodNeed(extendsModel.getNumber());
        }
        // Completes the dimension maps from the context and adds the sort, then runs the query;
        // the command, model and rows are wrapped together so later calls such as xSyn can reach
        // the command.
        QueryCommand queryCommand = getQueryCommand(outline, extendsModel, qf, orderBy, orderType, dimNumMap, dimQcpMap);
        // 执行查询
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    /**
     * Checks that the model has every dimension named in dimNumMap, fills the maps from the
     * context with ATTotal as the default audit trail, and builds the command through
     * ExtendService. A non-empty orderBy must name an extension field whose mapped column contains
     * numext, else a BizRuleException is thrown; orderType A sorts ascending and any other value
     * descending.
     */
    private QueryCommand getQueryCommand(IOutline outline, ExtendsModel extendsModel, QFilter qf, String orderBy, String orderType, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // checkDim returns the name of a dimension the model lacks, or an empty string when all
        // are present.
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), dim));
        }
        // Mutates both maps in place, so the command below sees the context members as well as the
        // caller's own.
        getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(orderBy.trim()) && fieldEntry.getExtField().getMapped().contains("numext")).findFirst();
            if (!first.isPresent()) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定默认、货币、数值或比例的数据类型作为排序字段。", "ScriptBuiltinExtHelper_41", "fi-bcm-business", new Object[0]));
            }
            EDSortInfo esi = new EDSortInfo();
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        return queryCommand;
    }

    /**
     * For each distinct extend model among the result sets, lists the column names of the first
     * result set of that model that are model dimension numbers, leaving out Entity; later result
     * sets of the same model are skipped. addExpressions uses the list to fill the target
     * dimensions the caller left open.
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
     * Builds one assignment expression per summed row, pairing result set i with target map i,
     * plus one synchronisation log per row. Each expression is dim@member pairs joined by commas
     * in HashMap order, then =sum, for example Account@A1,ChangeType@CT1=100. Expressions are
     * appended to the caller's list and the logs are returned.
     */
    private List<DynamicObject> addExpressions(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers, Map<String, List<String>> extendModelDimMap, List<Map<String, String>> dimNumMapList, List<String> expressions, IOutline outline, Map<String, Object> args, List<String> deleteDimStrList) {
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        Object ruleId = args.get("ruleid");
        List<DynamicObject> logs = new LinkedList<>();
        // If any query was run with summing, no expressions or logs are produced, so xSyn then
        // returns an empty array and saves nothing.
        if(extendResultSetList.stream().anyMatch(re -> re.getQueryCommand().isNeedSum())) {
            return logs;
        }
        IntStream.range(0, extendResultSetList.size()).forEach(ind -> {
            // Counts expressions per result set; the missing-dimension check below only runs while
            // it is zero, which means for the first qualifying row of each set.
            int count = 0;
            ExtendResultSet extendResultSet = extendResultSetList.get(ind);
            Map<String, String> dimNumMap = dimNumMapList.get(ind);
            String extendModelNum = extendResultSet.getExtendsModel().getNumber();
            Map<Long, DynamicObject> entityMap = new HashMap<>(16);
            // Gathers every pk id behind every summed row so one query can load their fixed
            // dimension members.
            List<Long> ids = new ArrayList<>(10);
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow) row).getPkIds());
            }
            // Common-group models keep rows in bcm_extenddata and all other groups in
            // bcm_extenddata_bus; addSynLog makes the same choice between the data and databus
            // links.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
            DynamicObjectCollection dyns = QueryServiceHelper.query(extendEntity, "id,org," + dimFields, new QFilter("id", "in", ids).toArray());
            for (DynamicObject dyn : dyns) {
                entityMap.put(dyn.getLong("id"), dyn);
            }
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                List<Long> pkIds = ((ExtendRow) row).getPkIds();
                List<Long> filterPkIds = pkIds.stream().filter(entityMap::containsKey).collect(Collectors.toList());
                // A row is used only when every one of its pk ids was loaded, so addSynLog never
                // reads a record missing from entityMap.
                if (filterPkIds.size() == pkIds.size()) {
                    Map<String, String> templateMap = new HashMap<>(dimNumMap);
                    StringBuilder sb = new StringBuilder();
                    List<Object> values = row.getValues();
                    // Dimensions the caller already fixed keep their member; others take the row's
                    // column value, and an empty value leaves the dimension out of the map.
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
                    int i = 0;
                    for (Map.Entry<String, String> entry : templateMap.entrySet()) {
                        sb.append(entry.getKey()).append("@").append(entry.getValue());
                        if (i < templateMap.size() - 1) {
                            sb.append(",");
                        }
                        i++;
                    }
                    // A result set with no sum column name, meaning it did not come from
                    // getColSumSet, is refused here. This happens only once a qualifying row is
                    // reached, so an empty result set raises nothing.
                    if(StringUtils.isEmpty(extendResultSet.getColSumSetNumber())){
                        throw new BizRuleException(ResManager.loadKDString("缺少合计字段。", "ScriptBuiltinExtHelper_12", "fi-bcm-business", new Object[0]));
                    }
                    int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                    // When the sum column is not in the row metadata, the expression is kept
                    // without an =value part.
                    if (colIndex > -1) {
                        sb.append("=").append(values.get(colIndex));
                    }
                    expressions.add(sb.toString());
                    count++;
                    // The log uses the same target map as the expression, so the log's dimension
                    // string matches the combination written.
                    addSynLog(templateMap, extendResultSet, (ExtendRow) row, ruleId, scopeItems, deleteDimStrList, logs, entityMap);
                }
            }
        });
        return logs;
    }

    /**
     * Builds one bcm_extendsynlog object for a summed row. The header holds model, rule, extend
     * model, the full target dimension string and the summed field. There is one entry per source
     * pk id with that record's fixed members as ids, its own amount, a sequence number and a link
     * to the source record. The target string also goes to deleteDimStrList so xSyn can remove
     * older logs for it. Nothing is logged when the sum column is not an extension field.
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
        // Pairs pkIds and moneys by position; getColSumSetResult fills both lists in the same
        // order for each group.
        int index = 0;
        for (Long pkId : pkIds) {
            DynamicObject object = new DynamicObject(entryEntity.getDynamicObjectType());
            DynamicObject entity = entityMap.get(pkId);
            for (String dim : dims) {
                IDNumberTreeNode mem;
                // The process dimension also decides the org stored on the entry, in addition to
                // the process member itself.
                if ("process".equals(dim)) {
                    mem = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Process.getNumber(), entity.getString(dim));
                    // PARENT_JOURNAL_BPS中的过程或父级为EJE的过程，组织取下划线前的编码
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber())
                            || (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        // Only the text before the first underscore is looked up, so an org number
                        // P1_E1 resolves member P1.
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org")).getId());
                    }
                } else {
                    // Other dimensions map the lowercase field name back to the dimension number
                    // through DimEntityNumEnum before the member lookup.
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
        // Creator is the current request user and the creation time is the moment the log is
        // built.
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("extendmember", extendFieldId);
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }

	/**
	 * 拼接所有维度的 维度.成员 串，背景维度优先，流程维度 EIRpt/ERAdj 分别换成 IRpt/RAdj
	 */
	private String getTotalDimStr(Map<String, String> targetDimMap, Long modelId,
			Map<String, Pair<Long, String>> scopeItems) {
		StringBuilder sb = new StringBuilder();
		// Walks every dimension of the model in the key order of the returned map. A context
		// member wins over the target map, and a dimension found in neither is appended as the
		// text null. An example result is Entity.E1,Process.IRpt,Account.A1.
		Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
		int i = 0;
		for (String dim : dims) {
			String memberNum;
			if (scopeItems.get(dim) != null) {
				memberNum = scopeItems.get(dim).p2;
				if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
					memberNum = "IRpt";
				} else if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
					memberNum = "RAdj";
				}
			} else {
				memberNum = targetDimMap.get(dim);
			}
			sb.append(dim).append(".").append(memberNum);
			if (i != dims.size() - 1) {
				sb.append(",");
			}
			i++;
		}
		return sb.toString();
	}

    /**
     * Expects alternating pairs of a dimension string and an ExtendResultSet from getColSumSet; an
     * empty or odd-length array, or a value of the wrong type at its position, raises the pairing
     * error. It parses the target maps, builds expressions and logs in addExpressions, deletes
     * this model's existing logs whose dimstr matches one of the new combinations, saves the new
     * logs and returns the expressions.
     */
    @Override
	public String[] xSyn(IOutline outline, Map<String, Object> hashMap, Object[] params) {

		if (params.length == 0 || params.length % 2 != 0) {
			throw new BizRuleException(
					ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
		}
		List<String> dimStrList = new LinkedList<>();
		List<ExtendResultSet> resultSetList = new LinkedList<>();
		// Parity comes from the combined size of both lists, so even positions must be strings and
		// odd positions result sets.
		for (Object param : params) {
			if ((((dimStrList.size() + resultSetList.size()) % 2 == 0) && !(param instanceof String))
					|| (((dimStrList.size() + resultSetList.size()) % 2 != 0)
							&& !(param instanceof ExtendResultSet))) {
				throw new BizRuleException(
						ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
			}
			if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
				dimStrList.add((String) param);
			} else {
				resultSetList.add((ExtendResultSet) param);
			}
		}

		// Full dimension numbers of the model; they decide which result columns count as
		// dimensions and how many dimensions a target combination needs.
		Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);

		// Any string containing v( loses its first three and last two characters, so
		// v('Account@A1') becomes Account@A1.
		dimStrList = dimStrList.stream()
				.map(dimStr -> dimStr.contains("v(") ? dimStr.substring(3, dimStr.length() - 2) : dimStr)
				.collect(Collectors.toList());
		List<Map<String, String>> dimNumMap = new ArrayList<>(10);
		for (String dimStr : dimStrList) {
			dimNumMap.add(BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr));
		}
		List<String> expressions = new ArrayList<>();
		List<String> deleteDimStrList = new LinkedList<>();
		List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap,
				expressions, outline, hashMap, deleteDimStrList);
		// 先删除旧日志，后插入新日志
		if (!logs.isEmpty()) {
			// Old logs are matched by model and by the exact dimension strings generated in this
			// call; logs for other combinations stay.
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.and("dimstr", "in", deleteDimStrList);
			DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
			SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		}
		return expressions.toArray(new String[0]);
	}

    /**
     * Loads the bcm_extmodelfield rows of the given extend model from cache, ordered by sequence
     * and then field number, selecting only id and extfield, and returns them as a new list.
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        Map<Object, DynamicObject> extMap = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield", 
        		"id,extfield",
        		new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), 
        		"sequence,extfield.number");
        return new ArrayList<>(extMap.values());
    }

	/**
	 * Splits the scope's filter items into two outputs. Extension fields and non-context
	 * dimensions go into the returned QFilter, which starts as 1 = 1 so it is never null. Context
	 * dimensions and the audit trail go into dimNumMap and dimQcpMap as query dimension
	 * parameters. Within one field, non-range items are ORed (negated ones ANDed) and range items
	 * ANDed; a field with both becomes nonrange OR range. Different fields are ANDed.
	 */
	private QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline,
			Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
		
		Map<String, QFilter> filterMap = new HashMap<>(16);  // 默认维度filter
		QFilter qf = new QFilter("1", "=", 1);
		// Dimension-number-to-column mapping, computed once per model id and thread through
		// ThreadCache.
		Map<String, String> memberToFieldMap = ThreadCache.get("addXdmScopeFilter" + extendsModel.getModelId(),
				() -> DimensionServiceHelper.getDimensionNumMapped(extendsModel.getModelId()));
		Map<String, QFilter> compareFilterMap = new HashMap<>(16);  // 处理范围查询filter
		Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
		for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
			List<Object> values = item.getValues();
			String number = item.getName();
			Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream()
					.filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();
			if (optional.isPresent()) {
				// Extension-field values are converted to the column type; a null result, meaning
				// the condition does not fit the column kind, drops the item unless it is an is
				// null or is not null test.
				values = changeValues(values, optional.get(), item.getCondition());
			}
			// is null / is not null 条件单独处理
			if ("is null".equals(item.getCondition()) || "is not null".equals(item.getCondition())) {
				Object value = null;
				FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
				String mapKey;
				// A name that is neither a field nor a dimension of the model adds no null test.
				if (null != fieldEntry) {
					if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
						mapKey = fieldEntry.getExtField().getMapped();
						String dataType = fieldEntry.getExtField().getDataType();
						// Empty values are stored as placeholders, so the null test compares
						// against them. Text columns compare with a blank, numeric enums and
						// numbers with 0, text enums with a blank; date columns keep a real null
						// test. For example, is null on a number field becomes col = 0.
						if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
							value = " ";
						} else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
							// 枚举类型更复杂一些
							long enumItemId = fieldEntry.getExtField().getEnumItemId();
							DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId,
									"bcm_enumitem");
							String enumDataType = object.getString("datatype");
							if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex())
									|| enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
								// 插入的类型如果是数值金额类型，那么比较的值只能 = 0
								value = 0;
							} else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
									|| enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
								// 反之，只能 = " "
								value = " ";
							}
							
						} else if(!dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
							// 数值插入的类型
							value = 0;
						}
					} else { // 默认维度
						// Dimension fields use the lowercase dimension number as the column name
						// and a blank as their empty value.
						mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
						// 默认维度的空值按 " " 比较
						value = " ";
					}
					// 如果value = null 那么比较的时候只能 = null
					if (value == null) {
						qf.and(mapKey,item.getCondition(), null);
					} else {
						// is null 替换为 =，is not null 替换为 !=
						qf.and(mapKey,item.getCondition().equals("is null")?"=":"!=", value);
					}
				}

				continue;
			}
			// values is null when changeValues rejected the condition for the field's column kind
			// or when the item had none; such an item adds nothing.
			if (values != null) {
				// 维度不在上下文中，且不是审计线索维度
				if (!contextDims.contains(number) && !DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
					QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);
					// > >= < <= 属于范围过滤，同一字段的范围条件用 and 合并
					if(compareConditions.contains(item.getCondition())) {
						// Range items whose name is not an extension field are dropped, since only
						// this branch stores them and only when the field was found.
						if(optional.isPresent()) {
							if(compareFilterMap.containsKey(number)) {
								compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
							}else {
								compareFilterMap.put(number, tempQf);
							}
						}
					}else {
						// Non-range conditions on the same field are OR-combined. For example, two
						// "in" items on one field match either list. A negated item ("not in", "not
						// like", which except adds after them) is AND-combined, so it leaves its values out.
						if(filterMap.containsKey(number)) {
							filterMap.put(number, String.valueOf(item.getCondition()).startsWith("not ") ? filterMap.get(number).and(tempQf) : filterMap.get(number).or(tempQf));
						}else {
							filterMap.put(number, tempQf);
						}
							
					}
				} else {
					// 上下文中的维度和审计线索维度，作为查询维度参数
					dimNumMap.put(item.getName(), values.toArray(new String[0]));
					dimQcpMap.put(number, item.getCondition());
				}
			}
		}
		// Fields with both groups get (nonrange OR range). The range entry is removed so the loop
		// below does not add it a second time.
		for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
			if(compareFilterMap.containsKey(entry.getKey())) {
				qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
				compareFilterMap.remove(entry.getKey());
			}else {
				qf.and(entry.getValue());
			}
		}
		// Fields with only range conditions are ANDed as they are.
		for (Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
			qf.and(entry.getValue());
		}
		
		return qf;
	}

    /**
     * Per dimension name, collects the values of each in condition holding at least 500000 members
     * as a set of strings. getColSum removes those items from the scope and getSumResult applies
     * the sets to each row.
     */
    private Map<String, Set<String>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
		Map<String, Set<String>> res = new HashMap<>();
		for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
			List<Object> values = item.getValues();
			String name = item.getName();
			// 只记录成员数达到500000的 in 条件
			if ("in".equals(item.getCondition()) && values != null && values.size() >= ALLOW_IN_MAX_AMOUNT) {
				res.put(name, values.stream().map(Object::toString).collect(Collectors.toSet()));
			}
		}
		return res;
	}

	/**
	 * Resolves the item name to a column, using an extension field's mapped column or else the
	 * dimension's column from memberToFieldMap; an unknown name is an error. in and not in become
	 * one filter over all values. Other conditions become one filter per value joined by OR, so
	 * like with a% and b% gives col like a% OR col like b%. An empty list under such a condition
	 * returns null.
	 */
	private QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item,
			List<Object> values, Map<String, String> memberToFieldMap) {
		FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
		String field;
		if (fieldEntry == null) {
			throw new BizRuleException(
					String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35",
							"fi-bcm-business", new Object[0]), item.getName()));
		}
		if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
			// 拓展字段使用映射的实际字段
			field = fieldEntry.getExtField().getMapped();
		} else {
			if (memberToFieldMap.containsKey(item.getName())) {
				field = memberToFieldMap.get(item.getName());
			} else {
				throw new BizRuleException(
						String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35",
								"fi-bcm-business", new Object[0]), item.getName()));
			}
		}
		if ("in".equals(item.getCondition()) || "not in".equals(item.getCondition())) {
			return new QFilter(field, item.getCondition(), values);
		} else {
			QFilter likeQf = null;
			for (Object obj : values) {
				if (null == likeQf) {
					likeQf = new QFilter(field, item.getCondition(), obj);
				} else {
					likeQf.or(new QFilter(field, item.getCondition(), obj));
				}
			}
			return likeQf;
		}
	}

	/**
	 * Converts filter values for an extension field, or returns null to drop the item. like and
	 * not like need a text column; <= and > need a number or date column. Dates pass through
	 * DateTimeUtils.trans2DateFilter4BizRule, text through toString and numbers through
	 * BigDecimal. A column of none of these kinds also yields null.
	 */
	private static List<Object> changeValues(List<Object> values, ExtFieldEntry extend, String condition) {
        String fieldmapped = extend.getExtField().getMapped();
        if(("not like".equals(condition)||"like".equals(condition)) && !fieldmapped.contains("textext")){
            return null;
        }
        if(("<=".equals(condition)||">".equals(condition)) && !fieldmapped.contains("numext") && !fieldmapped.contains("dateext")){
        	return null;
        }
        if (values == null) {
            return null;
        }
        if(fieldmapped.contains("dateext")){
            return values.stream().map(DateTimeUtils::trans2DateFilter4BizRule).collect(Collectors.toList());
        }
        if(fieldmapped.contains("textext")){
            return values.stream().map(Object::toString).collect(Collectors.toList());
        }
        if(fieldmapped.contains("numext")){
        	try {
        		// Numbers are scaled to 15 decimals with half-up rounding, so "1.5" becomes
        		// 1.500000000000000. One unparsable value rejects the whole scope.
        		return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(scale,BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
        	}catch (Exception e) {
        		throw new BizRuleException(ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0]));
        	}
        }
        return null;
    }

    /**
     * Reads shownumber of the bcm_model with this number from cache; a missing model raises
     * KDBizException instead of returning null.
     */
    public String getShowNumberByModelNum(String modelNum) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber", new QFilter("number", "=", modelNum).toArray());
        if(doj == null){
            throw new KDBizException(
                    ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business", new Object[0]));
        }
        return doj.getString("shownumber");
    }

	/**
	 * Checks each xRuns expression. It must contain =; its left side must be one non-empty field
	 * number with no operator; that number must map to a column whose name contains numext.
	 * Returns an empty string when all pass, else the first failure's message. For example a+b=c
	 * fails because its left side splits into two parts.
	 */
	private String checkExpression(String[] expressions, Map<String, String> numToFieldMap) {
        String message = "";
		for (String expression : expressions) {
			if(!expression.contains("=")){
                return ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing", new Object[0]);
			}
			String targetNum = expression.substring(0,expression.indexOf("=")).trim();
			if(StringUtils.isEmpty(targetNum) || targetNum.split("[+\\-*/=]").length>=2){
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing", new Object[0]);
				break;
			}
			String field = numToFieldMap.get(targetNum);
			if(StringUtils.isEmpty(field)){
                message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing", new Object[0]),targetNum);
				break;
			}
			if(!field.contains("numext")){
                message = String.format(ResManager.loadKDString("xRuns函数中指定的字段“%s”的数据类型无法执行相关计算。", "ScriptBuiltinExtHelper_16", "fi-bcm-computing", new Object[0]),targetNum);
				break;
			}
		}
		return message;
	}

	/**
	 * Puts each column's value into the FelEngine context under the column's name, reading the
	 * value at that column's index.
	 */
	private void getNumToValueMap(FelEngine felEngine,List<EDColumn> edColumns,List<Object> values){
		for(EDColumn edColumn:edColumns){
			felEngine.getContext().set(edColumn.getMdName(),values.get(edColumn.getColIndex()));
		}
	}

	/**
	 * Resolves the model (missing is an error), refuses multi-dimension scopes, checks the scope,
	 * builds its filter and runs the query. defaultAudit is the audit trail member used when
	 * neither scope nor context sets one.
	 */
	private ExtendResultSet getExtendModel(String dataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo,
			String defaultAudit) {
		Map<String, String[]> dimNumMap = new HashMap<>(16);
		Map<String, String> dimQcpMap = new HashMap<>(16);
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		if (null == extendsModel) {
			throw new BizRuleException(
					String.format(
							ResManager.loadKDString("不存在编码为%s的拓展数据模型。", "AbstractBizRuleExtFuncService_1", "fi-bcm-business", new Object[0]),
							dataModelNum));
		}
		
		if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
			throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
		}
		
		
		checkValidXDMScopeInfo(extendsModel,xdmScopeInfo);
		QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
		return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap,defaultAudit);
	}

	/**
	 * Fills the dimension maps from the context, then queries through ExtendService; both maps are
	 * changed for the caller as well.
	 */
	private ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter,
			Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
		getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
	}

	/**
	 * 查询拓展数据的 DataSet，审计线索维度默认取 ATTotal
	 */
	private DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter,
			Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
		// The DataSet is returned open; xRuns closes it with try-with-resources.
		getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
	}

	/**
	 * 补全用于查询拓展数据的维度
	 */
	private void getQueryParams(IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
		
		// 当前背景条件
		outline.getComputingContext().getScopeItems().forEach((key, value) -> {
				// 维度未指定成员时使用当前背景成员
				if(((!dimNumMap.containsKey(key)) || dimNumMap.get(key).length == 0)) {
					// A dimension given with at least one member keeps it; a missing one or an
					// empty array takes the context member, so Year with [] becomes [current
					// year].
					dimNumMap.put(key, new String[] {value.p2});
				}
				// Conditions are filled separately from members, so a condition already present is
				// kept even when its members were just taken from the context.
				if(!dimQcpMap.containsKey(key)) {
					dimQcpMap.put(key, "in");
				}
		});
		// Unlike context dimensions, an audit trail present with an empty array stays empty; only
		// a missing audit trail gets defaultAudit with in.
		if (!dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{defaultAudit});
			dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
		}
	}

	/**
	 * Concatenates the row's values for the given dimensions with no separator, so E1, IRpt and A1
	 * give the key E1IRptA1.
	 */
	private String getGroupKeyByDims(EDRow row, List<String> dimSets) {
		StringBuilder sb=new StringBuilder();
		for(String dim:dimSets){
			List<Object> values = row.getValues();
			sb.append(values.get(row.getMetaData().getColIndex(dim)));
		}
		return sb.toString();
	}

	/**
	 * Applies assignments such as amount = price * qty to every row in the scope. Results come
	 * from DataSet.updateFields and are written back with a batched SQL UPDATE keyed by fid. It
	 * returns without error when the user lacks edit rights or the data is locked. It throws on a
	 * model mismatch, a multi-dimension scope, a disabled model or a bad expression. After
	 * computing, locked rows are dropped and enum fields must land on an existing enum value.
	 */
	@Override
	public void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {
		// A scope that names a model must name the node's model; a scope without a model number
		// skips this test.
		if ((StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) && !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber()))) {
			throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。",
					"ScriptBuiltinExtHelper_36", "fi-bcm-computing"));
		}
		if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo))
			return;
		if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
			throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
		}

		ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
		// 校验背景维度
		checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
		// 映射关系
		Map<String, String> numToFieldMap = new HashMap<>(16);
		Map<String, String> fieldToNumMap = new HashMap<>(16);
		for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
			String col = extFieldEntry.getExtField().getNumber();
			String mapped = extFieldEntry.getExtField().getMapped();
			numToFieldMap.put(col, mapped);
			fieldToNumMap.put(mapped, col);
		}

		// Reverse lexical order puts a number before any shorter number that is its prefix, such
		// as amount2 before amount, so the textual replacement below does not cut a longer number
		// apart.
		List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		// 检验可用性
		if(!"1".equals(extendsModel.getEnable())) {
			throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。",
					"ScriptBuiltinExtHelper_22", "fi-bcm-business"));
		}
		// The expression message is only acted on after the lock check, so a locked model returns
		// quietly even when an expression is invalid.
		String message = checkExpression(expressions, numToFieldMap);

		//检测是否被锁定
		boolean isLock = checkDataLocked(outline, extendsModel.getId());
		if (isLock) {
			return;
		}

		if (StringUtils.isEmpty(message)) {
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
			try (DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap)) {
				Map<String, String> expMap = new LinkedHashMap<>(10);
				// Each expression is rewritten in place to column names and split at the first =.
				// A later expression with the same target replaces the earlier one and moves to
				// the end, so a=1, b=2, a=3 gives b then a=3.
				for (int i = 0; i < expressions.length; i++) {
					// 取dataset时需要用字段名，这里把表达式的数字维修改为字段名
					for (String key : fields) {
						expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
					}
					int index = expressions[i].indexOf("=");
					expMap.remove(expressions[i].substring(0, index).trim());
					expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
				}
				// An empty or missing data set ends the call after the expressions were parsed,
				// without any write.
				if (extendDataSet == null || extendDataSet.isEmpty()) {
					return;
				}
				String[] keys = new String[expMap.size()];
				String[] exps = new String[expMap.size()];
				// 将key和exp分开以便于updateFields
				int index = 0;
				for (Map.Entry<String, String> entry : expMap.entrySet()) {
					keys[index] = entry.getKey();
					exps[index] = entry.getValue();
					index++;
				}
				// Evaluates every expression against each row; keys and exps are passed as
				// parallel arrays in the same order.
				DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
				Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
				resultDataSet.forEachRemaining(row -> {
					Map<String, BigDecimal> map = new HashMap<>(16);
					for (String key1 : keys) {
						// A value that cannot be read as BigDecimal is logged and written as zero;
						// a null result is also written as zero.
						try {
							BigDecimal value1 = row.getBigDecimal(key1);
							map.put(key1, value1 == null ? BigDecimal.ZERO : value1);
						} catch (Exception e) {
							logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e.getMessage());
							map.put(key1, BigDecimal.ZERO);
						}
					}
					if (!map.isEmpty()) {
						valueMap.put(row.getLong("id"), map);
					}
				});
				//增加锁定场景过滤
				checkLockScene(outline, extendsModel, valueMap);
				if (valueMap.size() == 0) {
					return;
				}
				for (Map<String, BigDecimal> values : valueMap.values()) {
					for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
						String key = fieldToNumMap.get(entry.getKey());
						BigDecimal value = entry.getValue();
						// Maps the column name back to the field number so the field entry and its
						// data type can be found.
						FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(key);
						//枚举字段需校验计算结果是否在枚举值范围内
						if (fieldEntry != null && FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
							ExtField extField = fieldEntry.getExtField();
							//枚举字段对值做判断
							if (DataTypeEnum.ENUMTP.getOIndex().equals(extField.getDataType())) {
								DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
									return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray());
								});
								QFilter idQf = new QFilter("enumitemid", "=", extField.getEnumItemId());
								idQf.and(new QFilter("model", "=", extendsModel.getModelId()));
								DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(extendsModel.getModelId()) + "|" + extField.getEnumItemId(), () -> {
									return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray());
								});
								List<String> enumValues = dyos.stream().map(enumValueDy -> enumValueDy.getString("enumvalue")).collect(Collectors.toList());
								Optional<String> first=enumValues.stream().filter(val->{
									return new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0 ? true :false;
								}).findFirst();
								if(!first.isPresent()) {
									throw new BizRuleException(String.format(ResManager.loadKDString("xRuns计算后枚举字段%s的值不在枚举值范围中。",
											"ScriptBuiltinExtHelper_39", "fi-bcm-business"),key));
								}
							}
						}
					}

				}

				String groupType = extendsModel.getExtendsGroupType();
				String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";

				// The table name is t_ plus the entity chosen by group type, and each column is
				// the key prefixed with f, one placeholder per key followed by the row id.
				String prefix = "UPDATE t_" + extendEntity + " SET ";
				StringBuilder sql = new StringBuilder(prefix);
				StringJoiner stringJoiner = new StringJoiner(",");
				for (String key : keys) {
					stringJoiner.add("f" + key + " = ?");
				}
				sql.append(stringJoiner);
				sql.append("where fid = ?");

				List<Object[]> paramsList = new LinkedList<>();

				// Parameter order follows keys and ends with the row id, matching the placeholders
				// of the statement.
				valueMap.forEach((id, values) -> {
					Object[] params = new Object[keys.length + 1];
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i];
						params[i] = values.get(key);
					}
					params[keys.length] = id;
					paramsList.add(params);
				});
				// Runs the statement once per row on the bcm route and logs the total affected
				// count with the expressions.
				int[] countArray = DB.executeBatch(DBRoute.of("bcm"), sql.toString(), paramsList);
				int sum = Arrays.stream(countArray).sum();
				logger.info("xRuns(" + Arrays.toString(expressions) + ") update " + sum + " data");
			}
		} else {
			throw new BizRuleException(message);
		}

	}

	/**
	 * 是否数据已被锁定
	 */
	private boolean checkDataLocked(IOutline outline, long extModelId) {
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		// Scope items must hold process, entity, scenario, year, period and currency; a missing
		// one ends in a NullPointerException.
		Pair pair = (Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber());
		String processNum = (String) pair.p2;

		// 查询引用实体, 当前是流程时，实际需锁定的是引用实体的上级；否则为实体本身
		Pair pairOrg = (Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber());
		Long entityId = (Long) pairOrg.p1;

		if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
			entityId = MemberReader.findEntityMemberById(modelId, entityId).getParent().getId();
		}

		// 解析计算范围中“情景”维度成员。
		Long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber())).p1;

		// 解析计算范围中“年度”维度成员。
		Long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber())).p1;

		// 解析计算范围中“期间”维度成员。
		Long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber())).p1;

		// 解析计算范围中“币别”维度成员。
		Long currencyId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber())).p1;
		// Lock state is looked up for this model and extend model at the resolved entity and the
		// context scenario, year, period and currency.
		return ExtDataLockServiceHelper.isLocked(modelId, extModelId, entityId, scenarioId,
				yearId, periodId, currencyId);
	}

	/**
	 * 按锁定场景过滤锁定的数据
	 *
	 * @param valueMap     key:id，每个元素代表一条拓展数据
	 */
	public void checkLockScene(IOutline outline, ExtendsModel extendsModel, Map<Long, Map<String, BigDecimal>> valueMap) {
		// Two modes. When lock stages exist for this extend model, a locked scope clears the whole
		// map. Otherwise each row's members of the lock dimensions present in the model are
		// loaded, and rows whose members are locked are removed. An empty map, a missing context
		// member or no lock configuration leaves the map untouched.
		if (valueMap.isEmpty()) {
			return;
		}

		// 解析计算范围中“情景”维度成员。
		String scenarioNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber())).p2;

		// 解析计算范围中“年度”维度成员。
		String yearNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber())).p2;

		// 解析计算范围中“期间”维度成员。
		String periodNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber())).p2;

		// 解析计算范围中“币别”维度成员。
		String currencyNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber())).p2;
		String entityNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p2;
		// Any empty context number stops the filtering, so no row is removed.
		if (StringUtils.isEmpty(scenarioNumber) || StringUtils.isEmpty(yearNumber)
				|| StringUtils.isEmpty(periodNumber) || StringUtils.isEmpty(currencyNumber)
				|| StringUtils.isEmpty(entityNumber)) {
			return;
		}
		List<String> lockDims = DataLockHelper.getLockDimNumbers(extendsModel.getModelId());
		ExtendInfo extendInfo = new ExtendInfo(extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
		Set<Long> lockStageIds = ExtDataLockServiceHelper.getDataLockStageIds(extendsModel.getModelId(), extendInfo);
		if (lockDims.isEmpty() && lockStageIds.isEmpty()) {
			return;
		}

		MultiDimLockScope lockScope = MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(extendsModel.getModelId(),
				entityNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber);
		if (!lockStageIds.isEmpty()) {
			Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLockedForExtendDim(null, lockStageIds);
			// A lock counts only when the flag is true and the list of locked pairs is non-empty.
			if (Boolean.TRUE.equals(lock.p1) && lock.p2 != null && !((List) lock.p2).isEmpty()) {
				valueMap.clear();
			}
		} else {
			Map<String, String> allLockDim2Fileds = DataLockHelper.getLockDimNumber2FiledMappings(extendsModel.getModelId());
			// Only lock dimensions that are dimension fields of this extend model can be checked
			// row by row.
			List<DimFieldEntry> lockDimFields = extendsModel.getDimFieldEntry().stream().filter(m -> lockDims.contains(m.getDimension().getNumber())).collect(Collectors.toList());
			if (lockDimFields.isEmpty()) {
				return;
			}
			Map<String, String> finalLockDim2Fields = new HashMap<>(16);
			for (DimFieldEntry lockDimField : lockDimFields) {
				finalLockDim2Fields.put(lockDimField.getDimension().getNumber(), allLockDim2Fileds.get(lockDimField.getDimension().getNumber()));
			}
			// 锁定的维度成员所在的拓展数据行id集合
			Set<Long> lockRemoveIds = new HashSet<>(16);
			QFBuilder qb = new QFBuilder("id", "in", valueMap.keySet());
			String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
			// Loads only id and the lock dimension columns of the rows about to be written.
			DynamicObject[] dys = BusinessDataServiceHelper.load(extendEntity, "id,"+String.join(",", finalLockDim2Fields.values()), qb.toArray());
			for (DynamicObject extData : dys) {
				long id = extData.getLong("id");
				Map<String, String> lockDim2Membs = new HashMap<>(16);
				for (Map.Entry<String, String> entry : finalLockDim2Fields.entrySet()) {
					lockDim2Membs.put(entry.getKey(), extData.getString(entry.getValue()));
				}
				Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLockedForExtendDim(lockDim2Membs, null);
				if (Boolean.TRUE.equals(lock.p1) && lock.p2 != null && !((List) lock.p2).isEmpty()) {
					lockRemoveIds.add(id);
				}
			}
			// 移除锁定数据
			valueMap.keySet().removeIf(lockRemoveIds::contains);
		}
	}

	/**
	 * Checks the model and refuses multi-dimension scopes. The field must exist and must not map
	 * to a text or date column, since a sum is required. It then delegates to getColSumSetResult
	 * with no extra filter.
	 */
	@Override
	public ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());

		// 校验背景维度
		checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);

		if (extendsModel == null)
			throw new BizRuleException(
					ResManager.loadKDString("getColSumSet函数参数中指定的拓展数据模型编码无效。",
							"AbstractBizRuleExtFuncService_0", "fi-bcm-business"));
		if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
			throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
		}

		FieldEntry fieldEntryByNumber = extendsModel.getFieldEntryByNumber(number);
		if (fieldEntryByNumber.getExtField().getMapped().contains("textext")
				|| fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
			throw new BizRuleException(String.format(
					ResManager.loadKDString(
							"字段%s非数据类型，无法获取数据。", "ScriptBuiltinExtHelper_17", "fi-bcm-business"), number));
		}

		return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
	}

    /**
     * Queries the scope with ATTotal as the default audit trail and groups rows by every model
     * dimension field plus audit trail and entity. The result rows are replaced with one row per
     * group whose target column holds the group sum. Each new row keeps the group's pk ids and
     * amounts in matching order for addSynLog, and the column name is stored for xSyn.
     */
    @Override
    public ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo,
                                              ExtendsModel extendsModel, QFilter specialFilter) {

        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        // A caller-supplied filter narrows the scope filter with AND.
        if (specialFilter != null) {
            qf.and(specialFilter);
        }

        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // When the model's CM060 switch is on, internal-company members that
        // ICVersionServiceHelper reports as invalid for the context scenario, year and period are
        // excluded.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1;
            long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1;
            long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1;
            Set<String> invalidNumbers = ICVersionServiceHelper.getInvalidNumbers(new VersionParam(modelId, scenarioId, yearId, periodId));
            if (CollectionUtils.isNotEmpty(invalidNumbers)) {
                qf.and(SysDimensionEnum.InternalCompany.getSign(), "not in", invalidNumbers);
            }
        }

        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        List<String> dimSets = getDimSetsByXdmId(extendsModel);

        // Groups are keyed by getGroupKeyByDims, so rows agreeing on every grouping dimension
        // collapse into one summed row.
        Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows())
                .collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));

        EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
        ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
        int count = 0;
        // 遍历按维度组合分组后的map，每组汇总为一行
        for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            List<Long> pkIds = new ArrayList<>(10);
            List<String> moneys = new ArrayList<>(10);

            for (EDRow extendRow : entry.getValue()) {
                List<Object> values = extendRow.getValues();
                BigDecimal value = (BigDecimal) values.get(extendRow.getMetaData().getColIndex(number));
                sum = sum.add(value);
                pkIds.add(extendRow.getPkId());
                // Amounts are stored without trailing zeros, so a group of 100.50 and 20 gives a
                // sum of 120.50 and amounts 100.5 and 20.
                moneys.add(value.stripTrailingZeros().toPlainString());
            }

            ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
            newExtendRow.setPkIds(pkIds);
            newExtendRow.setMoneys(moneys);
            fillNewExtendRow(newExtendRow, sum, entry.getValue(), number, dimSets);
            rows[count] = newExtendRow;
            count = count + 1;
        }

        extendResultSet.getEdResultSet().setRows(rows);
        extendResultSet.setColSumSetNumber(number);
        return extendResultSet;
    }

    /**
     * Grouping dimensions are each model dimension field, followed by audit trail and entity.
     */
    private List<String> getDimSetsByXdmId(ExtendsModel extendsModel) {
        List<String> list = new ArrayList<>(10);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            list.add(fieldEntry.getDimension().getNumber());
        }
        list.add(DimTypesEnum.AUDITTRIAL.getNumber());
        list.add(DimTypesEnum.ENTITY.getNumber());
        return list;
    }

    /**
     * Builds the summed row from the group's first row. The target column gets the sum and
     * grouping dimensions keep their value. Other BigDecimal columns become zero, date columns
     * null and the rest an empty string. Columns with an empty name get no value.
     */
    private void fillNewExtendRow(ExtendRow newExtendRow, BigDecimal sum, List<EDRow> extendRowList, String number, List<String> dimSets) {
        if (!extendRowList.isEmpty()) {
            EDRow edRow = extendRowList.get(0);
            List<EDColumn> colMetaDatas = edRow.getMetaData().getColMetaDatas();
            for (EDColumn colMetaData : colMetaDatas) {
                int colIndex = colMetaData.getColIndex();
                String col = colMetaData.getMdName();
                Object value = edRow.getValue(colIndex);
                if (StringUtils.isNotEmpty(col)) {
                    if (number.equals(col)) {
                        newExtendRow.addValue(sum);
                    } else if (dimSets.contains(col)) {
                        newExtendRow.addValue(value);
                    } else if (value instanceof BigDecimal) {
                        newExtendRow.addValue(BigDecimal.ZERO);
                    } else if (value instanceof Date) {
                        newExtendRow.addValue(null);
                    } else {
                        newExtendRow.addValue("");
                    }
                }
            }
        }
    }

    /**
     * Sets one extension field to the same value on every row in the scope, querying with
     * EntityInput as the default audit trail. It returns quietly without rights or when the query
     * needs a sum. The value is checked and converted by type: enums must match an entry, text
     * must be a String, dates a Date or parsable String, proportions like 12.5% become 0.1250, and
     * others must be Numbers and become BigDecimal.
     */
    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
            String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19", "fi-bcm-business", new Object[0]), colNumber));
        }
        if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            return;
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        ExtendResultSet extendResultSet = this.getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        this.checkEnable(extendResultSet);
        if (extendResultSet.getQueryCommand().isNeedSum()) {
            return;
        }
        BizRuleUtil.validCanMergeOrgEditData(outline, extendResultSet.getEdResultSet(), extendResultSet.getQueryCommand());
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            // Only the extension field whose id equals the node id is checked; a null value ends
            // the scan with no conversion.
            if (extField.getId() == node.getId()) {
                if (value != null) {
                    String dataType = extField.getDataType();
                    if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                        // An enum field without an enum item id takes the value unchecked and
                        // unconverted.
                        if (extField.getEnumItemId() != 0) {
                            Object finalValue = value;
                            DynamicObject object = (DynamicObject) ThreadCache.get(("enumitemid-" + extField.getEnumItemId()),
                                    () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                            QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                            qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                            DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get(("enumvalue|" + outline.getModelNum() + "|" + extField.getEnumItemId()),
                                    () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
                            List<String> enumValues = dyos.stream().map(enumValueDy -> enumValueDy.getString("enumvalue")).collect(Collectors.toList());
                            // Enum data type codes 1, 5 and 2 are compared as numbers, code 4 as
                            // dates by calendar day, and any other code as text.
                            if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5")
                                    || object.getString("datatype").equals("2")) {
                                Optional<String> first = enumValues.stream().filter(val -> {
                                    return new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0;
                                }).findFirst();
                                if (!first.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                }
                                // The matched numeric enum value is stored as BigDecimal, whatever
                                // numeric type the script passed.
                                value = new BigDecimal(value.toString());
                            } else if (object.getString("datatype").equals("4")) {
                                try {
                                    if (value instanceof Date) {
                                        Optional<String> optional = enumValues.stream().filter(val -> {
                                            try {
                                                return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                            } catch (ParseException e) {
                                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                            }
                                        }).findFirst();
                                        if (!optional.isPresent()) {
                                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                        }
                                    } else if (value instanceof String) {
                                        Date tempDate = this.getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                        Optional<String> optional = enumValues.stream().filter(val -> {
                                            try {
                                                return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                            } catch (ParseException e) {
                                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                            }
                                        }).findFirst();
                                        if (!optional.isPresent()) {
                                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                        }
                                        // A date enum given as text is stored as the parsed Date
                                        // once it matches an enum date.
                                        value = tempDate;
                                    } else {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                    }
                                } catch (ParseException e) {
                                    throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business", new Object[0]), value, colNumber));
                                }
                            } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                                throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business", new Object[0]), value, colNumber));
                            }
                        }
                    } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                        if (!
                                (value instanceof String)) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                    } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                        if (value instanceof String) {
                            try {
                                value = this.getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                            } catch (ParseException e) {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                            }
                        } else if (!(value instanceof Date)) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                    } else if (DataTypeEnum.PROPORTION.getOIndex().equals(dataType) && value instanceof String) {
                        // Accepts digits with an optional fraction followed by %; a sign or a
                        // space makes it fail.
                        if (!((String) value).matches("\\d+(\\.\\d+)?%")) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                        // 百分比转BigDecimal number类型
                        value = new BigDecimal((((String) value).replace("%", ""))).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
                    } else {
                        if (!
                                (value instanceof Number)) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                        // Numbers go through toString, so a Double 0.1 becomes BigDecimal 0.1.
                        value = new BigDecimal(value.toString());
                    }
                } else {
                    break;
                }
            }
        }
        // A null value is refused here when the field is required.
        checkMustInputAndSame(extendResultSet, value, node.getId(), colNumber);
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        // Every row's pk id maps to the new value of this column; extendResultSet.save then writes
        // these updates.
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colNumber);
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colNumber, value);
            }
        }
        extendResultSet.setUpdateValues(updateValues);
        extendResultSet.save();
    }

    /**
     * Only a null value is checked; it is refused when the field with colId is required. Non-null
     * values pass unchanged.
     */
    private void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId && extField.getIsNecessary()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_51", "fi-bcm-business", new Object[0]), colNum));
                }
            }
        }
    }

    /**
     * The model must have enable equal to the string 1; anything else, null included, counts as
     * disabled.
     */
    protected void checkEnable(ExtendResultSet extendResultSet) {
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
        }
    }

    protected void checkEnable(ExtendsModel extendsModel) {
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 校验保存值与扩展字段的数据类型是否匹配，必要时转换值：
     * 1. 枚举类型：值须在枚举值列表中，数值枚举转为BigDecimal，日期枚举的字符串转为Date
     * 2. 文本类型：String
     * 3. 日期类型：Date/String（String转为Date）
     * 4. 其他类型：Integer/Double/BigDecimal
     *
     * @param extModelNum 扩展模型编码
     * @param modelId     体系id
     * @param extField    扩展字段
     * @param value       保存值
     * @return 校验后的值
     */
    private Object checkInsertRowDataType(String extModelNum, long modelId, ExtField extField, Object value) {
        Object newObj = value;
        String dataType = extField.getDataType();
        String fieldNumber = extField.getNumber();
        if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            // 校验枚举是否存在
            if (extField.getEnumItemId() != 0L) {
                DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
                    return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype",
                            new QFilter("id", "=", extField.getEnumItemId()).toArray());
                });
                // 查询枚举值
                QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                qf.and(new QFilter("model", "=", Long.valueOf(modelId)));
                DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(Long.valueOf(modelId)) + "|" + extField.getEnumItemId(), () -> {
                    return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue"
                            , qf.toArray());
                });
                List<String> enumValues = dyos.stream().map(enumValueDy -> enumValueDy.getString("enumvalue")).collect(Collectors.toList());
                if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5")
                        || object.getString("datatype").equals("2")) {
                    // Numeric enums here also accept zero whenever the enum list is non-empty, so
                    // 0 passes for an enum of 1 and 2 and is stored as BigDecimal 0.
                    Optional<String> first = enumValues.stream().filter(val -> {
                        return new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0
                                || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0;
                    }).findFirst();
                    if (!first.isPresent()) {
                        throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                    }
                    newObj = new BigDecimal(value.toString());
                } else if (object.getString("datatype").equals("4")) {
                    try {
                        if (value instanceof Date) {
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay((Date) value, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                            }
                        } else if (value instanceof String) {
                            // The date text is parsed once and the resulting Date replaces the
                            // string once it matches an enum date.
                            Date tempDate = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                            } else {
                                newObj = tempDate;
                            }
                        } else {
                            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                        }
                    } catch (ParseException e) {
                        throw new KRuntimeException(String.format(ResManager.loadKDString(
                                "%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                                "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                    }
                } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                    throw new BizRuleException(String.format(ResManager.loadKDString(
                            "%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                            "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                }
            }
        } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
            // Text fields need a String; numbers are not turned into text.
            if (!(value instanceof String)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
            }
        } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            if (value instanceof String) {
                try {
                    newObj = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                } catch (ParseException e) {
                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
            }

        } else if (!(value instanceof Integer)
                && !(value instanceof Double)
                && !(value instanceof BigDecimal)) {
            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
        }
        return newObj;
    }

    /**
     * Formats the type-mismatch message with model number, value and field number.
     */
    private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue, String extField) {
        return String.format(
                ResManager.loadKDString(
                        "%1$s模型的save方法，保存数据“%2$s”，与字段“%3$s”数据类型不匹配。",
                        "ScriptBuiltinExtHelper_23", "fi-bcm-business", new Object[0]),
                extModelNum, fielValue, extField);
    }

    /**
     * Parses three forms. Text with CJK characters is split on each such character into year,
     * month and day, and set at midnight on that day. Text with a slash is read as yyyy/MM/dd.
     * Anything else goes to DateTimeUtils.parseDate, after parseUTC when it contains T. A CJK form
     * without exactly three parts throws BizRuleException with the given description.
     */
    public Date getDateByDateStr(String value, String description) throws ParseException {
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            String[] split = value.split("[\u4e00-\u9fa5]");
            if (split.length != 3) {
                throw new BizRuleException(description);
            }
            // 创建Calendar对象
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]) - 1;//month 0-11
            int day = Integer.parseInt(split[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            tempDate = calendar.getTime();
        } else if (value.contains("/")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        } else {
            if (value.contains("T")) { // convert utc to common date string
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    /**
     * Orders values by the result set's columns. A column missing from the map becomes null, and
     * Numbers become BigDecimal through toString, so Integer 5 becomes 5.
     */
    private List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        List<Object> values = new LinkedList<>();
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        for (EDColumn colMetaData : colMetaDatas) {
            Object value = valueMap.get(colMetaData.getMdName());
            if (value instanceof Number) {
                values.add(new BigDecimal(value.toString()));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * 创建保存命令：按唯一性字段匹配已有行，匹配到则更新，否则新增
     *
     * @return 是否为更新
     */
    private boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet, List<Object> values, SaveCommand saveCommand) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        String[] extSelects = queryCommand.getExtselects();
        String[] dimselects = queryCommand.getDimselects();
        saveCommand.setCols(extSelects);
        saveCommand.setDims(dimselects);
        saveCommand.setFixDim(queryCommand.getFixDims());
        saveCommand.setParentOrg(queryCommand.getParentOrg());
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        // 拼接唯一性身份串
        StringBuilder tarRow = new StringBuilder();
        // The unique key is each unique column's value followed by |. Nulls and empty text are
        // written as null and numbers lose trailing zeros, so code A with amount 10.00 gives
        // A|10|.
        for (EDColumn colMetaData : colMetaDatas) {
            Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
            int colIndex = colMetaData.getColIndex();
            Object tarValue = values.get(colIndex);
            if (isUnique) {
                if (tarValue == null) {
                    tarRow.append("null").append("|");
                } else {
                    // 数字类型的特殊处理：统一去零取数值
                    if (tarValue instanceof Number) {
                        tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                    } else {
                        tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                    }
                }
            }
        }
        boolean isUpdate = false;
        // Without unique columns every row is an insert; the first dimselects.length values are
        // dimensions, converted to strings, and the rest are extension values.
        if (StringUtils.isEmpty(tarRow.toString())) {
            // 没有唯一性字段，直接新增
            List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
            List<Object> extValues = values.subList(dimselects.length, values.size());
            saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
        } else {
            EDRow[] rows = extendResultSet.getEdResultSet().getRows();
            // Keys are StringBuilder instances, so lookup below compares their text rather than
            // using the map.
            Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
            for (EDRow row : rows) {
                StringBuilder temp = new StringBuilder();
                List<Object> rowValues = row.getValues();
                for (EDColumn colMetaData : colMetaDatas) {
                    Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
                    int colIndex = colMetaData.getColIndex();
                    Object tarValue = rowValues.get(colIndex);
                    if (isUnique) {
                        if (tarValue == null) {
                            temp.append("null").append("|");
                        } else {
                            // 数字类型的特殊处理：统一去零取数值
                            if (tarValue instanceof Number) {
                                temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                            } else {
                                temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                            }
                        }
                    }
                }
                srcRows.put(temp, row);
            }
            Optional<StringBuilder> first = srcRows.keySet().stream().filter(row -> row.toString().contentEquals(tarRow)).findFirst();
            isUpdate = first.isPresent();
            if (isUpdate != false) {
                EDRow edRow = srcRows.get(first.get());
                List<Object> finalValues = new LinkedList<>();
                List<Object> oldValues  = edRow.getValues();
                List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
                // Matched rows are updated column by column, and a null new value keeps the stored
                // old value.
                for (EDColumn col : cols) {
                    int colIndex = col.getColIndex();
                    Object oldValue = oldValues.get(colIndex);
                    Object newValue = values.get(colIndex);
                    if (newValue == null) {
                        finalValues.add(oldValue);
                    } else {
                        finalValues.add(newValue);
                    }
                }
                List<String> dimValues = finalValues.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
                saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(), dimValues.toArray(new String[0]));
            } else {
                List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = values.subList(dimselects.length, values.size());
                saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
            }
        }
        return isUpdate;
    }

    /**
     * Accumulates rows into one SaveCommand across calls. The first call caches the prepared
     * result set in ThreadCache. Each value row becomes an insert, or an update of a stored row
     * with the same unique key, and is merged into oldSaveCommand. values may be one row or an
     * Object[][] of rows; a null single row returns oldSaveCommand unchanged. Nothing is written
     * until save.
     */
    @Override
    public SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values) {
        // 第一次插入数据时准备元数据
        ExtendResultSet extendResultSet = (ExtendResultSet) ThreadCache.get(outline.getModelNum() + "|" + datamodelNum + "|insertRow" + outline.toString(), () -> {
            return beforeInsertRow(outline, datamodelNum, colNumbers);
        });
        // 二维数组类型值传输
        if (values instanceof Object[][]) {
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, ((Object[][]) values)[0], extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                oldSaveCommand = saveCommand;
            }
            // 合并其余行
            for (int i = 1; i < values.length; i++) {
                SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, ((Object[][]) values)[i], extendResultSet, false, oldSaveCommand);
                // Later rows are merged into the first command; inserts they duplicate by unique
                // key were already removed from it inside getSaveCommand.
                oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand1.getValue());
            }
        } else {
            if (values == null) {
                return oldSaveCommand;
            }
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                return saveCommand;
            }
            oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
            oldSaveCommand.getValue().addAll(saveCommand.getValue());
        }
        return oldSaveCommand;
    }

    /**
     * Copies rows of a source dimension combination into the target audit trail of the current
     * context. The target audit trail must exist, and the source combination must differ from the
     * context. No source rows means the target audit trail's rows are deleted at once. Otherwise
     * it builds insert rows with the audit trail replaced, collects target rows to delete without
     * deleting them, inserts, and hands both to ExtDataServiceHelper.overwrite.
     */
    @Override
    public void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand) {
        String tarATMembrNumber;
        //解析目标审计线索
        if (!tarATCode.contains("@")) {
            IDNumberTreeNode findMemberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", tarATCode);
            if (findMemberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
                        "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0])
                );
            }
            tarATMembrNumber = tarATCode;
        } else {
            // Splits at the first @ only, so x@AT1 targets AT1 and x@a@b targets a@b.
            String[] split = tarATCode.split("@", 2);
            IDNumberTreeNode findMemberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", split[1]);
            if (findMemberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
                        "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0])
                );
            }
            tarATMembrNumber = split[1];
        }
        // 核对维度组合，获取全部增量原始数据
        Map<String, String> srcDimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), ctxDimStr);
        HashMap<String, String> ctxDimMap = new HashMap<>(16);
        outline.getComputingContext().getScopeItems().forEach((k, v) -> {
            ctxDimMap.put(k, v.p2);
        });
        // A source without an audit trail takes the target one. If every source entry then equals
        // the context, for example Entity E1 and AuditTrail AT1 in both, the copy is refused.
        ctxDimMap.put("AuditTrail", tarATMembrNumber);
        srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
        boolean isSameCombination = isSameDimensions(srcDimMap, ctxDimMap);
        if (isSameCombination) {
            throw new BizRuleException(ResManager.loadKDString(
                    "拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且至少有一个上下文维度成员与当前上下文维度成员不一致。",
                    "ScriptBuiltinExtHelper_48", "fi-bcm-business", new Object[0]
            ));
        }
        Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
        // 使用核对好的源数据维度组合
        srcDimMap.forEach((k, v) -> {
            ArrayList<Object> values = new ArrayList<>(1);
            values.add(v);
            XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, "in", values);
            xdmFilters.add(filter);
        });
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
        xdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        // 获取拼接删除源，用于删除原始数据
        // 使用目标审计线索
        Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
        xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", "in", Lists.newArrayList(new Object[]{tarATMembrNumber})));
        XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
        delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        // 1.获取source数据(构造所有列的值)
        ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[]{xdmScopeInfo}, 1, outline);
        // 2.若从来源维度组合取不到source数据,则将目标审计线索的数据删除(如果存在),退出逻辑
        if (xdmSet.getEdResultSet().getRows().length < 1) {
            delRows(outline, dataModelNum, delXdmScopeInfo, true);
            return;
        }
        // 3.构造colNumber字符串
        String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
        // 4.构造参数的二维数组
        Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(), tarATMembrNumber);
        // 5.删除原始数据，获取删除行
        Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
        // 6.调用save
        if (delParms != null) {
            SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
            if (saveCommand == null) {
                return;
            }
            // 7.覆写
            this.overwrite(outline, delParms, saveCommand);
        }
    }

    /**
     * Joins the column names of the first source row that are not context dimensions, so Entity,
     * Account, AuditTrail, amount with Entity in context gives Account,AuditTrail,amount.
     */
    private String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        if (rows == null || rows.length < 1) {
            return "";
        }
        // 源数据中剔除维度列后的列编码
        return rows[0].getMetaData().getColMetaDatas()
                .stream().map(EDColumn::getMdName).filter(mdName -> !dimKeys.contains(mdName)).collect(Collectors.joining(","));
    }

    /**
     * @param xdmSet  source数据
     * @param dimKeys 维度列编码，这些列不添加到参数中
     * @param tarAT   目标审计线索，替换审计线索列的值
     * @return 参数二维数组
     */
    private Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
        // 源数据
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        ArrayList<Object[]> params = new ArrayList<>(rows.length);
        Set<Integer> indexSet = new HashSet<>(10);
        // 审计线索列下标
        int ATIndex = -1;
        int index = 0;
        // Positions come from the first row's metadata, so all rows must share it. Skipping the
        // same context columns as buildColNumbersStr keeps each parameter row aligned with that
        // column list.
        for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
            if (dimKeys.contains(c.getMdName())) {
                indexSet.add(index);
            }
            // 根据审计线索的item获取index
            if (c.getMdName().equals("AuditTrail")) {
                ATIndex = index;
            }
            index++;
        }
        for (EDRow row : rows) {
            List<Object> values = row.getValues();
            ArrayList<Object> filterValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                if (!indexSet.contains(i)) {
                    if (i == ATIndex) {
                        // 将审计线索换为目标参数维度
                        filterValues.add(tarAT);
                    } else {
                        filterValues.add(values.get(i));
                    }
                }
            }
            params.add(filterValues.toArray());
        }
        return params.toArray(new Object[0][]);
    }

    /**
     * check that every source dimension exists in the context with the same value
     *
     */
    private boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
        // An empty source map returns true; copy always adds the audit trail first.
        for (Map.Entry<String, String> map : srcDimMap.entrySet()) {
            if (!ctxDimMap.containsKey(map.getKey()) || !ctxDimMap.get(map.getKey()).equals(map.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * save data
     * overWrite judge before save
     * @param outline outline
     * @param saveCommand saveCommand
     */
    private void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
    }

    /**
     * Checks the merge-org edit rule and writes the command. It then drops the insertRow cache
     * entry for this model, data model and outline, so the next insertRow run prepares fresh
     * metadata.
     */
    @Override
    public void save(IOutline outline, SaveCommand saveCommand) {
        // check can mergeUnit
        BizRuleUtil.validCanMergeOrgEditData(outline, saveCommand);
        // save must define data method
        ExtDataServiceHelper.saveData(saveCommand);
        ThreadCache.remove(outline.getModelNum() + "|" + saveCommand.getDatamodel() + "|insertRow" + outline);
    }

    /**
     * Does nothing in this class.
     */
    @Override
    public void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
    }

    /**
     * Builds one insert row and refuses any unique field, then appends the first row count more
     * times before saving; count 3 with one value row therefore writes 4 rows.
     */
    @Override
    public void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId,
        String colNumbers, Object[] values, int count) {
        // 获取要插入的行，并检查必输
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);
        SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);
        List<Object[]> value = saveCommand.getValue();
        if (!value.isEmpty()) {
            Object[] one = value.get(0);
            for (int i = 0; i < count; i++) {
                value.add(one);
            }
        }
        ExtDataServiceHelper.saveData(saveCommand);
    }

    /**
     * Turns colNumbers and one value row into a SaveCommand. Short dimension numbers are expanded
     * and dimension values must be existing member numbers. An audit trail member of label or
     * dynamic storage yields an empty command. Context dimensions, unknown names and missing
     * required fields are refused, and extension values are converted by type. Unique flags then
     * decide, through buildSaveCommand, between updating a stored row and inserting.
     */
    private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
        ExtendResultSet extendResultSet, boolean isBatch, SaveCommand oldSaveCommand) {
        Map<String, Object> valueMap = new HashMap<>(8);
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();

        // Field and value counts must match exactly, so a,b with three values is refused.
        String[] split = colNumbers.split(",");
        if (split.length != values.length) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。",
                            "ScriptBuiltinExtHelper_25", "fi-bcm-business"),
                            extendResultSet.getExtendsModel().getNumber()));
        }
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        for (int i = 0; i < split.length; i++) {
            String dimNumber = split[i].trim();
            Object dimValue = values[i];
            if (shortNums.containsKey(dimNumber)) {
                dimNumber = shortNums.get(dimNumber);
            }
            // valueMap 用来校验必输项
            if (shortNums.containsValue(dimNumber)) {
                valueMap.put(dimNumber, dimValue);
                // Null dimension values stay in the map so the required-field check sees them, but
                // no member lookup is made.
                if (dimValue == null) {
                    continue;
                }
                if (!(dimValue instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。","ScriptBuiltinExtHelper_26", "fi-bcm-business"));
                }
                IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber,
                    dimValue.toString());
                if (member == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员不存在。","ScriptBuiltinExtHelper_27", "fi-bcm-business"));
                }
                if (member.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber())
                        && (member.getStorageType() == StorageTypeEnum.LABEL
                        || member.getStorageType() == StorageTypeEnum.DYNAMIC)) {
                    // Such a command has no values, so merging it in insertRow adds nothing.
                    return new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
                            extendsModel.getNumber());
                }
            } else {
                valueMap.put(dimNumber, dimValue);
            }
        }

        Set<String> contextDims =
                outline.getComputingContext().getScopeItems().keySet();
        for (String dimKey : valueMap.keySet()) {
            // Context dimensions come from the computing scope and cannot be set by the script,
            // except entity when isEntityDimAndIntrOnly is true.
            if (contextDims.contains(dimKey) && !isEntityDimAndIntrOnly(dimKey)) {
                throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。",
                        "ScriptBuiltinExtHelper_28", "fi-bcm-business"));
            }
        }
        Map<String, Boolean> uniqueMap = new HashMap<>(16);
        List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
        valueMap.forEach((field, dimValue) -> {
            Optional<FieldEntry> optional = fieldEntry.stream().filter(entry -> entry.getNumber().equals(field)).findFirst();
            if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())
                    && !isEntityDimAndIntrOnly(field)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。","ScriptBuiltinExtHelper_37", "fi-bcm-computing"), field));
            }
        });

        for (FieldEntry entry : fieldEntry) {
            //进行必填检测
            if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("%s模型的insertRow方法中指定的字段缺失必录字段。",
                                "ScriptBuiltinExtHelper_29", "fi-bcm-business"),
                                extendResultSet.getExtendsModel().getNumber()));
            }
            if (valueMap.containsKey(entry.getNumber())) {
                Object value = valueMap.get(entry.getNumber());
                if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && value != null) {
                    // check data type
                    Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(),
                            entry.getExtField(), value);
                    // set number value
                    valueMap.put(entry.getNumber(), newValue);
                }
            }
            uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
        }
        // 若有唯一性字段，那么audittrial和entity也需唯一性判断
        boolean think = uniqueMap.containsValue(Boolean.TRUE);
        // Audit trail and entity become unique exactly when at least one model field is unique.
        uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
        uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);

        // Rows without an audit trail are saved under EntityInput.
        valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        String entity = (String) ((Pair) outline.getComputingContext().getScopeItems()
                .get(DimTypesEnum.ENTITY.getNumber())).p2;
        // Takes the part after the first underscore of the context entity: "P_E1" gives "E1",
        // "a_b_c" gives "b_c". The scope items must hold the entity dimension with a String value.
        valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entity.contains("_") ? entity.split("_", 2)[1] : entity);
        // Because audit trail and entity share the unique flag, any unique field makes batch
        // inserts fail.
        if (isBatch) {
            for (Boolean isUnique : uniqueMap.values()) {
                if (isUnique) {
                    throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。","ScriptBuiltinExtHelper_30", "fi-bcm-computing"));
                }
            }
        }
        SaveCommand saveCommand = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
            extendsModel.getNumber());
        // When isIntrOnlyExectype is true, the command keeps the entity and carries the
        // paperTemplateId from the rule's builtin args.
        if (isIntrOnlyExectype()) {
            saveCommand.setBizRule2InTrade(true);
            saveCommand.setKeepEntity(true);
            saveCommand.setPaperTemplateId((Long) outline.getBuiltin().getArgs().get("paperTemplateId"));
        }
        List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
        boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand);
        // Only inserts are checked against pending rows; updates target a stored row by pk id.
        if (oldSaveCommand != null && !isUpdate) {
            doubleCheckUnique(oldSaveCommand, uniqueMap, saveCommand);
        }
        return saveCommand;
    }

    /**
     * Drops from oldSaveCommand's pending inserts every row whose unique values equal those of a
     * new row, so with two inserts of the same key the later one wins. Rows are read as cols
     * followed by dims, so a unique col at 0 and a unique dim at 3 give keys like A|E1. Rows
     * shorter than that layout are ignored.
     */
    private void doubleCheckUnique(SaveCommand oldSaveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand) {
        String[] commandCols = oldSaveCommand.getCols();
        String[] commandDims = oldSaveCommand.getDims();
        List<Integer> uniqueIndex = new ArrayList<>();
        for (int i = 0; i < commandCols.length; i++) {
            String commandCol = commandCols[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandCol))) {
                uniqueIndex.add(i);
            }
        }
        for (int i = 0; i < commandDims.length; i++) {
            String commandDim = commandDims[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandDim))) {
                uniqueIndex.add(i+ commandCols.length);
            }
        }
        if (CollectionUtils.isEmpty(uniqueIndex)) {
            return;
        }
        Set<String> uniqueRowValue = new HashSet<>();
        saveCommand.getValue().forEach(row -> {
            if (row.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner = new StringJoiner("|");
                uniqueIndex.forEach(index -> stringJoiner.add(String.valueOf(row[index])));
                uniqueRowValue.add(stringJoiner.toString());
            }
        });
        Iterator<Object[]> iterator = oldSaveCommand.getValue().iterator();
        while (iterator.hasNext()) {
            Object[] cols = iterator.next();
            if (cols.length >= commandCols.length + commandDims.length) {
                StringBuilder sb = new StringBuilder();
                for (int index : uniqueIndex) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(cols[index]);
                }
                if (uniqueRowValue.contains(sb.toString())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same as the full overload with no earlier command, so no pending-duplicate check runs.
     */
    private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
        ExtendResultSet extendResultSet, boolean isBatch) {
        return getSaveCommand(outline, colNumbers, values, extendResultSet, isBatch, null);
    }

    /**
     * get rows need to insert
     * @param outline outline
     * @param dataModelNum dataModelNumber
     * @param colNumbers colNumbers
     * @return extResultSet
     */
    private ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
        // Column codes must be non-empty and contain no Chinese characters before the model is
        // read.
        if (StringUtils.isEmpty(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("字段编码不能为空。","ScriptBuiltinExtHelper_31", "fi-bcm-business"));
        }
        // check colNumbers
        if (ExpCommonValidateUtil.isContainChinese(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("表达式中包含中文字符。","ScriptBuiltinExtHelper_24", "fi-bcm-business"));
        }

        // get ext result set
        ExtendResultSet extendResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "ATTotal");
        // check ext model enable
        checkEnable(extendResultSet);
        return extendResultSet;
    }

    /**
     * delete rows
     *
     * @param outline     outline
     * @param datamodelNum dataModel Number
     * @param xdmScopeInfo xdmScopeInfo
     */
    @Override
    public void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // A null scope or missing edit rights deletes nothing and raises nothing.
        if (xdmScopeInfo != null) {
            if (BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
                delRows(outline, datamodelNum, xdmScopeInfo, true);
            }
        }
    }

    /**
     * Finds the rows of the scope to delete and, when isRealTime is true, deletes them at once;
     * otherwise it returns ids and a clear command for the caller to apply. Returns null without
     * rights or when the query needs a sum, and a pair with a null command when nothing matches.
     */
    private Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean isRealTime) {
        if (xdmScopeInfo == null) {
            throw new BizRuleException(ResManager.loadKDString("“模型范围”不能为空。","ScriptBuiltinExtHelper_32", "fi-bcm-business"));
        }
        // check user permission
        if (BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            // check context dim member could not define.
            Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
            for (XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
                // Context dimensions come from the computing scope and cannot be narrowed in
                // delRows.
                if (outLineDims.contains(xdmFilter.getName())) {
                    throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。","ScriptBuiltinExtHelper_33", "fi-bcm-business"));
                }
            }
            // get ext result set
            ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
            // check ext model enable
            checkEnable(extendResultSet);

            // nothing is deleted when the query needs a sum
            if (extendResultSet.getQueryCommand().isNeedSum()) {
                return null;
            }
            QueryCommand queryCommand = extendResultSet.getQueryCommand();
            String entity = (String) ((Pair) outline.getComputingContext().getScopeItems()
                    .get(PresetConstant.ENTITY_DIM)).p2;
            // The context entity is compared without the part before its first underscore, so P_E1
            // matches rows of entity E1.
            String ctxEntity = entity.contains("_") ? entity.split("_", 2)[1] : entity;
            List<Long> deleteIds;
            // When isIntrOnlyExectype is true, every row in the scope is deleted; otherwise only
            // rows whose original entity equals the context entity are deleted.
            if (isIntrOnlyExectype()) {
                deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows()).map(EDRow::getPkId).collect(Collectors.toList());
            } else {
                deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows())
                        .filter(row -> ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM))).map(EDRow::getPkId)
                        .collect(Collectors.toList());
            }
            SaveCommand clearCommand = null;
            if (CollectionUtils.isNotEmpty(deleteIds)) {
                clearCommand = new SaveCommand(
                        queryCommand.getShowNumber(),
                        queryCommand.getExtGroup(),
                        queryCommand.getDatamodel()
                );
                clearCommand.setFixDim(queryCommand.getFixDims());
                clearCommand.setParentOrg(queryCommand.getParentOrg());
                clearCommand.setDims(queryCommand.getDimselects());
                clearCommand.setCols(queryCommand.getExtselects());
            }
            if (isRealTime && clearCommand != null) {
                ExtendService.deleteDataBySaveInfo(deleteIds, clearCommand);
            }
            return Pair.onePair(deleteIds, clearCommand);
        }
        return null;
    }

    /**
     * get field num value sum
     *
     * @param outline outline
     * @param number  colNumber
     * @param dataModelNum dataModelNum
     * @param xdmScopeInfo xdmScopeInfo
     * @return Retrieves the sum of the values for the specified column
     */
    @Override
    public BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getColSum函数参数中指定的拓展数据模型编码无效。","AbstractBizRuleExtFuncService_2", "fi-bcm-business"));
        }

        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);

        // check get colSum must be numeric type
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(number);
        ExtField extField = fieldEntry.getExtField();
        if (!extField.getMapped().contains("numext")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段“%s”为非数据类型，无法获取合计数。","ScriptBuiltinExtHelper_34", "fi-bcm-business"), number));
        }
        // Large in-lists are removed from the caller's scope object itself, so it no longer holds
        // them after this call.
        Map<String, Set<String>> bigMembersInData = getBigMembersInData(xdmScopeInfo);
        if (!bigMembersInData.isEmpty()) {
            xdmScopeInfo.getXdmFilters().removeIf(filter -> bigMembersInData.containsKey(filter.getName()));
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
        }
        // get fields and all dims
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");

        // get col sum
        return getSumResult(outline, number, bigMembersInData, extendResultSet);
    }

    /**
     * Adds the column value of each row whose member is in the set for every big-member dimension
     * that appears in the columns; a dimension absent from the columns does not filter. With no
     * big members every row counts, so rows E1=10 and E2=5 with Entity {E1} give 10.
     */
    private BigDecimal getSumResult(IOutline outline, String number, Map<String, Set<String>> bigMembersInData,
        ExtendResultSet extendResultSet) {
        // retrieves the data and counts the data within the range
        BigDecimal sum = BigDecimal.ZERO;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        for (EDRow row : rows) {
            List<Object> values = row.getValues();
            boolean eachBigMemberInData = true;
            for (Map.Entry<String, Set<String>> entry : bigMembersInData.entrySet()) {
                String key = entry.getKey();
                Set<String> valueSet = entry.getValue();
                int colIndex = metaData.getColIndex(key);
                if (colIndex >= 0 && !valueSet.contains(values.get(colIndex).toString())) {
                    eachBigMemberInData = false;
                    break;
                }
            }
            if (!eachBigMemberInData) {
                continue;
            }
            sum = sum.add((BigDecimal) values.get(metaData.getColIndex(number)));
        }
        return sum;
    }

    /**
     * Sums a field outside a running rule. It builds an outline from cube and params and expands
     * dimScope JSON ranges into member sets applied in memory. extScope strings become in and
     * except scopes. Result sets are cached in ThreadCache per context key and per extScope
     * content, and a cached one is reused only when extScope is empty.
     */
    public BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        //1.检查是否存在拓展数据模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, cube);
        //2.获取汇总值
        //2.1查看统计条件，是否存在相同的查询结果
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(cube, (Long)params.get(SysDimensionEnum.Entity.getNumber()).p1);
        // The cache key covers cube, data model, entity parent and entity, scenario, year, period,
        // currency, process and audit trail. Results are kept in ThreadCache, so they are shared only within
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
                .add(params.get(SysDimensionEnum.Process.getNumber()).p2)
                .add(params.get(SysDimensionEnum.AuditTrail.getNumber()) == null ? null : params.get(SysDimensionEnum.AuditTrail.getNumber()).p2).toString();
        Map<List<String>, ExtendResultSet> resultSetMap = (Map<List<String>, ExtendResultSet>) ThreadCache.get(keyStr, HashMap::new);

        ExtendResultSet extendResultSet = getSameExtScopeResult(resultSetMap, extScope);
        Map<String, Set<String>> bigMembersInData = getDimValuesMap(cube, MemberReader.findModelIdByNum(cube), dimScope);
        IOutline outline = transferToOutline(cube, params);
        if(extendResultSet == null || CollectionUtils.isNotEmpty(extScope)) {
            Set<String> extendsNumbers = extendsModel.getExtFieldEntry().stream().map(ext -> ext.getExtField().getNumber()).collect(Collectors.toSet());
            List<XDMScopeInfo> inScopeInfos = new ArrayList<>();
            List<XDMScopeInfo> notInScopeInfos = new ArrayList<>();
            for (String scopeStr : extScope) {
                // Each scope string is name@@code or name@@code@@value, so amount@@5@@100 keeps
                // amount greater than 100 and Account@@9 keeps an empty Account.
                String[] split = scopeStr.split("@@");
                if (split.length == 3) {
                    getCondition(split[0], split[1], split[2], inScopeInfos, notInScopeInfos, extendsModel);
                } else {
                    getCondition(split[0], split[1], null, inScopeInfos, notInScopeInfos, extendsModel);
                }
            }
            // An audit trail in params becomes an in condition on that member.
            if (params.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                getCondition(SysDimensionEnum.AuditTrail.getNumber(), "1", params.get(SysDimensionEnum.AuditTrail.getNumber()).p2, inScopeInfos, notInScopeInfos, extendsModel);
            }

            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            XDMScopeInfo finalXdmScopeInfo1 = xdmScopeInfo;
            // Each in scope is passed to XDMScope on the same scope object, and each not-in scope
            // is applied with except, whose result replaces the scope.
            inScopeInfos.forEach((in) -> finalXdmScopeInfo1.XDMScope(extendsModel.getNumber(), extendsNumbers, new Object[]{in}));
            for (XDMScopeInfo no : notInScopeInfos) {
                xdmScopeInfo = (XDMScopeInfo) xdmScopeInfo.except(new Object[]{no});
            }
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            Map<String, String[]> dimNumMap = new HashMap<>(16); //记录查询过的维度编码，避免多次获取
            Map<String, String> dimQcpMap = new HashMap<>(16);   //记录过滤成员的list，避免多次获取
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            // Stored under the extScope list so getSameExtScopeResult can find it for the same
            // conditions in any order.
            resultSetMap.put(extScope, extendResultSet);
        }

        return getSumResult(outline, fieldNumber, bigMembersInData, extendResultSet);
    }

    /**
     * Parses each dimension's JSON list of items holding number and scope and expands each item
     * through MembRangeItem into member numbers. Internal company uses matchItem4UnmodifiableSet,
     * others collect numbers through matchItems. Dimensions whose expansion is empty are left out
     * and so do not filter.
     */
    private Map<String, Set<String>> getDimValuesMap(String modelNumber, Long modelId , Map<String, String> dimScope) {
        Map<String, Set<String>> res = new HashMap<>();
        for (Map.Entry<String, String> entry : dimScope.entrySet()) {
            Set<String> numbers = new HashSet<>();
            List<Map<String, String>> scopes = SerializationUtils.fromJsonString(entry.getValue(), List.class);
            for (Map<String, String> scope : scopes) {
                String id = scope.get("id");
                String number = scope.get("number");
                String value = scope.get("scope");
                String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, entry.getKey());
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, entry.getKey(), number);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(entry.getKey())) {
                    numbers.addAll(new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItem4UnmodifiableSet());
                } else {
                    Set<String> temp = new HashSet<>();
                    new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItems(item->{temp.add(item.getNumber());});
                    numbers.addAll(temp);
                }
            }
            if(!numbers.isEmpty()) {
                res.put(entry.getKey(), numbers);
            }
        }
        return res;
    }

    /**
     * Creates an Outline on the cube's OLAP connection whose computing context carries params as
     * common params, so scope lookups see the same members.
     */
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
        // Codes: 1 in; 2 in, excluded; 3 like; 4 like, excluded; 5 greater; 6 less, excluded; 7
        // less; 8 greater, excluded; 9 is null; 10 is not null. Excluded items go to the not-in
        // list and are applied with except; any other code adds the item to neither list.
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

        // Extension-field values are converted by column kind and may become a list; other names
        // keep the raw value as a single value.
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

    /**
     * An empty value gives null, and a comma-separated value a list. Date fields parse through
     * DateTimeUtils.parseDate: a bad single value stays the raw string, a bad list item becomes
     * null. Number fields use new BigDecimal, which throws on bad text. A single text value for
     * like or not like without % is wrapped, so abc becomes %abc%.
     */
    private Object getValueByType(ExtendsModel extendsModel, String field, String value, String code) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        Object res;
        boolean multiValue = value.contains(",");
        if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("dateext")) {
            try {
                if (multiValue) {
                    String[] splits = value.split(",");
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
                res = value;
            }
        } else if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("numext")) {
            if (multiValue) {
                String[] splits = value.split(",");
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
                    if (!value.contains("%")) {
                        value = "%" + value + "%";
                    }
                }
                res = value;
            }
        }
        return res;
    }

    /**
     * Returns the first cached result whose condition list holds the same strings, or null when
     * none does.
     */
    private ExtendResultSet getSameExtScopeResult(Map<List<String>, ExtendResultSet> resultSetMap, List<String> extScope) {

        for(Map.Entry<List<String>, ExtendResultSet> entry : resultSetMap.entrySet()){
            List<String> src = entry.getKey();
            if(isSameExtScope(src, extScope))
                return entry.getValue();
        }

        return null;
    }

    /**
     * Compares sizes and checks that each src string is in extScope, so order does not matter:
     * [a,b] matches [b,a].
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

    /**
     * Returns the column's value from each row in the scope, in row order, with Date values
     * formatted as yyyy/MM/dd strings; the query uses ATTotal as the default audit trail.
     */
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
        if(BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo))
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));

        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);

        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        result = new Object[extendResultSet.getEdResultSet().getRows().length];
        int count = 0;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for(EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            result[count++] = values.get(metaData.getColIndex(number));
            if(values.get(metaData.getColIndex(number)) instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                result[count-1] = dateFormat.format((Date)result[count-1]);
            }
        }
        return result;
    }

    /**
     * Parses xCopy condition strings into one WhenFilterItem. Null or empty args are skipped and
     * commas are refused. Patterns are tried in order. A column comparison such as s.x = t.y, or
     * t.y = s.x, becomes a special item with source and target column. s.col = v becomes a normal
     * = item and s.col.in(v) a normal in item. Short dimension numbers are expanded and single
     * quotes removed; anything else is refused.
     */
    @Override
    public WhenFilterItem when(IOutline outline, Object[] args) {
        WhenFilterItem whenFilterItem = new WhenFilterItem();
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        for (Object arg : args) {
            if (arg == null || arg.toString().isEmpty()) {
                continue;
            }
            String str = arg.toString();
            if (str.contains(",")) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
            }
            if (WHEN_SPECIAL_PATTERN.matcher(str).find()) {
                String[] splits = str.split("=");
                String left = splits[0];
                String right = splits[1];
                String[] lefts = left.split("\\.");
                String[] rights = right.split("\\.");
                SpecialFilterItem specialFilterItem;
                // Whichever side starts with s is the source column, so t.b = s.a and s.a = t.b
                // give the same pair.
                if ("s".equals(lefts[0])) { //左是来源进右是目标
                    specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(lefts[1].trim(), lefts[1]).trim(), shortNums.getOrDefault(rights[1].trim(), rights[1].trim()));
                } else {
                    specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(rights[1].trim(), rights[1]).trim(), shortNums.getOrDefault(lefts[1].trim(), lefts[1].trim()));
                }
                whenFilterItem.addSpecial(specialFilterItem);
            } else if (WHEN_EQUAL_PATTERN.matcher(str).find()) {
                String[] splits = str.split("=");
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
                // Values are read between the first ( and the first ) of the part after the second
                // dot.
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

    /**
     * Copies source fields into target fields under a target audit trail. args: target audit
     * trail, target model, target fields, source model (empty uses the target), source fields
     * (empty uses the target fields), then when conditions. Without column comparisons each source
     * row becomes a new target row and is saved. With them, each target row matched by a source
     * row is updated, and source and target counts must agree.
     */
    @Override
    public void xCopy(IOutline outline, Object[] args) {
        if (args.length < 5) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "xCopy", 5);
        }

        //目标审计线索
        String atCode = args[0] == null ? "" : args[0].toString();
        // A code like x@AT1 uses AT1, which must be a stored audit trail member.
        if (atCode.contains("@")) {
            atCode = atCode.split("@", 2)[1];
        }
        IDNumberTreeNode atNode = MemberReader.findMemberByNumber(outline.getModelNum(),
                DimTypesEnum.AUDITTRIAL.getNumber(), atCode);
        if (atNode == IDNumberTreeNode.NotFoundTreeNode
                || atNode.getStorageType() != StorageTypeEnum.STORAGE) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标审计线索。", "ScriptBuiltinExtHelper_48", "fi-bcm-computing")));
        }

        //目标数据模型
        String tarCode = args[1] == null ? "" : args[1].toString();
        ExtendsModel tarExtendModel = ExtendService.existExtendModel(tarCode, outline.getModelNum());
        if (tarExtendModel == null || !"1".equals(tarExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标拓展数据模型。", "ScriptBuiltinExtHelper_49", "fi-bcm-computing")));
        }

        if (ExtendDimGroupType.getEnumByIndex(tarExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型。", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
        }

        //目标字段
        String tarColStr = (args[2] == null ? "" : args[2].toString());
        List<String> tarCols = new ArrayList<>(Arrays.asList(tarColStr.split(",")));
        tarCols.stream().filter(col -> tarExtendModel.getFieldEntryByNumber(col) == null)
                .findFirst()
                .ifPresent(col -> {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段。", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
                });

        List<String> tarUniqueCols = tarExtendModel.getFieldEntry()
                .stream()
                .filter(FieldEntry::getUniqueCheck).map(DynaEntityObject::getNumber)
                .collect(Collectors.toList());
        // What remains are unique target fields not listed, each of which makes the copy fail.
        tarUniqueCols.removeAll(tarCols);
        if (tarUniqueCols.size() > 0) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段。", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
        }

        //源数据模型
        String srcCode = (args[3] == null ? "" : args[3].toString());
        if (srcCode.trim().length() == 0) {
            srcCode = tarCode;
        }
        ExtendsModel srcExtendModel = ExtendService.existExtendModel(srcCode, outline.getModelNum());
        if (srcExtendModel == null || !"1".equals(srcExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的来源拓展数据模型。", "ScriptBuiltinExtHelper_51", "fi-bcm-computing")));
        }

        if (ExtendDimGroupType.getEnumByIndex(srcExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型。", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
        }

        //来源字段
        String srcColStr = (args[4] == null ? "" : args[4].toString());
        if (srcColStr.trim().length() == 0) {
            srcColStr = tarColStr;
        }
        List<String> srcCols = new ArrayList<>(Arrays.asList(srcColStr.split(",")));
        srcCols.stream().filter(col -> srcExtendModel.getFieldEntryByNumber(col) == null)
                .findFirst()
                .ifPresent(col -> {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的来源拓展字段。", "ScriptBuiltinExtHelper_52", "fi-bcm-computing")));
                });

        if (srcCols.size() != tarCols.size()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("源和目标拓展字段数量不一致。", "ScriptBuiltinExtHelper_56", "fi-bcm-computing")));
        }

        IntStream.range(0, srcCols.size()).forEach(ind -> {
            FieldEntry srcFieldEntry = srcExtendModel.getFieldEntryByNumber(srcCols.get(ind));
            FieldEntry tarFieldEntry = tarExtendModel.getFieldEntryByNumber(tarCols.get(ind));
            // Column kinds are compared only when both sides are extension fields; a date column
            // may not feed a number or text column and so on.
            if (FieldTypeEnum.EXT_FIELD.getType() == srcFieldEntry.getFieldType()
                    && FieldTypeEnum.EXT_FIELD.getType() == tarFieldEntry.getFieldType()) {
                String srcMapped = srcFieldEntry.getExtField().getMapped();
                String tarMapped = tarFieldEntry.getExtField().getMapped();
                if ((srcMapped.contains("dateext") && !tarMapped.contains("dateext"))
                        || (srcMapped.contains("numext") && !tarMapped.contains("numext"))
                        || (srcMapped.contains("textext") && !tarMapped.contains("textext"))) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("源和目标拓展字段类型不一致。", "ScriptBuiltinExtHelper_57", "fi-bcm-computing")));
                }
            }
        });


        List<WhenFilterItem> filterItems = new ArrayList<>(10);
        // With no conditions the source is filtered to the target audit trail; conditions without
        // an audit trail filter get one through addATNormal.
        if (args.length == 5) {
            WhenFilterItem whenFilterItem = new WhenFilterItem();
            NormalFilterItem filterItem = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
            filterItem.setValue(atCode);
            whenFilterItem.addNormal(filterItem);
            filterItems.add(whenFilterItem);
        }

        for (int i = 5; i < args.length; i++) {
            if (!(args[i] instanceof WhenFilterItem)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing")
                        , ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。", "ScriptBuiltinExtHelper_53", "fi-bcm-computing")));
            }
            WhenFilterItem whenFilterItem = (WhenFilterItem) args[i];
            Optional<NormalFilterItem> first = whenFilterItem.getNormals().stream()
                    .filter(normal -> SysDimensionEnum.AuditTrail.getNumber().equals(normal.getCol())
                            || SysDimensionEnum.AuditTrail.getShortnumber().equals(normal.getCol())).findFirst();
            if (!first.isPresent()) {
                whenFilterItem.addATNormal(atCode);
            }
            filterItems.add(whenFilterItem);
        }

        // Context dimensions named in conditions become query dimensions, and the others take
        // their context member.
        Map<String, Set<String>> ctxDimMap = checkDimFilter(outline, filterItems, srcExtendModel, tarExtendModel);
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : ctxDimMap.entrySet()) {
            dimNumMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
            dimQcpMap.put(entry.getKey(), "in");
        }

        QFilter qf = null;

        boolean existSpecial = false;
        // Normal conditions of different WhenFilterItems are ORed; column comparisons are only
        // noted here and matched row by row later.
        for (WhenFilterItem filterItem : filterItems) {
            if (filterItem.getNormals().size() > 0) {
                QFilter otherFilter = getQFilterByWhenFilterItem(filterItem, srcExtendModel);
                if (otherFilter != null) {
                    if (qf == null) {
                        qf = otherFilter;
                    } else {
                        qf.or(otherFilter);
                    }
                }
            }
            if (!existSpecial) {
                existSpecial = filterItem.getSpecials().size() > 0;
            }
        }

        // Registers the source model with BizRuleUtil before its query command is built.
        BizRuleUtil.setMethodNeed(srcExtendModel.getNumber());
        //获取源数据扩展源数据查询体
        QueryCommand srcQueryCommand = getQueryCommand(outline, srcExtendModel, qf, "", "", dimNumMap, dimQcpMap);
        EDResultSet srcResultSet = ExtDataServiceHelper.queryData(srcQueryCommand);
        //获取目标数据模型
        ExtendResultSet tarResultSet = getExtendModel(tarCode, outline, new XDMScopeInfo(), atCode);
        if (tarResultSet.getQueryCommand().isNeedSum()) {
            return;
        }
        List<List<Object>> ins = new ArrayList<>();
        if (existSpecial) {
            List<List<Pair<String, String>>> pairList = new ArrayList<>();
            for (WhenFilterItem filterItem : filterItems) {
                if (filterItem.getSpecials().size() > 0) {
                    List<Pair<String, String>> itemlist = new ArrayList<>(10);
                    for (SpecialFilterItem special : filterItem.getSpecials()) {
                        String srcCol = special.getSrcCol();
                        String tarCol = special.getTarCol();
                        itemlist.add(Pair.onePair(srcCol, tarCol));
                    }
                    pairList.add(itemlist);
                }
            }
            Map<Long, Map<String, Object>> updateRows = new HashMap<>();
            Set<Long> srcIds = new HashSet<>();
            int tarSize = 0;
            // Within one condition group all pairs must match; a target matches when any group
            // matches, and only the first matching source row fills it. BigDecimal values compare
            // by value, so 1.0 equals 1.00; strings are trimmed.
            for (EDRow src : srcResultSet.getRows()) {
                for (EDRow tar : tarResultSet) {
                    List<Boolean> exists = new ArrayList<>(10);
                    for (List<Pair<String, String>> pairs : pairList) {
                        boolean exist = true;
                        for (Pair<String, String> pair : pairs) {
                            if (exist) {
                                String srcCol = pair.p1;
                                String tarCol = pair.p2;
                                Object srcValue = src.getOriginalValue(srcCol);
                                Object tarValue = tar.getOriginalValue(tarCol);
                                if (srcValue instanceof BigDecimal) {
                                    exist = ((BigDecimal) srcValue).compareTo((BigDecimal) tarValue) == 0;
                                } else if (srcValue instanceof Date) {
                                    exist = ((Date) srcValue).compareTo((Date) tarValue) == 0;
                                } else if (srcValue instanceof String) {
                                    exist = srcValue.toString().trim().equals(tarValue.toString().trim());
                                } else {
                                    exist = srcValue == null && tarValue == null;
                                }
                            }
                        }
                        exists.add(exist);
                    }


                    if (exists.contains(Boolean.TRUE)) {
                        srcIds.add(src.getPkId());
                        if (!updateRows.containsKey(tar.getPkId())) {
                            Map<String, Object> valueMap = new HashMap<>(8);
                            IntStream.range(0, tarCols.size()).forEach(index -> {
                                valueMap.put(tarCols.get(index), src.getOriginalValue(srcCols.get(index)));
                            });
                            updateRows.put(tar.getPkId(), valueMap);
                        }
                    }
                }
            }

            // Every target row must match a distinct source row; otherwise nothing is written and
            // the count error is raised.
            if (srcIds.size() != tarResultSet.getEdResultSet().getRows().length) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
                        ResManager.loadKDString("筛选条件下源和目标数量不一致无法复制。", "ScriptBuiltinExtHelper_58", "fi-bcm-computing")));
            }

            tarResultSet.setUpdateValues(updateRows);
            tarResultSet.save();
        } else {
            String finalAtCode = atCode;
            // Each source row gives its values for the source fields present in its columns,
            // followed by the target audit trail, matching the column list plus AuditTrail.
            srcResultSet.iteratorRows(row -> {
                tarResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                List<Object> values = new ArrayList<>(tarCols.size());
                for (String col : srcCols) {
                    int ind = row.getMetaData().getColIndex(col);
                    if (ind >= 0) {
                        values.add(row.getOriginalValue(col));
                    }
                }
                values.add(finalAtCode);
                ins.add(values);
            });

            SaveCommand old = null;
            int ind = 0;
            String newTarColStr = tarColStr + "," + SysDimensionEnum.AuditTrail.getNumber();
            // The first row's command becomes the accumulator, and each later row's command is
            // merged into it.
            for (List<Object> in : ins) {
                SaveCommand saveCommand = getSaveCommand(outline, newTarColStr, in.toArray(), tarResultSet, false, old);
                if (ind == 0) {
                    old = saveCommand;
                } else {
                    SaveCommand saveCommand1 = getSaveCommand(outline, newTarColStr, in.toArray(), tarResultSet, false, old);
                    if (old != null) {
                        old.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                        old.getValue().addAll(saveCommand1.getValue());
                    }
                }
                ind++;
            }

            // Saving also clears the insertRow cache entry for this model and outline.
            if (ins.size() > 0) {
                save(outline, old);
            }
        }
    }

	/**
	 * Does nothing in this class.
	 */
	@Override
	public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
			String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg,
			String ownType, boolean isCustomed, String mergeOrg) {
	}

	/**
	 * Does nothing in this class.
	 */
	@Override
	public void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands, String investOrg,
			String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed,
			String mergeOrg) {
	}

	/**
	 * Does nothing in this class.
	 */
	@Override
	public void delRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType,
			boolean isCustomed, String mergeOrg) {
	}

	/**
	 * Returns null in this class.
	 */
	@Override
	public Object getColValue(IOutline outline, long id, String number,
			String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed,
			Map<String, String> dimMap, String mergeOrg) {
		return null;
	}

	/**
	 * Collects context-dimension conditions from normal items into member sets, with the audit
	 * trail counted as context; a later condition on the same dimension replaces an earlier one.
	 * Column comparisons touching a context dimension, or naming a missing source or target field,
	 * are refused. Every other context dimension takes its current member, and a context dimension
	 * given more than one member is refused.
	 */
	private Map<String, Set<String>> checkDimFilter(IOutline outline, List<WhenFilterItem> filterItems, ExtendsModel srcExtendModel, ExtendsModel targetExtendModel) {
		Map<String, Set<String>> result = new HashMap<>();
		Set<String> ctxDims = new HashSet<>(outline.getComputingContext().getScopeItems().keySet());
		ctxDims.add(DimTypesEnum.AUDITTRIAL.getNumber());

		for (WhenFilterItem filterItem : filterItems) {
			List<NormalFilterItem> normals = filterItem.getNormals();
			for (NormalFilterItem normal : normals) {
				if (ctxDims.contains(normal.getCol())) {
					// Replaces rather than merges: an = condition gives one member, an in
					// condition its value list.
					result.putIfAbsent(normal.getCol(), new HashSet<>());
					result.put(normal.getCol(), "=".equals(normal.getCondition()) ? Collections.singleton(normal.getValue()) : new HashSet<>(normal.getValues()));
				}
			}

			for (SpecialFilterItem special : filterItem.getSpecials()) {
				if (ctxDims.contains(special.getSrcCol()) || ctxDims.contains(special.getTarCol())) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("暂不支持上下文及审计线索维度作为源和目标同时筛选的条件。",
									"ScriptBuiltinExtHelper_55", "fi-bcm-computing", new Object[0])));
				}
				if (!ctxDims.contains(special.getSrcCol()) && (
						srcExtendModel.getFieldEntryByNumber(special.getSrcCol()) == null
								|| null == targetExtendModel.getFieldEntryByNumber(special.getTarCol()))) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。",
									"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
				}
			}
		}
		// add the set dim value
		for (Map.Entry<String, Pair<Long, String>> scopeItem : outline.getComputingContext().getScopeItems().entrySet()) {
			if (!result.containsKey(scopeItem.getKey())) {
				result.put(scopeItem.getKey(), Collections.singleton(scopeItem.getValue().p2));
			} else {
				// Multiple members are refused only for computing-scope dimensions; the audit
				// trail is not among them.
				if (result.get(scopeItem.getKey()).size() > 1) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("暂不支持指定多个上下文维度值。",
									"ScriptBuiltinExtHelper_54", "fi-bcm-computing", new Object[0])));
				}
			}
		}
		return result;
	}

	/**
	 * ANDs the item's normal conditions into one QFilter on the source model's columns, the mapped
	 * column for extension fields or the lowercase dimension number otherwise, converting values
	 * by column kind. Fixed model dimensions without a field entry are skipped, while other
	 * unknown names are refused. Returns null when nothing applies.
	 */
	private QFilter getQFilterByWhenFilterItem(WhenFilterItem whenFilterItem, ExtendsModel extendsModel) {
		QFilter finalFilter = null;
		for (NormalFilterItem normal : whenFilterItem.getNormals()) {
			FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(normal.getCol());
			if (fieldEntry != null) {
				String col;
				if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
					col = fieldEntry.getExtField().getMapped();
				} else {
					col = fieldEntry.getDimension().getNumber().toLowerCase();
				}
				Object value;
				if ("=".equals(normal.getCondition())) {
					value = transferValue(fieldEntry, normal.getValue());
				} else {
					value = transferValues(normal.getValues(), fieldEntry);
				}
				if (finalFilter == null) {
					finalFilter = new QFilter(col, normal.getCondition(), value);
				} else {
					finalFilter.and(col, normal.getCondition(), value);
				}
			} else {
				if (!MODEL_DEFAULT_DIMS.contains(normal.getCol())) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。",
									"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
				}
			}
		}
		return finalFilter;
	}

	/**
	 * Converts each value with transferValue, keeping order; failed conversions become null
	 * elements.
	 */
	private List<Object> transferValues(List<String> values, FieldEntry fieldEntry) {
		return values.stream().map(val -> transferValue(fieldEntry, val)).collect(Collectors.toList());
	}

	/**
	 * Extension values become a Date (DateTimeUtils.parseStrDate, then yyyy/MM/dd, null if both
	 * fail), a BigDecimal at 15 decimals (null if unparsable), or stay text; non-extension fields
	 * keep the text.
	 */
	@SuppressWarnings("deprecation")
	private Object transferValue(FieldEntry fieldEntry, String val) {
		if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
			String mapped = fieldEntry.getExtField().getMapped();
			if (mapped.contains("dateext")) {
				try {
					return DateTimeUtils.parseStrDate(val);
				} catch (ParseException e) {
					try {
						SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
						return sp.parse(val);
					} catch (ParseException ex) {
						return null;
					}
				}
			} else if (mapped.contains("numext")) {
				try {
					return new BigDecimal(val).setScale(scale, BigDecimal.ROUND_HALF_UP);
				} catch (Exception e) {
					return null;
				}
			} else {
				return val;
			}
		}
		return val;
	}

	/**
	 * True only for the entity dimension while isIntrOnlyExectype returns true; getSaveCommand
	 * then lets the script set the entity.
	 */
	public boolean isEntityDimAndIntrOnly(String dimNumber) {
		return DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && isIntrOnlyExectype();
	}

	/**
	 * Always false in this class; a subclass can override it to turn on the IntrOnly branches of
	 * getSaveCommand, delRows and isEntityDimAndIntrOnly.
	 */
	protected boolean isIntrOnlyExectype() {
		return false;
	}

	/**
	 * Applies only to a scope given without a model number: the first filter naming neither a
	 * field of the model nor a dimension of ParamConstant.CONTEXT_DIMENSIONS_ENUM raises the
	 * missing-field error. A null scope or one carrying a model number passes unchecked.
	 */
	public static void checkValidXDMScopeInfo(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo) {
		if (xdmScopeInfo != null && StringUtils.isEmpty(xdmScopeInfo.getExtendsmodelNumber())) {
			Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(
					item -> extendsModel.getFieldEntryByNumber(item.getName()) == null && Arrays.stream(ParamConstant.CONTEXT_DIMENSIONS_ENUM).noneMatch(p -> p.getNumber().equals(item.getName()))).findFirst();
			String errorField;
			if (first.isPresent()) {
				errorField = String.format(
						ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19",
								"fi-bcm-business", new Object[0]), first.get().getName());
				throw new BizRuleException(errorField);
			}
		}
	}
}
