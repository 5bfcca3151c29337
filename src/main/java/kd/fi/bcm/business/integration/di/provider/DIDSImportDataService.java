/*
 * Loads data for one integration scheme run from a configured data source into that run's import
 * table, and returns counts and timings. importData first runs the scheme's service flow. It then
 * deletes rows tagged with the same execution id from the import table, the mapped table and the
 * mapping trace, so a rerun replaces earlier output instead of adding to it. Next it builds a
 * quoted query string from the scheme's column entries and filter conditions and passes it to
 * VDataFormulaUtils.getDataResult. The returned rows become parameter arrays whose order matches
 * the insert column list. They are batch-inserted, derived rows are generated from them, and the
 * counts go into the result map.
 */
package kd.fi.bcm.business.integration.di.provider;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;
import kd.fi.bcm.common.enums.integration.DIScopeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.diparam.DiSchemeDsParamVo;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 数据源导入
 */
public class DIDSImportDataService implements IDIImportDataService {

    private static final Log log = LogFactory.getLog(DIDSImportDataService.class);

    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId, Map<String, Object> otherParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        DIServiceFlowService service = new DIServiceFlowService(scheme, filterMap, otherParam);
        String spendTime = service.callServiceFlow();

        List<DynamicObject> baseEntListById = DIIntegrationUtil.getBaseEntListBySchemeId(schemeId, false);
        Set<String> baseNumberSet = DIIntegrationUtil.getNumberSet(baseEntListById);
        //排除主键
        baseNumberSet.remove("fpkeyid");
        // This list fixes the column order once. getInSertBaseNumberList and getObParam both
        // iterate it, so each value lines up with its column name by position.
        List<String> baseNumberList = new ArrayList<>(baseNumberSet);
        // Yields f_id_in_pk, then "f" plus each base number, then fexecuteid and fdatafrom. That
        // is baseNumberList.size() + 3 names, the same length as each array getObParam builds.
        List<String> inSertBaseNumberList = getInSertBaseNumberList(baseNumberList);

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // Per the comments below, p2.p1 is the import table and p2.p2 is the mapped-data table;
        // both are cleared for this execution id before loading.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
        //导入的数据
        String importTable = levelTable.p2.p1;
        //删除导入的数据
        deleteByExecuteId(importTable, executeId);
        //删除映射的数据
        deleteByExecuteId(levelTable.p2.p2, executeId);
        //删除当前执行流程产生的映射数据
        deleteMappingDataByExeId(executeId, yearNum, periodNum);
        // Keys are the table's column names without their first character, so they match the bare
        // base numbers that getObParam uses for lookups.
        Map<String, String> fieldMap = getFieldMap(importTable);

        //从数据源获取到数据
        Long dsModelId = scheme.getLong("dsmodel");
        QFilter filter = new QFilter("id", "=", dsModelId);
        // The number of the data source record named by the scheme's dsmodel becomes the third
        // quoted argument of the query string.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_isdatasource", "number", filter.toArray());
        String schemeNumber = dy.getString("number");
        List<DatasouceColumnExt> columnExts = new ArrayList<>(16);
        // The descriptors come from the full entry list, not from baseNumberList, so doGetFilter
        // requests every entry's source column.
        for (DynamicObject dynamicObject : baseEntListById) {
            String number = dynamicObject.getString("number");
            String orgNumber = dynamicObject.getString("dsorgnumber");
            String dsorgType = dynamicObject.getString("dsorgtype");
            DatasouceColumnExt columnExt = new DatasouceColumnExt();
            columnExt.setNumber(number);
            columnExt.setDsOrgNumber(orgNumber);
            columnExt.setDsOrgType(dsorgType);
            columnExts.add(columnExt);
        }

        // Keys are source dimension names or dsparam names, and values are comma-joined conditions
        // such as "=D1,=D2".
        Map<String, String> conMap = getConditionMap(filterMap, scheme.getString("dsparam"));


        String singlemetric = scheme.getString("singlemetric");
        // With no plugin the string has five quoted parts: "DSYNC_MUTI","FRPT",scheme number,
        // column spec, single metric.
        String queryParam = doGetFilter(columnExts, conMap, schemeNumber, singlemetric);
        Long startTime = System.currentTimeMillis();

        String dsplugin = scheme.getString("dsplugin");
        // A non-empty plugin is appended as a sixth quoted argument.
        if (StringUtils.isNotEmpty(dsplugin)) {
            queryParam = queryParam + ",\"" + dsplugin + "\"";
        }

        Object res;
        try {
            // On failure the full query string is put into the business exception so the failing
            // parameters are visible.
            res = VDataFormulaUtils.getDataResult(queryParam);
        } catch (Exception e) {
            throw new KDBizException("errorparam=【" + queryParam + "】\n" + e);
        }
        //接口查询时间
        Long interfaceTotalTime = System.currentTimeMillis() - startTime;

        //拼接sql参数，每批50000条插入
        List<Object[]> obParams = new ArrayList<>(16);
        // Nothing is added unless the result is a non-empty List of row maps, and insertData then
        // returns without running any SQL.
        getObParam(executeId, res, baseNumberList, columnExts, fieldMap, obParams);
        insertData(obParams, inSertBaseNumberList, importTable);


        //查询导入行数
        int importCount = 0;
        // executeId is a Long concatenated into the SQL. The count covers only this run's rows and
        // excludes derived rows, which are counted separately below.
        String queryData = "select count(*) as num from " + importTable + " where fexecuteid = " + executeId;
        DataSet allCount = DB.queryDataSet("midImportData", BCMConstant.DBROUTE, queryData);
        if (allCount != null) {
            try {
                // A count query returns a single row, so one next() call reads it.
                String count = allCount.next().getString("num");
                importCount = Integer.parseInt(count);
            } finally {
                allCount.close();
            }
        }

        String interfaceTime = ResManager.loadKDString("调用接口耗时:%s;",
                "XExtendIntegrationService_9", "fi-bcm-business",
                interfaceTotalTime
        );
        spendTime = spendTime + interfaceTime;
        //拓展
        Long start = System.currentTimeMillis();
        // Runs after the insert because the derived rows are generated from this execution's rows
        // in the import table.
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        Long end = System.currentTimeMillis() - start;


        String extendsTime = ResManager.loadKDString("数据拓展耗时:%s;",
                "XExtendIntegrationService_5", "fi-bcm-business",
                end);

        spendTime = spendTime + extendsTime;


        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        result.put("total_count", importCount + deriveCount);
        result.put("msg", "【" + queryParam + "】:" + spendTime);
        return result;
    }

    /**
     * Each array holds a fresh global id for f_id_in_pk at index 0, one value per base number from
     * index 1, executeId at size+1, and "0" for fdatafrom at size+2. For example, with base
     * numbers org and amount the array is [id, org value, amount value, executeId, "0"].
     */
    private static void getObParam(Long executeId, Object res, List<String> baseNumberList, List<DatasouceColumnExt> columnExts, Map<String, String> fieldMap, List<Object[]> obParams) {
        if (res instanceof List && !((List<?>) res).isEmpty()) {
            //根据返回值，拼接sql参数数组
            for (Map<String, Object> row : (List<Map<String, Object>>) res) {
                Object[] objArr = new Object[baseNumberList.size() + 3];
                //封装其他字段值
                objArr[0] = GlobalIdUtil.genGlobalLongId();
                int i = 1;
                for (String key : baseNumberList) {
                    DatasouceColumnExt columnExt = columnExts.stream().filter(q -> q.getNumber().equals(key)).findFirst().orElse(null);
                    if (columnExt != null) {
                        // The source row is read by the entry's data source column name, not by
                        // its base number.
                        Object o = row.get(columnExt.getDsOrgNumber());
                        // Localized values are stored as text, and a missing one becomes an empty
                        // string.
                        if ("ILocaleString".equals(columnExt.getDsOrgType())) {
                            OrmLocaleValue localValue = (OrmLocaleValue) o;
                            o = localValue == null ? "" : o.toString();
                        }

                        //处理数据类型为int和numberic的字段
                        if ("int".equals(fieldMap.get(columnExt.getNumber()))) {
                            o = o == null ? 0L : o;
                        } else if ("numeric".equals(fieldMap.get(columnExt.getNumber()))) {
                            o = o == null ? new BigDecimal(0) : o;
                        }
                        objArr[i] = o;
                        i++;
                    }
                }
                objArr[baseNumberList.size() + 1] = executeId;
                //标记sql-from
                objArr[baseNumberList.size() + 2] = "0";
                obParams.add(objArr);
            }
        }
    }

    @NotNull
    private static String doGetFilter(List<DatasouceColumnExt> columnExts, Map<String, String> conMap, String schemeNumber, String singlemetric) {
        StringBuilder sbParam = new StringBuilder();
        for (DatasouceColumnExt columnExt : columnExts) {
            if (columnExt.getDsOrgNumber().contains(".")) {
                sbParam.append("[").append(columnExt.getDsOrgNumber()).append("]");
            } else {
                sbParam.append(columnExt.getDsOrgNumber());
            }
            if (conMap.containsKey(columnExt.getNumber())) {
                String queryFilter = conMap.get(columnExt.getNumber());
                sbParam.append(".{").append(queryFilter).append("}").append(",");
            } else {
                sbParam = sbParam.append(".*").append(",");
            }
        }
        // Condition keys that match no column number are appended using the key itself as the
        // name, so dsparam names can filter columns that are not mapped.
        for (Map.Entry<String, String> conEntry : conMap.entrySet()) {
            String key = conEntry.getKey();
            DatasouceColumnExt column = columnExts.stream().filter(q -> q.getNumber().equals(key)).findFirst().orElse(null);
            if (null == column) {
                String value = conEntry.getValue();
                sbParam.append(key);
                sbParam.append(".{").append(value).append("}").append(",");
            }
        }
        // Removes the trailing comma left by the last item, and is skipped when nothing was
        // appended.
        if (sbParam.length() > 0) {
            sbParam.deleteCharAt(sbParam.length() - 1);
        }
        return "\"DSYNC_MUTI\",\"FRPT\",\"" + schemeNumber + "\",\"" + sbParam + "\",\"" + singlemetric + "\"";
    }

    /**
     * Cell filters with an empty source dimension are ignored. Each other filter appends its
     * symbol and its first SQL parameter, followed by a comma, under its source dimension; a blank
     * symbol defaults to the EQUALS number. dsparam is then read as a JSON list of name and values
     * pairs, and each non-blank value appends "=value,". For example, name dept with values D1 and
     * D2 gives "=D1,=D2".
     */
    private HashMap<String, String> getConditionMap(Map<String, List<DimMappingFilter>> filterMap, String dsParam) {
        HashMap<String, String> conMap = new HashMap<>(16);
        for (Map.Entry<String, List<DimMappingFilter>> entry : filterMap.entrySet()) {
            List<DimMappingFilter> oneTargetFilters = entry.getValue();
            for (DimMappingFilter dimMapFilter : oneTargetFilters) {
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    if (StringUtils.isEmpty(cellFilter.getSrcDim())) {
                        continue;
                    }
                    String symbol = cellFilter.getSymbol();
                    if (StringUtils.isBlank(symbol)) {
                        symbol = DIScopeEnum.EQUALS.getNumber();
                    }
                    String s = cellFilter.getSrcDim();
                    String last = conMap.getOrDefault(s, "");
                    //因为查询条件有除了等于还有范围，不方便拼接，因此用逗号隔开
                    String conValue = symbol + cellFilter.getSqlParam().get(0) + ",";
                    String conValueNew = last + conValue;
                    conMap.put(s, conValueNew);
                }
            }

        }
        if (StringUtils.isNotEmpty(dsParam)) {
            List<DiSchemeDsParamVo> diSchemeDsParamVos = JSONObject.parseObject(dsParam, new TypeReference<List<DiSchemeDsParamVo>>() {
            });
            for (DiSchemeDsParamVo diSchemeDsParamVo : diSchemeDsParamVos) {
                if (CollectionUtil.isEmpty(diSchemeDsParamVo.getValues())) {
                    continue;
                }
                List<String> values = diSchemeDsParamVo.getValues();
                for (String value : values) {
                    if (StringUtils.isBlank(value)) {
                        continue;
                    }
                    String last = conMap.getOrDefault(diSchemeDsParamVo.getName(), "");
                    //因为查询条件有除了等于还有范围，不方便拼接，因此用逗号隔开
                    String conValue = "=" + value + ",";
                    String conValueNew = last + conValue;
                    conMap.put(diSchemeDsParamVo.getName(), conValueNew);
                }
            }
        }
        // Putting a new value for an existing key is not a structural change, so the loop can trim
        // the trailing comma while it iterates.
        for (Map.Entry<String, String> entry : conMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null && value.endsWith(",")) {
                value = value.substring(0, value.length() - 1);
                conMap.put(key, value);
            }
        }
        return conMap;
    }


    /**
     * 获取字段类型 key 字段名 value 字段类型
     *
     * @param importTable
     * @return
     */
    private Map<String, String> getFieldMap(String importTable) {
        Map<String, String> fieldMap = new HashMap<>(16);
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, importTable);
        for (FieldInfo field : fields) {
            // The test is a substring match, so types such as bigint count as "int". Columns that
            // are neither int nor numeric are left out, and getObParam then keeps their nulls.
            if (field.getDataType().contains("int")) {
                // Drops the first character of the column name, so famount becomes amount.
                fieldMap.put(field.getFieldName().substring(1, field.getFieldName().length()), "int");
            } else if (field.getDataType().contains("numeric")) {
                fieldMap.put(field.getFieldName().substring(1, field.getFieldName().length()), "numeric");
            }
        }
        return fieldMap;
    }

    /**
     * 获取导入的字段（添加了f_id_in_pk字段）
     * 用来做入库字段
     */
    private List<String> getInSertBaseNumberList(List<String> baseNumberList) {
        List<String> inSertBaseNumberList = new ArrayList<>(16);
        inSertBaseNumberList.add("f_id_in_pk");
        for (String field : baseNumberList) {
            inSertBaseNumberList.add("f" + field);
        }
        //插入执行id，用于日志，方便清理
        inSertBaseNumberList.add("fexecuteid");
        //先出一个字段用来标记sql From DataSource
        inSertBaseNumberList.add("fdatafrom");
        return inSertBaseNumberList;
    }


    /**
     * 根据流程id删除原始表数据
     */
    private void deleteByExecuteId(String tableName, Long executeId) {
        //根据流程id，删除原始表数据
        Object[] paramObjs = {executeId};
        // Only the execution id is bound as a parameter; the table name is concatenated into the
        // SQL.
        String deleteSql = "delete from " + tableName + " where fexecuteid = ?";
        DB.execute(BCMConstant.DBROUTE, deleteSql, paramObjs);
    }

    /**
     * 删除当前执行流程产生的映射数据
     */
    public void deleteMappingDataByExeId(Long executeId, String yearNum, String periodNum) {
        Object[] paramObjs = {executeId, yearNum, periodNum};
        String deleteSql = "delete from t_di_mappingtrace where fexeid = ? and fyearnum = ? and fperiodnum = ?";
        DB.execute(new DBRoute("bcm"), deleteSql, paramObjs);
    }


    /**
     * 批量插入数据
     */
    public void insertData(List<Object[]> obParams, List<String> fieldList, String table) {
        // An empty list returns at once, so no statement is prepared or run.
        if (obParams.isEmpty()) {
            return;
        }
        //拼接fields字符串
        String fields = org.apache.commons.lang3.StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        //需要插入的字段数量
        int size = fieldList.size();
        //根据上面计算的字段数量（占位符）拼接成(?,?,?) 这种形式
        for (int i = 0; i < size; i++) {
            // The placeholder count equals the number of fields, so 4 fields give "?,?,?,?".
            String commaCont = i == size - 1 ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";

        //批量插入
        BatchProcessHelper.batchConsume(obParams, 50000, dataFromTempList -> DB.executeBatch(DBRoute.of("bcm"), insertSql, dataFromTempList));

    }
}
