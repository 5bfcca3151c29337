/*
 * Implements the combined (multi-dimension) mapping type of the dimension-mapping strategy: it
 * sets field visibility when the type is chosen, validates the form before save, and builds the
 * default-mapping and member VOs. validateSave runs a fixed chain of checks on the source and
 * target entries, and each failing check shows a notification and returns false. It hands
 * duplicate and single-mapping consistency checks to checkDimRepet, which also strips rows with no
 * dimension from the data entity. On success it writes the fixed account-combination name into the
 * model, and the query check keeps a scheme to one combined mapping.
 */
package kd.fi.bcm.business.integration.mapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * 组合映射
 *
 */
class CombineMapping implements DimMappingTypeStrategy {

	/**
	 * 禁止作为组合映射目标维度的维度
	 */
	private static final List<String> TARGETDIMENSION = Arrays.asList(
			"Entity",
			"Year",
			"Period",
			"Scenario",
			"Currency"
			);


	/**
	 * 映射类型切换时设置字段可见性
	 * @param formView
	 * @param model
	 */
	@Override
	public void dimTypeChanged(IFormView formView, IDataModel model) {
		// Shows the target-dimension field only when the scheme's source product (issrc) number
		// matches XExtendProduct. With no scheme chosen, the field keeps its current visibility.
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObject scheme = dataEntity.getDynamicObject("scheme");
		if (scheme != null) {
			if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getDynamicObject("issrc").getString("number"))){
				formView.setVisible(true, "tagdimension");
			}
		}
		// 显示高级条件映射
		formView.setVisible(true, "tagadvconap", "srcadvconap");
		formView.setVisible(false, "tagdimdefvalue", "srcdimdefvalue","srcmemnum", "field");//组合映射下隐藏无需使用的字段
	}

	@Override
	public void fillData(IDataModel model, DynamicObject src) {

	}

	/**
	 * 自定义校验
	 * @param formView
	 * @param model
	 * @return
	 */
	@Override
	public boolean validateSave(IFormView formView, IDataModel model) {

		//1组织、情景、财年、期间、币种维度禁止配置组合映射，带出后系统自动校验
		//2.组合维度添加重复的科目组合映射、排序值重复
		model.clearNoDataRow();
		// clearNoDataRow runs first so blank rows are not counted. Both the source and the target
		// entries need at least one row.
		int srcRowCount = model.getEntryRowCount("isdimmapsrcentry");
		int tagRowCount = model.getEntryRowCount("isdimmaptargentry");
		if (srcRowCount < 1 || tagRowCount < 1) {
			formView.showErrorNotification(ResManager.loadKDString("请确认数据输入正确，组合维度映射不能有为空的维度。", "DimMappingTypeStrategy_7", "fi-bcm-business", new Object[0]));
			return false;
		}

		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection targetDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
		// Any target row whose dimension number is in TARGETDIMENSION rejects the save; the
		// forbidden dimensions are checked in list order.
		for (String dimension : TARGETDIMENSION) {
			if (checkTargetIsExist(targetDynCollection, dimension)){
				formView.showErrorNotification(ResManager.loadKDString("组织、情景、财年、期间、币种维度禁止配置组合映射，请修改后重试。", "DimMappingTypeStrategy_22", "fi-bcm-business", new Object[0]));
				return false;
			}
		}
		//校验目标维度不能重复
		boolean check = checkDimRepet(formView, dataEntity);
		// checkDimRepet shows its own notification. It also removes rows with an empty dimension,
		// so the collections read below hold only rows that have a dimension set.
		if (!check) {
			return false;
		}

		DynamicObject scheme = dataEntity.getDynamicObject("scheme");

		// 校验是否 已存在组合映射
		QFilter[] filters = new QFilter[]{
				new QFilter("scheme", "=", dataEntity.getDynamicObject("scheme").getLong("id")),
				new QFilter("mappedtype", "=", "4"),
				new QFilter("id", "!=", dataEntity.getPkValue())

		};
		// Looks up other mappings in the same scheme with mappedtype "4", leaving this record out
		// by primary key so that editing an existing combined mapping does not match itself. Any
		// hit blocks the save.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap", "id, name", filters);
		if (query.size() >= 1) {
			formView.showTipNotification(ResManager.loadKDString("已存在多维度组合映射，请修改后重试。", "DimMappingTypeStrategy_18", "fi-bcm-business", new Object[0]));
			return false;
		}

		// 必须存在科目维度，然后才去设置标志名称
		DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
		boolean existAccount;
		// When the scheme's source side is NG (isSrcNg), the Account dimension must be among the
		// source rows; otherwise it must be among the target rows.
		MappingContext ctx = new MappingContext(scheme);
		if (ctx.isSrcNg()) {
			existAccount = checkSrcIsExist(srcDynCollection, "Account");//src
		} else {
			existAccount = checkTargetIsExist(targetDynCollection, "Account");//target的情形下进行的
		}

		if (existAccount) {
			String name = ResManager.loadKDString("科目组合映射", "DimMappingTypeStrategy_9", "fi-bcm-business", new Object[0]);
			// Each source product needs extra source dimensions besides Account. XKACC needs
			// AccountBook and ChangeType, and NGACC needs AccountBookType and ChangeType. NGACC_C
			// needs those two plus OrgView, AccountTable and ReClassParam, EASACC needs
			// AccessType, and other products need none.
			if (ctx.getSource() instanceof XKACCProduct) {
				if (!checkSrcIsExist(srcDynCollection, "AccountBook")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择账簿，请检查。", "DimMappingTypeStrategy_29", "fi-bcm-business", new Object[0]));
					return false;
				}
				if (!checkSrcIsExist(srcDynCollection, "ChangeType")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择取数类型，请检查。", "DimMappingTypeStrategy_21", "fi-bcm-business", new Object[0]));
					return false;
				}
			} else if (ctx.getSource() instanceof NGACCProduct) {
				if (!checkSrcIsExist(srcDynCollection, "AccountBookType")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择账簿类型，请检查。", "DimMappingTypeStrategy_20", "fi-bcm-business", new Object[0]));
					return false;
				}
				if (!checkSrcIsExist(srcDynCollection, "ChangeType")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择取数类型，请检查。", "DimMappingTypeStrategy_21", "fi-bcm-business", new Object[0]));
					return false;
				}
			} else if (ctx.getSource() instanceof NGACC_CProduct) {
				if (!checkSrcIsExist(srcDynCollection, "AccountBookType")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择账簿类型，请检查。", "DimMappingTypeStrategy_20", "fi-bcm-business", new Object[0]));
					return false;
				}
				if (!checkSrcIsExist(srcDynCollection, "ChangeType")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择取数类型，请检查。", "DimMappingTypeStrategy_21", "fi-bcm-business", new Object[0]));
					return false;
				}
				if (!checkSrcIsExist(srcDynCollection, "OrgView")){
					formView.showErrorNotification(ResManager.loadKDString( "源系统未选择核算视图，请检查。",  "DimMappingTypeStrategy_25", "fi-bcm-business", new Object[0]));
					return false;					
				}
				if (!checkSrcIsExist(srcDynCollection, "AccountTable")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择科目表，请检查。", "DimMappingTypeStrategy_26", "fi-bcm-business", new Object[0]));
					return false;
				}
				if (!checkSrcIsExist(srcDynCollection, "ReClassParam")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择重分类参数，请检查。", "DimMappingTypeStrategy_27", "fi-bcm-business", new Object[0]));
					return false;					
				}
			} else if (ctx.getSource() instanceof EASACCProduct) {
				if (!checkSrcIsExist(srcDynCollection, "AccessType")){
					formView.showErrorNotification(ResManager.loadKDString("源系统未选择取数类型，请检查。", "DimMappingTypeStrategy_21", "fi-bcm-business", new Object[0]));
					return false;
				}
			}
			for (DynamicObject d : query) {
				if ((name).equalsIgnoreCase(d.getString("name").trim())){
					formView.showErrorNotification(String.format(ResManager.loadKDString("%s已存在，请检查。", "DimMappingTypeStrategy_12", "fi-bcm-business", new Object[0]), name));
					return false;
				}
			}
			// On success the record name is set to the localized account-combination name,
			// overwriting whatever the user typed.
			model.setValue("name", name);
		} else {
			formView.showTipNotification(ResManager.loadKDString("目标维度中未录入“科目”维度，请修改后重试。", "DimMappingTypeStrategy_11", "fi-bcm-business", new Object[0]));
			return false;
		}

		return true;
	}


	/**
	 * 校验目标维度不能重复
	 * @param formView
	 * @param dataEntity
	 * @return
	 */
	protected boolean checkDimRepet(IFormView formView, DynamicObject dataEntity) {
		DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");//src维度集合
		DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");//target维度集合

		// targetIds and srcIds map dimension id to name; they detect duplicates and supply the
		// name shown in notifications. srcId2num keeps the number so that AccountBook can be
		// exempted later.
		Map<Long, String> targetIds = new HashMap<>();
		Map<Long, String> srcIds = new HashMap<>();
		Map<Long,String> srcId2num = new HashMap<>(16);

		Iterator<DynamicObject> tarIterator = tagDynCollection.iterator();
		while(tarIterator.hasNext()) {
			DynamicObject target = tarIterator.next();
			DynamicObject targDim = target.getDynamicObject("tagdimension");
			if(targDim == null){
				// Rows with no dimension are removed through the iterator, which changes the entry
				// collection of the data entity itself.
				tarIterator.remove();
				continue;
			}
			long targid = targDim.getLong("id");
			// A second row with the same target dimension id fails at once and names that
			// dimension.
			if (targetIds.containsKey(targid)) {
				formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business", new Object[0]),
						targDim.getString("name")));
				return false;
			} else {
				targetIds.put(targid, targDim.getString("name"));
			}
		}

		Iterator<DynamicObject> srcIterator = srcDynCollection.iterator();
		while(srcIterator.hasNext()) {
			DynamicObject src= srcIterator.next();
			DynamicObject srcDim = src.getDynamicObject("srcdimension");
			if (srcDim == null) {
				srcIterator.remove();
				continue;
			}
			long srcid = srcDim.getLong("id");
			if (srcIds.containsKey(srcid)) {
				formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的源维度%s设置，请修改后重试。", "DimMappingTypeStrategy_3", "fi-bcm-business", new Object[0]),
						srcDim.getString("name")));
				return false;
			} else {
				srcIds.put(srcid, srcDim.getString("name"));
				srcId2num.put(srcid,srcDim.getString("number"));
			}
		}
		//校验目标维度是否设置了源维度对应的单一维度映射
		//校验源维度是否设置了目标维度对应的单一维度映射
		//校验源维度是否在单一维度中设置了映射
		DynamicObject scheme = dataEntity.getDynamicObject("scheme");
		// Pairs come from every single-dimension mapping (mappedtype "1") of this scheme. Each
		// returned row holds one source id and one target id, and the multimaps keep duplicates
		// and several partners per key. get on an ArrayListMultimap returns an empty list, never
		// null, for an unknown key.
		ArrayListMultimap<Long, Long> src2tarIdMap = ArrayListMultimap.create();// 源维度 - 目标维度
		ArrayListMultimap<Long, Long> tar2srcIdMap = ArrayListMultimap.create();// 目标维度 - 源维度
		QFilter filter = QFilter.of("scheme = ? and mappedtype = ?", scheme.getPkValue(), "1");
		try(DataSet singleDimmapping = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_isdimmap",
				"isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension",
				filter.toArray(), null)) {
			singleDimmapping.forEach(row -> {
				src2tarIdMap.put(row.getLong(0), row.getLong(1));
				tar2srcIdMap.put(row.getLong(1), row.getLong(0));
			});
		}

		// For each target that has single mappings, at least one of its mapped sources must appear
		// among the combined sources. Example: target 20 is singly mapped from sources 5 and 6;
		// combined sources {5, 9} pass through 5, while {9} alone fails.
		for (Long targId : targetIds.keySet()) {
			if (tar2srcIdMap.get(targId) != null && tar2srcIdMap.get(targId).size() > 0 && !srcIds.keySet().stream().anyMatch(srcId -> tar2srcIdMap.get(targId).contains(srcId))) {
				formView.showTipNotification(String.format(ResManager.loadKDString("源维度中缺少与目标维度（%s）对应的单一映射维度，请修改后重试。", "DimMappingTypeStrategy_14", "fi-bcm-business", new Object[0]),
						targetIds.get(targId)));
				return false;
			}
		}

		// This mirrors the target check for sources and skips the dimension numbered AccountBook.
		// A source with no single mapping at all passes here.
		for (Map.Entry<Long, String> entry : srcIds.entrySet()){
			Long srcId = entry.getKey();
			if (!"AccountBook".equals(srcId2num.get(srcId))){ //账簿维度不需要此校验
				if (src2tarIdMap.get(srcId) != null && src2tarIdMap.get(srcId).size() > 0 && !targetIds.keySet().stream().anyMatch(tarId -> src2tarIdMap.get(srcId).contains(tarId))) {
					formView.showTipNotification(String.format(ResManager.loadKDString("目标维度中缺少与源维度（%s）对应的单一映射维度，请修改后重试。", "DimMappingTypeStrategy_16", "fi-bcm-business", new Object[0]),
							entry.getValue()));
					return false;
				}
			}
		}

		//对于DI方案下（采集），源系统的维度必须全部设置单一映射
		if (scheme.getString("issrc.number").equalsIgnoreCase(IntegrateProductEnum.DIProduct.getNumber())) {
			// For a DI source scheme the rule is stricter: every source dimension needs at least
			// one single mapping, whatever its target.
			for (Map.Entry<Long, String> entry : srcIds.entrySet()){
				Long srcId = entry.getKey();
				if (src2tarIdMap.get(srcId).isEmpty()) {
					formView.showTipNotification(String.format(ResManager.loadKDString("源维度“%s”缺少对应的单一映射维度映射，请修改后重试。", "DimMappingTypeStrategy_28", "fi-bcm-business", new Object[0]), entry.getValue()));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 判断已经维护的维度是否存在
	 * @param dynamicObjectCollection
	 * @param dimension
	 */
	private boolean checkTargetIsExist(DynamicObjectCollection dynamicObjectCollection,String dimension){
		// Null-safe on tagdimension, so it works on rows that checkDimRepet has not yet cleaned,
		// as when validateSave checks the forbidden targets.
		for (DynamicObject dyn : dynamicObjectCollection) {
			if ((dyn.getDynamicObject("tagdimension") != null)&&(dimension).equals(dyn.getDynamicObject("tagdimension").getString("number"))){
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断已经维护的维度是否存在
	 * @param dynamicObjectCollection
	 * @param dimension
	 */
	private boolean checkSrcIsExist(DynamicObjectCollection dynamicObjectCollection,String dimension){
		// Reads srcdimension without a null check. validateSave calls this only after
		// checkDimRepet has removed rows whose source dimension is empty.
		for (DynamicObject dyn : dynamicObjectCollection) {
			if ((dimension).equals(dyn.getDynamicObject("srcdimension").getString("number"))){
				return true;
			}
		}
		return false;
	}

	@Override
	public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {

	}

	/**
	 * 生产默认映射VO对象
	 * @param dataEntity
	 * @return
	 */
	@Override
	public List<DefaultMappingVO> generateVO(DynamicObject dataEntity,Boolean isExtendsTable) {
		DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
		DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");

		List<DefaultMappingVO> returnData = new ArrayList<DefaultMappingVO>();
		// A combined mapping yields one VO. Its source and target names join every dimension name
		// on that side, it carries the mapping record id, and its default values are empty.
		DefaultMappingVO dvo = new DefaultMappingVO();
		String srcname = getDimName(srcDynCollection,"srcdimension");
		String tagname = getDimName(tagDynCollection,"tagdimension");

		dvo.setSourceName(srcname);
		dvo.setTargetName(tagname);
		dvo.setMappingid(dataEntity.getLong("id"));
		dvo.setTargetDef("");
		dvo.setSourceDef("");

		returnData.add(dvo);
		return returnData;
	}

	/**
	 * 获取维度名称拼接值
	 * @param srcDynCollection
	 * @param columnName
	 * @return
	 */
	private String getDimName(DynamicObjectCollection srcDynCollection,String columnName) {
		// Joins the names with the Chinese enumeration comma: rows A and B give "A、B", and an
		// empty collection gives an empty string. Rows without a dimension are skipped.
		String srcname = "";
		int size = srcDynCollection.size();
		for (int i =0;i<size;i++) {
			DynamicObject src = srcDynCollection.get(i);
			DynamicObject dynamicObject = src.getDynamicObject(columnName);
			if (dynamicObject != null) {
				String name = dynamicObject.getString("name");
				//拼接数据
				if (i == 0) {
					srcname = name;
				}else {
					srcname = srcname + "、"+name;//中文顿号
				}
			}
		}
		return srcname;
	}
	
	/**
	 * 组合映射的成员映射类型为C1
	 */
	@Override
	public MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
		// Starts from the interface's default VO and only overrides its type, setting it to C1.
		MemAndComVO result = DimMappingTypeStrategy.super.generateMemAndComVO(mappingDyn);
		result.setType(MemAndComVO.VOEnum.C1);
		return result;
	}

}
