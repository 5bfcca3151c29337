/*
 * Static helpers for merge control. They read and save each organisation's merge data source per
 * model, scenario, year and period, and turn the merge structure into keys of the form
 * "parent!org". They also work out quote scenes, versioned organisations and the CM044 check, list
 * the elimination processes and merge members of a model, and find organisations that share nodes
 * or are being processed by another merge run. Shared organisations are always looked up through
 * their base tree node.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 合并控制辅助：合并数据来源（bcm_mergesetentity）、合并结构（bcm_mergestructinfo）、
 * 引用情景与组织版本化、合并成员与合并过程。
 */
public class MergeControlHelper {

    /**
     * Joins a parent number and an org number in structure keys, and separates levels in long
     * numbers, such as "P!C".
     */
    private static final String SEPARATOR = "!";

    private MergeControlHelper() {
    }

    /* ---------------- 合并数据来源 ---------------- */

    /**
     * 组织id -> 合并数据来源编码
     */
    public static Map<Long, String> geAllMergeDs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Rows are selected by all four keys, so the map covers a single scenario, year and
        // period.
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId);
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_mergesetentity", "org,mergedatasource", qf.toArray());
        Map<Long, String> map = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If two rows carry the same org, the later row's value is the one kept.
            map.put(row.getLong("org"), row.getString("mergedatasource"));
        }
        return map;
    }

    /**
     * 组织的合并数据来源；共享组织按其基础组织取值，未设置时为 SIRpt
     */
    public static MergeDataSourceEnum getMergeSource(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        Map<Long, String> mdsMap = geAllMergeDs(modelId, scenarioId, yearId, periodId);
        // A shared org is mapped to its base org id before the lookup. An org with no setting, or
        // an unknown code, falls back to SIRpt through toSource.
        return toSource(mdsMap.get(baseOrgId(modelId, orgId)));
    }

    /**
     * 组织编码 -> 合并数据来源
     */
    public static Map<String, MergeDataSourceEnum> getMergeSource(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<String> orgNumbers) {
        Map<Long, String> mdsMap = geAllMergeDs(modelId, scenarioId, yearId, periodId);
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, MergeDataSourceEnum> result = new HashMap<>(orgNumbers.size());
        for (String number : orgNumbers) {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, number);
            // Orgs that are not found are left out of the result entirely rather than given the
            // SIRpt default, so callers must allow for missing keys.
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // Found orgs use the id of their base node, so a shared org reports the source of its
            // base org.
            result.put(number, toSource(mdsMap.get(node.getBaseTreeNode().getId())));
        }
        return result;
    }

    /**
     * 保存组织的合并数据来源，返回保存的记录
     */
    public static Object[] saveMergeDataSet(Long modelId, Long scenarioId, Long yearId, Long periodId, Map<Long, String> data) {
        // Null or empty input returns an empty array without querying or saving anything.
        if (data == null || data.isEmpty()) {
            return new Object[0];
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("org", "in", data.keySet());
        // The rows are loaded as full entities, not queried as plain rows, so existing rows can be
        // changed and saved back. They are keyed by org.id.
        DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_mergesetentity", "org,mergedatasource", qf.toArray());
        Map<Long, DynamicObject> existMap = new HashMap<>(exists.length);
        for (DynamicObject dyn : exists) {
            existMap.put(dyn.getLong("org.id"), dyn);
        }
        List<DynamicObject> saves = new ArrayList<>(data.size());
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            DynamicObject dyn = existMap.get(entry.getKey());
            // An org with no row yet gets a new one with all four keys filled in; an existing row
            // only has its source replaced.
            if (dyn == null) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                dyn.set("model", modelId);
                dyn.set("scenario", scenarioId);
                dyn.set("year", yearId);
                dyn.set("period", periodId);
                dyn.set("org", entry.getKey());
            }
            dyn.set("mergedatasource", entry.getValue());
            saves.add(dyn);
        }
        // Returns whatever the save service returns for the rows it saved.
        return SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /* ---------------- 合并结构 ---------------- */

    /**
     * "上级编码!组织编码" -> 是否合并
     */
    public static Map<String, Boolean> getAllStructInfoForMap(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Table<String, String, Boolean> table = getAllStructInfoForTable(modelId, scenarioId, yearId, periodId);
        Map<String, Boolean> map = new HashMap<>(table.size());
        for (Table.Cell<String, String, Boolean> cell : table.cellSet()) {
            // Each table cell becomes one key: parent "P" and org "C" give "P!C", with the merge
            // flag as the value.
            map.put(cell.getRowKey() + SEPARATOR + cell.getColumnKey(), cell.getValue());
        }
        return map;
    }

    /**
     * (上级编码, 组织编码) -> 是否合并
     */
    public static Table<String, String, Boolean> getAllStructInfoForTable(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        return InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);
    }

    /**
     * 不参与合并的 "上级编码!组织编码"
     */
    public static Set<String> getNoMergeByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Set<String> noMerge = new HashSet<>(16);
        getAllStructInfoForMap(modelId, scenarioId, yearId, periodId).forEach((k, v) -> {
            // Only an explicit FALSE counts as not merged; TRUE or null values are skipped.
            if (Boolean.FALSE.equals(v)) {
                noMerge.add(k);
            }
        });
        return noMerge;
    }

    /**
     * 长编码下不参与合并的组织及其全部下级组织id
     */
    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, String longNumber) {
        Set<String> noMerge = getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        Set<Long> result = new HashSet<>(16);
        // When no pair is excluded, the tree query below is skipped and an empty set is returned.
        if (noMerge.isEmpty()) {
            return result;
        }
        // The like pattern longNumber + "!%" matches only descendants, so the org at longNumber
        // itself is never part of the result.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.number,longnumber",
                new QFBuilder("model", "=", modelId).and("longnumber", "like", longNumber + SEPARATOR + "%").toArray());
        Set<String> noMergeLongNumbers = new HashSet<>(16);
        for (DynamicObject org : orgs) {
            // First pass: collect the long numbers of orgs whose parent and own number form an
            // excluded pair.
            if (noMerge.contains(org.getString("parent.number") + SEPARATOR + org.getString("number"))) {
                noMergeLongNumbers.add(org.getString("longnumber"));
            }
        }
        for (DynamicObject org : orgs) {
            String ln = org.getString("longnumber");
            for (String noMergeLn : noMergeLongNumbers) {
                // Second pass: an org is included when it is a marked org or lies under one. The
                // separator is required, so "G!A!B!C" matches marked "G!A!B" but "G!A!BX" does
                // not.
                if (ln.equals(noMergeLn) || ln.startsWith(noMergeLn + SEPARATOR)) {
                    result.add(org.getLong("id"));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 组织的上级组织（按长编码，不含根 Entity）
     */
    public static DynamicObjectCollection getOrgParents(Long modelId, String longNumber, boolean isInclude) {
        return QueryDimensionServiceHelper.getOrgParents(modelId, longNumber, isInclude, "id,number,longnumber");
    }

    /* ---------------- 引用情景与组织版本化 ---------------- */

    public static boolean isQuoteScene(Long modelId, Long scenarioId) {
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        // Only an explicit TRUE for isversioned makes a quote scene; a missing property means no.
        return Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
    }

    /**
     * 引用情景的源情景id
     */
    public static long getSrcScene(Long modelId, Long scenarioId) {
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        Object src = sceneNode.getProperty("scenequote.id");
        // A scene without a source scene gives 0, not null.
        return src == null ? 0L : ((Number) src).longValue();
    }

    public static Set<String> getAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        return MergeEntityService.getInstance().getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
    }

    public static boolean isVersionedOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The org is matched by its number against the versioned set for the given scenario, year
        // and period.
        return getAllVersionedOrgs(modelId, scenarioId, yearId, periodId).contains(orgNode.getNumber());
    }

    /**
     * 引用情景下未开启组织版本化的组织被锁定（数据取自源情景）
     */
    public static boolean isQuoteLocked(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        // && short-circuits, so for a scene that is not a quote scene the versioned orgs are never
        // loaded and the result is false.
        return isQuoteScene(modelId, scenarioId) && !isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
    }

    /* ---------------- 审核参数 CM044 ---------------- */

    /**
     * p1: 是否校验确认状态；p2: 当前情景下不校验的组织编码
     */
    public static Pair<Boolean, Set<String>> getCM044CheckParam(Long modelId, String sceneNumber) {
        Pair<Boolean, List<SceneSettingVo>> setting = ConfigServiceHelper.getCM044SceneSetting(modelId);
        Set<String> notCheckOrgs = new HashSet<>(16);
        // p1 of the setting must be exactly TRUE for checking to be enabled; otherwise the
        // returned set stays empty.
        boolean isCheck = Boolean.TRUE.equals(setting.p1);
        if (isCheck) {
            for (SceneSettingVo vo : setting.p2) {
                // Only settings of the given scene with a non-null entity scope contribute, and a
                // null scene number matches none of them.
                if (sceneNumber != null && sceneNumber.equals(vo.getSceneNumber()) && vo.getEntityScope() != null) {
                    for (Object entity : (JSONArray) vo.getEntityScope()) {
                        // A scope entry may be a JSON object, read by its "number" field, or a
                        // plain value, used as text; duplicates collapse in the set.
                        notCheckOrgs.add(entity instanceof JSONObject ? ((JSONObject) entity).getString("number") : String.valueOf(entity));
                    }
                }
            }
        }
        return Pair.onePair(isCheck, notCheckOrgs);
    }

    /* ---------------- 合并过程与合并成员 ---------------- */

    /**
     * 组织本身的调整抵销过程（按执行顺序分组）：ADJ，CADJ，EJE(及其明细)，CCADJ
     */
    public static List<List<String>> getUnitElimProcesses(Long modelId) {
        List<List<String>> elimProcess = new ArrayList<>(4);
        elimProcess.add(Collections.singletonList("ADJ"));
        elimProcess.add(Collections.singletonList("CADJ"));
        // A CM02 model gets EJE alone in the third group; any other model gets EJE followed by its
        // detail processes in one group, and that group runs at one step of the order.
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            elimProcess.add(Collections.singletonList("EJE"));
        } else {
            elimProcess.add(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        elimProcess.add(Collections.singletonList("CCADJ"));
        return elimProcess;
    }

    public static List<String> getUnitProcess(Long modelId) {
        List<String> processes = new ArrayList<>(10);
        // The groups are flattened in order, so a non-CM02 model gives ADJ, CADJ, EJE, EICA, EIT,
        // EOE, ECF, EOther, CCADJ.
        getUnitElimProcesses(modelId).forEach(processes::addAll);
        return processes;
    }

    public static Set<String> getNoMergeMembersNew(String modelNumber, String dimNumber) {
        return MemberReader.getNoMergeMembersSet(modelNumber, dimNumber);
    }

    public static List<String> getNoMergeMembersForAllInOneMerge(String modelNumber, String dimNumber) {
        // A list copy of the set; its order is that of the set's iteration.
        return new ArrayList<>(getNoMergeMembersNew(modelNumber, dimNumber));
    }

    /**
     * 维度下参与合并的成员编码（去掉非合并成员）
     */
    public static Set<String> getMergeMembers(String modelNumber, String dimNumber) {
        Set<String> noMerge = getNoMergeMembersNew(modelNumber, dimNumber);
        Set<String> members = new HashSet<>(16);
        // Every node of the dimension is kept unless its number is among the non-merge members;
        // the result is a set of member numbers.
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimNumber, modelNumber)) {
            if (!noMerge.contains(node.getNumber())) {
                members.add(node.getNumber());
            }
        }
        return members;
    }

    public static Set<String> getMergeAccounts(Long modelId) {
        return getMergeMembers(MemberReader.findModelNumberById(modelId), PresetConstant.ACCOUNT_DIM);
    }

    public static Set<String> getMergeChangeType(Long modelId) {
        return getMergeMembers(MemberReader.findModelNumberById(modelId), PresetConstant.CHANGETYPE_DIM);
    }

    public static List<String> getUserDefineDimensionNumListByModel(Long modelId) {
        // The dimension numbers are the keys of the map returned for the model; their order
        // follows that map.
        return new ArrayList<>(MemberReader.getUsetDefineDimNumberMapNameById(modelId).keySet());
    }

    /* ---------------- 共享组织并发执行 ---------------- */

    /**
     * 入口组织下存在共享节点的组织编码
     */
    public static Set<String> getAllShareNumbers(Long modelId, Long entryOrgId, Long scenarioId, Long yearId, Long periodId) {
        Set<String> numbers = new HashSet<>(16);
        IDNumberTreeNode entry = MemberReader.findEntityMemberById(modelId, entryOrgId);
        // An unknown entry org gives an empty set.
        if (entry == IDNumberTreeNode.NotFoundTreeNode) {
            return numbers;
        }
        // Depth-first walk using the list as a stack: the last element is removed and its children
        // are pushed. The entry org itself is checked too.
        List<IDNumberTreeNode> stack = new ArrayList<>();
        stack.add(entry);
        while (!stack.isEmpty()) {
            IDNumberTreeNode node = stack.remove(stack.size() - 1);
            // An org qualifies when its base node has shared nodes, so a shared copy and its base
            // answer alike.
            if (!node.getBaseTreeNode().getShareNodes().isEmpty()) {
                numbers.add(node.getNumber());
            }
            stack.addAll(node.getChildren());
        }
        return numbers;
    }

    /**
     * 其他合并进程中正在执行（计算状态 Z）的组织编码
     */
    public static Set<String> batchGetMcDataInProgress(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers, Long progressId) {
        // The filter keeps orgs in processing status that belong to a progress id other than the
        // caller's, so the caller's own run is never reported.
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", orgNumbers)
                .and(MergeConstant.col_calculatestatus, "=", MergeConstant.STATUS_PROCESSING)
                .and(MergeConstant.col_progressid, "!=", progressId);
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber", qf.toArray())) {
            numbers.add(row.getString("orgnumber"));
        }
        return numbers;
    }

    private static long baseOrgId(Long modelId, Long orgId) {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
        // If the org is not in the tree, its own id is used as the base id.
        return node == IDNumberTreeNode.NotFoundTreeNode ? orgId : node.getBaseTreeNode().getId();
    }

    private static MergeDataSourceEnum toSource(String index) {
        if (index != null) {
            for (MergeDataSourceEnum e : MergeDataSourceEnum.values()) {
                // Matched by the enum's index string; a null or unknown value falls through to
                // SIRpt.
                if (e.getIndex().equals(index)) {
                    return e;
                }
            }
        }
        return MergeDataSourceEnum.SIRpt;
    }
}
