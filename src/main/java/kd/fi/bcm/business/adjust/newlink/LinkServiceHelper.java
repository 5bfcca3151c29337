/*
 * Builds and maintains linkage adjustments, which are heads and entries derived from a source
 * adjustment according to linkage template items. createNewLinkAdjust clones a source head into a
 * linkage head. newLinkEntry derives a weighted entry by resolving every linkage dimension through
 * the template and the checkIsMatch rules. newKeepLinkEntry copies an existing entry instead. The
 * batch SQL helpers re-point linkage data rows and head links in t_bcm_rptadjust and
 * t_bcm_rptadjustdata. queryLinkDimensionMap caches the dimensions that take part in matching per
 * thread and model, so repeated calls within one request share one map.
 */
package kd.fi.bcm.business.adjust.newlink;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.FilterCondition;
import kd.fi.bcm.business.adjust.newlink.model.LinkageItem;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadFromCacheDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.QueryDynamicModel;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkServiceHelper {

	/**
	 * Maps some field names to alternate keys for findRealFieldKey, for example "dim3" to
	 * "userdefined3" and "audittrail" to "audittrial". Names that are not mapped pass through
	 * unchanged. The double-brace initialiser creates an anonymous HashMap subclass, and the map
	 * stays mutable.
	 */
	final static Map<String, String> fieldLinkMap = new HashMap<String, String>() {
		{
            this.put("internalcompany", "intercompany");
            this.put("audittrail", "audittrial");

            this.put("dim1", "userdefined1");
            this.put("dim2", "userdefined2");
            this.put("dim3", "userdefined3");
            this.put("dim4", "userdefined4");
            this.put("dim5", "userdefined5");
            this.put("dim6", "userdefined6");
        }
    };

    /**
     * System dimensions that still take part in linkage matching. Every dimension that is not a
     * system dimension is included by queryLinkDimensionMap regardless of this set.
     */
    public static final Set<String> toCheckDimSet = Sets.newHashSet("Account", "AuditTrail", "ChangeType", "InternalCompany", "MyCompany", "MultiGAAP");

	/**
	 * Keyed by dimension id and stored in ThreadCache under the model id, so a second call on the
	 * same thread for the same model returns the cached map without reading the scheme again.
	 * Collectors.toMap would throw if two dimensions shared an id.
	 */
	public static Map<Long, Dimension> queryLinkDimensionMap(Long modelId) {
        return (Map<Long, Dimension>) ThreadCache.get("getLinkDimensionMap_" + modelId, () -> SchemeContext.getInstanceThreadCahce(modelId).getDimensions()
                .stream().filter(p -> !p.isIssys() || toCheckDimSet.contains(p.getNumber())).collect(Collectors.toMap(Dimension::getId, p -> p)));
    }

	/**
	 * Mutates srcBeans in place. It collects the ids of heads that were loaded as dataset, query
	 * or cache models, plus any linkage source id that is missing from the map. It then reloads
	 * all of them with entries. putAll replaces the existing beans for those ids with the reloaded
	 * ones.
	 */
	public static void fillSpiltLinkBeans(Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans) {
	    Set<Long> noContainLinkIds = new HashSet<>(16);
	    for (AdjustDataBean<IDynamicObjectModel> srcBean : srcBeans.values()) {

            if (srcBean.getHead() instanceof DataSetDynamicModel
                    || srcBean.getHead() instanceof QueryDynamicModel
                    || srcBean.getHead() instanceof LoadFromCacheDynamicModel) {
                noContainLinkIds.add(srcBean.getHead().getLong("id"));
            }

            // Only source ids that pass IDUtils.isNotNull and are not already keys of the map are
            // added, so sources present in the map are not loaded twice.
            long linkSourceId = srcBean.getHead().getLong("linkagelinksource");
            if (IDUtils.isNotNull(linkSourceId) && !srcBeans.containsKey(linkSourceId)) {
                noContainLinkIds.add(linkSourceId);
            }
        }

        if (!CollectionUtil.isEmpty(noContainLinkIds)) {
            srcBeans.putAll(loadAdjustDataBeans(noContainLinkIds, false, true));
        }
    }

	/**
	 * Heads are loaded with AdjustLoadTypeEnum.LoadNoFields and entries as dataset rows.
	 * isIncludeSpiltLink and isIncludeEntries are passed straight to AdjustQueryServiceHelper.
	 */
	public static Map<Long, AdjustDataBean<IDynamicObjectModel>> loadAdjustDataBeans(Collection<Long> pkIds, boolean isIncludeSpiltLink, boolean isIncludeEntries) {

	    AdjustQueryParam queryParam = new AdjustQueryParam(0L);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.LoadNoFields);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
        return AdjustQueryServiceHelper.loadAdjustDataBeans(queryParam, pkIds, isIncludeSpiltLink, isIncludeEntries);
    }

	/**
	 * Keys are source head ids and values are linkage head ids. A null or empty map returns
	 * without touching the database.
	 */
	public static void batchUpdateSpiltLinkRela(Map<Long, Long> src2linkIdMap) {
	    if (src2linkIdMap == null || src2linkIdMap.isEmpty()) {
	        return;
        }

	    List<Object[]> paramsList = new ArrayList<>(16);
	    // Parameters are ordered linkId then srcId to match the SET placeholder followed by the
	    // WHERE placeholder.
	    src2linkIdMap.forEach((srcId, linkId) -> paramsList.add(new Object[] {linkId, srcId}));

        DB.executeBatch(BCMConstant.DBROUTE, "update t_bcm_rptadjust set " +
                "flinkagelinksourceid = ? where fid = ?", paramsList);
    }

    /**
     * Flattens every bean into one head list and one combined entry list, so the rebuild runs once
     * for the whole batch. Each head's getData() must be a DynamicObject or the cast fails.
     */
    public static void rebuildAdjustCommembEntry(long modelId, Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustDataBeans) {
        List<DynamicObject> heads = new ArrayList<>(adjustDataBeans.size());
        List<IDynamicObjectModel> entries = new ArrayList<>(adjustDataBeans.size());
        for (AdjustDataBean<IDynamicObjectModel> adjustDataBean : adjustDataBeans.values()) {

            heads.add((DynamicObject) adjustDataBean.getHead().getData());
            entries.addAll(adjustDataBean.getEntries());
        }

        AdjustmentServiceHelper.rebuildAdjustCommembEntryR2(modelId, heads, entries);
    }

    /**
     * Moves only data rows whose entry source is a linkage source from the old head id (key) to
     * the new head id (value). Other rows stay on the source head. A null or empty map does
     * nothing.
     */
    public static void batchMoveLinkData2NewHead(Map<Long, Long> src2TarIdMap) {
        if (src2TarIdMap == null || src2TarIdMap.isEmpty()) {
            return;
        }
        // The linkage entry-source values are quoted and joined straight into the IN clause, for
        // example "'a','b'". Only the two ids are bound as parameters.
        String sql = String.format("update t_bcm_rptadjustdata set fadjustid = ? where fadjustid = ? and fentrysource in (%s)",
                EntrySourceEnum.getLinkListToString().stream().map(s -> "'" + s + "'").collect(Collectors.joining(",")));

        List<Object[]> paramsList = new ArrayList<>(16);
        src2TarIdMap.forEach((srcId, tarId) -> paramsList.add(new Object[]{tarId, srcId}));
        DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
    }

	/**
	 * Returns a full copy of the source head with a new global id, and the number is suffixed with
	 * "LD", e.g. "ADJ001" becomes "ADJ001LD". The modifier becomes the current user at the current
	 * time. Submit, ratify, review and callback fields are cleared, and linkagelinksource points
	 * back to the source head id. The source object itself is not modified.
	 */
	public static IDynamicObjectModel createNewLinkAdjust(IDynamicObjectModel adjust) {

		// An entrysource of "1" marks a share adjustment, whose copy becomes SHARE_LINKAGE. Every
		// other value becomes SOURCE_LINKAGE.
		boolean isShareAdjust = "1".equals(adjust.getString("entrysource"));

		long linkPageid = GlobalIdUtil.genGlobalLongId();

		String adjustnumber = adjust.getString("number");
		String linknumber = adjustnumber + "LD";
		IDynamicObjectModel linkageAdjust = adjust.copy(true);
		linkageAdjust.set("number", linknumber);
        linkageAdjust.set("id", linkPageid);
        linkageAdjust.set("modifystatus", "0");
        linkageAdjust.set("entrysource", isShareAdjust ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() :
                ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        // modifier
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getUserId());
        linkageAdjust.set("modifier", user);
        linkageAdjust.set("modifytime", TimeServiceHelper.now());
        linkageAdjust.set("submitter", null);
        linkageAdjust.set("submittime", null);
        linkageAdjust.set("ratifier", null);
        linkageAdjust.set("ratifytime", null);
        linkageAdjust.set("reviewer", null);
        linkageAdjust.set("reviewtime", null);
        linkageAdjust.set("callbacker", null);
        linkageAdjust.set("callbacktime", null);

        linkageAdjust.set("linkagelinksource", adjust.getLong("id"));
        linkageAdjust.set("balancetype", "2");
        linkageAdjust.set("extend", 0L);
        linkageAdjust.set("extendfrom",null);
        linkageAdjust.set("allshareorg", null);
        linkageAdjust.set("spreadjson", null);
        linkageAdjust.set("data", null);

        linkageAdjust.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());

        DynamicObjectCollection pageDim = linkageAdjust.getDynamicObjectCollection("commembentry");
        Optional<DynamicObject> option = pageDim.stream().filter(dim -> "AuditTrail".equals(dim.getString("comdimension.number"))).findFirst();
        // The audit trail is replaced only when the page dimensions contain an AuditTrail row and
        // the source has a non-zero audit trail. The model's LinkageJournal member is preferred,
        // the source's own audit trail is the fallback, and both the head field and the page
        // member id are set to it.
        if (option.isPresent() && adjust.getLong("audittrail.id") != 0L) {
            QFBuilder linkageTournalQF = new QFBuilder();
            linkageTournalQF.add("model","=", adjust.getLong("model.id"));
            linkageTournalQF.and("number","=","LinkageJournal");
            DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
            if(atDy == null){
                atDy = adjust.getDynamicObject("audittrail");
            }
            linkageAdjust.set("audittrail", atDy);
            option.get().set("commembid", atDy.getLong("id"));
        }
		return linkageAdjust;
	}

    /**
     * Copies an existing entry into a new data row field by field, including every scheme
     * dimension, amounts and rate. The row is marked ischange "1". The Boolean in the returned
     * pair is always true.
     */
    public static Pair<Boolean, NewDynamicModel> newKeepLinkEntry(IDynamicObjectModel doKeep) {
        long modelId = doKeep.getBaseDataId("model");
        // 调整影响数
        NewDynamicModel adjustData = new NewDynamicModel("bcm_rptadjustdata");
        adjustData.set("groupnum", doKeep.getString("groupnum"));
        adjustData.set("description", doKeep.getString("description"));

        for (Dimension dim : SchemeContext.getInstanceThreadCahce(modelId).getDimensions()) {
            adjustData.set(dim.getFieldmapped(), doKeep.getBaseDataId(dim.getFieldmapped()));
        }

        adjustData.set("model", modelId);
        adjustData.set("merge", doKeep.getBaseDataId("merge"));
        adjustData.set("olaporg", doKeep.getString("olaporg"));
        adjustData.set("entrysource", doKeep.getString("entrysource"));
        adjustData.set("checkrecordentry", doKeep.getBaseDataId("checkrecordentry"));
        adjustData.set("isdefaultcurrency", doKeep.getString("isdefaultcurrency"));
        adjustData.set("entryrowtype", doKeep.getString("entryrowtype"));
        adjustData.set("linksource", doKeep.get("linksource"));

        adjustData.set("debit", doKeep.getBigDecimal("debit"));
        adjustData.set("credit", doKeep.getBigDecimal("credit"));
        // 调整金额
        adjustData.set("summoney", AdjustOperationUtils.handleSummoney(adjustData.getBigDecimal("debit"),
                adjustData.getBigDecimal("credit")));
        adjustData.set("rate", doKeep.getBigDecimal("rate"));
        adjustData.set("cvtbeforedebit", doKeep.getBigDecimal("cvtbeforedebit"));
        adjustData.set("cvtbeforecredit", doKeep.getBigDecimal("cvtbeforecredit"));
        adjustData.set("cvtbeforesummoney", doKeep.getBigDecimal("cvtbeforesummoney"));
        adjustData.set("ischange", "1");
        adjustData.set("entryrowtype", doKeep.get("entryrowtype"));
        return Pair.onePair(true, adjustData);
    }

	/**
	 * For each scheme dimension, dimensions outside queryLinkDimensionMap copy the source member.
	 * Linkage dimensions are resolved against the template item. Returns null when every linkage
	 * dimension resolves to the same member number as the source, so no entry would differ from
	 * the source. The pair's Boolean is false when some non-leaf template member did not cover the
	 * source member, and that dimension field is then left null.
	 */
	public static Pair<Boolean, NewDynamicModel> newLinkEntry(FilterCondition filterCondition, long modelId, LinkageItem linkageItem, IDynamicObjectModel src, EntrySourceEnum entryType) {

		// 调整影响数
		NewDynamicModel adjustData = new NewDynamicModel("bcm_rptadjustdata");
		adjustData.set("groupnum", src.getString("groupnum"));
		String description = src.getString("description");
		// With no source description, a localised "%s linkage entry" text with the template name
		// is used. Otherwise the template name and entry type name are appended to the source
		// description.
		if (StringUtils.isEmpty(description)) {
			adjustData.set("description", String.format(ResManager.loadKDString("%s联动分录","LinkServiceHelper_1",  "fi-bcm-business", new Object[0]), linkageItem.getTemplateName()));
		} else {
			adjustData.set("description", description + linkageItem.getTemplateName()+entryType.getName());
		}

        Map<Long, Dimension> linkDimMap = queryLinkDimensionMap(modelId);
        String modelNum = MemberReader.findModelNumberById(modelId);

		boolean allDimMatch = true;
		boolean createLinkageIsOk = true;
		for (Dimension dim : SchemeContext.getInstanceThreadCahce(modelId).getDimensions()) {

		    if (!linkDimMap.containsKey(dim.getId())) {
		        adjustData.set(dim.getFieldmapped(), src.getBaseDataId(dim.getFieldmapped()));
		        continue;
            }

            IDNumberTreeNode srcMemNode = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), src.getBaseDataId(dim.getFieldmapped()));
            IDNumberTreeNode targetMemNode = linkageItem.getDimensionVal(dim.getNumber());
			// 联动模板未配置该维度：审计线索取LinkageJournal成员，取不到或其他维度则沿用源分录成员
            if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode) {
				if ("AuditTrail".equals(dim.getNumber())) {
					targetMemNode = BcmThreadCache.findMemberByNum(modelNum, "AuditTrail", "LinkageJournal");
				}

				if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode) {
					targetMemNode = srcMemNode;
				}
                adjustData.set(dim.getFieldmapped(), targetMemNode.getId());
			}
			// 模板配置的是明细成员则直接使用；非明细时源分录成员匹配则用源分录成员替代
            else if (targetMemNode.isLeaf()) {
                adjustData.set(dim.getFieldmapped(), targetMemNode.getId());
			}
			else if (checkIsMatch(filterCondition, targetMemNode, srcMemNode, true)) {
				targetMemNode = srcMemNode;
                adjustData.set(dim.getFieldmapped(), srcMemNode.getId());
			} else {
				// Setting the node to NotFoundTreeNode makes its number differ from the source
				// below, so a failed match also clears allDimMatch.
				targetMemNode = IDNumberTreeNode.NotFoundTreeNode;
				createLinkageIsOk = false;
                adjustData.set(dim.getFieldmapped(), null);
			}

			// Compared by member number, not id, so any change on any linkage dimension is enough
			// to produce an entry.
			if (!srcMemNode.getNumber().equals(targetMemNode.getNumber())) {
				allDimMatch = false;
			}
		}

		if (allDimMatch) {
			return null;
		}

		adjustData.set("merge", src.getBaseDataId("merge"));
		adjustData.set("olaporg", src.getString("olaporg"));
		adjustData.set("entrysource", entryType.getValue());
		adjustData.set("model", modelId);
		adjustData.set("checkrecordentry", src.getBaseDataId("checkrecordentry"));
		adjustData.set("differ", 0.0);
		adjustData.set("isdefaultcurrency", src.getString("isdefaultcurrency"));
		adjustData.set("entryrowtype", StringUtils.isNotEmpty(src.getString("entryrowtype")) ? src.getString("entryrowtype") : "0");
		adjustData.set("linksource", linkageItem.getPkId());
		adjustData.set("ischanged", "0");

		// Operator "2" negates, and weight is a percentage. For example, weight 50 with operator
		// "2" turns a source debit of 200 into 200 × 0.5 × -1 = -100. Dividing by 100 always gives
		// an exact decimal, so divide without a rounding mode is fine here.
		BigDecimal operator = new BigDecimal(linkageItem.getOperator().equals("2")?-1:1);
		BigDecimal weight = new BigDecimal(linkageItem.getWeight()).divide(new BigDecimal(100));

		adjustData.set("debit", src.getBigDecimal("debit").multiply(weight).multiply(operator));
		adjustData.set("credit", src.getBigDecimal("credit").multiply(weight).multiply(operator));
		adjustData.set("summoney", AdjustOperationUtils.handleSummoney(adjustData.getBigDecimal("debit"), adjustData.getBigDecimal("credit")));

		BigDecimal rateValue = src.getBigDecimal("rate");
		// With a zero rate, amounts are rounded HALF_UP to the currency scale found from the
		// scenario, currency and account member numbers. Otherwise the pre-conversion amounts are
		// amount divided by rate, keeping the amount's own scale, e.g. 100.00 / 3 = 33.33.
		if (BigDecimal.ZERO.compareTo(rateValue) == 0) {

			int scale = CurrencyScaleHandler.getNewCurrencyScale(modelId,
					MemberReader.findScenaMemberById(modelNum, src.getBaseDataId("scenario")).getNumber(),
					MemberReader.findCurrencyMemberById(modelNum, adjustData.getBaseDataId("currency")).getNumber(),
					MemberReader.findMemberById(modelNum, "bcm_accountmembertree", adjustData.getBaseDataId("account")).getNumber());

			adjustData.set("debit", adjustData.getBigDecimal("debit").setScale(scale, RoundingMode.HALF_UP));
			adjustData.set("credit", adjustData.getBigDecimal("credit").setScale(scale, RoundingMode.HALF_UP));
			adjustData.set("summoney", adjustData.getBigDecimal("summoney").setScale(scale, RoundingMode.HALF_UP));
		} else {
			adjustData.set("rate", rateValue);
			adjustData.set("cvtbeforedebit", adjustData.getBigDecimal("debit").divide(rateValue, RoundingMode.HALF_UP));
			adjustData.set("cvtbeforecredit", adjustData.getBigDecimal("credit").divide(rateValue, RoundingMode.HALF_UP));
			adjustData.set("cvtbeforesummoney", adjustData.getBigDecimal("summoney").divide(rateValue, RoundingMode.HALF_UP));
		}
		adjustData.set("entryrowtype", "0");
		return Pair.onePair(createLinkageIsOk, adjustData);
	}

	/**
	 * COMMONADJUST heads never need a link. Otherwise rebuildLinkMap forces creation. Without it,
	 * only AUTOCREATEADJUST heads qualify, and only when isCM017 is false; && binds tighter than
	 * ||.
	 */
	public static boolean isNeedCreateLink(IDynamicObjectModel head, boolean rebuildLinkMap, boolean isCM017) {
        if (AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(head.getString("linkcreatetype"))) {
            return false;
        }
		return rebuildLinkMap || !isCM017 && AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(head.getString("linkcreatetype"));
	}

	/**
	 * Returns the subset of adjustIds that own at least one linkage-sourced data row in the given
	 * model, scenario, year and period. An empty collection returns an empty set without a query.
	 */
	public static Set<Long> queryHasLinkDataRecord(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> adjustIds) {

	    if (CollectionUtils.isEmpty(adjustIds)) {
	        return Collections.emptySet();
        }

        SqlBuilder existSql = new SqlBuilder();
        existSql.append("SELECT DISTINCT fadjustid FROM t_bcm_rptadjustdata ");
        existSql.append(" where fmodelid = ?", modelId);
        existSql.append(" and fsceneid = ?", scenarioId);
        existSql.append(" and fyearid = ?", yearId);
        existSql.append(" and fperiodid = ?", periodId);
        existSql.appendIn(" and fadjustid ", adjustIds.toArray());
        existSql.appendIn(" and fentrysource ", EntrySourceEnum.getLinkListToString().toArray());
        Set<Long> needCreateNewHeadSet = new HashSet<>(adjustIds.size());
        try (DataSet ds = DB.queryDataSet("", BCMConstant.DBROUTE, existSql)) {
            ds.forEachRemaining(row -> {
                needCreateNewHeadSet.add(row.getLong("fadjustid"));
            });
        }
        return needCreateNewHeadSet;
    }

    /**
     * Tests the head's sourcetype against the LINK source type, whereas isLinkEntry tests an
     * entry's entrysource against the linkage list.
     */
    public static boolean isLinkHead(IDynamicObjectModel head) {
        return head.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.LINK.getValue();
    }

    public static boolean isLinkEntry(IDynamicObjectModel entry) {
        return EntrySourceEnum.getLinkListToString().contains(entry.getString("entrysource"));
    }

    /**
     * @param isBatch 是否分批
     */
    public static Map<Integer, List<IDynamicObjectModel>> batchList(List<IDynamicObjectModel> pkids, boolean isBatch, int limit) {
        Map<Integer,List<IDynamicObjectModel>> map = new HashMap<>();
        if(isBatch){
            int listSize = pkids.size();
            int toIndex = limit;//每页limit条数据
            // 按limit大小分组，key为每组起始下标
            for (int i = 0; i < pkids.size(); i += limit) {
                if (i + limit > listSize) {
                    // Only the final chunk can be shorter. It takes the remaining listSize - i
                    // items, so subList never passes the list end.
                    toIndex = listSize - i;  //处理最后一个需要传入的数组大小
                }
                List newList = pkids.subList(i, i + toIndex);
                map.put(i,newList);
            }
        }else {
            map.put(0,pkids);
        }
        return map;
    }

	/**
	 * An empty dimension list always matches, and a null template item never does. For each
	 * dimension, a missing data member fails the check. A dimension the template leaves unset is
	 * skipped, and otherwise the member-level overload decides.
	 */
	public static boolean checkIsMatch(FilterCondition filterCondition, LinkageItem linkageItem, List<Dimension> toCheckDimList, boolean isTarget, Function<Dimension, IDNumberTreeNode> dimValueFunc) {

		if (CollectionUtil.isEmpty(toCheckDimList)) {
			return true;
		}

		if (linkageItem == null) {
			return false;
		}
		for (Dimension dim : toCheckDimList) {
			IDNumberTreeNode adjustDataMem = dimValueFunc.apply(dim);
			if (adjustDataMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(adjustDataMem)) {
				return false;
			}

			IDNumberTreeNode linkMem = linkageItem.getDimensionVal(dim.getNumber());

			if (linkMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(linkMem)) {
				continue;
			}
			else if (checkIsMatch(filterCondition, linkMem, adjustDataMem, isTarget)) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

    /**
     * A template member that is unset matches anything, while a missing data member never matches.
     * A leaf template member always matches on the target side and needs an equal number on the
     * source side. A non-leaf member matches descendants, or is checked through the intercompany
     * version rules when that parameter is present.
     */
    public static boolean checkIsMatch(FilterCondition filterCondition, IDNumberTreeNode linkMem, IDNumberTreeNode adjustDataMem, boolean isTarget) {
        if (linkMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(linkMem)) {
            return true;
        }

        if (adjustDataMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(adjustDataMem)) {
            return false;
        }

        if (linkMem.isLeaf()) {
            // 目标侧直接视为匹配，源侧需与联动模板配置的成员编码相同
            return isTarget || linkMem.getNumber().equals(adjustDataMem.getNumber());
        }

        if ("InternalCompany".equals(linkMem.getDimNumber())
                && filterCondition != null && filterCondition.getICVersionParam() != null){
            return AdjustOperationHelper.isMatchIcItem(filterCondition.getICVersionParam(), linkMem.getNumber(),
                    adjustDataMem.getNumber());
        }

        // 考虑到可能会有共享节点，同时用共享节点的长编码去做判断
        return adjustDataMem.getBaseTreeNode().getLongNumber().startsWith(linkMem.getLongNumber() + "!")
                || adjustDataMem.getBaseTreeNode().getShareNodes().stream().anyMatch(e ->e.getLongNumber().startsWith(linkMem.getLongNumber() + "!"));
    }

	/**
	 * Falls back to the input key when it has no mapping, e.g. "account" returns "account".
	 */
	public static String findRealFieldKey(String fieldmapped) {
		return fieldLinkMap.getOrDefault(fieldmapped, fieldmapped);
	}
}
