/*
 * Pulls rows for one scheme and one model, scenario, year, period, currency and organization from
 * the EPM data model service, writes them into the scheme's import table, then runs derive rules
 * over them. importData first runs the service flow, turns the scheme's parameter and mapping
 * filters into an EPDMDataRequest, and asks for a query id. It then pages through queryData with
 * that id, turns each page into parameter arrays and batch-inserts them. Rows for the same execute
 * id are deleted from both level tables and from the mapping trace before any insert, so a rerun
 * replaces them. The column list from getInSertBaseNumberList must match the array layout from
 * getObParams.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class DIEPMImportDataService implements IDIImportDataService{
    private static final Log log = LogFactory.getLog(DIEPMImportDataService.class);

    public DIEPMImportDataService() {
    }

    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId, Long currencyId
            , Long orgId, Map<String, Object> otherParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        // 总参数
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        // 调用数据集成平台接口的服务流
        DIServiceFlowService service = new DIServiceFlowService(scheme, filterMap, otherParam);
        // The returned elapsed-time text is extended below with the interface and derive timings
        // and is sent back under the msg key.
        String spendTime = service.callServiceFlow();

        // 数据集成平台数据服务接口中的where条件：filters
        EPDMDataRequest request = new EPDMDataRequest();
        // 产品缩写
        request.setApp("di");
        // 【对接方案-数据模型】entity 字段查询到模型number后，赋值给request的model
        Long id = scheme.getLong("epmmodel");
        // The request model is the number of the epdm_dm record that the scheme references through
        // its epmmodel field.
        DynamicObject modelEpm = BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
        request.setModel(modelEpm.getString("number"));
        // 切片大小
        request.setSize(1000);
        // 过滤器集合
        request.setFilters(new ArrayList<>());
        // 遍历方案参数及所有维度映射，在集合中添加where条件
        for (Map.Entry<String, List<DimMappingFilter>> entry : filterMap.entrySet()) {
            // 映射-过滤条件列表
            List<DimMappingFilter> oneTargetFilters = entry.getValue();
            if ("schemeparam".equals(entry.getKey())) {
                // 方案参数中的条件之间使用且关系
                for (DimMappingFilter dimMapFilter : oneTargetFilters) {
                    for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                        // 数据源维度为空时跳过
                        if (StringUtils.isEmpty(cellFilter.getSrcDim())) {
                            continue;
                        }
                        request.getFilters().add(getEpmdFilterByInfo(cellFilter));
                    }
                }
            } else {
                // 维度映射中的条件按照同一组内使用或 ，不同组之间使用且 的关系
                if (oneTargetFilters.isEmpty()) {
                    continue;
                }
                // Starts as null so the first cell's filter becomes the group root. For example,
                // cells account=1001 and account=1002 under one key give a single filter
                // account=1001 or account=1002, which is ANDed with the other keys' filters.
                EPDMFilter filter = null;
                for (DimMappingFilter dimMapFilter : oneTargetFilters) {
                    for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                        // 第一次使用时赋值，随后采用或关系
                        if (filter == null) {
                            filter = getEpmdFilterByInfo(cellFilter);
                        } else {
                            filter.or(getEpmdFilterByInfo(cellFilter));
                        }
                    }
                }
                request.getFilters().add(filter);
            }
        }

        // 设置空的排序集合
        request.setOrds(new ArrayList<>());
        Long startTime = System.currentTimeMillis();
        // This call only prepares the query and hands back its qid. The rows themselves are
        // fetched page by page in the loop below.
        EPDMDataResponse<Map<String, Object>> res =
                (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "getQueryId",
                        new Object[] { request });
        Long interfaceTotalTime = System.currentTimeMillis() - startTime;
        Long qid = (Long) res.getData().get("qid");
        // 导入数据数量计数器
        int curTotal = 0;
        // 对接方案分录字段编码集合
        List<DynamicObject> baseEntListById = DIIntegrationUtil.getBaseEntListBySchemeId(schemeId, false);
        Set<String> baseNumberSet = DIIntegrationUtil.getNumberSet(baseEntListById);
        // fpkeyid is dropped so it is in neither the value arrays nor the insert columns.
        baseNumberSet.remove("fpkeyid");
        List<String> baseNumberList = new ArrayList<>(baseNumberSet);
        // Column names gain the f prefix and end with fexecuteid and fdatafrom. For example,
        // [account, amount] becomes [faccount, famount, fexecuteid, fdatafrom], which is the same
        // order getObParams fills each array.
        List<String> inSertBaseNumberList = getInSertBaseNumberList(baseNumberList);

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // p2.p1 is the import table that receives and later counts the rows. p2.p2 is the middle
        // extension table, which is only cleared here. p1 is not checked in this method.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
        // 向数据拓展表插入数据之前，先删除相同executeId对应的数据
        String importTable = levelTable.p2.p1;
        deleteByExecuteId(importTable, executeId);
        // 向中间拓展表插入数据之前，先删除相同executeId对应的数据
        deleteByExecuteId(levelTable.p2.p2, executeId);

        // 向映射记录表插入数据之前，先删除相同executeId/年/期间对应的数据
        deleteMappingDataByExeId(executeId, yearNum, periodNum);

        // Keys are column names without their first character, so they match the data-service
        // field names in baseNumberList.
        Map<String, String> fieldMap = getFieldMap(importTable);
        int insertSize = getInsertSize();
        // 需要插入或更新的集合
        List<Object[]> obParams = new ArrayList<>(16);
        String filterCon = "";
        // 遍历次数计数器
        int times = 0;
        int total;
        // Each queryData call with the same qid returns the next page. With page size 1000 and a
        // pager total of 2500, three full pages bring curTotal to 1000, 2000 and 2500, and the
        // loop stops.
        do {
            times++;
            startTime = System.currentTimeMillis();
            EPDMDataResponse<List<Map<String, Object>>> rows =
                    (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService",
                            "queryData", new Object[] { qid });
            interfaceTotalTime += System.currentTimeMillis() - startTime;
            filterCon = rows.getWhere();

            // Any code other than 200 aborts the whole import, and the message includes the call
            // number, the qid and the where condition.
            if (rows.getCode() != 200) {
                throw new KDBizException(times + ": DataModelService.queryData is error, qid is:" + qid + "; filterCon is :" + filterCon
                        + "; msg is:" + rows.getMessage());
            } else if (rows.getPager() == null && times == 1) {
                log.error(times + ": DataModelService.queryData rows.getPager is null, qid is:" + qid + "; filterCon is :" + filterCon);
                break;
            } else if (rows.getPager() == null && times > 1) {
                throw new KDBizException(times + ": DataModelService.queryData rows.getPager is null, qid is:" + qid + "; filterCon is :"
                        + filterCon);
            } else {
                List<Map<String, Object>> data = rows.getData();
                log.info("data info:" + times + ":" + rows.getPager().getTotal() + ":" + rows.getPager().getPage() + ":"
                        + rows.getPager().getLast() + ":" + rows.getPager().getSize());
                if (times == 1) {
                    log.info("data param:qid is:" + qid + "; filterCon is :" + filterCon);
                }
                // Null data is handled like a missing pager: on the first page the loop ends, and
                // on later pages it throws.
                if (data == null && times == 1) {
                    log.error(times + "DataModelService.queryData is null, qid is:" + qid + "; filterCon is :" + filterCon);
                    break;
                } else if (data == null && times > 1) {
                    throw new KDBizException(times + ": DataModelService.queryData data is null, qid is:" + qid + "; filterCon is :"
                            + filterCon);
                } else {
                    // 将映射的数据添加到结果集中
                    getObParams(obParams, data, baseNumberList, executeId, fieldMap);
                    // The buffer is flushed once it reaches the configured size. With the default
                    // of 50000 and 1000-row pages, it is written every 50 pages, and the rest is
                    // written after the loop.
                    if (obParams.size() >= insertSize) {
                        insertData(obParams, inSertBaseNumberList, levelTable.p2.p1);
                        obParams.clear();
                    }
                }
                curTotal += data == null ? 1000 : data.size();
                // total is reread on every page, and the loop condition compares it with the
                // running count of received rows.
                total = rows.getPager().getTotal();
            }
        } while (curTotal < total);
        // Writes whatever is left below insertSize. insertData returns at once if the buffer is
        // empty.
        insertData(obParams, inSertBaseNumberList, levelTable.p2.p1);

        int importCount = 0;
        // The count covers every row in the import table that carries this execute id. The count
        // is read back from the table instead of being summed from the pages.
        String queryData = "select count(*) as num from " + levelTable.p2.p1 + " where fexecuteid = " + executeId;
        DataSet allCount = DB.queryDataSet("midImportData", BCMConstant.DBROUTE, queryData);
        if (allCount != null) {
            try {
                String count = allCount.next().getString("num");
                importCount = Integer.parseInt(count);
            } finally {
                allCount.close();
            }
        }

        String interfaceTime = ResManager.loadKDString("调用接口耗时:%s;", "XExtendIntegrationService_9", "fi-bcm-business",
                new Object[] { interfaceTotalTime });
        spendTime = spendTime + interfaceTime;

        Long start = System.currentTimeMillis();
        // Derive rules read the freshly imported rows of this execute id. Their row count is
        // reported apart from import_count, and the two are added together for total_count.
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, levelTable.p2.p1);
        Long end = System.currentTimeMillis() - start;

        String extendsTime = ResManager.loadKDString("数据拓展耗时:%s;", "XExtendIntegrationService_5", "fi-bcm-business", new Object[] { end });
        spendTime = spendTime + extendsTime;
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        result.put("total_count", importCount + deriveCount);
        // msg joins the where condition of the last page with all the accumulated timing texts.
        result.put("msg", filterCon + ":" + spendTime);

        return result;
    }

    /**
     * Only columns whose type name contains int or numeric are recorded, and int is tested first.
     * For example, a numeric column famount becomes the entry amount → numeric, and a varchar
     * column is left out.
     */
    private Map<String, String> getFieldMap(String importTable) {
        Map<String, String> fieldMap = new HashMap<>(16);
        // 中间表字段名称集合
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, importTable);
        for (FieldInfo field : fields) {
            if (field.getDataType().contains("int")) {
                fieldMap.put(field.getFieldName().substring(1, field.getFieldName().length()), "int");
            } else if (field.getDataType().contains("numeric")) {
                fieldMap.put(field.getFieldName().substring(1, field.getFieldName().length()), "numeric");
            }
        }
        return fieldMap;
    }

    /**
     * 获取插入使用的分录的字段编码集合
     * @param baseNumberList 对接方案分录中编码集合
     * @return 集合
     */
    private List<String> getInSertBaseNumberList(List<String> baseNumberList) {
        List<String> inSertBaseNumberList = new ArrayList<>(16);
        for (String field : baseNumberList) {
            inSertBaseNumberList.add("f" + field);
        }
        inSertBaseNumberList.add("fexecuteid");
        inSertBaseNumberList.add("fdatafrom");
        return inSertBaseNumberList;
    }

    /**
     * 获取数据的字段值集合列表
     * @param res 结果集合
     * @param data 零散数据
     * @param baseNumberList 对接方案分录字段编码集合
     * @param fieldMap 字段类型
     */
    private void getObParams(List<Object[]> res, List<Map<String, Object>> data, List<String> baseNumberList, Long executeId,
            Map<String, String> fieldMap) {
        if (CollectionUtil.isEmpty(data)) {
            return;
        }
        for (Map<String, Object> map : data) {
            Object[] objArr = new Object[baseNumberList.size() + 2];
            for (int i = 0; i < baseNumberList.size(); i++) {
                String field = baseNumberList.get(i);
                Object o = map.get(field);
                // 空值的整型和数值字段设置默认值0
                if (o != null && StringUtils.isEmpty(o.toString())) {
                    if ("int".equals(fieldMap.get(field))) {
                        o = 0L;
                    } else if ("numeric".equals(fieldMap.get(field))) {
                        o = new BigDecimal(0);
                    }
                }
                objArr[i] = o;
            }
            // The last two slots line up with the fexecuteid and fdatafrom columns added by
            // getInSertBaseNumberList.
            objArr[baseNumberList.size()] = executeId;

            objArr[baseNumberList.size() + 1] = "0";

            res.add(objArr);
        }
    }

    /**
     * 创建EPMDFilter对象
     * @param cellFilter DI平台标准类型的过滤条件
     * @return 数据平台类型过滤条件
     */
    private EPDMFilter getEpmdFilterByInfo(CellFilterInfo cellFilter) {
        // The type is turned into a string so it can be compared with the string indexes of
        // MapScopeEnum.
        String type = "" + cellFilter.getType();
        if (MapScopeEnum.EQUALS.getIndex().equals(type)) {
            return new EPDMFilter(cellFilter.getSrcDim(), "=", cellFilter.getSqlParam().get(0));
        } else if (MapScopeEnum.RANGE.getIndex().equals(type)) {
            // A range takes the first parameter as the lower bound and the second as the upper
            // bound, both inclusive. For example, params [1001, 1099] give src >= 1001 and src <=
            // 1099.
            return new EPDMFilter(cellFilter.getSrcDim(), ">=", cellFilter.getSqlParam().get(0)).and(new EPDMFilter(cellFilter.getSrcDim(),
                    "<=", cellFilter.getSqlParam().get(1)));
        } else if (MapScopeEnum.LIKE.getIndex().equals(type)) {
            return new EPDMFilter(cellFilter.getSrcDim(), "like", cellFilter.getSqlParam().get(0));
        } else if (MapScopeEnum.INCLUDE.getIndex().equals(type)) {
            return new EPDMFilter(cellFilter.getSrcDim(), "in", cellFilter.getSqlParam());
        } else if (MapScopeEnum.NOT_EQUALS.getIndex().equals(type)) {
            return new EPDMFilter(cellFilter.getSrcDim(), "!=", cellFilter.getSqlParam());
        } else if (MapScopeEnum.NOT_RANGE.getIndex().equals(type)) {
            // The negated range keeps values strictly below the first parameter or strictly above
            // the second.
            EPDMFilter notRange = new EPDMFilter(cellFilter.getSrcDim(), "<", cellFilter.getSqlParam().get(0));
            notRange.or(new EPDMFilter(cellFilter.getSrcDim(), ">", cellFilter.getSqlParam().get(1)));
            return notRange;
        } else if (MapScopeEnum.NOT_LIKE.getIndex().equals(type)) {
            return new EPDMFilter(cellFilter.getSrcDim(), "not like", cellFilter.getSqlParam());
        } else if (MapScopeEnum.NOT_INCLUDE.getIndex().equals(type)) {
            return new EPDMFilter(cellFilter.getSrcDim(), "not in", cellFilter.getSqlParam());
        } else {
            // An unrecognized type yields a filter built with no field, operator or value.
            return new EPDMFilter();
        }
    }

    private void deleteByExecuteId(String tableName, Long executeId) {
        Object[] paramObjs = new Object[] { executeId };
        // 删除原来的执行ID对应的数据
        String deleteSql = "delete from " + tableName + " where fexecuteid = ?";
        DB.execute(BCMConstant.DBROUTE, deleteSql, paramObjs);
    }

    /**
     * 删除映射记录表内的相关数据
     * @param executeId 数据集成平台执行id
     * @param yearNum 年
     * @param periodNum 期间
     */
    public void deleteMappingDataByExeId(Long executeId, String yearNum, String periodNum) {
        Object[] paramObjs = new Object[] { executeId, yearNum, periodNum };
        // 删除原来的执行ID/年/期间对应的数据
        String deleteSql = "delete from t_di_mappingtrace where fexeid = ? and fyearnum = ? and fperiodnum = ?";
        // The mapping trace table is reached through the bcm route and matched on execute id, year
        // number and period number together.
        DB.execute(new DBRoute("bcm"), deleteSql, paramObjs);
    }

    public void insertData(List<Object[]> obParams, List<String> fieldList, String table) {
        if (obParams.isEmpty()) {
            return;
        }

        // 对接数据集合中的字段名称拼接
        String fields = org.apache.commons.lang3.StringUtils.join(fieldList.toArray(), ",");
        // 问号占位符拼接
        StringBuilder fieldsInx = new StringBuilder();
        // One placeholder per column. For example, four columns give ?,?,?,? with no trailing
        // comma.
        for (int i = 0, size = fieldList.size(); i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }
        // 插入数据，表名，字段名称，占位符
        String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";

        // Rows are written in batches of at most 50000, whatever insertSize is.
        BatchProcessHelper.batchConsume(obParams, 50000,
                dataFromTempList -> DB.executeBatch(DBRoute.of("bcm"), insertSql, dataFromTempList));
    }

    private int getInsertSize() {
        String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationMaxSize");
        // An empty or negative setting falls back to 50000. A zero setting flushes after every
        // page, and a non-numeric one makes parseInt throw NumberFormatException.
        if (org.apache.commons.lang3.StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0) {
            return 50000;
        }
        return Integer.parseInt(configSize);
    }
}
