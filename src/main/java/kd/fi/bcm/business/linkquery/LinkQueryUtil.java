/*
 * Works out which report templates a link query from a data cell can open, given the cell's member
 * numbers keyed by dimension. getLinkParam is the entry point. It checks the map, picks templates
 * by parsing each permitted template's sheet (getMatchTemplate) or by extended-model references
 * (getMatchTemplateForExtendModel), then returns member IDs plus the template IDs. Both paths use
 * getTemplates and dealHavePermTemplates, which gather the organisation's templates, drop those
 * the user is denied, and swap each for its version effective in the year and period.
 * getMatchTemplates matches on stored row/column member strings instead, and the last helpers
 * check leaf/storage status or build a short-code string.
 */
package kd.fi.bcm.business.linkquery;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplateComboUtil;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class LinkQueryUtil {

	/**
	 * Only getMatchTemplates uses this logger, timing its work with startWatch and the "spendtime"
	 * markers.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(LinkQueryUtil.class);
	private static final String ACCT = "ACCT";
	private static final String LINKMETHOD = "getLinkParam";
	
	/**
	 * The answer is cached under the fixed key "supportNewLink", so the ACCT formula is read only
	 * when the cache has no value. It is true only if the link-method map exists and its "method"
	 * entry equals "getLinkParam".
	 */
	public static boolean isSupportNewLink(){
		return (boolean)GlobalCacheServiceHelper.getOrLoadNodeFixKey("supportNewLink",()->{
			Formula formula = ResourcesLoaderUtil.getFormulaByNumber(ACCT);
			Map<String,String> lm =formula.getLinkMethod();
			// 非空，需加载且定义LinkMethod防止空指针
			return lm!=null&&!lm.isEmpty()&&LINKMETHOD.equals(lm.get("method"));
		});
	}
	
	/**
	 * 取链接参数
	 * 	返回组织、情景、年、期间、币别成员ID，以及匹配的模板ID
	 */
	public static Map<String, Object> getLinkParam(long modelId, Map<String, String> dimMemberMap, Long extendModelId){
		String modelNum = MemberReader.findModelNumberById(modelId);
		// Removes the id entry from the caller's own map, so the size check and the returned
		// "numtomems" map hold only dimension entries.
		String entityId = dimMemberMap.remove("EntityId");
		Set<Long> matchTemplates;
		if(extendModelId == null) {
			Map<String, String> dimShort2Num =  MemberReader.getDimensionShortNumber2NumberMap(modelNum);
			// One member is needed for every dimension of the model; for example, a model with 11
			// dimensions and a map with 10 entries returns null.
			if (dimMemberMap.size() != dimShort2Num.size())
				return null;
			matchTemplates = getMatchTemplate(modelId, dimMemberMap);
		} else {
			matchTemplates = getMatchTemplateForExtendModel(modelId, dimMemberMap, extendModelId);
		}
		
		// Returns null when nothing matches, so callers must handle null as well as a filled map.
		if(matchTemplates.isEmpty())
			return null;
		// The set is a HashSet, so the default template is whichever id iteration yields first,
		// not the lowest id.
		long templateId = matchTemplates.iterator().next();
		Map<String, Object> result = new HashMap<>(16);
		// Each lookup assumes the map holds that dimension's number, and stores the resolved
		// member ID rather than the number.
		result.put("entity", MemberReader.findEntityMemberByNum(modelNum, dimMemberMap.get("Entity")).getId());
		result.put("scene", MemberReader.findScenaMemberByNum(modelNum, dimMemberMap.get("Scenario")).getId());
		result.put("fyear", MemberReader.findFyMemberByNum(modelNum, dimMemberMap.get("Year")).getId());
		result.put("period",MemberReader.findPeriodMemberByNum(modelNum, dimMemberMap.get("Period")).getId());
		result.put("currency",MemberReader.findCurrencyMemberByNum(modelNum, dimMemberMap.get("Currency")).getId());
		// tem只返回第一个模板ID方便默认定位
		result.put("tem", templateId);
		result.put("matchTemplates", matchTemplates);
		result.put("model", modelId);
		// The member map goes under a different key for each path, so the result shows which kind
		// of match produced it.
		if(extendModelId == null) {
			result.put("numtomems", dimMemberMap);
		} else {
			result.put("extendnumtomems", dimMemberMap);
		}
		return result;
	}

	
	/**
	 * Returns at most one entry, template id to "number|name", for the first permitted template
	 * whose page, fixed row/column or floating members fit the given members.
	 */
	public static Map<Long, String> getMatchTemplates(long modelId, Map<String, String> dimMemberMap) {
		log.startWatch();
		Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
		String currency = dimMemberMap.get("Currency");
		// When the requested currency is the entity's own currency, "EC" entries in templates
		// count as a match below.
		boolean isEC = MemberReader.findEntityMemberById(modelId, memberIdMap.get("Entity")).getCurrency()
				.equals(currency);
		// 查询有权限的sheet
		Set<Long> templateIds = getTemplateIds(modelId, memberIdMap);
		// Loads the stored member layout only for templates that passed the permission and version
		// steps in getTemplateIds.
		QFBuilder builder = new QFBuilder("template", "in", templateIds);
		DynamicObject[] templateMembers = BusinessDataServiceHelper.load("bcm_templatemember",
				"template,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat",
				builder.toArray());
		int size = templateMembers == null ? 0 : templateMembers.length;
		log.info("LinkQueryUtil queryTemplate size:" + size + " -->spendtime");

		Map<Long, String> matchTemplate = new HashMap<>(16);

		if (templateMembers == null || templateMembers.length == 0)
			return matchTemplate;

		String modelNum = MemberReader.findModelNumberById(modelId);

		label: for (DynamicObject templateMember : templateMembers) {
			// 聚合页签要在每一页的维度和成员都匹配上
			String pageViewDimString = templateMember.getString("pageviewdim");
			if (!StringUtil.isEmptyString(pageViewDimString)) {
				// pageviewdim and pageviewmember are parallel '|' lists, so index i pairs a page
				// dimension with its member expression.
				String[] pageViewDim = pageViewDimString.split("\\|");
				String[] pageViewMember = templateMember.getString("pageviewmember").split("\\|");
				for (int i = 0; i < pageViewDim.length; i++) {
					String dim = pageViewDim[i];
					String member = pageViewMember[i];
					Set<String> realMembers = getRealMembers(modelId, modelNum, dim, member);
					// 单个组织sheet的聚合成员默认为null;
					if (!("Entity".equals(dim) && realMembers.contains("null"))
							&& !realMembers.contains(dimMemberMap.get(dim)))
						continue label;
				}
			}
			DynamicObjectCollection rowColMembers = templateMember.getDynamicObjectCollection("rowcolinfo");

			// 记录浮动维度
			boolean existFloat = false;
			String rowColDim = null;

			for (DynamicObject object : rowColMembers) {
				boolean isFloat = object.getBoolean("isfloat");
				// 浮动维度
				if (isFloat) {
					existFloat = true;
					rowColDim = object.getString("dimension");
					continue;
				}
				// A fixed entry looks like "Dim:Member#Dim:Member". Every pair must match, and
				// relative period and year tokens always count as matches. For example,
				// "Account:A1#Period:CurrentPeriod" matches when the request has Account A1,
				// whatever its period.
				String[] rowColMember = object.getString("member").split("#");
				int matchCount = 0;
				for (String member : rowColMember) {
					String[] temp = member.split(":");
					String dimension = temp[0];
					if (isEC && "Currency".equals(dimension) && "EC".equals(temp[1])) {
						matchCount++;
					} else if ("Period".equals(dimension)
							&& ("LastPeriod".equals(temp[1]) || "CurrentPeriod".equals(temp[1]))) {
						matchCount++;
					} else if ("Year".equals(dimension)
							&& ("LastYear".equals(temp[1]) || "CurrentYear".equals(temp[1]))) {
						matchCount++;
					} else if (temp[1].equals(dimMemberMap.get(temp[0]))) {
						matchCount++;
					} else {
						break;
					}
				}
				// 匹配上即可跳转
				if (matchCount == rowColMember.length) {
					DynamicObject template = templateMember.getDynamicObject("template");
					matchTemplate.put(template.getLong("id"), template.getString("number") + "|" + template.getString("name"));
					log.info("LinkQueryUtil getMatchTemplate -->spendtime");
					return matchTemplate;
				}
			}
			// Templates without floating rows or columns are done once their fixed entries fail to
			// match.
			if (!existFloat || rowColDim == null)
				continue;
			// 有浮动的表格
			String[] dims = rowColDim.split("\\|");
			TemplateModel t = TemplateServiceHelper.getTemplateModelById(templateMember.getLong("template.id"));
			List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> comboList = TemplateComboUtil
					.getComboByTemplateId(t.getId());
			// 去判断是否行列维度都满足
			for (Pair<Map<String, Set<String>>, List<Map<String, String>>> combo : comboList) {
				// combo.p1 gives the allowed members per dimension and p2 a concrete member map. A
				// dimension matches if the request value equals the p2 value or lies in the p1
				// set. Dimensions missing from the request are skipped.
				for (Map<String, String> p2 : combo.p2) {
					boolean isMatched = true;
					for (String dim : dims) {
						String sourceVal = dimMemberMap.get(dim);
						if (StringUtil.isEmptyString(sourceVal))
							continue;
						Set<String> floatDim = combo.p1.getOrDefault(dim, new HashSet<>(0));
						if (isEC && "Currency".equals(dim) && floatDim.contains("EC"))
							floatDim.add(currency);
						// 有一个维度不匹配直接break
						if (!sourceVal.equals(p2.get(dim)) && !combo.p1.getOrDefault(dim, new HashSet<>(0)).contains(sourceVal)) {
							isMatched = false;
							break;
						}
					}
					// 有浮动找到了模板
					if (isMatched) {
						// 如果要记录所有的有权限的模板请把return改为匹配标记
						matchTemplate.put(t.getId(), t.getNumber() + "|" + t.getName());
						log.info("LinkQueryUtil getMatchTemplate -->spendtime");
						return matchTemplate;
					}
				}
			}
		}
		log.info("LinkQueryUtil getMatchTemplate -->spendtime");
		return matchTemplate;
	}

	/**
	 * 获得所有匹配的模板ID
	 */
	private static Set<Long> getMatchTemplate(long modelId, Map<String, String> dimMemberMap) {

		// memberIdMap holds only Entity, Scenario, Period and Year IDs. Currency is added here
		// because the committed-report query in dealHavePermTemplates takes a currency ID.
		Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
		String currencyNum = dimMemberMap.get("Currency");
		if (currencyNum != null) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
					"Currency", currencyNum);
			memberIdMap.put("Currency", node.getId());
		}
		// Passing true takes templates from the user's committed-report status rather than from
		// the organisation's distributed templates.
		List<TemplateModel> templates = getTemplates(modelId, memberIdMap, true);
		String[] dims = dimMemberMap.keySet().toArray(new String[0]);
		Set<Long> matchTemplate = new HashSet<>();

		for (TemplateModel t : templates) {
			SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
			// 支持全选
			List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(true, sm, t, dims);
			for (Map<String, Set<String>> member : members) {
				// A region that does not cover every requested dimension cannot match.
				if (member.size() != dims.length)
					continue;
				boolean flag = true;
				for (Map.Entry<String, Set<String>> entry : member.entrySet()) {
					// An empty set accepts any member, and a Currency set containing DC or EC
					// accepts any currency. For example, {Currency:[EC], Account:[A1]} matches a
					// request with Account A1 in any currency.
					if (!entry.getValue().isEmpty()
							&& !("Currency".equals(entry.getKey()) && (entry.getValue().contains("DC") || entry.getValue().contains("EC")))) {
						if (!entry.getValue().contains(dimMemberMap.get(entry.getKey()))) {
							flag = false;
							break;
						}
					}
				}
				if (flag) {
					// Unlike getMatchTemplates, every matching template is collected, so the
					// caller gets the full set.
					matchTemplate.add(t.getId());
				}
			}
		}
		return matchTemplate;
	}

	private static Set<Long> getMatchTemplateForExtendModel(long modelId, Map<String, String> dimMemberMap,
			Long extendModelId) {
		// No sheet parsing happens here. A template matches when it is permitted for the member
		// combination and is referenced for the extended model with the FORWEAVE usage.
		Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
		List<TemplateModel> templates = getTemplates(modelId, memberIdMap, false);
		QFilter tempQFilter = new QFilter("model", "=", modelId);
		tempQFilter.and("extmodel.id", "=", extendModelId);
		tempQFilter.and("template.usage","=", TemplateUsageEnum.FORWEAVE.getValue());
		Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref", "id,template.id", tempQFilter.toArray()).stream().map(e -> e.getLong("template.id")).collect(Collectors.toSet());
		Set<Long> matchTemplate = new HashSet<>();
		for (TemplateModel t : templates) {
			if(!refTemplates.contains(t.getId()))
				continue;
			matchTemplate.add(t.getId());
		}
		return matchTemplate;
	}

	/**
	 * Gets the permitted template IDs, replaces each with its versioned template for the year and
	 * period, then keeps only models whose scenario range contains the requested scenario.
	 */
	private static List<TemplateModel> getTemplates(long modelId, Map<String, Long> memberIdMap, Boolean fromCheckDetail) {
		Set<Long> havePermIds = new HashSet<>(16);	
		long orgId = memberIdMap.get("Entity");
		dealHavePermTemplates(orgId, modelId, havePermIds, fromCheckDetail,memberIdMap);
		List<TemplateModel> result = new ArrayList<>(10);
		if (havePermIds.size() > 0) {
			long yearId = memberIdMap.get("Year");
			long periodId = memberIdMap.get("Period");
			long scenarioId = memberIdMap.get("Scenario");
			// The map goes from source template to the version in effect; havePermIds is cleared
			// and refilled with those version IDs.
			Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId,
					havePermIds, true);
			havePermIds.clear();
			havePermIds.addAll(source2Right.values());
			List<TemplateModel> templateModels = TemplateRangeService.getWholeTemplateModels(havePermIds);
			for (TemplateModel t : templateModels) {
				if (TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)) {
					result.add(t);
				} else {
					havePermIds.remove(t.getId());
				}
			}
			
		}
		return result;
	}
  
	/**
	 * Fills havePermIds, which the caller owns. Candidates come from the commit-report status for
	 * the current user when fromCheckDetail is true, otherwise from the templates distributed to
	 * orgId. A user with root permission on the model keeps every candidate; any other user loses
	 * the IDs listed under key "1" of the template permission map.
	 */
	private static void dealHavePermTemplates(long orgId, Long modelId, Set<Long> havePermIds, Boolean fromCheckDetail,Map<String, Long> memberIdMap) {
		Set<Long> templateIds = new HashSet<>();
		if (fromCheckDetail) {
			// 使用当前用户id
			RightVersionTemplateParams params = new RightVersionTemplateParams(modelId,
					memberIdMap.get("Entity"), memberIdMap.get("Scenario"), memberIdMap.get("Year"), memberIdMap.get("Period"), memberIdMap.get("Currency"), RequestContext.get().getCurrUserId(), null, false);
				// If there is no entry for orgId, or it lists no templates, templateIds stays
				// empty and no template is permitted.
				Map<Long, ReportEditStatus> resultMap = TemplateUtil.getCommitReportCount(params);
				if (resultMap.get(orgId) != null) {
					List<Long> templateIdsList = resultMap.get(orgId).getAllTemplates();
					if (templateIdsList.size() > 0) {
						templateIds = new HashSet<>(templateIdsList);
					}
				}
		} else {
			templateIds = TemplateUtil.getTempDisOrgs(modelId, orgId,true);
		}

		boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
		if (ifUserHasRootPermByModel) {
			havePermIds.addAll(templateIds);
		} else {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), RequestContext.get().getUserId());
			List<Long> noPermIds = map.get("1");
			templateIds.forEach(e -> {
				if (CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(e)) {
						havePermIds.add(e);
				}
			});
		}
	}

	/**
	 * 将维度成员编码作为值转换为 维度编码：成员ID
	 */
	private static Map<String, Long> getMemberNumIdMap(long modelId, Map<String, String> dimMemberMap) {
		// Only Entity, Scenario, Period and Year are converted, and other keys are ignored, so
		// callers cannot read other dimensions from the result.
		String modelNum = MemberReader.findModelNumberById(modelId);
		Map<String, Long> result = new HashMap<>(4);
		dimMemberMap.forEach((k, v) -> {

			switch (k) {
			case "Entity":
			case "Scenario":
			case "Period":
			case "Year":
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, k, v);
				result.put(k, node.getId());
				break;

			default:
				break;
			}

		});
		return result;
	}

	/**
	 * Same permission and version steps as getTemplates, but with no scenario range filter. The
	 * result is version IDs, not template models.
	 */
	private static Set<Long> getTemplateIds(long modelId, Map<String, Long> memberIdMap) {
		Set<Long> havePermIds = new HashSet<>(16);
		long orgId = memberIdMap.get("Entity");
		dealHavePermTemplates(orgId, modelId, havePermIds, false,memberIdMap);
		Set<Long> result = new HashSet<>(10);
		if (havePermIds.size() > 0) {

			long yearId = memberIdMap.get("Year");
			long periodId = memberIdMap.get("Period");
			Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId,
					havePermIds);
			havePermIds.clear();
			havePermIds.addAll(source2Right.values());

			return havePermIds;
		}
		return result;
	}

	/**
	 * Expands a page member expression into member numbers. Parts split by '@' are either a plain
	 * number, added as is, or "number#n", expanded by the range query with n as the range code.
	 * For example, "A@B#2" yields A plus the numbers the query returns for B with range 2.
	 */
	private static Set<String> getRealMembers(long modelId, String modelNum, String dim, String member) {

		Set<String> result = new HashSet<>(16);
		List<String> memberInfo = new ArrayList<>(10);
		if (member.contains("@")) {
			String[] mems = member.split("@");
			memberInfo.addAll(Arrays.asList(mems));
		} else {
			memberInfo.add(member);
		}
		memberInfo.forEach(m -> {
			if (m.contains("#")) {
				String[] temp = m.split("#");
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, temp[0]);
				Set<String> numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(
						DimensionServiceHelper.getDimMembEntityNumByDimNum(dim), node.getId(), node.getNumber(),
						Integer.parseInt(temp[1]), String.valueOf(modelId), DetailTypeEnum.OTHERS);
				result.addAll(numbers);
			} else {
				result.add(m);
			}
		});
		return result;
	}

	/**
	 * 数据跟踪要求所有的维度成员都为叶子成员，Process为CSTE时Entity除外
	 */
	public static boolean isAllLeaf4DataTrace(String modelNum, Map<String, String> memberMap) {
		// With Process CSTE the entity may be a parent member, but every other member must be a
		// leaf.
		boolean isCSTE = "CSTE".equals(memberMap.get("Process"));
		for (Map.Entry<String, String> entry : memberMap.entrySet()) {
			// The member is looked up before the Entity skip, so even a skipped entry is resolved.
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(), entry.getValue());
			if (isCSTE && "Entity".equals(entry.getKey()))
				continue;
			if (!node.isLeaf())
				return false;
		}
		return true;
	}

	/**
	 * 是否是存储成员，非叶子成员须为存储类型
	 */
	public static boolean isStorage(String modelNum, Map<String, String> memberMap) {
		for (Map.Entry<String, String> entry : memberMap.entrySet()) {
			// Entity 维度不判断
			if ("Entity".equals(entry.getKey()))
				continue;
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(), entry.getValue());
			// A parent member passes only if its storage type is STORAGE, and a leaf always
			// passes.
			if (!node.isLeaf() && node.getStorageType() != StorageTypeEnum.STORAGE)
				return false;
		}
		return true;

	}

	/**
	 * Turns full dimension numbers into short numbers and joins "short@member," for each entry, so
	 * the result ends with a comma. For example, if Entity's short number were X, Entity=A1 would
	 * give "X@A1,". A dimension with no short number produces "null@".
	 */
	public static String createDimMember(Map<String, String> memberMap, long modelId) {
		Map<String, String> dim = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
		StringBuilder sb = new StringBuilder();
		// 反向map
		Map<String, String> reversedMap = new HashMap<>();
		dim.forEach((key, value) -> reversedMap.put(value, key));
		dim.forEach((key, value) -> reversedMap.put(value, key));
		// 拼接 维度简码@成员,
		memberMap.forEach((k, v) -> {
			sb.append(reversedMap.get(k)).append("@").append(v).append(",");
		});
		return sb.toString();
	}

}
