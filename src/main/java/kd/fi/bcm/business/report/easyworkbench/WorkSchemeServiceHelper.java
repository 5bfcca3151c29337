/*
 * Manages work schemes stored in bcm_report_workscheme. It lists a user's schemes, checks edited
 * rows, and saves them by reconciling the rows with what that user already has, inside one
 * transaction. It filters enabled schemes by model permission and usage scope, and stores the
 * chosen scheme id in the user's selection config. It also resolves which organizations a scheme
 * covers. saveSchemes checks none of the row contents, so validateSchemeData is the place where
 * required fields and unique names are enforced. The three-argument getOrgIds builds on the
 * one-argument version and narrows its result to the members in a range around one organization.
 */
package kd.fi.bcm.business.report.easyworkbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.easyworkbench.AuthorityScopeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class WorkSchemeServiceHelper {

    /**
     * Config key under which saveSchemeToUserMemory stores the scheme id and
     * getSchemeIdFromUserMemory reads it back.
     */
    private static final String EASY_WB_SCHEME_KEY = "easy-wb-scheme";

    /**
     * Immutable carrier for one edited row. An id of 0 marks a row that has never been saved.
     * Name, status and scope are kept as raw Objects and are compared by their string form.
     */
    public static class SchemeRowData {
        private final long id;
        private final Object name;
        private final DynamicObject model;
        private final DynamicObject scenario;
        private final DynamicObject cslScheme;
        private final DynamicObject year;
        private final DynamicObject period;
        private final DynamicObject currency;
        private final Object status;
        private final Object scope;
        private final DynamicObject permClass;

        /**
         * The constructor takes cslScheme before scenario, which is not the order in which the
         * fields are declared. Callers must pass arguments in the constructor's order.
         */
        public SchemeRowData(long id, Object name, DynamicObject model, DynamicObject cslScheme,
                             DynamicObject scenario, DynamicObject year, DynamicObject period,
                             DynamicObject currency, Object status, Object scope,
                             DynamicObject permClass) {
            this.id = id;
            this.name = name;
            this.model = model;
            this.cslScheme = cslScheme;
            this.scenario = scenario;
            this.year = year;
            this.period = period;
            this.currency = currency;
            this.status = status;
            this.scope = scope;
            this.permClass = permClass;
        }

        public long getId() {
            return id;
        }

        public Object getName() {
            return name;
        }

        public DynamicObject getModel() {
            return model;
        }

        public DynamicObject getCslScheme() {
            return cslScheme;
        }

        public DynamicObject getScenario() {
            return scenario;
        }

        public DynamicObject getYear() {
            return year;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public DynamicObject getCurrency() {
            return currency;
        }

        public Object getStatus() {
            return status;
        }

        public Object getScope() {
            return scope;
        }

        public DynamicObject getPermClass() {
            return permClass;
        }
    }

    /**
     * Returns every scheme the user created, whatever its status or scope, ordered by dseq. That
     * is the row position that saveSchemes last wrote.
     */
    public static DynamicObjectCollection querySchemesByCreator(long userId) {
        QFilter userFilter = new QFilter("creator", QCP.equals, userId);
        String selectFields = "id,dseq,name,model,cslscheme,scenario,year,period,currency,status,scope,permclass,modifytime";
        return QueryServiceHelper.query("bcm_report_workscheme", selectFields, new QFilter[]{userFilter}, "dseq");
    }

    /**
     * Returns the first error message, or null when all rows pass; an empty list also gives null.
     * Required fields are checked row by row and the check stops at the first gap. Duplicate names
     * are reported only after every row has passed the required checks.
     */
    public static String validateSchemeData(List<SchemeRowData> rows) {

        for (int i = 0; i < rows.size(); i++) {
            // Row numbers in messages are 1-based, matching what the user sees in the grid.
            int rowNum = i + 1;
            SchemeRowData row = rows.get(i);

            if (row.getName() == null || StringUtils.isBlank(row.getName().toString())) {
                return ResManager.loadKDString("第%s行名称不能为空。",
                        "WorkSchemeServiceHelper_1", "fi-bcm-business", String.valueOf(rowNum));
            }

            if (row.getModel() == null) {
                return ResManager.loadKDString("第%s行体系不能为空。",
                        "WorkSchemeServiceHelper_2", "fi-bcm-business", String.valueOf(rowNum));
            }
            if (row.getCslScheme() == null) {
                return ResManager.loadKDString("第%s行组织视图不能为空。",
                        "WorkSchemeServiceHelper_8", "fi-bcm-business", String.valueOf(rowNum));
            }

            if (row.getScenario() == null) {
                return ResManager.loadKDString("第%s行情景不能为空。",
                        "WorkSchemeServiceHelper_3", "fi-bcm-business", String.valueOf(rowNum));
            }

            if (row.getYear() == null) {
                return ResManager.loadKDString("第%s行财年不能为空。",
                        "WorkSchemeServiceHelper_4", "fi-bcm-business", String.valueOf(rowNum));
            }

            if (row.getPeriod() == null) {
                return ResManager.loadKDString("第%s行期间不能为空。",
                        "WorkSchemeServiceHelper_5", "fi-bcm-business", String.valueOf(rowNum));
            }

            if (row.getCurrency() == null) {
                return ResManager.loadKDString("第%s行币种不能为空。",
                        "WorkSchemeServiceHelper_6", "fi-bcm-business", String.valueOf(rowNum));
            }

            // The scope is passed through String.valueOf, so a null scope arrives as the string
            // "null". A permission class is required only when the scope resolves to PERM_CLASS.
            AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(
                    String.valueOf(row.getScope()));
            if (authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS && row.getPermClass() == null) {
                return ResManager.loadKDString("第%s行使用范围为权限类时，权限类不能为空。",
                        "WorkSchemeServiceHelper_7", "fi-bcm-business", String.valueOf(rowNum));
            }
        }

        // The loop above has already rejected null or blank names, so toString is safe here. Names
        // are trimmed before grouping. Example: rows named "A", "B", " A" give {A:[1,3], B:[2]},
        // and the message lists rows "1、3".
        Map<String, List<Integer>> nameRowMap = new HashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String name = rows.get(i).getName().toString().trim();
            nameRowMap.computeIfAbsent(name, k -> new ArrayList<>()).add(i + 1);
        }

        // HashMap order is not fixed, so when several names repeat, which one is reported first is
        // not fixed either.
        for (Map.Entry<String, List<Integer>> entry : nameRowMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                String duplicateRows = entry.getValue().stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining("、"));
                return ResManager.loadKDString("名称\"%1$s\"在第%2$s行重复，方案名称不允许重复。",
                        "WorkSchemeServiceHelper_9", "fi-bcm-business", entry.getKey(), duplicateRows);
            }
        }

        return null;
    }

    /**
     * Replaces the user's whole scheme list with the given rows. Stored ids that are absent from
     * the rows are deleted, rows with id 0 or with an id that does not load are inserted, and the
     * rest are updated. Each row's dseq is its list position.
     */
    public static void saveSchemes(long userId, List<SchemeRowData> rows) {
        Date now = TimeServiceHelper.now();
        QFilter userFilter = new QFilter("creator", QCP.equals, userId);
        // Only ids of schemes created by userId are fetched. They form the pool that deletions are
        // drawn from.
        DynamicObjectCollection existingData = QueryServiceHelper.query(
                "bcm_report_workscheme", "id", new QFilter[]{userFilter});

        Set<Long> existingIds = existingData.stream()
                .map(d -> d.getLong("id"))
                .collect(Collectors.toSet());

        Set<Long> currentIds = new HashSet<>(rows.size());
        List<DynamicObject> toInsert = new ArrayList<>();
        List<DynamicObject> toUpdate = new ArrayList<>();

        Set<Long> updateIds = new HashSet<>(rows.size());
        for (SchemeRowData row : rows) {
            if (row.getId() != 0) {
                updateIds.add(row.getId());
            }
        }

        // Loads every referenced record in a single batch, so that hasKeyFieldsChanged can compare
        // stored values with the incoming row.
        Map<Long, DynamicObject> existObjMap = new HashMap<>(updateIds.size());
        if (!updateIds.isEmpty()) {
            DynamicObject[] existObjs = BusinessDataServiceHelper.load(
                    updateIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bcm_report_workscheme"));
            for (DynamicObject existObj : existObjs) {
                existObjMap.put(existObj.getLong("id"), existObj);
            }
        }

        for (int i = 0; i < rows.size(); i++) {
            SchemeRowData row = rows.get(i);
            long rowId = row.getId();

            // Every non-zero id is kept out of the delete set, whether or not it loaded.
            if (rowId != 0) {
                currentIds.add(rowId);
            }

            DynamicObject saveObj;
            boolean isExistingRecord = false;

            if (rowId == 0) {
                saveObj = BusinessDataServiceHelper.newDynamicObject("bcm_report_workscheme");
                saveObj.set("creator", userId);
                saveObj.set("createtime", now);
            } else {
                saveObj = existObjMap.get(rowId);
                // The row carries an id, but no record loaded for it. A fresh object is built and
                // the row's id is never set on it, so the row is saved as a new record.
                if (saveObj == null) {
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bcm_report_workscheme");
                    saveObj.set("creator", userId);
                    saveObj.set("createtime", now);
                } else {
                    isExistingRecord = true;
                }
            }

            // This is evaluated before the sets below overwrite saveObj; after them the comparison
            // would always find no change. New records always get modifier and modifytime, while
            // existing ones get them only when a compared field differs.
            boolean shouldUpdateModifier = !isExistingRecord ||
                    hasKeyFieldsChanged(saveObj, row.getName(), row.getModel(),
                            row.getCslScheme(), row.getScenario(), row.getYear(),
                            row.getPeriod(), row.getCurrency(), row.getStatus(),
                            row.getScope(), row.getPermClass());

            // dseq is not among the compared fields, so a pure reorder rewrites dseq without
            // touching modifier or modifytime.
            saveObj.set("dseq", i + 1);
            saveObj.set("name", row.getName());
            saveObj.set("model", row.getModel());
            saveObj.set("scenario", row.getScenario());
            saveObj.set("cslscheme", row.getCslScheme());
            saveObj.set("year", row.getYear());
            saveObj.set("period", row.getPeriod());
            saveObj.set("currency", row.getCurrency());
            saveObj.set("status", row.getStatus());
            saveObj.set("scope", row.getScope());
            saveObj.set("permclass", row.getPermClass());

            if (shouldUpdateModifier) {
                saveObj.set("modifier", userId);
                saveObj.set("modifytime", now);
            }

            if (isExistingRecord) {
                toUpdate.add(saveObj);
            } else {
                toInsert.add(saveObj);
            }
        }

        // Stored ids minus ids still present. Example: stored {10,11,12} and row ids {10,0,12}
        // give a delete set of {11}.
        Set<Long> toDeleteIds = new HashSet<>(existingIds);
        toDeleteIds.removeAll(currentIds);

        // Delete, insert and update run in one transaction. Any exception marks it for rollback
        // and is rethrown, so the three steps are not persisted separately.
        try (TXHandle tx = TX.required()) {
            try {
                if (!toDeleteIds.isEmpty()) {
                    QFilter deleteFilter = new QFilter("id", QCP.in, toDeleteIds);
                    DeleteServiceHelper.delete("bcm_report_workscheme", deleteFilter.toArray());
                }

                if (!toInsert.isEmpty()) {
                    SaveServiceHelper.save(toInsert.toArray(new DynamicObject[0]));
                }
                if (!toUpdate.isEmpty()) {
                    OperateOption op = OperateOption.create();
                    // Updates alone carry updateModifyDate set to "false". Inserts are saved
                    // without that option.
                    op.setVariableValue("updateModifyDate", "false");
                    SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]),op);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Name, status and scope are compared as strings, with null read as "". Base-data references
     * are compared by id. The method returns true at the first difference and never looks at dseq.
     */
    private static boolean hasKeyFieldsChanged(DynamicObject dbObj, Object newName,
                                               DynamicObject newModel, DynamicObject newCslScheme, DynamicObject newScenario,
                                               DynamicObject newYear, DynamicObject newPeriod, DynamicObject newCurrency,
                                               Object newStatus, Object newScope, DynamicObject newPermClass) {
        if (!Objects.equals(Objects.toString(dbObj.get("name"), ""), Objects.toString(newName, ""))) {
            return true;
        }

        if (isBaseDataIdChanged(dbObj.getDynamicObject("model"), newModel)) {
            return true;
        }

        if (isBaseDataIdChanged(dbObj.getDynamicObject("scenario"), newScenario)) {
            return true;
        }

        if (isBaseDataIdChanged(dbObj.getDynamicObject("cslscheme"), newCslScheme)) {
            return true;
        }
        if (isBaseDataIdChanged(dbObj.getDynamicObject("year"), newYear)) {
            return true;
        }
        if (isBaseDataIdChanged(dbObj.getDynamicObject("period"), newPeriod)) {
            return true;
        }
        if (isBaseDataIdChanged(dbObj.getDynamicObject("currency"), newCurrency)) {
            return true;
        }

        if (!Objects.equals(Objects.toString(dbObj.get("status"), ""), Objects.toString(newStatus, ""))) {
            return true;
        }

        if (!Objects.equals(Objects.toString(dbObj.get("scope"), ""), Objects.toString(newScope, ""))) {
            return true;
        }

        return isBaseDataIdChanged(dbObj.getDynamicObject("permclass"), newPermClass);
    }


    /**
     * A null reference counts as id 0, so null and an object whose id is 0 count as unchanged.
     * Example: old null and new id 5 give 0 != 5, which is true.
     */
    private static boolean isBaseDataIdChanged(DynamicObject oldObj, DynamicObject newObj) {
        long oldId = oldObj == null ? 0L : oldObj.getLong("id");
        long newId = newObj == null ? 0L : newObj.getLong("id");

        return oldId != newId;
    }



    /**
     * Returns enabled schemes (status "1") that the current user may use. The query fetches
     * candidates, and the loop then prunes the collection in place through its iterator.
     */
    public static DynamicObjectCollection getWorkSchemes() {

        long currentUserId = UserServiceHelper.getCurrentUserId();

        QFilter statusFilter = new QFilter("status", QCP.equals, "1");

        // Candidates are the user's own schemes plus every scheme scoped ALL or PERM_CLASS, so
        // another user's SELF scheme is never fetched. Results are ordered by creator, then dseq.
        QFilter scopeFilter = new QFilter("creator", QCP.equals, currentUserId)
                .or(new QFilter("scope", QCP.equals, AuthorityScopeEnum.ALL.getValue()))
                .or(new QFilter("scope", QCP.equals, AuthorityScopeEnum.PERM_CLASS.getValue()));

        String selectFields = "id,name,model.id,scope,permclass.id,creator";
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_report_workscheme",
                selectFields, new QFilter[]{statusFilter, scopeFilter}, "creator,dseq");

        if (schemes.isEmpty()) {
            return schemes;
        }
        // Holds accessible permission class ids per model for this call only, so the lookup runs
        // once per model, not once per scheme.
        Map<Long, Set<Long>> modelPermClassCache = new HashMap<>(16);

        Iterator<DynamicObject> iterator = schemes.iterator();
        while (iterator.hasNext()) {
            DynamicObject scheme = iterator.next();
            long creatorId = scheme.getLong("creator");
            String scope = scheme.getString("scope");
            long modelId = scheme.getLong("model.id");

            // Schemes with no model, or on a model the user has no permission for, are removed
            // before any scope check.
            if (modelId != 0 && ModelPermHelper.hasModelPerm(modelId)) {
                // The user's own SELF scheme stays. The user's own scheme with a scope value
                // matched by no branch below also stays, since no branch removes it.
                if(creatorId == currentUserId &&
                        AuthorityScopeEnum.SELF.getValue().equals(scope))
                {
                    continue;
                } else if (AuthorityScopeEnum.ALL.getValue().equals(scope)) {
                    continue;
                }
                else if (AuthorityScopeEnum.PERM_CLASS.getValue().equals(scope)) {
                    long permClassId = scheme.getLong("permclass.id");

                    // A PERM_CLASS scheme without a permission class is removed, even for model
                    // admins.
                    if (permClassId == 0) {
                        iterator.remove();
                        continue;
                    }

                    // Model admins keep every PERM_CLASS scheme that has a class. Other users keep
                    // one only if its class is among those PermClassEntityHelper reports for the
                    // model.
                    if (!MemberPermHelper.isModelAdmin(modelId)) {

                        Set<Long> accessiblePermClassIds = modelPermClassCache.computeIfAbsent(modelId,
                                PermClassEntityHelper::getHasDataPermission);

                        if (!accessiblePermClassIds.contains(permClassId)) {
                            iterator.remove();
                        }
                    }
                }
            } else {
                iterator.remove();
                continue;
            }
        }

        return schemes;
    }


    /**
     * getOrgIds treats a null result as a missing scheme. It reads model, cslscheme, scenario,
     * year and period from the result as long ids.
     */
    public static DynamicObject getWorkSchemeById(long id) {
        return QueryServiceHelper.queryOne("bcm_report_workscheme",
                "id,name,model,cslscheme,scenario,year,period,currency,scope,permclass",
                new QFilter[]{new QFilter("id", QCP.equals, id)});
    }

    /**
     * 获取长用数据选择的录入方案配置值
     */
    public static Long getSchemeIdFromUserMemory(ApplicationTypeEnum application, String entityID) {
        // Returns null when there is no selection record for this form and application, when it
        // has no config, or when the scheme key is absent.
        String userId = String.valueOf(RequestContext.get().getCurrUserId());

        String selectFields =
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel,config";
        UserSelectModel userSelect = UserSelectServiceHelper.getUserSelectByForm(userId, selectFields, application,
                entityID);

        if (userSelect != null && userSelect.getConfig() != null) {
            Object schemeIdObj = userSelect.getConfig().get(EASY_WB_SCHEME_KEY);
            if (schemeIdObj != null) {
                return LongUtil.toLong(schemeIdObj);
            }
        }

        return null;
    }


    /**
     * 保存录入方案ID
     */
    public static void saveSchemeToUserMemory(ApplicationTypeEnum application,
                                              String entityID, long schemeId, long modelId) {

        // The config map built here holds only the scheme id, together with the model and form it
        // was chosen for.
        UserSelectModel usm = new UserSelectModel();
        usm.setModel(String.valueOf(modelId));
        usm.setOnlyModel(false);
        usm.setApplication(application);
        usm.setModifier(String.valueOf(RequestContext.get().getCurrUserId()));
        usm.setFormid(entityID);

        Map<String, Object> configObj = new HashMap<>(4);
        configObj.put(EASY_WB_SCHEME_KEY, schemeId);
        usm.setConfig(configObj);
        UserSelectServiceHelper.saveUserSelect(usm);
    }

    /**
     * 获取录入范围内的所有组织
     */
    public static Set<Long> getOrgIds(long schemeId) {
        // Every early exit returns an empty set: missing scheme, any of model, cslscheme,
        // scenario, year or period equal to 0, no model permission, or no matching members.
        // Currency plays no part here.
        Set<Long> orgIds = new HashSet<>(16);
        DynamicObject scheme = getWorkSchemeById(schemeId);

        if (scheme == null) {
            return orgIds;
        }

        long modelId = scheme.getLong("model");
        long cslSchemeId = scheme.getLong("cslscheme");
        long scenarioId = scheme.getLong("scenario");
        long yearId = scheme.getLong("year");
        long periodId = scheme.getLong("period");
        if (modelId == 0 || cslSchemeId == 0 || scenarioId == 0 ||
                yearId == 0 || periodId == 0) {
            return orgIds;
        }
        //无体系权限不返回数据
        if(!ModelPermHelper.hasModelPerm(modelId)){
            return orgIds;
        }

        // Selects entity members of this model and org view with status not "A", storagetype "2"
        // and isexchangerate false. Members whose parent is 0 are excluded.
        QFilter orgModelFilter = new QFilter("model", QCP.equals, modelId);
        orgModelFilter.and("cslscheme", QCP.equals, cslSchemeId);
        orgModelFilter.and("status", QCP.not_equals, "A");
        orgModelFilter.and("storagetype", QCP.equals, "2");
        orgModelFilter.and("isexchangerate", QCP.equals, false);
        orgModelFilter.and("parent", QCP.not_equals, 0L);

        DynamicObjectCollection orgDocs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name", new QFilter[]{orgModelFilter}, "longnumber asc");

        if (orgDocs.isEmpty()) {
            return orgIds;
        }

        orgIds = new HashSet<>(orgDocs.size());
        for (DynamicObject orgDoc : orgDocs) {
            orgIds.add(orgDoc.getLong("id"));
        }
        // The merge-structure filter needs the year's number, not its id. An unknown year yields
        // an empty string.
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById((Long)modelId, yearId);
        String yearNum = yearNode != null && yearNode != IDNumberTreeNode.NotFoundTreeNode ?
                yearNode.getNumber() : "";
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        Map<Long, String> effectiveOrgMap = EntityVersioningUtil
                .filterEffectiveOrgByMergeStruct(filterOrgStructParam, orgIds);
        // Keeps only organizations that appear as keys of the effective map, so this permission
        // check handles the smaller set.
        orgIds.retainAll(effectiveOrgMap.keySet());


        String modelNumber = MemberReader.findModelNumberById(modelId);
        long dimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, PresetConstant.ENTITY_DIM);
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        // Finally drops the entity members that the permission service lists as not permitted for
        // this model's entity dimension.
        Set<Long> noPermMemberIds = permService.matchNoPermMembers(dimId, entityName, orgIds);

        orgIds.removeAll(noPermMemberIds);

        return orgIds;
    }

    /**
     * 获取录入范围内的指定组织及其下级
     */
    public static Set<Long> getOrgIds(long schemeId, long orgId, String orgScope) {
        // Returns an empty set when orgId is 0. A blank or unrecognized orgScope falls back to
        // RangeEnum.VALUE_10.
        Set<Long> orgChildrenIds = new HashSet<>(16);
        if (orgId == 0) {
            return orgChildrenIds;
        }
        if (StringUtils.isEmpty(orgScope) ||
                RangeEnum.getRangeByNumber(orgScope) == null) {
            orgScope = RangeEnum.VALUE_10.getNumber();
        }

        RangeEnum range = RangeEnum.getRangeByNumber(orgScope);
        Set<Long> orgIds = getOrgIds(schemeId);
        // The empty set from getOrgIds is returned as is, covering a missing scheme, no permission
        // and no members.
        if (orgIds.isEmpty()) {
            return orgIds;
        }


        // The scheme is loaded again. A non-empty result from getOrgIds already shows that it
        // exists, so it is not null here.
        DynamicObject scheme = getWorkSchemeById(schemeId);
        long modelId = scheme.getLong("model");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, PresetConstant.ENTITY_DIM);

        IDNumberTreeNode org = MemberReader.findEntityMemberById((Long) modelId, orgId);
        // Walks the members in the requested range around orgId and keeps only those in the
        // scheme's allowed set. The result is therefore the intersection of the range with
        // getOrgIds(schemeId).
        new MembRangeItem(entityNumber, org.getId(), org.getNumber(),
                range, false, (Long) modelId).matchItems(c -> {
            long id = (Long) c.getId();
            if (orgIds.contains(id)) {
                orgChildrenIds.add(id);
            }
        });

        return orgChildrenIds;
    }
}
