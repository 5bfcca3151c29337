/*
 * Reads and writes the dimensions and dimension members of consolidation models. It stamps
 * creator, modifier and time fields on new records, and it queries dimensions and members by
 * model, number or short number. It maps dimension numbers and short numbers to member-tree entity
 * names. It builds paired member and member-tree records and can also push a new member to the
 * OLAP cube through OlapServiceHelper. Scenario helpers read the sceneperiod and scenecslscheme
 * sub-collections of a scenario member to build period and scheme filters. An upgrade path gathers
 * missing preset audit-trail, process and intercompany members across models into lists, saves
 * them in one transaction and then creates them in each model's cube. Several lookups are memoized
 * in ThreadCache, so repeated calls on the same thread share one result.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.struct.StructHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

@KSObject
public class DimensionServiceHelper {

    /**
     * Used only by getNotSyncDimensionMember, which brackets its work with startWatch and infoEnd
     * so the whole comparison is timed as one block.
     */
    private static WatchLogger logger=  BcmLogFactory.getWatchLogInstance(DimensionServiceHelper.class);

    /**
     * Fixed display order of preset dimensions, given as lowercase numbers. sortDims walks this
     * list in order and emits each preset dimension whose lowercased number matches, so a preset
     * dimension appears in the sorted output only if its number is listed here.
     */
    public static final List<String> sortDims = Arrays.asList("entity", "account", "scenario", "year", "period", "process", "changetype", "audittrail", "internalcompany","currency","multigaap", "mycompany", "datasort");

    /**
     * Audit-trail member numbers that upgradeATTraDifMember can create. upgradeModel passes this
     * array to getAllModelMembers to learn which of them each model already has.
     */
    private static final Object[] MEMBS = new Object[]{"DataCollection", "TraDif", "EntityInputTraDif", "CWP", "AutoCWP", "LinkageJournal"};

    /**
     * Sets status "C" and enable "1", then delegates to initCommonDyObject for creator, modifier
     * and the shared timestamp. The same calls are used for both member rows and tree rows in the
     * create methods below.
     */
    @SdkDeprecated
    public static void initDimensionDyObject(final DynamicObject dy) {
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy);
    }


    /**
     * Returns an unsaved bcm_dimension object whose id is already assigned, so it can be
     * referenced before it is persisted.
     */
    public static DynamicObject createDimensionObject(){
        return createDybamicObjectWithId("bcm_dimension");
    }

    /**
     * The id comes from GlobalIdUtil rather than from the save, so the caller knows the primary
     * key up front and can use it in related rows built in the same batch.
     */
    public static DynamicObject createDybamicObjectWithId(final String entityName){
        final DynamicObject dynamicObject= BusinessDataServiceHelper
                .newDynamicObject(entityName);
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        return dynamicObject;
    }


    /**
     * Always runs the common initialisation first. The org field is set only when withOrg is true,
     * and it takes the org id of the current RequestContext.
     */
    public static void initDimensionDyObject(final DynamicObject dy,final boolean withOrg) {
        initDimensionDyObject(dy);
        if(withOrg){
            final RequestContext requestContext = RequestContext.get();
            dy.set("org", requestContext.getOrgId());
        }
    }

    /**
     * 相关调用,请使用
     * @see #initDimensionDyObject(DynamicObject, boolean)
     * @param dy
     */
    @SdkDeprecated
    public static void initDimensionDyObjectWithOrg(final DynamicObject dy) {
       initDimensionDyObject(dy, true);
    }

    /**
     * Rule records receive only the creator, modifier and time stamps. Unlike dimension records,
     * status and enable are left untouched.
     */
    public static void initRuleDyObject(final DynamicObject dy) {
        initCommonDyObject(dy);
    }

    /**
     * The user id comes from RequestContext as a string and is parsed to long, so a non-numeric id
     * throws NumberFormatException. createtime and modifytime receive the same Date instance, so a
     * new record starts with equal create and modify times.
     */
    public static void initCommonDyObject(final DynamicObject dy) {
        final long user = Long.parseLong(RequestContext.get().getUserId());
        final Date createTime = getCurrentDate();
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * The Date is memoized in ThreadCache under one fixed key. Every record initialised through
     * initCommonDyObject within the same thread cache scope therefore gets the identical instant,
     * so a batch created together shares one timestamp. The first call converts
     * LocalDateTime.now() through the system default zone to an Instant.
     */
    private static Date getCurrentDate(){
        return (Date)ThreadCache.get("DimensionServiceHelper.getCurrentDate", () ->{
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDateTime.atZone(zone).toInstant();
            return Date.from(instant);
        });
    }

    /**
     * Copies the number field of each member in list order. Duplicates are kept and null numbers
     * are added as null. A null list throws at members.size().
     */
    public static Collection<String> getMemberObjectFromMembers(List<DynamicObject> members){
        Collection<String> collections=new ArrayList<>(members.size());
        for (DynamicObject dynamicObject : members) {
            String number = dynamicObject.getString("number");
            collections.add(number);
        }
        return collections;
    }


    /**
     * Unlike initCommonDyObject, creator and modifier are set to a new bos_user object that
     * carries only the current user id, and the time is computed fresh on every call instead of
     * being read from the thread cache.
     */
    public static void initObject4BaseInfo(final DynamicObject dy) {
        final RequestContext requestContext = RequestContext.get();
        final LocalDateTime localDateTime = LocalDateTime.now();
        final ZoneId zone = ZoneId.systemDefault();
        final Instant instant = localDateTime.atZone(zone).toInstant();
        final Date createTime = Date.from(instant);
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        final DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", requestContext.getUserId());
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * Touches only modifytime and modifier, so creation data already on the record is preserved.
     * It uses the same fresh-time and bos_user stub approach as initObject4BaseInfo.
     */
    public static void assemModifyField(final DynamicObject dy) {
        final RequestContext requestContext = RequestContext.get();
        final LocalDateTime localDateTime = LocalDateTime.now();
        final ZoneId zone = ZoneId.systemDefault();
        final Instant instant = localDateTime.atZone(zone).toInstant();
        final Date createTime = Date.from(instant);
        dy.set("modifytime", createTime);
        final DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", requestContext.getUserId());
        dy.set("modifier", user);
    }



    /**
     * The number filter is added only when dimsionNumber is non-empty. With an empty number, the
     * lookup matches on model id and membermodel alone. modelid may be any type that
     * LongUtil.toLong accepts.
     */
    public static DynamicObject getDimensionMessage(final Object modelid, final String entity, final String selectFields, final String dimsionNumber) {
        final QFilter filter1 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
        final QFilter filter2 = new QFilter("membermodel", "=", entity);
        final QFilter[] filters;
        if (StringUtils.isEmpty(dimsionNumber)) {
            filters = new QFilter[]{filter1, filter2};
        } else {
            filters = new QFilter[]{filter1, filter2, new QFilter("number", "=", dimsionNumber)};
        }


        return BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
    }

    /**
     * Returns a query row holding only the name field, found by member number within the model, or
     * null when there is no match.
     */
    public static DynamicObject getDynamicObjectName(final String number, final long modelid, final String entityid) {
        final QFilter filter = new QFilter("number", "=", number);
        final QFilter filter2 = new QFilter("model.id", "=", modelid);
        final QFilter[] filters = {filter, filter2};
        return QueryServiceHelper.queryOne(entityid, "name", filters);
    }

    /**
     * @param modelNum
     * @param memberNum 成员编码
     * @param formEtity 表单实体
     * @return
     */
    public static DynamicObject getDynamicObject(final String modelNum, final String memberNum, final String formEtity, final String selectFields, final long modelId) {
        // When modelNum is null, the model is matched by modelId. Otherwise it is matched by
        // model.number and modelId is ignored.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder = modelNum == null ? qfBuilder.add("model.id", "=", modelId) : qfBuilder.add("model.number", "=", modelNum);
        qfBuilder.add("number", "=", memberNum);
        return BusinessDataServiceHelper.loadSingle(formEtity, selectFields, qfBuilder.toArray());
    }

    /**
     * Looks up a model by its number alone and loads only the requested fields.
     */
    public static DynamicObject getModel(final String modelNum, final String selectFields) {
        final QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", "=", modelNum);
        return BusinessDataServiceHelper.loadSingle("bcm_model", selectFields, qfBuilder.toArray());
    }

    /**
     * Builds a map from dimension number to storage column. Custom dimensions map to their
     * fieldmapped value, and system dimensions map to their own number in lowercase, for example
     * "Entity" to "entity". The DataSet is closed by try-with-resources.
     */
    public static Map<String, String> getDimensionNumMapped(final Object modelId) {
        // number - fieldmapped
        final Map<String, String> result = new HashMap<>(16);
        final QFilter[] filters = {new QFilter("model", "=", modelId)};
        try(final DataSet ds = QueryServiceHelper.queryDataSet("DimensionServiceHelper.getDimensionNumMapped",
                "bcm_dimension", "number,issysdimension,fieldmapped", filters, null)){
            for (final Row d : ds) {
                final String number = d.getString("number");
                // For non-system dimensions the mapped column is the fieldmapped value stored on
                // the dimension, so continue skips the lowercase fallback below.
                if(!d.getBoolean("issysdimension")) {
                    result.put(number, d.getString("fieldmapped"));
                    continue;
                }
                result.put(number,number.toLowerCase(Locale.ENGLISH));
            }
        }
        return result;
    }

	/**
	 * 获取模型下的维度编码
	 *
	 * @param modelId
	 * @return
	 */
    public static List<String> getDimensionNumListByModel(final Object modelId) {
        // Reads through BusinessDataServiceHelper.loadFromCache with dseq as the order argument
        // and collects each number from the returned map's values.
        final List<String> dimNums = new ArrayList<>();
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number", new QFBuilder().add("model", "=", modelId).toArray(), "dseq")
                .values().forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;
    }

	/**
	 * 获取模型下的维度并且排序
	 * 
	 * @param modelId
	 * @return
	 */
	public static List<DynamicObject> getSortedDimensionsByModel(final Object modelId) {
		// Queries with dseq ordering, but the returned order is then replaced by sortDims: first
		// preset dimensions in sortDims list order, then custom dimensions by shortnumber,
		// ignoring case.
		final DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"id,issysdimension,name,number,shortnumber", new QFBuilder().add("model", "=", modelId).toArray(),
				"dseq");
		return sortDims(dims);
	}

	/**
	 * 获取模型下的维度排序之后的ID
	 * 
	 * @param modelId
	 * @return
	 */
	public static List<Long> getDimensionIdListByModel(final Object modelId) {
		// Ids keep the order produced by getSortedDimensionsByModel, so preset dimensions come
		// first, followed by custom ones.
		final List<DynamicObject> dySortList = getSortedDimensionsByModel(modelId);
		final List<Long> dimIds = new ArrayList<>();
		dySortList.forEach(e -> dimIds.add(e.getLong("id")));
		return dimIds;
	}

    /**
     * Streams each cached dimension of the model to the consumer instead of building a list.
     * selector is the field list passed to loadFromCache, so the consumer can read only those
     * fields.
     */
    public static void getDimensionBymodelOnConsumer(final long modelId, final String selector, final Consumer<DynamicObject> c) {
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", selector, new QFBuilder().add("model", "=", modelId).toArray(), "dseq")
                .values().forEach(c);
    }

    /**
     * issysdimension = "0" limits the result to user-defined dimensions.
     */
    public static List<String> getUserDefineDimensionNumListByModel(final Object modelId) {
        final List<String> dimNums = new ArrayList<>();
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number"
                , new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", "0").toArray())
                .values().forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;
    }

    /**
     * The isShowName flag chooses the map's shape. When false, the map is number to fieldmapped.
     * When true, it is fieldmapped to display name. With equal keys, the later dimension
     * overwrites the earlier one.
     */
    public static Map<String,String> getUserDefineDimensionNameAndMapByModel(final Object modelId,boolean isShowName){
        final Map<String,String> map = new HashMap<>(16);
        final Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("bcm_dimension"
                , "number,name,fieldmapped"
                , new QFBuilder().add("model", "=", modelId).add("issysdimension","=","0").toArray(),"dseq")
                .values();
        if(!isShowName) {
            for (final DynamicObject dim : dims) {
                map.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
        } else {
            for (final DynamicObject dim : dims) {
                map.put(dim.getString("fieldmapped"), dim.getString("name"));
            }
        }

        return map;
    }

    /**
     * Returns the storage columns (fieldmapped) of the model's user-defined dimensions, taken as
     * the key set of the isShowName=true map.
     */
    public static Set<String> getExitUserDefinedDim(final Object modelId) {
        return getUserDefineDimensionNameAndMapByModel(modelId, true).keySet();
    }

    /**
     * When needSeq is true, each name is suffixed with "." and a counter that starts at 1 and
     * advances once per dimension in iteration order. For example, the second dimension named
     * "Product" becomes "Product.2". The counter advances even when needSeq is false.
     */
    public static Map<String,String> getUserDefineDimensionNumAndNameByModel(final Object modelId, final boolean needSeq){
        final Map<String,String> dimNumAndName = new HashMap<>(16);
        final Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("bcm_dimension"
                , "number,name"
                , new QFBuilder().add("model", "=", LongUtil.toLong(modelId)).add("issysdimension","=","0").toArray(),"dseq")
                .values();
        int seq = 1;
        for(final DynamicObject dim:dims){
            if(needSeq) {
                dimNumAndName.put(dim.getString("number"), dim.getString("name") + "." + seq);
            } else {
                dimNumAndName.put(dim.getString("number"), dim.getString("name"));
            }
            seq++;
        }
        return dimNumAndName;
    }

    /**
     * Returns 0 when no row with that number exists in the model, so callers must treat 0 as "not
     * found".
     */
    public static long getIdByNum(final String entity, final long modelId, final String number) {
        final QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("number", "=", number);
        final DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "id", qfBuilder.toArray());
        return dy == null ? 0l : dy.getLong("id");
    }


    /**
     * Creates a currency member and its tree node under the currency root without touching the
     * cube. It returns null when a currency member with this number already exists in the model.
     * initModelAndDimension runs before the existence check, so its dimension query happens even
     * when nothing is created.
     */
    public static DynamicObject createCurrencyMemberWithoutOlap(final long modelId,final String modelNum, final String cyNumber, final String cyName, final String className) {
        final DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        initDimensionDyObjectWithOrg(currency);
        initModelAndDimension(currency, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
        final QFilter filter1 = new QFilter("number", "=", cyNumber);
        final QFilter filter2 = new QFilter("model", "=", modelId);
        final QFilter[] filters = {filter1, filter2};
        if(!QueryServiceHelper.exists(DimEntityNumEnum.CURRENCY.getEntityNum(), filters)){
            currency.set("number", cyNumber);
            currency.set("name", cyName);
            Object[] currencys = new Object[] { currency };
            // BusinessDataWriter.save returns the saved objects, and the first one is later placed
            // in the tree node's member field so the node points at the persisted member.
            currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), currencys);


            final DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            initDimensionDyObject(currencyTree);
            initModelAndDimension(currencyTree, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            // Fixed codes for a new currency leaf node: storagetype 4, aggoprt 5, leaf flag 1 and
            // level 2, one level below the dimension root.
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);
            // The parent is resolved by QueryDimensionServiceHelper.getParentId using the currency
            // dimension's number, and that id is also the key for getDSeq when computing the
            // sibling order.
            final long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId,
                    "bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber(), className);
            // longnumber is the dimension number, '!' and the member number, which records the
            // path from the dimension root to this leaf.
            currencyTree.set("longnumber", DimTypesEnum.CURRENCY.getNumber() + '!' + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            currencyTree.set("dseq", getDSeq(parentTreeid, "bcm_currencymembertree", className));
            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember",2);
            Object[] currencyTrees = new Object[] { currencyTree };
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), currencyTrees);

            return currencyTree;
        }
        return null;
    }

    /**
     * Same flow as createCurrencyMemberWithoutOlap, except that issysmember takes
     * DimMemTypeEnum.IMPORTMEM's index and, after both rows are saved, the member is also created
     * in the cube of modelNum under the currency dimension root. Returns null without any cube
     * call when the number already exists.
     */
    public static DynamicObject createCurrencyMember(final long modelId,final String modelNum, final String cyNumber, final String cyName, final String className) {
        final DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        initDimensionDyObjectWithOrg(currency);
        initModelAndDimension(currency, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
        final QFilter filter1 = new QFilter("number", "=", cyNumber);
        final QFilter filter2 = new QFilter("model", "=", modelId);
        final QFilter[] filters = {filter1, filter2};
        if(!QueryServiceHelper.exists(DimEntityNumEnum.CURRENCY.getEntityNum(), filters)){
            currency.set("number", cyNumber);
            currency.set("name", cyName);
            Object[] currencys = new Object[] { currency };
            currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), currencys);


            final DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            initDimensionDyObject(currencyTree);
            initModelAndDimension(currencyTree, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);
            final long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId,
                    "bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber(), className);
            currencyTree.set("longnumber", DimTypesEnum.CURRENCY.getNumber() + '!' + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            currencyTree.set("dseq", getDSeq(parentTreeid, "bcm_currencymembertree", className));
            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember", DimMemTypeEnum.IMPORTMEM.getIndex());
            Object[] currencyTrees = new Object[] { currencyTree };
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), currencyTrees);

            // Called only after the member and its tree node have been written. The parent in the
            // cube is the currency dimension number itself, matching the tree parent found above.
            OlapServiceHelper.createMember(modelNum, DimTypesEnum.CURRENCY.getNumber(),
                    cyNumber, 5, DimTypesEnum.CURRENCY.getNumber());
            return currencyTree;
        }
        return null;
    }

    /**
     * Creates a process member under the node numbered TCF at level 3 and mirrors it in the cube.
     * Unlike the currency variant, existence is checked against bcm_processmembertree rather than
     * the member entity, and nothing is returned. If the number already exists, nothing is saved
     * or created in the cube.
     */
    public static void createProcessMember(final long modelId, final String modelNumber, final String cyNumber, final String cyName, final String className){
        final DynamicObject process = ORM.create().newDynamicObject("bcm_processmember");
        initDimensionDyObjectWithOrg(process);
        initModelAndDimension(process, DimTypesEnum.PROCESS.getNumber(), modelId, className);
        final QFilter filter1 = new QFilter("number", "=", cyNumber);
        final QFilter filter2 = new QFilter("model", "=", modelId);
        final QFilter[] filters = {filter1, filter2};
        if(!QueryServiceHelper.exists("bcm_processmembertree", filters)){
            process.set("number", cyNumber);
            process.set("name", cyName);
            Object[] processs = new Object[] { process };
            processs = BusinessDataWriter.save(process.getDynamicObjectType(), processs);


            final DynamicObject processTree = ORM.create().newDynamicObject("bcm_processmembertree");
            initDimensionDyObject(processTree);
            initModelAndDimension(processTree, DimTypesEnum.PROCESS.getNumber(), modelId, className);
            processTree.set("member", process);
            processTree.set("number", cyNumber);
            processTree.set("name", cyName);
            processTree.set("storagetype", 4);
            processTree.set("aggoprt", 5);
            processTree.set("isleaf", 1);
            processTree.set("level", 3);
            final long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId,
                    "bcm_processmembertree", "TCF", className);
            // longnumber is written as the literal path Process!TCF!<number>, which matches the
            // TCF parent looked up just above.
            processTree.set("longnumber", "Process!TCF!" + processTree.getString("number"));
            processTree.set("parent", parentTreeid);
            processTree.set("dseq", getDSeq(parentTreeid, "bcm_processmembertree", className));
            processTree.set("member", processs[0]);
            processTree.set("issysmember",2);
            Object[] processTrees = new Object[] { processTree };
            BusinessDataWriter.save(processTree.getDynamicObjectType(), processTrees);
            // The cube member is added under TCF with the same fifth argument as the currency
            // variant, so the cube hierarchy follows the tree rows.
            OlapServiceHelper.createMember(modelNumber, DimTypesEnum.PROCESS.getNumber(), cyNumber, 5, "TCF");
        }
    }

    /**
     * Creates a process member whose number and name match the given currency tree node, for
     * example after createCurrencyMember returns a node.
     */
    public static void createProcessMember(final long modelId,final DynamicObject currencyTree, final String modelNumber, final String className){
        createProcessMember(modelId, modelNumber,currencyTree.getString("number"),currencyTree.getString("name"), className);
    }

    /**
     * Sets model and dimension as reference stubs. The model stub gets modelId as its id. The
     * dimension stub gets an id only when exactly one bcm_dimension row in the model has this
     * number. With zero or several matches, it is attached without an id. className is passed as
     * the query's first argument.
     */
    public static void initModelAndDimension (final DynamicObject dy, final String number, final long modelId, final String className) {
        final DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        final DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        modelOb.set("id", modelId);
        final String selectFields = "id";
        final QFilter filter1 = new QFilter("number", "=", number);
        final QFilter filter2 = new QFilter("model.id", "=", modelId);
        final QFilter[] filters = {filter1, filter2};
        final DynamicObjectCollection dcs = QueryServiceHelper.query(className, "bcm_dimension", selectFields, filters,"");
        if(dcs != null && dcs.size() == 1) {
            final String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
    }

    /**
     * Next display order under a parent: children are read in ascending dseq order, and the last
     * one's dseq plus 1 is returned. For example, children with dseq 1, 2 and 5 give 6. No
     * children, or a null result, give 1.
     */
    public static int getDSeq(final long id, final String entity, final String className) {
        final QFilter filter = new QFilter("parent", "=", id);
        final QFilter[] filters = {filter};
        final DynamicObjectCollection dcs = QueryServiceHelper.query(className, entity, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                // 首次
                return 1;
            }
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
        return 1;
    }



    /**
     * 获取未同步的维度成员
     *
     * @param modelId
     * @return
     */
    public static LinkedHashMultimap<String, Map<String, String>> getNotSyncDimensionMember(final long modelId) {
        // Starts the timer that infoEnd closes at the end of the method. The early return below
        // does not reach infoEnd.
        logger.startWatch();
        // Raw LinkedHashMultimap keyed by dimension number, holding one record map per
        // unsynchronised member. Insertion order is kept for both keys and values.
        final LinkedHashMultimap multiMap = LinkedHashMultimap.create();
        final String modelNum = MemberReader.findModelNumberById(modelId);
        // A zero id or a model without a number yields an empty result before any per-dimension
        // work is done.
        if (modelId == 0L || StringUtils.isEmpty(modelNum)) {
            return multiMap;
        }
        final Map<String, String> allDimensions = MemberReader.getDimNumberMapNameById(modelId);
        allDimensions.keySet().forEach(dimNum -> {
            // Each dimension of the model is compared separately. SysDimensionEnum resolves which
            // member-tree entity holds its members.
            final String dimEntity = SysDimensionEnum.getMemberTreemodelByNumber(dimNum);
            final QFilter filter = new QFilter("model", "=", modelId);
            filter.and("dimension.number", "=", dimNum);
            // Only members whose storagetype is not "3" and whose status is "C" are compared with
            // the cube.
            filter.and("storagetype", "!=", "3");
            filter.and("status", "=", "C");
            final DynamicObjectCollection members = QueryServiceHelper.query(dimEntity, "number,name", filter.toArray());
            final Map<String, String> memberMap = members.stream()
                    .collect(Collectors.toMap(d -> d.getString("number"), d -> d.getString("name"), (d1, d2) -> d1));
            final List<String> olapMembers = OlapServiceHelper.getMembersOfDimFromOlap(dimNum,modelNum);
            // 实体维度: 过滤掉带下划线且不在模型成员中的olap成员
            if(dimNum.equals(DimTypesEnum.ENTITY.getNumber())){
                // For the entity dimension, cube members whose number contains "_" are ignored
                // unless a model member has exactly that number, so they are not treated as
                // cube-side entries to match.
                olapMembers.removeIf(o->o.contains("_") && !memberMap.containsKey(o));
            }

            // Maps the lowercase cube number to the cube's own spelling, so model numbers can be
            // matched without regard to case. If two cube numbers differ only in case, the later
            // one wins here.
            Map<String,String> olapMembersLowCase = new HashMap<>(olapMembers.size());
            olapMembers.forEach(memberNum->{
               olapMembersLowCase.put(memberNum.toLowerCase(Locale.ENGLISH), memberNum);
            });
            final Set<String> olapMemberSet = new HashSet<>(olapMembers);

            logger.info(  "refresh olap data dimNum:"+dimNum+ " size:" + members.size());
            // Produces two kinds of record. A number absent from the cube in every case gives
            // "num" and "name". A number present only in a different case gives "numbers" as model
            // number, "|" and cube number. For example, model "Acct01" against cube "ACCT01" gives
            // "Acct01|ACCT01". Exact matches produce nothing.
            memberMap.forEach((k, v) -> {
                final String lowerCaseKey = k.toLowerCase(Locale.ENGLISH);
                if(!olapMembersLowCase.containsKey(lowerCaseKey)) {
                    final Map<String, String> notSyncRecord = new HashMap<>(8);
                    notSyncRecord.put("num", k);
                    notSyncRecord.put("name", v);
                    multiMap.put(dimNum, notSyncRecord);
                } else if(!olapMemberSet.contains(k)){
                    // 有可能一个编码在olap中大小写不同编码, 所以有多个
                    final Map<String, String> notSyncRecord = new HashMap<>(8);
                    notSyncRecord.put("numbers", k+"|"+getOriginalNumber(olapMembers,k));
                    notSyncRecord.put("name", v);
                    multiMap.put(dimNum, notSyncRecord);
                }
            });
        });
        logger.infoEnd("refresh olap data getNotSyncDimensionMember end.");
        return multiMap;
    }

    /**
     * Returns the first cube number equal to the given one without regard to case, or "" when none
     * matches. The caller invokes it only after the case-insensitive lookup has already succeeded.
     */
    private static String getOriginalNumber(List<String> numbers,String lowerNumber){
        return numbers.stream().filter(n->n.equalsIgnoreCase(lowerNumber)).findFirst().orElse("");
    }




    /**
     * 查询所有维度成员
     * @param queryDims
     * @param dimKeytype
     * @param memberKeytype
     * @return <dimKeytype, <memberKeytype, membDy>>
     */
    public static Map<String, Map<String, DynamicObject>> queryAllDimMember(final Collection<String> queryDims, final Object modelId, final String dimKeytype, final String memberKeytype, final String selectFields) {
        // queryDims must not be null. Entries are compared with dimension numbers in lowercase, so
        // any casing works for the match.
        Objects.requireNonNull(queryDims);
        List<String> lowercase = new ArrayList<>();
        queryDims.forEach(d->lowercase.add(d.toLowerCase(Locale.ENGLISH)));
        // Memoized per thread. The key joins dimKeytype, memberKeytype, selectFields, modelId and
        // the original queryDims joined by ";", so the same dimensions passed in a different order
        // or casing use a separate cache entry.
        return (Map<String, Map<String, DynamicObject>>) ThreadCache.get(dimKeytype + memberKeytype + selectFields + modelId + String.join(";", queryDims),
                () -> {
                    final Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
                    final QFilter qFilter = new QFilter("model", "=", modelId);
                    // Reads every dimension of the model with id, shortnumber and number, then
                    // keeps only the requested ones inside the loop.
                    try (final DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_dimension"
                            , "id,shortnumber,number"
                            , new QFilter[]{qFilter}, null)) {
                    for (Iterator<Row> iterator = ds.iterator(); ds.hasNext();) {
                        Row row = iterator.next();
                        final String number = row.getString("number");
                        if(!lowercase.contains(number.toLowerCase(Locale.ENGLISH))){
                            continue;
                        }
                        // The member-tree entity is chosen from the dimension's short number. Any
                        // short number not listed in getDimMembEntityNumByShortNum falls to the
                        // user-defined tree.
                        final String entityNum = getDimMembEntityNumByShortNum(row.getString("shortnumber"));
                        // Members are filtered by both model and dimension id, which matters for
                        // the shared user-defined tree where several dimensions keep their members
                        // together.
                        final Collection<DynamicObject> members = BusinessDataServiceHelper.loadFromCache(entityNum, selectFields, new QFilter[]{qFilter, new QFilter("dimension", "=", row.getLong("id"))}).values();
                        Map<String,DynamicObject> dimMap = new HashMap<>(members.size());
                        // The inner map is keyed by the memberKeytype field of each member, and
                        // the last member wins on duplicate keys.
                        members.forEach(e->dimMap.put(e.getString(memberKeytype), e));
                        // The outer key is the dimension field named by dimKeytype, for example
                        // its number or shortnumber.
                        result.put(row.getString(dimKeytype), dimMap);
                    }
                    }
                    return result;
                }
        );
    }

    /**
     * Loads no members. It returns each requested dimension's short number mapped to an immutable
     * empty map. queryDims is compared with lowercased dimension numbers, so it must hold
     * lowercase entries to match.
     */
    public static Map<String, Map<String, DynamicObject>> queryDimShortNumbers(final Collection<String> queryDims, final Object modelId) {

        final Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        final Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
        dimensionShortNumber2NumberMap.forEach((shortNum, number) -> {
            if(queryDims.contains(number.toLowerCase(Locale.ENGLISH))) {
                result.put(shortNum, Collections.emptyMap());
            }
        });
        return result;
    }


	/**
	 * Returns the member's id and name together with its dimension's name and number, or null when
	 * the number is not found in the model.
	 */
	public static DynamicObject queryDimensionMemberByNumber(String entityName, Object modelId, String dimNumber) {
		final QFilter qf = new QFilter("model", "=", modelId);
		final QFilter qf2 = new QFilter("number", "=", dimNumber);
		return QueryServiceHelper.queryOne(entityName, "id,name,dimension.name,dimension.number", new QFilter[] { qf, qf2 });
	}


    /**
     * 用于重复判断时,ID |number from 维度成员表 where number=?
     *
     * @param entityName
     * @param modelId
     * @param dimNumber
     * @return
     */
    public static DynamicObject queryMemberIdByNumber(String entityName, Object modelId, String dimNumber) {
        final QFilter qf = new QFilter("model", "=", modelId);
        final QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "id,number", new QFilter[] { qf, qf2 });
    }

    /**
     * 用于成员创建时,name from 维度成员表 where number=?
     *
     * @param entityName
     * @param modelId
     * @param dimNumber
     * @return
     */
    public static DynamicObject queryMemberNameByNumber(String entityName, Object modelId, String dimNumber) {
        final QFilter qf = new QFilter("model", "=", modelId);
        final QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "name", new QFilter[] { qf, qf2 });
    }

    /**
     * name from 维度表	 where number=?
     *
     * @param dimNumber
     * @return
     */
    public static DynamicObject queryDimensionNameByNumber(String dimNumber) {
        final QFilter qf = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne("bcm_dimension", "name", new QFilter[] { qf });
    }

    /**
     * Matching ignores case, for example "Entity" and "ENTITY" both give bcm_entitymembertree. Any
     * number not listed, including every custom dimension, maps to the shared user-defined member
     * tree.
     */
    public static String getDimMembEntityNumByDimNum(String dimNum){
        switch (dimNum.toLowerCase(Locale.ENGLISH)){
            case "entity":
                return "bcm_entitymembertree";
            case "account":
                return "bcm_accountmembertree";
            case "year":
                return "bcm_fymembertree";
            case "period":
                return "bcm_periodmembertree";
            case "scenario":
                return "bcm_scenemembertree";
            case "process":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "audittrail":
                return "bcm_audittrialmembertree";
            case "changetype":
                return "bcm_changetypemembertree";
            case "internalcompany":
                return "bcm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "datatype":
                return "eb_datetypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            default:
                return "bcm_userdefinedmembertree";
        }
    }
    
    /**
     *	返回维度成员实体
     * @param shortNum 维度短编码
     * @return
     */
	public static String getDimMembEntityNumByShortNum(String shortNum) {
		// Unlike the number-based variant, short numbers are matched with exact case. Unknown
		// short numbers, such as those of custom dimensions, map to bcm_userdefinedmembertree.
		switch (shortNum) {
		case "E":
			return "bcm_entitymembertree";
		case "A":
			return "bcm_accountmembertree";
		case "S":
			return "bcm_scenemembertree";
		case "FY":
			return "bcm_fymembertree";
		case "P":
			return "bcm_periodmembertree";
        case "BP":
			return "bcm_processmembertree";
		case "C":
			return "bcm_currencymembertree";
		case "AT":
                return "bcm_audittrialmembertree";
            case "CT":
                return "bcm_changetypemembertree";
            case "MC":
                return "bcm_mycompanymembertree";
            case "IC":
                return "bcm_icmembertree";
            case "MG":
                return "bcm_rulemembertree";
            case "DS":
                return "bcm_datasortmembertree";
		default:
			return "bcm_userdefinedmembertree";
		}
	}

    /**
     *	返回维度成员实体
     * @param dimShortNum  维度短编码
     * @param memberNumber 维度成员编码
     * @return
     */
	public static DynamicObject getMemberDy(String dimShortNum, long modelid, String memberNumber) {
		// Returns the member's id and number, or null when the number is not found in the model.
		String entity = DimensionServiceHelper.getDimMembEntityNumByShortNum(dimShortNum);
		return DimensionServiceHelper.queryMemberIdByNumber(entity, modelid, memberNumber);
	}
    
    /**
     * 	检查填报权限设置 
     * @param isBeforeSelect 是否为beforeF7Select事件
     * @param scenarioDy 
     * @param modelId
     * @param dataModel
     * @param periodKey
     * @return
     */
	@SuppressWarnings({ "unchecked", "static-access" })
	public static boolean checkSPConfig(boolean isBeforeSelect,DynamicObject scenarioDy, long modelId,IDataModel dataModel, String periodKey) {
        // Only a before-select call is checked. A null scenario throws a KDBizException. The
        // method returns true when the scenario has at least one configured period.
        if(isBeforeSelect) {
            if(scenarioDy == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "DimensionServiceHelper_0", "fi-bcm-business"));
            }
            DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId,scenarioDy.getLong("id"));
            if(!CollectionUtils.isEmpty(coll)) {
                dataModel.getDataEntityType().getProperties().containsKey(periodKey);
                return true;
            }
        }
        // Returns false when not called before select, or when the scenario has no configured
        // periods.
        return false;
    }
    
    /**
     * 	构建scenePeriod的多F7成员选择
     * @param modelId
     * @param scenarioId
     * @param showParameter
     */
    public static void buildPeriodFilter(long modelId, long scenarioId, FormShowParameter showParameter) {
        // Builds a filter on the model and on ids in the scenario's configured periods. Entries
        // without a period object are skipped. With no configured periods, the id list is empty.
        DynamicObjectCollection coll = getScenePeriod(modelId,scenarioId);
        QFilter filter = new QFilter("model", "=",modelId);
        List<Long> list = new ArrayList<>();
        if(!CollectionUtils.isEmpty(coll)) {
            coll.forEach(p -> {
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if(period != null) {
                    list.add(period.getLong("id"));
                }
            });
        }
        filter.and("id", "in",list.toArray());
        showParameter.setCaption(ResManager.loadKDString("成员选择", "DimensionServiceHelper_1", "fi-bcm-business"));
        // The filter is stored as serialized bytes in the custom parameter "periodFilter" of the
        // form being shown.
        showParameter.setCustomParam("periodFilter", ObjectSerialUtil.toByteSerialized(filter));
    }


    /**
     * 通过modelId scenarioId获得scenePeriod的配置
     *
     * @param modelId
     * @param scenarioId
     * @return
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long scenarioId) {
        // Loads the scenario by id within the model and returns its sceneperiod multi-select rows.
        // A missing scenario yields a new empty collection, so callers can iterate without a null
        // check.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id", "=", scenarioId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
                "sceneperiod", qfBuilder.toArray());
        if(dy == null) {
            return new DynamicObjectCollection();
        }
        return dy.getDynamicObjectCollection("sceneperiod");
    }

    /**
     * 检查情景期间范围
     *
     * @param modelId
     * @param scenarioId
     * @param periodId
     * @return
     */
    public static boolean checkScenePeriod(long modelId, long scenarioId, long periodId) {
        // Matches periodId against each row's fbasedataid_id. Returns false when the scenario is
        // missing or the period is not listed.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id", "=", scenarioId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", qfBuilder.toArray());
        if(dy == null) {
            return false;
        }
        DynamicObjectCollection dc = dy.getDynamicObjectCollection("sceneperiod");
        for (DynamicObject obj : dc) {
            if(periodId==obj.getLong("fbasedataid_id")){
                return true;
            }
        }
        return false;
    }
    
    /**
     * 模糊查询-包含搜索支持-设置过滤器
     *
     * @param modelId
     * @param scenarioId
     * @param basedataEdit
     */
    public static void hazySearch(long modelId, long scenarioId, final BasedataEdit basedataEdit) {
        // When getFilter returns null, meaning no periods are configured, the field's existing
        // filters stay untouched.
        QFilter filter = DimensionServiceHelper.getFilter(modelId,scenarioId);
        if(filter!=null) {
            basedataEdit.setQFilters(Lists.newArrayList(filter));
        }
    }

    /**
     * 构造过滤器
     *
     * @param modelId
     * @param scenarioId
     * @return
     */
    public static QFilter getFilter(long modelId, long scenarioId) {
        // Returns null when the scenario has no configured periods, so the caller applies no
        // restriction. Otherwise it returns model plus id in the configured period ids.
        QFilter filter = null;
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId,scenarioId);
        if(!CollectionUtils.isEmpty(coll)) {
            List<Long> list = new ArrayList<>();
            filter = new QFilter("model", "=", modelId);
            coll.forEach(p -> {
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if(period!=null) {
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id", "in", list.toArray());
        }
        return filter;
    }
    
    
    /**
     * 返回默认是实际的数据，若没有就选报批。
     * @param modelId 模型id。
     * @param templdateId 模板id，modelId 和 templdateid 只需传一个。
     * @return
     */
	public static String getDefaultScenarioNumber(long modelId, long templdateId) {
		// Picks "Actual" when the model has a scenario member numbered Actual, and "MRpt"
		// otherwise. When modelId is 0, the model is read from the template. If the template is
		// not found, "MRpt" is returned without checking scenarios.
		QFBuilder qf = new QFBuilder("number", "=", "Actual");
		if (modelId != 0) {
			qf.add("model", "=", modelId);
		} else {
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "model",
					new QFBuilder("id", "=", templdateId).toArray());
			if (dy == null) {
				return "MRpt";
			}
			qf.add("model", "=", dy.getLong("model"));
		}
		boolean isOldData = QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray());
		if (isOldData) {
			return "Actual";
		} else {
			return "MRpt";
		}
	}


    /**
     * 返回默认是实际的数据，若没有就选报批。
     * @param modelId 模型id。
     * @param templdateId 模板id，modelId 和 templdateid 只需传一个。
     * @return
     */
    public static String getDefaultScenarioNumber(long modelId, long templdateId, ApplicationTypeEnum app) {
        // Three application types return "NoScenario" and EB returns "Budget" before any query
        // runs. Other types follow the same Actual or MRpt rule as the two-argument overload.
        if (ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGM == app) {
            return "NoScenario";
        }
        if (ApplicationTypeEnum.EB == app) {
            return "Budget";
        }
        QFBuilder qf = new QFBuilder("number", "=", "Actual");
        if (modelId != 0) {
            qf.add("model", "=", modelId);
        } else {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "model",
                    new QFBuilder("id", "=", templdateId).toArray());
            if (dy == null) {
                return "MRpt";
            }
            qf.add("model", "=", dy.getLong("model"));
        }
        boolean isOldData = QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray());
        if (isOldData) {
            return "Actual";
        } else {
            return "MRpt";
        }
    }

    /**
     * 预算无情景
     */
    public static DynamicObject getEbDefaultScenMember(Object modelId, String selectKeys, ApplicationTypeEnum app) {
        // Looks up the scenario member numbered NoScenario in the model and returns its id, number
        // and name, or null when it is absent.
        if(selectKeys==null||"".equals(selectKeys)) {
            selectKeys = "id,number,name";
        }
        String memberNumber =  "NoScenario";
            QFilter qModel = new QFilter("model", "=", modelId);
            QFilter qMemberNum = new QFilter("number", "=", memberNumber);
            return QueryServiceHelper.queryOne("bcm_scenemembertree", "id,number,name", new QFilter[]{qMemberNum, qModel});
    }

    /**
     * 获取默认过程成员(IRpt)
     */
    public static DynamicObject getEbDefaultProcessMember(Object modelId, String selectKeys) {
        // Looks up the process member numbered IRpt in the model and returns its id, number and
        // name, or null.
        if(selectKeys==null||"".equals(selectKeys)) {
            selectKeys = "id,number,name";
        }
        String memberNumber =  "IRpt";
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", memberNumber);
        return QueryServiceHelper.queryOne("bcm_processmembertree", "id,number,name", new QFilter[]{qMemberNum, qModel});
    }

    /**
     * Looks up the change-type member numbered CurrentPeriod in the model and returns its id,
     * number and name, or null.
     */
    public static DynamicObject getEbDefaultChangeTypeMember(Object modelId, String selectKeys) {
        if(selectKeys==null||"".equals(selectKeys)) {
            selectKeys = "id,number,name";
        }
        String memberNumber =  "CurrentPeriod";
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", memberNumber);
        return QueryServiceHelper.queryOne("bcm_changetypemembertree", "id,number,name", new QFilter[]{qMemberNum, qModel});
    }
    
    
	/**
	 * Collects the numbers of account members whose accounttype is RIGHTS and whose exchange type
	 * is NONE.
	 */
	public static List<String> getRihtInfoAccount(long modelId) {
		QFBuilder filters = new QFBuilder();
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("accounttype", "=", AccountTypeEnum.RIGHTS.getOIndex()));
		filters.add(new QFilter("exchange", "=", ExchangeEnum.NONE.getOIndex()));

		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_accountmembertree", "number",
				filters.toArray());
		List<String> ls = new ArrayList<>(dys.length);
		for(DynamicObject dy : dys) {
		    ls.add(dy.getString("number"));
        }
		return ls;
	}

	/**
	 * 
	 * @param modelId 模型id
	 * @param dimId 维度Id
	 * @param memberId 创建的维度成员id
	 * @param isViewPoint 是否是视角
	 */
	public static void afterCreateDim(long modelId, long dimId, long memberId, boolean isViewPoint) {
		// Constant false, so templates of type MSN always receive the new member in the page
		// entries, whatever isViewPoint says.
		boolean isFalse = false;
		QFilter fmodelid = new QFilter("model", "=", modelId);
		// Gathers ids first and then loads full template objects, because their entry collections
		// must be edited and saved.
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_templateentity", "id",
				new QFilter[] { fmodelid });
		List<Long> ids = new ArrayList<>();
		for (DynamicObject dd : dcs) {
			ids.add(dd.getLong("id"));
		}
		DynamicObject[] oo = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("bcm_templateentity"));
		for (DynamicObject obj : oo) {
			// Chooses between the viewpoint and page entry collections for each template.
			boolean add2View = obj.getInt("templatetype")==TemplateTypeEnum.MSN.getType()? isFalse:isViewPoint;
			DynamicObjectCollection dcss = obj.getDynamicObjectCollection(add2View?"viewpointmembentry":"pagemembentry");
			// The new row takes the type of the collection it joins, so it carries that
			// collection's fields.
			DynamicObject item = new DynamicObject(dcss.getDynamicObjectType());

			if (add2View) {
				item.set("viewdimension", dimId);
				item.set("viewmembid", memberId);
			} else {
				item.set("pagedimension", dimId);
				item.set("pagemembid", memberId);
				// Page entries also carry a member range, set to RangeEnum.VALUE_10.
				item.set("membbound", Integer.valueOf(RangeEnum.VALUE_10.getValue()));
			}
			// seq is the current size plus 1, so the row is appended after the existing ones.
			item.set("seq", dcss.size() + 1);
			dcss.add(item);
		}
		OperateOption op = OperateOption.create();
		// The save runs with the option updateModifyDate set to "false".
		op.setVariableValue("updateModifyDate", "false");
		SaveServiceHelper.save(oo, op);
		for (DynamicObject t : oo) {
			// The cached template model of each saved template is cleared, so later reads see the
			// added entry.
			TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, t.getLong("id"));
		}
	}
	
    /**
     * 新增维度时向bcm_rptadjust新增默认维度成员
     * @param modelId
     * @param dimId
     * @param memberId
     * @param memberName
     */
	public static void saveDefaultData4RptAdjust(long modelId, long dimId, long memberId, String memberName) {
		// Adds the new dimension's default member in two places. First it appends a commembentry
		// row to every bcm_rptadjust of the model. Then it writes memberId into the column named
		// by memberName on every bcm_rptadjustdata row. memberName is a field name, used in the
		// select list as well.
		QFilter filter = new QFilter("model", "=", modelId);
		DynamicObject[] dy = BusinessDataServiceHelper.load("bcm_rptadjust",
				"id,commembentry,commembentry.seq,commembentry.commembid,commembentry.comdimension",
				new QFilter[] { filter });

		for (DynamicObject dd : dy) {
			DynamicObjectCollection comdim = dd.getDynamicObjectCollection("commembentry");
			DynamicObject newmember = new DynamicObject(comdim.getDynamicObjectType());
			// seq is the collection size plus 1, placing the new row last.
			newmember.set("seq", Integer.valueOf(comdim.size() + 1));
			newmember.set("commembid", memberId);
			newmember.set("comdimension", dimId);
			comdim.add(newmember);
		}
		SaveServiceHelper.save(dy);
		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id, " + memberName,
				new QFilter[] { filter });
		for (DynamicObject dd : doc) {
			dd.set(memberName, memberId);
		}
		SaveServiceHelper.save(doc);
	}

    /**
     * 新增维度时向bcm_chkformulasetting的公式中加入默认维度成员
     *
     * @param modelId
     * @param shortnumber
     * @param dimMem
     */
    public static void addChkFormula(long modelId, String shortnumber, String dimMem) {
        // Each of the four formula fields of every check formula in the model is rewritten through
        // ChkCheckServiceHelper.addDimToFormula. All formulas are saved together at the end.
        DynamicObject[] formulas = BusinessDataServiceHelper.load("bcm_chkformulasetting",
                "leftformula,lformulatemp,rightformula,rformulatemp", new QFilter("model", "=",modelId).toArray());
        String[] properties = {"leftformula", "lformulatemp", "rightformula", "rformulatemp"};
        for (DynamicObject formula : formulas) {
            for (String property : properties) {
                String str = formula.getString(property);
                formula.set(property,  ChkCheckServiceHelper.addDimToFormula(str, shortnumber, dimMem) );
            }
        }
        SaveServiceHelper.save(formulas);
    }

    /**
     * 新增维度时向bcm_invelimtemplate的公式中加入默认维度成员
     *
     * @param modelId
     * @param shortnumber
     * @param dimMem
     */
	public static void addInvFormula(long modelId, String shortnumber, String dimMem) {
	    // Rewrites the ruleexprsource of every entry row of every investment elimination template
	    // in the model, then saves all templates in one call.
	    QFBuilder qf = new QFBuilder();
	    qf.add(new QFilter("model", "=", modelId));
	    DynamicObject[] temps = BusinessDataServiceHelper.load("bcm_invelimtemplate", "invelimtplentry,invelimtplentry.ruleexprsource",qf.toArray());
	    String fo;
	    for(DynamicObject temp : temps) {
	        for(DynamicObject invelimtplentry : temp.getDynamicObjectCollection("invelimtplentry")) {
	            fo = invelimtplentry.getString("ruleexprsource");
                fo = InvestServiceHelper.addDimToFormula(fo, shortnumber, dimMem);
	            invelimtplentry.set("ruleexprsource", fo );
	        }
	    }
	    SaveServiceHelper.save(temps);
	}


    /**
     * Returns the id and number of the model's MyCompany dimension, or null when it has none.
     */
    public static DynamicObject queryMyCompanyDim(long modelId){
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number",
                new QFBuilder("model", "=",modelId )
                        .add("number","=","MyCompany")
                        .toArray());
    }

    /**
     * Checks whether the model has a MyCompany dimension, matched by number.
     */
    public static boolean existsMyCompanyDim(long modelId){
        return QueryServiceHelper.exists("bcm_dimension",
                new QFBuilder("model", "=",modelId )
                        .add("number","=","MyCompany")
                        .toArray());
    }

    /**
     * Checks whether the model has a MultiGAAP dimension, matched by number.
     */
    public static boolean existsMGMultiGAAPDim(long modelId){
        return QueryServiceHelper.exists("bcm_dimension",
                new QFBuilder("model", "=", modelId)
                        .add("number", "=", "MultiGAAP")
                        .toArray());
    }

    /**
     * Checks whether the model's audit-trail tree contains a member numbered TraDif.
     */
    public static boolean existsTraDifMember(long modelId){
        return QueryServiceHelper.exists("bcm_audittrialmembertree",
                new QFBuilder("model", "=",modelId )
                        .add("number","=","TraDif")
                        .toArray());
    }

    /**
     * Checks whether a member with this number exists in the given member-tree entity for the
     * model.
     */
    public static boolean existsDimensionMember(long modelId, String metaMemberTree, String memberNumber){
        return QueryServiceHelper.exists(metaMemberTree,
                new QFBuilder("model", "=",modelId )
                        .add("number","=",memberNumber)
                        .toArray());
    }

    /**
     * Checks whether the model's process tree contains a member numbered BPNone.
     */
    public static boolean existsBPNoneMember(long modelId) {
        return QueryServiceHelper.exists("bcm_processmembertree",
                new QFBuilder("model", "=",modelId )
                        .add("number","=","BPNone")
                        .toArray());
    }

    /**
     * 查询模型所有维度
     * @param modelid
     * @return
     */
    public static List<String> getAllDim(Long modelid) {
        // Returns dimension numbers in dseq order.
        DynamicObjectCollection dims=QueryServiceHelper.query("bcm_dimension", "id, number"
                , new QFBuilder().add("model", "=", modelid).toArray(),"dseq");
        List<String> allDim=new ArrayList<>();
        dims.forEach(e->allDim.add(e.getString("number")));
        return allDim;
    }
    /**
     * 查询模型所有维度
     * @param modelid
     * @return
     */
    public static DynamicObjectCollection getAllDimensions(Long modelid) {
        // Returns id, number, name and membermodel for every dimension of the model, ordered by
        // dseq.
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel"
                , new QFBuilder().add("model", "=", modelid).toArray(),"dseq");
    }

    /**
     * Builds, without saving, an audit-trail member and its tree node, appending one to memberList
     * and the other to memberTreeList. Both get ids from GlobalIdUtil up front, so the tree node
     * can reference the unsaved member. Callers must save memberList before memberTreeList, as
     * upgradeModel does.
     */
    public static void createATMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId, long parentId, String number, String name, String aggoprt, String description, int dseq, int level, String longnumber) {
        DynamicObject member = ORM.create().newDynamicObject("bcm_audittrialmember");
        initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_audittrialmembertree");
        initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", longnumber);
        memberTree.set("name", name);
        // New preset nodes are unshared leaves flagged as system members (issysmember 1). Order,
        // level and parent come from the caller.
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    /**
     * Same construction as createATMember, but for the process member and process tree entities.
     * Nothing is saved here.
     */
    public static void createProcessMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId, long parentId, String number, String name, String aggoprt, String description, int dseq, int level, String longnumber) {
        DynamicObject member = ORM.create().newDynamicObject("bcm_processmember");
        initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_processmembertree");
        initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", longnumber);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    /**
     * Same construction as createATMember, but for the intercompany member and intercompany tree
     * entities. Nothing is saved here.
     */
    public static void createICMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId, long parentId, String number, String name, String aggoprt, String description, int dseq, int level, String longnumber) {
        DynamicObject member = ORM.create().newDynamicObject("bcm_intercompanymember");
        initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_icmembertree");
        initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", longnumber);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    public static void lockUpgradeModel() {
        // Guards the upgrade with a distributed lock and waits up to 10000 ms. If the lock is not
        // obtained, the upgrade is skipped without an error. The lock is released when the try
        // block closes it.
        try (DLock lock = DLock.create("CardTaskPlugin+DimensionServiceHelper")) {
            if (lock.tryLock(10000L)) {
                upgradeModel();
            }
        }
    }

    public static void upgradeModel() {
        // Only models whose reporttype is CM or RPT are upgraded.
        QFilter appfilter = (new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex())).
                or("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appfilter});
        List<DynamicObject> atMemberList = new ArrayList<>();
        List<DynamicObject> atMemberTreeList = new ArrayList<>();
        List<DynamicObject> atChangeSeqMemberList = new ArrayList<>();
        List<DynamicObject> pMemberList = new ArrayList<>();
        List<DynamicObject> pMemberTreeList = new ArrayList<>();
        List<DynamicObject> icMemberList = new ArrayList<>();
        List<DynamicObject> icMemberTreeList = new ArrayList<>();
        // Maps each model id to the preset numbers it already has. The upgrade methods change
        // these maps in place: numbers they create are added and numbers that already exist are
        // removed, so the entries left afterwards drive cube creation in the second loop.
        Map<Long, Set<String>> atMaps = DimensionServiceHelper.getAllModelMembers(MEMBS, "bcm_audittrialmembertree");
        Map<Long, Set<String>> bpMaps = DimensionServiceHelper.getAllModelMembers(new Object[]{"CSTE"}, "bcm_processmembertree");
        Map<Long, Set<String>> icMaps = DimensionServiceHelper.getAllModelMembers(new Object[]{"ICOEntity"}, "bcm_icmembertree");

        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            // Audit-trail members are added only to models that have an audit-trail dimension,
            // while every selected model gets the process and intercompany checks.
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                upgradeATTraDifMember(modelId, atMemberList, atMemberTreeList, atChangeSeqMemberList, atMaps);
            }

            upgradeProcessMember(modelId, pMemberList, pMemberTreeList, bpMaps);
            upgradeICMember(modelId, icMemberList, icMemberTreeList, icMaps);
        }

        // All inserts below run inside one TX.required transaction, so a failure in any save or
        // cube call rolls back every saved list.
        TXHandle txHandle = TX.required();
        Throwable txError = null;

        try {
            try {
                // Members are saved before their tree nodes because each tree node references its
                // member.
                SaveServiceHelper.save(atMemberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(atMemberTreeList.toArray(new DynamicObject[0]));
                if (atChangeSeqMemberList.size() > 0) {
                    // This list holds the existing ADJE nodes whose dseq was changed. They are
                    // saved with their own entity type, taken from the first element.
                    SaveServiceHelper.save(atChangeSeqMemberList.get(0).getDataEntityType(), atChangeSeqMemberList.toArray(new DynamicObject[0]));
                }

                SaveServiceHelper.save(pMemberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(pMemberTreeList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(icMemberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(icMemberTreeList.toArray(new DynamicObject[0]));

                for (DynamicObject model : doc) {
                    String modelNum = model.getString("number");
                    long modelId = model.getLong("id");
                    // Cube members are created only when the model's map still has entries and the
                    // model's cube exists. Audit-trail numbers are sent in one batch.
                    if (atMaps.get(modelId) != null && atMaps.get(modelId).size() > 0 && OlapServiceHelper.isExistCube(modelNum)) {
                        OlapServiceHelper.batchCreateDimensionMembers(modelNum, "AuditTrail", atMaps.get(modelId).toArray(new String[0]));
                    }

                    if (bpMaps.get(modelId) != null && bpMaps.get(modelId).size() > 0 && OlapServiceHelper.isExistCube(modelNum)) {
                        // CSTE is created in the cube under CT, and ICOEntity under ICTotal, which
                        // mirrors the parents used in upgradeProcessMember and upgradeICMember.
                        OlapServiceHelper.createMember(modelNum, "Process", "CSTE", 1, "CT");
                    }

                    if (icMaps.get(modelId) != null && icMaps.get(modelId).size() > 0 && OlapServiceHelper.isExistCube(modelNum)) {
                        OlapServiceHelper.createMember(modelNum, "InternalCompany", "ICOEntity", 1, "ICTotal");
                    }
                }
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback and is rethrown as a
                // KDBizException that carries the original exception's text.
                txHandle.markRollback();
                throw new KDBizException(ex.toString());
            }
        } catch (Throwable ex) {
            // Remembered so that a failure while closing the handle is attached to the original
            // error as suppressed, instead of replacing it.
            txError = ex;
            throw ex;
        } finally {
            if (txHandle != null) {
                if (txError != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeError) {
                        txError.addSuppressed(closeError);
                    }
                } else {
                    txHandle.close();
                }
            }

        }

    }

    /**
     * Uses the ATTotal and ADJE nodes of the model. Under ATTotal at level 3 it adds
     * DataCollection, TraDif and EntityInputTraDif with dseq 2, 3 and 4. Under ADJE at level 4 it
     * adds CWP, AutoCWP and LinkageJournal with dseq 4, 5 and 6. Only missing numbers are built.
     * Numbers that exist are removed from the model's atMaps set, and new ones are added. If
     * neither node exists, nothing is built and atMaps is not touched.
     */
    public static void upgradeATTraDifMember(Long modelId, List<DynamicObject> memberList, List<DynamicObject> memberTreeList, List<DynamicObject> atChangeSeqMemberList, Map<Long, Set<String>> atMaps) {
        DynamicObject[] dyATTotalAndADJE = BusinessDataServiceHelper.load("bcm_audittrialmembertree", "id, dimension.id, number, longnumber, dseq", (new QFBuilder("model", "=", modelId)).add("number", "in", new String[]{"ATTotal", "ADJE"}).toArray());
        if (dyATTotalAndADJE != null && dyATTotalAndADJE.length > 0) {
            boolean isExitDTCollect = false;
            boolean isExittraDif = false;
            boolean isExitiputTraDif = false;
            boolean isExitcwp = false;
            boolean isExitautoCwp = false;
            boolean isExitlj = false;
            if (atMaps.get(modelId) != null) {
                isExitDTCollect = atMaps.get(modelId).contains("DataCollection");
                isExittraDif = atMaps.get(modelId).contains("TraDif");
                isExitiputTraDif = atMaps.get(modelId).contains("EntityInputTraDif");
                isExitcwp = atMaps.get(modelId).contains("CWP");
                isExitautoCwp = atMaps.get(modelId).contains("AutoCWP");
                isExitlj = atMaps.get(modelId).contains("LinkageJournal");
            } else {
                // Ensures the model has a set in atMaps, so the add and remove calls below can
                // dereference it.
                atMaps.put(modelId, Sets.newHashSet());
            }

            for (DynamicObject dy : dyATTotalAndADJE) {
                if (dy.getString("number").equals("ATTotal")) {
                    String dtcollectLongnumber = "AuditTrail!ATTotal!DataCollection";
                    String traDifLongnumber = "AuditTrail!ATTotal!TraDif";
                    String iputTraDifLongnumber = "AuditTrail!ATTotal!EntityInputTraDif";
                    if (!isExitDTCollect) {
                        atMaps.get(modelId).add("DataCollection");
                        createATMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "DataCollection", ResManager.loadKDString("数据采集", "DimensionServiceHelper_2", "fi-bcm-business"), AggOprtEnum.SKIP.sign, "", 2, 3, dtcollectLongnumber);
                    } else {
                        atMaps.get(modelId).remove("DataCollection");
                    }

                    if (!isExittraDif) {
                        atMaps.get(modelId).add("TraDif");
                        createATMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "TraDif", ResManager.loadKDString("折算差", "DimensionServiceHelper_3", "fi-bcm-business"), AggOprtEnum.ADD.sign, "", 3, 3, traDifLongnumber);
                    } else {
                        atMaps.get(modelId).remove("TraDif");
                    }

                    if (!isExitiputTraDif) {
                        atMaps.get(modelId).add("EntityInputTraDif");
                        createATMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "EntityInputTraDif", ResManager.loadKDString("数据输入（含折算差）", "DimensionServiceHelper_4", "fi-bcm-business"), AggOprtEnum.SKIP.sign, "", 4, 3, iputTraDifLongnumber);
                    } else {
                        atMaps.get(modelId).remove("EntityInputTraDif");
                    }
                } else {
                    // ADJE itself is moved to dseq 5, after the children that may be created under
                    // ATTotal.
                    dy.set("dseq", 5);
                    String cwpLongnumber = dy.getString("longnumber") + "!CWP";
                    String autoCwpLongnumber = dy.getString("longnumber") + "!AutoCWP";
                    String ljLongnumber = dy.getString("longnumber") + "!LinkageJournal";
                    if (!isExitcwp) {
                        atMaps.get(modelId).add("CWP");
                        createATMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "CWP", ResManager.loadKDString("底稿式", "DimensionServiceHelper_5", "fi-bcm-business"), AggOprtEnum.ADD.sign, "", 4, 4, cwpLongnumber);
                    } else {
                        atMaps.get(modelId).remove("CWP");
                    }

                    if (!isExitautoCwp) {
                        atMaps.get(modelId).add("AutoCWP");
                        createATMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "AutoCWP", ResManager.loadKDString("自动底稿式", "DimensionServiceHelper_6", "fi-bcm-business"), AggOprtEnum.ADD.sign, "", 5, 4, autoCwpLongnumber);
                    } else {
                        atMaps.get(modelId).remove("AutoCWP");
                    }

                    if (!isExitlj) {
                        atMaps.get(modelId).add("LinkageJournal");
                        createATMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "LinkageJournal", ResManager.loadKDString("联动分录", "DimensionServiceHelper_7", "fi-bcm-business"), AggOprtEnum.ADD.sign, "", 6, 4, ljLongnumber);
                    } else {
                        atMaps.get(modelId).remove("LinkageJournal");
                    }

                    // ADJE is queued for saving because of the dseq change, even when all three of
                    // its children already exist.
                    atChangeSeqMemberList.add(dy);
                }
            }

        }
    }

    /**
     * For each CT node, a missing CSTE replaces the model's bpMaps entry with {CSTE} and queues a
     * CSTE member at dseq 10, level 3. An existing CSTE removes the model from bpMaps, so
     * upgradeModel makes no cube call for it. With no CT node, the map is left as loaded.
     */
    public static void upgradeProcessMember(Long modelId, List<DynamicObject> memberList, List<DynamicObject> memberTreeList, Map<Long, Set<String>> bpMaps) {
        DynamicObject[] dyCT = BusinessDataServiceHelper.load("bcm_processmembertree", "id, dimension.id, number, longnumber, dseq", (new QFBuilder("model", "=", modelId)).add("number", "in", new String[]{"CT"}).toArray());
        if (dyCT != null && dyCT.length > 0) {
            boolean isExitCSTE = false;
            if (bpMaps.get(modelId) != null) {
                isExitCSTE = bpMaps.get(modelId).contains("CSTE");
            }

            for (DynamicObject dy : dyCT) {
                String csteLongnumber = "Process!CT!CSTE";
                if (!isExitCSTE) {
                    Set<String> set = Sets.newHashSet();
                    set.add("CSTE");
                    bpMaps.put(modelId, set);
                    createProcessMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "CSTE", ResManager.loadKDString("合并录入", "DimensionServiceHelper_8", "fi-bcm-business"), AggOprtEnum.ADD.sign, "", 10, 3, csteLongnumber);
                } else {
                    bpMaps.remove(modelId);
                }
            }

        }
    }

    /**
     * Same pattern as upgradeProcessMember for ICOEntity under ICTotal, using dseq 4 and level 3.
     * An existing member removes the model from icMaps, and a new one sets the entry to
     * {ICOEntity}.
     */
    public static void upgradeICMember(Long modelId, List<DynamicObject> memberList, List<DynamicObject> memberTreeList, Map<Long, Set<String>> icMaps) {
        DynamicObject[] dyICO = BusinessDataServiceHelper.load("bcm_icmembertree", "id, dimension.id, number, longnumber, dseq", (new QFBuilder("model", "=", modelId)).add("number", "in", new String[]{"ICTotal"}).toArray());
        if (dyICO != null && dyICO.length > 0) {
            boolean isExitICO = false;
            if (icMaps.get(modelId) != null) {
                isExitICO = icMaps.get(modelId).contains("ICOEntity");
            }

            for (DynamicObject dy : dyICO) {
                String icLongnumber = "InternalCompany!ICTotal!ICOEntity";
                if (!isExitICO) {
                    Set<String> set = Sets.newHashSet();
                    set.add("ICOEntity");
                    icMaps.put(modelId, set);
                    createICMember(memberList, memberTreeList, modelId, dy.getLong("dimension.id"), dy.getLong("id"), "ICOEntity", ResManager.loadKDString("外部组织", "DimensionServiceHelper_9", "fi-bcm-business"), AggOprtEnum.ADD.sign, "", 4, 3, icLongnumber);
                } else {
                    icMaps.remove(modelId);
                }
            }

        }
    }

    /**
     * Checks existence by model, dimension and number within the given entity, so the same number
     * in another dimension of the shared tree does not count.
     */
    public static boolean isExitMember(long modelId, long dimensionId, String number, String form) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("dimension", "=", dimensionId);
        qf.add("number", "=", number);
        return QueryServiceHelper.exists(form, qf.toArray());
    }

    /**
     * Groups the matching numbers by model id across all models in one query. Models with none of
     * the numbers are absent from the map, not mapped to an empty set.
     */
    public static Map<Long, Set<String>> getAllModelMembers(Object[] numbers, String form) {
        QFBuilder qf = new QFBuilder("number", "in", numbers);
        DynamicObjectCollection doc = QueryServiceHelper.query(form, "model.id,number", qf.toArray());
        Map<Long, Set<String>> map = Maps.newHashMap();

        for (DynamicObject dy : doc) {
            Long modelId = dy.getLong("model.id");
            if (map.get(modelId) == null) {
                Set<String> set = Sets.newHashSet();
                set.add(dy.getString("number"));
                map.put(modelId, set);
            } else {
                map.get(modelId).add(dy.getString("number"));
            }
        }

        return map;
    }

    /**
     * Returns the number of obj's parent. The parent row is dereferenced without a null check, so
     * it expects the parent to exist.
     */
    public static String getMemberNumber(String entityNum, DynamicObject obj) {
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(obj.get("parent")));
        DynamicObject parent = QueryServiceHelper.queryOne(entityNum, "number", new QFilter[]{filter});
        return parent.getString("number");
    }

    /**
     * Accepts either an id or a DynamicObject, from which the id is taken. Returns "" when no row
     * has that id.
     */
    public static String getMemberNumber(String entityNum, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject)id).get("id");
        }

        QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
        DynamicObject parent = QueryServiceHelper.queryOne(entityNum, "number", new QFilter[]{filter});
        return parent == null ? "" : parent.getString("number");
    }

    /**
     * Returns id to number for the given ids. A null or empty list, or no matches, gives an empty
     * map without a query or after it.
     */
    public static Map<Long, String> getMemberNumber(String entityNum, List<Long> ids) {
        Map<Long, String> map = new HashMap<>(16);
        if (ids != null && ids.size() != 0) {
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObjectCollection parents = QueryServiceHelper.query(entityNum, "id,number", filter.toArray());
            return parents != null && parents.size() != 0 ? parents.stream().collect(Collectors.toMap(
                    x -> x.getLong("id"), y -> y.getString("number"))) : map;
        } else {
            return map;
        }
    }

    /**
     * Orders year nodes by dSeq ascending using subtraction in the comparator, then returns their
     * ids in that order.
     */
    public static List<Long> getYearIdsByModel(long modelid) {
        Map<Long,IDNumberTreeNode> fys = MemberReader.getAllNodeFromCache("bcm_fymembertree", modelid);
        List<IDNumberTreeNode> fyList = new ArrayList<>(fys.values());
        Collections.sort(fyList, new Comparator<IDNumberTreeNode>() {
            @Override
            public int compare(IDNumberTreeNode o1, IDNumberTreeNode o2) {
                return o1.getdSeq()-o2.getdSeq();
            }
        });
        List<Long> yearIdsList = new ArrayList<>(fyList.size());
        for(IDNumberTreeNode dy:fyList){
            yearIdsList.add(dy.getId());
        }
        return yearIdsList;
    }

    /**
     * Maps each scenario number to the numbers of its configured periods. A scenario with no
     * periods still gets an empty list.
     */
    public static Map<String, List<String>> getScenePeriodMap(Long modelid) {
        Map<String, List<String>> map = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
        DynamicObject[] dycol = BusinessDataServiceHelper.load("bcm_scenemembertree",
                "number, sceneperiod.number", qfBuilder.toArray());
        for(DynamicObject dy:dycol) {
            map.computeIfAbsent(dy.getString("number"), k -> new ArrayList<>());
            if(dy.getDynamicObjectCollection("sceneperiod") != null) {
                dy.getDynamicObjectCollection("sceneperiod").forEach(e -> {
                    if (e.getDynamicObject("fbasedataid") != null) {
                        map.get(dy.getString("number")).add(e.getDynamicObject("fbasedataid").getString("number"));
                    }
                });
            }
        }
        return map;
    }

    /**
     * 是否支持动态计算
     */
    public static boolean isDynamicComputing(long dimensionId){
        // Loads the dimension by id with only its isexcdycompute flag.
        DynamicObject dimensionObj=BusinessDataServiceHelper.loadSingle(dimensionId, "bcm_dimension","id, isexcdycompute");
        return dimensionObj.getBoolean("isexcdycompute");

    }

    /**
     * 是否CM02新模型
     *
     * @param modelid
     * @return
     */
    public static boolean isCM02Model(long modelid) {
        // A model counts as CM02 when it has no process member with the EIT number. The answer is
        // cached per thread for each model id.
        return (boolean) ThreadCache.get("isCM02Model:" + modelid,
                () -> !MemberReader.isExitProcessMember(MemberReader.findModelNumberById(modelid), ElimTypeEnum.EIT.getNumber()));
    }

    /**
     * 根据组织获取动态货币
     *
     * @param model
     * @param orgId
     * @return
     */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(Long model,Long... orgId) {
        // Finds each org's currency by joining the org's currency number with the model's currency
        // members on number. The result maps org id to a pair of currency member id and currency
        // number. The org query is filtered by id only, and the model filter applies to the
        // currency side.
        QFilter qFilter = new QFilter("id", "in", orgId);
        QFilter filter2 = new QFilter("model", "=", model);
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds",
                "bcm_entitymembertree", "id orgid, currency.number currencynumber, model", qFilter.toArray(), null);
        DataSet currencyDataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds",
                "bcm_currencymembertree", "id currencyid, number currencynumber", filter2.toArray(), null);
        Map<Long, Pair<Long, String>> result = new HashMap<>();
        try (DataSet finish = orgDataSet.join(currencyDataSet).on("currencynumber", "currencynumber").select(
                new String[] { "orgid" },
                new String[] { "currencyid", "currencynumber" }).finish();) {
            finish.forEach(row -> {
                result.put(row.getLong("orgid"),
                        Pair.onePair(row.getLong("currencyid"), row.getString("currencynumber")));

            });
        }
        return result;
    }

    /**
     * Loads the model's member lists together with their static and dynamic sub-entries, including
     * base, range and formula tag fields.
     */
    public static DynamicObject[] loadMemberList(long modelId) {
        String selectProperties = "id,number,name,isdyn,isenable,modelid,dimensionid,creator,modifier,modifydate,bcmstaticlist,bcmdynamiclist,bcmstaticlist.memberid,bcmdynamiclist.member,bcmdynamiclist.base,bcmdynamiclist.range,bcmdynamiclist.formula_tag";
        QFilter qf = new QFilter("modelid", "=", modelId);
        return BusinessDataServiceHelper.load("bcm_memberlist", selectProperties, qf.toArray());
    }

    /**
     * Same fields as the other overload, limited to the given member-list ids within the model.
     */
    public static DynamicObject[] loadMemberList(long modelId, Object[] ids) {
        String selectProperties = "id,number,name,isdyn,isenable,modelid,dimensionid,creator,modifier,modifydate,bcmstaticlist,bcmdynamiclist,bcmstaticlist.memberid,bcmdynamiclist.member,bcmdynamiclist.base,bcmdynamiclist.range,bcmdynamiclist.formula_tag";
        QFBuilder qb = new QFBuilder("modelid", "=", modelId);
        qb.add(new QFilter("id", "in",ids));

        return BusinessDataServiceHelper.load("bcm_memberlist", selectProperties, qb.toArray());
    }

    /**
     * Same join as the varargs overload, taking entity ids as a List.
     */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, List<Long> entityIds) {
        QFilter qFilter = new QFilter("id", "in", entityIds);
        QFilter filter2 = new QFilter("model", "=", modelId);
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds",
                "bcm_entitymembertree", "id orgid, currency.number currencynumber, model", qFilter.toArray(), null);
        DataSet currencyDataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds",
                "bcm_currencymembertree", "id currencyid, number currencynumber", filter2.toArray(), null);
        Map<Long, Pair<Long, String>> result = new HashMap<>();
        try (DataSet finish = orgDataSet.join(currencyDataSet).on("currencynumber", "currencynumber").select(
                new String[] { "orgid" },
                new String[] { "currencyid", "currencynumber" }).finish();) {
            finish.forEach(row -> {
                result.put(row.getLong("orgid"),
                        Pair.onePair(row.getLong("currencyid"), row.getString("currencynumber")));

            });
        }
        return result;
    }

	/**
	 * 
	 * 查询调整类审计线索成员编码（数据源含有调整类型）
	 * 
	 * @param modelId
	 * @return
	 */
    public static List<String> getAdjATMember(long modelId) {
    	// Keeps audit-trail members whose datasource text contains "4" and returns their numbers.
    	DynamicObjectCollection doc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[] {new QFilter("model.id","=",modelId)});
    	return doc.stream().filter(d -> d.getString("datasource").contains("4")).map(m -> m.getString("number")).collect(Collectors.toList());
    	
    }

	/**
	 * Splits dimensions into preset and user-defined by issysdimension. Preset ones are emitted in
	 * the order of the sortDims list, and user-defined ones follow, sorted by shortnumber without
	 * regard to case. For example, custom dimensions with short numbers "b1" and "A2" come out as
	 * A2 then b1.
	 */
	private static List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
		List<DynamicObject> undifineDims = dyObject.stream().filter(x -> !(Boolean) x.get("issysdimension"))
				.collect(Collectors.toList());
		List<DynamicObject> presetDims = dyObject.stream().filter(x -> (Boolean) x.get("issysdimension"))
				.collect(Collectors.toList());
		List<DynamicObject> sortedDims = new ArrayList<>(16);
		for (int i = 0; i < sortDims.size(); i++) {
			for (int j = 0; j < presetDims.size(); j++) {
				String number = (String) presetDims.get(j).get("number");
				// Only the preset number is lowercased, because the sortDims entries are already
				// lowercase.
				if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
					sortedDims.add(presetDims.get(j));
				}
			}
		}
		List<DynamicObject> sortedUndifineDims = undifineDims.stream()
				.sorted((dim1, dim2) -> dim1.get("shortnumber").toString()
						.compareToIgnoreCase(dim2.get("shortnumber").toString()))
				.collect(Collectors.toList());
		sortedDims.addAll(sortedUndifineDims);
		return sortedDims;
	}

	public static void updateParentIsLeaf(String entityName, long modelId, long parentId) {
		// A parent id of 0 means there is no parent, so nothing is loaded or saved.
		if (parentId == 0L)
			return;
		// Only a parent currently flagged as a leaf is loaded and switched to "0", so the call can
		// be repeated with no further changes.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("id", "=", parentId));
		filter.and(new QFilter("isleaf", "=", "1"));
		DynamicObject[] parents = BusinessDataServiceHelper.load(entityName, "isleaf", new QFilter[] { filter });
		for (DynamicObject parent : parents) {
			parent.set("isleaf", "0");
		}
		SaveServiceHelper.save(parents);
	}

    /**
     * Returns level-3 year numbers ordered by number, each followed by a comma, with one leading
     * comma. For example, years Y1 and Y2 give ",Y1,Y2,". No years give "".
     */
    public static String getAllUseYear(long modelId) {
        QFilter filter1 = new QFilter("model", "=", modelId);
        QFilter filter2 = new QFilter("level", "=", 3);
        DynamicObjectCollection years = QueryServiceHelper.query("bcm_fymembertree", "id,number",
                new QFilter[] { filter1, filter2 },"number");
       StringBuilder sb =new StringBuilder();
       if (years != null && years.size() > 0) {
          sb.append(",");
         years.forEach(y -> sb.append(y.getString("number")).append(","));
      }
      return sb.toString();
    }

	public static List<String> getAllYear(long modelId) {
		// Cached per thread under "queryModelYear" plus the model id. Returns level-3 year numbers
		// ordered by number.
		return (List) ThreadCache.get("queryModelYear" + modelId, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and("level", "=", 3);
			DynamicObjectCollection years = QueryServiceHelper.query("bcm_fymembertree", "id,number",
					filter.toArray(), "number");
			return (List) years.stream().map(r -> r.getString("number")).collect(Collectors.toList());
		});
	}

	public static List<String> getAllPeriod(long modelId) {
		// Cached per thread for each model. Returns period numbers at level 2 or deeper in dseq
		// order, leaving out CurrentPeriod and LastPeriod.
		return (List) ThreadCache.get("queryModelPeriod" + modelId, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and("level", ">=", 2);
			filter.and("number", "not in", Lists.newArrayList("CurrentPeriod", "LastPeriod"));
			DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree",
					"id,number", filter.toArray(), "dseq");
			return (List) periods.stream().map(r -> r.getString("number")).collect(Collectors.toList());
		});
	}

	/**
	 * Returns which of the given numbers already exist in the dimension, for example to reject
	 * duplicates before saving.
	 */
	public static List<String> existsNumber(String entityName, long modelId, long dimensionId, Set<String> numbers) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimensionId));
		filter.and(new QFilter("number", "in", numbers));
		DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "number", filter.toArray());
		return docs.stream().map(m -> m.getString("number")).collect(Collectors.toList());
	}

	/**
	 * Builds a map from member id to custom-property id to value. Empty values are skipped, so a
	 * member with only empty values does not appear. A zero model id or no ids return an empty map
	 * without a query.
	 */
	public static Map<Long, Map<Long, String>> getCusValuesOfMems(long modelId, Set<Long> ids) {
		Map<Long, Map<Long, String>> result = new HashMap<>(16);
		if (modelId == 0L || CollectionUtils.isEmpty(ids)) {
			return result;
		}
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("member", "in", ids));
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_dimcustompro_value",
				"id, member, custompro, value", filter.toArray());
		docs.forEach(x -> {
			long member = x.getLong("member");
			String value = x.getString("value");
			if (StringUtils.isNotEmpty(value)) {
				Map<Long, String> cusId2Values = result.computeIfAbsent(Long.valueOf(member), k -> new HashMap<>(16));
				cusId2Values.put(Long.valueOf(x.getLong("custompro")), value);
			}
		});
		return result;
	}

	/**
	 * Copies custom property values from each source member, found through
	 * StructHelper.getSourceId, to every object in listobj that shares that source. For example,
	 * source 10 holding {1:"a"} and objects 20 and 21 with source 10 produce two records: member
	 * 20 with property 1 = "a", and member 21 with the same property and value. Returns early when
	 * any argument is empty or zero, or when the sources have no values.
	 */
	public static void syncCustomValuesOfMembers(long modelId, long dimId, String entityName,
			List<DynamicObject> listobj) {
		if (modelId == 0L || dimId == 0L || StringUtils.isEmpty(entityName) || CollectionUtils.isEmpty(listobj))
			return;
		Set<Long> stoIds = listobj.stream().map(x -> Long.valueOf(Long.parseLong(StructHelper.getSourceId(x))))
				.collect(Collectors.toSet());
		Map<Long, Map<Long, String>> cusValuesOfMems = getCusValuesOfMems(modelId, stoIds);
		if (cusValuesOfMems.size() == 0)
			return;
		// Groups the object ids by source id, so one source's values can be applied to several
		// objects at once.
		Map<Long, Set<Long>> stoId2ShareIds = new HashMap<>(16);
		listobj.forEach(x -> {
			long stoId = Long.parseLong(StructHelper.getSourceId(x));
			stoId2ShareIds.computeIfAbsent(Long.valueOf(stoId), k -> new HashSet<>())
					.add(Long.valueOf(x.getLong("id")));
		});
		List<DynamicObject> cusDys = new ArrayList<>(16);
		// Every new record shares the same user and the same Date instance.
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		cusValuesOfMems.forEach((k, v) -> {
			Set<Long> shareIds = stoId2ShareIds.get(k);
			if (v != null && v.size() > 0) {
				Iterator<Map.Entry<Long, String>> iterator = v.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Long, String> next = iterator.next();
					Long key = next.getKey();
					String value = next.getValue();
					shareIds.forEach(shareId -> {
						DynamicObject dy = newCusValueDy(modelId, dimId, entityName, shareId, key, value, currUserId, date);
						cusDys.add(dy);
					});
				}
			}
		});
		if (cusDys.size() > 0)
			SaveServiceHelper.save(cusDys.toArray(new DynamicObject[0]));
	}

	/**
	 * Builds an unsaved custom-property value record with status "C" and enable "1". createtime
	 * and modifytime are both set from date.
	 */
	public static DynamicObject newCusValueDy(long modelId, long dimId, String entityName, Long memId, Long key,
			String value, long currUserId, Date date) {
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
		dy.set("model", Long.valueOf(modelId));
		dy.set("dimension", Long.valueOf(dimId));
		dy.set("member", memId);
		dy.set("dimtype", entityName);
		dy.set("custompro", key);
		dy.set("value", value);
		dy.set("creator", Long.valueOf(currUserId));
		dy.set("modifier", Long.valueOf(currUserId));
		dy.set("createtime", date);
		dy.set("modifytime", date);
		dy.set("status", "C");
		dy.set("enable", "1");
		return dy;
	}
 
    /**
     * Returns the scenario's scenecslscheme rows, or null when the scenario is not found in the
     * model.
     */
    private static List<DynamicObject> getSCConfig(long sceneId, long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id", "=", sceneId);

        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
                "scenecslscheme", qfBuilder.toArray());
        if (dy == null) {
            return null;
        }
        return dy.getDynamicObjectCollection("scenecslscheme");
    }

    /**
     * Returns the consolidation scheme ids configured on the scenario. Disabled schemes are
     * dropped first. Then, unless the model is in MemberPermHelper's limited-model set for the
     * user, schemes that CslSchemeServiceHelper reports as lacking permission are removed. A zero
     * model or scenario id returns an empty list at once.
     */
    public static List<Long> buildCslschemeFilter(long modelId, long sceneId) {
        List<Long> cslIds = new ArrayList<>(10);
        if (modelId == 0L || sceneId == 0L) {
            return cslIds;
        }
        List<DynamicObject> scConfigs = getSCConfig(sceneId, modelId);
        if (scConfigs != null && scConfigs.size() > 0) {
            scConfigs.forEach(p -> {
                DynamicObject cslScheme = p.getDynamicObject("fbasedataid");
                if (cslScheme != null) {
                    cslIds.add(cslScheme.getLong("id"));
                }

            });
        }
        // The enable check runs only when ids were found, which skips a query with an empty id
        // list.
        if (cslIds.size() > 0) {
            filterEnableCslscheme(modelId, cslIds);
        }

        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (!modelIds.contains(LongUtil.toLong(modelId))) {
            cslIds.removeAll(CslSchemeServiceHelper.getNoPermCslSchemeIds(modelId));

        }
        return cslIds;
    }

    /**
     * Cached per thread for each model and scenario pair. Collects the same scenario scheme ids as
     * buildCslschemeFilter, but without the enable or permission filtering.
     */
    public static Set<Long> getSceneApplyOrgSchemeIds(long modelId, long sceneId) {
        return (Set<Long>)ThreadCache.get("SceneApplyOrgSchemeIds_" + modelId + "_" + sceneId, () -> {
            Set<Long> orgSchemeIds = new HashSet<>(16);
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("id", "=", sceneId);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "scenecslscheme", qfBuilder.toArray());
            if (dy != null) {
                DynamicObjectCollection sceneApplyOrgSchemeList = dy.getDynamicObjectCollection("scenecslscheme");
                if (sceneApplyOrgSchemeList != null && !sceneApplyOrgSchemeList.isEmpty()) {
                    sceneApplyOrgSchemeList.forEach((p) -> {
                        DynamicObject cslScheme = p.getDynamicObject("fbasedataid");
                        if (cslScheme != null) {
                            orgSchemeIds.add(cslScheme.getLong("id"));
                        }
                    });
                }
            }

            return orgSchemeIds;
        });
    }

    /**
     * Removes from the list, in place, every scheme whose isenable is "0".
     */
    private static void filterEnableCslscheme(long modelId, List<Long> cslIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("id", "in", cslIds);
        qf.and("isenable", "=", "0");
        DynamicObjectCollection cslDys =
                QueryServiceHelper.query("bcm_cslscheme", "id", qf.toArray());
        cslIds.removeAll(cslDys.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
    }

}
