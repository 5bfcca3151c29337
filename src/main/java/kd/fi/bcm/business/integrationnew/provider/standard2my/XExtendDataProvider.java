/*
 * Loads data for one integration run from the scheme's extension table using hand-built SQL.
 * getSql assembles the column list from the scheme's base entry numbers and filters on the source
 * columns mapped to entity, year, period and currency, plus any extra attribute filters.
 * buildResultSet runs the SQL and turns each row into a map keyed by lower-case names. Column
 * names are resolved against the table's real columns, in plain or "f" prefixed form. getSql must
 * run before buildResultSet, because it stores the single dimension map in the context that
 * buildResultSet reads back.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.enums.ExFilterEnum;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

public class XExtendDataProvider extends AbstractDataProvider{
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendDataProvider.class);
    /**
     * Name of the extension table, read once from the scheme's "extendstable" field in the
     * constructor.
     */
    private String table_number;

    public XExtendDataProvider(IIntegrateContext ctx) {
        super(ctx);
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme","extendstable");
        table_number = schemeDy.getString("extendstable");
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // The list is read by position as organisation, year, period and currency, so it needs at
        // least four entries.
        List<String> inputs = (List<String>) _ctx.getCustomParam("inputs4Serviceflow");
        String sql = getSql(inputs.get(0),inputs.get(1),inputs.get(2),inputs.get(3));
        log.info(String.format("XExtendDataProvider-[%s] sql:%s", _ctx.getSchema().p2,sql));
        return buildResultSet(sql);
    }

    private String getSql(String org, String fy, String period, String currency){
        Map<String, String> singleDimMap = setSingleDimMap();
        Set<String> attrSet = getAttrSet();

        // Only each entry's "number" is used, as a column to select.
        Map<Object, DynamicObject> baseentlist = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist", "number",new QFilter("scheme", "=", _ctx.getSchema().p1).toArray());
        StringBuilder selector = new StringBuilder();
        selector.append(turnTheAttr(attrSet,"fid")).append(", ");
        baseentlist.forEach((k, entry) -> {
            String number = entry.getString("number");
            selector.append(turnTheAttr(attrSet,number));
            // A column found under its plain name is aliased with the "f" prefix, so every base
            // entry column reaches buildResultSet in the same prefixed form.
            if (attrSet.contains(number.toLowerCase())) {
                selector.append(" AS f").append(number);
            }
            selector.append(",");
        });

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(selector.substring(0, selector.length() - 1)).append(" FROM ").append(table_number);
        // All four target dimensions need a single mapping, because turnTheAttr lowers the
        // looked-up source name; each value is quoted with its single quotes doubled.
        sql.append(" WHERE ").append(turnTheAttr(attrSet,singleDimMap.get("Entity"))).append(" = '").append(escapeSqlValue(org)).append("'");
        sql.append(" AND ").append(turnTheAttr(attrSet,singleDimMap.get("Year"))).append(" = '").append(escapeSqlValue(fy)).append("'");
        sql.append(" AND ").append(turnTheAttr(attrSet,singleDimMap.get("Period"))).append(" = '").append(escapeSqlValue(period)).append("'");
        sql.append(" AND ").append(turnTheAttr(attrSet,singleDimMap.get("Currency"))).append(" = '").append(escapeSqlValue(currency)).append("'");

        //Dynamic filter field condition config
        addExAttrFilter(sql, (Map<Long, Map<String, Object>>) _ctx.getCustomParam("exAttrMap"), attrSet);

        sql.append(";");

        return sql.toString();
    }

    /**
     * Doubles single quotes so the value stays inside its SQL string literal.
     */
    private String escapeSqlValue(String value) {
        // For example O'Neil becomes O''Neil; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Renders the value as a plain numeric SQL literal.
     */
    private String toNumericLiteral(String value) {
        // Parsing through BigDecimal lets only a number reach the SQL, e.g. " 12.50 " gives 12.50
        // and "1E+3" gives 1000; non-numeric text throws NumberFormatException.
        return value == null ? null : new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Returns the attribute as is when the table has such a column (case-insensitive),
     * otherwise the attribute with the "f" prefix.
     */
    private String turnTheAttr(Set<String> attrSet, String attr) {
        // attrSet holds lower-case column names, so matching ignores case while the returned name
        // keeps the caller's case. For example, with columns fentity and account, "Entity" gives
        // "fEntity" and "Account" stays "Account".
        if(attrSet.contains(attr.toLowerCase())){
            return attr;
        }
        return "f" + attr;
    }

    private Set<String> getAttrSet() {
        // Names are lowered so turnTheAttr and the filter check can compare without regard to
        // case.
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, table_number);
        Set<String> attrSet = new HashSet<>();
        columnNames.forEach((e) -> {
            attrSet.add(e.toLowerCase());
        });
        return attrSet;
    }

    /**
     * Builds the map of target dimension number to source dimension number for single mappings
     * and stores it in the context.
     */
    private Map<String, String> setSingleDimMap() {
        // tagatr = srcAttr
        Map<String, String> singleDimMap = new HashMap<>(16);
        QFilter schemeQf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        QFilter mappedtypeQf = new QFilter("mappedtype", "=", "1");
        // Only mappings of type "1" for this scheme are loaded. Each one adds its first target
        // entry's dimension number as the key and its first source entry's dimension number as the
        // value, and a later mapping with the same target number overwrites an earlier one.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", String.join(",", EntityMetadataCache.getDataEntityType("bcm_isdimmap").getAllFields().keySet()), new QFilter[]{schemeQf, mappedtypeQf});

        for (DynamicObject obj : load) {
            singleDimMap.put(
                    obj.getDynamicObjectCollection("isdimmaptargentry").get(0).getDynamicObject("tagdimension").getString("number"),
                    obj.getDynamicObjectCollection("isdimmapsrcentry").get(0).getDynamicObject("srcdimension").getString("number")
            );
        }
        _ctx.putCustomParam("singleDimMap", singleDimMap);
        return singleDimMap;
    }

    /**
     * Each configured filter names a column that must exist in the table, in plain or "f" prefixed
     * form, or the load stops. The condition code then picks the SQL operator, with values escaped
     * or parsed as numbers, and an unrecognised code adds no condition. A null map means no extra
     * filters.
     */
    private void addExAttrFilter(StringBuilder sql, Map<Long, Map<String, Object>> customParam, Set<String> attrSet) {
        if(customParam==null){
            return;
        }
        for(Map<String,Object> map : customParam.values()) {
            String datafiltercondition = (String)map.get("datafiltercondition");
            String filtervalue = (String)map.get("filtervalue");
            String filternumber = (String)map.get("filternumber");
            // Lowered before resolution so the existence check against the lower-case attrSet can
            // match; a missing number resolves to "f" and is rejected unless the table has such a
            // column.
            filternumber = filternumber == null ? "" : filternumber.toLowerCase();
            filternumber = turnTheAttr(attrSet,filternumber);
            if (!attrSet.contains(filternumber)) {
                throw new KDBizException(String.format("Column %s does not exist in table %s.", filternumber, table_number));
            }
            if(ExFilterEnum.CONTAIN.getCode().equals(datafiltercondition)){
                // CONTAIN wraps the value in % on both sides, while STARTWITH and ENDWITH put % on
                // one side only.
                sql.append(" AND ").append(filternumber).append(" like '%").append(escapeSqlValue(filtervalue)).append("%'");
            }
            else if(ExFilterEnum.NOT_CONTAIN.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" not like '%").append(escapeSqlValue(filtervalue)).append("%'");
            }
            else if(ExFilterEnum.EQUAL.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" = '").append(escapeSqlValue(filtervalue)).append("'");
            }
            else if(ExFilterEnum.NOT_EQUAL.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" <> '").append(escapeSqlValue(filtervalue)).append("'");
            }
            else if(ExFilterEnum.STARTWITH.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" like '").append(escapeSqlValue(filtervalue)).append("%'");
            }
            else if(ExFilterEnum.ENDWITH.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" like '%").append(escapeSqlValue(filtervalue)).append("'");
            }
            else if(ExFilterEnum.NULL.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" is null");
            }
            else if(ExFilterEnum.NOT_NULL.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" is not null");
            }
            else if(ExFilterEnum.GREATER_THAN.getCode().equals(datafiltercondition)){
                // Greater and less than compare against an unquoted number, so the column is
                // compared numerically.
                sql.append(" AND ").append(filternumber).append(" > ").append(toNumericLiteral(filtervalue));
            }
            else if(ExFilterEnum.LESS_THAN.getCode().equals(datafiltercondition)){
                sql.append(" AND ").append(filternumber).append(" < ").append(toNumericLiteral(filtervalue));
            }
        }

    }

    /**
     * Runs the SQL on the DBROUTE database route and copies every row into memory right away; the
     * try block closes the DataSet even on failure. Null or empty values are left out of the row.
     */
    private StdMdDataSet buildResultSet(String sql){
        StringBuilder sb = new StringBuilder(16);

        Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");

        sb.append("singleDimMap is:");
        sb.append(JSONObject.toJSONString(singleDimMap));
        singleDimMap = MapToLow(singleDimMap);
        sb.append("singleDimMapLow is:");
        sb.append(JSONObject.toJSONString(singleDimMap));

        StdMdDataSet rowSet = new StdMdDataSet();
        sb.append("field is:");
        // 统一处理大小写问题
        try (DataSet dataSet = DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql)){
            int i = 0;
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                StdMdRow mdRow = new StdMdRow();
                for (Field field : dataSet.getRowMeta().getFields()) {
                    String name = field.getName();
                    // Field names are collected only from the first row and logged only in debug
                    // mode.
                    if (i == 0) {
                        sb.append(name).append(",");
                    }
                    Object v = row.get(name);
                    if (v == null || StringUtils.isEmpty(v.toString())) {
                        continue;
                    }
                    String nameLower = name.toLowerCase();
                    // A column whose lower-case name equals a mapped source dimension keeps that
                    // name; every other column loses its first character, which strips the "f"
                    // prefix. For example FACCOUNT becomes account and fid becomes id, while a
                    // source column entity stays entity.
                    mdRow.put(singleDimMap.values().contains(nameLower) ? nameLower : nameLower.substring(1), v);
                }
                i++;
                rowSet.addRow(mdRow);
            }
        }
        if (DebugServiceHelper.isDebugModel()) {
            log.info(sb.toString());
        }
        log.info(String.format("XExtendDataProvider-[%s] loadData size:%s", _ctx.getSchema().p2,rowSet.getSize()));
        return rowSet;
    }

    /**
     * Lowercases keys and values so they match the lower-case column names; a null value stays
     * null.
     */
    private Map<String, String> MapToLow(Map<String, String> singleDimMap) {
        Map<String, String> res = new HashMap<>(16);
        for (Map.Entry<String, String> map : singleDimMap.entrySet()) {
            res.put(map.getKey().toLowerCase(), map.getValue() == null ? null : map.getValue().toLowerCase());
        }
        return res;
    }
}
