/*
 * Saves, validates and soft-deletes shareholding ratios in two entities: static ratios in
 * bcm_invrelation and dynamic ratios in bcm_dynamicstockratio. A batch save reads the highest
 * sequence number in its scope, loads the existing rows into a table keyed by shareholder number
 * and investee company number, then either builds a new record (create*Dy, which ends by calling
 * update*Dy) or refreshes the loaded one. Each record is validated, and both lists are saved in
 * one transaction. The accuracy field is the only instance state: every confirmed ratio written is
 * rounded to that many places with HALF_UP. The create methods read the org unit, shareholder and
 * investee ids that cvtInvrelationId fills in from member numbers.
 */
package kd.fi.bcm.business.invest.invratio;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class InvRelationScaleService {
	/**
	 * Shared logger, used for the delete counts and for wrapped reflection or IO errors in the
	 * permission check.
	 */
	protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);

	/**
	 * Decimal places for confirmed ratios, default 2, so 33.3333 is stored as 33.33 and 12.345 as
	 * 12.35.
	 */
	private int accuracy = 2;

	/**
	 * Affects only calls made after it on this instance, since the update methods read the field
	 * each time they round.
	 */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Either normalises the relation type on the info object or throws a KDBizException. The
	 * branches are exclusive, so at most one message is ever collected.
	 */
	public void checkRelationType(InvRelationScaleInfo invRelationRatio) {
		String categorized = invRelationRatio.getCategorized();
		String relationType = invRelationRatio.getRelationType();
		StringBuilder msgSb = new StringBuilder();
		// Only the case where both are blank is rejected here. If just one is blank, the code
		// falls through to the database lookup below.
		if (StringUtils.isBlank(relationType) && StringUtils.isBlank(categorized)) {
			msgSb.append(ResManager.loadKDString("股比类型或类型分类不能为空！", "InvExtDataServiceHelper_1", "fi-bcm-business"));
		} else {
			Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
			// A known relation code under the relation catalog is replaced in place by its enum
			// type value, so later saves store the type rather than the code.
			if (code2InvRelaTypeEnum.containsKey(relationType)
					&& InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
				invRelationRatio.setRelationType(code2InvRelaTypeEnum.get(relationType).getType());
			} else {
				// Any other input must exist as a number in bcm_invrelatype under the change_type
				// catalog for the same model, otherwise an error naming the type is reported.
				QFilter qFilter = new QFilter("model", "=", invRelationRatio.getModel());
				qFilter.and("number", "=", relationType);
				qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
				if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[] { qFilter })) {
					msgSb.append(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2",
							"fi-bcm-business"), relationType));
				}
			}
		}

		if (!StringUtils.isBlank(msgSb.toString())) {
			throw new KDBizException(msgSb.toString());
		}
	}

	/**
	 * Upserts static ratios for one model, scenario, year, period, org unit and relation type. Any
	 * validation failure throws before anything is written, because saving happens only after the
	 * loop.
	 */
	public void batchSaveStaticSale(Long modelId, Long scenarioId, Long yearId, Long periodId, String ownType,
			String entity, List<InvRelationScaleInfo> saveList) {
		// 读取relaseq
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("year", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("orgunit.number", "=", entity);
		qfBuilder.add("invrelatype", "=", ownType);

		// The rows are sorted by relaseq descending, so the first row holds the maximum. With no
		// rows the counter starts at 0.
		DynamicObjectCollection relaseqList = QueryServiceHelper.query("bcm_invrelation", "relaseq",
				qfBuilder.toArray(), "relaseq desc");
		int maxRelaseq = 0;
		if (CollectionUtils.isNotEmpty(relaseqList)) {
			maxRelaseq = relaseqList.get(0).getInt("relaseq");
		}

		// Existing rows are looked up by the shareholder number (row key) and investee company
		// number (column key) of each incoming item.
		Table<String, String, DynamicObject> staticSalesTable = queryStaticSale(modelId, scenarioId, yearId, periodId,
				ownType, entity, saveList);

		List<DynamicObject> toSaveList = new ArrayList<>();
		List<DynamicObject> toUpdateList = new ArrayList<>();

		for (InvRelationScaleInfo invRelationRatio : saveList) {
			DynamicObject staticSale = staticSalesTable.get(invRelationRatio.getShareholder(),
					invRelationRatio.getInvestCompany());
			// New record path. createScaleDy stores maxRelaseq + 1 on its own copy of the int, and
			// this loop then advances the shared counter. With a maximum of 5, the first new row
			// gets 6 and the next gets 7.
			if (staticSale == null) {
				staticSale = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
				createScaleDy(staticSale, invRelationRatio, maxRelaseq);
				maxRelaseq++;
				List<String> checkRs;
				// A new record goes through validateStaticStockRadio, while a loaded one goes
				// through validateStaticStockRadioFromLoad. All messages are joined with newlines
				// into one exception.
				if (!(checkRs = InvRelationScaleValidator.validateStaticStockRadio(staticSale)).isEmpty()) {
					throw new KDBizException(String.join("\n", checkRs));
				}
				toSaveList.add(staticSale);
			} else {
				updateScaleDy(staticSale, invRelationRatio);
				List<String> checkRs = InvRelationScaleValidator.validateStaticStockRadioFromLoad(staticSale);
				if (!checkRs.isEmpty()) {
					throw new KDBizException(String.join("\n", checkRs));
				}
				toUpdateList.add(staticSale);
			}
		}

		// Inserts and updates run in a single transaction, so either both lists are committed or
		// neither is.
		PlatUtil.executeWithTX(tx -> {
			SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));

			SaveServiceHelper.save(toUpdateList.toArray(new DynamicObject[0]));
		});
	}

	/**
	 * Loads full static ratio records in the scope whose shareholder and investee numbers fall
	 * within the sets taken from saveList. Because the two sets are filtered independently, pairs
	 * not present in saveList can also load; the caller only looks up its own pairs. If two loaded
	 * rows share a pair, the later one replaces the earlier in the table. Rows missing either
	 * number are skipped.
	 */
	public Table<String, String, DynamicObject> queryStaticSale(Long modelId, Long scenarioId, Long yearId,
			Long periodId, String ownType, String entity, List<InvRelationScaleInfo> saveList) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("year", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("orgunit.number", "=", entity);
		qfBuilder.add("invrelatype", "=", ownType);

		qfBuilder.add("shareholder.number", "in",
				saveList.stream().map(InvRelationScaleInfo::getShareholder).collect(Collectors.toSet()));
		qfBuilder.add("investeecompany.number", "in",
				saveList.stream().map(InvRelationScaleInfo::getInvestCompany).collect(Collectors.toSet()));

		DynamicObject[] result = BusinessDataServiceHelper.load("bcm_invrelation",
				String.join(",", DynUtils.getDynamicTypeProperties("bcm_invrelation")), qfBuilder.toArray());

		Table<String, String, DynamicObject> table = HashBasedTable.create();
		for (DynamicObject dy : result) {
			String rowKey = dy.getString("shareholder.number");
			String colKey = dy.getString("investeecompany.number");
			if (rowKey != null && colKey != null) {
				table.put(rowKey, colKey, dy);
			}
		}
		return table;
	}

	/**
	 * Dynamic counterpart of batchSaveStaticSale. The scope is keyed by the merge entity instead
	 * of the org unit.
	 */
	public void batchSaveDynamicScale(Long modelId, Long scenarioId, Long yearId, Long periodId, String ownType,
			String entity, List<InvRelationScaleInfo> saveList) {
		// 读取seqnum
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("year", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("merge.number", "=", entity);

		// This seqnum query has no change-type filter, so the maximum is taken across every change
		// type in the merge scope. The existing-row lookup below does filter by ownType.
		DynamicObjectCollection seqnumList = QueryServiceHelper.query("bcm_dynamicstockratio", "seqnum",
				qfBuilder.toArray(), "seqnum desc");
		int maxSeqnum = 0;
		if (CollectionUtils.isNotEmpty(seqnumList)) {
			maxSeqnum = seqnumList.get(0).getInt("seqnum");
		}

		// Existing rows are keyed by shareholder number and investee company number, as in the
		// static save.
		Table<String, String, DynamicObject> dynamicScaleTable = queryDynamicScale(modelId, scenarioId, yearId, periodId,
				ownType, entity, saveList);

		List<DynamicObject> toSaveList = new ArrayList<>();
		List<DynamicObject> toUpdateList = new ArrayList<>();
		for (InvRelationScaleInfo invRelationScaleInfo : saveList) {
			DynamicObject dynamicScale = dynamicScaleTable.get(invRelationScaleInfo.getShareholder(),
					invRelationScaleInfo.getInvestCompany());
			// New rows get seqnum maxSeqnum + 1 inside createDynamicDy, and the counter advances
			// here, following the same numbering as the static path.
			if (dynamicScale == null) {
				dynamicScale = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
				createDynamicDy(dynamicScale, invRelationScaleInfo, maxSeqnum);
				maxSeqnum++;
				List<String> checkRs;
				if (!(checkRs = InvRelationScaleValidator.validateDynamicStockRadio(dynamicScale)).isEmpty()) {
					throw new KDBizException(String.join("\n", checkRs));
				}
				toSaveList.add(dynamicScale);
			} else {
				updateDynamicDy(dynamicScale, invRelationScaleInfo);
				List<String> checkRs = InvRelationScaleValidator.validateDynamicStockRadioFromLoad(dynamicScale);
				if (!checkRs.isEmpty()) {
					throw new KDBizException(String.join("\n", checkRs));
				}
				toUpdateList.add(dynamicScale);
			}
		}

		// The dynamic inserts and updates also commit together in one transaction.
		PlatUtil.executeWithTX(tx -> {
			SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));

			SaveServiceHelper.save(toUpdateList.toArray(new DynamicObject[0]));
		});
	}

	/**
	 * Same lookup as queryStaticSale, but against bcm_dynamicstockratio, filtered by merge entity
	 * and by the change type number. A null load result yields an empty table.
	 */
	public Table<String, String, DynamicObject> queryDynamicScale(Long modelId, Long scenarioId, Long yearId,
			Long periodId, String ownType, String entity, List<InvRelationScaleInfo> saveList) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("year", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("merge.number", "=", entity);
		qfBuilder.add("invchangetype.number", "=", ownType);

		qfBuilder.add("shareholder.number", "in",
				saveList.stream().map(InvRelationScaleInfo::getShareholder).collect(Collectors.toSet()));
		qfBuilder.add("investeecompany.number", "in",
				saveList.stream().map(InvRelationScaleInfo::getInvestCompany).collect(Collectors.toSet()));

		DynamicObject[] result = BusinessDataServiceHelper.load("bcm_dynamicstockratio",
				String.join(",", DynUtils.getDynamicTypeProperties("bcm_dynamicstockratio")), qfBuilder.toArray());

		Table<String, String, DynamicObject> table = HashBasedTable.create();
		if (result != null) {
			for (DynamicObject dy : result) {
				String rowKey = dy.getString("shareholder.number");
				String colKey = dy.getString("investeecompany.number");
				if (rowKey != null && colKey != null) {
					table.put(rowKey, colKey, dy);
				}
			}
		}
		return table;
	}

	/**
	 * Writes the confirmed static ratio taken from the FINPOWN entry of the confirm-scale map.
	 * That entry must be present, because it is rounded before any check.
	 */
	private void updateScaleDy(DynamicObject staticSale, InvRelationScaleInfo invRelationRatio) {
		boolean isSupportRuleKeepManual = ConfigServiceHelper.getBoolParam(invRelationRatio.getModel(),
				"isSupportRuleKeepManual");
		BigDecimal confirmscale = invRelationRatio.getConfirmScaleMap().get(InvConfirmScaleEnum.FINPOWN.getCode())
				.setScale(accuracy, RoundingMode.HALF_UP);
		// With the model's keep-manual option on and calc type "2", a record is left untouched if
		// it is marked deleted or if its equvscale differs from confirmscale, which means the
		// working value was changed by hand. Otherwise equvscale follows the new confirmed value.
		if (isSupportRuleKeepManual) {
			// 是否保持手工操作：2 保持手工变更值
			boolean isRuleKeepManual = "2".equals(invRelationRatio.getCalcType());
			if (isRuleKeepManual && (staticSale.getBoolean("isdelete")
					|| staticSale.getBigDecimal("equvscale").compareTo(staticSale.getBigDecimal("confirmscale")) != 0)) {
				return;
			}
			staticSale.set("equvscale", confirmscale);
		} else {
			staticSale.set("isdelete", "0");
		}

		staticSale.set("confirmscale", confirmscale);
		// For the minority and same-level relation types, minconfirmscale mirrors the confirmed
		// ratio. For other types it is the complement, so a confirmed 60.00 gives 40.00.
		if (InvRelaTypeEnum.MinRelaType.getType().equals(invRelationRatio.getRelationType())
				|| InvRelaTypeEnum.SameLevelRelaType.getType().equals(invRelationRatio.getRelationType())) {
			staticSale.set("minconfirmscale", confirmscale);
		} else {
			staticSale.set("minconfirmscale", BigDecimal.valueOf(100).subtract(confirmscale));
		}
		// Reaching this point always leaves the record active, including one that was soft-deleted
		// earlier.
		staticSale.set("isdelete", "0");
	}

	/**
	 * Fills the scope, member ids, relation type and audit fields of a new static ratio, then
	 * delegates the ratio values to updateScaleDy.
	 */
	private void createScaleDy(DynamicObject staticSale, InvRelationScaleInfo invRelationRatio, int maxRelaseq) {
		staticSale.set("scenario", invRelationRatio.getScenario());
		staticSale.set("year", invRelationRatio.getYear());
		staticSale.set("period", invRelationRatio.getPeriod());
		staticSale.set("model", invRelationRatio.getModel());
		staticSale.set("orgunit", invRelationRatio.getOrgUnitId());
		staticSale.set("shareholder", invRelationRatio.getShareholderId());
		staticSale.set("investeecompany", invRelationRatio.getInvestCompanyId());
		staticSale.set("invrelatype", invRelationRatio.getRelationType());
		staticSale.set("creator", RequestContext.get().getUserId());
		staticSale.set("createtime", new Date());
		staticSale.set("modifier", RequestContext.get().getUserId());
		staticSale.set("modifytime", new Date());
		// equvscale starts at 0. updateScaleDy replaces it only when the keep-manual option is on.
		staticSale.set("equvscale", new BigDecimal(0));
		staticSale.set("isusedinvrule", false);
		staticSale.set("isconfirmed", false);
		// Pre-increment on the local copy, so the stored relaseq is one above the maximum the
		// caller passed in.
		staticSale.set("relaseq", ++maxRelaseq);
		updateScaleDy(staticSale, invRelationRatio);
	}

	/**
	 * Builds a new dynamic ratio. The change type is resolved by matching the relation type code
	 * against the model's change types; an unknown code stores id 0. Level is fixed at 2.
	 */
	private void createDynamicDy(DynamicObject dynamicScale, InvRelationScaleInfo invRelationRatio, int maxRelaseq) {
		String relationType = invRelationRatio.getRelationType();
		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper
				.getInvChangetypeModel(invRelationRatio.getModel());
		ChangeTypeModel changeTypeModel = invChangetypeModel.get(relationType);

		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		Date now = TimeServiceHelper.now();

		dynamicScale.set("model", invRelationRatio.getModel());
		dynamicScale.set("scenario", invRelationRatio.getScenario());
		dynamicScale.set("year", invRelationRatio.getYear());
		dynamicScale.set("period", invRelationRatio.getPeriod());
		dynamicScale.set("merge", invRelationRatio.getOrgUnitId());
		dynamicScale.set("shareholder", invRelationRatio.getShareholderId());
		dynamicScale.set("investeecompany", invRelationRatio.getInvestCompanyId());
		dynamicScale.set("invchangetype", changeTypeModel == null ? 0L : changeTypeModel.getId());
		dynamicScale.set("modifierid", userId);
		dynamicScale.set("modifytime", now);
		dynamicScale.set("level", 2);
		// Stores maxRelaseq + 1, one above the seqnum maximum passed in by the caller.
		dynamicScale.set("seqnum", ++maxRelaseq);

		updateDynamicDy(dynamicScale, invRelationRatio);
	}

	/**
	 * Applies the three optional confirmed ratios (opening, movement, closing) from the
	 * confirm-scale map. A missing entry is simply skipped. Each present value is rounded to
	 * accuracy before it is stored.
	 */
	private void updateDynamicDy(DynamicObject dynamicScale, InvRelationScaleInfo invRelationScaleInfo) {
		BigDecimal confirmopenscale = invRelationScaleInfo.getConfirmScaleMap()
				.get(InvConfirmScaleEnum.FINBEGPOWN.getCode());
		BigDecimal confirmchangescale = invRelationScaleInfo.getConfirmScaleMap()
				.get(InvConfirmScaleEnum.FINMOVPOWN.getCode());
		BigDecimal confirmsharescale = invRelationScaleInfo.getConfirmScaleMap()
				.get(InvConfirmScaleEnum.FINENDPOWN.getCode());
		if (ConfigServiceHelper.getBoolParam(invRelationScaleInfo.getModel(), "isSupportRuleKeepManual")) {
			// 是否保持手工操作：2 保持手工变更值
			boolean isRuleKeepManual = "2".equals(invRelationScaleInfo.getCalcType());
			// In keep-manual mode with calc type "2", a record whose status reads true is skipped
			// entirely.
			if (isRuleKeepManual && dynamicScale.getBoolean("status")) {
				return;
			}
			dynamicScale.set("status", "0");
			// For each present value, the working field and its confirmed field are both
			// overwritten unless keep-manual applies and the working value differs from the
			// confirmed one. For example, openscale 30 with confirmopenscale 25 keeps both, so a
			// new value of 40 is ignored.
			if (!Objects.isNull(confirmopenscale)) {
				if (!isRuleKeepManual || dynamicScale.getBigDecimal("openscale")
						.compareTo(dynamicScale.getBigDecimal("confirmopenscale")) == 0) {
					confirmopenscale = confirmopenscale.setScale(accuracy, RoundingMode.HALF_UP);
					dynamicScale.set("openscale", confirmopenscale);
					dynamicScale.set("confirmopenscale", confirmopenscale);
				}
			}
			if (!Objects.isNull(confirmchangescale)) {
				if (!isRuleKeepManual || dynamicScale.getBigDecimal("changescale")
						.compareTo(dynamicScale.getBigDecimal("confirmchangescale")) == 0) {
					confirmchangescale = confirmchangescale.setScale(accuracy, RoundingMode.HALF_UP);
					dynamicScale.set("changescale", confirmchangescale);
					dynamicScale.set("confirmchangescale", confirmchangescale);
				}
			}
			if (!Objects.isNull(confirmsharescale)) {
				if (!isRuleKeepManual || dynamicScale.getBigDecimal("sharescale")
						.compareTo(dynamicScale.getBigDecimal("confirmsharescale")) == 0) {
					confirmsharescale = confirmsharescale.setScale(accuracy, RoundingMode.HALF_UP);
					dynamicScale.set("sharescale", confirmsharescale);
					dynamicScale.set("confirmsharescale", confirmsharescale);
				}
			}
		} else {
			// With the option off, only the confirmed fields are written and the working
			// openscale, changescale and sharescale values stay as they were.
			if (!Objects.isNull(confirmopenscale)) {
				confirmopenscale = confirmopenscale.setScale(accuracy, RoundingMode.HALF_UP);
				dynamicScale.set("confirmopenscale", confirmopenscale);
			}
			if (!Objects.isNull(confirmchangescale)) {
				confirmchangescale = confirmchangescale.setScale(accuracy, RoundingMode.HALF_UP);
				dynamicScale.set("confirmchangescale", confirmchangescale);
			}
			if (!Objects.isNull(confirmsharescale)) {
				confirmsharescale = confirmsharescale.setScale(accuracy, RoundingMode.HALF_UP);
				dynamicScale.set("confirmsharescale", confirmsharescale);
			}
			dynamicScale.set("status", "0");
		}
	}

	/**
	 * Resolves member numbers into ids on the info object. The org unit and investee company are
	 * looked up among entity members, and the shareholder among intercompany dimension members.
	 * Each lookup result is dereferenced directly, so every number must exist in the model.
	 */
	public void cvtInvrelationId(InvRelationScaleInfo invRelationRatio) {
		String modelNumber = MemberReader.findModelNumberById(invRelationRatio.getModel());
		IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(modelNumber, invRelationRatio.getOrgUnit());
		IDNumberTreeNode investeecompany = MemberReader.findEntityMemberByNum(modelNumber,
				invRelationRatio.getInvestCompany());
		Long investeecompanyId = investeecompany.getId();
		IDNumberTreeNode shareHolderMember = MemberReader
				.findMemberByNumber(MemberReader.findModelNumberById(invRelationRatio.getModel()),
						DimTypesEnum.INTERCOMPANY.getNumber(), invRelationRatio.getShareholder());

		invRelationRatio.setOrgUnitId(orgnode.getId());
		invRelationRatio.setInvestCompanyId(investeecompanyId);
		invRelationRatio.setShareholderId(shareHolderMember.getId());
	}

	/**
	 * Soft-deletes static ratios by setting isdelete to "1" rather than removing rows. A null
	 * shareholder or investee number is left out of the filter, which widens the delete to every
	 * value of that field.
	 */
	public void deleteStaticSaleLogic(InvRelationScaleInfo invRelationScaleInfo) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
		qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
		qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
		qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
		qfBuilder.add("orgunit.number", "=", invRelationScaleInfo.getOrgUnit());
		addQfIfNotNull(qfBuilder, "shareholder.number", invRelationScaleInfo.getShareholder());
		addQfIfNotNull(qfBuilder, "investeecompany.number", invRelationScaleInfo.getInvestCompany());
		qfBuilder.add("invrelatype", "=", invRelationScaleInfo.getRelationType());
		// Rows that are already deleted are excluded, so the logged count covers only the records
		// changed by this call.
		qfBuilder.add("isdelete", "!=", "1");

		// Only id and isdelete are loaded, which is enough to flip the flag and save.
		DynamicObject[] invRelations = BusinessDataServiceHelper.load("bcm_invrelation", "id,isdelete", qfBuilder.toArray());

		for (DynamicObject dynamicObject : invRelations) {
			dynamicObject.set("isdelete", "1");
		}
		SaveServiceHelper.save(invRelations);
		log.info(String.format(
				ResManager.loadKDString("成功删除静态股比%1$s条。", "InvRelationScaleService_1", "fi-bcm-business"),
				invRelations.length));
	}

	/**
	 * Soft-deletes dynamic ratios by setting status to the DISABLE code. Its filters mirror
	 * deleteStaticSaleLogic, with the merge entity and change type number in place of the org unit
	 * and relation type.
	 */
	public void deleteDynamicScaleLogic(InvRelationScaleInfo invRelationScaleInfo) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
		qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
		qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
		qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
		qfBuilder.add("merge.number", "=", invRelationScaleInfo.getOrgUnit());
		addQfIfNotNull(qfBuilder, "shareholder.number", invRelationScaleInfo.getShareholder());
		addQfIfNotNull(qfBuilder, "investeecompany.number", invRelationScaleInfo.getInvestCompany());
		qfBuilder.add("invchangetype.number", "=", invRelationScaleInfo.getRelationType());
		// Already-disabled rows are excluded, so the log reports only newly disabled records.
		qfBuilder.add("status", "!=", InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode());

		String selectProperties = String.join(",", "id", "status");
		DynamicObject[] stockRatios = BusinessDataServiceHelper.load("bcm_dynamicstockratio", selectProperties,
				qfBuilder.toArray());

		for (DynamicObject dynamicObject : stockRatios) {
			dynamicObject.set("status", InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode());
		}
		SaveServiceHelper.save(stockRatios);
		log.info(String.format(
				ResManager.loadKDString("成功删除动态股比%1$s条。", "InvRelationScaleService_2", "fi-bcm-business"),
				stockRatios.length));
	}

	/**
	 * 校验是否有成员的写权限
	 */
	public void checkDimWritePerm(InvRelationScaleInfo invRelationRatio) {
		Class<?> clazz = invRelationRatio.getClass();
		Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap = InvRelationSearchService
				.getAnnotation2FieldMap(clazz);
		try {
			// Null/existence errors and member-permission errors are merged into one map, with
			// later keys overwriting earlier ones. Any entry causes a single exception carrying
			// the map as JSON. Reflection and IO failures are logged and rethrown as
			// KDBizException.
			Map<String, String> maps = InvRelationSearchService.nullAndExistsCheck(invRelationRatio,
					invRelationRatio.getModel(), annotation2FieldMap);
			maps.putAll(InvRelationSearchService.memberPermCheck(invRelationRatio, invRelationRatio.getModel(),
					annotation2FieldMap));
			if (!maps.isEmpty()) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("校验不通过:%1$S", "InvRelationScaleService_3", "fi-bcm-business"),
						JSONUtils.toString(maps)));
			}
		} catch (IllegalAccessException | IOException e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Adds an equality filter on the given field whenever the value is non-null. An empty string
	 * still adds the filter. The parameter name aside, it is used for both shareholder and
	 * investee numbers.
	 */
	private void addQfIfNotNull(QFBuilder qfBuilder, String field, String investCompany) {
		if (Objects.nonNull(investCompany)) {
			qfBuilder.add(field, "=", investCompany);
		}
	}

}
