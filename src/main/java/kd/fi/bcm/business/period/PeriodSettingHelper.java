/*
 * Reads and writes period open/closed status records in bcm_periodmanageentity for combinations of
 * organization number, scenario, year and period, and lists entity members under model,
 * enabled-scheme and permission filters. A stored status of "A" counts as open. Most readers give
 * combinations with no stored record the model's CM012 initial period status;
 * batchQueryOrgPeriodStatusOnlyClose does not. The batch readers run one query, key each row by a
 * joined string, then fill absent combinations from a Cartesian product built by descartes.
 * intelDispatchPeriodManage writes the status, updating rows that exist and creating rows for
 * organizations that have none.
 */
package kd.fi.bcm.business.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class PeriodSettingHelper {

    /**
     * Column names shared by the scenario, year, period and model conditions of every query on
     * bcm_periodmanageentity below.
     */
    private final static String COL_MODEL = "model";
    private final static String COL_SCENE = "scenario";
    private final static String COL_YEAR = "year";
    private final static String COL_PERIOD = "period";

    /**
     * With isAll, matches every descendant by long-number prefix, and inInclude adds the node
     * itself. Otherwise only direct children of pid are matched. Both cases also require the
     * model, an enabled consolidation scheme and read-or-write permission on the Entity dimension,
     * and rows come back ordered by dseq.
     */
    public static DynamicObjectCollection getOrgChildren(boolean isAll, Long modelId, long pid, String longnumber, boolean inInclude) {
        QFilter qcs = new QFilter(COL_MODEL, "=", ConvertUtil.convertObjToLong(modelId));
        if (isAll) {
            // The "!" before the wildcard keeps siblings that merely share leading text out of the
            // match: for longnumber "A!B", "A!B!C" matches but "A!B2" does not.
            QFilter qf = new QFilter("longnumber", "like", longnumber + "!%");
            if (inInclude)
                qf.or("longnumber", "=", longnumber);
            qcs.and(qf);
        } else {
            qcs.and("parent.id", "=", pid);
        }
        qcs.and("cslscheme.isenable", "=", "1");
        // The permission filter is built per dimension, so the Entity dimension's id must be
        // resolved first.
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
        qcs.and(PermissionServiceImpl.getInstance(modelId)
                .getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));
        return QueryServiceHelper.query(
                "bcm_entitymembertree", PeriodConstant.getOrgSelectStr()
                , qcs.toArray(), "dseq");
    }

    public static DynamicObjectCollection getHasPermOrgListByIds(Long modelId, Set<Long> orgIds) {
        QFilter qf = new QFilter(COL_MODEL, "=", modelId);
        qf.and("id", "in", orgIds);
        qf.and("cslscheme.isenable", "=", "1");
        // Members the current permission service reports as lacking permission are removed before
        // querying.
        Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId)
                .matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", orgIds);
        Set<Long> orgSet = orgIds.stream().filter(r -> !noPermMembers.contains(r)).collect(Collectors.toSet());
        // With every id filtered out, no query runs and an empty collection is returned. Otherwise
        // the second "in" condition narrows the first one to the permitted subset.
        if (orgSet.size() > 0) {
            qf.and("id", "in", orgSet);
            return QueryServiceHelper.query(
                    "bcm_entitymembertree",
                    "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber," +
                            "currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share," +
                            "storagetype,isexchangerate",
                    qf.toArray(), "dseq");
        }
        return new DynamicObjectCollection();
    }

    public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId, String statusField) {
        // When the CM012 parameter is off, period status is not enforced, so every combination
        // counts as open without a query.
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return true;
        }
        // The key holds all six arguments, so different status fields or periods never share a
        // cached answer within the thread cache.
        String key = String.format("%s_%s_%s_%s_%s_%s", modelId, orgNumber, scenarioId, yearId, periodId, statusField);
        return ThreadCache.get(key, () -> {
            QFBuilder qf = new QFBuilder(COL_MODEL, "=", modelId);
            qf.add("orgnumber", "=", orgNumber);
            qf.add(COL_SCENE, "=", scenarioId);
            qf.add(COL_YEAR, "=", yearId);
            qf.add(COL_PERIOD, "=", periodId);
            DynamicObject periodSettingDy = QueryServiceHelper.queryOne("bcm_periodmanageentity", statusField, qf.toArray());
            if (periodSettingDy != null) {
                // Only "A" is open; any other stored value, including an empty one, gives false.
                return "A".equals(periodSettingDy.getString(statusField));
            }
            // No record for this combination falls back to the model's configured initial status.
            return ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        });
    }
    /**
     * 批量检查期间状态, Key:orgnum_sid_yearid_periodid
     */
    public static Map<String, Boolean> batchCheckPeriodStatus(long model, Set<String> orgNumbers, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // Unlike checkPeriodStatus, this does not consult the CM012 switch.
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", model);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "in", sceneIds);
        qf.add(COL_YEAR, "in", yearIds);
        qf.add(COL_PERIOD, "in", periodIds);
        Map<String, String> statusMap = new HashMap<>(16);
        // Key text must equal what descartes builds below: org "E01", scenario 10, year 20, period
        // 30 gives "E01_10_20_30" in both places, because %s on a long and String.valueOf on a
        // Long print the same digits.
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber, scenario, year, period," + statusField, qf.toArray())
                .forEach(d -> statusMap.put(String.format("%s_%s_%s_%s", d.getString("orgnumber"), d.getLong(COL_SCENE), d.getLong(COL_YEAR), d.getLong(COL_PERIOD)), d.getString(statusField)));

        Map<String, Boolean> allResult = new HashMap<>(16);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }
        List<String> sceneIdStrList = sceneIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> yearIdStrList = yearIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> periodIdStrList = periodIds.stream().map(String::valueOf).collect(Collectors.toList());
        // Every requested combination is listed so those without a stored row still get an entry.
        // For example, 2 orgs × 1 scenario × 2 years × 1 period yields 4 keys, and any not found
        // in the query take defaultInitPeriod.
        List<String> allGroup = descartes("_", new ArrayList<>(orgNumbers), sceneIdStrList, yearIdStrList, periodIdStrList);
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(model);
        for (String key : allGroup) {
            if (!allResult.containsKey(key)) {
                allResult.put(key, defaultInitPeriod);
            }
        }
        return allResult;
    }

    /**
     * Resolves the org ids to numbers, reads stored statuses the same way as
     * batchCheckPeriodStatus, then emits keys only for organizations that belong to the merge
     * structure of each scenario, year and period. Stored status wins; otherwise the initial
     * default applies.
     */
    public static Map<String, Boolean> batchCheckPeriodStatusOnVersion(long modelId, Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        DynamicObjectCollection orgList = OrgServiceHelper.getOrgList(modelId, new ArrayList<>(orgIds));
        Set<String> orgNumbers = orgList.stream().map(r -> r.getString("number")).collect(Collectors.toSet());

        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "in", sceneIds);
        qf.add(COL_YEAR, "in", yearIds);
        qf.add(COL_PERIOD, "in", periodIds);
        Map<String, String> statusMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber, scenario, year, period," + statusField, qf.toArray())
                .forEach(d -> statusMap.put(String.format("%s_%s_%s_%s", d.getString("orgnumber"), d.getLong(COL_SCENE), d.getLong(COL_YEAR), d.getLong(COL_PERIOD)), d.getString(statusField)));

        Map<String, Boolean> allResult = new HashMap<>(16);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }
        Map<String, Boolean> versionResult = new HashMap<>(allResult.size());

        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (Long sceneId : sceneIds) {
            for (Long yearId : yearIds) {
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
                // A year id that resolves to no fiscal-year member (id zero or below) is skipped,
                // so no keys are produced for that year.
                if (yearNode.getId() <= 0) {
                    continue;
                }
                for (Long periodId : periodIds) {
                    // The structure filter needs the year number, not its id, which is why the
                    // year node is looked up above.
                    FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNode.getNumber(), periodId);
                    // A fresh copy is handed to the structure filter on each pass, so whatever it
                    // does to the collection cannot affect the next combination or the shared
                    // orgList.
                    DynamicObjectCollection orgTempList = batchCopyOrgDynamicObjectCollection(orgList);
                    EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTempList);
                    for (DynamicObject orgDy : orgTempList) {
                        // Same "_" key format as batchCheckPeriodStatus and genKey, built from the
                        // org number.
                        String key = String.format("%s_%s_%s_%s", orgDy.getString("number"), sceneId, yearId, periodId);
                        Boolean status = allResult.get(key);
                        if (status == null) {
                            status = defaultInitPeriod;
                        }
                        versionResult.put(key, status);
                    }
                }
            }
        }
        return versionResult;
    }

    /**
     * Builds a new collection holding a clone of each org object, with the same entity type as its
     * source.
     */
    private static DynamicObjectCollection batchCopyOrgDynamicObjectCollection(DynamicObjectCollection orgList) {
        DynamicObjectCollection orgCopyList = new DynamicObjectCollection();
        for (DynamicObject org : orgList) {
            orgCopyList.add((DynamicObject) OrmUtils.clone(org, org.getDataEntityType(), false, false));
        }
        return orgCopyList;
    }

    /**
     * Folds the lists left to right, joining each accumulated string to each item of the next list
     * with split. For example, ["E1","E2"] then ["10"] with "_" gives ["E1_10","E2_10"]; result
     * order follows the input list order.
     */
    private static List<String> descartes(String split, List<String>... lists) {
        List<String> tempList = new ArrayList<>(16);
        for (List<String> list : lists) {
            if (tempList.isEmpty()) {
                tempList = list;
            } else {
                tempList = tempList.stream().flatMap(item -> list.stream().map(item2 -> item + split + item2)).collect(Collectors.toList());
            }
        }
        return tempList;
    }

    /**
     * 批量获取组织打开的期间，不存在的组织取初始化默认状态，Key:orgnumber
     */
    private static Map<String, Boolean> batchQueryOrgPeriodStatusOnlyOpen(long modelId, Set<String> orgNumbers, Long sceneId, Long yearId, Long periodId, String statusField) {
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "=", sceneId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        Map<String, String> statusMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber," + statusField, qf.toArray())
                .forEach(d -> statusMap.put(d.getString("orgnumber"), d.getString(statusField)));

        // Stored "A" maps to true and any other stored value to false; orgs with no stored row are
        // added next with the model default.
        Map<String, Boolean> allResult = new HashMap<>(16);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }

        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (String orgNumber : orgNumbers) {
            if (!allResult.containsKey(orgNumber)) {
                allResult.put(orgNumber, defaultInitPeriod);
            }
        }
        // Only true entries survive, so an org with no record is included exactly when the initial
        // default is open.
        return allResult.entrySet().stream().filter(Map.Entry::getValue).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns only organizations whose stored status is "B", each mapped to true. An org with no
     * record never appears, since no default is applied here.
     */
    public static Map<String, Boolean> batchQueryOrgPeriodStatusOnlyClose(long modelId, Set<String> orgNumbers, Long sceneId, Long yearId, Long periodId, String statusField) {
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "=", sceneId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        Map<String, String> statusMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber," + statusField, qf.toArray())
                .forEach(d -> statusMap.put(d.getString("orgnumber"), d.getString(statusField)));
        Map<String, Boolean> allResult = new HashMap<>(16);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            if ("B".equals(entry.getValue())) {
                allResult.put(entry.getKey(), true);
            }
        }
        return allResult;
    }

    /**
     * The keys of the open-only map give the set of organization numbers whose period is open,
     * counting default-open organizations.
     */
    public static Set<String> batchSelectPeriodStatusOpen(Long model, Set<String> orgNumbers, Long scenario, Long year, Long period, String statusField) {
        Map<String, Boolean> openStatusMap = batchQueryOrgPeriodStatusOnlyOpen(model, orgNumbers, scenario, year, period, statusField);
        return openStatusMap.keySet();
    }

    /**
     * Reads data and entry status from one record and returns them as a pair (data open, entry
     * open). Without a record, both sides take the initial default.
     */
    public static Pair<Boolean, Boolean> batchSelectPeriodStatusOpenbyUntreated(long modelId, String orgNumber, long scenarioId, long yearId, long periodId) {
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "=", orgNumber);
        qf.add(COL_SCENE, "=", scenarioId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        DynamicObject periodSettingDy = QueryServiceHelper.queryOne("bcm_periodmanageentity", "datastatus,entrystatus", qf.toArray());
        if (periodSettingDy != null) {
            return Pair.onePair("A".equals(periodSettingDy.getString("datastatus")),
                    "A".equals(periodSettingDy.getString("entrystatus")));
        }
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        return Pair.onePair(defaultInitPeriod, defaultInitPeriod);
    }

    /**
     * Produces the same "_" key used by batchCheckPeriodStatus and
     * batchCheckPeriodStatusOnVersion, e.g. ("E01", 10, 20, 30) gives "E01_10_20_30", so callers
     * can look up their results.
     */
    public static String genKey(String orgNumber, long sceneId, long yearId, long periodId) {
        return String.format("%s_%s_%s_%s", orgNumber, sceneId, yearId, periodId);
    }

    /**
     * optype "1" opens the period (status "A"); any other value, including null, closes it ("B").
     * The same status goes into all four status fields, along with the operation time and the
     * current user.
     */
    public static void intelDispatchPeriodManage(long modelId, Set<String> orgNumbers, long scenarioId,
                                                 long yearId, long periodId, String optype) {
        QFBuilder qf = new QFBuilder();
        qf.add(COL_SCENE, "=", scenarioId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        qf.add(COL_MODEL, "=", modelId);
        // Loads every record of the model, scenario, year and period regardless of organization;
        // they are matched to the requested numbers in memory.
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity", "id," +
                "datastatus,checkstatus,entrystatus,executeaction,operator,optime," +
                "org.id,org.number,orgnumber", qf.toArray());

        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject dmc : docs) {
            // Records are indexed by org number only; if two share a number, the later one loaded
            // replaces the earlier.
            mcMap.put(dmc.getString("orgnumber"), dmc);
        }

        // One timestamp is taken so all records touched in this call carry the same operation
        // time.
        Date time = TimeServiceHelper.now();
        List<DynamicObject> dynamicUpdateList = new ArrayList<>(orgNumbers.size());
        List<DynamicObject> dynamicSaveList = new ArrayList<>(orgNumbers.size());

        for (String orgNumber : orgNumbers) {
            DynamicObject dyo;
            if (!mcMap.containsKey(orgNumber)) {
                // New records get their full key columns here; existing ones already have them and
                // only have their status fields overwritten.
                dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                dyo.set(COL_MODEL, modelId);
                dyo.set(COL_SCENE, scenarioId);
                dyo.set(COL_YEAR, yearId);
                dyo.set(COL_PERIOD, periodId);
                dyo.set("orgnumber", orgNumber);
            } else {
                dyo = mcMap.get(orgNumber);
            }
            String status = "";
            if ("1".equals(optype)) {
                status = "A";
            } else {
                status = "B";
            }

            dyo.set("datastatus", status);
            dyo.set("entrystatus", status);
            dyo.set("checkstatus", status);
            dyo.set("executeaction", status);
            dyo.set("optime", time);
            dyo.set("operator", RequestContext.get().getCurrUserId());
            // Records that came from the query are updated; newly built ones must go through save
            // instead.
            if (mcMap.containsKey(orgNumber)) {
                dynamicUpdateList.add(dyo);
            } else {
                dynamicSaveList.add(dyo);
            }
        }
        // Each call runs only when its list has entries.
        if (!dynamicSaveList.isEmpty())
            SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[0]));
        if (!dynamicUpdateList.isEmpty())
            SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[0]));
    }

    /**
     * 批量检查期间状态, Key:orgnum;sid;yearid;periodid
     */
    public static Map<String, Boolean> batchCheckPeriodStatus2(long model, Set<String> orgNumbers, Set<Long> sceneIds,
                                                               Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // Same logic as batchCheckPeriodStatus, but keys are joined with ";" both here and in the
        // descartes call, e.g. "E01;10;20;30".
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", model);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "in", sceneIds);
        qf.add(COL_YEAR, "in", yearIds);
        qf.add(COL_PERIOD, "in", periodIds);
        Map<String, String> statusMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber, scenario, year, period," + statusField, qf.toArray())
                .forEach(d -> statusMap.put(String.format("%s;%s;%s;%s", d.getString("orgnumber"), d.getLong(COL_SCENE), d.getLong(COL_YEAR), d.getLong(COL_PERIOD)), d.getString(statusField)));

        Map<String, Boolean> allResult = new HashMap<>(16);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }
        List<String> sceneIdStrList = sceneIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> yearIdStrList = yearIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> periodIdStrList = periodIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> allGroup = descartes(";", new ArrayList<>(orgNumbers), sceneIdStrList, yearIdStrList, periodIdStrList);
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(model);
        for (String key : allGroup) {
            if (!allResult.containsKey(key)) {
                allResult.put(key, defaultInitPeriod);
            }
        }
        return allResult;
    }

    /**
     * 批量获取数据状态为打开的组合, Key:orgnum,scenenumber,yearnumber,periodnumber
     */
    public static Set<String> batchCheckPeriodStatusForHBL(long modelId, Set<String> orgNumbers, Set<Long> sceneIds,
                                                               Set<Long> yearIds, Set<Long> periodIds) {
        // Only the data status is considered here.
        String statusField = "datastatus";
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "in", sceneIds);
        qf.add(COL_YEAR, "in", yearIds);
        qf.add(COL_PERIOD, "in", periodIds);
        Map<String, String> statusMap = new HashMap<>(16);
        // Keys use member numbers rather than ids, e.g. "E01,S1,FY2024,M01", so they line up with
        // the number lists loaded below.
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber, scenario.number, year.number, period.number,"  + statusField, qf.toArray())
                .forEach(d -> statusMap.put(String.format("%s,%s,%s,%s",
                            d.getString("orgnumber"), d.getString("scenario.number"),
                            d.getString("year.number"), d.getString("period.number")),
                            d.getString(statusField)));

        Map<String, Boolean> allResult = new HashMap<>(16);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }

        // 获取number
        QFilter sceneFilter = new QFilter("id", "in", sceneIds);
        // Ids are turned into numbers by loading the member trees; an id with no matching member
        // adds no number to the product.
        List<String> sceneNumberList = Arrays.stream(BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,name",
                sceneFilter.toArray())).map(r -> r.getString("number")).collect(Collectors.toList());

        QFilter yearFilter = new QFilter("id", "in", yearIds);
        List<String> yearNumberList = Arrays.stream(BusinessDataServiceHelper.load("bcm_fymembertree", "id,number,name",
                yearFilter.toArray())).map(r -> r.getString("number")).collect(Collectors.toList());

        QFilter periodFilter = new QFilter("id", "in", periodIds);
        List<String> periodNumberList = Arrays.stream(BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number,name",
                periodFilter.toArray())).map(r -> r.getString("number")).collect(Collectors.toList());

        // Every number combination not found among stored rows takes the model's initial default.
        List<String> allGroup = descartes(",", new ArrayList<>(orgNumbers), sceneNumberList, yearNumberList, periodNumberList);
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (String key : allGroup) {
            if (!allResult.containsKey(key)) {
                allResult.put(key, defaultInitPeriod);
            }
        }
        // Only open combinations are kept, and only their keys are returned.
        return allResult.entrySet().stream().filter(Map.Entry::getValue).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).keySet();
    }

}
