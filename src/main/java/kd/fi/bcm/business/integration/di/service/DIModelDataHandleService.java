/*
 * Prepares per-period storage for a model-integration scheme. doCreate builds an import table and
 * a comparison table, then records both in a di_tableroute row keyed by scheme, year, period and
 * the numeric suffix of the import table name. Table creation runs in one transaction that drops
 * both tables, deletes the scheme's di_tablelabel rows and rebuilds the tables. The import-table
 * DDL has one varchar column per base entity number, plus id, execution, metric, text and source
 * columns. It also yields the label objects, which are saved after the DDL has run.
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

public class DIModelDataHandleService extends DIAbstractDataHandleService {
    @Override
    protected void doCreate(Pair<String, String> table, final DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        String importTable = table.p1;
        String compTable = table.p2;
        // The route order is the text after the last underscore of the import table name; a name
        // ending in "_3" gives order 3. A name without a numeric suffix makes parseInt throw
        // before any table is touched.
        int index = importTable.lastIndexOf("_");
        int order = Integer.parseInt(importTable.substring(index + 1));
        // 首先创建表
        createTargetTable(scheme, importTable, compTable);
        // 对路由表插入数据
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

    private void createTargetTable(DynamicObject scheme, final String importTable, final String compTable) {
        // The drop, label delete and create steps share one TX.required handle, which
        // try-with-resources closes.
        try (TXHandle tx = TX.required()) {
            dropTable(importTable);
            dropTable(compTable);

            // The scheme's old label rows are removed before createTable saves new ones, so the
            // stored labels match the freshly built import table.
            DeleteServiceHelper.delete("di_tablelabel", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});

            createTable(importTable, compTable, scheme);
        }
    }

    private void createTable(String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");

        // 获取维度与目标的映射关系
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);
        // 1 构造建表sql
        List<String> baseEntList = getBaseEntList(schemeId);
        // 导入表
        Pair<Pair<String, String>, List<DynamicObject>> ddlPair = getImportTableDdl(schemeId, importTable, baseEntList, singlemetric, textfield);
        // 对照表
        Pair<String, String> ddlCompare = getCopyTableDdl(compareTable, singlemetric, "decimal(34,15)", textfield, "varchar(1800)", mappingDim);

        // 2 创建表
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p1.toLowerCase(Locale.ENGLISH));
        // The import table is created before its key statement, and the comparison table before
        // its second statement. All DDL is lower-cased with the English locale, so names do not
        // depend on the server's default locale.
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p2.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));

        // 3 保存tablelabel
        SaveServiceHelper.save(ddlPair.p2.toArray(new DynamicObject[0]));

        // 4 创建索引
        createIndex(importTable, compareTable);
        // Index creation comes last because it needs both tables to exist; the second call also
        // takes the scheme id.
        createIndexByApply(schemeId, importTable, compareTable);
    }


    /**
     * Maps the scheme's base entities to their number strings, keeping the order the utility
     * returns. Each number becomes an "f"-prefixed column in the import table.
     */
    private List<String> getBaseEntList(long schemeId) {
        List<DynamicObject> col = DIIntegrationUtil.getBaseEntListBySchemeId(schemeId, false);
        List<String> result = new ArrayList<>(col.size());
        col.forEach(e -> result.add(e.getString("number")));
        return result;
    }

    protected Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(long schemeId, String tableName, List<String> baseEntList, String singlemetric, String textfield) {
        List<String> primaryKey = new ArrayList<>(10);
        primaryKey.add("fexecuteid");
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        this.buildSql(sb, "fid", "bigint");
        // Stores the import table's key type in an inherited field that other steps of the base
        // service can read.
        impTablePkType = "bigint";
        // The key list ends as fexecuteid then fid, so buildPkSql receives "fexecuteid,fid".
        primaryKey.add("fid");

        this.buildSql(sb, "fexecuteid", "bigint");
        List<DynamicObject> objectList = new ArrayList<>(10);
        for (String baseEnt : baseEntList) {
            addTableLabelObj(objectList, schemeId, tableName, baseEnt, "varchar(200)");
            this.buildSql(sb, "f" + baseEnt, "varchar(200)");
        }
        this.buildSql(sb, "f" + singlemetric, "decimal(34,15)");
        this.buildSql(sb, "f" + textfield, "varchar(1800)");
        this.buildSql(sb, "fdatafrom", "char(1)");
        // Overwrites the last character left by the final buildSql call with the closing
        // parenthesis, so each buildSql call must end with exactly one separator character.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");
        String pk = String.join(",", primaryKey);
        String pkSql = buildPkSql(tableName, pk);
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), objectList);
    }
}
