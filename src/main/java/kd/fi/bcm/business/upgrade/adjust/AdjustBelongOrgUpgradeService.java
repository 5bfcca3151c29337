/*
 * Rebuilds the belonging-organization rows in t_bcm_adbelongorglist from the t_bcm_rptadjust
 * headers, either for every model or for the given model ids. Each header takes one of three
 * paths. A relation-process header copies its own fbelongorg into a single list row. Linkage and
 * entry-by-entry headers are passed to upgradeRelaProcessHead, which gets their organizations from
 * the t_bcm_rptadjustdata detail rows and writes one of them back onto the header. The deletes,
 * the header scan and both deferred passes all run inside the callback given to
 * PlatUtil.executeWithTX.
 */
package kd.fi.bcm.business.upgrade.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/**
 * 旧调整数据升级处理
 */
public class AdjustBelongOrgUpgradeService extends BcmUpgradeService {

	/**
	 * Parameter order is the header id, then a newly generated global id for the list row, then
	 * the organization id.
	 */
	private static final String insertSql = "INSERT INTO t_bcm_adbelongorglist(FID,FENTRYID,FBELONGORGID) VALUES (?,?,?); ";

	@Override
	public Map<String, Object> upgrade() {
		// A null model list means a full run over every adjustment header.
		upgradeBelongOrgByModel(null);
		return success();
	}

	public void upgradeBelongOrgByModel(List<Long> modelList) {
		List<Long> singleSourceParams = new ArrayList<>(16);
		List<Long> singleLinkParams = new ArrayList<>(16);
		List<Object[]> obParams = new ArrayList<>(16);
		PlatUtil.executeWithTX(tx -> {
			String queryHeadSql;
			// With null, the whole list table is cleared before rebuilding. An empty list returns
			// at once, with nothing deleted or written. Otherwise the model ids are deduplicated
			// and joined into the IN clause, so [5, 5, 8] becomes "5,8".
			if(modelList == null){
				DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_adbelongorglist");
				queryHeadSql = "select fid id,fprocess process,fbelongorg belongorg,fentrysource entrysource from t_bcm_rptadjust";
			}else{
				String[] succids;
				if (modelList.isEmpty()) {
					return;
				}else {
					succids = modelList.stream().map(Object::toString)
							.distinct().toArray(String[]::new);
				}

				DB.execute(BCMConstant.DBROUTE,"delete from t_bcm_adbelongorglist "
						+ String.format("where fid in (select fid from t_bcm_rptadjust where fmodelid in (%s))",
						String.join(",", succids)));
				queryHeadSql =  "select fid id,fprocess process,fbelongorg belongorg,fentrysource entrysource from t_bcm_rptadjust "
						+ String.format(" where fmodelid in (%s)", String.join(",", succids));
			}
			// 先升级调整表头上的归属组织
			try (DataSet ds = DB.queryDataSet("queryHeadSql", BCMConstant.DBROUTE, queryHeadSql)) {
				ds.forEach(r -> {
					//特殊流程
					if (OrgRelaProcessMembPool.isRelaProcess(r.getString("process"))) {
						Object[] param = new Object[3];
						param[0] = r.getLong("id");
						param[1] = GlobalIdUtil.genGlobalLongId();
						param[2] = r.getLong("belongorg");
						obParams.add(param);
						// This call uses flag false after each added row; the call with flag true
						// after the scan receives the same obParams list.
						AdjustOperationHelper.executeDBBatch(AdjustBelongOrgUpgradeService.insertSql, obParams, 50000, false);
					} else if (ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(r.getString("entrysource"))
							|| ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(r.getString("entrysource"))) {
						//联动的
                        singleLinkParams.add(r.getLong("id"));
					} else {
						//逐户录入
                        singleSourceParams.add(r.getLong("id"));
					}
				});
			}
			AdjustOperationHelper.executeDBBatch(insertSql, obParams, 50000, true);

			// Entry-by-entry headers are matched to detail rows whose fentrysource is outside
			// '2','4','6', and linkage headers to rows inside that set.
			this.upgradeRelaProcessHead(singleSourceParams, false);
			this.upgradeRelaProcessHead(singleLinkParams, true);
		});
	}

	/**
	 * Works through the ids in chunks of 50000. For each chunk it queries distinct (adjustment,
	 * organization) pairs, inserts one list row per pair, and sets the header's fbelongorg and
	 * fentity to the first organization seen for that adjustment. Example: if adjustment 10 has
	 * detail rows for orgs 7 and 9, two list rows are written and the header gets whichever of 7
	 * or 9 the query returns first.
	 */
	private void upgradeRelaProcessHead(List<Long> singleParams, boolean isLinkHead) {
		// Null or empty input skips the extra transaction.
		if (CollectionUtil.isEmpty(singleParams))
			return;

		PlatUtil.executeWithTX(txHandle -> {
			List<Object[]> obParams = new ArrayList<>(16);
			Map<Long, Long> pk2MainOrgMap = new HashMap<>(singleParams.size());
			BatchProcessHelper.batchConsume(singleParams, 50000, childParamList -> {
				String queryEntrySql = String.format("select distinct fadjustid,forgid from t_bcm_rptadjustdata  where fadjustid in (%s) and  " + (isLinkHead ?  " fentrysource in ('2','4','6')" : " fentrysource not in ('2','4','6')"),
						String.join(",", childParamList.stream().map(Object::toString).distinct().toArray(String[]::new)));
				try (DataSet ds = DB.queryDataSet("queryEntrySql", BCMConstant.DBROUTE, queryEntrySql)) {
					ds.forEach(r -> {
						long adjustId = r.getLong("fadjustid");
						long orgId = r.getLong("forgid");

						Object[] param = new Object[3];
						param[0] = adjustId;
						param[1] = GlobalIdUtil.genGlobalLongId();
						param[2] = orgId;
						obParams.add(param);
						AdjustOperationHelper.executeDBBatch(AdjustBelongOrgUpgradeService.insertSql, obParams, 50000, false);

						// computeIfAbsent keeps the first organization per adjustment, so later
						// pairs for the same id don't replace it.
						pk2MainOrgMap.computeIfAbsent(r.getLong("fadjustid"), aLong -> orgId);
					});
				}
				AdjustOperationHelper.executeDBBatch(insertSql, obParams, 50000, true);

				//<fadjustid,forgid>
				//回填表头上的 归属组织
				String updateHeadSql = "UPDATE t_bcm_rptadjust SET fbelongorg = ?,fentity = ? WHERE FID = ?; ";
				List<Object[]> updateParams = new ArrayList<>(16);
				pk2MainOrgMap.forEach((adjustId, orgId) -> {
					Object[] childParam = new Object[3];
					childParam[0] = orgId;
					childParam[1] = orgId;
					childParam[2] = adjustId;

					updateParams.add(childParam);
					AdjustOperationHelper.executeDBBatch(updateHeadSql, updateParams, 50000, false);
				});
				AdjustOperationHelper.executeDBBatch(updateHeadSql, updateParams, 50000, true);

				// Cleared after each chunk so that the next chunk's header updates cover only its
				// own adjustments.
				pk2MainOrgMap.clear();
			});
		});


	}
}
