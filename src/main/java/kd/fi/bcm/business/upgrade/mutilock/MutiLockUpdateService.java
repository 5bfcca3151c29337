/*
 * Splits old data-lock plans into one plan per submit stage and then points existing lock scopes
 * at the new plans. upgrade hands all model ids to updateByModelId, which runs upgradeOldPlan and
 * then upgradeOldLockScope under a distributed lock and inside one transaction. upgradeOldPlan
 * returns, for each model, a table from (old plan id, submit stage id) to new plan id, and
 * upgradeOldLockScope uses it to rewrite t_bcm_lockscope. The order matters: the lock-scope rows
 * can only be matched to the new plans after the mapping exists.
 */
package kd.fi.bcm.business.upgrade.mutilock;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.DynUtils;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class MutiLockUpdateService extends BcmUpgradeService {
	public static final String taskId = "cm_update_mutilock";


	@Override
	public Map<String, Object> upgrade() {
		List<Pair<Long, String>> modelList = queryBcmModel();
		Set<Long> modelIds = modelList.stream().map(p -> p.p1).collect(Collectors.toSet());
		updateByModelId(modelIds);
		return success();
	}

	public void updateByModelId(Set<Long> modelIds) {
		PlatUtil.tryDLock("updateByModelId", "updateByModelId", true, 300000, dc -> {
			PlatUtil.executeWithTX(txHandle ->{
				Map<Long, Table<Long, Long, Long>> mappingTable = upgradeOldPlan(modelIds);
				upgradeOldLockScope(mappingTable);
			});
		});
	}





	public void upgradeOldLockScope(Map<Long, Table<Long, Long, Long>> mappingTable) {
		PlatUtil.executeWithTX(txHandle ->{
			mappingTable.forEach((modelId, table) -> {
				// The model's lock dimension id is cached per thread under "getLockDim_<modelId>";
				// models without a lock dimension are left untouched.
				Dimension dim = SchemeContext.getInstanceThreadCahce(modelId).getDimensionById((Long)ThreadCache.get("getLockDim_" + modelId, () -> DataLockHelper.getLockDim(modelId)));
				if (dim != null) {

					// This runs before the fschemeid rewrite below because it matches rows by the
					// old plan ids. It copies flockdim into the column mapped to the lock
					// dimension, for example fdim3 when the mapped field is "dim3".
					List<Long> rowKeys = new ArrayList<>(table.rowKeySet());
					if (!rowKeys.isEmpty()) {
						String placeholders = String.join(",", Collections.nCopies(rowKeys.size(), "?"));
						String sql = String.format("UPDATE t_bcm_lockscope SET %s = flockdim  WHERE fmodelid = ? AND fschemeid IN (%s)",
								("f" + dim.getFieldmapped()), placeholders);
						Object[] params = new Object[rowKeys.size() + 1];
						params[0] = modelId;
						for (int i = 0; i < rowKeys.size(); i++) {
							params[i + 1] = rowKeys.get(i);
						}
						DB.execute(BCMConstant.DBROUTE, sql, params);
					}

					// Each cell moves only the scopes of one old plan and one stage to its new
					// plan, so one old plan's scopes can end up spread over several new plans.
					List<Object[]> paramsList = new ArrayList<>(10);
					for (Table.Cell<Long, Long, Long> cell : table.cellSet()) {
						paramsList.add(new Object[]{cell.getValue(), cell.getRowKey(), cell.getColumnKey()});
					}
					if (!paramsList.isEmpty()) {
						DB.executeBatch(
								BCMConstant.DBROUTE,
								"UPDATE t_bcm_lockscope SET fschemeid = ? WHERE fschemeid = ? AND fstageid = ?",
								paramsList
						);
					}
				}
			});
		});
	}

	/**
	 * 1. 新的子计划创建，并标记已迁移
	 * 2. 新子计划 阶段独立
	 * @param modelIds
	 */
	private Map<Long, Table<Long, Long, Long>> upgradeOldPlan(Set<Long> modelIds){
		// Only plans with stage 0 and isupdated '0' are picked up, so plans that were already
		// split are not split again on a rerun.
		List<DynamicObject> newPlans = new ArrayList<>(16);
		List<DynamicObject> newPlanSettings = new ArrayList<>(16);
		QFBuilder qfBuilder = new QFBuilder("stage", "=", 0L);
		qfBuilder.add("model", "in", modelIds);
		qfBuilder.add("isupdated", "=", "0");
		Object[] pksLock = QueryServiceHelper.queryPrimaryKeys("bcm_datalockplanentity", qfBuilder.toArray(), null, -1).toArray();
		DynamicObject[] dyns = BusinessDataServiceHelper.load(
				pksLock,
				BusinessDataServiceHelper.newDynamicObject("bcm_datalockplanentity").getDynamicObjectType());
		QFilter filters = new QFilter("plan", "in", Arrays.stream(dyns).map(m -> m.get("id")).toArray());
		// Old settings are grouped by plan id and submit stage id into sets of member numbers, so
		// repeated numbers collapse into one.
		Table<Long, Long, Set<String>> oldSettingTable = HashBasedTable.create();
		QueryServiceHelper.query("bcm_datalocksettingentity",
						String.join(",", "plan", "submitstage", "number"), filters.toArray())
				.forEach(row -> {
					long rowPlanId = row.getLong("plan");
					long submitstageId = row.getLong("submitstage");
					Set<String> numbers = oldSettingTable.get(rowPlanId, submitstageId);
					if (numbers == null) {
						numbers = Sets.newHashSet();
						oldSettingTable.put(rowPlanId, submitstageId, numbers);
					}
					numbers.add(row.getString("number"));

				});

		// 新旧子计划 id 关系
		Map<Long, Table<Long, Long, Long>> resultMap = new HashMap<>(modelIds.size());
		for (DynamicObject plan : dyns) {
			long planId = plan.getLong("id");
			long modelId = plan.getLong("model.id");

			// The table is created before the dimension check, so a model without a lock dimension
			// still gets an empty entry, which upgradeOldLockScope then skips.
			Table<Long, Long, Long> mappingTable = resultMap.computeIfAbsent(modelId, k -> HashBasedTable.create());

			Dimension dim = SchemeContext.getInstanceThreadCahce(modelId).getDimensionById((Long)ThreadCache.get("getLockDim_" + modelId, () -> DataLockHelper.getLockDim(modelId)));
			if (dim == null) {
				continue;
			}
			// One new plan is made for each distinct submit stage in the old plan's settings; a
			// plan with no settings gets no new plan but is still marked as updated below.
			oldSettingTable.row(planId).forEach((submitstageId, numbers) -> {
				long newPlanId = GlobalIdUtil.genGlobalLongId();
				DynamicObject stagePlan = DynUtils.copyDynamicObject(plan, true);
				stagePlan.set("id", newPlanId);

				String newNumber = plan.getString("number") + "_" + GlobalIdUtil.genStringId();
				// The copied number is cut to 50 characters; a 45-character number plus "_" plus a
				// generated id keeps only its first 50 characters.
				stagePlan.set("number", newNumber.length() > 50 ? newNumber.substring(0, 50) : newNumber);

				DynamicObject stageDyn = BusinessDataServiceHelper.newDynamicObject("bcm_datalockscene");
				stageDyn.set("id", submitstageId);
				stagePlan.set("stage", stageDyn);

				// Two settings with the same members are built for each new plan, one with
				// issubmit true and one with false.
				if (!CollectionUtil.isEmpty(numbers)) {
					newPlanSettings.add(buildPlanSetting(modelId, newPlanId, dim, numbers, true));
					newPlanSettings.add(buildPlanSetting(modelId, newPlanId, dim, numbers, false));
				}

				mappingTable.put(planId, submitstageId, stagePlan.getLong("id"));

				newPlans.add(stagePlan);
			});
		}


		PlatUtil.executeWithTX(txHandle -> {
			// 标记子计划改造完成
			if (dyns.length > 0) {
				String placeholders = String.join(",", Collections.nCopies(dyns.length, "?"));
				String sql = String.format("UPDATE t_bcm_datalockplan SET fisupdated = '1' WHERE fid IN (%s)", placeholders);
				Object[] params = Arrays.stream(dyns).map(m -> m.get("id")).toArray(Object[]::new);
				DB.execute(BCMConstant.DBROUTE, sql, params);
			}
			SaveServiceHelper.save(newPlans.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(newPlanSettings.toArray(new DynamicObject[0]));
		});
		return resultMap;
	}

	/**
	 * Each member number is resolved in the lock dimension of the model; numbers not found are
	 * skipped, so a setting can end up with an empty member scope. Every member that is found is
	 * added with dseq 0 and range VALUE_10.
	 */
	private DynamicObject buildPlanSetting(long modelId, long newPlanId, Dimension dim, Set<String> numbers, boolean isSubmit) {
		DynamicObject planSetting = BusinessDataServiceHelper.newDynamicObject("bcm_datalocksetting_new");
		planSetting.set("model", modelId);
		planSetting.set("plan", newPlanId);
		planSetting.set("dseq", 0);
		planSetting.set("issubmit", isSubmit);
		for (String number : numbers) {
			IDNumberTreeNode memNode = BcmThreadCache.findMemberByNum(
					MemberReader.findModelNumberById(modelId),
					dim.getNumber(), number
			);
			if (memNode == IDNumberTreeNode.NotFoundTreeNode){
				continue;
			}
			DynamicObject addNew = planSetting.getDynamicObjectCollection("memscope").addNew();
			addNew.set("dimension", dim.getId());
			addNew.set("member", memNode.getId());
			addNew.set("scope", RangeEnum.VALUE_10.getValue());
		}
		return planSetting;
	}


}
