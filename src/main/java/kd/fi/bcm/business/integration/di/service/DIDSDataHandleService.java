/*
 * Prepares the working tables for a data-migration (DS model) scheme and records them for one year
 * and period. doCreate takes an import/compare table-name pair, drops and recreates both tables
 * inside one required transaction, then saves a di_tableroute row. The import table has two fixed
 * keys, fexecuteid and f_id_in_pk, plus one "f"-prefixed column per merged source field. The
 * compare table is laid out by getCopyTableDdl from the mapping dimensions and from the metric and
 * text column types found in the source fields. Subclasses can override getMappingDim and
 * getCopyTableDdl to change the compare table.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.datasource.DatasouceColumn;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;

/**
 * desc: 存表转储表.
 */
public class DIDSDataHandleService extends DIAbstractDataHandleService {
    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        // 存表到关系表.
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        String importTable = table.p1;
        String compTable = table.p2;
        int index = importTable.lastIndexOf("_");
        // The order is the number after the last underscore, e.g. "xxx_3" gives 3. A name without
        // a numeric suffix throws NumberFormatException before any table is touched.
        int order = Integer.parseInt(importTable.substring(index + 1));
        // 建表.
        createTargetTable(scheme, importTable, compTable);
        // 存表到关系表.
        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {route});
    }

    private void createTargetTable(DynamicObject scheme, String importTable, String compareTable) {
        try (TXHandle tx = TX.required()) {
            // 删除表.
            dropTable(importTable);
            dropTable(compareTable);
            // 建表.
            createTable(importTable, compareTable, scheme);
        }
    }

    private void createTable(String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);
        String cateNum = scheme.getString("dsmodelcatalog");
        Long id = scheme.getLong("dsmodel");
        // 获取源数据字段.
        List<DatasouceColumnExt> dsData = DIIntegrationUtil.getDsFieldsQueryAndMerge(schemeId, cateNum, id);
        // 存表.
        Pair<Pair<String, String>, List<DynamicObject>> ddlPair = getImportTableDdl(importTable, dsData);
        // decimal(34,15) and varchar(1800) are the defaults, used when the configured metric or
        // text field is not among the source fields.
        String metricType = getMetricType(dsData, singlemetric, "decimal(34,15)");
        String textType = getMetricType(dsData, textfield, "varchar(1800)");
        // 比较表.
        Pair<String, String> ddlCompare = getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim);
        // Runs four statements in order: import create, import key, compare first, compare second.
        // Indexes are built only after both tables exist.
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p2.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));
        createIndex(importTable, compareTable);
        createIndexByApply(schemeId, importTable, compareTable);
    }

    private Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(String tableName, List<DatasouceColumnExt> dsData) {
        List<String> primaryKey = new ArrayList<>(10);
        primaryKey.add("fexecuteid");
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        buildSql(sb, "f_id_in_pk", "bigint");
        // Records the key type in the inherited impTablePkType field for use outside this method.
        impTablePkType = "bigint";
        primaryKey.add("f_id_in_pk");
        buildSql(sb, "fexecuteid", "bigint");

            for (DatasouceColumn vo : dsData) {
                String field = vo.getNumber().toLowerCase(Locale.ENGLISH);
                String datatype = vo.getType().toString().toLowerCase();
                // Each source field becomes "f" plus its lowercased number, with a type from
                // transformFileType called with 500L.
                buildSql(sb, "f" + field, transformFileType(datatype, 500L));
            }
        buildSql(sb, "fdatafrom", "char(1)");
        buildSql(sb, "fdatafromid", "bigint");
        // Overwrites the last character written by buildSql with the closing parenthesis of the
        // column list.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");
        String pk = String.join(",", primaryKey);
        String pkSql = buildPkSql(tableName, pk);
        // The second element is always null here; only p1 is read by createTable.
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), null);
    }

    private String getMetricType(List<DatasouceColumnExt> dsData, String singlemetric, String metricType) {
        for (DatasouceColumn vo : dsData) {
            String field = vo.getNumber().toLowerCase(Locale.ENGLISH);
            String datatype = vo.getType().toString().toLowerCase();
            // Compared exactly against the lowercased field number; the first match decides the
            // type, converted by transformFileType with 0L.
            if (singlemetric.equals(field)) {
                metricType = transformFileType(datatype, 0L);
                break;
            }
        }
        return metricType;
    }
}
