/*
 * Buffers data-trace "from" records per cell in memory, keyed by a search key built from the
 * cell's dimension members, and publishes them through MQ in batches of 1000. It also reads a
 * stored record back by rebuilding the same key. The key concatenates member numbers in a fixed
 * order: preset dimensions, then custom dim1 to dim6 resolved through the model's fieldmapped
 * mapping, then extension columns. That string becomes hashCode followed by its MD5. The
 * constructor loads the dimension mapping, the extension dimensions and columns, and an optional
 * DataTraceSaveSize setting. Because the buffer lives in the instance, callers use
 * saveCellDataTemp repeatedly and then call saveCellDataPremanent with a type other than
 * fromType_inner to flush the remainder.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.SerializationUtils;

/**
 * 数据追踪From数据
 * 以维度顺序+维度成员拼接成字符串，转换成hashCode+md5作为searchkey;
 * 然后以searchkey进行数据的保存和查询。
 */
public class DataTrace2FromExService {

    //每批发送的数据条数
    private static final int dataLength = 1000;

    //保存条数
    private int SAVE_SIZE = 10000;

    //预定义维度
    private static final LinkedList<String> preDimensionList=new LinkedList<>();

    //维度定义
    private static final LinkedList<String> userDimensionList=new LinkedList<>();

    //dataform信息保存的缓存
    private Map<String, DataTraceInfo> dataFromMap = new HashMap<>();

    /**
     * Filters queries and goes into every published message, together with extendsmodelId.
     */
    private Long modelId = 0L;

    private Long extendsmodelId;

    /**
     * p1 holds every dimension number of the model; p2 maps each fieldmapped name (such as dim1)
     * to its dimension number.
     */
    private Pair<Set<String>,Map<String,String>> pair;

    //外接接口用到的所有维度
    private Set<String> extSet;

    //外接用户扩展字段
    private Set<String> colSet;

    //随消息一起发送的待删除数据
    private Set<String> deleteDataFromSet = new HashSet<>();

    static {
        // This order fixes the concatenation order of the search key, so reordering it changes
        // every key and earlier saved records would no longer be found.
        preDimensionList.add(SysDimensionEnum.Entity.getNumber());
        preDimensionList.add(SysDimensionEnum.Account.getNumber());
        preDimensionList.add(SysDimensionEnum.Scenario.getNumber());
        preDimensionList.add(SysDimensionEnum.Year.getNumber());
        preDimensionList.add(SysDimensionEnum.Period.getNumber());
        preDimensionList.add(SysDimensionEnum.Process.getNumber());
        preDimensionList.add(SysDimensionEnum.Currency.getNumber());
        preDimensionList.add(SysDimensionEnum.AuditTrail.getNumber());
        preDimensionList.add(SysDimensionEnum.ChangeType.getNumber());
        preDimensionList.add(SysDimensionEnum.MyCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.InternalCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.MultiGAAP.getNumber());
        preDimensionList.add(SysDimensionEnum.DataSort.getNumber());

        //自定义维度
        userDimensionList.add("dim1");
        // These are fieldmapped names, not dimension numbers; getUserSb resolves them through
        // pair.p2.
        userDimensionList.add("dim2");
        userDimensionList.add("dim3");
        userDimensionList.add("dim4");
        userDimensionList.add("dim5");
        userDimensionList.add("dim6");
    }

    private static final Log log = LogFactory.getLog(DataTrace2FromExService.class);

    /**
     * Loads both dimension sets eagerly, so the lazy checks in the save and query methods normally
     * find them already set.
     */
    public DataTrace2FromExService(Long modelId,Long extendsmodelId){
        this.modelId = modelId;
        this.extendsmodelId = extendsmodelId;
        pair = getDimensionPair(modelId);
        Pair<Set<String>, Set<String>> extFieldPair = getExtDimensionSet(extendsmodelId);
        this.extSet = extFieldPair.p1;
        this.colSet = extFieldPair.p2;

        // A non-numeric DataTraceSaveSize makes Integer.parseInt throw here; an empty or absent
        // value keeps 10000.
        if(StringUtils.isNotEmpty(ConfigServiceHelper.getStringParam(modelId,"DataTraceSaveSize"))){
            SAVE_SIZE = Integer.parseInt(ConfigServiceHelper.getStringParam(modelId, "DataTraceSaveSize"));
        }
    }

    /**
     * The first set holds the seven preset dimensions plus every dimension field of the extension
     * model, and marks which dimensions must be present. The second holds the extension field
     * numbers appended at the end of the key.
     */
    private Pair<Set<String>, Set<String>> getExtDimensionSet(Long extendsmodelId) {
        ExtendsModel extendsModel = new ExtendsModel(extendsmodelId);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        Set<String> dimSet = getPreDimSet();
        for (DimFieldEntry field : dimFieldEntry) {
            dimSet.add(field.getDimension().getNumber());
        }
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        Set<String> colSet = new HashSet<>(16);
        for (ExtFieldEntry field : extFieldEntry) {
            colSet.add(field.getExtField().getNumber());
        }
        return Pair.onePair(dimSet,colSet);
    }

    /**
     * Account and the other preset dimensions left out here are still appended to the key, but a
     * missing one is not an error unless the extension model lists it.
     */
    private Set<String> getPreDimSet() {
        Set<String> dimSet = new LinkedHashSet<>(16);
        dimSet.add(SysDimensionEnum.Entity.getNumber());
        dimSet.add(SysDimensionEnum.Scenario.getNumber());
        dimSet.add(SysDimensionEnum.Year.getNumber());
        dimSet.add(SysDimensionEnum.Period.getNumber());
        dimSet.add(SysDimensionEnum.Process.getNumber());
        dimSet.add(SysDimensionEnum.Currency.getNumber());
        dimSet.add(SysDimensionEnum.AuditTrail.getNumber());
        return dimSet;
    }

    /**
     * 暂存单元格的数据追踪信息，达到保存条数时发送保存
     */
    public boolean saveCellDataTemp(Pair<Map<String, String>, DataTraceFrom> dataTraceFromPair) {
        // A null argument buffers nothing and returns false.
        if (dataTraceFromPair == null) {
            return false;
        }
        if(pair == null){
            //初始化维度信息
            pair = getDimensionPair(modelId);
        }

        if(extSet == null){
            Pair<Set<String>, Set<String>> extFieldPair = getExtDimensionSet(extendsmodelId);
            this.extSet = extFieldPair.p1;
            this.colSet = extFieldPair.p2;
        }

        //重组searchkey 数据
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(dataTraceFromPair.p1);
        //包装追踪信息
        DataTraceInfo dti = getNewDataTraceInfo(searchKeyPair, dataTraceFromPair.p2);

        // Keyed by search key, so a later record for the same cell replaces the buffered one.
        if(dti != null) {
            dataFromMap.put(searchKeyPair.p1, dti);
        }

        // Reaching the threshold flushes the whole buffer through the inner path, which then
        // passes its own size check.
        if(dataFromMap.size() >= SAVE_SIZE){
            saveCellDataPremanent("fromType_inner");
        }
        if (DebugServiceHelper.isDebugModel()) {
            ErrorLogServiceHelper.saveErrorLog(modelId, "saveCellDataTemp", searchKeyPair.p1 + ":" + JSONObject.toJSONString(dataTraceFromPair.p1) + ":" + JSONObject.toJSONString(dataTraceFromPair.p2) );
        }

        return true;
    }

    /**
     * 包装dataform 信息
     */
    private DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
        // Year and period come from the key-building pass rather than a second map lookup.
        DataTraceInfo dti = new DataTraceInfo();
        dti.setModelId(modelId);
        dti.setModelId(extendsmodelId);
        dti.setSearchKey(searchKeyPair.p1);
        dti.setYear(searchKeyPair.p2.p1);
        dti.setPeriod(searchKeyPair.p2.p2);
        dti.setUpdateDate(new Date());
        long userId = RequestContext.get().getCurrUserId();
        dti.setModifierId(userId);
        // The record holds a serialization copy, so changes the caller later makes to its
        // DataTraceFrom do not reach the buffer.
        dti.setDtf((DataTraceFrom)SerializationUtils.clone(dataFrom));
        return dti;
    }

    /**
     * 生成searchkey，同时返回年和期间
     */
    private Pair<String, Pair<String, String>> getSearchKey(Map<String, String> dimension) {
        // Save and query must both build keys through this method so that they match.
        StringBuilder sb = new StringBuilder();

        // 拼接预定义维度和自定义维度
        Pair<String, String> yearPeriod = getPreSb(sb,dimension);
        getUserSb(sb, dimension);
        // 拼接用户扩展字段
        getColSb(sb, dimension);

        // The year and period pair is returned alongside the key because queries filter on them
        // separately.
        String searchKey = getSearchKeyByStr(sb.toString());
        return Pair.onePair(searchKey, yearPeriod);
    }

    private void getColSb(StringBuilder sb, Map<String, String> dimension) {
        for (String col:colSet){
            // A column missing from the map appends the text "null", so its absence still affects
            // the key.
            sb.append(dimension.get(col));
        }
    }

    private String getSearchKeyByStr(String searchKey) {
        // For example, "abc" gives 96354 followed by its MD5 text. A negative hashCode adds a
        // leading minus sign.
        return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
    }

    /**
     * 保存过程数据
     * 分批发送MQ消息进行保存。
     */
    public boolean saveCellDataPremanent(String fromType) {
        // Only the inner path checks the threshold; any other fromType sends everything buffered.
        if("fromType_inner".equals(fromType) && dataFromMap.size() < SAVE_SIZE){
            return false;
        }

        log.info("DataTrace2FromServiceEx saveCellData: " + modelId + ":" + extendsmodelId + ": dataFromMapsize: " + dataFromMap.size()
                +" deleteDataFromSetsize: " + deleteDataFromSet.size());

        // 每1000个DataFrom数据分割成1个集合
        BatchProcessHelper.batchConsume(new ArrayList<>(dataFromMap.values()), dataLength, dataFromTempList -> {

            // 打包报文，发送mq
            MQCommonPublisher.publishDataTraceInfoEx(JSON.toJSONString(dataFromTempList), JSON.toJSONString(deleteDataFromSet), extendsmodelId, modelId);
            // Cleared after the first publish, so only the first batch carries the pending
            // deletions.
            deleteDataFromSet.clear();
        });

        //每次保存完数据进行清除
        dataFromMap.clear();

        return true;
    }

    /**
     * 查询过程取数
     */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimension) {
        if(pair == null){
            //初始化维度信息
            pair = getDimensionPair(modelId);
        }

        DynamicObjectCollection data = getData(dimension);

        //未查到时切换流程成员(IRpt/EIRpt)再查一次
        if(data == null || data.isEmpty()){

            // The fallback writes the swapped Process into the caller's map, and the swap stays
            // after the method returns. Only IRpt and EIRpt have a fallback; any other process
            // returns null at once.
            String process = dimension.get("Process");
            if("IRpt".equals(process)) {
                dimension.put("Process", "EIRpt");
            }else if("EIRpt".equals(process)){
                dimension.put("Process", "IRpt");
            }else {
                return null;
            }
            data = getData(dimension);
            if (data == null || data.isEmpty()) {
                return null;
            }
            return collectDataTraceFrom(data);

        }
        return collectDataTraceFrom(data);
    }

    private DynamicObjectCollection getData(Map<String, String> dimension) {

        //重组searchkey
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(dimension);
        // The year and period filters read the map directly, so they must agree with the values
        // used to build the key.
        QFBuilder builder = new QFBuilder("model","=",modelId);
        builder.add("extendsmodel","=",extendsmodelId);
        builder.add("searchkey","=",searchKeyPair.p1);
        builder.add("yearnumber", "=", dimension.get("Year"));
        builder.add("periodnumber", "=", dimension.get("Period"));
        log.info("DataTrace2FromService query dimension: {} filter: {}", dimension, builder);

        if (DebugServiceHelper.isDebugModel()) {
            ErrorLogServiceHelper.saveErrorLog(modelId, "queryDataTraceFrom", searchKeyPair.p1);
        }

        // Returns only the datafrom JSON column of matching rows.
        return QueryServiceHelper.query("bcm_isdatatrace_fromex", "datafrom", builder.toArray());
    }

    private DataTraceFrom collectDataTraceFrom(DynamicObjectCollection data) {
        // When several rows match, only the first is used; its JSON is read back into a
        // DataTraceFrom.
        String datafrom = data.get(0).getString("datafrom");
        return JacksonUtils.fromJson(datafrom,DataTraceFrom.class);
    }

    /**
     * searchKey 自定义部分
     */
    private void getUserSb(StringBuilder sb, Map<String, String> dimension) {
        String dim = null;
        String number = null;


        // Custom slots with no dimension mapped in pair.p2 add nothing to the key.
        for (int i = 0; i < userDimensionList.size(); i++) {
            dim = userDimensionList.get(i);
            number =  pair.p2.get(dim);
            if (number != null) {
                // A missing member is an error only for dimensions the extension model requires;
                // otherwise its absence appends "null".
                if (extSet.contains(number)) {
                    if (!dimension.containsKey(number)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数。", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]) ,number));
                    }
                }
                // dim1 mapped to c1None is left out of the key entirely.
                if("dim1".equals(dim)&&"c1None".equals(number)){
                    continue;
                }
                sb.append(dimension.get(number));
            }

        }
    }

    /**
     * searchKey中预定义部分
     */
    private Pair<String,String>  getPreSb(StringBuilder sb, Map<String, String> dimension){
        String number = null;
        String year = null;
        String period = null;

        for (int i = 0; i < preDimensionList.size(); i++) {
            number = preDimensionList.get(i);
            // Each preset dimension listed in extSet must be present. The others are appended even
            // when absent, as "null".
            if (extSet.contains(number)&&!dimension.containsKey(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数。", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]),number));
            }
            sb.append(dimension.get(number));
            // Captures the year and period members for the filter columns and the stored record.
            if(SysDimensionEnum.Year.getNumber().equals(number)){
                year = dimension.get(number);
            }
            if(SysDimensionEnum.Period.getNumber().equals(number)){
                period = dimension.get(number);
            }
        }
        return Pair.onePair( year,period);
    }

    private Pair<Set<String>, Map<String, String>> getDimensionPair(long modelId) {
        //查询所有的维度
        QFilter qf = new QFilter("model", "=", modelId);
        // Loads from cache every dimension of the model, reading only number and fieldmapped.
        Map<Object, DynamicObject> dimension = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,fieldmapped", new QFilter[]{qf});
        String number = null;
        String dim = null;
        Set<String> numberSet = new HashSet<String>(dimension.size());
        Map<String, String> dimMap = new HashMap<String, String>(dimension.size());
        for (Map.Entry<Object, DynamicObject> entry : dimension.entrySet()) {
            number = entry.getValue().getString("number");
            numberSet.add(number);
            dim = entry.getValue().getString("fieldmapped");
            // If two dimensions share one fieldmapped value, the one iterated later wins.
            dimMap.put(dim, number);
        }
        return Pair.onePair(numberSet, dimMap);
    }
}
