/*
 * Reads one execution's staged rows back out of the scheme's import table for the integration run.
 * The constructor resolves the import table for the scheme, year and period. It takes the
 * execution id, single metric and text field from the context's custom parameters, and publishes
 * the first primary key other than fexecuteid, without its leading character, as "primaryKey".
 * Both loaders build the same SELECT for that execution id. doLoadData copies each row into a
 * StdMdRow, while doLoadDataSet returns the raw DataSet.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIDataProvider extends AbstractDIDataProvider {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIDataProvider.class);

    private String table_number;
    private String singleMetric;
    private String textMetric;

    private Long executeId;

    public DIDataProvider(DIIIntegrateContext ctx) {
        super(ctx);
        //初始化导入表、执行id、取数字段
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2, _ctx.getPeriod().p2);
        // A false flag means no import table exists for this scheme and period, and construction
        // fails with a business exception.
        if (levelTable.p1) {
            table_number = levelTable.p2.p1;
            executeId = (Long) _ctx.getCustomParam("executeId");
            log.info("DIDataProvider--table_number:" + table_number);
            singleMetric = (String) _ctx.getCustomParam("singlemetric");
            textMetric = (String) _ctx.getCustomParam("textfield");
            List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
            primaryKeys.remove("fexecuteid");
            // Assumes at least one primary key remains once fexecuteid is removed; the name is
            // stored without its first character.
            _ctx.putCustomParam("primaryKey", primaryKeys.get(0).substring(1));
        } else {
            throw new KDBizException(ResManager.loadKDString("不存在导入表","DIDataProvider_0","fi-bcm-business"));
        }

    }


    @Override
    protected IDataSet<IRow> doLoadData() {
        String sql = getSql();

        return buildResultSet(sql);

    }

    private String getSql() {
        // 确认取数字段，单值 + 度量
        Set<String> needSelects = new HashSet<>(16);
        // 源维度字段
        Set<String> srcFields = _ctx.getAllSrcDim();
        // The pseudo-dimension "$metric$" is dropped because it is not a column of the import
        // table.
        srcFields.remove("$metric$");
        needSelects.addAll(srcFields);
        // 单值字段
        needSelects.add(singleMetric);
        // 度量字段
        needSelects.addAll(_ctx.getMetrics());
        // 文本指标
        if (StringUtils.isNotEmpty(textMetric)) {
            needSelects.add(textMetric);
        }
        StringBuilder selector = new StringBuilder();
        needSelects.forEach(s -> {
            // Each name is lower-cased and prefixed with "f" to form the column name. The HashSet
            // removes duplicates but leaves column order unspecified.
            selector.append("f").append(s.toLowerCase()).append(",");
        });
        //主键
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
        primaryKeys.remove("fexecuteid");
        // Re-read on every query, so "primaryKey" reflects the table's current keys.
        _ctx.putCustomParam("primaryKey", primaryKeys.get(0).substring(1));
        selector.append(primaryKeys.get(0));
        // 从中间导入表取数
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(selector).append(" FROM ").append(table_number);
        // executeId is concatenated into the SQL, which limits the read to the rows this run
        // inserted.
        sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId);
        sql.append(";");
        return sql.toString();
    }

    private StdMdDataSet buildResultSet(String sql) {
        StdMdDataSet rowSet = new StdMdDataSet();
        try (DataSet dataSet = DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                StdMdRow mdRow = new StdMdRow();
                for (Field field : dataSet.getRowMeta()
                        .getFields()) {
                    Object v = row.get(field.getName());
                    // Null and empty values are not put into the row, and each key loses its
                    // leading "f", so fname becomes name.
                    if (v != null && StringUtils.isNotEmpty(v.toString())) {
                        mdRow.put(field.getName()
                                .substring(1), v);
                    }
                }
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;


    }

    @Override
    protected DataSet doLoadDataSet() {
        String sql = getSql();
        return DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql);
    }
}
