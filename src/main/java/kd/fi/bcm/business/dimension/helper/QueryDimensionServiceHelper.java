/*
 * Static lookups over the dimension metadata in bcm_dimension, the member-tree entities, the
 * bcm_defaultvalue records and the OLAP cube. Most methods build QFilter conditions scoped to a
 * model id and run a single query through QueryServiceHelper, BusinessDataServiceHelper or ORM.
 * They return one DynamicObject, a scalar with an empty-string or zero fallback, or a map keyed by
 * number or id. The class keeps no state of its own: two lookups go through
 * GlobalCacheServiceHelper keyed by model id, and several read through MemberReader.
 * queryMemberTree and queryMembers resolve a QueryMemberDTO into model and dimension ids, add
 * scheme, status and permission filters, and return a node map or an id set. A few methods write,
 * by deleting default-value rows or updating their hiden flag.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.api.MemberTreeNode;
import kd.fi.bcm.business.dimension.api.QueryMemberDTO;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

public class QueryDimensionServiceHelper {

    /**
     * Resolves a form's id from bos_formmeta by its name through search, giving an empty string
     * when no form matches.
     */
    public static String getIdByFormName(String name){
        return search("id","name",name,"bos_formmeta");
    }

    /**
     * Deletes the bcm_defaultvalue rows that match the model, the dimension number and an id in
     * deleteTreeMember. All three filters are combined, so rows of other dimensions that hold the
     * same ids are kept.
     */
    public static void delectDimensionDefaultValue(Set<String> deleteTreeMember,String dimensionNum,Long modelId){
        QFilter qcf = new QFilter("model.id","=",modelId);
        QFilter qcf1 = new QFilter("dimension","=",dimensionNum);
        QFilter qcf2 = new QFilter("defaultvalueid","in",deleteTreeMember);
        DeleteServiceHelper.delete("bcm_defaultvalue", new QFilter[]{qcf,qcf1,qcf2});
    }

    /**
     * True when a dimension of the model already uses this number. checkName and checkShortNumber
     * do the same check for name and short number.
     */
    public static boolean checkNumber(String number,String modelid){
        return checkInfoInModel("number","number",number,"bcm_dimension",modelid);
    }

    public static boolean checkName(String name,String modelid){
        return checkInfoInModel("name","name",name,"bcm_dimension",modelid);
    }

    public static boolean checkShortNumber(String snum,String modelid){
        return checkInfoInModel("shortnumber","shortnumber",snum,"bcm_dimension",modelid);
    }

    /**
     * Combines an equality filter on the given field with a model filter, converting modelid from
     * string to long, and asks whether any row of form matches.
     */
    public static boolean checkInfoInModel(String selectField,String filter,String filvalue,String form,String modelid){
        QFilter fvalue = new QFilter(filter,"=",filvalue);
        QFilter fmodelid2 = new QFilter("model","=",ConvertUtil.convertStrToLong(modelid));
        QFilter[] filters = new QFilter[] { fvalue, fmodelid2 };
        return QueryServiceHelper.exists(form, filters);
    }

    /**
     * Returns the model id as a string, or "" when no bcm_model has this number, so callers test
     * for an empty string rather than null.
     */
    public static String getIdByModelNumber(String number){
        QFilter fnumber = new QFilter("number","=",number);
        QFilter[] filters = new QFilter[] { fnumber };
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_model", "id", filters);
        String id = "";
        if(dcs != null) {
            id = dcs.getString("id");
        }
        return id;
    }

    /**
     * Returns the first column of the first matching row as a string, or "" when nothing matches.
     * No order clause is given, so the first row is not fixed when several rows match.
     */
    public static String search(String selectField,String filter,String filvalue,String form){
        String selectFields = selectField;
        QFilter fvalue = new QFilter(filter,"=",filvalue);
        QFilter[] filters = new QFilter[] { fvalue };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form, selectFields, filters, null);
        String result = "";
        if(dcs != null && dcs.size() > 0){
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }

    /**
     * Sorts the model's dimensions by dseq descending and takes the first row. This gives the
     * largest dseq, or 0 for a model with no dimensions; for example, dseq values 1, 4 and 9 give
     * 9.
     */
    public static int getMaxDseq(String modId){
        String selectFields = "dseq";
        QFilter fmodelid = new QFilter("model","=",LongUtil.toLong(modId));
        QFilter[] filters = new QFilter[] { fmodelid };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, "dseq desc");
        int result = 0;
        if(dcs != null && dcs.size() > 0){
            result = dcs.get(0).getInt("dseq");
        }
        return result;
    }

    /**
     * modId must parse as a long, because Long.valueOf throws NumberFormatException otherwise. The
     * method returns "" when the number is not found in the model.
     */
    public static String getDimIdByNumber(String number,String modId){
        String selectFields = "id";
        QFilter fmodelid = new QFilter("model","=",Long.valueOf(modId));
        QFilter fnumber = new QFilter("number","=",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
        String result = "";
        if(dcs != null && dcs.size() > 0){
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }

    /**
     * Looks up a dimension number by id alone, with no model filter, and returns "" when the id is
     * unknown.
     */
    public static String getDimNumberById(String id){
        String selectFields = "number";
        QFilter fid = new QFilter("id","=",LongUtil.toLong(id));
        QFilter[] filters = new QFilter[] { fid };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
        String result = "";
        if(dcs != null && dcs.size() > 0){
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }
    /**
     * Both the model and the id must match, so a dimension id that belongs to another model yields
     * null.
     */
    public static DynamicObject getDimById(Long dimensionId,String modelId){
        String selectFields = "id,number,name,membermodel,shortnumber,dseq";
        QFilter fmodelid = new QFilter("model","=",LongUtil.toLong(modelId));
        QFilter fid = new QFilter("id","=",dimensionId);
        QFilter[] filters = new QFilter[] { fmodelid,fid };
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
    }

    /**
     * Finds the model's dimension at sequence position seq, or null when no dimension has that
     * dseq.
     */
    public static DynamicObject getDimByDseq(int seq, String modelId){
        String selectFields = "id,number,name,membermodel,shortnumber,dseq";
        QFilter fmodelid = new QFilter("model","=",ConvertUtil.convertObjToLong(modelId));
        QFilter fdseq = new QFilter("dseq","=",seq);
        QFilter[] filters = new QFilter[] { fmodelid,fdseq };
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
    }

    /**
     * Same model-and-number lookup as getMsgByNumber, but it also selects issysdimension and
     * shortnumber.
     */
    public static DynamicObject getDimByNumber(String number,Long modelId){
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","=",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
    }

    /**
     * Reads through BusinessDataServiceHelper.loadSingleFromCache on the caller's entity rather
     * than a fixed one, so entity must be a form with model and number fields.
     */
    public static DynamicObject getDMDimByNumber(String number,Long modelId,String entity){
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","=",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        return BusinessDataServiceHelper.loadSingleFromCache(entity, selectFields, filters);
    }

    /**
     * Finds the system member at level 2 of the dimension and returns its id. The caller must pass
     * the entity that stores that dimension's members.
     */
    public static Long getDefautDimMemId(long dimid,String membermodel){
        String selectFields = "id";
        QFilter fdimension = new QFilter("dimension","=",dimid);
        QFilter fissysmember = new QFilter("issysmember","=",1);
        QFilter flevel = new QFilter("level","=",2);
        QFilter[] filters = new QFilter[] { fdimension,fissysmember,flevel };
        return QueryServiceHelper.queryOne(membermodel, selectFields, filters).getLong("id");
    }

    /**
     * Returns the model's dimensions whose numbers are in the list. getOthersDim below uses "not
     * in" with the same list, so the two methods split the model's dimensions by one list.
     */
    public static List<DynamicObject> getrank(List<String> number, Long modelId){
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","in",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
        return dcs;
    }

    public static  List<DynamicObject> getOthersDim(List<String> number, Long modelId){
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","not in",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
        return dcs;
    }

    public static DynamicObject getMsgByNumber(long modelId,String number){
        String selectFields = "dseq,membermodel,id,name,number,fieldmapped";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","=",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
    }

    /**
     * Maps each dimension number to its dseq as a string. Numbers are lowercased with
     * Locale.ENGLISH, so the keys do not depend on the default locale, and callers match
     * regardless of case by looking up a lowercased number.
     */
    public static Map<String, String> getMsgByNumberIgnoreCase(long modelId){
        String selectFields = "dseq,membermodel,id,name,number,fieldmapped";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter[] filters = new QFilter[] { fmodelid };
        DynamicObjectCollection doc= QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        Map<String, String> seq = new HashMap<>(doc.size());
        for(DynamicObject object : doc){
            seq.put(object.getString("number").toLowerCase(Locale.ENGLISH),object.getString("dseq"));
        }
        return seq;
    }
    /**
     * Loads all of the model's dimensions and compares numbers in Java with equalsIgnoreCase, so
     * case is ignored whatever the database collation. It returns the first match, or null.
     */
    public static DynamicObject getMsgByNumberIgnoreCase(long modelId,String number){
        String selectFields = "dseq,membermodel,id,name,number,fieldmapped,shortnumber";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter[] filters = new QFilter[] { fmodelid };
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        for (DynamicObject dynamicObject : collection) {
            if(dynamicObject.getString("number").equalsIgnoreCase(number)){
                return dynamicObject;
            }
        }
        return null;
    }

    public static  boolean checkIcEnt(long modelId){
        return true;
    }

    /**
     * Counts the members of bcm_mycompanymembertree in the model that are not system members, and
     * returns true when there is at least one.
     */
    public static  boolean checkMyCompanyEnt( long modelId){
        String selectFields = "count(*) as num";
        QFilter fissysmember = new QFilter("issysmember","!=",1);
        QFilter fmodelid2 = new QFilter("model","=",modelId);
        QFilter[] filters = new QFilter[] { fissysmember,fmodelid2 };
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("DimMetaUtil", "bcm_mycompanymembertree", selectFields, filters, null);
        int num=0;
        if(dcs2 != null && dcs2.size() > 0){
            // The count(*) result arrives as one row. Going through toString and parseInt turns it
            // into an int whatever numeric type the query returns.
            num = Integer.parseInt(dcs2.get(0).get("num").toString());
        }
        return num > 0;
    }

    /**
     * True when a dimension with this exact number exists in the model.
     */
    public static boolean isExitDimension(long modelId,String number){
        String selectFields = "dseq,membermodel,id,name,number";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","=",number);
        QFilter[] filters = new QFilter[] { fmodelid,fnumber };
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        if(dcs == null) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * Looks up a member by number in the caller's entity, read through loadSingleFromCache. Rows
     * whose storagetype is the share index are left out of the match.
     */
    public static DynamicObject getMemberMsgByNumber(long modelId,String number,String entityName){
        String selectFields = "id,number,name,isleaf,longnumber,storagetype,parent";
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number", "=", number);
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        QFilter[] filters = new QFilter[] { qFilter };
        return  BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
    }

    /**
     * Returns a map from number to member for the requested numbers, again skipping share-type
     * rows. Numbers with no match are absent from the map, and if two rows share a number the
     * later one wins.
     */
    public static Map<String, DynamicObject> getMemberMapByNumber(long modelId, List<String> numbers, String entityName) {
        String selectFields = "id,number,name,isleaf,longnumber,storagetype";
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number", "in", numbers);
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        QFilter[] filters = new QFilter[] { qFilter };
        DynamicObjectCollection col = QueryServiceHelper.query(entityName, selectFields, filters);
        Map<String, DynamicObject> result = new HashMap<>();
        col.forEach(e->result.put(e.getString("number"),e));
        return result;
    }

    /**
     * Returns id, number and name of the model's dimensions whose issysdimension is 0, read from
     * bcm_dimension.
     */
    public static DynamicObjectCollection getUserDefineMember(long modelId) {
        String selectFields = "id,number,name";
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("issysdimension","=","0");
        QFilter[] filters = new QFilter[] { qFilter};
        return QueryServiceHelper.query("bcm_dimension", selectFields, filters);
    }

    /**
     * Finds one member of bcm_userdefinedmembertree that is not share-type, matched by model,
     * dimension id and number.
     */
    public static DynamicObject getUserDefineMember(long modelId, long dimensionId, String number) {
        String selectFields = "id,number,name,isleaf,longnumber,storagetype";
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("dimension", "=", dimensionId);
        qFilter.and("number", "=", number);
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        QFilter[] filters = new QFilter[] { qFilter };
        return QueryServiceHelper.queryOne("bcm_userdefinedmembertree", selectFields, filters);
    }

    /**
     * Returns a dimension's model and membermodel by id, so callers can find the entity that holds
     * its members.
     */
    public static DynamicObject getMsgByDimId(Object dimId){
        String selectFields = "model,membermodel";
        QFilter fid = new QFilter("id","=",LongUtil.toLong(dimId));
        QFilter[] filters = new QFilter[] { fid };
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
    }

    /**
     * Delegates to MemberReader for the model number.
     */
    public static String getModelNumber(long modelId){
        return MemberReader.findModelNumberById(modelId);
    }

    /**
     * The result array lines up with the input list: each found row goes to the index of its
     * number. Numbers not found leave null slots, and a number listed twice fills only its first
     * index.
     */
    public static DynamicObject[] getMoreMsgByNumber(long modelId,List<String> number){
        DynamicObject[] dob = new DynamicObject[number.size()];
        String selectFields = "dseq,membermodel,id,name,number";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fnumber = new QFilter("number","in",number);
        QFilter[] filters = new QFilter[] { fmodelid, fnumber };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        for(DynamicObject dynamicObject : dcs) {
            int i = number.indexOf(dynamicObject.getString("number"));
            dob[i] = dynamicObject;
        }
        return dob;
    }

    /**
     * Same selection as getrank, but limited to dimensions whose ISSYSDIMENSION is "0".
     */
    public static List<DynamicObject> getUserDefineDim(Long modelId){
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model","=",modelId);
        QFilter fliter2 = new QFilter("ISSYSDIMENSION","=","0");
        QFilter[] filters = new QFilter[] { fmodelid,fliter2 };
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
        return dcs;
    }

    /**
     * Returns {longnumber, level} for one member, with level as a string. The id must exist,
     * because dcs.get(0) is read without a size check.
     */
    public static String[] getparent(String fid,String entityName){
        QFilter qf = new QFilter("id","=",LongUtil.toLong(fid));
        QFilter[] qfs = new QFilter[]{qf};
        String selectFields = "longnumber,level";
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityName, selectFields, qfs, null);
        String Flongnumber = dcs.get(0).getString("longnumber");
        String Flevel = String.valueOf(dcs.get(0).getInt("level"));
        String[] ss = {Flongnumber,Flevel};
        return ss;
    }

    /**
     * Returns the model's dimensions ordered by dseq, with the fields that link each dimension to
     * its member entity.
     */
    public static DynamicObjectCollection getDimensionBaseInfos(Object model){
        QFilter qf = new QFilter("model.id","=",LongUtil.toLong(model));
        QFilter[] qfs = new QFilter[]{qf};
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
        return QueryServiceHelper.query("bcm_dimension", selectFields, qfs,"dseq");
    }

    /**
     * Collects the ids of all of the model's dimensions. No order is requested.
     */
    public static List<Long> getdimensionIds(String model){
        QFilter qf = new QFilter("model.id","=",LongUtil.toLong(model));
        QFilter[] qfs = new QFilter[]{qf};
        String selectFields = "id";
        DynamicObjectCollection dcs = QueryServiceHelper.query("", "bcm_dimension", selectFields, qfs, null);
        List<Long> list = new ArrayList<>();
        dcs.forEach(p->{
            list.add(p.getLong("id"));
        });
        return list;
    }

    /**
     * Loads through loadFromCache and lists the ids of dimensions whose number matches the type's
     * number. The list is empty when the model has no such dimension.
     */
    public static List<Long> getdimensionId(String model,DimTypesEnum type){
        QFilter qf1 = new QFilter("model","=",LongUtil.toLong(model));
        QFilter qf2 = new QFilter("number","=",type.getNumber());
        QFilter[] qfs = new QFilter[]{qf1,qf2};
        List<Long> list = new ArrayList<>(10);
        for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id", qfs).values()) {
            list.add(dyn.getLong("id"));
        }
        return list;
    }

    /**
     * Sorts the children of parentselectid by dseq ascending and takes the last one. This gives
     * the largest sibling dseq, or 0 when there are no children; for example, 10, 20 and 30 give
     * 30.
     */
    public static int getMaxDSeq(long parentselectid, String entityname){
        QFilter fparent = new QFilter("parent","=",parentselectid);
        QFilter[] filters = new QFilter[] { fparent };
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "dseq", filters, "dseq");

        if (dcs != null){
            if(dcs.size() == 0){
                return 0;
            }
            return dcs.get(dcs.size()-1).getInt("dseq");
        }
        return 0;
    }

    /**
     * A blank memId returns null before any query is run. For bcm_entitymembertree the cslscheme
     * field is added to the selection; other entities are not asked for it.
     */
    public static DynamicObject getMemMsgById(String memId,String membermodel){
        if(StringUtils.isBlank(memId)){
            return null;
        }
        String selectFields = "id, name, number, isleaf, dimension.number, issysmember,longnumber,level";
        if("bcm_entitymembertree".equalsIgnoreCase(membermodel)){
            selectFields = "id, name, number, isleaf, dimension.number, issysmember,longnumber,level,cslscheme";
        }
        QFilter qf1 = new QFilter("id", "=", LongUtil.toLong(memId));
        QFilter[] filters = new QFilter[] { qf1 };
        return  QueryServiceHelper.queryOne(membermodel, selectFields, filters);
    }

    /**
     * Served through GlobalCacheServiceHelper under "getDimensionNums-" plus the model id. The
     * lambda is the loader passed with that key, and it queries the model's dimension numbers from
     * bcm_dimension.
     */
    public static List<String> getDimensionNums(Long modelId){
        return (List<String>)GlobalCacheServiceHelper.getOrLoadNode("getDimensionNums-"+modelId,()->{
            QFilter qf = new QFilter("model","=",modelId);
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number", qf.toArray(), null);
            List<String> list = new ArrayList<>();
            dcs.forEach(p->list.add(p.getString("number")));
            return list;
        });
    }

    /**
     * Returns the member id only when exactly one row in the model has parentNum. Zero rows and
     * several rows both give 0, so callers cannot tell those cases apart.
     */
    public static long getParentId(long modelId, String entityName, String parentNum, String algoNmae){
        long parentid = 0;
        String selectFields = "id";
        QFilter filter1 = new QFilter("number","=",parentNum);
        QFilter filter2 = new QFilter("model.id","=",modelId);
        QFilter[] filters = new QFilter[] {filter1, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae, entityName, selectFields, filters, "");
        if(dcs != null && dcs.size() == 1){
            parentid = dcs.get(0).getLong("id");
        }
        return parentid;
    }

    /**
     * Cached the same way as getDimensionNums. The LinkedHashMap keeps the query's dseq order and
     * maps short number to (number, name, membermodel). If two dimensions shared a short number,
     * the later one would overwrite the earlier.
     */
    public static Map<String, Tuple<String,String,String>> getDimensionsInfo(Long modelId){
        return (Map<String, Tuple<String,String,String>>)GlobalCacheServiceHelper.getOrLoadNode("getDimensionsInfo-"+modelId,()->{
            Map<String,Tuple<String,String,String>> shortNumber2NumberName = new LinkedHashMap<>(16);
            QFilter qf = new QFilter("model","=",modelId);
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "shortnumber,number,name,membermodel", qf.toArray(), "dseq");
            dcs.forEach(p->shortNumber2NumberName.put(p.getString("shortnumber"),new Tuple(p.getString("number"),p.getString("name"),p.getString("membermodel"))));
            return shortNumber2NumberName;
        });
    }

    /**
     * Each pair adds a filter and a select column for one dimension. With the money measure and
     * top 1 the query fetches at most one row, so true means at least one data cell exists for
     * that member combination in the cube.
     */
    public static boolean ifMemberExistMDData(String cube, PairList<String,String> dim){
        SQLBuilder sql =  new SQLBuilder(cube);
        for(Pair<String,String> pair : dim){
            sql.addFilter(pair.p1, pair.p2);
            sql.addSelectField(pair.p1);
        }
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setTop(1);
        MDResultSet set = OlapServiceHelper.queryData(sql);
        if(set.next()){
            return true;
        }
        return false;
    }

    /**
     * Maps entity member numbers to names within the model. Numbers with no member are absent from
     * the map.
     */
    public static Map<String, String> getOrgNameByNum(long modelid, String[] numbers) {
        QFilter qf1 = new QFilter("number", "in", numbers);
        QFilter qf2 = new QFilter("model", "=", modelid);
        QFilter[] filters = {qf1, qf2};
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_entitymembertree", "name,number", filters);
        Map<String, String> map = new HashMap<>();
        for (DynamicObject obj : docs) {
            map.put(obj.getString("number"), obj.getString("name"));
        }
        return map;
    }

    /**
     * Wraps getDimNumberEgnoreCase and is true when a case-insensitive match exists.
     */
    public static boolean checkDimNumberExist(String number, long modelid){
        if(getDimNumberEgnoreCase(number, modelid) == null){
            return false;
        }
        return true;
    }

    /**
     * Scans the dimension numbers that MemberReader lists for the model and returns the stored
     * spelling of the first one equal to number when case is ignored. For example, "entity"
     * returns "Entity" when that is how it is stored; the result is null when nothing matches.
     */
    public static String getDimNumberEgnoreCase(String number, long modelid){
        Collection<String> dimNums = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelid)).values();
        for(String realnumber : dimNums){
            if(realnumber.equalsIgnoreCase(number)){
                return realnumber;
            }
        }
        return null;
    }

    /**
     * For each dimension key, queries that dimension's member entity for the listed fields. The
     * result is nested as dimension, then member number, then field, then value.
     */
    public static Map<String, Map<String, Map<String, Object>>> getDimMemberInfoMap(long modelid, Map<String, List<String>> dimNumbers, boolean onlyLeaf){
        // qFilter is built once before the loop, so the isleaf condition added when onlyLeaf is
        // set applies to every dimension queried.
        boolean isTrue = true;
        Map<String,Map<String,Map<String,Object>>> result = new HashMap<>(dimNumbers.size());
        QFilter qFilter = new QFilter("model","=",modelid);
        QFilter qFilter1 = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
        if(onlyLeaf){
            qFilter.and("isleaf", "=", isTrue);
        }
        for(Map.Entry<String, List<String>> entry : dimNumbers.entrySet()){
            String dim = entry.getKey();
            List<String> value = entry.getValue();
            // The entity number comes from DimensionServiceHelper for each dimension, so different
            // keys can read different member tables.
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
            Map<String,Map<String, Object>> dimInfo = new HashMap<>(16);
            // The field list's toString, for example [number, name, isleaf], is stripped of its
            // brackets to give the select string "number, name, isleaf". The list needs "number",
            // because rows are keyed by it below. The try block closes the DataSet.
            try (DataSet dset = QueryServiceHelper.queryDataSet("bcm",entity,StringUtils.strip(value.toString(), "[]"),new QFilter[]{qFilter,qFilter1},null)) {
                while(dset.hasNext()){
                    Row row = dset.next();
                    Map<String, Object> temp = new HashMap<>(value.size());
                    for(String field : value){
                        temp.put(field, row.get(field));
                    }
                    // If a member number appears in more than one returned row, only the last
                    // row's values are kept.
                    dimInfo.put(row.getString("number"),temp);
                }
            }
            result.put(dim,dimInfo);
        }
        return result;
    }

    /**
     * Returns ishide and hidedefaults for one dimension, but only when its members are stored in
     * bcm_userdefinedmembertree; any other dimension yields null.
     */
    public static DynamicObject getDimensionHideDefaultItem(Long dimensionId,Long modelId){
        String selectFields = "id,ishide,hidedefaults";
        QFilter qFilter = new QFilter("id","=",dimensionId);
        qFilter.and("model","=",modelId);
        qFilter.and("membermodel","=","bcm_userdefinedmembertree");
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[]{qFilter});
    }

    /**
     * Reads the same fields for all such dimensions of the model and keys them by dimension id as
     * (ishide, hidedefaults).
     */
    public static Map<Long, Pair<Boolean, String>> getDimensionHideDefaultItem(Long modelId){
        String selectFields = "id,ishide,hidedefaults";
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("membermodel","=","bcm_userdefinedmembertree");
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[]{qFilter});
        HashMap<Long, Pair<Boolean, String>> dimensions = new HashMap<>();
        for(DynamicObject obj : docs){
            Pair<Boolean, String> pair = new Pair<Boolean, String>(obj.getBoolean("ishide"),obj.getString("hidedefaults"));
            dimensions.put(obj.getLong("id"), pair);
        }
        return dimensions;
    }

    /**
     * Queries bos_org through ORM with the caller's filters. Each row becomes a map of id, number
     * and simplename, with the id converted from long to string.
     */
    public static List<Map<String,String>> getOrgByFilter(QFilter[] filters){
        ORM orm = ORM.create();
        List<DynamicObject> dcs = orm.query("bos_org", "id,number,simplename", filters);
        List<Map<String,String>> rootNodeList = new ArrayList<>();
        Iterator<DynamicObject> iterator = dcs.iterator();
        while (iterator.hasNext()){
            DynamicObject dyO = iterator.next();
            HashMap<String,String> mtree = new HashMap<>();
            mtree.put("id",String.valueOf(dyO.getLong("id")));
            mtree.put("number",dyO.getString("number"));
            mtree.put("simplename",dyO.getString("simplename"));
            rootNodeList.add(mtree);
        }
        return rootNodeList;
    }

    /**
     * Queries the entity members on the path of the given long number, from its second level
     * down to its parent, plus the member itself when isInclude is set.
     * @param modelId
     * @param longnumber
     * @param isInclude
     * @param selectFields
     *
     * @return the matching members with the given select fields
     */
    @SdkDeprecated
    public static DynamicObjectCollection getOrgParents(Object modelId, String longnumber, boolean isInclude, String selectFields){
        // Example: "A!B!C!D" splits into four parts. The loop runs for i = 1 and 2 and adds "A!B"
        // and "A!B!C", so neither the first part alone nor the full path is added unless isInclude
        // appends "A!B!C!D".
        String[] orgNumbers = longnumber.split("!");
        List<String> list = new ArrayList<>(orgNumbers.length);
        String tmpStr = orgNumbers[0];
        for(int i=1;i < orgNumbers.length-1 ; i++){
            tmpStr = tmpStr.concat("!").concat(orgNumbers[i]);
            list.add(tmpStr);
        }
        if(isInclude){
            list.add(longnumber);
        }
        QFilter qcs = new QFilter("model", "=", LongUtil.toLong(modelId));
        qcs.and("longnumber", "in", list.toArray());
        // A path equal to "Entity" is also excluded from the result.
        qcs.and("longnumber", "!=", "Entity");
        return QueryServiceHelper.query("bcm_entitymembertree", selectFields,
                new QFilter[]{qcs});
    }

    /**
     * Loads visible default values of scope 1 for the form, oldest first by createdate, and keeps
     * those last modified by the given user.
     */
    public static DynamicObjectCollection getDefaultValue(Long modelId, String formId, String permClassId, Long userId){
        DynamicObjectCollection returnDoc = new DynamicObjectCollection();
        QFilter qcf = new QFilter("model","=",modelId);
        QFilter qcf1 = new QFilter("usedinmenu","=",formId);
        QFilter qcf2 = new QFilter("hiden","=",false);
        QFilter qcf3 = new QFilter("scope","=","1");
        String selectProperties= "id,model,usedinmenu,scope,permclass,creatorid,modifierld,dimension,hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate";
        DynamicObject[] root = BusinessDataServiceHelper.load("bcm_defaultvalue", selectProperties, new QFilter[]{qcf,qcf1,qcf2,qcf3},"createdate");
        if(root != null && root.length > 0){
            // When the model parameter isGlobalDefaultValue is on, userId is replaced by the
            // modifier of the oldest record, so every caller gets that user's defaults. For
            // example, records modified by users 7, 9 and 7 give the two records of user 7.
            boolean isGlobal = ConfigServiceHelper.getBoolParam(modelId,"isGlobalDefaultValue");
            if(isGlobal){
                userId = root[0].getLong("modifierld.id");
            }
            for (DynamicObject obj : root){
                // A null userId with the global parameter off matches nothing and returns an empty
                // collection.
                if( userId != null && userId == obj.getLong("modifierld.id")){
                    returnDoc.add(obj);
                }
            }
        }
        return returnDoc;
    }

    /**
     * Sets hiden on every default-value record of the dimension in the model, across all users and
     * forms. The save runs only when at least one record was loaded.
     */
    public static void updateHide(Long modelId, String dimNumber,Boolean isHide){
        QFilter qcf = new QFilter("model","=",modelId);
        QFilter qcf1 = new QFilter("dimension","=",dimNumber);
        String selectProperties= "id,model,usedinmenu,scope,permclass,creatorid,modifierld,dimension,hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate";
        DynamicObject[] oldData = BusinessDataServiceHelper.load("bcm_defaultvalue",selectProperties,new QFilter[]{qcf,qcf1});
        if(oldData != null && oldData.length != 0){
            for (DynamicObject dy : oldData){
                dy.set("hiden", isHide);
            }
            SaveServiceHelper.update(oldData);
        }
    }

    /**
     * Maps each dimension number, lowercased, to its id within the model.
     */
    public static Map<String,Long> getNumberAndDimIDMap(long modelId){
        Map<String,Long> numb2IdMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "number,id", new QFilter("model", "=", modelId).toArray(), "dseq")
                .forEach(e->numb2IdMap.put(e.getString("number").toLowerCase(),e.getLong("id")));
        return numb2IdMap;
    }

    /**
     * Resolves the model and dimension by number and builds a filter from scheme, status and
     * permissions. It queries members ordered by level and then dseq, optionally drops members
     * that are not effective for a year, period and scenario, and returns a map from id to
     * MemberTreeNode.
     */
    public static Map<Long, MemberTreeNode> queryMemberTree(QueryMemberDTO param){
        long modelId = MemberReader.findModelIdByNum(param.getModelNum());
        long dimId = MemberReader.getDimensionIdByNum(modelId,param.getDimNum());
        // An id of 0 for either the model or the dimension is treated as not found and stops the
        // call.
        if(modelId == 0 || dimId == 0){
            throw new KDBizException("model or dimension is not exits.");
        }
        String selectFields = "id,number,name,level,parent.id,dseq,storagetype,isleaf,copyfrom.id";
        String entityName = MemberReader.getEntityNumberByDim(param.getModelNum(),param.getDimNum());
        QFilter filter = new QFilter("model","=",modelId);
        filter.and(new QFilter("dimension","=",dimId));
        // For the Entity dimension the query also reads the currency. Members are limited to the
        // bcm_cslscheme row named by getSchemeNum and to a status other than "A", and an unknown
        // scheme number throws.
        if("Entity".equals(param.getDimNum())){
            selectFields=selectFields+",currency.number,currency.name";
            QFilter sFilter = new QFilter("model","=",modelId);
            sFilter.and("dimension","=",MemberReader.getDimensionIdByNum(modelId,"Entity"));
            sFilter.and(new QFilter("number","=",param.getSchemeNum()));
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme",
                    "id", sFilter.toArray());
            if(scheme == null){
                throw new KDBizException("scheme is not exits.");
            }
            filter.and(new QFilter("cslscheme", "=", scheme.getLong("id")));
            filter.and(new QFilter("status", "!=", "A"));
        }

        // "W" adds the write-permission filter and "R" adds the read-or-write filter. Any other
        // perm type, including null, applies no permission filter.
        if("W".equals(param.getPermType())){
            filter.and(PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimId, entityName, "id"));
        }else if("R".equals(param.getPermType())){
            filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, entityName, "id"));
        }
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, filter.toArray(),"level,dseq");

        if(docs == null || docs.isEmpty()){
            return Maps.newHashMap();
        }
        // The effectiveness check runs only for Entity, with checkEffective set and the scenario,
        // year and period numbers all given; otherwise every queried member is kept.
        if(param.isCheckEffective()&&"Entity".equals(param.getDimNum())
                &&param.getScenarioNum()!=null&&param.getYearNum()!=null&&param.getPeriodNum()!=null){
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(param.getModelNum(),param.getYearNum());
            // Each of the three lookups compares against the NotFoundTreeNode sentinel rather than
            // null, and a miss throws an exception that names the number that failed.
            if(fyMember==IDNumberTreeNode.NotFoundTreeNode){
                throw new KDBizException("yearNum is not exits.");
            }
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(param.getModelNum(),param.getPeriodNum());
            if(periodMember==IDNumberTreeNode.NotFoundTreeNode){
                throw new KDBizException("periodNum is not exits.");
            }
            IDNumberTreeNode scenaMemberByNum = MemberReader.findScenaMemberByNum(param.getModelNum(),param.getScenarioNum());
            if(scenaMemberByNum==IDNumberTreeNode.NotFoundTreeNode){
                throw new KDBizException("scenaNum is not exits.");
            }
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId,scenaMemberByNum.getId(),fyMember.getId(),periodMember.getId());
            // All queried ids are passed in one call, and the keys of the returned map are the ids
            // to keep. docs is then filtered in place, removing members whose id is not a key.
            Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam,
                    docs.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
            docs.removeIf(d -> !effectiveOrgMap.containsKey(d.getLong("id")));
        }

        // Each node carries its parent id, but the nodes are not linked to each other here.
        // storagetype, dseq, isleaf and level are stored as strings in the node data, plus
        // currency number and name for Entity.
        Map<Long, MemberTreeNode> nodes = new HashMap<>(docs.size());
        docs.forEach(d -> {
            MemberTreeNode node =  new MemberTreeNode(d.getLong("id"), d.getString("number"), d.getString("name"), d.getLong("parent.id"));
            nodes.put(d.getLong("id"), node);
            Map<String, Object> data = new HashMap<>(16);
            data.put("storagetype", d.getString("storagetype"));
            data.put("dseq", d.getString("dseq"));
            data.put("isleaf", d.getString("isleaf"));
            data.put("level", d.getString("level"));
            if("Entity".equals(param.getDimNum())){
                data.put("currency",d.getString("currency.number"));
                data.put("currencyname", d.getString("currency.name"));
            }
            node.setData(data);
        });
        return nodes;
    }

    /**
     * Applies the same model, dimension, permission, scheme and status filters as queryMemberTree,
     * with no effectiveness check, and returns only the member ids. An empty query result gives an
     * empty set.
     */
    public static Set<Long> queryMembers(QueryMemberDTO param){
        long modelId = MemberReader.findModelIdByNum(param.getModelNum());
        long dimId = MemberReader.getDimensionIdByNum(modelId,param.getDimNum());
        if(modelId == 0 || dimId == 0){
            throw new KDBizException("model or dimension is not exits.");
        }
        String entityName = MemberReader.getEntityNumberByDim(param.getModelNum(),param.getDimNum());
        QFilter filter = new QFilter("model","=",modelId);
        filter.and(new QFilter("dimension","=",dimId));
        if("W".equals(param.getPermType())){
            filter.and(PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimId, entityName, "id"));
        }else if("R".equals(param.getPermType())){
            filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, entityName, "id"));
        }
        if("Entity".equals(param.getDimNum())) {
            QFilter sFilter = new QFilter("model","=",modelId);
            sFilter.and("dimension","=",MemberReader.getDimensionIdByNum(modelId,"Entity"));
            sFilter.and(new QFilter("number","=",param.getSchemeNum()));
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme",
                    "id", sFilter.toArray());
            if(scheme == null){
                throw new KDBizException("scheme is not exits.");
            }
            filter.and(new QFilter("cslscheme", "=", scheme.getLong("id")));
            filter.and(new QFilter("status", "!=", "A"));
        }
        // The select list and the level, dseq order only shape the query; the returned set keeps
        // ids alone, in no order.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,number,name,level,parent,dseq,storagetype,isleaf,copyfrom.id", filter.toArray(),"level,dseq");

        if(docs == null || docs.isEmpty()){
            return new HashSet<>(0);
        }
        return docs.stream().mapToLong(d -> d.getLong("id")).boxed().collect(Collectors.toSet());
    }

}
