/*
 * Creates a scheme's import table and compare table, then records them in a di_tableroute row.
 * doCreate takes the route order from the numeric suffix of the import table name.
 * createTargetTable then drops both tables, clears the scheme's di_tablelabel rows and rebuilds
 * the tables, indexes and label rows inside a TX.required scope. The route row is saved after
 * that. The import table copies the source extension table's columns with an "f" prefix and adds
 * fexecuteid and fdatafrom. The compare table DDL comes from getCopyTableDdl and the mapping from
 * getMappingDim, which subclasses override.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

/**
 * 集成引擎-组装数据服务类
 */
public class DIMidDataHandleService extends DIAbstractDataHandleService {

    /**
     * 创建导入表和对比表，
     * 创建后写入导入表路由表,用于导入表-原始表相关联
     * @param table 导入表和对比表的表名
     * @param scheme scheme
     */
    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        // 创建数据路由对象
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        String importTable = table.p1;
        String compTable = table.p2;
        int index = importTable.lastIndexOf("_");
        // The text after the last underscore must parse as an integer, so "t_imp_3" gives order 3.
        // A non-numeric suffix throws NumberFormatException.
        int order = Integer.parseInt(importTable.substring(index + 1));

        // 结构修改 创建表
        createTargetTable(scheme, importTable, compTable);
        // 赋值
        route.set("order", order);
        // The route fields are set only after the tables are built, so a failure during creation
        // leaves no route row.
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        // Each call saves a new route object.
        SaveServiceHelper.save(new DynamicObject[]{route});

    }

    /**
     * 建表逻辑
     * @param scheme
     * @param importTable
     * @param compareTable
     */
    private void createTargetTable(DynamicObject scheme, String importTable, String compareTable) {
        //开启一个事务
        try (TXHandle tx = TX.required()) {
            //删除之前的表
            dropTable(importTable);
            // Both tables are dropped before they are rebuilt, so any existing data in them is
            // discarded.
            dropTable(compareTable);
            //删除该方案在标签表中的数据
            DeleteServiceHelper.delete("di_tablelabel",
                    new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});
            //创建表，同时将对应表的数据存入di_tablelabel表中，导入表，对比表，索引都在此创建
            createTable(importTable, compareTable, scheme);
        }

    }

    /**
     * 执行导入表和对比表的建表及建索引语句，并保存标签表数据
     */
    private void createTable(String importTable, String compareTable, DynamicObject scheme) {
        Pair<String, String> ddlCompare;
        long schemeId = scheme.getLong("id");
        // The model id is needed by getMappingDim, which subclasses resolve differently.
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);
        String srcTable = scheme.getString("extendstable");
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, srcTable);
        // dataLengthMap is filled before any DDL is generated.
        setFieldLength(fields);
        //生成建表语句和相关索引
        Pair<Pair<String, String>, List<DynamicObject>> ddl = getImportTableDdl(schemeId, importTable, srcTable);
        // The metric column defaults to decimal(34,15) and the text column to varchar(1800). The
        // source table's type is used instead when a field with that exact name exists.
        String metricType = getMetricType(fields, singlemetric, "decimal(34,15)");
        String textType = getMetricType(fields, textfield, "varchar(1800)");
        ddlCompare = getCopyTableDdl(compareTable, singlemetric, metricType, textfield,
                textType, mappingDim);
        //创建导入表
        DB.execute(BCMConstant.DBROUTE, ddl.p1.p1.toLowerCase(Locale.ENGLISH));
        //创建索引
        DB.execute(BCMConstant.DBROUTE, ddl.p1.p2.toLowerCase(Locale.ENGLISH));
        //创建复制表
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        //创建复制表索引
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));
        //存入标签表
        SaveServiceHelper.save(ddl.p2.toArray(new DynamicObject[0]));
        //根据适用范围创建索引
        createIndex(importTable, compareTable);
        // Scope-based indexes are created after the tables, the base indexes and the label rows.
        createIndexByApply(schemeId, importTable, compareTable);
    }



    /**
     * 获取表字段长度
     *
     * @param fields
     */
    private void setFieldLength(List<FieldInfo> fields) {
        for (FieldInfo info : fields) {
            // Only types whose name contains "char", such as varchar and nvarchar, are recorded;
            // fields with a null type are skipped.
            if (info.getDataType() != null && info.getDataType().toLowerCase().contains("char")) {
                dataLengthMap.put(info.getFieldName(), this.getDateLength(info) + "");
            }
        }
    }


    /**
     * 生成导入数据表信息
     * 1.用系统原始表的字段（加f前缀）建立导入数据表，并添加执行id和来源标识字段
     * 2.记录导入表字段作为标签表信息
     *
     * @param schemeId
     * @param tableName
     * @param srcTable
     */
    private Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(long schemeId, String tableName, String srcTable) {
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, srcTable);
        List<String> srcPrimaryKey= DB.getPrimaryKeys(BCMConstant.DBROUTE, srcTable);
        List<String> primaryKey= new ArrayList<>(10);
        // The source key columns get the "f" prefix and are combined with fexecuteid, so the key
        // "id" becomes "fid,fexecuteid".
        srcPrimaryKey.forEach(key ->  primaryKey.add("f"+key));
        primaryKey.add("fexecuteid");
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        // fexecuteid is the first column of the import table.
        buildSql(sb, "fexecuteid", "bigint");
        List<DynamicObject> objectList = new ArrayList<>(10);
        //遍历原始表，记录导入表字段，以及导入表作为标签表信息
        for (FieldInfo fieldInfo : fields) {
            // Each label row stores the unprefixed source field name and its type.
            addTableLabelObj(objectList, schemeId, tableName, fieldInfo.getFieldName(),
                    fieldInfo.getDataType());
            buildSql(sb, "f"+fieldInfo.getFieldName(), transformFileType(fieldInfo.getDataType(), getDateLength(fieldInfo)));
            if (srcPrimaryKey.contains(fieldInfo.getFieldName())) {
                // When the source key has several columns, impTablePkType keeps the type of the
                // last key column in field order.
                impTablePkType = transformFileType(fieldInfo.getDataType(), getDateLength(fieldInfo));
            }
        }
        //添加来源标识字段
        buildSql(sb, "fdatafrom", "char(1)");
        //最后加一个)
        sb.setCharAt(sb.length() - 1, ')');
        // The setCharAt above overwrites the last character written after fdatafrom with the
        // closing parenthesis.
        sb.append(";");
        String pk = String.join(",", primaryKey);
        String pkSql = this.buildPkSql(tableName, pk);
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), objectList);
    }



    /***
     * 动态获取对应单体指标字段的字段类型和长度
     * @param fields
     * @param singlemetric
     * @param metricType
     */
    private String getMetricType(List<FieldInfo> fields, String singlemetric, String metricType) {
        // The match is exact and case-sensitive, and singlemetric must be non-null. The same
        // lookup serves both the metric field and the text field.
        for (FieldInfo field : fields) {
            if (singlemetric.equals(field.getFieldName())) {
                metricType = transformFileType(field.getDataType(), getDateLength(field));
                break;
            }
        }
        return metricType;
    }


}
