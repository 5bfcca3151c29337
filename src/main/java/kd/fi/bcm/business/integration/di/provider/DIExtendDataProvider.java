/*
 * Supplies integration data for one execute id from the import table that the context's scheme,
 * year and period resolve to. The constructor resolves that table, throws when no import table
 * exists, and stores the table's first primary key column other than fexecuteid in the context as
 * primaryKey. Both load methods run the same generated SELECT over the source-dimension columns
 * plus that key. doLoadData copies each row into a StdMdRow keyed by column names without their f
 * prefix, and doLoadDataSet returns the database result set unchanged.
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

public class DIExtendDataProvider extends AbstractDIDataProvider {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIExtendDataProvider.class);
	private String table_number;
	private Long executeId;

	public DIExtendDataProvider(DIIIntegrateContext ctx) {
		super(ctx);

		Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2,
				_ctx.getPeriod().p2);
		if (levelTable.p1) {
			table_number = levelTable.p2.p1;
			executeId = (Long) _ctx.getCustomParam("executeId");

			// At least one primary key column besides fexecuteid must exist, or get(0) throws.
			// substring(1) strips the f prefix, so fid is stored as id.
			List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
			primaryKeys.remove("fexecuteid");
			_ctx.putCustomParam("primaryKey", primaryKeys.get(0).substring(1));
			log.info("DIExtendDataProvider--table_number:" + table_number);
		} else {
			throw new KDBizException(ResManager.loadKDString("不存在导入表", "DIDataProvider_0", "fi-bcm-business"));
		}
	}

	@Override
	protected IDataSet<IRow> doLoadData() {
		String sql = getSql();

		return buildResultSet(sql);
	}

	private String getSql() {
		Set<String> needSelects = new HashSet<>(16);
		// $metric$不存在对接方案的实体及分录，取值map中的数据源维度字段名称编辑后在查询数据库时会导致字段不存在错误
		Set<String> srcFields = _ctx.getAllSrcDim();
		// $metric$ is removed before the column list is built. The remaining dimensions are
		// lowercased and prefixed with f.
		srcFields.remove("$metric$");
		needSelects.addAll(srcFields);
		
		
		StringBuilder selector = new StringBuilder();
		needSelects.forEach(s -> selector.append("f").append(s.toLowerCase()).append(","));

		List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
		primaryKeys.remove("fexecuteid");
		_ctx.putCustomParam("primaryKey", primaryKeys.get(0).substring(1));
		
		// The key column is appended last and without a trailing comma. For example, dimensions
		// {Account} with key fid on a table t and execute id 5 give SELECT faccount,fid FROM t
		// WHERE fexecuteid = 5;. The order of the dimension columns follows HashSet iteration.
		selector.append(primaryKeys.get(0));

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(selector).append(" FROM ").append(table_number);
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
				for (Field field : dataSet.getRowMeta().getFields()) {
					Object v = row.get(field.getName());
					// Null and empty values are left out of the row rather than stored. Keys lose
					// their first character so they match the dimension names.
					if (v != null && StringUtils.isNotEmpty(v.toString())) {
						mdRow.put(field.getName().substring(1), v);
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
