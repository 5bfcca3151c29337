/*
 * Builds and runs the SQL that reads an integration execution's rows for its three steps. step1
 * reads the import table, and step2 and step3 read the comparison table. buildDataSqlBatchBy lists
 * the single business key, the primary key other than fexecuteid, in ascending order. buildDataSql
 * then fetches the step's columns for a given set of those key values. getColumnNames picks the
 * column list per step by combining the scheme's dimension-mapping fields, its metric and text
 * fields, and fixed columns.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description: 集成处理数据查询
 */
public class DIDataQueryService extends AbstractDIDataQueryService{
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIDataQueryService.class);

    //查询数据
    @Override
    public DataSet queryData(String sql, Object[] params,String curStep) {
        // Runs under the "DI" algo key on the BCM database route.
        return DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
    }

    //構建數據查詢sql
    @Override
    public String buildDataSql(String curStep,String extendsTable,String extendsTableCp,Long executeId, Map<String, Object> otherParam, Set<String> matIdsOfCurrentBatch) {
        // Defaults to the comparison table, and only step1 switches to the import table.
        String tableName = extendsTableCp;
        //step1查詢源表
        if("step1".equals(curStep)){
            tableName = extendsTable;
        }
        // 获取方案的对照表的主键字段
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        // Removing fexecuteid leaves the business key first. A table keyed only on fexecuteid
        // would make get(0) throw.
        primaryKeys.remove("fexecuteid");
        String primaryKey = primaryKeys.get(0);
        //判断格式化
        matIdsOfCurrentBatch = getMatIdsOfCurrentBatchByType(matIdsOfCurrentBatch,primaryKey,tableName);
        //获取列--对方案集成对象配置的维度字段列
        List<String> columnNames = getColumnNames(curStep,executeId,tableName,otherParam);
        String attrStr = String.join(",", columnNames);
        // With executeId 5, key fid and batch {1,2}, this yields "select ... from t where
        // fexecuteid = 5 and fid in (1,2);".
        return "select " + attrStr + " from " + tableName + " where fexecuteid = " + executeId + " and " +
                primaryKey+ " in (" + String.join(",", matIdsOfCurrentBatch) + ");";
    }

    //構建數據查詢sql 分批次查询的sql
    @Override
    public String buildDataSqlBatchBy(String curStep,String extendsTable,String extendsTableCp,Long executeId, String otherFilter, Map<String, Object> otherParam) {
        String tableName = extendsTableCp;
        //step1查詢源表
        if("step1".equals(curStep)){
            tableName = extendsTable;
        }
        // 获取方案的对照表的主键字段
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove("fexecuteid");
        String attrStr = primaryKeys.get(0);

        // otherFilter is appended directly after the fexecuteid condition, so it must begin with
        // its own connective such as " and ".
        String sql = "select "+ attrStr + " from " + tableName + " where fexecuteid = " + executeId ;
        if(StringUtils.isNotEmpty(otherFilter)){
            sql += otherFilter;
        }
        // Ascending key order gives a stable sequence of key values across calls.
        sql +=" order by " + primaryKeys.get(0)+ " asc;";
        return sql;
    }

    /**
     * Dispatches on the step name, and any step other than step1, step2 or step3 returns null.
     */
    @Override
    public List<String> getColumnNames(String curStep,Long executeId,String tableName,Map<String, Object> otherParam) {

        //查询step1数据集
        if("step1".equals(curStep)){
            return getColumnNamesStep1(executeId, tableName,otherParam);
        }
        //查询step2数据集
        else if("step2".equals(curStep)){
            return getColumnNamesStep2(executeId, tableName);
        }
        //查询step3数据集
        else if("step3".equals(curStep)){
            return getColumnNamesStep3(executeId, tableName);
        }
        return null;
    }

    /**
     * Starts from the dimension-mapped table fields, then adds the "f"-prefixed singlemetric,
     * textfield and each name in otherParam "metric", followed by fdatafrom and the business key.
     * distinct drops repeats and keeps the first occurrence.
     */
    private List<String> getColumnNamesStep1(Long executeId, String tableName,Map<String, Object> otherParam){
        List<String> columnNames = getColumnNames(tableName);
        DynamicObject scheme = getScheme(executeId);
        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
        List<String> tableFieldList = fieldList.p1;
        String singlemetric = scheme.getString("singlemetric");
        if (!StringUtil.isEmptyString(singlemetric)) {
            tableFieldList.add("f" + singlemetric);
        }
        String textfield = scheme.getString("textfield");
        if (!StringUtil.isEmptyString(textfield)) {
            tableFieldList.add("f" + textfield);
        }
        if(otherParam !=null && otherParam.get("metric") !=null){
            // The value under "metric" must be a Set of String, or the loop fails with
            // ClassCastException.
            Set<String> metric = (Set<String>)otherParam.get("metric");
            for (String str : metric){
                tableFieldList.add("f" + str);
            }
        }
        //预置字段
        tableFieldList.add("fdatafrom");
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove("fexecuteid");
        tableFieldList.add(primaryKeys.get(0));
        return tableFieldList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns fidnew, the second mapping field list, "_sum_s" columns for metric and text
     * (singlemetric "amount" gives "famount_sum_s"), then fmsg and folapstatus.
     */
    private List<String> getColumnNamesStep3(Long executeId, String tableName){

        List<String> columnNames = getColumnNames(tableName);
        DynamicObject scheme = getScheme(executeId);
        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
        List<String> resList = new ArrayList<>();
        resList.add("fidnew");
        resList.addAll(fieldList.p2);
        String singlemetric = scheme.getString("singlemetric");
        if (!StringUtil.isEmptyString(singlemetric)) {
            resList.add("f" + singlemetric + "_sum_s");
        }
        String textfield = scheme.getString("textfield");
        if (!StringUtil.isEmptyString(textfield)) {
            resList.add("f" + textfield + "_sum_s");
        }
        resList.add("fmsg");
        resList.add("folapstatus");
        return resList;
    }

    /**
     * Orders the columns as fmatchingstatus, then the "_s" metric and text columns, then both
     * mapping field lists, then fmsg and fidnew. Unlike step1, duplicates are not removed.
     */
    private List<String> getColumnNamesStep2(Long executeId, String tableName) {
        //匹配状态 + 度量字段 + 维度映射字段 + 预置字段
        List<String> columnNames = getColumnNames(tableName);
        DynamicObject scheme = getScheme(executeId);
        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
        List<String> resList = new ArrayList<>();
        resList.add("fmatchingstatus");
        //方案集成对象 单一度量和字符型字段 如果不为空，加入查询列
        String singlemetric = scheme.getString("singlemetric");
        if (!StringUtil.isEmptyString(singlemetric)) {
            resList.add("f" + singlemetric + "_s");
        }
        String textfield = scheme.getString("textfield");
        if (!StringUtil.isEmptyString(textfield)) {
            resList.add("f" + textfield + "_s");
        }
        resList.addAll(fieldList.p1);
        resList.addAll(fieldList.p2);
        resList.add("fmsg");
        resList.add("fidnew");
        return resList;
    }
}
