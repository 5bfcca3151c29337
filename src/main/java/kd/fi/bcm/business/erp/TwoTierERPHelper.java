/*
 * Static helpers behind a two-tier ERP distribution screen in a consolidation model. They pick a
 * module-data handler and a snapshot strategy number for each module enum, and build combo items
 * for range, data source and data type. They also collect dimension member scopes from V formulas
 * and from other modules. One method loads a distribution scheme's detail records into the parent
 * page cache as target entry rows, and another dispatches a realtime background job whose close
 * callback returns to the plugin under ERP_TASK. The rest turn received rows into receive models
 * cached as JSON under strategy numbers. The shared state is the page caches: target rows are
 * written under "tarentryentity" plus module index only when that key is still absent. Tree models
 * are merged per dimension using the child cache's "treelist" and current-dimension keys.
 */
package kd.fi.bcm.business.erp;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.business.erp.model.BizRuleModuleData;
import kd.fi.bcm.business.erp.model.ChkSettingModuleData;
import kd.fi.bcm.business.erp.model.DimMemberModuleData;
import kd.fi.bcm.business.erp.model.DimPropertyModuleData;
import kd.fi.bcm.business.erp.model.ERPModuleData;
import kd.fi.bcm.business.erp.model.EquityDraftModuleData;
import kd.fi.bcm.business.erp.model.EquityTemplateModuleData;
import kd.fi.bcm.business.erp.model.ReconciliationTemplateModuleData;
import kd.fi.bcm.business.erp.model.ReportTemplateModuleData;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * All members are static; the string constants below serve as query field names, map keys and
 * page-cache keys across the methods.
 */
public class TwoTierERPHelper {
    /**
     * Action id given to the job form's close callback, so the plugin's closed-callback handler
     * can tell that the returning form is this job.
     */
    public static final String ERP_TASK = "TwoTierERPTask";
    public static final String ID= "id";
    private static final String DIMENSION = "dimension";
    private static final String MODEL = "model";
    private static final String DIM = "dim";
    private static final String TAR_PREFIX = "tar";
    private static final String RANGE = "range";
    private static final String DATATYPE = "datatype";
    private static final String TAR_ENTRYENTITY = "tarentryentity";
    private static final String NUMBER_RECEIVE = "number_receive";
    /**
     * Appended to a field name to read the receiving-side value of a row, e.g. "id" becomes
     * "id_receive" and "parentid" becomes "parentid_receive".
     */
    private static String SUFFIX_RECEIVE = "_receive";
    /**
     * Child page-cache key holding a JSON list of maps whose "id" entry is a dimension number;
     * cacheTreeReceiveModel walks it in order.
     */
    private static  String TREELIST= "treelist";
    /**
     * Child page-cache key naming the dimension whose rows are passed to cacheTreeReceiveModel as
     * the entity collection.
     */
    protected static final String CURRENT_DIM = "currentDim";

    /**
     * 获取ERP模块数据
     */
    public static ERPModuleData getModuleDataByEPMModuleEnum(ERPModuleEnum erpModuleEnum){
        // Each case builds a new handler for its module; any constant not listed falls to the
        // default and gets a report template handler, so a non-null enum never yields null, while
        // a null enum throws NullPointerException at the switch.
        ERPModuleData erpModuleData = null;
        switch (erpModuleEnum) {
            case REPORT_TEMPLATE:
                erpModuleData = new ReportTemplateModuleData(erpModuleEnum);
                break;
            case CHK_SETTING:
                erpModuleData = new ChkSettingModuleData(erpModuleEnum);
                break;
            case BIZ_RULE:
                erpModuleData = new BizRuleModuleData(erpModuleEnum);
                break;
            case RECONCILIATION_TEMPLATE:
                erpModuleData = new ReconciliationTemplateModuleData(erpModuleEnum);
                break;
            case EQUITY_TEMPLATE:
                erpModuleData = new EquityTemplateModuleData(erpModuleEnum);
                break;
            case EQUITY_DRAFT:
                erpModuleData = new EquityDraftModuleData(erpModuleEnum);
                break;
            case DIM_MEMBER:
                erpModuleData = new DimMemberModuleData(erpModuleEnum);
                break;
            case DIM_PROPERTY:
                erpModuleData = new DimPropertyModuleData(erpModuleEnum);
                break;
            default:
                erpModuleData = new ReportTemplateModuleData(erpModuleEnum);
                break;
        }
        return erpModuleData;
    }
    /**
     * 获取策略编号
     */
    public static String getStrategyNum(ERPModuleEnum erpModuleEnum){
        // EQUITY_TEMPLATE and EQUITY_DRAFT have no case here, so they, like any other unlisted
        // constant, get the DIMENSION strategy number; RECONCILIATION_TEMPLATE maps to the
        // CHECK_TEMPLATE strategy.
        switch (erpModuleEnum) {
            case REPORT_TEMPLATE:
                return DisSnapshotHandlerEnum.REPORT_TEMPLATE.getNumber();
            case CHK_SETTING:
                return DisSnapshotHandlerEnum.CHK_SETTING.getNumber();
            case BIZ_RULE:
                return DisSnapshotHandlerEnum.BIZ_RULE.getNumber();
            case RECONCILIATION_TEMPLATE:
                return DisSnapshotHandlerEnum.CHECK_TEMPLATE.getNumber();
            case DIM_MEMBER:
                return DisSnapshotHandlerEnum.MEMBER.getNumber();
            case DIM_PROPERTY:
                return DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber();
            default:
                return DisSnapshotHandlerEnum.DIMENSION.getNumber();
        }
    }
    /**
     * 获取配置视图范围的下拉值
     */
    public static List<ComboItem> getRangeComboItems() {
        List<ComboItem> items = new ArrayList<>();
        // Each item's value is the enum index as a string, so a selected value can be parsed back
        // to the index it came from.
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()),String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()),String.valueOf(RangeEnum.ALL.getIndex())));
        return items;
    }

    /**
     * 获取自定义成员维度的数据来源
     */
    public static List<ComboItem> getDImSourceComboItems(){
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.REPORT_TEMPLATE.getName()),String.valueOf(ERPModuleEnum.REPORT_TEMPLATE.getIndex())));
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.CHK_SETTING.getName()),String.valueOf(ERPModuleEnum.CHK_SETTING.getIndex())));
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.BIZ_RULE.getName()),String.valueOf(ERPModuleEnum.BIZ_RULE.getIndex())));
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.RECONCILIATION_TEMPLATE.getName()),String.valueOf(ERPModuleEnum.RECONCILIATION_TEMPLATE.getIndex())));
        // The trailing item with empty caption and value lets the combo be left blank.
        items.add(new ComboItem(new LocaleString(""),""));
        return items;
    }

    /**
     * 获取自定义属性的数据类型的下拉数据
     */
    public static List<ComboItem> getDataTypeComboItems(){
        // The capacity of 10 is only an initial size; the list grows to one item per DataTypeEnum
        // constant plus the blank item.
        List<ComboItem> items = new ArrayList<>(10);
        for (DataTypeEnum value : DataTypeEnum.values()) {
            // The item value is getOIndex() rather than an index number, so saved values match
            // that enum's own codes.
            items.add(new ComboItem(new LocaleString(value.getName()),value.getOIndex()));
        }
        items.add(new ComboItem(new LocaleString(""),""));
        return items;
    }

    /**
     * 获取自定义属性的数据来源
     */
    public static  List<ComboItem> getPropertySourceComboItems(){
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.REPORT_TEMPLATE.getName()),String.valueOf(ERPModuleEnum.REPORT_TEMPLATE.getIndex())));
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.CHK_SETTING.getName()),String.valueOf(ERPModuleEnum.CHK_SETTING.getIndex())));
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.BIZ_RULE.getName()),String.valueOf(ERPModuleEnum.BIZ_RULE.getIndex())));
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.RECONCILIATION_TEMPLATE.getName()),String.valueOf(ERPModuleEnum.RECONCILIATION_TEMPLATE.getIndex())));
        // Unlike the member source list above, property sources also offer DIM_MEMBER, so a
        // property's data can come from member settings.
        items.add(new ComboItem(new LocaleString(ERPModuleEnum.DIM_MEMBER.getName()),String.valueOf(ERPModuleEnum.DIM_MEMBER.getIndex())));
        items.add(new ComboItem(new LocaleString(""),""));

        return items;
    }

    /**
     * Parses the formula text for V functions and, for each parameter shaped like dimension and
     * member, appends the member's id to the list in map under the dimension number, paired with
     * VALUE_10 of the common RangeEnum. The map is filled in place and nothing is returned.
     */
    public static void addVFormulaPair(String formulaStr,
                                       Map<String, String> numberMap,
                                       Map<String, List<Pair<Long, Integer>>> map,String modelNum){
        List<IFormula> iFormulaList = ChkFormulaServiceHelper.getIFormulaList(formulaStr, VFormula.getVName());
        for (IFormula iFormula : iFormulaList) {
            for (ParamItem paramItem : iFormula.getParamList()) {
                // Splits on the first '@' or '.' only, so "Entity.E01.X" gives dimension "Entity"
                // and member "E01.X"; parameters with neither separator produce one part and are
                // skipped.
                String[] split = paramItem.toString().split("[@.]", 2);
                if (split.length == 2) {
                    String dimNumber = split[0];
                    String memNum = split[1];
                    // numberMap renames dimension numbers before lookup, so the member search and
                    // the result key both use the mapped number.
                    if (numberMap.containsKey(dimNumber)) {
                        dimNumber = numberMap.get(dimNumber);
                    }
                    // The list is created before the member lookup, so a dimension whose member is
                    // not found still appears in map, with an empty list.
                    List<Pair<Long, Integer>> pairs = map.computeIfAbsent(dimNumber, k -> new ArrayList<>());
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memNum);
                    // Unknown members come back as the shared NotFoundTreeNode sentinel and are
                    // compared by identity, so no id is added for them.
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        pairs.add(Pair.onePair(node.getId(), Integer.valueOf(kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue())));
                    }
                }

            }
        }
    }
    /**
     * Reads the detail records of one scheme, fetches the referenced business records within the
     * model, and caches per module a JSON list of rows with "tar"-prefixed keys for backfilling
     * the target entry grid. Nothing is written when the scheme has no details.
     */
    public static void initSchemeDataList(long modelId,long schemeId,IPageCache parentCache){
        McDisSchemeDetailService instance = McDisSchemeDetailService.getInstance();
        List<Long> ids = instance.getIds(new QFilter("scheme", "=", schemeId));
        List<McDisSchemeDetailBean> mcDisSchemeDetailBeans = instance.queryList(ids);
        if(mcDisSchemeDetailBeans.isEmpty()){
            return;
        }
        Map<String, Map<Long, Long>> groupIdMap=new HashMap<>();
        //同步配置
        Map<Long,String> idConfig=new HashMap<>(16);
        for (McDisSchemeDetailBean mcDisSchemeDetailBean : mcDisSchemeDetailBeans) {
            String entityNumber = mcDisSchemeDetailBean.getEntityNumber();
            // Entity numbers may carry a "#suffix" (like the "bcm_definedpropertyvalue#dim" form
            // built below); only the part before '#' is used for grouping and module lookup.
            if(entityNumber.contains("#"))
                entityNumber=entityNumber.substring(0,entityNumber.indexOf("#"));
            //跳过维度表
            if ("bcm_dimension".equals(entityNumber)){
                continue;
            }
            long bizId = mcDisSchemeDetailBean.getBizId();
            long id = mcDisSchemeDetailBean.getId();
            // groupIdMap maps entity number to (detail id → business id), and idConfig maps detail
            // id to its config JSON; because both are keyed by detail id, two details pointing at
            // the same business record are both kept.
            groupIdMap.computeIfAbsent(entityNumber,k->new HashMap<>()).put(id,bizId);
            idConfig.put(id,mcDisSchemeDetailBean.getConfig());
        }
        Map<ERPModuleEnum,List<Map<String, Object>>> moduleMap=new HashMap<>(16);
        for (Map.Entry<String, Map<Long, Long>> entry : groupIdMap.entrySet()) {
            // Different entity numbers that resolve to the same module share one list through
            // computeIfAbsent, so their rows end up in a single cache entry.
            ERPModuleEnum erpModuleEnum = ERPModuleEnum.getByEntityNum(entry.getKey());
            List<Map<String, Object>> list = moduleMap.computeIfAbsent(erpModuleEnum, k -> new ArrayList<>());
            moduleMap.put(erpModuleEnum,list);
            // Builds the select list "id,prop1,prop2,…"; member and property modules also select
            // "dimension", and member entities may add "datatype".
            String filed = ID+","+ Joiner.on(",").join(erpModuleEnum.getProps());
            boolean showDataType=false;
            if (erpModuleEnum==ERPModuleEnum.DIM_MEMBER||erpModuleEnum==ERPModuleEnum.DIM_PROPERTY){
                filed = DIMENSION+","+filed;
                //判断成员实体是否有数据类型字段
                if (erpModuleEnum==ERPModuleEnum.DIM_MEMBER){
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entry.getKey());
                    // The member entity's metadata is checked for a "datatype" property, so the
                    // query only selects that field when the entity has it.
                    showDataType=dataEntityType.getProperties().stream().anyMatch(prop -> prop.getName().equalsIgnoreCase(DATATYPE));
                    if (showDataType){
                        filed = filed +","+ DATATYPE;
                    }
                }
            }
            // Business ids are matched with IN and restricted to the given model, so records of
            // another model are not returned.
            QFilter qFilter = new QFilter(MODEL,"=",modelId).and(ID,"in",entry.getValue().values());
            DynamicObjectCollection collection = QueryServiceHelper.query(entry.getKey(), filed, qFilter.toArray());
            Map<Long,Map<String,Object>> dataMap=new HashMap<>();
            if (!collection.isEmpty()) {
                for (DynamicObject data : collection) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put(ID, data.get(ID));
                    for (String prop : erpModuleEnum.getProps()) {
                        map.put(prop,data.get(prop));
                    }
                    if (erpModuleEnum==ERPModuleEnum.DIM_MEMBER||erpModuleEnum==ERPModuleEnum.DIM_PROPERTY){
                        // The stored dimension id is converted to its dimension number, which is
                        // kept under "dim".
                        map.put(DIM, MemberReader.getDimensionNumById(data.getLong(DIMENSION)));
                    }
                    if (showDataType){
                        map.put(DATATYPE,data.get(DATATYPE));
                    }
                    dataMap.put(data.getLong(ID), map);
                }
            }
            //组装数据
            for (Map.Entry<Long, Long> mappEntry : entry.getValue().entrySet()) {
                Long recordId = mappEntry.getKey();
                Long dataId = mappEntry.getValue();
                // Details whose business record was not returned by the query produce no row.
                if(!dataMap.containsKey(dataId)){
                    continue;
                }else{
                    Map<String, Object> map = new HashMap<>(16);
                    Map<String, Object> info = dataMap.get(dataId);
                    // Every key gets the "tar" prefix, e.g. "id" → "tarid" and "dim" → "tardim",
                    // which lets the target grid fields be filled from this map.
                    map.put(TAR_PREFIX+ID,info.get(ID));
                    for (String prop : erpModuleEnum.getProps()) {
                        map.put(TAR_PREFIX+prop,info.get(prop));
                    }
                    if (erpModuleEnum==ERPModuleEnum.DIM_MEMBER||erpModuleEnum==ERPModuleEnum.DIM_PROPERTY){
                       map.put(TAR_PREFIX+DIM,info.get(DIM));
                    }
                    if (erpModuleEnum==ERPModuleEnum.DIM_MEMBER){
                        // Member rows always get "tardatatype", holding an empty string when the
                        // entity has no datatype field.
                        map.put(TAR_PREFIX+DATATYPE,info.getOrDefault(DATATYPE,""));
                    }
                    String config = idConfig.get(recordId);
                    // Only the "range" entry of the detail's config JSON is copied, as "tarrange";
                    // a detail with empty config leaves that key out.
                    if(StringUtils.isNotEmpty(config)) {
                        Map<String,String> configMap=(Map<String,String>)SerializationUtils.fromJsonString(config,Map.class);
                        map.put(TAR_PREFIX+RANGE,configMap.get(RANGE));
                    }
                    list.add(map);
                }
            }
        }
        //处理回填
        for(Map.Entry<ERPModuleEnum,List<Map<String,Object>>> entry:moduleMap.entrySet()){
            if(!entry.getValue().isEmpty()){
                if(parentCache.getBigObject(TAR_ENTRYENTITY +entry.getKey().getIndex())==null){
                    parentCache.putBigObject(TAR_ENTRYENTITY +entry.getKey().getIndex(),SerializationUtils.toJsonString(entry.getValue()));
                }
            }
        }
    }

    /**
     * 获取当前体系下的维度数据
     */
    public static List<ComboItem> getDimComboItems(long modelId){
        // Each dimension's number becomes the item value and its "name" the caption, with items in
        // the map's iteration order.
        Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
        List<ComboItem> items = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObject> entry : dimMap.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue().getString("name")),entry.getKey()));
        }
        return items;
    }

    /**
     * 新建任务
     */
    public static void createTask(AbstractFormPlugin plugin,long modelId,int type,Object data){
        // Adds a "type" parameter on top of the shared job setup before dispatching the job form
        // over the plugin's view.
        JobFormInfo jobFormInfo = createJobFormInfo(plugin, modelId, data);
        jobFormInfo.getJobInfo().getParams().put("type", String.valueOf(type));
        JobForm.dispatch(jobFormInfo, plugin.getView());

    }

    /**
     * 新建带层级参数的保存任务
     */
    public static void createSaveTask(AbstractFormPlugin plugin,long modelId,int level,Object data) {
        // Same dispatch as createTask but adds a "level" parameter instead of "type".
        JobFormInfo jobFormInfo = createJobFormInfo(plugin, modelId, data);
        jobFormInfo.getJobInfo().getParams().put("level", String.valueOf(level));
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }

    private static JobFormInfo createJobFormInfo(AbstractFormPlugin plugin,long modelId,Object data){
        // Builds a realtime job in the view's service app that runs the task class named below
        // with "model" and "data" parameters, in the current language and as the current user. It
        // is wrapped in a job form tied to the calling page, with a close callback keyed by
        // ERP_TASK.
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        // A fresh random UUID gives each dispatched job its own id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(ResManager.loadKDString("引入查询中...","TwoTierERPHelper_1","fi-bcm-business",new Object[0]));
        // The task class is given by name, so it is resolved when the job runs rather than at
        // compile time.
        jobInfo.setTaskClassname("kd.fi.bcm.business.erp.task.TwoTierERPTask");
        Map<String, Object> params = new HashMap<>();
        params.put(MODEL, modelId);
        params.put("data", data);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, ERP_TASK);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        return clientJobInfo;
    }

    /**
     * 获取数据来源于检查表达式模板的检查设置
     */
    public static List<Long> getCheckSettingFromTemplates(long modelId,List<String> templateNums){
        List<Long> checkSettingIds = new ArrayList<>();
        // Matches the template numbers against the multi-select "multitemplate" base data field,
        // so a check setting qualifies when any of its templates is in the list.
        QFilter fm = new QFilter("model","=",modelId);
        fm.and(new QFilter("multitemplate.fbasedataid.number","in",templateNums));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{fm});
        for (DynamicObject doc : docs) {
            checkSettingIds.add(doc.getLong(ID));
        }
        return checkSettingIds;
    }
    /**
     * 获取其他自定义模块下的自定义成员来源范围
     */
    public static Map<String, Map<String, List<Pair<Long, Integer>>>>
    getDimScopeFormOtherModule(long modelId,Map<ERPModuleEnum, List<Object>> moduleDataMap,boolean isCustom){
        // For each module with non-empty data, asks that module's handler for a scope map of
        // dimension number to (member id, range) pairs. The result is keyed by the module index as
        // a string.
        Map<String, Map<String, List<Pair<Long, Integer>>>> res=new HashMap<>(16);
        for (Map.Entry<ERPModuleEnum,List<Object>> entry : moduleDataMap.entrySet()){
            ERPModuleData erpModuleData = getModuleDataByEPMModuleEnum(entry.getKey());
            if(!entry.getValue().isEmpty()) {

                // When isCustom is true the raw data objects go to getDimPropertyScope; otherwise
                // each value is converted to Long and passed to getRelationDimMemScope.
                Map<String, List<Pair<Long, Integer>>> relationDimMemScope = isCustom ? erpModuleData.getDimPropertyScope(modelId, entry.getValue()) : erpModuleData.getRelationDimMemScope(modelId, entry.getValue().stream().map(LongUtil::toLong).collect(Collectors.toList()));
                //有内部交易公司时,加入内部交易公司根节点
                if(CollectionUtils.isNotEmpty(relationDimMemScope.get(DimTypesEnum.INTERCOMPANY.getNumber()))){
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber());
                    relationDimMemScope.get(DimTypesEnum.INTERCOMPANY.getNumber()).add(Pair.onePair(node.getId(), RangeEnum.ALL.getIndex()));
                }
                // Modules whose scope map is empty are left out of the result.
                if(!relationDimMemScope.isEmpty()){
                    res.put(String.valueOf(entry.getKey().getIndex()),relationDimMemScope);
                }
            }
        }
        return res;
    }


    /**
     * Turns each row into a dimension receive model with the row's "bizid", number and name as
     * source and the row's dimension id and number as target. It replaces the cache entry under
     * strategyNum with the JSON list.
     */
    public static void cacheDimReceiveModel(IPageCache iPageCache, DynamicObjectCollection entity, String strategyNum) {
        List<ReceiveModel> receiveModels = new ArrayList<>();
        for (DynamicObject object : entity) {
            DimReceiveModel receiveModel = new DimReceiveModel(object.getLong("bizid"), object.getString("number"), object.getString("name"));
            receiveModel.setTarId(object.getLong("dimension.id"));
            receiveModel.setEntityNum("bcm_dimension");
            receiveModel.setTarNumber(object.getString("dimension.number"));
            // Only a checkstatus of "1" sets opType "2"; other rows keep whatever opType the model
            // starts with.
            if (object.getString("checkstatus").equals("1")) {
                receiveModel.setOpType("2");
            }
            receiveModel.setModifyUser(RequestContext.get().getCurrUserId());
            receiveModels.add(receiveModel);
        }
        iPageCache.putBigObject(strategyNum, JSON.toJSONString(receiveModels));
    }

    /**
     * Turns each row into a list receive model whose receiving id and number come from the
     * "_receive" fields, and replaces the cache entry under strategyNum with the JSON list.
     */
    public static void cacheListReceiveModel(IPageCache iPageCache, DynamicObjectCollection entity, String strategyNum, String entityNum) {
        List<ReceiveModel> receiveModels = new ArrayList<>();
        for (DynamicObject object : entity) {
            ListReceiveModel receiveModel = new ListReceiveModel(object.getLong(ID), object.getString("number"), object.getString("name"));
            receiveModel.setTarNumber(object.getString(NUMBER_RECEIVE));
            receiveModel.setReceiveId(object.getLong(ID + SUFFIX_RECEIVE));
            receiveModel.setEntityNum(entityNum);
            // Status maps to opType as "2"→"3", "1"→"1" or "2" by the row's optype, "3"→"4",
            // "4"→"5"; any other status leaves opType unset, while status itself is always copied.
            if ("2".equals(object.getString("status"))) {
                receiveModel.setOpType("3");
            } else if ("1".equals(object.getString("status"))) {
                if (object.getString("optype").equals("1")){
                    receiveModel.setOpType("1");
                }else{
                    receiveModel.setOpType("2");
                }
            }else if("3".equals(object.getString("status"))){
                receiveModel.setOpType("4");
            }else if("4".equals(object.getString("status"))){
                receiveModel.setOpType("5");
            }
            receiveModel.setStatus(object.getString("status"));
            receiveModel.setModifyUser(RequestContext.get().getCurrUserId());
            receiveModels.add(receiveModel);
        }
        iPageCache.putBigObject(strategyNum, JSON.toJSONString(receiveModels));
    }

    /**
     * Rebuilds receive models for the current dimension and merges them with earlier cached lists
     * of the other dimensions into one list under strategyNum. It returns without writing when the
     * child cache has no tree list.
     */
    public static void cacheTreeReceiveModel(IPageCache iPageCache, DynamicObjectCollection entity, String strategyNum,IPageCache childCache,boolean isCustom){
        if(childCache.get(TREELIST)==null) return;
        List<Map<String, String>> tree = (List<Map<String, String>>) SerializationUtils.fromJsonString(childCache.get(TREELIST), List.class);
        List<ReceiveModel> receiveModels = new ArrayList<>(10);
        for (Map<String, String> map : tree) {
            String dim = map.get(ID);
            // The current dimension's models are rebuilt from entity and cached under strategyNum
            // plus the dimension number; other dimensions reuse the list cached when they were
            // current, if any. For example, with tree [A, B], current B and a cached list for A,
            // the result is A's cached models followed by B's new ones.
            if(dim.equals(childCache.get(CURRENT_DIM))){
                List<TreeReceiveModel> treeReceiveModels = getTreeReceiveModels(childCache.get(CURRENT_DIM), entity, isCustom);
                receiveModels.addAll(treeReceiveModels);
                iPageCache.putBigObject(strategyNum+dim,JSON.toJSONString(treeReceiveModels));
            }else{
                if(iPageCache.getBigObject(strategyNum+dim)!=null){
                    receiveModels.addAll(JSON.parseArray(iPageCache.getBigObject(strategyNum+dim),TreeReceiveModel.class));
                }
            }
        }
        iPageCache.putBigObject(strategyNum,JSON.toJSONString(receiveModels));
    }

    /**
     * Builds one tree receive model per row, carrying source and receiving number, name, id and
     * parent, both modify times, status and tip. Every model gets the same entity number, derived
     * from nodeId.
     */
    public static List<TreeReceiveModel> getTreeReceiveModels(String nodeId, DynamicObjectCollection entity,boolean isCustom){
        List<TreeReceiveModel> receiveModels = new ArrayList<>(entity.size());
        //获取树状节点实体编码
        String entityNumber;
        // Custom properties use "bcm_definedpropertyvalue#" plus the node id; otherwise the member
        // tree entity of the system dimension with that number is used, and "#" plus the node id
        // is appended only for the Project tree model.
        if(isCustom){
         entityNumber = "bcm_definedpropertyvalue" + "#" +nodeId;
        }else{
            String treemodel = SysDimensionEnum.getMemberTreemodelByNumber(nodeId);
            if(treemodel.equals(SysDimensionEnum.Project.getMemberTreemodel()))
                treemodel=treemodel+"#"+nodeId;
            entityNumber=treemodel;
        }
        for (DynamicObject object : entity) {
            long tarMemberId = object.getLong(ID + SUFFIX_RECEIVE);
            TreeReceiveModel treeReceiveModel = new TreeReceiveModel(object.getLong(ID), object.getString("number"), object.getString("name"));
            treeReceiveModel.setReceiveNumber(object.getString(NUMBER_RECEIVE));
            treeReceiveModel.setReceiveName(object.getString("name" + SUFFIX_RECEIVE));
            treeReceiveModel.setReceiveId(tarMemberId);
            treeReceiveModel.setTarParentId(object.getLong("parentid" + SUFFIX_RECEIVE));
            treeReceiveModel.setTarParent(object.getString("parent" + SUFFIX_RECEIVE));
            treeReceiveModel.setEntityNum(entityNumber);
            treeReceiveModel.setSourceModifyTime(object.getDate("modifytime_src"));
            treeReceiveModel.setModifyTime(object.getDate("modifytime"));
            // Same status mapping as list rows, except that status "1" gives opType "1" when the
            // receiving name is empty and "2" otherwise.
            if ("2".equals(object.getString("status"))) {
                treeReceiveModel.setOpType("3");
            } else if ("1".equals(object.getString("status"))) {
                if (treeReceiveModel.getReceiveName().isEmpty()){
                    treeReceiveModel.setOpType("1");
                }else{
                   treeReceiveModel.setOpType("2");
                }
            }else if("3".equals(object.getString("status"))){
                treeReceiveModel.setOpType("4");
            }else if("4".equals(object.getString("status"))){
                treeReceiveModel.setOpType("5");
            }
            treeReceiveModel.setStatus(object.getString("status"));
            treeReceiveModel.setModifyUser(RequestContext.get().getCurrUserId());
            treeReceiveModel.setTip(object.getString("tip"));
            receiveModels.add(treeReceiveModel);
        }
        return receiveModels;
    }

    /**
     * 策略编号获取list实体的编码
     */
    public static String getListEntityNumberByStrategyNum(String strategyNum){
        // Maps four strategy numbers to their list entities; any other strategy number falls back
        // to "bcm_papertemplate".
        if(BcmERPMappingViewEnum.REPORT_TEMPLATE.getStrategyNumber().equals(strategyNum))
            return "bcm_templateentity";
        if(BcmERPMappingViewEnum.BIZ_RULE.getStrategyNumber().equals(strategyNum))
            return "bcm_bizruleentityconfig";
        if(BcmERPMappingViewEnum.CHK_SETTING.getStrategyNumber().equals(strategyNum))
            return "bcm_chkformulasetting";
        if(BcmERPMappingViewEnum.CHECK_TEMPLATE.getStrategyNumber().equals(strategyNum))
            return "bcm_checktmpl";
        return "bcm_papertemplate";
    }

}
