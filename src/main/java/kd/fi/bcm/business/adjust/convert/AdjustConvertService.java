/*
 * Converts adjustment entries from their pre-conversion currency into the entry currency, for one
 * model, scenario, year and period fixed at construction. The constructor resolves the member
 * numbers and loads the rate-conversion-set schemes, the scheme context and the grouped auxiliary
 * rate list, all of which later steps read. batchConvert gathers the entity ids and groups the
 * entries by adjustment id, preloads rate data for those organisations, then converts each group.
 * For each entry that passes checkConvertAvailable, convert builds a conversion path, obtains a
 * rate from resolveConvertPathRate and writes the rounded converted amounts back onto the entry.
 */
package kd.fi.bcm.business.adjust.convert;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整单折算服务
 * 
 */
public class AdjustConvertService {

	/**
	 * Defaults to true; when it is false, checkConvertAvailable matches entries against an empty
	 * scheme list instead of rateCvtSetSchemes.
	 */
	private boolean isApplyRateCvtSetSchemes = true;

	// 目标模型id<number>
	private final Pair<Long, String> modelPair;
	// 目标场景id<number>
	private final Pair<Long, String> scene;
	// 目标年id<number>
	private final Pair<Long, String> tarYear;
	// 目标期间id<number>
	private final Pair<Long, String> tarPeriod;
	// scheme
	private SchemeContext sctx;
	// 折算方案
	private List<RateCvtSetScheme> rateCvtSetSchemes;
	// 附属汇率
	private Map<Integer, List<DynamicObject>> userDefindedList;

	private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

	/**
	 * 调整单折算构造函数
	 * 
	 * @param modelId
	 * @param scene
	 * @param tarYear
	 * @param tarPeriod
	 */
	public AdjustConvertService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
		// The model number must be resolved first, because the period, scenario and year lookups
		// below all take it as their first argument.
		this.modelPair = Pair.onePair(modelId, MemberReader.findModelNumberById(modelId));
		this.tarPeriod = Pair.onePair(tarPeriod, MemberReader.findPeriodMemberById(modelPair.p2, tarPeriod).getNumber());
		this.scene = Pair.onePair(scene, MemberReader.findScenaMemberById(modelPair.p2, scene).getNumber());
		this.tarYear = Pair.onePair(tarYear, MemberReader.findFyMemberById(modelPair.p2, tarYear).getNumber());
		// Runs last, because initData reads the target year, scenario and period ids set just
		// above.
		initData();
	}

	private void initData() {
		this.rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), 0);
		this.sctx = SchemeContext.getInstance(getModelId());

		// A per-model config flag passed to createSeqGroup; it decides how the auxiliary rate rows
		// are grouped into the Integer-keyed map.
		boolean isUseNewgetUserDefindedList = ConfigServiceHelper.getBoolParam(getModelId(),
				"isUseNewgetUserDefindedList");
		userDefindedList = AdjustConvertUtil
				.createSeqGroup(AdjustConvertUtil.getUserDefindedList(getModelId(), tarYear.p1,
						scene.p1, tarPeriod.p1), isUseNewgetUserDefindedList);

	}

	public void setSkipRateModelErr(boolean skipRateModelErr) {
	}

	/**
	 * 批量刷新调整单分录汇率
	 * 
	 * @param newEntries
	 */
	public void batchConvert(Collection<DynamicObject> newEntries) {
		Set<Long> orgSet = new HashSet<>();
		Map<Long, List<DynamicObject>> groupByElims = new HashMap<>();
		for (DynamicObject newEntry : newEntries) {
			// Rows that pass the diff test are neither collected nor grouped, so they never reach
			// convert and keep their values.
			if (AdjustConvertUtil.getDiffTest().test(newEntry.getInt("entryrowtype"))) {
				continue;
			}

			if (newEntry.get("entity") != null) {
				orgSet.add(DynUtils.getBaseId(newEntry, "entity"));
			}
			// An entry with no entity is still grouped, but checkConvertAvailable rejects it
			// later, so it is returned unchanged.
			groupByElims.computeIfAbsent(newEntry.getLong("adjust.id"), k -> new ArrayList<>()).add(newEntry);
		}
		// Runs once for all organisations before any group is converted; the query result is not
		// stored in this class.
		prepareRateData(orgSet);
		groupByElims.forEach((id, entries) -> {
			convert(entries);
		});
	}

	/**
	 * 准备汇率数据
	 * 
	 * @param orgSet
	 */
	public void prepareRateData(Set<Long> orgSet) {
		// Id 0 is dropped from the caller's set, which is modified in place; if nothing remains,
		// no rate query is made.
		orgSet.remove(0L);
		if (CollectionUtil.isEmpty(orgSet)) {
			return;
		}
		BaseData baseData = new BaseData(modelPair.p1, scene, tarYear, tarPeriod);
		ExchangeQueryHelper.getMultiRateDatasByOrgIds(baseData, orgSet, CollectionUtils.EMPTY_COLLECTION,
				CollectionUtils.EMPTY_COLLECTION);
	}

	/**
	 * Returns the same entry objects in their original order: convertible entries are changed in
	 * place and all the others are added unchanged.
	 */
	private List<DynamicObject> convert(List<DynamicObject> entries) {
		List<DynamicObject> result = new ArrayList<>(entries.size());
		DynamicObject entry = null;
		BigDecimal rateValue = null;
		// One path node is reused for every entry; the organisation, both currencies and every
		// scheme dimension are set again for each entry before the rate lookup.
		AdjustConvertPathNode convertPath = new AdjustConvertPathNode();
		int prec = 2;
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			if (checkConvertAvailable(entry)) {
				convertPath.setCvtOrg(DynUtils.getBaseId(entry, "entity"));
				convertPath.setSrcCurrency(DynUtils.getBaseId(entry, "adjust.cvtbeforecurrency"));
				convertPath.setTarCurrency(DynUtils.getBaseId(entry, "currency"));
				for (Dimension dim : sctx.getDimensions()) {
					convertPath.setDimComb(dim.getNumber(), DynUtils.getBaseId(entry, dim.getFieldmapped()));
				}
				rateValue = resolveConvertPathRate(convertPath); // 原币>本位币的折算汇率
				String accountNum = convertPath.queryDimMemNode(getModelId(), "Account")
						.getNumber();
				// The scale for the pre-conversion amounts comes from the source currency and the
				// account; for example, at scale 2 a debit of 100.005 is stored back as 100.01.
				prec = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scene.p2,
						MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getSrcCurrency())
								.getNumber(),
						accountNum);

				BigDecimal beforeDebit = entry.getBigDecimal("cvtbeforedebit").setScale(prec, RoundingMode.HALF_UP);
				BigDecimal beforeCredit = entry.getBigDecimal("cvtbeforecredit").setScale(prec, RoundingMode.HALF_UP);
				BigDecimal summoney = entry.getBigDecimal("cvtbeforesummoney").setScale(prec, RoundingMode.HALF_UP);

				entry.set("rate", rateValue);

				entry.set("cvtbeforedebit", beforeDebit);
				entry.set("cvtbeforecredit", beforeCredit);
				entry.set("cvtbeforesummoney", summoney);

				// The target amounts use the scale of the path's Currency dimension member. For
				// example, a rounded debit of 100.00 times a rate of 6.8 at scale 2 gives 680.00.
				prec = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scene.p2,
						convertPath.queryDimMemNode(getModelId(), "Currency").getNumber(),
						accountNum);
				entry.set("debit",
						beforeDebit.multiply(rateValue).setScale(prec, RoundingMode.HALF_UP));
				entry.set("credit",
						beforeCredit.multiply(rateValue).setScale(prec, RoundingMode.HALF_UP));
				entry.set("summoney",
						summoney.multiply(rateValue).setScale(prec, RoundingMode.HALF_UP));

			}
			result.add(entry);
		}

		return result;
	}

	/**
	 * 调整单折算路径汇率取值服务 单点调用，直接输出匹配汇率
	 * 
	 * @param convertPath
	 * @return
	 */
	public BigDecimal resolveConvertPathRate(AdjustConvertPathNode convertPath) {
		try {
			Long modelId = getModelId();
			// Any missing member throws here; the exception is caught below and reported with the
			// path description.
			checkConvertPathNotNull(convertPath);

			// 科目节点
			IDNumberTreeNode accNode = convertPath.queryDimMemNode(modelId, "Account");
			// The account member must carry an entryrate property; it is also the fallback rate
			// below.
			if (StringUtils.isEmpty(((String) accNode.getProperty("entryrate")))) {
				throw new KDBizException(String.format(ResManager.loadKDString("科目维度成员“%s”不存在或者未定义分录用汇率。",
						"AdjustConvertService_13", "fi-bcm-business", new Object[0]), accNode.getNumber()));
			}

			BigDecimal resultRate = BigDecimal.ONE;
			IDNumberTreeNode srcCurrNode = MemberReader.findCurrencyMemberById(sctx.getModelNumber(),
					convertPath.getSrcCurrency());
			IDNumberTreeNode tarCurrNode = MemberReader.findCurrencyMemberById(sctx.getModelNumber(),
					convertPath.getTarCurrency());
			// 原币和目标币相同
			if (srcCurrNode.getNumber().equals(tarCurrNode.getNumber())) {
				return resultRate;
			}

			BaseData baseData = new BaseData(modelPair.p1, scene, tarYear, tarPeriod);

			// 获取汇率模型
			Long orgId = convertPath.getCvtOrg();

			RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, orgId, srcCurrNode.getNumber(),
					tarCurrNode.getNumber());
			// 科目用汇率
			BigDecimal accRateValue = rateModel.getRateByNumber(
					AdjustConvertUtil.getRateNumberByEnumValue((String) accNode.getProperty("entryrate")));
			// 是否存在用户自定义汇率
			String rateAnnexedNumber = getUserDefindedRateNumber(convertPath,
					Pair.onePair(srcCurrNode.getId(), srcCurrNode.getNumber()),
					Pair.onePair(tarCurrNode.getId(), tarCurrNode.getNumber()));

			// With no auxiliary rate, the rate comes from ConvertUtil.getRate, using the account's
			// exchange type and the changeway of the ChangeType member.
			if (StringUtil.isEmpty(rateAnnexedNumber)) {
				IDNumberTreeNode changeNode = convertPath.queryDimMemNode(getModelId(),
						"ChangeType");
				resultRate = ConvertUtil.getRate(accNode.getNumber(), changeNode.getNumber(),
						ExchangeEnum.getExchangeEnumByIndex(((String) accNode.getProperty("exchange"))),
						ChangewayEnum
								.getChangewayEnumByIndexkdec((String) changeNode.getProperty("changeway")),
						rateModel);

			} else {
				// The value "hasCvtNumber" leaves resultRate at 1, so the account-rate fallback
				// below does not apply to it; any other number is looked up in the rate model.
				if (!"hasCvtNumber".equals(rateAnnexedNumber)) {
					resultRate = rateModel.getRateByNumber(rateAnnexedNumber);
				}
			}

			// 强制以科目用汇率取值
			if (resultRate == null) {
				resultRate = accRateValue;
			}
			// 如果汇率为0，直接返回
			if (BigDecimal.ZERO.compareTo(resultRate) == 0) {
				return resultRate;
			}

			// 是否是直接汇率
			if (!rateModel.isMultiply()) {
				resultRate = BigDecimal.ONE.divide(resultRate, 15, RoundingMode.HALF_UP);
			}

			return resultRate;
		} catch (Throwable t) {
			log.error(t);
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s折算失败,失败原因为：%2$s",
					"AdjustConvertService_5", "fi-bcm-business", new Object[0]), convertPath.getShowMsg(getModelId()),
					AdjustmentServiceHelper.toString_Adj(t)));
		}
	}

	/**
	 * 判断有值为空
	 * 
	 * @param convertPath
	 */
	private void checkConvertPathNotNull(AdjustConvertPathNode convertPath) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		// Every missing part is collected first, so one exception lists them all.
		Set<String> emptyFieldSet = new HashSet<>(5);
		if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findCurrencyMemberById(modelNum,
				convertPath.getSrcCurrency())) {
			emptyFieldSet.add(ResManager.loadKDString("源币种", "AdjustConvertService_7", "fi-bcm-business", new Object[0]));
		}
		if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findCurrencyMemberById(modelNum,
				convertPath.getTarCurrency())) {
			emptyFieldSet.add(ResManager.loadKDString("目标币种", "AdjustConvertService_8", "fi-bcm-business", new Object[0]));
		}
		if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findEntityMemberById(modelNum, convertPath.getCvtOrg())) {
			emptyFieldSet.add(ResManager.loadKDString("组织", "AdjustConvertService_9", "fi-bcm-business", new Object[0]));
		}
		if (IDNumberTreeNode.NotFoundTreeNode == convertPath.queryDimMemNode(getModelId(),
				"Account")) {
			emptyFieldSet.add(ResManager.loadKDString("科目", "AdjustConvertService_10", "fi-bcm-business", new Object[0]));
		}
		if (IDNumberTreeNode.NotFoundTreeNode == convertPath.queryDimMemNode(getModelId(),
				"ChangeType")) {
			emptyFieldSet.add(ResManager.loadKDString("变动类型", "AdjustConvertService_11", "fi-bcm-business", new Object[0]));
		}
		if (!emptyFieldSet.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AdjustConvertService_12",
					"fi-bcm-business", new Object[0]), emptyFieldSet));
		}
	}

	/**
	 * 获取用户自定义汇率
	 * 
	 * @param convertPath 折算路径
	 * @param srcCur      源币种 <id,number>
	 * @param tarCur      目标币种 <id,number>
	 * @return
	 */
	private String getUserDefindedRateNumber(AdjustConvertPathNode convertPath, Pair<Long, String> srcCur,
			Pair<Long, String> tarCur) {
		// Maps each scheme dimension number to the member number on the path, then adds the target
		// Year and Period; the source and target currencies go into the path in that order.
		Map<String, String[]> scopeMap = sctx.getDimensions().stream()
				.collect(Collectors.toMap(Dimension::getNumber, dim -> new String[] {
						convertPath.queryDimMemNode(getModelId(), dim.getNumber()).getNumber() }));
		scopeMap.put("Year", new String[] { tarYear.p2 });
		scopeMap.put("Period", new String[] { tarPeriod.p2 });
		PairList<Long, String> path = new PairList<>();
		path.addPair(srcCur.p1, srcCur.p2);
		path.addPair(tarCur.p1, tarCur.p2);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(sctx.getModelNumber(), convertPath.getCvtOrg());
		return ConvertServiceHelper.getUserDefindedRateNumber(
                path.toList(),
                modelPair,
                Pair.onePair(orgNode.getId(), orgNode.getNumber()),
                tarYear,
                tarPeriod,
                scene,
                scopeMap,
				userDefindedList);
	}

	/**
	 * 能否折算的判断
	 * 
	 * @param entry
	 * @return
	 */
	private boolean checkConvertAvailable(DynamicObject entry) {
		// Checks run in this order: entity present, not a diff row, both currency ids non-zero,
		// then the share rule, then the scheme match.
		if (entry.get("entity") == null) {
			return false;
		}

		if (AdjustConvertUtil.getDiffTest().test(entry.getInt("entryrowtype"))) {
			return false;
		}

		Long srcCurrid = AdjustmentServiceHelper.transformDimid(entry, "adjust.cvtbeforecurrency");
		Long tarCurrid = AdjustmentServiceHelper.transformDimid(entry, "currency");
		if (srcCurrid == null || srcCurrid == 0 || tarCurrid == null || tarCurrid == 0) {
			return false;
		}

		// 分摊业务数据时特殊判断：汇率为空且币种不在多币种范围内时需要折算
		if (ElimRptAdjSourceTypeEnum.SHARE.getValue() == entry.getInt("adjust.sourcetype")
				&& AdjustConvertUtil.isBigDecimalEmpty(entry.getBigDecimal("rate"))
				&& !AdjustConvertUtil.getMultipleCurrency(modelPair.p1,
						AdjustmentServiceHelper.transformDimid(entry, "adjust.entity"),
						entry.getString("adjust.bussnesstype"))
						.contains(AdjustmentServiceHelper.transformDimid(entry, "currency"))) {
			return true;
		}

		// An entry is converted only when no scheme matches its dimension combination. The version
		// parameter uses the entry's own scenario, year and period, not the target ones.
		if (AdjustmentServiceHelper.searchSchemeByDimComb(AdjustOperationHelper.createVersionParam(modelPair.p1,
				DynUtils.getBaseId("checkConvertAvailable", entry, "scenario"),
				DynUtils.getBaseId("checkConvertAvailable", entry, "year"),
				DynUtils.getBaseId("checkConvertAvailable", entry, "period")),
				getCombKey(entry), isApplyRateCvtSetSchemes() ? rateCvtSetSchemes : Lists.newArrayList(), false) == null) {
			return true;
		}

		return false;
	}

	/**
	 * Maps each scheme dimension number to the member number of the id stored in the entry's
	 * mapped field.
	 */
	private Map<String, String> getCombKey(
			DynamicObject entry) {
		return sctx.getDimensions().stream().collect(Collectors.toMap(Dimension::getNumber,
				dim -> MemberReader
						.findMemberById(getModelId().longValue(), dim.getMembermodel(),
								AdjustmentServiceHelper.transformDimid(entry, dim.getFieldmapped()))
						.getNumber()));

	}

	public boolean isApplyRateCvtSetSchemes() {
		return isApplyRateCvtSetSchemes;
	}

	public void setApplyRateCvtSetSchemes(Boolean applyRateCvtSetSchemes) {
		// Only Boolean.FALSE turns schemes off; null and TRUE both leave them on.
		isApplyRateCvtSetSchemes = !Boolean.FALSE.equals(applyRateCvtSetSchemes);
	}

	private Long getModelId() {
		return modelPair.p1;
	}
}
