/*
 * Deletes automatically generated adjustment data in two ways: as a whole operation through
 * AdjustClearOperation, or by entry group inside one transaction. The grouped path widens the
 * requested groups to linked source adjustments. It then sorts each matching entry into "send
 * back" (audited header) or "delete", and records each one in the trace log. Headers with no entry
 * outside the requested groups are removed, and surviving headers are stamped by a direct SQL
 * update. getEntryFieldStr and packAuditLogStr share a contract: each dimension column is aliased
 * by the dimension number, so the log text can read it back by that name.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustClearServiceHelper {
	
	/**
	 * Shared logger for this helper, created once per class.
	 */
	public static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustClearServiceHelper.class);

    /**
     * 调整状态清理
     * 
     * @param orginSign
     * @param modelId
     * @param scene
     * @param year
     * @param period
     * @param pkIds
     * @return
     */
    public static OperationResult batchDeleteAutoAdjust(String orginSign, long modelId, long scene, long year, long period, List<Long> pkIds) {
    	// All clearing logic lives in the operation; this method only marks it as
    	// auto-elimination, passes the origin sign, runs it and hands back its result.
    	AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
    	clearOperation.setAutoElim(true);
    	clearOperation.setOriginalSign(orginSign);
    	clearOperation.excute();
        return clearOperation.getOperationResult();
    }
    
	/**
	 * 分录行之后 还是无法判断是哪个分组之间
	 * 
	 * @param orginSign
	 *                      标记分录之什么之后进行清除处理
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param idGroup
	 */
	public static void batchDeleteAutoAdjustGroup(String orginSign, long modelId, long scene, long year, long period, HashMultimap<Long, String> idGroup) {
		// Every query, delete and update below runs in one transaction, so a failure part way
		// rolls back the deletions already made.
		PlatUtil.executeWithTX(tx -> {
			AdjustCheckContext ctx = new AdjustCheckContext(modelId, scene, year, period);
			ctx.getTraceLog().setDimKeys(Arrays.asList(ctx.getDimKeys()));
			ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.DELETEOPERATION);
			// The origin sign is put into the trace log's source key so the log shows which caller
			// triggered the clearing.
			ctx.getTraceLog().setSpecialSourceKey(
					String.format(ResManager.loadKDString("%s的分录清除操作", "AdjustClearServiceHelper_1", "fi-bcm-business", new Object[0]),
							orginSign));

			// The key set is read into the filter before the loop below adds keys, so only the
			// requested adjustments are checked for a link source.
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,linkagelinksource",
					new QFBuilder("id", "in", idGroup.keySet()).toArray(), null)) {
				// A null or zero linkagelinksource means no link; otherwise the same group numbers
				// are also cleared on the linked adjustment. Example: {10 -> {"1"}}, where 10
				// links to 20, becomes {10 -> {"1"}, 20 -> {"1"}}.
				ds.forEachRemaining(row -> {
					// 设置 联动调整的删除
					if (row.getLong("linkagelinksource") != null && !(0 == (row.getLong("linkagelinksource"))))
						idGroup.putAll(row.getLong("linkagelinksource"), idGroup.get(row.getLong("id")));
				});
			}

			Set<Long> toBackDetailSet = new HashSet<>(16);
			Set<Long> toDelDetailSet = new HashSet<>(16);
			Set<Long> toKeepAdjustHeadSet = new HashSet<>(16);
			// This query uses the widened key set, so entries of linked adjustments are processed
			// too.
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjustdata", getEntryFieldStr(ctx.getSctx()),
					new QFBuilder("adjust", "in", idGroup.keySet()).toArray(), null)) {
				ds.forEachRemaining(row -> {
					Set<String> grpSet = idGroup.get(row.getLong("adjust.id"));
					// Only entries whose groupnum is among the requested groups for their own
					// header are touched; any other entry keeps its header alive.
					if (grpSet.contains(row.getString("groupnum"))) {
						// Entries under an audited header are sent back through
						// doBackToMddByDetailIds instead of being deleted here.
						if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("adjust.status"))) {
							toBackDetailSet.add(row.getLong("id"));
						} else {
							toDelDetailSet.add(row.getLong("id"));
						}
						packAuditLogStr(ctx, row);
					} else {
						toKeepAdjustHeadSet.add(row.getLong("adjust.id"));
					}
				});
			}

			if (!toBackDetailSet.isEmpty()) {
				// The trailing null is passed through unchanged to AdjustCheckServiceHelper.
				AdjustCheckServiceHelper.doBackToMddByDetailIds(modelId, scene, year, period, toBackDetailSet, null);
			}

			// Mapping rows are removed before the entries they point to, inside the same
			// transaction.
			if (!toDelDetailSet.isEmpty()) {
				// 分录的联动映射
				BusinessDataWriter.delete("bcm_linkadjust_mapping", new QFilter[] { new QFilter("elimentry", "in", toDelDetailSet) });
				// 分录
				BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(), toDelDetailSet.toArray());
			}

			// 无分录行的主表其实也需要删除
			Set<Long> needDeleteAdjustIds = idGroup.keySet().stream().filter(id -> !(toKeepAdjustHeadSet.contains(id))).collect(Collectors.toSet());
			if (!needDeleteAdjustIds.isEmpty()) {
				BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType(),
						needDeleteAdjustIds.toArray());
			}
			
			// Only headers that still hold other groups get their modifier and time fields
			// refreshed.
			updateAdjustTimeMsg(toKeepAdjustHeadSet);
			// orginSign must be non-null here; calls marked "CheckService.doSave" do not publish
			// the trace log from this method.
			if (!orginSign.equals("CheckService.doSave")) {
				ctx.getTraceLog().publish();
			}
				
		});

	}

	/**
	 * Builds one trace-log tag per cleared entry, with the dimension members joined by "|" in the
	 * scheme's dimension order, for example "E1|A1|C1". The amount is supplied lazily through a
	 * supplier.
	 */
	private static void packAuditLogStr(AdjustCheckContext ctx, Row row) {
		StringJoiner sb = new StringJoiner("|");
		for (Dimension dim : ctx.getSctx().getDimensions()) {
			// The row has a column for each dimension number because getEntryFieldStr aliases
			// every dimension that way.
			sb.add(row.getString(dim.getNumber()));
		}
		ctx.getTraceLog().addTag(
				String.format(ResManager.loadKDString("分录编码%1$s分组号%2$s序号%3$s：%4$s", "AdjustClearServiceHelper_2", "fi-bcm-business", new Object[0]),
						row.getString("adjust.number"), row.getString("groupnum"), row.getString("dseq"), sb),
				() -> row.getBigDecimal("summoney"));
	}
	
	/**
	 * 更新调整单 时间信息
	 * @param keySet
	 */
	public static void updateAdjustTimeMsg(Set<Long> keySet) {
		// With null or empty input no SQL is run.
		if (CollectionUtil.isEmpty(keySet)) {
			return;
		}
		String[] succids = keySet.stream().map(Object::toString).distinct().toArray(String[]::new);

		SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
		df.applyPattern("yyyy-MM-dd HH:mm:ss");
		// Formats the current server time as a JDBC timestamp escape, for example {ts'2000-01-02
		// 03:04:05'}, so it can be embedded directly in the statement.
		String nowtime = String.format("{ts'%s'}", df.format(TimeServiceHelper.now()));
		
		StringJoiner sqlHelper = new StringJoiner(" ");

		// Clears fspreadjson and fdata by writing a single space into both columns.
		sqlHelper.add("update t_bcm_rptadjust set fspreadjson = ' ' , fdata = ' '");
		sqlHelper.add(",fmodifierid = " + RequestContext.get().getCurrUserId());
		sqlHelper.add(",fmodifytime = " + nowtime);
		// Submitter fields change only for status '3' or '4', and reviewer fields only for status
		// '3'; other statuses keep their stored values.
		sqlHelper.add(String.format(",fsubmitterid = (case when fstatus in ('3','4') then %s else fsubmitterid end)",
				RequestContext.get().getUserId()));
		sqlHelper.add(String.format(",fsubmittime = (case when fstatus in ('3','4') then %s else fsubmittime end)", nowtime));
		sqlHelper.add(String.format(",freviewerid = (case when fstatus = '3' then %s else freviewerid end)",
				RequestContext.get().getUserId()));
		sqlHelper.add(String.format(",freviewtime = (case when fstatus = '3' then %s else freviewtime end)", nowtime));
		// The IDs are numeric, so they are joined without quotes.
		sqlHelper.add(String.format("where fid in (%s) ", String.join(",", succids)));
		
		DB.execute(BCMConstant.DBROUTE, sqlHelper.toString());
		
		// 刷新下实体缓存
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
	}

	/**
	 * Each dimension column is aliased by the dimension number; the Entity dimension reads olaporg
	 * instead of a mapped field. Because this is a HashSet, column order varies, and rows must be
	 * read by alias, never by position.
	 */
	private static String getEntryFieldStr(SchemeContext sctx) {
		Set<String> fields = new HashSet<>(20);
		for (Dimension dim : sctx.getDimensions()) {
			if ("Entity".equals(dim.getNumber())) {
				fields.add("olaporg as Entity");
				continue;
			}
			fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
		}
		fields.add("dseq");
		fields.add("groupnum");
		fields.add("summoney");
		fields.add("id");
		fields.add("adjust.id");
		fields.add("adjust.status");
		fields.add("adjust.number");
		return String.join(",", fields);
	}
}
