/*
 * Builds SQL text and column lists for a three-step query over an extension table and its copy
 * table, scoped to one execution id. Each public entry point dispatches on the step string and
 * returns null for any step other than "step1", "step2" or "step3". Step 1 reads the extension
 * table. Step 2 left-joins the copy table to the extension table, matching fimpid to the extension
 * table's first key column other than fexecuteid, and adds aliased columns from the scheme's
 * dimension mapping. Step 3 reads the copy table alone. getColumnNames gives the column names for
 * each step from the same table metadata and scheme mapping.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 表查询服务类
 */
public class DIExDataQueryService extends AbstractDIDataQueryService {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExDataQueryService.class);

    @Override
    public String buildDataSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, Map<String, Object> otherParam, Set<String> matIdsOfCurrentBatch) {
        // Step names are compared exactly and case-sensitively, so "Step1" falls through to the
        // null result.
        if ("step1".equals(curStep)) {
            return getDataSqlStep1(extendsTable, executeId, matIdsOfCurrentBatch);
        } else if ("step2".equals(curStep)) {
            // Only step 2 needs both tables, because it joins the copy table to the extension
            // table.
            return getDataSqlStep2(extendsTable, extendsTableCp, executeId, matIdsOfCurrentBatch);
        } else if ("step3".equals(curStep)) {
            return getDataSqlStep3(extendsTableCp, executeId, matIdsOfCurrentBatch);
        }
        return null;
    }

    @Override
    public String buildDataSqlBatchBy(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter, Map<String, Object> otherParam) {
        // The batch variants take a raw filter string that is appended verbatim, instead of a set
        // of ids turned into an in list.
        if ("step1".equals(curStep)) {
            return getDataSqlStep1BatchBy(extendsTable, executeId, otherFilter);
        } else if ("step2".equals(curStep)) {
            return getDataSqlStep2BatchBy(extendsTable, extendsTableCp, executeId, otherFilter);
        } else if ("step3".equals(curStep)) {
            return getDataSqlStep3BatchBy(extendsTableCp, executeId, otherFilter);
        }
        return null;
    }

    /**
     * In step 3 the batch query selects only fidnew for the execution, narrowed by the caller's
     * filter.
     */
    private String getDataSqlStep3BatchBy(String tableName, Long executeId, String otherFilter) {
        List<String> columnNames = new ArrayList<>(16);
        columnNames.add("fidnew");
        return getDataSqlBatchBy(columnNames, tableName, executeId, otherFilter);
    }

    private String getDataSqlStep2BatchBy(String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {

        // fexecuteid is removed from the key list so that get(0) is the remaining key column
        // joined to a.fimpid. The table must have at least one other key column, or get(0) throws
        // IndexOutOfBoundsException.
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendsTable);
        primaryKeys.remove("fexecuteid");
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append("a.").append("fidnew");
        sb.append(" from ").append(extendsTableCp).append(" a left join ").append(extendsTable).append(" b");
        sb.append(" on a.fimpid = b.").append(primaryKeys.get(0));
        sb.append(" where a.fexecuteid = ").append(executeId);
        // Because b.fexecuteid is tested in the where clause, only copy rows that found a matching
        // extension row in the same execution are kept.
        sb.append(" and b.fexecuteid = ").append(executeId);
        // A space is inserted before the filter here, so the filter needs its own connector, for
        // example "and a.fidnew > 100".
        if (otherFilter != null) {
            sb.append(" ").append(otherFilter);
        }
        return sb.toString();
    }


    private String getDataSqlStep1BatchBy(String tableName, Long executeId, String otherFilter) {
        // In step 1 the batch query selects every key column of the extension table except
        // fexecuteid.
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove("fexecuteid");
        return getDataSqlBatchBy(primaryKeys, tableName, executeId, otherFilter);

    }


    private String getDataSqlBatchBy(List<String> columnNames, String tableName, Long executeId, String otherFilter) {
        String attrStr = String.join(",", columnNames);
        String sql = "select " + attrStr + " from " + tableName + " where fexecuteid = " + executeId;
        // No space is inserted here, and null or empty filters are skipped. The filter must carry
        // its own leading space and connector, as in " and fid > 100".
        if (StringUtils.isNotEmpty(otherFilter)) {
            sql += otherFilter;
        }
        return sql;
    }


    /**
     * 关联标记表查询在_cp
     *
     * @param tableName
     * @param executeId
     * @param matIdsOfCurrentBatch
     */
    private String getDataSqlStep3(String tableName, Long executeId, Set<String> matIdsOfCurrentBatch) {
        // Step 3 reuses getDataSql with the copy-table column list from getColumnNamesStep3.
        List<String> columnNames = getColumnNamesStep3(executeId, tableName);
        return getDataSql(columnNames, tableName, executeId, matIdsOfCurrentBatch);
    }

    private String getDataSqlStep2(String extendsTable, String extendsTableCp, Long executeId, Set<String> matIdsOfCurrentBatch) {
        DynamicObject scheme = getScheme(executeId);
        DIExtendDim4SchemeService dss = new DIExtendDim4SchemeService(scheme);
        Set<String> fieldNumber2Name = dss.getFieldNumber2Name_DT_ID().keySet();
        // The field numbers are lowercased because getFieldList lowercases the mapping numbers
        // before its prefix match.
        fieldNumber2Name = fieldNumber2Name.stream().map(String::toLowerCase)
                .collect(Collectors.toSet());
        List<Map<String, String>> fieldList = getFieldList(fieldNumber2Name, scheme.getLong("id"));

        //从标记表和原始表中拿出数据
        List<String> columnNames = getCpColumnNames(extendsTableCp);
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendsTable);
        primaryKeys.remove("fexecuteid");
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        for (String columnName : columnNames
        ) {
            sb.append("a.").append(columnName).append(",");
        }
        for (Map<String, String> field : fieldList
        ) {
            // A mapping entry with key "xyz" and value "abc" yields "b.fxyz as __xyz__abc,", so
            // each mapped column is read from the extension table under an alias that encodes both
            // parts.
            sb.append("b.f").append(field.get("key")).append(" as __").append(field.get("key")).append("__").append(field.get("value")).append(",");
        }
        sb.append("a.").append("fmatchingstatus").append(",");
        sb.append("a.").append("fmsg");
        sb.append(" from ").append(extendsTableCp).append(" a left join ").append(extendsTable).append(" b");
        sb.append(" on a.fimpid = b.").append(primaryKeys.get(0));
        sb.append(" where a.fexecuteid = ").append(executeId);
        sb.append(" and b.fexecuteid = ").append(executeId);
        // The ids are joined verbatim into the in list, so each must already be a valid SQL
        // literal. This is the only builder whose statement ends with a semicolon.
        sb.append(" and a.fidnew in(").append(String.join(",", matIdsOfCurrentBatch)).append(");");
        return sb.toString();
    }


    /**
     * 获取_cp时，除去所有_sum字段和Cp不需要的字段
     *
     * @param extendsTableCp
     */
    private List<String> getCpColumnNames(String extendsTableCp) {
        // Column names come from the inherited getColumnNames(String); this method returns a new
        // filtered list and leaves the source list unchanged.
        List<String> columnNames = getColumnNames(extendsTableCp);
        //去掉_sum字段
        List<String> newColumnNames = new ArrayList<>();
        Set<String> hideSet = getHideSet();
        for (String columnName : columnNames
        ) {
            // For example, "famount_sum" and "fmsg" are dropped, and "famount" is kept.
            if (columnName.endsWith("_sum") || hideSet.contains(columnName)) {
                continue;
            }
            newColumnNames.add(columnName);
        }
        return newColumnNames;
    }

    /**
     * _cp需要隐藏的字段
     */
    private Set<String> getHideSet() {
        // A new set is built on each call, so callers may modify it freely.
        Set<String> hideSet = new HashSet<>();
        hideSet.add("ftraceid");
        hideSet.add("fmsg");
        hideSet.add("fmatchingstatus");
        return hideSet;
    }

    private List<Map<String, String>> getFieldList(Set<String> fieldNumber2Name, Long schemeId) {
        // All bcm_isdimmap records of the scheme are read, and only their id and number are
        // fetched.
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection dimMapping =
                QueryServiceHelper.query("bcm_isdimmap", "id, number", new QFilter[]{schemeQf});
        List<Map<String, String>> fieldList = new ArrayList<>(16);
        Map<String, String> fieldMap = null;
        for (DynamicObject dynamicObject : dimMapping
        ) {
            for (String preKey : fieldNumber2Name
            ) {
                // The record number is lowercased and matched by prefix. The break ensures that
                // each mapping record adds at most one entry, even when several prefixes match.
                String number = dynamicObject.getString("number").toLowerCase();
                if (number.startsWith(preKey)) {
                    fieldMap = new HashMap<>();
                    // The number is split on "-", so "dim1-entity" gives key "entity" and value
                    // "dim1". A number without a hyphen makes index 1 throw
                    // ArrayIndexOutOfBoundsException.
                    fieldMap.put("key", number.split("-")[1].toLowerCase());
                    fieldMap.put("value", number.split("-")[0].toLowerCase());
                    fieldList.add(fieldMap);
                    break;
                }
            }
        }
        return fieldList;
    }


    /**
     * 原始数据表
     *
     * @param tableName
     * @param executeId
     * @param matIdsOfCurrentBatch
     */
    private String getDataSqlStep1(String tableName, Long executeId, Set<String> matIdsOfCurrentBatch) {
        // Step 1 reuses getDataSql with the extension-table column list from getColumnNamesStep1.
        List<String> columnNames = getColumnNamesStep1(executeId, tableName);
        return getDataSql(columnNames, tableName, executeId, matIdsOfCurrentBatch);
    }

    private String getDataSql(List<String> columnNames, String tableName, Long executeId, Set<String> matIdsOfCurrentBatch) {
        String attrStr = String.join(",", columnNames);
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove("fexecuteid");
        // The filtering key is the first key column left after fexecuteid is removed; at least one
        // such column must exist.
        String primaryKey = primaryKeys.get(0);
        // The ids are first passed through the inherited getMatIdsOfCurrentBatchByType with the
        // key column and table, and the set it returns is what gets joined into the in list.
        matIdsOfCurrentBatch = getMatIdsOfCurrentBatchByType(matIdsOfCurrentBatch, primaryKey, tableName);
        String sql = "select " + attrStr + " from " + tableName + " where fexecuteid = " + executeId;
        sql += " and " + primaryKey + " in (" + String.join(",", matIdsOfCurrentBatch) + ")";
        return sql;
    }


    @Override
    public DataSet queryData(String sql, Object[] params, String curStep) {
        // curStep is not used; every step runs on the BCM database route under the "DI" algo key.
        return DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
    }

    @Override
    public List<String> getColumnNames(String curStep, Long executeId, String tableName, Map<String, Object> otherParam) {
        // This uses the same step dispatch as buildDataSql and also returns null for an unknown
        // step.
        if ("step1".equals(curStep)) {
            return getColumnNamesStep1(executeId, tableName);
        } else if ("step2".equals(curStep)) {
            return getColumnNamesStep2(executeId, tableName);
        } else if ("step3".equals(curStep)) {
            return getColumnNamesStep3(executeId, tableName);
        }
        return null;
    }

    /**
     * 获取关联标记表的字段
     *
     * @param executeId 当前执行Id
     * @param tableName 导入表
     */
    private List<String> getColumnNamesStep3(Long executeId, String tableName) {
        List<String> columnNames = getColumnNames(tableName);
        List<String> newColumnNames = new ArrayList<>();
        // fidnew is placed first, and the loop skips it so that it does not appear twice.
        newColumnNames.add("fidnew");
        for (String columnName : columnNames
        ) {
            // For example, [fexecuteid, fidnew, fa, fa_s, fimpid] becomes [fidnew, fexecuteid, fa,
            // fimpid] after this loop, and [fidnew, fa] after the removals below.
            if (columnName.endsWith("_s") || "fidnew".equals(columnName)) {
                continue;
            }
            newColumnNames.add(columnName);
        }
        newColumnNames.remove("fexecuteid");
        newColumnNames.remove("fimpid");
        newColumnNames.remove("ftraceid");
        newColumnNames.remove("fmatchingstatus");
        return newColumnNames;
    }

    private List<String> getColumnNamesStep2(Long executeId, String tableName) {
        
        // The scheme and its mapping are resolved in the same way as in getDataSqlStep2, so the
        // "__key__value" names here match the aliases in that SQL.
        DynamicObject scheme = getScheme(executeId);
        DIExtendDim4SchemeService dss = new DIExtendDim4SchemeService(scheme);
        Set<String> fieldNumber2Name = dss.getFieldNumber2Name_DT_ID().keySet();
        fieldNumber2Name = fieldNumber2Name.stream().map(String::toLowerCase)
                .collect(Collectors.toSet());
        List<Map<String, String>> fieldList = getFieldList(fieldNumber2Name, scheme.getLong("id"));
        List<String> newColumnNames = new ArrayList<>();
        // fmatchingstatus comes first. It is followed by the filtered copy columns, the mapped
        // aliases and fmsg, with fidnew added last.
        newColumnNames.add("fmatchingstatus");
        List<String> columnNames = getCpColumnNames(tableName);
        for (Map<String, String> field : fieldList
        ) {
            columnNames.add("__" + field.get("key") + "__" + field.get("value"));
        }
        columnNames.add("fmsg");
        // Each remove call deletes only the first occurrence of a name, and names that are absent
        // are ignored.
        columnNames.remove("fexecuteid");
        columnNames.remove("fimpid");
        columnNames.remove("folapstatus");
        columnNames.remove("fidnew");
        newColumnNames.addAll(columnNames);
        newColumnNames.add("fidnew");
        return newColumnNames;
    }

    /**
     * 获取原始表字段
     *
     * @param executeId 当前执行Id
     * @param tableName 导入表
     */
    private List<String> getColumnNamesStep1(Long executeId, String tableName) {
        List<String> columnNames = getColumnNames(tableName);
        //动态取字段名
        DynamicObject scheme = getScheme(executeId);
        // The column list is replaced by the first element of the pair returned by
        // getFieldListByDimMapping for this scheme.
        columnNames = getFieldListByDimMapping(columnNames, scheme.getLong("id")).p1;
        // fdatafrom and the table's first key column other than fexecuteid are appended after the
        // mapped columns.
        columnNames.add("fdatafrom");
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove("fexecuteid");
        columnNames.add(primaryKeys.get(0));
        return columnNames;
    }
}
