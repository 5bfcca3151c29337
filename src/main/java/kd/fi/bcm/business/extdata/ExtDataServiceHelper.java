/*
 * Provides static entry points for reading, saving, deleting and overwriting extended-dimension
 * data, plus existence checks for extended models, groups and members, rate lookup for conversion,
 * and lock checks. Rolling data lives in bcm_extenddata and transaction data in
 * bcm_extenddata_bus, and most methods pick one of them from a group type. The save, delete and
 * overwrite paths first call checkDataLocked, which covers the fixed
 * entity/scenario/year/period/currency combination. They then call checkLockScene, which can
 * remove locked insert rows, update entries and ids from the objects passed in before the work is
 * handed to ExtDataSaveService. A true result from either check makes the caller return early
 * without touching data.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 拓展维数据服务端编程：
 * 通过写java代码的方式来达到往拓展维里面增删改数据的目的的扩展点。
 */
public class ExtDataServiceHelper {

    /**
     * 根据查询信息信息查询拓展维数据，返回未填装行的结果对象。
     *
     * @param edCommandInfo 查询信息
     * @return DataSet
     */
    public static DataSet queryDataset(EdQueryComInfo edCommandInfo) {
        // Builds a fresh ExtDataQueryService on each call, so no query state is kept between
        // calls.
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        return extDataQueryService.queryDataset(edCommandInfo);
    }


    /**
     * 将DataSet行按照编号指定的返回行字段进行填装成目标结果对象。
     *
     * @param dynamicObjects 行集
     * @param edCommandInfo 查询信息
     * @return EDResultSet
     */
    public static EDResultSet fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        // Rows are taken as already fetched; populate only maps them into the result shape that
        // edCommandInfo describes.
        EDResultSet re = new EDResultSet();
        re.populate(dynamicObjects, edCommandInfo);
        return re;
    }


    /**
     * 根据查询信息query拓展维数据
     *
     * @param edCommandInfo 查询信息
     * @return EDResultSet
     */
    public static EDResultSet queryData(EdQueryComInfo edCommandInfo) {
        // Unlike fillRows, no rows are passed in, so EDResultSet runs the query itself from
        // edCommandInfo.
        EDResultSet re = new EDResultSet();
        re.populate(edCommandInfo);
        return re;
    }


    /**
     * 根据保存信息saveComInfo保存拓展维数据
     *
     * @param saveComInfo 保存信息
     * @return long[]
     */
    public static long[] saveData(EDSaveComInfo saveComInfo) {
    	// An empty id list and canDeletePart=false make checkLockScene judge only the insert and
    	// update values. If saveComInfo has neither, checkLockScene returns true and an empty
    	// array comes back. Locked rows may already have been removed from saveComInfo at this
    	// point, so the save below writes only what is left.
    	if (checkDataLocked(saveComInfo) || checkLockScene(saveComInfo, new ArrayList<>(0), false)) {
    	    return new long[0];
        }
    	ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        // The uniqueness check runs after the lock checks, so it sees only the rows that survived
        // lock pruning.
        ExtDataCheckHelper.uniquecheck(saveComInfo);
        return extDataSaveService.saveData(saveComInfo);
    }

    /**
     * 通过查询条件信息edQueryComInfo获取拓展维映射维度成员的过滤键值对
     *
     * @param edQueryComInfo query信息
     * @return Map<String, Map<String, Set<String>>>
     */
    public static Map<String, Map<String, Set<String>>> getQueryMappingFilter(EdQueryComInfo edQueryComInfo) {
        ExtDataQueryService extDataSaveService = new ExtDataQueryService();
        // The main org id must be numeric text because Long.valueOf parses it. The dim filter must
        // hold non-empty arrays for the process and audit-trail dimensions, and only element 0 of
        // each is passed on.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), Long.valueOf(edQueryComInfo.getMainOrgId()));
        return extDataSaveService.getMappingFilter(entityNode, edQueryComInfo.getDimFilter().get(DimTypesEnum.PROCESS.getNumber())[0], edQueryComInfo.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber())[0], edQueryComInfo);
    }
    
    /**
     * 保存条件vo，保存前删除原有拓展维数据。维维度无关
     *
     * @param saveComInfo 保存条件vo
     * @return int
     */
    public static int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
        // The fixed-dimension lock is checked before any ids are fetched, so a locked combination
        // costs no lookup of deletable rows.
        if (checkDataLocked(saveComInfo)) {
            return 0;
        }
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        // The ids that this delete would remove are gathered first so checkLockScene can inspect
        // their stored lock-dimension members.
        List<Long> pkIds = extDataSaveService.getDeleteDataId(saveComInfo);
    	// canDeletePart=false means one locked record among pkIds stops the whole delete and 0 is
    	// returned. An empty pkIds with no insert or update values also returns 0.
    	if (checkLockScene(saveComInfo, pkIds, false)) {
            return 0;
        }
        return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
    }
    
    /**
     * 保存条件vo，保存前删除原有拓展维数据，直接使用PK，维度依赖保存时自动计算的维度
     *
     * @param pkIds id集合
     * @param saveComInfo 保存条件vo
     * @return int
     */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
    	// With canDeletePart=true, checkLockScene removes locked ids from pkIds itself and the
    	// rest are still deleted. The caller's collection is therefore changed and must support
    	// removeIf.
    	if (checkDataLocked(saveComInfo) || checkLockScene(saveComInfo, pkIds, true)) {
            return 0;
        }
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(pkIds, saveComInfo);
    }
    

    /**
     * 是否存在关联该拓展维的模型数据
     *
     * @param modelNum 模型编码
     * @param extModelNums 拓展维组编码
     * @return Boolean
     */
    public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums) {
        // True if either the rolling or the transaction data entity holds a row for this model
        // number whose data model is in the list.
        QFBuilder qb = new QFBuilder("modelnumber", "=", modelNum).add("datamodel", "in", extModelNums);
        return  QueryServiceHelper.exists("bcm_extenddata",qb.toArray())
                ||  QueryServiceHelper.exists("bcm_extenddata_bus",qb.toArray());
    }

    /**
     * 是否存在拓展维使用该拓展模型
     *
     * @param modelid 模型id
     * @param extModelIds 拓展维组ids
     * @return Boolean
     */
    public static Boolean isExtModelUsed(long modelid, List<Long> extModelIds) {
        // The reference lookup is limited to this model, but the paper-template lookup is not: it
        // matches any template whose extdimid, seller, purchaser or mergenode is among the ids.
        QFBuilder qb = new QFBuilder("model", "=", modelid).add("extmodel", "in", extModelIds);
        QFBuilder qf = new QFBuilder( "extdimid", "in", extModelIds);
        qf.or("seller", "in", extModelIds);
        qf.or("purchaser","in", extModelIds);
        qf.or("mergenode", "in", extModelIds);
        return  QueryServiceHelper.exists("bcm_extmodelref",qb.toArray())
                ||  QueryServiceHelper.exists("bcm_papertemplate",qf.toArray());
    }

    /**
     * 该模型是否存在关联了该拓展维成员的拓展数据
     *
     * @param modelNum 模型编码
     * @param extFieldMemIds 拓展维成员id
     * @return Boolean
     */
    public static Boolean isExistDataOfExtMem(String modelNum, List<Long> extFieldMemIds) {
        // Maps member ids to the extended model ids that use them, then those ids to model
        // numbers, and delegates to isExtModelExistData.
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        List<Long> fieldmapped = dynamicObject.stream().map(x -> ((Long) x.getLong("extmodelid"))).collect(Collectors.toList());
        QFilter qf = new QFilter("id","in",fieldmapped);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_extendsmodel","number",new QFilter[]{qf});
        List<String> number = dys.stream().map(x ->(x.getString("number"))).collect(Collectors.toList());
        return isExtModelExistData(modelNum, number);
    }

    /**
     * 拓展模型组或拓展模型组是否存在数据 （注意：拓展维已经属于拓展维组，isExistDataOfExtMemSpecific方法则不是这样的）
     *
     * @param modelNumber 模型编码
     * @param extendsModelNumber 拓展维组编码
     * @param extFieldMemIds 拓展维成员id
     * @param grouptype 拓展数据类型（滚动、交易）
     * @return Boolean
     */
    public static Boolean isExistDataOfExtMemSpecific(String modelNumber, String extendsModelNumber, List<Long> extFieldMemIds,String grouptype) {
        // One exists query is run per member field. The condition depends on the column prefix:
        // text columns must be non-empty, numeric ones non-zero, date ones non-null. The first hit
        // returns true.
        QFBuilder qb = new QFBuilder("id", "in", extFieldMemIds);
        DynamicObjectCollection extFields = QueryServiceHelper.query("bcm_structofextend", "fieldmapped,grouptype", qb.toArray());
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("datamodel", "=", extendsModelNumber);
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped");
            QFilter qFilter = null;
            if (fieldmapped.startsWith("textext")) {
                qFilter = new QFilter(fieldmapped, "!=", "");
            } else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            } else if (fieldmapped.startsWith("dateext")) {
                qFilter = new QFilter(fieldmapped, "is not null", null);
            }
            // Group type "1" reads rolling data; any other value, null included, reads transaction
            // data.
            if ("1".equals(grouptype)) {
                if (QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf,nQf, qFilter})) {
                    return true;
                }
            } else {
                if (QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf,nQf, qFilter})) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * 拓展模型组成员判断是否存在数据
     * @param modelNumber 模型编码
     * @param extendsModelNumber 拓展维组
     * @param oriDimFieldNums 维度字段的fieldmappeds或number索引
     * @param grouptype 拓展数据类型（滚动、交易）
     * @return boolean
     */
    public static boolean isExistDataOfDimMemSpecific(String modelNumber, String extendsModelNumber,
            List<String> oriDimFieldNums, String grouptype) {
        // Each entry names a dimension, and the loop stops at the first dimension with a non-empty
        // column in this model and data model.
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("datamodel", "=", extendsModelNumber);
        QFilter qFilter;
        for (String oriDimFieldNum : oriDimFieldNums) {
            // 用户自定义拓展维
            if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(oriDimFieldNum))) {
                QFilter modelQf = new QFilter("model", "=", MemberReader.findModelIdByShowNum(modelNumber));
                QFilter numberQf = new QFilter("number", "=", oriDimFieldNum);
                DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "fieldmapped", new QFilter[] {modelQf, numberQf});
                qFilter = new QFilter(dim.getString("fieldmapped"), "!=", "");
            } else {
                qFilter = new QFilter(oriDimFieldNum.toLowerCase(), "!=", "");
            }
            if ("1".equals(grouptype)) {
                if (QueryServiceHelper.exists("bcm_extenddata", new QFilter[] {mQf, nQf, qFilter})) {
                    return true;
                }
            } else {
                if (QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[] {mQf, nQf, qFilter})) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 是否存在报表数据引用了该拓展维的模板
     *
     * @param modelId 模型id
     * @param extFieldMemIds 拓展维成员id
     * @return Boolean
     */
    public static Boolean isExistReportQuoteOfExtMem(Long modelId, List<Long> extFieldMemIds) {
        // If no extended model field refers to the members, no template can use them and false is
        // returned without further queries.
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        if(dynamicObject!=null&&dynamicObject.size()>0) {
            List<Long> extmodelid = dynamicObject.stream().map(x -> (Long) (x.getLong("extmodelid"))).collect(Collectors.toList());
            return isExtModelUsed(modelId, extmodelid);
        }
        return false;
    }

    /**
     * 获取成员折算率
     *
     * @param param 汇率转换参数
     * @return Map<String, Map<String, BigDecimal>> key1：组织编码 ;value  key2：成员id  value2：适用的折算率
     */
    public static Map<String,Map<String, BigDecimal>> getmemberRateMap(ConvertExtParam param){
        // Returns, per organization number, a map from numeric column key to rate. Numeric columns
        // marked "1" take the period-end rate and those marked "2" take the average rate; any
        // other mark is left out. Organizations not found in the model are skipped and get no
        // entry.
        HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
        Map<String,Map<String, BigDecimal>> orgMemberRateMap = new HashMap<>(orgCurrencyMap.size());
        StringBuilder errorMsg = new StringBuilder();
        // One BaseData for the model, scenario, year and period is shared by every organization's
        // rate lookup.
        BaseData baseData = new BaseData(param.getModel().p1,param.getScene(),param.getFy(),param.getPeriod());
        for (Map.Entry<String, String> org : orgCurrencyMap.entrySet()) {
            String originCurrency = org.getValue();
            String orgNumber = org.getKey();
            try {
                IDNumberTreeNode orgNode =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(param.getModel().p1), orgNumber);
                if(IDNumberTreeNode.NotFoundTreeNode != orgNode){
                    RateModel rate = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(orgNode), originCurrency, param.getTargetCurrency());
                    //适配rate和map<String,String>
                    Map<String,String> numericcols = param.getNumericcols();
                    Map<String,BigDecimal> memberRateMap =new HashMap<>(numericcols.size());
                    Set<String> ratestr = Sets.newHashSet("1","2");
                    for(Map.Entry<String,String> member:numericcols.entrySet()){
                        //放入需要做折算的值
                        if(!StringUtils.isEmpty(member.getValue()) && ratestr.contains(member.getValue())) {
                            switch (member.getValue()) {
                                case "1":
                                    // 期末
                                    BigDecimal periodendRate = rate.getPeriodendRate();
                                    // A zero rate stays zero so the division cannot fail. A
                                    // multiply rate is used as is; otherwise its reciprocal is
                                    // taken at 15 decimals, half-up, so a rate of 4 becomes
                                    // 0.250000000000000.
                                    BigDecimal myrate = BigDecimal.ZERO.compareTo(periodendRate) == 0 ? periodendRate : rate.isMultiply() ? periodendRate : BigDecimal.ONE.divide(periodendRate, 15, BigDecimal.ROUND_HALF_UP);
                                    memberRateMap.put(member.getKey(), myrate);
                                    break;
                                case "2":
                                    // 平均
                                    BigDecimal averageRate = rate.getAverageRate();
                                    myrate = BigDecimal.ZERO.compareTo(averageRate) == 0 ? averageRate : rate.isMultiply() ? averageRate : BigDecimal.ONE.divide(averageRate, 15, BigDecimal.ROUND_HALF_UP);
                                    memberRateMap.put(member.getKey(), myrate);
                                    break;
                            }
                        }

                    }
                    orgMemberRateMap.put(org.getKey(),memberRateMap);
                }

            }catch (Exception e){
                // 记录组织折算失败的原因
                errorMsg.append(String.format(ResManager.loadKDString("组织 %1$s 拓展维折算： %2$s \n", "ExtDataServiceHelper_0", "fi-bcm-business", new Object[0]), orgNumber, e.getMessage()));
            }
            // This check sits inside the loop, so the first organization whose lookup throws ends
            // the loop with a KDBizException carrying its message, and later organizations are not
            // processed.
            if(StringUtils.isNotEmpty(errorMsg.toString())){
                throw new KDBizException(errorMsg.toString());
            }
        }
        return orgMemberRateMap;
    }

    /**
     * Null gives null. A BigDecimal is returned as is. Strings and other Numbers are parsed
     * through their text, so 12 becomes 12 and 1.5 becomes 1.5. Text that does not parse, such as
     * "abc" or a Double NaN, and other types all give null.
     */
    public static  BigDecimal getBigDecimal(Object value) {
        BigDecimal val = null;
        if (value != null) {
            try {
                if (value instanceof BigDecimal) {
                    val = (BigDecimal) value;
                } else if (value instanceof String) {
                    val = new BigDecimal((String) value);
                } else if (value instanceof BigInteger) {
                    val = new BigDecimal(String.valueOf(value));
                } else if (value instanceof Number) {
                    val = new BigDecimal(String.valueOf(value));
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

        }
        return val;
    }
    /**
     * 获取编号指定的返回行字段数组
     *
     * @param  prefix 前缀
     * @param num 个数
     * @return List<String>
     */
    public static List<String> getSQLFieldArray(String prefix,int num) {
        // Builds names numbered from 1, for example ("f", 3) gives f1, f2, f3. A num of 0, or any
        // negative num, gives an empty list.
        List<String> res = new ArrayList<>(32);
        if (num == 0) {
            return new ArrayList<>();
        }
        for (int i = 1; i <= num;i++) {
            res.add(prefix + "" + i);
        }
        return res;
    }

    /**
     * 是否有模型引用了该分组
     *
     * @param extGroupId 拓展维组Id
     * @return Boolean
     */
    public static Boolean isExistModelOfExtGroup(Long extGroupId) {
        // True if any extended model is assigned to this group.
        QFilter qf = new QFilter("extendsgroup", "in", extGroupId);
        if (QueryServiceHelper.exists("bcm_extendsmodel",new QFilter[]{qf})) {
            return true;
        }
        return false;
    }


    /**
     * 是否有拓展维引用了拓展维
     *
     * @param extFieldMemIds 拓展维成员id
     * @return boolean
     */
    public static boolean isExistQuoteOfExtModel(List<Long> extFieldMemIds) {
        // True if any extended model field refers to one of the members.
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        return QueryServiceHelper.exists("bcm_extmodelfield", new QFilter[]{qb});
    }

    /**
     * 是否存在分组下的数据
     *
     * @param modelNumber 模型编码
     * @param extFieldMemIds 拓展维成员ids
     * @param group 拓展维组DynamicObject
     * @return boolean
     */
    public static boolean isExistDataOfExt(String modelNumber, List<Long> extFieldMemIds, DynamicObject group) {
        // Filters by group number in extendsgroup rather than by data model. Columns with an
        // unknown prefix get the always-false 1=2 condition.
        QFBuilder qb = new QFBuilder("id", "in", extFieldMemIds);
        DynamicObjectCollection extFields = QueryServiceHelper.query("bcm_structofextend", "fieldmapped,grouptype", qb.toArray());
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("extendsgroup", "=", group.getString("number"));
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped");
            QFilter qFilter = null;
            if (fieldmapped.startsWith("textext")) {
                qFilter = new QFilter(fieldmapped, "!=", "");
            } else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            } else if (fieldmapped.startsWith("dateext")) {
                qFilter = new QFilter(fieldmapped, "is not null", null);
            } else {
                qFilter = new QFilter("1", "=", 2);//默认返回false
            }
            // Group type "1" reads rolling data and "2" reads transaction data. For any other type
            // no query runs and the loop ends with false.
            if ("1".equals(group.getString("grouptype"))) {
                if (QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            } else if ("2".equals(group.getString("grouptype"))) {
                if (QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 判断投资变动引用了拓展模型采集特定拓展维到投资变动中，拓展维是否有数据
     * @param modelNumber 模型编码
     * @param extModelNumber 投资变动拓展模型编码
     * @param extFieldNums 要判断的拓展维的编码
     * @return boolean true存在数据
     */
    public static boolean isExistDataOfInvestExtMem(String modelNumber, String extModelNumber, List<String> extFieldNums) {
        // When extModelNumber is empty, investment-change data of any extended model in this model
        // counts. The member numbers are matched against the account column.
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        if (StringUtils.isNotEmpty(extModelNumber)) {
            qf.and("datamodel", "=", extModelNumber);
        }
        qf.and("account", "in", extFieldNums);
        return QueryServiceHelper.exists("bcm_extenddata_inv", qf.toArray());
    }
    
    /**
     * 判断拓展模型是否有关联投资变动数据
     * @param modelNumber 模型编码
     * @param extModelNumbers 拓展模型编码集合
     * @return boolean true存在数据
     */
    public static boolean isExistDataOfInvestExtModel(String modelNumber, List<String> extModelNumbers) {
        // A null or empty list returns false without querying.
        if (extModelNumbers == null || extModelNumbers.size() == 0) {
            return false;
        }
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        qf.and("datamodel", "in", extModelNumbers);
        return QueryServiceHelper.exists("bcm_extenddata_inv", qf.toArray());
    }

    /**
     * 查询拓展维为这个维度的数据
     *
     * @param modelNumber 模型编码
     * @param fieldmapped 拓展维字段
     * @param group 拓展维组
     * @param newFieldMapped 新拓展维字段
     * @return DynamicObject
     */
    public static DynamicObject[] queryDataOfMem(String modelNumber, String fieldmapped, DynamicObject group,String newFieldMapped) {
       // Loads full data objects with id, the old column and the new column, so the caller can
       // move values from fieldmapped to newFieldMapped and save them. The non-empty condition
       // again follows the column prefix.
       QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("extendsgroup", "=", group.getString("number"));
        QFilter qFilter = null;
        if (fieldmapped.startsWith("textext")) {
            qFilter = new QFilter(fieldmapped, "!=", "");
        } else if (fieldmapped.startsWith("numext")) {
            qFilter = new QFilter(fieldmapped, "!=", 0);
        } else if (fieldmapped.startsWith("dateext")) {
            qFilter = new QFilter(fieldmapped, "is not null", null);
        }
        String selected ="id,"+fieldmapped+","+newFieldMapped;
        // Group type "1" loads rolling data; anything else loads transaction data.
        if ("1".equals(group.getString("grouptype"))) {
           return BusinessDataServiceHelper.load("bcm_extenddata", selected, new QFilter[]{mQf, nQf, qFilter});
        } else {
            return BusinessDataServiceHelper.load("bcm_extenddata_bus", selected, new QFilter[]{mQf, nQf, qFilter});
        }
    }

    /**
     * delParms.p1 holds the ids to delete. Because canDeletePart is false, one locked id among
     * them cancels the whole overwrite, with nothing deleted or saved.
     */
    public static void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        if (checkDataLocked(saveCommand) || checkLockScene(saveCommand, delParms.p1, false)) {
            return;
        }
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        extDataSaveService.overwrite(outline, delParms, saveCommand);
    }


    /**
     * 判断要保存的拓展模型数据在固定维度组合下是否已被锁定
     *
     * @param edSaveComInfo 保存信息
     * @return boolean
     */
    public static boolean checkDataLocked(EDSaveComInfo edSaveComInfo) {
        String modelNum = edSaveComInfo.getModelNum();

        // The extended model id is cached per thread under model number, data model and a suffix,
        // so repeated saves in one thread query bcm_extendsmodel once. If no model matches, 0 is
        // cached.
        Long extModelId = (Long) ThreadCache.get(modelNum + "|" + edSaveComInfo.getDatamodel() + "|checkDataLocked", () -> {
            QFBuilder qfBuilder = new QFBuilder("model.id", "=", edSaveComInfo.getModelId());
            qfBuilder.add("number", "=", edSaveComInfo.getDatamodel());
            DynamicObjectCollection objs = QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
            return objs.isEmpty() ? 0L : objs.get(0).getLong("id");
        });
        // An id of 0 means no extended model was found, so there is no lock to test.
        if (extModelId == 0) {
            return false;
        }
        // 交易内规则周期没取到，不处理
        if (edSaveComInfo.isBizRule2InTrade() && edSaveComInfo.getPaperTemplateId() == null) {
            return false;
        }
        Map<String, String> dimFilter = edSaveComInfo.getfixedDimension();
        String entityNum = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
        String scenarioNum = dimFilter.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = dimFilter.get(DimTypesEnum.YEAR.getNumber());
        String periodNum = dimFilter.get(DimTypesEnum.PERIOD.getNumber());
        String currencyNum = dimFilter.get(DimTypesEnum.CURRENCY.getNumber());
        String processNum = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
        // All six fixed dimensions are required; if any is missing the data is treated as not
        // locked.
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(scenarioNum) || StringUtils.isEmpty(yearNum)
                || StringUtils.isEmpty(periodNum) || StringUtils.isEmpty(currencyNum) || StringUtils.isEmpty(processNum)) {
            return false;
        }
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entityNum);
        // For a related-party process member the lock is read from the entity's parent, not from
        // the entity itself.
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            // 对方单位修改父节点上的锁定
            entityNode = entityNode.getParent();
        }
        IDNumberTreeNode scenarioNode = MemberReader.findScenaMemberByNum(modelNum, scenarioNum);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currencyNum);
        // Member numbers are resolved to ids in this model before the lock lookup, so each number
        // is expected to exist in it.
        return ExtDataLockServiceHelper.isLocked(edSaveComInfo.getModelId(), extModelId, entityNode.getId(), scenarioNode.getId(), yearNode.getId(), periodNode.getId(), currencyNode.getId());
    }


    /**
     * 判断是否引用锁定场景
     *
     * @param edSaveComInfo
     * @param pkIds
     * @param canDeletePart
     * @return 是否引用锁定场景
     */
    public static boolean checkLockScene(EDSaveComInfo edSaveComInfo, Collection<Long> pkIds, boolean canDeletePart) {
        // 不允许删除和插入的情况下
        if ((edSaveComInfo.getUpdateValues().isEmpty() && edSaveComInfo.getValue().isEmpty()) && pkIds.isEmpty()) {
            // With no update values, no insert values and no ids there is nothing to do, and true
            // makes each caller skip its work just as it does for a lock.
            return true;
        }
        // Only the model's configured lock dimensions matter. Without any, neither a lock scheme
        // nor a lock dimension can apply.
        List<String> lockDimNumbers = DataLockHelper.getLockDimNumbers(edSaveComInfo.getModelId());
        // 模型没有配置锁定维度直接返回
        if (lockDimNumbers.isEmpty()) {
            return false;
        }
        // 是否保存的拓展模型是否有锁定场景
        ExtendInfo extModel = new ExtendInfo(edSaveComInfo.getDatamodel(), edSaveComInfo.getExtGroup());
        // Lock stage ids come from the lock scheme tied to this extended model and group. A
        // non-empty set means whole-save locking.
        Set<Long> stageIds = ExtDataLockServiceHelper.getDataLockStageIds(edSaveComInfo.getModelId(), extModel);
        boolean isLockScene = stageIds != null && !stageIds.isEmpty();
        // 引用的拓展维是否锁定
        boolean hasLockDim = false;
        if (edSaveComInfo.getDims() != null && edSaveComInfo.getDims().length > 0) {
            // Checks whether any dimension the save writes to is one of the model's lock
            // dimensions.
            hasLockDim = Arrays.stream(edSaveComInfo.getDims()).anyMatch(lockDimNumbers::contains);
        }
        // 即没有引用锁定场景也没有引用锁定维度，直接返回没锁定
        if (!isLockScene && !hasLockDim) {
            return false;
        }
        Map<String, String> dimFilter = edSaveComInfo.getfixedDimension();
        String scenarioNumber = dimFilter.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNumber = dimFilter.get(DimTypesEnum.YEAR.getNumber());
        String periodNumber = dimFilter.get(DimTypesEnum.PERIOD.getNumber());
        String currencyNumber = dimFilter.get(DimTypesEnum.CURRENCY.getNumber());
        String entityNumber = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
        // Without all five fixed members the lock scope cannot be built, so the save is not
        // blocked.
        if (StringUtils.isEmpty(scenarioNumber) || StringUtils.isEmpty(yearNumber)
                || StringUtils.isEmpty(periodNumber) || StringUtils.isEmpty(currencyNumber)
                || StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        MultiDimLockScope multiDimLockScope = MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(
                edSaveComInfo.getModelId(),
                entityNumber,
                scenarioNumber, yearNumber,
                periodNumber, currencyNumber);
        // 判断是否引用锁定方案
        if (isLockScene) {
            // A lock scheme is judged on the stage ids alone with an empty member map. The whole
            // save is rejected only when the scope reports locked and names at least one locked
            // pair; no rows are pruned.
            Pair<Boolean, List<Pair<String, String>>> lock = multiDimLockScope.isLockedForExtendDim(new HashMap<>(16), stageIds);
            return lock.p1 && lock.p2 != null && !lock.p2.isEmpty();
        }
        // 从要保存的数据中移除
        return removeLockedValue(edSaveComInfo, pkIds, canDeletePart, lockDimNumbers, multiDimLockScope, yearNumber, periodNumber, currencyNumber, entityNumber);
    }
    
    /**
     * Removes locked entries in place from pkIds, the update map and the insert rows, and returns
     * true when the caller should stop. If canDeletePart is false, any locked id returns true
     * before anything is removed. When ids are given, true also comes back if every id was locked
     * or any insert row was dropped. Otherwise true comes back only when no update or insert is
     * left.
     */
    private static boolean removeLockedValue(EDSaveComInfo edSaveComInfo, Collection<Long> pkIds, boolean canDeletePart, List<String> lockDimNumbers,
            MultiDimLockScope multiDimLockScope, String yearNumber, String periodNumber, String currencyNumber, String entityNumber) {
        // 从要保存的数据中移除锁定的更新记录
        Set<Long> lockUpdateIds = new HashSet<>(16);
        // bcm_extenddata中的锁定的拓展维字段(维度编码 -> fieldName)
        Map<String, String> extLockDim2FieldNames = new HashMap<>(16);
        // Maps each written dimension number to its column in the data entity, so only lock
        // dimensions with a column can be checked.
        Map<String, String> fieldMappedForExtDims = edSaveComInfo.getFieldMappedForDims(edSaveComInfo.getDims());
        for (String lockDimNumber : lockDimNumbers) {
            String fieldName = fieldMappedForExtDims.get(lockDimNumber);
            if (!StringUtils.isEmpty(fieldName)) {
                extLockDim2FieldNames.put(lockDimNumber, fieldName);
            }
        }
        // None of the lock dimensions is stored in a column here, so nothing can be locked.
        if (extLockDim2FieldNames.isEmpty()) {
            return false;
        }
        // 维度标识对应数据数组中的index
        Map<String, Integer> extLockDimIndex = new HashMap<>(16);
        // Insert and update arrays are expected in this order: cols first, then dims. With cols
        // [a, b] and dims [D1, D2], D2 is read at index 3.
        List<String> colDims = Stream.concat(Arrays.stream(edSaveComInfo.getCols()), Arrays.stream(edSaveComInfo.getDims())).collect(Collectors.toList());
        extLockDim2FieldNames.forEach((lockDimNumber, fieldName) -> {
            int lockDimIndex = colDims.indexOf(lockDimNumber);
            if (lockDimIndex >= 0) {
                extLockDimIndex.put(lockDimNumber, lockDimIndex);
            }
        });
        // 需要删除的值和更新的值不为空做更新值的校验
        if (!edSaveComInfo.getUpdateValues().isEmpty() || !pkIds.isEmpty()) {
            // Deleted and updated records are judged by their stored members, so the lock columns
            // are loaded for the union of both id sets.
            Set<Long> ids = new HashSet<>(pkIds);
            ids.addAll(edSaveComInfo.getUpdateValues().keySet());
            QFBuilder qb = new QFBuilder("id", "in", ids);
            // A COMMON group reads rolling data; every other group type reads transaction data.
            String extDataEntity = ExtendDimGroupType.COMMON.getIndex().equals(edSaveComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            DynamicObject[] dys = BusinessDataServiceHelper.load(extDataEntity, "id," + String.join(",", extLockDim2FieldNames.values()), qb.toArray());
            for (DynamicObject extData : dys) {
                Map<String, String> extLockDimMembers = new HashMap<>(16);
                extLockDim2FieldNames.forEach((lockDimNumber, fieldName) -> {
                    String memberNumber = extData.getString(fieldName);
                    if (StringUtils.isNotEmpty(memberNumber)) {
                        extLockDimMembers.put(lockDimNumber, memberNumber);
                    }
                });
                long id = extData.getLong("id");
                // An empty stage set makes the scope judge only the member values.
                if (multiDimLockScope.isLockedForExtendDim(extLockDimMembers, new HashSet<>(16)).p1) {
                    lockUpdateIds.add(id);
                }
            }
            // 不能删除且不能更新有锁定数据的情况直接返回是否移除了锁定的pkId
            if (!pkIds.isEmpty()) {
                // The whole delete is refused when partial deletion is not allowed and any record
                // is locked.
                if (!canDeletePart && !lockUpdateIds.isEmpty()) {
                    return true;
                }
                // Locked ids are removed from the caller's collection, and those are the ids the
                // delete then uses.
                pkIds.removeIf(lockUpdateIds::contains);
                // 如果不用移除插入数据的锁定数据直接返回
                if (edSaveComInfo.getValue().isEmpty()) {
                    // With no inserts, true is returned only when every id turned out to be
                    // locked.
                    return pkIds.isEmpty();
                }
                // Inserts are meant to replace the deleted rows, so losing every delete stops the
                // whole operation.
                if (pkIds.isEmpty()) {
                    return true;
                }
            }
            // Update rows are checked again against their new values, so moving a record into a
            // locked member set also blocks it. Ids already found locked are not checked twice.
            for (Map.Entry<Long, Object[]> updateValue : edSaveComInfo.getUpdateValues().entrySet()) {
                long id = updateValue.getKey();
                Map<String, String> extLockDimMembers = new HashMap<>(16);
                extLockDimIndex.forEach((lockDimNumber, lockDimIndex) -> {
                    if (lockDimIndex >= 0 && lockDimIndex < updateValue.getValue().length) {
                        // A null cell becomes the text "null" through String.valueOf.
                        extLockDimMembers.put(lockDimNumber, String.valueOf(updateValue.getValue()[lockDimIndex]));
                    }
                });
                if (!lockUpdateIds.contains(id) && !extLockDimMembers.isEmpty() && multiDimLockScope.isLockedForExtendDim(extLockDimMembers, new HashSet<>(16)).p1) {
                    lockUpdateIds.add(id);
                }
            }
            // Removes the locked update entries from the save info in place, so the save skips
            // them.
            edSaveComInfo.getUpdateValues().keySet().removeIf(lockUpdateIds::contains);
        }
        // 移除插入数据中的锁定数据
        if (!edSaveComInfo.getValue().isEmpty()) {
            // The count before pruning shows afterwards whether any insert row was dropped.
            int oldInsertCount = edSaveComInfo.getValue().size();
            edSaveComInfo.getValue().removeIf(row -> {
                Map<String, String> extLockDimMembers = new HashMap<>(16);
                extLockDimIndex.forEach((lockDimNumber, lockDimIndex) -> {
                    if (lockDimIndex >= 0 && lockDimIndex < row.length) {
                        extLockDimMembers.put(lockDimNumber, String.valueOf(row[lockDimIndex]));
                    }
                });
                return multiDimLockScope.isLockedForExtendDim(extLockDimMembers, new HashSet<>(16)).p1;
            });
            // When rows are also being deleted, dropping even one insert row stops the operation,
            // so no partial replacement is written.
            if (!pkIds.isEmpty() && oldInsertCount > edSaveComInfo.getValue().size()) {
                return true;
            }
        }
        // 移除后没有可更新和插入的数据时返回已锁定
        return edSaveComInfo.getUpdateValues().isEmpty() && edSaveComInfo.getValue().isEmpty();
    }


    /**
     * 交易内=bcm_extenddata_bus
     * 滚动内=bcm_extenddata
     * 获取拓展维数据所在实体
     *
     * @param extendsGroupType 拓展组类型
     * @return String
     */
    public static String getExtendDataEntity(String extendsGroupType) {
        // Only TRANSACTION maps to the transaction entity; every other value, null included, maps
        // to rolling data.
        String extendDataEntity = "bcm_extenddata";
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsGroupType)) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        return extendDataEntity;
    }

}
