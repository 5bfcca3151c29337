/*
 * Prepares one scheme's integration run for a year and period. It drops and recreates an import
 * table and a comparison table, registers the import table as target metadata, and builds an
 * integration data-copy definition that maps source properties onto the import table. doCreate
 * drives the order: createTargetTable must build the tables before syncMetaData can register them,
 * and the di_tableroute row is saved last, linking the scheme, period, table names, target schema
 * and data copy. getImportTableDdl also overwrites impTablePkType as a side effect, so that value
 * reflects the most recently built import table.
 */
package kd.fi.bcm.business.integration.di.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @description:创建导入表，比较表 和 数据复制
 */
public class DIDataHandleService extends DIAbstractDataHandleService{
    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme,String yearNum,String periodNum) {
        long schemeId = scheme.getLong("id");
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        String importTable = table.p1;
        String compTable = table.p2;
        //表名末尾的序号
        int index = importTable.lastIndexOf("_");
        // The order is the numeric suffix after the last underscore, so "xxx_3" gives 3. A
        // non-numeric suffix throws NumberFormatException before any table is touched. The order
        // also forms the data copy number, schemeId + "_" + order.
        int order = Integer.parseInt(importTable.substring(index + 1));
        Long srcId = scheme.getLong("sourceobj_id");
        Long tarDsId = scheme.getLong("targetsys_id");
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");
        // This drops and recreates both tables and clears the scheme's table labels, so it must
        // run before syncMetaData, which can only register a table that exists.
        createTargetTable(scheme, src, importTable, compTable);
        // 引入目标表;
        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(tarDsId, "isc_data_source");
        // The table name carries the "@bcm" suffix, and the call returns the id of the new
        // isc_metadata_schema record, which is loaded next as the copy target.
        Long tarId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData", new Object[]{iscDs.getString("number"), "TABLE", importTable + "@bcm"});
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
        //创建 集成数据复制
        DynamicObject dataCopy = createDataCopy(schemeId + "_" + order, src, tar);

        // The route is saved only after everything above succeeds, so an exception earlier leaves
        // tables or a data copy without a route row.
        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("targetobj", tarId);
        route.set("iscdatacopy", dataCopy.getLong("id"));
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    /**
     * Builds an isc_data_copy in which every source property prop_name maps to target column "f" +
     * prop_name, and source primary keys become candidate keys. Two extra entries, fexecuteid and
     * fdatafrom, follow. The mapping script assigns tar.fexecuteid from the executeid run
     * parameter.
     */
    private DynamicObject createDataCopy(String number, DynamicObject src, DynamicObject tar) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        // The id is assigned up front, so the returned object already carries the id that doCreate
        // stores in the route.
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("source_schema", src);
        dc.set("data_source",src.get("group"));
        dc.set("target_schema", tar);
        dc.set("data_target", tar.get("group"));
        dc.set("mode", "BreakOnError");
        dc.set("number", number + "@bcm");
        dc.set("name", String.format(ResManager.loadResFormat("合并集成-%s","DIDataHandleService_1","fi-bcm-business",new Object[0]), number));
        dc.set("proxy_user", "#{creator}");
        dc.set("creator", RequestContext.get().getCurrUserId());
        dc.set("createtime", new Timestamp(System.currentTimeMillis()));
        dc.set("mapping_script", "tar.fexecuteid=params.executeid;");
        dc.set("mapping_script_tag", "tar.fexecuteid=params.executeid;");
        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject prop : properties) {
            DynamicObject item = new DynamicObject(entryType);
            // The "f" prefix must match the column names getImportTableDdl generates, otherwise
            // the mapping points at columns that do not exist.
            item.set("mapping_tar_column", "f" + prop.getString("prop_name"));
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            item.set("candidate_key", isPrimaryKey);
            item.set("mapping_src_column", prop.getString("prop_name"));
            items.add(item);
        }
        //执行id
        DynamicObject item = new DynamicObject(entryType);
        // fexecuteid is a candidate key here and part of the import table's primary key, so rows
        // from different executions do not collide.
        item.set("mapping_tar_column", "fexecuteid");
        item.set("candidate_key", true);
        item.set("fixed_value", 100);
        items.add(item);

        //固定 数据来源 0
        DynamicObject datafrom = new DynamicObject(entryType);
        datafrom.set("mapping_tar_column", "fdatafrom");
        datafrom.set("candidate_key", false);
        // The char '0' fills the char(1) fdatafrom column that getImportTableDdl adds.
        datafrom.set("fixed_value", '0');
        items.add(datafrom);

        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc;
    }

    /**
     * @Description 创建导入表和比较表
     */
    private void createTargetTable(DynamicObject scheme, DynamicObject src, String importTable, String compareTable) {
        // The drops, label delete and create run under one required transaction handle, which
        // try-with-resources closes. Dropping first lets a rerun reuse the same table names.
        try(TXHandle tx = TX.required()) {
            //删除导入表
            dropTable(importTable);
            //删除比较表
            dropTable(compareTable);
            // 删除标签
            DeleteServiceHelper.delete("di_tablelabel", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});
            createTable(src, importTable, compareTable, scheme);
        }
    }

    /**
     * Builds the DDL for both tables, executes the create and primary-key statements for each, and
     * saves the column label records. Indexes are created only after the tables exist. A source
     * with no properties aborts with a business exception.
     */
    private void createTable(DynamicObject src, String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        if (properties != null && properties.size() >= 1) {
            Pair<Pair<String, String>, List<DynamicObject>> ddlPair = getImportTableDdl(schemeId, importTable, properties);
            //金额类型->对照表
            String metricType = "decimal(34,15)";
            String textType = "varchar(1800)";
            // The defaults decimal(34,15) and varchar(1800) are replaced by the declared type of
            // the property named by singlemetric or textfield, when such a property exists.
            metricType = getMetricType(properties, singlemetric, metricType);
            textType = getMetricType(properties, textfield, textType);
            //复制表
            Pair<String, String> ddlCompare = getCopyTableDdl(compareTable,singlemetric, metricType,textfield,textType, mappingDim);
            // The DDL is lowercased with Locale.ENGLISH so the casing does not depend on the
            // server's default locale. Each table's create statement runs before its primary-key
            // statement.
            DB.execute(BCMConstant.DBROUTE, (ddlPair.p1.p1).toLowerCase(Locale.ENGLISH));
            DB.execute(BCMConstant.DBROUTE, (ddlPair.p1.p2).toLowerCase(Locale.ENGLISH));
            DB.execute(BCMConstant.DBROUTE, (ddlCompare.p1).toLowerCase(Locale.ENGLISH));
            DB.execute(BCMConstant.DBROUTE, (ddlCompare.p2).toLowerCase(Locale.ENGLISH));
            SaveServiceHelper.save(ddlPair.p2.toArray(new DynamicObject[0]));
            createIndex(importTable, compareTable);
            createIndexByApply(schemeId, importTable, compareTable);
        } else {
            throw new KDBizException(ResManager.loadKDString("源对象属性为空，请选择其它集成对象。","DIDataHandleService_0","fi-bcm-business",new Object[0]));
        }
    }

    /**
     * Scans properties for the first whose prop_name equals the given field name and returns its
     * transformed data_type. If none matches, the passed default is returned unchanged. For
     * example, textfield "memo" matching a property of type X yields transformFileType(X, 0).
     */
    private String getMetricType(DynamicObjectCollection properties, String singlemetric, String metricType) {
        for (DynamicObject prop : properties) {
            if (singlemetric.equals(prop.getString("prop_name")))  {
                metricType = transformFileType(prop.getString("data_type"), 0L);
                break;
            }
        }
        return metricType;
    }

    /**
     * @Description 获取导入表 建表ddl
     */
    private Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(Long schemeId, String tableName, DynamicObjectCollection properties) {
        // Produces a pair of (create-table SQL, primary-key SQL) together with the label objects
        // to save. The columns are fexecuteid bigint, then one "f" + prop_name column per
        // property, then fdatafrom char(1).
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        buildSql(sb, "fexecuteid", "bigint");
        List<DynamicObject> objectList = new ArrayList<>(10);
        Set<String> primaryKey = new HashSet<>();
        for (DynamicObject prop : properties) {
            // Names longer than 22 characters are rejected before any label or column for that
            // property is added.
            if (prop.getString("prop_name").length() > 22) {
                throw new KDBizException(ResManager.loadKDString("方案集成源对象或表字段长度不能超过20","DIExecuteDetailPlugin_5","fi-bcm-formplugin", new Object[0]));
            }
            addTableLabelObj(objectList, schemeId, tableName, "f" + prop.getString("prop_name"), prop.getString("prop_label"));
            String fPropName = "f" + prop.getString("prop_name");
            String dataType = prop.getString("data_type");
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                primaryKey.add(fPropName);
                // With several primary-key properties, impTablePkType ends up holding the type of
                // the last one iterated.
                impTablePkType = transformFileType(dataType, 0L);
            }
            buildSql(sb, fPropName, transformFileType(dataType, 0L));
        }
        // fexecuteid is always added to the key. Because primaryKey is a HashSet, the column order
        // in the joined key list does not follow property order.
        primaryKey.add("fexecuteid");
        String pksql = buildPkSql(tableName, String.join(",", primaryKey));
        //数据来源字段 长度:1
        buildSql(sb, "fdatafrom", "char(1)");
        // Replaces the trailing character left by the last buildSql call with the closing
        // parenthesis.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");
        return Pair.onePair(Pair.onePair(sb.toString(), pksql), objectList);
    }
}
