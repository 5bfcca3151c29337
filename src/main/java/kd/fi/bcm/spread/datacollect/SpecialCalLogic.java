/*
 * Prepares spreadsheet calculation formulas before they are evaluated, and merges per-organization
 * template customizations into a sheet. fixVFormulaHandle and fixGetAttrFormulaHandle install
 * callbacks on an ICalContext that rewrite each formula's parameter list. These callbacks append
 * the cell's own dimension members, swap EC or DC currency codes for a concrete currency, resolve
 * relative year and period keywords, and fill in a missing account book type or organization. The
 * callbacks share per-call state captured in closures: a map of period and year flags keyed by
 * formula UUID, and a cache of exchange periods. dealPeriodBy056 acts only on formulas whose flags
 * the formula handle has already recorded. The template half loads cell formulas and locks stored
 * per organization, optionally walking up the parent chain, writes them into the sheet and its
 * compressed JSON, and works out which individuation records apply to each target organization.
 */
package kd.fi.bcm.spread.datacollect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.VDataFormula;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections4.CollectionUtils;

public class SpecialCalLogic {

	/**
	 * Position of the entity parameter in a RefFormula parameter list, read through getParam.
	 */
	public static final Integer ENTITY_INDEX = 0;
	/**
	 * Position of the currency parameter in a RefFormula parameter list. It is read and also
	 * replaced in place, so a RefFormula needs at least five parameters to reach this branch.
	 */
	public static final Integer CURRENCY_INDEX = 4;
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SpecialCalLogic.class);


	/**
	 * Installs the per-formula rewrite handle, then the default-parameter handle. dimNumMap goes
	 * from a dimension short number, used as the prefix of a "dim.member" parameter, to a
	 * dimension number. dim2Number goes from a lower-cased dimension number to the member of the
	 * current cell. Each formula type gets its own treatment: exchange-rate formulas get a
	 * resolved currency, V formulas are completed with the cell's members, and reference, period
	 * and column-sum formulas receive the cell's member map.
	 */
	public static void fixVFormulaHandle(ICalContext ctx, Map<String, String> dimNumMap, Map<String, String> dim2Number) {
		// Cache of exchange periods for the last year, keyed by scenario and then period. It is
		// shared by every formula handled through this context, and it also keeps empty results,
		// so each scenario and period pair is looked up in the configuration only once.
		HashBasedTable<String, String, String> exchangePeriod = HashBasedTable.create();
		// Keyed by formula UUID. p1 is true when the formula named a period itself, and p2 is true
		// when the year in use is LastYear. dealPeriodBy056 reads these flags later, after this
		// handle has appended the cell's own period.
		Map<String, Pair<Boolean, Boolean>> periodAndYear4V = new HashMap<>(16);
		Long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
		// Model-level switch that decides whether V formulas for the last year get their period
		// swapped for the configured exchange period.
		boolean cm056 = ConfigServiceHelper.getBoolParam(modelId, "CM056");
		ctx.setFormulaHandle(f -> {
			if (f instanceof ExcRateFormula) {
				// exixtnumber mirrors the parameter list position by position, so an index found
				// in it can be used to remove the matching ParamItem.
				List<String> exixtnumber = new ArrayList<>();
				Map<String, String> formulaDimNumber = new HashMap<>(10);
				for (ParamItem item : f.getParamList()) {
					String[] splitArr = VFormula.splitDimAndMemb(item.toString());
					exixtnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
					formulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
				}
				// With no currency parameter, the cell's currency is appended. The map records DC
				// instead of the appended member, so the next step replaces that new item with the
				// currency resolved for the cell's entity and process.
				if(!exixtnumber.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
					f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
							+ dim2Number.get(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH))));
					formulaDimNumber.put(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH), "DC");
					exixtnumber.add(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH));
				}
				String currencyShortNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
				// DC is turned into a concrete currency through the entity and process. For
				// example, with params [e.X, c.DC, a.Y] the item at index 1 is removed and
				// "c.<resolved>" is appended at the end.
				if (formulaDimNumber.get(currencyShortNumber).equals("DC")) {
					// getOrgid throws KDBizException when the entity number cannot be resolved.
					// The exception is not caught here.
					long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH)));
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid,
							dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH)), "DC", 0L, 0L);
					f.getParamList().remove(exixtnumber.indexOf(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH)));
					f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
				}
			} else if (f instanceof VFormula) {
				List<String> existnumber = new ArrayList<>();
				Map<String, String> formulaDimNumber = new HashMap<>(10);
				try {
					// A single comma-joined parameter is split into separate items first, so the
					// loop below sees one "dim.member" per item.
					convetVFormula(f);
					for (ParamItem item : f.getParamList()) {
						String[] splitArr = VFormula.splitDimAndMemb(item.toString());
						existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
						formulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
					}
				} catch (Exception e) {
					// Any parse failure marks the formula with an invalid-parameter error and
					// skips the rest of its preparation.
					f.setException(new InvalidParamException(ResManager.loadKDString("参数格式错误。", "SpecialcalLogic_1", "fi-bcm-business", new Object[0])));
					log.error(e);
					return;
				}
				// 追加期间，如果公式中的期间维有值，则不需要进行追加
				// 追加年，如果公式中的年维有值为LastYear，则不需要进行追加，为CurrentYear或公式中无年维参数时，则追加
				boolean isWithPeriod = existnumber.contains(DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH));
				String yearDimShortNum = DimTypesEnum.YEAR.getShortNumber();
				// An explicit year in the formula decides isLastYear. Otherwise the dimNumMap
				// entry under the year short number is tested.
				int yearIndex = existnumber.indexOf(yearDimShortNum.toLowerCase(Locale.ENGLISH));
				boolean isLastYear = false;
				if (yearIndex != -1) {
					isLastYear = ("LastYear").equalsIgnoreCase(formulaDimNumber.get(yearDimShortNum.toLowerCase(Locale.ENGLISH)));
				} else {
					isLastYear = ("LastYear").equalsIgnoreCase(dimNumMap.get(yearDimShortNum));
				}
				// Records the flags before the cell's members are appended below, so they describe
				// the formula as written.
				periodAndYear4V.put(f.getUUID(), new Pair<>(isWithPeriod, isLastYear));
				//旧的过程成员替换为EIRpt
				List<String> oldProcess = Arrays.asList("IRpt","CS");
				String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
				// Legacy process members IRpt and CS are replaced by EIRpt. The replacement is
				// appended at the end, so existnumber is updated the same way to keep it aligned
				// with the parameter list.
				if (oldProcess.contains(formulaDimNumber.get(processShortNum))){
					int index = existnumber.indexOf(processShortNum);
					f.getParamList().remove(index);
					f.getParamList().add(new ParamItem(new StringBuilder().append(DimTypesEnum.PROCESS.getShortNumber()).append(".").append("EIRpt").toString()));
					existnumber.remove(index);
					existnumber.add(processShortNum);
				}
				//V公式中没有的，追加当前维度的值
				dimNumMap.forEach((key, value) -> {
					if(!existnumber.contains(key.toLowerCase(Locale.ENGLISH)) && dim2Number.get(value.toLowerCase(Locale.ENGLISH)) != null) {
						f.getParamList().add(new ParamItem(key + "." + dim2Number.get(value.toLowerCase(Locale.ENGLISH))));
						existnumber.add(key.toLowerCase(Locale.ENGLISH));
						formulaDimNumber.put(key.toLowerCase(Locale.ENGLISH), dim2Number.get(value.toLowerCase(Locale.ENGLISH)));
					}
				});
				// The period handle is reinstalled for each V formula. It captures the shared
				// cache and flag map, so the installed lambdas behave the same way.
				if (cm056) {
					ctx.setVFormulaPeriodHandle(formula -> dealPeriodBy056(modelId, formula, exchangePeriod, periodAndYear4V));
				}
			} else if (f instanceof RefFormula) {
				((RefFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
			} else if (f instanceof ExternalFormula && f.getName().toLowerCase(Locale.ENGLISH).startsWith("acct")) {
				dealAccountForAcct(ctx, f);
			} else if (f instanceof PeriodFormula) {
				((PeriodFormula) f).setCellMonth(dim2Number.get("period"));
				((PeriodFormula) f).setRptMonth(ctx.getPeriod());
			} else if (f instanceof XGetColSum) {
				((XGetColSum) f).setDimNumMap(dim2Number);
			} else if (f instanceof VDataFormula) {
				((VDataFormula) f).setDimNumMap(dim2Number);
			}
		});

		// Installed after the formula handle. Its V-formula branch reads the parameters that the
		// formula handle appended.
		fixCurYearAndPeriodHandle(ctx);

	}

	/**
	 * Expands one parameter such as "E.A,P.M1" into the separate items [E.A, P.M1]. It does
	 * nothing when the list is null, does not have exactly one item, or that item has no comma.
	 */
	public static void convetVFormula(IFormula f) {
		ParamList paramList = f.getParamList();
		if (paramList == null || paramList.size() != 1) {
			return;
		}
		String dims2mem = getParam(f, "", 0);
		if (dims2mem.indexOf(",") == -1) {
			return;
		}
		List<String> dim2MemList = Lists.newArrayList(dims2mem.split(","));
		for (int i = 0; i < dim2MemList.size(); i++) {
			String param = dim2MemList.get(i);
			// Every piece must contain a dot. On the first bad piece the formula gets an error
			// naming the whole string, and the pieces already split stay in the list.
			if (StringUtils.isEmpty(param) || param.indexOf('.') == -1) {
				f.setException(new InvalidParamException(
						String.format(ResManager.loadKDString("无效参数“%s”。", "VCalculate_1", "fi-bcm-business",
								new Object[0]), dims2mem)));
				return;
			}
			// The first piece replaces the original item in place, and the rest are appended after
			// it.
			if (i == 0) {
				paramList.remove(i);
				paramList.add(i, new ParamItem(param));
			} else {
				paramList.add(new ParamItem(param));
			}
		}
	}


	/**
	 * Swaps the period of a last-year V formula for the configured exchange period. It is called
	 * through the context's V-formula period handle after fixYearAndPeriod has resolved the year
	 * and period.
	 */
	private static void dealPeriodBy056(long modelId, IFormula f,HashBasedTable<String, String, String> exchangePeriod, Map<String, Pair<Boolean, Boolean>> periodAndYear4V) {
		// Each entry is consumed once. A formula whose flags were not recorded when the VFormula
		// was prepared, such as an exchange-rate formula, is left as it is.
		Pair<Boolean, Boolean> periodAndYear = periodAndYear4V.remove(f.getUUID());
		// 追加期间，如果公式中的期间维有值，则不需要进行追加
		// 追加年，如果公式中的年维有值为LastYear，则不需要进行追加，为CurrentYear或公式中无年维参数时，则追加
		if (periodAndYear == null || periodAndYear.p1 || !periodAndYear.p2) {
			return;
		}
		String periodNum = "";
		String sceneNum = "";
		ParamList paramList = f.getParamList();
		// The period item is removed, with i stepped back so the item that shifts into its slot is
		// not skipped. The scenario is read because the exchange period depends on it.
		for (int i = 0; i < paramList.size(); i++) {
			ParamItem item = paramList.get(i);
			String[] splitArr = VFormula.splitDimAndMemb(item.toString());
			if (DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(splitArr[0])) {
				periodNum = splitArr[1];
				paramList.remove(item);
				i--;
			} else if (DimTypesEnum.SCENARIO.getShortNumber().equalsIgnoreCase(splitArr[0])) {
				sceneNum = splitArr[1];
			}
		}
		// Without a configured exchange period, the original period is appended back unchanged.
		String exchangePeriodForLastYear = periodNum;
		if (exchangePeriod.contains(sceneNum, periodNum)) {
			String exchangePeriodNum = exchangePeriod.get(sceneNum, periodNum);
			if (StringUtils.isNotEmpty(exchangePeriodNum)) {
				exchangePeriodForLastYear = exchangePeriodNum;
			}
		} else {
			// On a cache miss the configuration is queried once. The result is stored even when
			// empty, so the same pair is not queried again.
			String exchangePeriodNum =  ConfigServiceHelper.getExchangePeriodForLastYear(modelId, sceneNum, periodNum);
			if (StringUtils.isNotEmpty(exchangePeriodNum)) {
				exchangePeriodForLastYear = exchangePeriodNum;
			}
			exchangePeriod.put(sceneNum, periodNum, exchangePeriodNum);
		}
		// Appended at the end of the list, after the other parameters.
		f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + exchangePeriodForLastYear));
	}

	/**
	 * ACCT函数未指定账簿类型时，按组织补充账簿类型
	 */
	public static void dealAccountForAcct(ICalContext ctx, IFormula f) {
		// Parameter 0 is the organization and parameter 1 is the account book type. An empty
		// organization falls back to the context organization.
		if (f instanceof ExternalFormula && f.getName().toLowerCase(Locale.ENGLISH).startsWith("acct")) {
			String accountBooksType = getParam(f, "", 1);
			String formulaOrg = getParam(f, "", 0);
			boolean hasEntity = StringUtils.isNotEmpty(formulaOrg);
			String orgStr =  hasEntity ? formulaOrg: ctx.getOrg();
			if (StringUtils.isEmpty(accountBooksType)) {
				// ThreadCache keys the result by organization text, so repeated ACCT formulas for
				// the same organization in one thread share one lookup.
				String accountTypeStr = (String) ThreadCache.get("accountBookType" + orgStr, () -> {
					// An organization named in the formula is resolved by number within the cube.
					// Otherwise the context's organization id is used.
					Long orgId = hasEntity ? MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgStr).getId(): ctx.getOrgId();
					return getAccountBookType(orgId);
				});
				// Only a type that was found replaces the parameter. Removing and re-adding at
				// index 1 keeps the organization at index 0 in place.
				if (StringUtils.isNotEmpty(accountTypeStr)) {
					f.getParamList().remove(1);
					f.getParamList().add(1, new ParamItem(new StringExpr(accountTypeStr)));
				}
			}
		}
	}

	/**
	 * Reads the number of entitypart.accounttype for the entity member. It returns an empty string
	 * when the member, its part, or its account type is absent.
	 */
	public static String getAccountBookType(Long orgId) {
		DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
				"entitypart, entitypart.accounttype", new QFilter("id", "=", orgId).toArray());
		String accountTypeStr = "";
		if (entity == null) {
			return accountTypeStr;
		}
		Object entitypart = entity.get("entitypart");
		if (entitypart != null) {
			Object accountType = ((DynamicObject) entitypart).get("accounttype");
			if (accountType != null) {
				accountTypeStr = ((DynamicObject) accountType).getString("number");
			}
		}
		return accountTypeStr;
	}


	public static void fixGetAttrFormulaHandle(ICalContext ctx, SpreadManager spreadManager,
											   Map<String, String> dim2Number) {
		// Short number to dimension number, and its inverse below. Collectors.toMap throws
		// IllegalStateException if two short numbers map to the same dimension number.
		Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber());
		Map<String, String> number2shortNum = dimensionShortNumber2NumberMap.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
		// Computed once per call. It is empty when the filter or page entity is missing, not
		// found, or a leaf.
		String orgNum = getNotLeafOrgNum(ctx, spreadManager);
		ctx.setFormulaHandle(f -> {
			fixGetAttrFormula(ctx, spreadManager, dim2Number, dimensionShortNumber2NumberMap, f);
			fixGetJLEntryFormula(spreadManager, dim2Number, dimensionShortNumber2NumberMap,number2shortNum,orgNum, f);
		});
	}

	private static String getNotLeafOrgNum(ICalContext ctx, SpreadManager spreadManager) {
		String orgNum = getEntityFilterDomainNumOrPage(spreadManager);
		return clearLeafOrg(ctx, orgNum);
	}

	/**
	 * 过滤为叶子节点的组织
	 */
	private static String clearLeafOrg(ICalContext ctx, String orgNum) {
		// Keeps the number only for an existing, non-leaf entity member; any other case yields an
		// empty string.
		if (StringUtils.isNotEmpty(orgNum)) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgNum);
			orgNum = IDNumberTreeNode.NotFoundTreeNode != entity && !entity.isLeaf() ? orgNum : "";
		}
		return orgNum;
	}

	private static void fixGetAttrFormula(ICalContext ctx, SpreadManager spreadManager, Map<String, String> dim2Number,
										  Map<String, String> dimensionShortNumber2NumberMap, IFormula f) {
		// For a GET-attribute formula whose first argument is a cell reference, alone or as the
		// right side of a binary expression, it passes along the dimension member carried by the
		// referenced header cell.
		if (f instanceof GetDimAttrFormula) {
			((GetDimAttrFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
			Object param = ((GetDimAttrFormula) f).getParamList().get(0).getParam();
			if (param instanceof ReferenceExpr
					|| (param instanceof BinaryOperationExpr
					&& ((BinaryOperationExpr) param).getRight() instanceof ReferenceExpr)) {
				// pos2Point turns the A1-style text into a point, where y is the table row and x
				// the column.
				Point cellpoint = ExcelUtils.pos2Point(getParam4getdim(f));
				Cell cell = null;
				List<List<Cell>> table = spreadManager.getBook().getSheet(0).getTable();
				List<Cell> cols = table.get(cellpoint.y);
				if (CollectionUtils.isEmpty(cols)) {
					return;
				}
				cell = cols.get(cellpoint.x);
				if (cell != null) {
					Object userObject = cell.getUserObject("KEY_DIM_FLAG");
					// KEY_DIM_FLAG holds the dimension members attached to a header cell. The row
					// or column dimension is set only when exactly one member is attached.
					if (userObject != null) {
						List<DimMember> dimMemberList = (List<DimMember>) userObject;
						if (dimMemberList.size() == 1) {
							Map<String, String> map = Maps.newHashMap();
							DimMember dimMember = dimMemberList.get(0);
							String dimNum = dimMember.getDimension().getNumber();
							// Turns the dimension number back into its short number by a
							// case-insensitive scan. If nothing matches, "dimNum" is left out of
							// the map.
							for (Map.Entry<String, String> entry : dimensionShortNumber2NumberMap.entrySet()) {
								if (entry.getValue().equalsIgnoreCase(dimNum)) {
									map.put("dimNum", entry.getKey());
									break;
								}
							}
							map.put("dimMemNum", dimMember.getNumber());
							((GetDimAttrFormula) f).setColRowDim(map);
							return;
						}
					}
				}
			}
		}
	}



	/**
	 * 处理JLENTRY函数
	 */
	private static void fixGetJLEntryFormula(SpreadManager spreadManager, Map<String, String> dim2Number,
											 Map<String, String> dimensionShortNumber2NumberMap, Map<String, String> number2shortNum,
											String orgNum, IFormula f) {
		// Completes a JLENTRY formula. An empty first parameter is filled with the non-leaf
		// organization. The third parameter is a comma list of dimension specs, which is rewritten
		// with members from referenced cells and the current cell.
		if (f instanceof GetJLEntryFormula){
			ParamList paramList = f.getParamList();
			//补充组织
			String firstParam = getParam(f, "", 0);
			if (StringUtils.isEmpty(firstParam)) {
				// orgNum can be empty here, in which case the parameter becomes an empty item.
				paramList.set(0, new ParamItem(orgNum));
			}
			//获取维度
			String thirdParam = getParam(f, "", 2);
			Boolean flag = false;
			String[] splitDim = thirdParam.split(",");
			Cell cell = null;
			List<List<Cell>> table = spreadManager.getBook().getSheet(0).getTable();
			Map<String, String> dim2memMap = new HashMap<>(10);
			for (int i = 0; i < splitDim.length; i++) {
				String dim2memParam = splitDim[i];
				// Separators are tried in the order "@", ".", then "|", each split at its first
				// occurrence. For example, "E@X" gives {E:X}, "P.M1" gives {P:M1}, and "A|B3"
				// gives {A:B3}.
				Map<String, String> dim2num = splitDimAndNum(dim2memParam, "@");
				if (dim2num.size() == 0) {
					dim2num = splitDimAndNum(dim2memParam, ".");
					if (dim2num.size() == 0) {
						dim2num = splitDimAndNum(dim2memParam, "|");
					}
				}
				dim2memMap.putAll(dim2num);
				// The "short|cellref" form takes the member from a header cell. That dimension's
				// member is written back as "short.member" in place of the spec.
				if(splitDim[i].contains("|")){
					String[] dim2Ref = dim2memParam.split("\\|");
					if(dim2Ref.length == 2){
						String ref = dim2Ref[1];
						String dimShortNum = dim2Ref[0];
						// Specs whose short number is not a known dimension are left as written.
						String dimNum = dimensionShortNumber2NumberMap.get(dimShortNum);
						if (StringUtils.isEmpty(dimNum)) {
							continue;
						}
						try {
							// Only a plain cell reference is followed. Any other expression leaves
							// the spec unchanged.
							Expression parse = ExcelFormulaPaserHelper.parse(ref);
							if (parse instanceof ReferenceExpr) {
								ReferenceExpr refExp = (ReferenceExpr) parse;
								List<Cell> cols = table.get(refExp.getRow());
								if (CollectionUtils.isNotEmpty(cols)) {
									cell = cols.get(refExp.getCol());
								}
								if (cell != null) {
									Object userObject = cell.getUserObject("KEY_DIM_FLAG");
									if (userObject instanceof List) {
										List<DimMember> dimMemberList = (List<DimMember>) userObject;
										for (DimMember dimMember : dimMemberList) {
											if(dimNum.equals(dimMember.getDimension().getNumber())){
												String number = dimMember.getNumber();
												// Member numbers containing a dot are bracketed so
												// that a later "dim.member" split is not cut short.
												// For example, member 1.01 becomes "A.[1.01]".
												if(StringUtils.isNotEmpty(number) && number.contains(".")){
													number = "[" + number + "]";
												}
												String join = String.join(".", dimShortNum, number);
												splitDim[i] = join;
												flag = true;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							log.error(e);
						}

					}

				}
			}

			List<String> dim2memList = Arrays.stream(splitDim).collect(Collectors.toList());
			//补充维度值
			for (Map.Entry<String, String> dim2Mem : dim2Number.entrySet()) {
				// dim2Number is keyed by dimension number, so the inverse map converts the key to
				// the short number the formula uses. Dimensions the formula already specifies are
				// not added again.
				if (!dim2memMap.containsKey(number2shortNum.get(dim2Mem.getKey()))) {
					String number = dim2Mem.getValue();
					if(StringUtils.isNotEmpty(number) && number.contains(".")){
						number = "[" + number + "]";
					}
					dim2memList.add(String.join(".", number2shortNum.get(dim2Mem.getKey()), number));
					flag = true;
				}
			}
			// The third parameter is rebuilt only if a spec was resolved or a dimension was
			// appended.
			if (flag) {
				String newThirdParam = String.join(",",dim2memList);
				paramList.set(2,new ParamItem(new StringExpr(newThirdParam)));
			}
		}
	}

	/**
	 * The filter domain is searched first. The page domain is used only when the filter domain
	 * yields no entity number.
	 */
	private static String getEntityFilterDomainNumOrPage(SpreadManager spreadManager) {
		List<IDimension> dimensions = spreadManager.getFilter().getFilterDomain().getDimensions();
		String orgNum = getEntityNumByDims(dimensions);
		if (StringUtils.isEmpty(orgNum)) {
			List<IDimension> pageDims = spreadManager.getFilter().getPageDomain().getDimensions();
			orgNum = getEntityNumByDims(pageDims);
		}
		return orgNum;
	}

	/**
	 * Returns the first member of the first entity dimension, or an empty string when no dimension
	 * is the entity.
	 */
	private static String getEntityNumByDims(List<IDimension> dimensions) {
		String orgNum = "";
		for (IDimension dimension : dimensions) {
			if (!DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimension.getNumber())) {
				continue;
			}
			IDimMember iDimMember = dimension.getMembers().get(0);
			if (iDimMember != null) {
				orgNum = iDimMember.getNumber();
			}
			break;
		}
		return orgNum;
	}

	/**
	 * 按分隔符拆分为维度与成员
	 * @param dim2memParam   参数
	 * @param reg    分隔符
	 */
	private static Map<String, String> splitDimAndNum(String dim2memParam, String reg){
		// Splits at the first occurrence of the separator, so "a.b.c" with "." gives {a: b.c}. It
		// returns an empty map when the separator is absent.
		Map<String, String> dim2MemMap = new HashMap<>(1);
		if (dim2memParam.contains(reg)) {
			int first = dim2memParam.indexOf(reg);
			String dim = dim2memParam.substring(0, first);
			String member = dim2memParam.substring(first + 1);
			dim2MemMap.put(dim, member);
			return dim2MemMap;
		}
		return dim2MemMap;
	}

	/**
	 * Default-parameter handle. Exchange-rate and V formulas get their year and period resolved,
	 * and V and reference formulas also get EC or DC turned into a concrete currency.
	 */
	private static void fixCurYearAndPeriodHandle(ICalContext ctx) {
		ctx.setDefaultParamHandle(f -> {
			if (f instanceof ExcRateFormula) {
				fixYearAndPeriod(f, ctx);
			}else if (f instanceof VFormula) {
				// Rebuilds the dimension list from the parameters as they stand now, which
				// includes the items appended by the formula handle.
				List<String> existnumber = new ArrayList<>(16);
				Map<String, String> famulaDimNumber = new HashMap<>(10);
				try {
					for (ParamItem item : f.getParamList()) {
						String[] splitArr = VFormula.splitDimAndMemb(item.toString());
						existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
						famulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
					}
				} catch (Exception e) {
					f.setException(e);
					log.error(e);
					return;
				}
				String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
				String currencyShowNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
				if (existnumber.contains(currencyShowNumber)) {
					//货币值设置
					int index = existnumber.indexOf(currencyShowNumber);
					String currencyNumber = famulaDimNumber.get(currencyShowNumber);
					// EC and DC are replaced only when the formula carries an entity. The lookup
					// uses the formula's own entity and process, and a failure marks the formula
					// and skips year and period resolution.
					if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
						String orgnum = famulaDimNumber.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH));
						String process = famulaDimNumber.get(processShortNum);
						if (orgnum != null) {
							try {
								long orgId = getOrgid(ctx, orgnum);
								Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgId, process, currencyNumber, 0L, 0L);
								f.getParamList().remove(index);
								f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
							} catch (Exception e) {
								f.setException(e);
								return;
							}
						}

					}
				}
				//年期间值取值
				fixYearAndPeriod(f, ctx);
			} else if (f instanceof RefFormula) {
				// The context currency is the default. A non-empty currency parameter at index 4
				// overrides it, and in the same way a non-empty parameter at index 0 overrides the
				// entity from the member map.
				String curNum = ctx.getCurrency();
				curNum = getParam(f, curNum, CURRENCY_INDEX);
				// This map was set by the formula handle for reference formulas, so that handle
				// must have run on the formula first.
				Map<String, String> dim2Number = ((RefFormula) f).getDim2MemMap();
				String orgnum = dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH));
				orgnum = getParam(f, orgnum, ENTITY_INDEX);
				if ("EC".equals(curNum) || "DC".equals(curNum)) {
					String processNum = dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH));
					if (orgnum != null && processNum != null) {
						try {
							long orgid = getOrgid(ctx, orgnum);
							Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(),
									orgid, processNum, curNum, 0L, 0L);
							// Removing and re-inserting at the same index keeps the other
							// positional parameters where they are.
							f.getParamList().remove(CURRENCY_INDEX.intValue());
							f.getParamList().add(CURRENCY_INDEX, new ParamItem(new StringExpr(msg.p2)));
						} catch (Exception e) {
							f.setException(e);
						}
					}
				}
			}
		});

	}


	/**
	 * Resolves an entity number to its id. A number containing "_" is tried as given. Otherwise,
	 * with the context property orgpnumber "P" and orgnum "C1", "P_C1" is tried first and then
	 * "C1". An id of 0 or -1 counts as not found and raises KDBizException.
	 */
	private static long getOrgid(ICalContext ctx, String orgnum) {
		String longorgnum = "";
		String orgpnumber = (String) ctx.getProperty("orgpnumber");
		if (orgnum.contains("_")) {
			longorgnum = orgnum;
		} else if (StringUtils.isNotEmpty(orgpnumber)) {
			longorgnum = orgpnumber + "_" + orgnum;
		}
		IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(),longorgnum);
		if (IDNumberTreeNode.NotFoundTreeNode.equals(entityMemberByNum)){
			entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgnum);
		}
		Long id = entityMemberByNum.getId();
		if (id != 0 && id != -1) {
			return id;
		}
		throw new KDBizException(String.format(ResManager.loadKDString("组织编码不存在：%s。", "SpecialcalLogic_2", "fi-bcm-business", new Object[0]),orgnum));
	}

	/**
	 * Returns the text of the parameter at index, unwrapping a StringExpr to its raw value. It
	 * returns paramNum unchanged when the item is null or its text is empty.
	 */
	public static String getParam(IFormula f,String paramNum,int index){
		ParamItem paramItem = f.getParamList().get(index);
		if(paramItem!=null&&StringUtils.isNotEmpty(paramItem.toString())){
			if (paramItem.getParam() instanceof StringExpr) {
				paramNum = ((StringExpr) paramItem.getParam()).getValue();
			} else {
				paramNum = paramItem.getParam().toString();
			}
		}
		return paramNum;
	}

	/**
	 * Returns the A1 text of a reference argument, or of the right side of a binary expression.
	 * Otherwise it returns an empty string.
	 */
	public static String getParam4getdim(IFormula f){
        ParamItem paramItem = f.getParamList().get(0);
        if (paramItem != null && StringUtils.isNotEmpty(paramItem.toString())) {
            if (paramItem.getParam() instanceof ReferenceExpr) {
                return paramItem.getParam().toString();
            }else if(paramItem.getParam() instanceof BinaryOperationExpr && ((BinaryOperationExpr) paramItem.getParam()).getRight() instanceof ReferenceExpr){
                return ((BinaryOperationExpr) paramItem.getParam()).getRight().toString();
            }
        }
        return "";
    }

	/**
	 * Strips the year and period items, resolves the keywords CurrentYear, LastYear, CurrentPeriod
	 * and LastPeriod against the context, and appends the results at the end. When a relative
	 * value cannot be resolved, the original items are re-added and false is returned without
	 * calling the period handle.
	 */
	private static boolean fixYearAndPeriod(IFormula f, ICalContext ctx) {
		String yearmem = "";
		String preiodmem = "";
		// Each removal steps i back so the item that moves into the freed slot is still examined.
		for (int i = 0; i < f.getParamList().size(); i++) {
			ParamItem item = f.getParamList().get(i);
			String[] splitArr = VFormula.splitDimAndMemb(item.toString());
			if(DimTypesEnum.YEAR.getShortNumber().equalsIgnoreCase(splitArr[0])) {
				yearmem = splitArr[1];
				f.getParamList().remove(item);
				i--;
			}else if(DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(splitArr[0])) {
				preiodmem = splitArr[1];
				f.getParamList().remove(item);
				i--;
			}
		}
		if(StringUtils.isNotEmpty(yearmem)) {
			if("CurrentYear".equals(yearmem)) {
				yearmem = ctx.getYear();
			}else if("LastYear".equals(yearmem)) {
				Optional<String> year = PeriodUtils.getLastYear(ctx.getCubeNumber(), ctx.getYear());
				if (!year.isPresent()){
					f.getParamList().add(new ParamItem("" + DimTypesEnum.YEAR.getShortNumber() + "." + yearmem + ""));
					f.getParamList().add(new ParamItem("" + DimTypesEnum.PERIOD.getShortNumber() + "." + preiodmem + ""));
					return false;
				}
				yearmem = year.get();
			}
		}
		if(StringUtils.isNotEmpty(preiodmem)) {
			if("CurrentPeriod".equals(preiodmem)) {
				preiodmem = ctx.getPeriod();
			}else if("LastPeriod".equals(preiodmem)) {
				// LastPeriod is computed from the already-resolved year, or the context year if
				// none was given, and from the context period. The call returns both year and
				// period, because stepping back from the first period can cross into the previous
				// year.
				String curfy = StringUtils.isEmpty(yearmem) ? ctx.getYear() : yearmem;
				String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), curfy, ctx.getPeriod(),true);
				if(yearandperiod[0]==null) {
					f.getParamList().add(new ParamItem("" + DimTypesEnum.YEAR.getShortNumber() + "." + yearmem + ""));
					f.getParamList().add(new ParamItem("" + DimTypesEnum.PERIOD.getShortNumber() + "." + preiodmem + ""));
					return false;
				}
				yearmem = yearandperiod[0];
				preiodmem = yearandperiod[1];
			}
		}
		if(StringUtils.isNotEmpty(yearmem)) {
			f.getParamList().add(new ParamItem("" + DimTypesEnum.YEAR.getShortNumber() + "." + yearmem + ""));
		}
		if(StringUtils.isNotEmpty(preiodmem)) {
			f.getParamList().add(new ParamItem("" + DimTypesEnum.PERIOD.getShortNumber() + "." + preiodmem + ""));
		}
		// The configured period handle, such as dealPeriodBy056, runs only after a successful
		// resolution. It sees the appended year and period items.
		if (ctx.getVFormulaPeriodHandle() != null) {
			ctx.getVFormulaPeriodHandle().handle(f);
		}
		return true;
	}

	/**
	 * Looks up the member map stored under the key "tid||orgNum" and lower-cases its keys. A
	 * currency of EC is replaced by the entity's own currency. It returns an empty map when the
	 * key is absent.
	 */
	public static Map<String, String> getDim2NumberLowCase(DataCollectModel dataCollectModel, long tid, String orgNum) {
		Map<String, String> map = new HashMap<>();
		String key = tid + "||" + orgNum;
		if (dataCollectModel.getIdMaps().containsKey(key)) {
			Map<String, String> m = dataCollectModel.getIdMaps().get(key);
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey()) && "EC".equals(e.getValue())) {
					//设置组织记账本位币
					map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency());
				} else {
					map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
				}
			}
		}
		return map;
	}


	/**
	 * Same as the model variant, but the maps are keyed by template id alone.
	 */
	public static Map<String, String> getDim2NumberLowCase(OrgDCContext ctx, long tid, String orgNum) {
		Map<String, String> map = new HashMap<>();
		if (ctx.getComMemMaps().containsKey(tid)) {
			Map<String, String> m = ctx.getComMemMaps().get(tid);
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey()) && "EC".equals(e.getValue())) {
					//设置组织记账本位币
					map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency());
				} else {
					map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
				}
			}
		}
		return map;
	}

	/**
	 * Copies formulas onto data-domain cells whose member numbers, joined by "|", equal a
	 * formula's row and column member numbers. Formulas without members are skipped, and for a
	 * repeated key the last formula put wins.
	 */
	public static void replaceOrgFormula(Collection<AbstractFormula> allformulas,Sheet sheet){
		Map<String, String> formula = new HashMap<>(16);
		allformulas.forEach(f->{
			if (f.getRowcolMemNum().length > 0) {
				formula.put(SpecialCalLogic.getKey(f),f.getFormulaStr());
			}
		});
		sheet.iteratorCells(c->{
			if(c.isMdDataDomain()){
				String key = SpecialCalLogic.getKey(c);
				if(formula.containsKey(key)){
					c.setFormula(formula.get(key));
				}
			}
		});
	}

	/**
	 * 加载我的模板中的公式和锁定信息
	 * @param sm
	 * @param modelId：模型id
	 * @param templateId    模板id
	 * @param orgId             公司id
	 * @param isWithParent  是否需要去加载父级公式的标识
	 * 返回设置了公式或锁定信息的单元格
	 * */
	public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager sm,long modelId
			,long templateId,long orgId,boolean isWithParent){
		// A maximum cell id of -1 means no cell carries an id, so there is nothing to match
		// against.
		List<Cell> cells = new ArrayList<>(16);
		Sheet sheet = sm.getBook().getSheet(0);
		if(sheet.getMaxCellId() == -1){
			return cells;
		}
		// Maps the organization to its base member before looking it up by id in the model.
		orgId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
		IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(Long.valueOf(modelId)),orgId);
		boolean self = ConfigServiceHelper.getBoolChildParam(modelId,"isSupportNewMytemplate","self");
		//根据配置项和isWithParent参数，确定是否需要去加载父级公式
		Map<Integer, Object> orgCellFormulas = getOrgCellFormulasAndLocks(numberTreeNode,modelId,templateId,true,isWithParent && !self);
		Map<Integer, Object> orgCellLocks = getOrgCellFormulasAndLocks(numberTreeNode,modelId,templateId,false,isWithParent && !self);
		if(orgCellFormulas.isEmpty() && orgCellLocks.isEmpty()){
			return cells;
		}
		sheet.iteratorCells(cell->{
			Integer cellId = cell.getCellId();
			// Cells without an id are skipped. A cell is returned if it received a formula, a
			// lock, or both.
			if(cellId != -1){
				boolean isExit = false;
				if(orgCellFormulas.get(cellId) != null){
					cell.setFormula(orgCellFormulas.get(cellId).toString());
					isExit = true;
				}
				if(orgCellLocks.get(cellId) != null){
					cell.setLock((Boolean) orgCellLocks.get(cellId));
					isExit = true;
				}
				if(isExit){
					cells.add(cell);
				}
			}
		});
		return cells;
	}

	private static Consumer setTemplateFilter(long templateId){
		// Adds a template equality condition to the QFilter it is given, and ignores any other
		// input.
		return e -> {
			if(e instanceof QFilter){
				((QFilter) e).and("template", "=", templateId);
			}
		};
	}

	/**
	 * 处理Cell携带的公式信息
	 * @param cells 需要处理的cell
	 * @param sheetname spread中的表名
	 * @param json spread中的json
	 * @return 处理后json的字符串
	 * */
	public static String dealSpreadJson(List<Cell> cells,String sheetname,String json) {
		// The JSON is decompressed and parsed with key order kept, so the re-serialized sheet
		// keeps its layout.
		String ssjson = JsonSerializerUtil.uncompress(json);
		JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
		JSONObject dataTable = DataAndJsonTranslator.getDataTable(obj, sheetname);
		FormulaChecker formulaChecker = new FormulaChecker();
		for(Cell c : cells){
			// Cells whose formula is not pure Excel and that carry no "locked" marker are skipped.
			if (c.hasFormula() && !formulaChecker.checkIsOnlyExcel(c.getFormula()) && c.getUserObject("locked") == null) {
				// 非纯Excel公式且无锁定信息的单元格不处理
				continue;
			}
			// Row and cell objects are keyed by index strings and created when missing, so cells
			// without stored content still receive the update.
			JSONObject rowObject = (JSONObject) dataTable.get(c.getRow()+"");
			if(rowObject == null){
				rowObject = new JSONObject();
				dataTable.put(c.getRow()+"", rowObject);
			}
			JSONObject cell = (JSONObject) rowObject.get(c.getCol()+"");
			if(cell == null){
				cell = new JSONObject();
				rowObject.put(c.getCol()+"", cell);
			}
			if(c.getFormula() != null){
				if(org.apache.commons.lang3.StringUtils.isEmpty(c.getFormula())){
					cell.remove("formula");//公式为空时移除公式
				}else{
					cell.put("formula", c.getFormula());
				}
				// The cached value is reset to 0 whenever the formula is set or cleared.
				cell.put("value",0);
			}

			if(c.getUserObject("locked") != null){
				cell.put("locked",c.isLock());
			}
		}

		// The result is the text "base64" followed by the Base64 of the gzip-compressed JSON.
		byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(obj.toJSONString()));
		String bbs = new String(bb);
		return "base64" + bbs;
	}

	/**
	 * 获得目标组织在模板上的个性化公式或锁
	 * @param numberTreeNode 目标组织
	 * @param modelId 模型id
	 * @param templateId 模板id
	 * @param isFormula 是否查询公式，否则查询锁
	 * @param isNeedParent 是否需要向上查父级进行填充
	 * */
	private static Map<Integer, Object> getOrgCellFormulasAndLocks(IDNumberTreeNode numberTreeNode, long modelId, long templateId, boolean isFormula,boolean isNeedParent) {
		// Queries cell formulas or cell locks for one template. When parents are needed, the
		// organization's long number is split on "!" into its chain, and rows are applied in that
		// chain's order, so a later organization overrides an earlier one for the same cell id.
		// For example, with "A!B!C", C's entry wins over B's and A's. Otherwise only the
		// organization's own number is matched.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("template","=",templateId);
		List<String> orgList = new ArrayList<>(16);
		if(isNeedParent){
			String[] split = numberTreeNode.getLongNumber().split("!");
			orgList.addAll(Arrays.asList(split));
			qFilter.and("orgnumber","in",orgList);
		}else{
			qFilter.and("orgnumber","=",numberTreeNode.getNumber());
		}
		String selecctPros = "";
		String entityName = "";
		if(isFormula){
			selecctPros = "cell,formula,orgnumber";
			entityName = "bcm_cellformula";
		}else{
			selecctPros = "cell,lockstatus,orgnumber";
			entityName = "bcm_mytemplate_celllock";
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selecctPros, qFilter.toArray());
		if(CollectionUtils.isEmpty(dynamicObjects)){
			// An empty result gives an empty map. Callers test both maps for emptiness before
			// touching the sheet.
			return new HashMap<>(16);
		}
		Map<Integer, Object> result = new HashMap<>(dynamicObjects.size());
		// Caches property lookups per entity and field across rows.
		Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
		String finalEntityName = entityName;
		if(isNeedParent){
			Map<String, List<DynamicObject>> orgCellFormula = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "orgnumber", e)), Collectors.toList()));
			for (String org : orgList) {
				if(orgCellFormula.get(org) == null || orgCellFormula.get(org).isEmpty()){
					continue;
				}
				for (DynamicObject dy : orgCellFormula.get(org)) {
					result.put(dy.getInt(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "cell", dy)),
							isFormula? dy.getString(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "formula", dy)) : dy.getBoolean(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "lockstatus", dy)));
				}
			}
		}else{
			dynamicObjects.forEach(e -> result.put(e.getInt(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "cell", e)),
					isFormula ? e.getString(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "formula", e)) : e.getBoolean(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "lockstatus", e))));
		}
		return result;
	}


	/**
	 * Joins the formula's row and column member numbers with "|". This must match getKey(Cell) for
	 * replaceOrgFormula to pair them.
	 */
	private static String getKey(AbstractFormula formula){
		return Joiner.on("|").join(formula.getRowcolMemNum());
	}

	private static String getKey(Cell cell){
		List<String> mems = new ArrayList<>(10);
		cell.getMemberFromUserObject().forEach(m->{
			mems.add(m.getNumber());
		});
		return Joiner.on("|").join(mems);
	}

	/**
	 * 判断个性化是否是横项目级别
	 *
	 * @param modelId : 模型id
	 * @return : boolean
	 */
	public static boolean isSelfIndividauation(long modelId) {
		// True when the individuation feature is off, or when it is on with the self child option.
		boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate");
		boolean self = ConfigServiceHelper.getBoolChildParam(modelId, "isSupportNewMytemplate", "self");
		return !boolParam || (boolParam && self);
	}

	/**
	 * 获取目标组织对应个性化数据
	 *
	 * @param selectnodes   :   目标组织编码
	 * @param modelId       :   模型id
	 * @param consumer      :   个性化查询条件
	 *
	 * @return : java.util.Map<java.lang.String, java.util.Set < kd.bos.dataentity.entity.DynamicObject>>
	 */
	public static Map<String, Set<DynamicObject>> getTarorg2individuations(Set<String> selectnodes, long modelId,
																		   Consumer consumer) {
		// Groups active individuations by target organization. Without self-level individuation,
		// each target also inherits records from every organization in its long-number chain. The
		// consumer can narrow the query, for example to one template.
		Map<String, Set<DynamicObject>> tarorg2individuations = new HashMap<>(16);
		String cube = MemberReader.findModelNumberById(modelId);
		Set<String> allorgs = new HashSet<>(16);
		Map<String, List<String>> tarOrg2ParentOrg = new HashMap<>(16);
		boolean selfIndividauation = isSelfIndividauation(modelId);
		//非本级个性化时，需要上查父级组织
		if (!selfIndividauation) {
			for (String selectnode : selectnodes) {
				String longNumber = MemberReader.findEntityMemberByNum(cube, selectnode).getLongNumber();
				String[] split = longNumber.split("!");
				List<String> parentOrgs = Arrays.asList(split);
				allorgs.addAll(parentOrgs);
				tarOrg2ParentOrg.put(selectnode, parentOrgs);
			}
		} else {
			for (String selectnode : selectnodes) {
				tarOrg2ParentOrg.put(selectnode, Collections.singletonList(selectnode));
			}
		}

		// The selected organizations are always queried, which matters in the self-level case
		// where no chain is collected.
		allorgs.addAll(selectnodes);
		QFilter qFilter = new QFilter("model", "=", modelId).and("tarorg", "in", allorgs);
		if (consumer != null) {
			consumer.accept(qFilter);
		}
		DynamicObjectCollection individuations = QueryServiceHelper.query("bcm_individuation",
				"template.id,template.number,template.name,template.versionnumber,sourceorg,sourceorgid,status,tarorg",
				qFilter.toArray());
		if (CollectionUtil.isEmpty(individuations)) {
			return tarorg2individuations;
		}
		// 过滤方案
		Map<String, Set<DynamicObject>> tarorg2filters = individuations.stream()
				.filter(e -> "1".equals(e.getString("status")))
				.collect(Collectors.groupingBy(e -> e.getString("tarorg"),
						Collectors.toCollection(() -> new TreeSet<>(
								Comparator.comparing(o1 -> o1.getString("sourceorg") + o1.getString("template.id"))))));
		Map<String, Set<DynamicObject>> tarorg2dys = individuations.stream()
				.filter(e -> "0".equals(e.getString("status")))
				.collect(Collectors.groupingBy(e -> e.getString("tarorg"),
						Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o1 -> o1.getString("sourceorg") + o1.getString("template.id"))))
				));
		individuations.clear();
		for (Map.Entry<String, List<String>> tarorg2parents : tarOrg2ParentOrg.entrySet()) {
			String tar = tarorg2parents.getKey();
			// Keeps one individuation per template id. Because TreeSet.add ignores an element that
			// compares equal, each one is removed first. This lets an organization later in the
			// chain replace an earlier one's record for the same template.
			Set<DynamicObject> distinct = new TreeSet<>(Comparator.comparing(o1 -> o1.getLong("template.id")));
			List<String> parents = tarorg2parents.getValue();
			for (String parent : parents) {
				Set<DynamicObject> dys = tarorg2dys.get(parent);
				if (CollectionUtil.isEmpty(dys)) {
					continue;
				}
				// 模板需要保证一条，去重(先移除,再添加)
				for (DynamicObject dy : dys) {
					distinct.remove(dy);
					distinct.add(dy);
				}
			}
			//过滤被设置过滤数据的个性化，剩下的模板才可以抓取数据
			Set<DynamicObject> filters = tarorg2filters.get(tar);
			// Drops entries that also appear among the target's own status "1" filter records.
			if (!CollectionUtil.isEmpty(filters)) {
				distinct.removeAll(filters);
			}
			// Targets left with no individuation get no map entry.
			if (!CollectionUtil.isEmpty(distinct)) {
				tarorg2individuations.put(tar, distinct);
			}
		}
		return tarorg2individuations;
	}

	/**
	 * 获取个性化对应的源组织和模板
	 *
	 * @param modelId      : 模型id
	 * @param orgId        : 组织id
	 * @param templateId   : 模板id
	 *
	 * @return : kd.fi.bcm.common.Pair<java.lang.Long, java.lang.Long>      <源实体、源模板>
	 */
	public static Pair<Long, Long> getIndividuationOrgAndTemplate(long modelId, long orgId, long templateId) {
		// 源抓取组织和源模板
		IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNum = entityMemberById.getNumber();
		// The template filter narrows the query to this template. With at most one entry per
		// template id, the first element is that template's individuation.
		Map<String, Set<DynamicObject>> tarorg2individuations = getTarorg2individuations(Collections.singleton(orgNum),
				modelId, setTemplateFilter(templateId));
		Set<DynamicObject> individautions = tarorg2individuations.get(orgNum);
		if (!CollectionUtil.isEmpty(individautions)) {
			DynamicObject dy = individautions.stream().findFirst().get();
			Long sourceorg = dy.getLong("sourceorgid");
			return Pair.onePair(sourceorg, templateId);
		}
		// With no individuation, the organization fetches from itself with the given template.
		return Pair.onePair(orgId, templateId);
	}



}
