/*
 * Sets up the tables for an import run whose fields come from an EPM model. doCreate drops and
 * recreates the import table and its compare copy, then saves a di_tableroute record that ties
 * both tables to the scheme, year and period with an order number. createTable builds the import
 * table from the model's fields plus the execution and data-origin columns. It builds the copy
 * table through the inherited DDL helper, with metric and text column types taken from the model,
 * then adds the default and scheme-defined indexes.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

public class DIEPMDataHandleService extends DIAbstractDataHandleService{

    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        String importTable = table.p1;
        String compTable = table.p2;

        // The order is the number after the last underscore of the import table name, e.g. a name
        // ending in _3 gives 3; a non-numeric suffix makes parseInt throw.
        int index = importTable.lastIndexOf("_");
        int order = Integer.parseInt(importTable.substring(index + 1));

        // Tables are rebuilt before the route record is saved, so a DDL failure leaves no new
        // route behind.
        createTargetTable(scheme, importTable, compTable );

        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    /**
     * 创建目标表，如果存在就删除重建
     * @param scheme
     */
    private void createTargetTable(DynamicObject scheme, String importTable, String compareTable) {
        // Drops both tables first, so an existing table of the same name is replaced and its data
        // lost.
        try (TXHandle tx = TX.required()) {
            dropTable(importTable);
            dropTable(compareTable);
            createTable(importTable, compareTable, scheme);
        }
    }

    /**
     * 建表方案生成建表语句并执行
     * @param importTable 导入表名
     * @param compareTable 拷贝表名
     * @param scheme 方案
     */
    private  void createTable(String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");

        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);
        //导入表字段类型
        Long id = scheme.getLong("epmmodel");
        List<Map<String, Object>> epmData = DIIntegrationUtil.getFieldsByModel(id);

        // The inner pair holds the create statement and the primary-key statement, and both are
        // lower-cased before they run.
        Pair<Pair<String, String>, List<DynamicObject>> ddlPair = getImportTableDdl(importTable, epmData);
        // The metric column defaults to decimal(34,15) and the text column to varchar(1800) when
        // the scheme's field is not found among the model fields.
        String metricType = getMetricType(epmData, singlemetric, "decimal(34,15)");
        String textType = getMetricType(epmData,textfield, "varchar(1800)");
        Pair<String, String> ddlCompare = getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim);

        // 创建table
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p2.toLowerCase(Locale.ENGLISH));

        // 创建拷贝表
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));

        //默认创建索引
        createIndex(importTable, compareTable);
        //自定义索引创建。
        createIndexByApply(schemeId, importTable, compareTable);
    }

    /**
     * 导入表结构的sql生成
     *
     * @param tableName 导入表名
     * @param epmData 模型字段
     * @return 建表语句与主键语句
     */
    private Pair<Pair<String,String>, List<DynamicObject>> getImportTableDdl(String tableName, List<Map<String, Object>> epmData) {
        //唯一性原始数据主键id
        List<String> primaryKey = new ArrayList<>(10);
        // fexecuteid leads the key, so rows of different executions can share the model's key
        // values.
        primaryKey.add("fexecuteid");

        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);


        buildSql(sb, "fexecuteid", "bigint");

        for(Map<String, Object> vo : epmData){
            String field = vo.get("field").toString().toLowerCase(Locale.ENGLISH);
            String datatype = vo.get("datatype").toString().toLowerCase();
            // A missing isprimary flag counts as false.
            boolean isPrimaryKey = (vo.get("isprimary") == null) ? false : (boolean)vo.get("isprimary");
            buildSql(sb, "f" + field, transformFileType(datatype, 0L));
            if (isPrimaryKey) {
                primaryKey.add("f" + field);
                // Stores the primary field's type in inherited state; with several primary fields
                // the last one wins.
                impTablePkType = transformFileType(datatype, 0L);
            }
        }

        // fdatafrom and fdatafromid hold the original-or-derived flag and the source row id that
        // the derive-rule service reads and writes.
        buildSql(sb, "fdatafrom", "char(1)");
        buildSql(sb, "fdatafromid", "bigint");

        // Replaces the last character left by buildSql with the closing parenthesis.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");


        String pk = String.join(",", primaryKey);
        String pkSql = buildPkSql(tableName, pk);

        // The second element is always null.
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), null);
    }

    /**
     * 取指定字段的类型，找不到时返回默认类型
     * @param fields 模型字段
     * @param singlemetric 字段名
     * @param metricType 默认类型
     * @return 字段类型
     */
    private String getMetricType(List<Map<String, Object>> fields, String singlemetric, String metricType) {
        for(Map<String, Object> vo : fields){
            String field = vo.get("field").toString().toLowerCase(Locale.ENGLISH);
            String datatype = vo.get("datatype").toString().toLowerCase();
            // Compares the lower-cased model field with the name as given, so the name must be
            // lower case to match and must not be null.
            if (singlemetric.equals(field)) {
                metricType = transformFileType(datatype,0L);
                break;
            }
        }
        return metricType;
    }

}
