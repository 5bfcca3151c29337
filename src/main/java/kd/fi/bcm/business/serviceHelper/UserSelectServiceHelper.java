/*
 * Stores and reads each user's last working selection in bcm_userselect: the model, the entity,
 * year, period, scenario and currency members, the version and the consolidation scheme, plus JSON
 * config and typed entry rows. Rows are keyed by modifier, application and formid, with a single
 * space standing for "no form". Reads go through queryUserSelect, which takes the newest row by
 * modifydate and blanks a stale scheme or period in memory. transformDynamicObjectToUserSelect
 * then turns that row into a UserSelectModel, or an empty model when the row or its model is gone.
 * saveUserSelect upserts one row per formid, model, modifier and application, copying only members
 * that still exist in the model.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectEntryModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;
import kd.fi.bcm.common.log.DebugHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

public class UserSelectServiceHelper {
	/**
	 * Comma-separated select list used for reads. saveUserSelect also loads with it, after
	 * appending the entry and config fields.
	 */
	public static final String defaultFileds="issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";

	@SdkDeprecated
	public static UserSelectModel getUserSelect(String userId,String selectFileds,ApplicationTypeEnum application) {
		// The thread cache key is userId, then the app number, then the hash of the field list.
		// Repeated calls in one thread with the same fields reuse the first query's row, and
		// getUserSelectDynamicObject builds the same key, so the two share entries.
		DynamicObject userSelect = (DynamicObject) ThreadCache.get(
				userId + application.getAppnum() + selectFileds.hashCode(),
				() -> queryUserSelect(selectFileds, new QFilter[] { new QFilter("modifier", QCP.equals, Long.valueOf(userId)),
						new QFilter("application", QCP.equals, application.index),
						new QFilter("modifydate", "is not null", null),
						new QFilter("model.status", QCP.equals, ModelStatusEnum.AUDIT.getValue()), new QFilter("formid",QCP.equals," ")}));

		return transformDynamicObjectToUserSelect(userSelect,false);
	}

	public static String getDefaultFileds(String formID) {
		// The report list form also needs each member's dimension, member model and leaf flag, so
		// its field list adds those sub-fields.
		if(formID.equals("bcm_report_list")) {
			return "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,period.dimension,period.dimension.membermodel,period.isleaf,currency.dimension,currency.dimension.membermodel,currency.isleaf,scenario.dimension,scenario.dimension.membermodel,scenario.isleaf,year.dimension,year.dimension.membermodel,year.isleaf,entity.dimension,entity.dimension.membermodel,entity.isleaf,dmmodel";
		}else {
			return defaultFileds;
		}
	}

	public static UserSelectModel getUserSelectByForm(String userId,String selectFileds,ApplicationTypeEnum application,String form) {
		// With no form, the lookup falls back to the thread-cached query for rows whose formid is
		// a single space.
		if(StringUtils.isEmpty(form)) {
			return getUserSelect( userId,selectFileds, application);
		}
		DynamicObject userSelect = queryUserSelect(selectFileds, new QFilter[] { new QFilter("modifier", QCP.equals, Long.valueOf(userId)),
				new QFilter("application", QCP.equals, application.index), new QFilter("modifydate", "is not null", null),
				new QFilter("model.status", QCP.equals, ModelStatusEnum.AUDIT.getValue()),new QFilter("formid",QCP.equals,form)});
		return transformDynamicObjectToUserSelect(userSelect,false);
	}

	public static UserSelectModel getUserSelectByForm(String userId,String selectFields,ApplicationTypeEnum application,String form,long schemeId){
		// A scheme id of zero means no scheme filter, so the call drops to the form-only lookup.
		if(schemeId == 0){
			return getUserSelectByForm(userId,selectFields,application,form);
		}
		QFilter[] qFilters = new QFilter[] { new QFilter("modifier", QCP.equals, Long.valueOf(userId)),
				new QFilter("application", QCP.equals, application.index), new QFilter("modifydate", "is not null", null),
				new QFilter("model.status", QCP.equals, ModelStatusEnum.AUDIT.getValue()),new QFilter("formid",QCP.equals,form)};
		// All matching rows are fetched newest first, not just one, because the scheme id sits
		// inside the JSON config and cannot be filtered in the query.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userselect", selectFields, qFilters, "modifydate desc");
		for(DynamicObject dynamicObject : doc){
			// config is only present when the caller put it in selectFields. Without it no row can
			// match, and the empty model at the end is returned.
			if(dynamicObject.containsProperty("config") && StringUtils.isNotBlank(dynamicObject.getString("config"))){
				JSONObject configObj = JSON.parseObject(dynamicObject.getString("config"));
				// The first row, and so the newest one, whose config has a schemeId equal to the
				// argument wins. For example, with rows holding schemeId 7 and then 5 and an
				// argument of 5, the second row is used.
				if(configObj.containsKey("schemeId") && configObj.getLong("schemeId") == schemeId){
					return transformDynamicObjectToUserSelect(dynamicObject,false);
				}
			}
		}
		return new UserSelectModel();
	}

	/**
	 * Unlike getUserSelect this is not thread-cached. isDm true makes the existence check use
	 * dmmodel against fidm_model.
	 */
	public static UserSelectModel getDmUserSelectByForm(String userId,String selectFileds,ApplicationTypeEnum application) {
		DynamicObject dynamicObject = null;
		dynamicObject = queryUserSelect(selectFileds, new QFilter[] { new QFilter("modifier", QCP.equals, Long.valueOf(userId)),
				new QFilter("application", QCP.equals, application.index), new QFilter("modifydate", "is not null", null),
				new QFilter("model.status", QCP.equals, ModelStatusEnum.AUDIT.getValue()),new QFilter("formid",QCP.equals," ")});

		return transformDynamicObjectToUserSelect(dynamicObject,true);
	}

	public static List<UserSelectEntryModel> getUserSelectEntryByForm(IFormView formView,Long userId) {
		// Only modifier, application and the no-form formid filter this load, with no modifydate
		// or model-status check.
		DynamicObject userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect",
				"userselectentry.data,userselectentry.type,userselectentry.id",
				new QFilter[] { new QFilter("modifier", QCP.equals, userId),
						new QFilter("application", QCP.equals, ModelUtil.queryApp(formView).index),new QFilter("formid",QCP.equals," ")});
		if(null == userSelect){
			// A missing row gives null here, not an empty list.
			return null;
		}
		DynamicObjectCollection userSelectEntry = userSelect.getDynamicObjectCollection("userselectentry");
		return dynamicObjectCol2UserSelectEntry(userSelectEntry);
	}

	/**
	 * Each entry row becomes one model holding its id, its raw data string and its type resolved
	 * from the stored int.
	 */
	private static List<UserSelectEntryModel> dynamicObjectCol2UserSelectEntry(DynamicObjectCollection userSelectEntry) {
		return userSelectEntry.stream().map(entry -> {
			UserSelectEntryModel userSelectEntryModel = new UserSelectEntryModel();
			userSelectEntryModel.setEntityId(entry.getString("id"));
			userSelectEntryModel.setData(entry.getString("data"));
			userSelectEntryModel.setType(UserSelectEntryTypeEnum.getUserSelectEntryTypeEnumByType(entry.getInt("type")));
			return userSelectEntryModel;
		}).collect(Collectors.toList());
	}

	public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject,Boolean isDm) {
		UserSelectModel userSelect = new UserSelectModel();
		// Null input gives an empty model, never null, so callers can test its fields instead of
		// the reference.
		if (dynamicObject == null)
			return userSelect;
		String formName = "bcm_model";
		String model = dynamicObject.getString("model");
		// In DM mode only the existence check changes: the model field is still read from "model"
		// below.
		if(isDm){
			formName = "fidm_model";
			model =dynamicObject.getString("dmmodel");
		}
		// A row whose referenced model no longer exists is treated as no selection.
		if (!QueryServiceHelper.exists(formName, model)) {
			return userSelect;
		}

		userSelect.setId(dynamicObject.getString("id"));
		userSelect.setModel(dynamicObject.getString("model"));
		userSelect.setDmmodel(dynamicObject.getString("dmmodel"));
		userSelect.setOrg(dynamicObject.getString("entity"));
		userSelect.setCurrency(dynamicObject.getString("currency"));
		userSelect.setModifier(dynamicObject.getString("modifier"));
		userSelect.setPeriod(dynamicObject.getString("period"));
		userSelect.setScene(dynamicObject.getString("scenario"));
		userSelect.setYear(dynamicObject.getString("year"));
		userSelect.setVersion(dynamicObject.getString("version"));
		userSelect.setApplication(
				ApplicationTypeEnum.getApplication(dynamicObject.getString("application")));
		userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
		userSelect.setFormid(dynamicObject.getString("formid"));
		userSelect.setCslScheme(dynamicObject.getString("cslscheme"));
		// The flags are stored as "1"/"0" strings, so only "1" becomes true.
		userSelect.setIsSummury("1".equals(dynamicObject.getString("issummury")));
		userSelect.setAdjustListType("1".equals(dynamicObject.getString("isadjustlisttype")));

		// config is read only when the query selected it, and it is exposed as the parsed JSON's
		// inner map.
		if(dynamicObject.containsProperty("config") && StringUtils.isNotBlank(dynamicObject.getString("config"))){
			JSONObject configObj = JSON.parseObject(dynamicObject.getString("config"));
			userSelect.setConfig(configObj.getInnerMap());
		}

		return userSelect;
	}

	public static DynamicObject getUserSelectDynamicObject(String userId, String selectFields, ApplicationTypeEnum application) {
		return (DynamicObject) ThreadCache.get(userId + application.getAppnum() + selectFields.hashCode(), () -> queryUserSelect(
				selectFields, new QFilter[] { new QFilter("modifier", QCP.equals, Long.valueOf(userId)),
						new QFilter("application", QCP.equals, application.index), new QFilter("modifydate", "is not null", null),
						new QFilter("model.status", QCP.equals, ModelStatusEnum.AUDIT.getValue()),new QFilter("formid",QCP.equals," ")}));
	}




	/**
	 * One row, the newest by modifydate, is fetched. Null means the user has no matching
	 * selection.
	 */
	public static DynamicObject queryUserSelect(String selectFields,QFilter[] qFilters){
		DynamicObjectCollection doc= QueryServiceHelper.query("bcm_userselect", selectFields, qFilters,
				"modifydate desc",1);

		if (doc == null || doc.isEmpty())
			return null;
		DynamicObject dyn= doc.get(0);

		// The check runs only when the field list contains all four names. contains is a substring
		// test, so a sub-field such as "period.dimension" also satisfies "period".
		if(selectFields.contains("cslscheme") && selectFields.contains("scenario") && selectFields.contains("year") && selectFields.contains("period")) {
			long cslscheme = dyn.getLong("cslscheme");
			if(cslscheme!=0) {
				QFilter qf=new QFilter("id", "=", cslscheme);

			DynamicObject cslDy=QueryServiceHelper.queryOne("bcm_cslscheme", "dimension.number", qf.toArray());
				// A scheme whose dimension is not Entity is blanked to 0 on the returned object
				// only. The stored row is unchanged.
				if(cslDy!=null &&!"Entity".equalsIgnoreCase(cslDy.getString("dimension.number"))) {
					dyn.set("cslscheme", 0L);
				}
			}
		}
		if(selectFields.contains("model") && selectFields.contains("scenario") && selectFields.contains("period")) {
			long modelId = dyn.getLong("model");
			long scenarioId = dyn.getLong("scenario");
			long periodId = dyn.getLong("period");
			// The period is checked only when both scenario and period are set. It is reset to 0
			// when the model's scenario tree has no scenario linked to that period.
			if(scenarioId!=0&&periodId!=0) {
				QFBuilder qf=new QFBuilder();
				qf.add("model","=",modelId);
				qf.add("sceneperiod.id","=",scenarioId);
				qf.add("sceneperiod.fbasedataid","=",periodId);
				if(!QueryServiceHelper.exists("bcm_scenemembertree",qf.toArray())) {
					dyn.set("period", 0L);
				}

			}
		}

		return dyn;
	}

	public static DynamicObjectCollection queryUserSelectCollection(String selectFileds,QFilter[] qFilters){
		return QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters);
	}

	public static DynamicObjectCollection queryUserSelectCollection(String selectFileds,QFilter[] qFilters, String orderby){
		return QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters, orderby);
	}

	/**
	 * A selection without a modifier is silently ignored, since the row is keyed by user.
	 */
	public static void saveUserSelect(UserSelectModel userSelectModel) {
		if (userSelectModel == null || StringUtils.isEmpty(userSelectModel.getModifier()))
			return;
		DynamicObject userSelect;
		try {
			// A single space marks selections not tied to a form. This matches the formid filter
			// used by the readers.
			QFilter qf=new QFilter("formid",QCP.equals," ");
			if(StringUtils.isNotEmpty(userSelectModel.getFormid())) {
				qf=new QFilter("formid",QCP.equals,userSelectModel.getFormid());
			}

			// Model is part of the lookup, so each user keeps one row per model, application and
			// formid.
			userSelect=BusinessDataServiceHelper.loadSingle("bcm_userselect",defaultFileds
					+ ",userselectentry.data,userselectentry.type,config",
					new QFilter[] { qf,new QFilter("model",QCP.equals,LongUtil.toLong(userSelectModel.getModel())),
				new QFilter("modifier", QCP.equals, LongUtil.toLong(userSelectModel.getModifier())),new QFilter("application",QCP.equals,userSelectModel.getApplication().index)});
		} catch (Exception e) {
			// The type metadata of both entities is dumped for diagnosis before the load failure
			// is rethrown unchecked.
			DebugHelper.debugDataObjectType(new String[] { "bcm_userselect", "bcm_model" });
			throw new RuntimeException(e);
		}
		DynamicObject userSelectObject;
		if (userSelect == null) {
			userSelectObject = BusinessDataServiceHelper.newDynamicObject("bcm_userselect");
		} else {
			userSelectObject = userSelect;
		}
		if(Objects.nonNull(userSelectModel.getModel())){
			userSelectObject.set("model",userSelectModel.getModel());
		}
		// The model id is read back from the row, so member checks use the new model when one was
		// given and the stored model otherwise.
		long modelId=userSelectObject.getLong("model");
		// When onlyModel is set, members, entries and flags are left as stored; only the model and
		// the common fields below change.
		if (!userSelectModel.isOnlyModel()) {
			// Each member is written only if it exists in that model's member tree. An unknown id
			// leaves the previously stored value in place instead of clearing it.
			if (StringUtils.isNotEmpty(userSelectModel.getOrg())
					&& MemberReader.findMemberById(modelId, "bcm_entitymembertree", LongUtil.toLong(userSelectModel.getOrg()))!=IDNumberTreeNode.NotFoundTreeNode)
				userSelectObject.set("entity", userSelectModel.getOrg());
			if (StringUtils.isNotEmpty(userSelectModel.getYear())
					&& MemberReader.findMemberById(modelId, "bcm_fymembertree", LongUtil.toLong(userSelectModel.getYear()))!=IDNumberTreeNode.NotFoundTreeNode)
				userSelectObject.set("year", userSelectModel.getYear());
			if (StringUtils.isNotEmpty(userSelectModel.getScene())
					&& MemberReader.findMemberById(modelId, "bcm_scenemembertree", LongUtil.toLong(userSelectModel.getScene()))!=IDNumberTreeNode.NotFoundTreeNode)
				userSelectObject.set("scenario", userSelectModel.getScene());
			// isSPConfig lets the period lookup run even when the period string is empty.
			if ((StringUtils.isNotEmpty(userSelectModel.getPeriod()) || userSelectModel.isSPConfig())
					&& MemberReader.findMemberById(modelId, "bcm_periodmembertree", LongUtil.toLong(userSelectModel.getPeriod()))!=IDNumberTreeNode.NotFoundTreeNode)
				userSelectObject.set("period", userSelectModel.getPeriod());
			if (StringUtils.isNotEmpty(userSelectModel.getCurrency())
					&& MemberReader.findMemberById(modelId, "bcm_currencymembertree", LongUtil.toLong(userSelectModel.getCurrency()))!=IDNumberTreeNode.NotFoundTreeNode)
				userSelectObject.set("currency", userSelectModel.getCurrency());
			if (StringUtils.isNotEmpty(userSelectModel.getVersion()))
				userSelectObject.set("version", userSelectModel.getVersion());
			// The scheme is kept only when CslSchemeServiceHelper finds it under this model.
			if (StringUtils.isNotEmpty(userSelectModel.getCslScheme()) && CslSchemeServiceHelper.existsScheme(modelId,LongUtil.toLong(userSelectModel.getCslScheme())))
				userSelectObject.set("cslscheme", userSelectModel.getCslScheme());

			// Entries are merged only into an existing row. A new row gets entries only through a
			// later save, and a null entry list clears all stored entries.
			if(null != userSelectModel.getUserSelectEntryModel()){
				if(null != userSelect){
					DynamicObjectCollection userSelectEntry = userSelect.getDynamicObjectCollection("userselectentry");
					clearAndSetUserSelectEntry(userSelectEntry, userSelectModel);
					userSelectObject.set("userselectentry",userSelectEntry);
				}
			}else{
				userSelectObject.set("userselectentry",new DynamicObjectCollection());
			}

			userSelectObject.set("isSummury",userSelectModel.isSummury()?"1":"0");
			userSelectObject.set("isadjustlisttype", userSelectModel.isAdjustListType()?"1":"0");
		}
		if (StringUtils.isNotEmpty(userSelectModel.getDmmodel())) {
			userSelectObject.set("dmmodel", userSelectModel.getDmmodel());
		}
		userSelectObject.set("modifier", userSelectModel.getModifier());
		// Stamping the current time makes this row the newest, so queryUserSelect picks it next.
		userSelectObject.set("modifydate", TimeServiceHelper.now());
		userSelectObject.set("application", userSelectModel.getApplication().index);
		userSelectObject.set("onlymodel", userSelectModel.isOnlyModel()?"1":"0");
		userSelectObject.set("formid",userSelectModel.getFormid());

		// Config is merged, not replaced: stored keys survive unless the model overrides them. For
		// example, stored {"schemeId":1,"a":2} merged with {"schemeId":3} becomes
		// {"schemeId":3,"a":2}. An empty or null config leaves the stored JSON untouched.
		if(userSelectModel.getConfig() != null && !userSelectModel.getConfig().isEmpty()){
			JSONObject configObj = new JSONObject();
			String configStr = userSelectObject.getString("config");
			if(StringUtils.isNotBlank(configStr)){
				configObj = JSON.parseObject(configStr);
			}
			configObj.putAll(userSelectModel.getConfig());
			userSelectObject.set("config", configObj.toJSONString());
		}
		SaveServiceHelper.save( new DynamicObject[]{userSelectObject});
	}

	/**
	 * Entries are replaced per type. For each type present in the new list, stored rows of that
	 * type are removed and the new ones appended, while types absent from the list keep their
	 * rows. For example, new entries of type 1 only leave stored type 2 rows intact.
	 */
	private static void clearAndSetUserSelectEntry(DynamicObjectCollection userSelectEntry, UserSelectModel userSelectModel) {
		Map<UserSelectEntryTypeEnum, List<UserSelectEntryModel>> entryMapGroupByType = userSelectModel.getUserSelectEntryModel().stream()
				.collect(Collectors.groupingBy(UserSelectEntryModel::getType));
		entryMapGroupByType.keySet().forEach(type->{
			userSelectEntry.removeIf(entry ->{
				return type.getType().equals(entry.getInt("type"));
			});
			List<UserSelectEntryModel> userSelectEntryModels = entryMapGroupByType.get(type);
			userSelectEntryModels.forEach(userSelectEntryModel -> {
				DynamicObject dynamicObject = userSelectEntry.addNew();
				dynamicObject.set("data",userSelectEntryModel.getData());
				dynamicObject.set("type",userSelectEntryModel.getType().getType());
			});
		});
	}

	/**
	 * Reads the entity id cached for this user and model in the app cache, with no database
	 * access.
	 */
	public static Object getEntity(Long userId, Long modelId) {
		return AppCacheServiceHelper.get(getEntityKey(userId, modelId), Object.class);
	}

	/**
	 * The callback's answer from the form view takes precedence and is returned as a string. The
	 * app cache is consulted only when the callback yields null.
	 */
	public static Object getEntity(Long userId, Long modelId, Function<IFormView, Object> function, IFormView formView) {
		Object result = function.apply(formView);
		if(result == null){
			return AppCacheServiceHelper.get(getEntityKey(userId, modelId), Object.class);
		}
		return String.valueOf(result);
	}

	public static void setEntity(Long userId, Long modelId, Object id) {
		// Both getEntity and setEntity pass userId first, so reads and writes resolve to the same
		// key. For example, user 5 with model 9 gives SelectedEntity_5_9.
		AppCacheServiceHelper.put(getEntityKey(userId, modelId), id);
	}

	private static String getEntityKey(Long modelId, Long userId) {
		return String.format("SelectedEntity_%s_%s", modelId, userId);
	}

	@SDKMark
	public static DynamicObject getUserSelectDynamicObject(String modelid,String userId, String selectFileds, ApplicationTypeEnum application) {

		// Filters by the given model as well as user and application. There is no model-status
		// check, so a row for an unaudited model can still be returned, after the same
		// stale-scheme and period clean-up.
		DynamicObject userSelect = queryUserSelect(selectFileds, new QFilter[] {
				new QFilter("model",QCP.equals,LongUtil.toLong(modelid)),
				new QFilter("modifier", QCP.equals, LongUtil.toLong(userId)),
				new QFilter("modifydate", "is not null", null),
				new QFilter("application", QCP.equals, application.index),new QFilter("formid",QCP.equals," ")});
		
		return userSelect==null?null:userSelect;
	}
}
