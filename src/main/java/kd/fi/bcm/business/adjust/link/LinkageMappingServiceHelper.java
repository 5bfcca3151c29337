/*
 * Static helpers for linkage mapping templates (bcm_linkagemapping) and for linkage adjustments
 * (bcm_rptadjust). Template lookups filter by scenario applicability, enabled status or applicable
 * entity scope, and validateAll reports template entries whose dimension member ids coincide.
 * checkIsMatch decides whether an adjustment member falls under a template member.
 * createNewLinkAdjust clones a source adjustment into an unsaved linkage adjustment.
 * backLinkLinkageAdjust pushes linked sources back through doSysToMdd and then hands them to
 * handleShareEntry, which deletes the share adjustments attached to them.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;

@Deprecated
public class LinkageMappingServiceHelper {

	public static final String selectStr = "merge,merge.number,id,adjust,model,scenario,year,period,process,process.number,entity,entity.number,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,rate,entrysource,ischanged,linksource,olaporg,summoney";

	/**
	 * 获取联动映射模板列表
	 *
	 * @param modelId    模型ID
	 * @param scenarioId 场景ID
	 * @return 联动模板ID集合
	 */
	public static List<Long> queryIds(long modelId, long scenarioId) {
		// Both branches copy the set into a new mutable list whose order follows the set's
		// iteration order.
		Set<Long> idSet = CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_linkagemapping");
		if (idSet.size() == 0) {
			return new ArrayList<Long>();
		} else {
			return new ArrayList<Long>(idSet);
		}
	}

	/**
	 * 获取适用主体范围
	 *
	 * @param modelId 模型id
	 * @param dyn     联动模板
	 * @return
	 */
	public static DimensionScope getApplyEntityScope(Long modelId, DynamicObject dyn) {
		// A null or empty applyentity collection means the template has no entity restriction, and
		// the caller sees that as a null scope.
		if (dyn.getDynamicObjectCollection("applyentity") == null
				|| dyn.getDynamicObjectCollection("applyentity").isEmpty()) {
			return null;
		}

		List<Map<String, Object>> items = new ArrayList<>(16);

		for (DynamicObject dy : dyn.getDynamicObjectCollection("applyentity")) {
			// Each row uses the entity member id, falling back to the property value id when
			// entitymeb.id is 0; the property id is passed as pid.
			items.add(MapInitHelper.ofMap("id",
					dy.getLong("entitymeb.id") == 0 ? dy.getLong("propertyvalue.id") : dy.getLong("entitymeb.id"),
					"scope", dy.getString("entityrange"), "isexcept", dy.getString("entityisexcept"), "pid",
					dy.getLong("property.id")));
		}

		return ApplyEntityHelper.getApplyEntityScope(modelId, items);
	}

	/**
	 * 根据orgId查询联动映射模板
	 *
	 * @param modelId
	 * @param orgId
	 * @param dys     联动模板DynamicObjectCollection
	 * @return 联动模板Id集合
	 */
	public static List<Long> queryIdsByOrgId(long modelId, long orgId, Collection<DynamicObject> dys) {
		// Looked up once for all templates and used only for templates that have applyentity rows.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		List<Long> result = new ArrayList<>(16);

		dys.forEach(dyn -> {

			if (dyn.getDynamicObjectCollection("applyentity") == null
					|| dyn.getDynamicObjectCollection("applyentity").isEmpty()) {

				// Templates without applyentity rows apply to every org and are always included.
				result.add(dyn.getLong("id"));
				return;
			}

			List<Map<String, Object>> items = new ArrayList<>(16);

			for (DynamicObject dy : dyn.getDynamicObjectCollection("applyentity")) {
				items.add(MapInitHelper.ofMap("id",
						dy.getLong("entitymeb.id") == 0 ? dy.getLong("propertyvalue.id") : dy.getLong("entitymeb.id"),
						"scope", dy.getString("entityrange"), "isexcept", dy.getString("entityisexcept"), "pid",
						dy.getLong("property.id")));
			}

			DimensionScope orgSet = ApplyEntityHelper.getApplyEntityScope(modelId, items);

			// Membership is tested against the org's number, not its id.
			if (orgSet.contains(orgNode.getNumber())) {
				result.add(dyn.getLong("id"));
			}

		});

		return result;
	}

	/**
	 * 根据模型id查询启用的联动模板ids
	 *
	 * @param modelId 模型ID
	 * @return 联动模板ID
	 */
	public static List<Long> queryEnableIdsByModelid(long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("status", "=", "1");
		// loadFromCache returns a map keyed by primary key; only the keys are used, converted to
		// Long through their string form.
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
				"bcm_linkagemapping", "id", new QFilter[] { qf });
		List<Long> ids = new ArrayList<>(10);
		loadFromCache.keySet().forEach((id) -> ids.add(Long.valueOf(id.toString())));
		return ids;
	}

	/**
	 * 根据id查询联动映射数据
	 *
	 * @param id
	 * @return
	 */
	public static DynamicObjectCollection queryById(Long id) {
		QFilter qf = new QFilter("id", "=", id);
		// Returns one row per entry, sorted by template number, then group number, then entry seq,
		// so the rows of a group come together in entry order.
		return QueryServiceHelper.query("bcm_linkagemapping", getQuerySelectFields(),
				new QFilter[] { qf }, "number, entryentity.groupnum, entryentity.seq");
	}

	public static DynamicObjectCollection queryByIds(List<Long> ids) {
		// Same fields and ordering as queryById, applied to several templates at once.
		QFilter qf = new QFilter("id", "in", ids);
		return QueryServiceHelper.query("bcm_linkagemapping", getQuerySelectFields(),
				new QFilter[] { qf }, "number, entryentity.groupnum, entryentity.seq");
	}

	public static String getQuerySelectFields() {
		// Header fields plus, for each entry, the system dimensions, six user-defined dimensions
		// and their range columns; getRowColLinkMemNumbers builds keys such as
		// entryentity.userdefined3.id that must exist in this list.
		return "id, number, name, model.id, status, description, modifier, modifier.name, modifytime,"
				+ " entryentity.id, entryentity.template.id, entryentity.template.number, entryentity.template.name,"
				+ " entryentity.groupnum, entryentity.groupname, entryentity.linkagetype, entryentity.weight, entryentity.operator,"
				+ " entryentity.dimshow, entryentity.account.id, entryentity.account.name, entryentity.account.number, entryentity.account.accountuse, entryentity.account.dimension.number, entryentity.changetype.id,"
				+ " entryentity.changetype.name, entryentity.changetype.number, entryentity.changetype.dimension.number, entryentity.audittrial.id, entryentity.audittrial.name,"
				+ " entryentity.audittrial.number, entryentity.audittrial.dimension.number, entryentity.mycompany.id, entryentity.mycompany.name,"
				+ " entryentity.mycompany.number, entryentity.mycompany.dimension.number, entryentity.multigaap.id, entryentity.multigaap.name,"
				+ " entryentity.multigaap.number, entryentity.multigaap.dimension.number, entryentity.intercompany.id,"
				+ " entryentity.intercompany.name, entryentity.intercompany.number, entryentity.intercompany.dimension.number,"
				+ " entryentity.userdefined1.id, entryentity.userdefined1.name, entryentity.userdefined1.number,"
				+ " entryentity.userdefined1.dimension.number, entryentity.userdefined2.id, entryentity.userdefined2.name,"
				+ " entryentity.userdefined2.number, entryentity.userdefined2.dimension.number, entryentity.userdefined3.id,"
				+ " entryentity.userdefined3.name, entryentity.userdefined3.number, entryentity.userdefined3.dimension.number,"
				+ " entryentity.userdefined4.id, entryentity.userdefined4.name, entryentity.userdefined4.number,"
				+ " entryentity.userdefined4.dimension.number, entryentity.userdefined5.id, entryentity.userdefined5.name,"
				+ " entryentity.userdefined5.number, entryentity.userdefined5.dimension.number, entryentity.userdefined6.id,"
				+ " entryentity.userdefined6.name, entryentity.userdefined6.number, entryentity.userdefined6.dimension.number,"
				+ " entryentity.accountrange, entryentity.audittrialrange,"
				+ " entryentity.changetyperange, entryentity.mycompanyrange, entryentity.intercompanyrange, entryentity.userdefinedrange1,"
				+ " entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4,"
				+ " entryentity.userdefinedrange5, entryentity.userdefinedrange6 ";
	}

	/**
	 * 校验联动模板分录的维度组合是否与其他分录重复
	 *
	 * @param modelId
	 * @param scenarioId
	 * @param ids        需要校验的联动模板id，为空时校验全部
	 * @return 重复数据提示信息
	 */
	public static String validateAll(long modelId, long scenarioId, List<Long> ids) {
		StringBuilder validateMsg = new StringBuilder();
		// Every template applicable to the scenario is loaded; this is the pool that each checked
		// entry is compared against.
		Map<Object, DynamicObject> allData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping",
				getValidateSelectFields(), new QFBuilder("id", "in", queryIds(modelId, scenarioId)).toArray());
		Map<Object, DynamicObject> toCheckData = null;
		// When ids is null or empty, every applicable template is checked against all the others.
		if (ids != null && ids.size() > 0) {
			QFilter qf = new QFilter("id", "in", ids.toArray());
			toCheckData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping",
					getValidateSelectFields(), new QFilter[] { qf });
		} else {
			toCheckData = allData;
		}
		// Keys of entries already reported as duplicates of an earlier entry; skipping them prints
		// each duplicate pair once instead of once from each side.
		Set<String> checkeds = new HashSet<>(16);
		for (DynamicObject check : toCheckData.values()) {
			DynamicObjectCollection checkdys = check.getDynamicObjectCollection("entryentity");
			for (DynamicObject checkdy : checkdys) {
				// The key concatenates number, group number and seq with no separator, e.g.
				// template T1, group 2, seq 1 gives T121.
				String checkIndex = check.getString("number") + checkdy.getString("groupnum")
						+ checkdy.getString("seq");
				if (checkeds.contains(checkIndex)) {
					continue;
				}
				boolean hasRepeat = false;
				// The message is built for every entry but added to the result only if at least
				// one duplicate is found.
				StringBuffer str = new StringBuffer();
				str.append(
						ResManager.loadKDString("重复数据如下：", "LinkageMappingServiceHelper_1", "fi-bcm-business", new Object[0]))
						.append("\n");
				String msg = ResManager.loadKDString("编码为“%1$s”的分组“%2$s”的第%3$s行", "LinkageMappingServiceHelper_9",
						"fi-bcm-business", new Object[0]) + "\n";
				str.append(String.format(msg, check.getString("number"), checkdy.getString("groupname"),
						checkdy.getString("seq")));
				for (DynamicObject data : allData.values()) {
					DynamicObjectCollection datadys = data.getDynamicObjectCollection("entryentity");
					for (DynamicObject datady : datadys) {
						String dataIndex = data.getString("number") + datady.getString("groupnum")
								+ datady.getString("seq");
						// Equal keys are skipped so an entry is not reported as a duplicate of
						// itself.
						if (!checkIndex.equals(dataIndex)) {
							// Entries count as duplicates when their ids agree in eleven
							// dimensions; audit trail and the range fields are not part of the
							// comparison.
							if (checkdy.getLong("account.id") == datady.getLong("account.id")
									&& checkdy.getLong("changetype.id") == datady.getLong("changetype.id")
									&& checkdy.getLong("multigaap.id") == datady.getLong("multigaap.id")
									&& checkdy.getLong("intercompany.id") == datady.getLong("intercompany.id")
									&& checkdy.getLong("userdefined1.id") == datady.getLong("userdefined1.id")
									&& checkdy.getLong("userdefined2.id") == datady.getLong("userdefined2.id")
									&& checkdy.getLong("userdefined3.id") == datady.getLong("userdefined3.id")
									&& checkdy.getLong("userdefined4.id") == datady.getLong("userdefined4.id")
									&& checkdy.getLong("userdefined5.id") == datady.getLong("userdefined5.id")
									&& checkdy.getLong("userdefined6.id") == datady.getLong("userdefined6.id")
									&& checkdy.getLong("mycompany.id") == datady.getLong("mycompany.id")) {
								str.append(String.format(msg, data.getString("number"), datady.getString("groupname"),
										datady.getString("seq")));
								checkeds.add(dataIndex);
								hasRepeat = true;
							}
						}
					}
				}
				if (hasRepeat) {
					validateMsg.append(str);
				}
			}
		}
		return validateMsg.toString();
	}

	private static String getValidateSelectFields() {
		return "number, entryentity.id, entryentity.groupnum, entryentity.groupname, entryentity.seq, entryentity.account,"
				+ " entryentity.audittrial, entryentity.changetype, entryentity.mycompany, entryentity.mycompanyrange, entryentity.intercompany, entryentity.multigaap,"
				+ "entryentity.userdefined1, " + "entryentity.userdefined2, entryentity.userdefined3,"
				+ " entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6";
	}

	/**
	 * 判断联动模板成员是否匹配调整数据成员
	 *
	 * @param versionParam  版本参数
	 * @param linkMem       联动模板成员
	 * @param adjustDataMem 调整数据成员
	 * @param isTarget      是否为目标维度
	 */
	public static boolean checkIsMatch(VersionParam versionParam, IDNumberTreeNode linkMem, IDNumberTreeNode adjustDataMem, boolean isTarget) {
		// A missing template member places no restriction, so any data member matches.
		if (linkMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(linkMem)) {
			return true;
		}
		// A template member that is set never matches missing data.
		if (adjustDataMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(adjustDataMem)) {
			return false;
		}
		// For a leaf template member, target dimensions always match, while source dimensions need
		// the same member number.
		if (linkMem.isLeaf()) {
			if (isTarget) {
				return true;
			} else {
				return linkMem.getNumber().equals(adjustDataMem.getNumber());
			}

		}
		// 内部公司
		// null之前已做过判断
		if ("InternalCompany".equals(linkMem.getDimNumber())) {
			// Non-leaf InternalCompany members are compared by isMatchIcItem on their numbers
			// rather than by tree position.
			return AdjustOperationHelper.isMatchIcItem(versionParam, linkMem.getNumber(), adjustDataMem.getNumber());
		}
		// Other non-leaf members match when the data member, or any of its shared nodes, lies
		// strictly below them: long number Root!A matches Root!A!B but not Root!AB or Root!A
		// itself, because of the appended '!'.
		return adjustDataMem.getBaseTreeNode().getLongNumber().startsWith(linkMem.getLongNumber() + "!")
				|| adjustDataMem.getBaseTreeNode().getShareNodes().stream()
						.anyMatch((e) -> e.getLongNumber().startsWith(linkMem.getLongNumber() + "!"));

	}

	/**
	 * 获取自定义维度
	 * 
	 * @param modelid
	 * @return map<维度，临时表自定义维度字段>
	 */
	public static Map<String, String> getUserDefinedDim(Object modelid) {
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"id, number, shortnumber, fieldmapped, issysdimension", new QFBuilder().add("model", "=", modelid).toArray(), "dseq");
		Map<String, String> dimUserDefine = new HashMap<String, String>(16);
		dims.forEach((e) -> {
			// System dimensions are skipped, so the map holds only user-defined dimension numbers
			// mapped to their fieldmapped values.
			if (!e.getBoolean("issysdimension")) {
				dimUserDefine.put(e.getString("number"), e.getString("fieldmapped"));
			}
		});
		return dimUserDefine;
	}

	public static Set<String> getRowColLinkMemNumbers(Object modelid, Map<String, String> userdefinedDim, String number,
			String dimNum, DynamicObject linkmappingEntry) {
		// Non-null only for user-defined dimensions; the field suffix is then fieldmapped without
		// 'dim', e.g. dim3 gives userdefined3 and userdefinedrange3.
		String numberStr = userdefinedDim.get(number);
		boolean isIC = DimTypesEnum.INTERCOMPANY.getNumber().equals(number);
		// System dimensions use their lower-cased number as the entry field name, except the
		// intercompany dimension, which maps to intercompany.
		String realNumber = isIC ? "intercompany" : number.toLowerCase(Locale.ENGLISH);
		String queryNumber = "entryentity."
				+ (null != numberStr ? "userdefined" + numberStr.replace("dim", "") : realNumber) + ".number";
		String queryid = "entryentity."
				+ (null != numberStr ? "userdefined" + numberStr.replace("dim", "") : realNumber) + ".id";
		String queryRange = "entryentity."
				+ (null != numberStr ? "userdefinedrange" + numberStr.replace("dim", "") : realNumber + "range");
		Long linkid = linkmappingEntry.getLong(queryid);
		String linkNumber = linkmappingEntry.getString(queryNumber);
		int linkRange = linkmappingEntry.getInt(queryRange);
		// Expands the template member and its range code into the set of member numbers it covers
		// in the dimension's entity.
		return QueryMemberDetailsHelper.queryMemberNumbersByRange(DimEntityNumEnum.getEntieyNumByNumber(dimNum), linkid,
				linkNumber, linkRange, String.valueOf(modelid), DetailTypeEnum.OTHERS);
	}

	/**
	 * 创建联动新调整单，不存数据
	 * 
	 * @param adjust 源调整单
	 * @return 联动调整单
	 */
	public static DynamicObject createNewLinkAdjust(DynamicObject adjust) {
		// Entry source 1 marks a share adjustment, which selects the share rather than the source
		// linkage entry source below.
		boolean isShareAdjust = "1".equals(adjust.getString("entrysource"));
		long linkPageid = GlobalIdUtil.genGlobalLongId();
		String adjustnumber = adjust.getString("number");
		// The linkage number is the source number with LD appended, e.g. ADJ001 becomes ADJ001LD.
		String linknumber = adjustnumber + "LD";
		// Cloned from the source, so every field not reset below carries over from the source.
		DynamicObject linkageAdjust = (DynamicObject) OrmUtils.clone(adjust, true, true);
		linkageAdjust.set("number", linknumber);
		// A fresh global id keeps the clone from reusing the source's primary key.
		linkageAdjust.set("id", linkPageid);
		linkageAdjust.set("modifystatus", "0");
		linkageAdjust.set("entrysource",
				isShareAdjust ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() : ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
		// The modifier is a new bos_user object that holds only the current user's id.
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", RequestContext.get().getUserId());
		linkageAdjust.set("modifier", user);
		linkageAdjust.set("modifytime", TimeServiceHelper.now());
		// Submit, ratify, review and callback details are cleared so the new adjustment starts
		// without any workflow history.
		linkageAdjust.set("submitter", null);
		linkageAdjust.set("submittime", null);
		linkageAdjust.set("ratifier", null);
		linkageAdjust.set("ratifytime", null);
		linkageAdjust.set("reviewer", null);
		linkageAdjust.set("reviewtime", null);
		linkageAdjust.set("callbacker", null);
		linkageAdjust.set("callbacktime", null);
		linkageAdjust.set("balancetype", "2");
		linkageAdjust.set("extend", 0L);
		linkageAdjust.set("extendfrom", null);
		linkageAdjust.set("allshareorg", null);
		linkageAdjust.set("spreadjson", null);
		linkageAdjust.set("data", null);
		linkageAdjust.set("sourcetype", Integer.valueOf(ElimRptAdjSourceTypeEnum.LINK.getValue()));
		// 处理审计追踪
		DynamicObjectCollection pageDim = linkageAdjust.getDynamicObjectCollection("commembentry");
		Optional<DynamicObject> option = pageDim.stream()
				.filter(dim -> "AuditTrail".equals(dim.getString("comdimension.number"))).findFirst();
		// The audit trail is replaced only when the page dimensions include AuditTrail and the
		// source has a non-zero audit trail.
		if (option.isPresent() && adjust.getLong("audittrail.id") != 0L) {
			QFBuilder linkageTournalQF = new QFBuilder();
			linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
			linkageTournalQF.and("number", "=", "LinkageJournal");
			// Prefers the model's LinkageJournal audit trail member and falls back to the source's
			// own member when none is found.
			DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id",
					linkageTournalQF.toArray());
			if (atDy == null) {
				atDy = adjust.getDynamicObject("audittrail");
			}
			linkageAdjust.set("audittrail", atDy);
			// Keeps the page dimension entry's member id in step with the header audit trail.
			option.get().set("commembid", atDy.getLong("id"));
		}
		return linkageAdjust;

	}

	/**
	 * 回刷联动调整单
	 * 
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param adjustIds
	 */
	public static void backLinkLinkageAdjust(Long modelId, Long scene, Long year, Long period, List<Long> adjustIds) {
		QFBuilder qb = new QFBuilder("id", "in", adjustIds);
		// Only source and share adjustments are considered, and their linkagelinksource ids are
		// collected.
		qb.add("entrysource", "in",
				new String[] { ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SHARE.getValue() });
		List<Long> linkSourceIds = QueryServiceHelper.query("bcm_rptadjust", "linkagelinksource", qb.toArray())
				.stream().map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());
		// Runs only if the query returned rows; the ids go to doSysToMdd first and then to
		// handleShareEntry.
		if (!linkSourceIds.isEmpty()) {
			AdjustCheckServiceHelper.doSysToMdd(modelId.longValue(), scene.longValue(), year.longValue(),
					period.longValue(), linkSourceIds, false);
			handleShareEntry(modelId, scene, year, period, linkSourceIds);
		}
	}

	/**
	 * 删除调整单shareentry分录中关联的调整单
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param pks
	 */
	public static void handleShareEntry(Long modelId, Long scene, Long year, Long period, List<Long> pks) {
		List<Long> delSharePks = Lists.newArrayList();
		// Returns one row per shareentry for the given pks that are source or source-linkage
		// adjustments, and each shareadjust id is queued for deletion.
		QueryServiceHelper.query("bcm_rptadjust", "shareentry.shareadjust",
				new QFilter("id", "in", pks)
						.and("entrysource", "in",
								new String[] { ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue() })
						.toArray())
				.forEach((p) -> {
					delSharePks.add(p.getLong("shareentry.shareadjust"));
				});
		// Deletion is skipped when no share entry rows were found.
		if (delSharePks.size() > 0) {
			AdjustClearServiceHelper.batchDeleteAutoAdjust("handleShareEntry", modelId, scene, year, period, delSharePks);
		}
	}

}
