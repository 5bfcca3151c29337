/*
 * Builds the data behind a consolidation monitoring page: per-organization tables, pie and bar
 * chart series, and an Excel export. getOrgChildIdsMap and getAllOrgIds first decide which
 * organizations under the selected entity are counted. They drop orgs that are not effective in
 * the merge structure and orgs whose merge flag is off, together with their descendants. The table
 * builders then map shared members to their base members, look up merge status rows, flow tasks,
 * check reports or report edit statuses, and count states per direct child. Rows are sorted by a
 * rate and given dense ranks through setRank, and the chart builders sum table columns into
 * ordered maps for refreshChart. Several lookups go through a temporary cache whose keys start
 * with a per-thread id from getProcessId.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.taskmanage.enums.MergeProcessStatusEnum;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 合并数据总控-监控表
 */
public class MergeControlMonitorService {

    /**
     * Shared status service that buildOrgIdMcsMap and buildOrgNumMcsMap use for batch queries of
     * merge status rows by org ids and currency numbers.
     */
    private static final MergeStatusService mcService = MergeStatusService.getInstance();
    /**
     * The order of these three dimensions fixes the first three export columns. createHeader
     * writes their names, and exportData fills in the fixed item's member names under them, so
     * field columns start at index 3.
     */
    private static final List<DimTypesEnum> headerList = Arrays.asList(DimTypesEnum.SCENARIO,
            DimTypesEnum.YEAR, DimTypesEnum.PERIOD);

    /**
     * These keys are passed to setRank; getRankingFieldPair maps each one to the field that
     * receives the rank and the field compared while ranking.
     */
    private static final String COMMIT_ENTITY = "commitentity";
    private static final String CHCHECK_ENTITY = "chcheckentity";
    private static final String FLOWCOMMIT_ENTITY = "flowcommitentity";
    private static final String REPORT_ENTITY = "reportentity";
    private static final String CHKREPORT_ENTITY = "chkreportentity";
    private static final String RETURN_ENTITY = "returnentity";

    /**
     * Key for the unweave table; getRankingFieldPair ranks it by unweavenum into unweaveranking.
     */
    private static final String UNWEAVE_ENTITY = "unweaveentity";

    /**
     * 根据组织id和统计范围获取参与统计的各组织的所有子组织的id,key为组织，value为统计的所有子组织
     */
    public static Map<Long, Set<Long>> getOrgChildIdsMap(FixedItem fixedItem, final IDNumberTreeNode orgNode,
            String orgScope) {
        // The result is cached under the thread id, model, scenario, year, period, node id and
        // scope, so repeat calls with the same thread prefix reuse one map. The parent's key is
        // the node id itself, and every other key is one of its direct children.
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        return CacheGenFactory.getTemporaryCache().getOrLoad(getProcessId() + "getOrgChildIdsMap" + fixedItem.getModelId() + scenarioId + yearId + periodId + orgNode.getId() + orgScope, () -> {
        	// key为直属子组织，value为统计的子组织
            Set<Long> directChildrenIds = orgNode.getChildrenIds();
            long modelId = fixedItem.getModelId();
            Long orgId = orgNode.getId();
            // The node's own entry holds its direct children; callers read it to get the table
            // rows, then read each child's entry to get the orgs counted for that row.
            Map<Long, Set<Long>> orgChildIdsMap = new HashMap<>(directChildrenIds.size());
            orgChildIdsMap.put(orgId, directChildrenIds);
            switch (orgScope) {
            // directlevel: each direct child counts only itself, e.g. children {11, 12} give
            // 11→{11} and 12→{12}.
            case "directlevel":
                // 直属子级
                directChildrenIds.forEach(directChildrenId -> orgChildIdsMap.put(directChildrenId, Collections.singleton(directChildrenId)));
                break;
            case "alllevel":
                // 所有下级
                directChildrenIds.forEach(directChildrenId -> {
                    // alllevel: a child's entry is its whole subtree plus itself, so child 11 with
                    // descendants 21 and 22 gives 11→{11, 21, 22}.
                    IDNumberTreeNode directChildNode = MemberReader.findEntityMemberById(modelId, directChildrenId);
                    Set<Long> childIdsToPut = directChildNode.getAllChildrenIds();
                    childIdsToPut.add(directChildrenId);
                    orgChildIdsMap.put(directChildrenId, childIdsToPut);
                });
                break;
            case "allleaf":
                // 所有末级
                directChildrenIds.forEach(directChildrenId -> {
                    IDNumberTreeNode directChildNode = MemberReader.findEntityMemberById(modelId, directChildrenId);
                    // allleaf: a leaf child counts itself. Otherwise the nodes returned by
                    // getAllChildren(2) are counted, and the child itself is not added here.
                    if (directChildNode.isLeaf()) {
                        orgChildIdsMap.put(directChildrenId, Collections.singleton(directChildrenId));
                    } else {
                        List<IDNumberTreeNode> allLeafChildren = directChildNode.getAllChildren(2);
                        Set<Long> leafChildrenIds = allLeafChildren.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                        orgChildIdsMap.put(directChildrenId, leafChildrenIds);
                    }
                });
                break;
            default:
                break;
            }
            // 过滤掉未生效的组织以及去掉不参与合并的组织
            FilterOrgStructParam filterParam = new FilterOrgStructParam(modelId, scenarioId, yearId, periodId);
            // Effectiveness is checked once for the node and its whole subtree, so the same lookup
            // serves the ids of any scope.
            Set<Long> allChildrenIds = orgNode.getAllChildrenIds();
            allChildrenIds.add(orgId);
            Map<Long, String> allEffectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterParam, allChildrenIds);
            // Table rows are parent numbers and columns are child numbers. A FALSE cell drops the
            // child and all its descendants, while a missing or TRUE cell keeps it.
            Table<String, String, Boolean> orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId); // 合并标识
            Set<Long> needRemoveChilds = new HashSet<>(16);
            allChildrenIds.forEach(id -> {
                // Ids already marked as descendants of a dropped org are skipped. This only saves
                // lookups, since they are removed anyway.
                if (!needRemoveChilds.contains(id)) {
                	IDNumberTreeNode childrenOrgNode = MemberReader.findEntityMemberById(modelId, id);
                	IDNumberTreeNode parent = childrenOrgNode.getParent();
                	boolean isRemove = parent != null && Boolean.FALSE.equals(orgIsMergeTable.get(parent.getNumber(), childrenOrgNode.getNumber()));
                	if (isRemove) {
                		needRemoveChilds.add(childrenOrgNode.getId());
                		if(!childrenOrgNode.isLeaf()) {
                			needRemoveChilds.addAll(childrenOrgNode.getAllChildrenIds());
                		}
                	}
                }
            });
            // The node's own entry is filtered too, so direct children that are not effective or
            // are dropped also vanish from the table rows.
            filterOrgChildIdsMap(orgChildIdsMap, allEffectiveOrgMap, needRemoveChilds);
            return orgChildIdsMap;
        });
    }

    /**
     * Replaces every value in place. An org in the removal set gets an empty set; any other org
     * keeps only ids that are in the effective map and not marked for removal. put only overwrites
     * values of keys already present, so the key set does not change during forEach. When the
     * effective map is null the map is left as built, and no removal is applied either.
     */
    private static void filterOrgChildIdsMap(Map<Long, Set<Long>> orgChildIdsMap,
            Map<Long, String> allEffectiveOrgMap, Set<Long> needRemoveChilds) {
        if (allEffectiveOrgMap != null) {
            orgChildIdsMap.forEach((parentId, childIdsSet) -> {
                if (needRemoveChilds.contains(parentId)) {
                	orgChildIdsMap.put(parentId, Collections.emptySet());
                } else {
                	orgChildIdsMap.put(parentId, childIdsSet.stream()
                            .filter(allEffectiveOrgMap::containsKey)
                            .filter(id -> !needRemoveChilds.contains(id))
                            .collect(Collectors.toSet()));
                }
            });
        }
    }


    // 数据：直接下级的递交数，未递交数，驳回数，递交数，递交完成度
    public static DynamicObjectCollection buildEntityCommitTableData(
            EntryType entityType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, Long stageId) {
    	// An empty map gives an empty table. Otherwise the map must hold fixedItem's entity id as
    	// a key, because that entry supplies the rows.
    	if(orgChildIdsMap.isEmpty()){
    		return new DynamicObjectCollection();
    	}
        long orgId = fixedItem.getEntityId();
        long modelId = fixedItem.getModelId();
        // orgId -> baseOrgId
        Set<Long> orgIds = orgChildIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, Long> orgId2BaseMemberIdMap = getOrgId2BaseMemberId(modelId, orgIds);
        Set<Long> baseOrgIds = new HashSet<>(orgId2BaseMemberIdMap.values());
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, baseOrgIds);
        // Holds the latest flow action per base org id, or null where no merge status row or no
        // task exists.
        Map<Long, String> orgCurFlowStatusMap = buildOrgCurFlowStatus(fixedItem, baseOrgIds, stageId);
        Set<Long> directChildrenIds = orgChildIdsMap.get(orgId);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // One row per direct child; the orgs counted for it come from that child's own entry in
        // the map.
        for (Long directChildrenId : directChildrenIds) {
            IDNumberTreeNode directOrgNode = MemberReader.findEntityMemberById(modelId, directChildrenId);
            Set<Long> needCalcIds = orgChildIdsMap.get(directChildrenId);
            // Every counted org adds to count. Only H and C are tallied, so anything else,
            // including no status at all, ends up in uncommit.
            int count = CollectionUtils.isEmpty(needCalcIds) ? 0 : needCalcIds.size();
            int returned = 0;
            int commited = 0;
            if (CollectionUtils.isNotEmpty(needCalcIds)) {
                for (Long needCalcOrgId : needCalcIds) {
                    Long needCalcBaseOrgId = orgId2BaseMemberIdMap.get(needCalcOrgId);
                    // An org without a status row or without tasks in this stage has a null status
                    // here and is counted as uncommitted.
                    if (orgCurFlowStatusMap.get(needCalcBaseOrgId) != null) {
                        String flowStatus = orgCurFlowStatusMap.get(needCalcBaseOrgId);
                        if (flowStatus != null) {
                            switch (flowStatus) {
                                case "H":
                                    // 已退回
                                    returned++;
                                    break;
                                case "C":
                                    // 已递交
                                    commited++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Example: count 7 with 1 returned and 3 committed gives uncommit 3 and ratio 3/7 =
            // 0.4286 at scale 4 with HALF_UP. A child with no counted orgs gets 0.0000.
            int uncommit = count - returned - commited;
            BigDecimal ratio = count == 0 ? BigDecimal.ZERO.setScale(4) : BigDecimal.valueOf(commited).divide(BigDecimal.valueOf(count), 4, RoundingMode.HALF_UP);
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("ecmemberid", directOrgNode.getId());
            rowObj.set("ecentitynumber", directOrgNode.getNumber());
            // The name comes from the base member's name record when the child is shared, and
            // falls back to the tree node name when no record exists for the year and period.
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgId2BaseMemberIdMap.getOrDefault(directOrgNode.getId(), directOrgNode.getId()));
            rowObj.set("ecentityname", entityNameRecord == null ? directOrgNode.getName() : entityNameRecord.getName());
            rowObj.set("eccommitcount", count);
            rowObj.set("uncommit", uncommit);
            rowObj.set("returned", returned);
            rowObj.set("commited", commited);
            rowObj.set("commitrate", ratio);
            dynamicObjects.add(rowObj);
        }
        // Sorting by rate descending has to happen before setRank, which ranks rows by comparing
        // neighbours in list order.
        dynamicObjects.sort(Comparator.comparing((DynamicObject o) -> o.getBigDecimal("commitrate")).reversed());
        setRank(COMMIT_ENTITY, dynamicObjects);
        return dynamicObjects;
    }


    // 当前流程状态
    private static Map<Long, String> buildOrgCurFlowStatus(
            FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        // Empty input returns an immutable empty map without running any queries.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // orgid->mcs orgnumber
        Map<Long, String> orgIdNumberMap = orgIds.stream()
                .map(orgId -> MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId))
                .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
        // orgnumber -> mcs
        Map<String, DynamicObject> orgNumMcsMap = buildOrgNumMcsMap(fixedItem, orgIds);
        // orgnumber -> bizId
        Map<String, Long> orgNumBizIdMap = new HashMap<>(orgIds.size());
        // buildOrgNumMcsMap holds only orgs that have a matching merge status row. Orgs without
        // one are absent here, and their status resolves to null below.
        orgNumMcsMap.forEach((orgNum, mcsData)
                -> orgNumBizIdMap.put(orgNum, mcsData == null ? 0L : mcsData.getLong("id")));
        Set<Long> bizIdList = new HashSet<>(orgNumBizIdMap.values());
        // Tasks are limited to the given stage through lockstage. All actions are fetched so that
        // the latest task decides the status.
        DynamicObjectCollection flowTaskList = queryFlowTaskList(bizIdList, stageId);
        Map<Long, List<DynamicObject>> bizIdToTaskLogsMap = flowTaskList.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("bizid")));
        // 按照业务id映射最新的流程状态
        Map<Long, String> curFlowStatusMap = new HashMap<>(bizIdList.size());
        // Each biz id's task list is reduced to a single action code.
        for (Map.Entry<Long, List<DynamicObject>> entry : bizIdToTaskLogsMap.entrySet()) {
            Long bizId = entry.getKey();
            List<DynamicObject> flowTasks = entry.getValue();
            // The latest task is the one with the greatest finishtime compared as a string, and
            // its action code becomes the org's status.
            flowTasks.stream().max(Comparator.comparing(t -> t.getString("finishtime"))).ifPresent(maxFinishtimeObj -> {
                curFlowStatusMap.put(bizId, maxFinishtimeObj.getString("action"));
            });
        }
        Map<Long, String> result = new HashMap<>(orgIdNumberMap.size());
        orgIdNumberMap.forEach((orgId, orgNum) -> {
            // An org with no biz id looks up a null key, which a HashMap answers with null, so the
            // result holds null for that org rather than leaving it out.
            String flowStatus = curFlowStatusMap.get(orgNumBizIdMap.get(orgNum));
            result.put(orgId, flowStatus);
        });
        return result;
    }

    /**
     * Queries flow tasks of the given biz ids in one stage, with no action condition.
     */
    private static DynamicObjectCollection queryFlowTaskList(Collection<Long> bizIdList, Long stageId) {
    	return queryFlowTaskList(bizIdList, stageId, null);
    }

    /**
     * Fetches flow tasks by biz id and stage, adding an action condition only for a non-empty
     * action. The selected fields include finishtime, action and actor name, which the callers
     * read.
     */
    private static DynamicObjectCollection queryFlowTaskList(Collection<Long> bizIdList, Long stageId, String action) {
        QFilter filter = new QFilter("bizid", "in", bizIdList);
        if (StringUtils.isNotEmpty(action)) {
        	filter.and("action", "=", action);
        }
        // The stage condition is always added, so tasks locked to other stages are never counted.
        filter.and("lockstage", "=", LongUtil.toLong(stageId));
        return QueryServiceHelper.query("bcm_flowtask", "id,bizid,flowstep.flowstatus,finishtime,action,actor.name",
                filter.toArray());
    }


    /**
     * Redraws a pie from dataMap; its insertion order sets both slice order and legend slot order.
     * chartStyleMap may override the title text and subtext, the inner and outer radius (default
     * 73% and 90%) and turn on a custom legend; null means defaults only. A null or empty dataMap
     * clears the chart instead.
     */
    public static void refreshChart(PieChart pieChart,  IFormView view, String pieSeriesName, LinkedHashMap<String, Integer> dataMap, Map<String, String> chartStyleMap) {
        if (null == dataMap || dataMap.isEmpty()) {
            cleanChart(pieChart);
            return;
        }
        if (chartStyleMap == null) {
        	chartStyleMap = Collections.emptyMap();
        }
        // Old data is cleared before the new series is built, so slices from a previous call do
        // not remain.
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        pieChart.setTitlePropValue("text", chartStyleMap.getOrDefault("text", ResManager.loadKDString("总计", "MergeControlMonitorPlugin_0", "fi-bcm-formplugin", new Object[0])));
        // The default subtext is the total of all values, e.g. 5, 2 and 3 give "10".
        pieChart.setTitlePropValue("subtext", chartStyleMap.getOrDefault("subtext", String.valueOf(dataMap.values().stream().mapToInt(e1 -> e1).sum())));
        Map<String, Object> textStyle = new HashMap<>(2);
        textStyle.put("fontSize", 14);
        textStyle.put("color", "#666666");
        Map<String, Object> subtextStyle = new HashMap<>(2);
        subtextStyle.put("fontSize", 18);
        subtextStyle.put("color", "#000000");
        pieChart.setTitlePropValue("textStyle", textStyle);
        pieChart.setTitlePropValue("subtextStyle", subtextStyle);
        PieSeries pieSeries = pieChart.createPieSeries(pieSeriesName);
        // Both radii come from the style map as given, with the defaults used only when a key is
        // missing.
        pieSeries.setRadius(chartStyleMap.getOrDefault("insideRadius", "73%"), chartStyleMap.getOrDefault("outsideRadius", "90%"));
        Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        ItemValue[] itemValues = new ItemValue[dataMap.size()];
        int i = 0;
        // With customizeLegend set to true, the view must hold controls named prefix + item_color,
        // item_name and item_num followed by the slot index.
        boolean isCustomizeLegend = Boolean.parseBoolean(chartStyleMap.get("customizeLegend"));
        String customizeLegendPrefix = chartStyleMap.get("customizeLegendPrefix");
        for (Map.Entry<String, Integer> e : dataMap.entrySet()) {
            // Keys that MergeProcessStatusEnum.findByValue cannot resolve are skipped and do not
            // advance i. Matched entries therefore fill itemValues and the legend slots from index
            // 0 without gaps, taking color and description from the enum.
            MergeProcessStatusEnum statusEnum = MergeProcessStatusEnum.findByValue(e.getKey());
            if(statusEnum != null){
                String color = statusEnum.getColor();
                String description = statusEnum.getBridge().loadKDString();
                itemValues[i] = new ItemValue(description, e.getValue(), color);
                if (isCustomizeLegend) {
                    LabelAp itemColor = new LabelAp();
                    String itemColorKey = customizeLegendPrefix + "item_color" + i;
                    itemColor.setKey(itemColorKey);
                    itemColor.setBackColor(color);
                    // The color label's metadata is replaced so that its background shows the
                    // slot's color.
                    view.updateControlMetadata(itemColorKey, itemColor.createControl());
                    ((kd.bos.form.control.Label) view.getControl(customizeLegendPrefix + "item_name" + i)).setText(description);
                    ((kd.bos.form.control.Label) view.getControl(customizeLegendPrefix + "item_num" + i)).setText(String.valueOf(e.getValue()));
                }
                i++;
            }
        }
        // 仪表盘图形
        if ("crpiechartap".equals(pieChart.getKey()) && dataMap.values().stream()
                .allMatch(d -> d == 0)) {
            for (ItemValue itemValue : itemValues) {
                itemValue.setColor("#E6E6E6");
            }
        }
        // The series gets the whole array, sized to dataMap.
        pieSeries.setData(itemValues);
        pieChart.refresh();
    }

    /**
     * Removes all data and redraws, leaving the chart empty.
     */
    public static void cleanChart(PieChart pieChart) {
        pieChart.clearData();
        pieChart.refresh();
    }

    /**
     * Sums the uncommit, returned and commited columns of the commit table. Insertion order
     * commited, returned, uncommit sets the pie order. Empty or null input gives three zeros.
     */
    public static LinkedHashMap<String, Integer> buildEntityChartData(DynamicObjectCollection dynamicObjects) {
        int uncommitCountSum = 0;
        int commitedCountSum = 0;
        int returnedCountSum = 0;
        LinkedHashMap<String, Integer> dataMap = new LinkedHashMap<>(3);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                uncommitCountSum += dynamicObject.getInt("uncommit");
                returnedCountSum += dynamicObject.getInt("returned");
                commitedCountSum += dynamicObject.getInt("commited");
            }
        }
        dataMap.put("chart_commited", commitedCountSum);
        dataMap.put("chart_returned", returnedCountSum);
        dataMap.put("chart_uncommit", uncommitCountSum);
        return dataMap;
    }


    /**
     * Sums the check table's passed, failed and unchecked columns in that insertion order. Empty
     * or null input gives zeros.
     */
    public static LinkedHashMap<String, Integer> buildChkEntityChartData(
            DynamicObjectCollection dynamicObjects) {
        int passCountSum = 0;
        int unpassCountSum = 0;
        int unchkCountSum = 0;
        LinkedHashMap<String, Integer> dataMap = new LinkedHashMap<>(3);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                passCountSum += dynamicObject.getInt("chkpass");
                unpassCountSum += dynamicObject.getInt("chkunpass");
                unchkCountSum += dynamicObject.getInt("unchk");
            }
        }
        dataMap.put("chart_chkpass", passCountSum);
        dataMap.put("chart_chkunpass", unpassCountSum);
        dataMap.put("chart_unchk", unchkCountSum);
        return dataMap;
    }

    /**
     * Sums the check report table's four result columns; insertion order pass, fail, forced pass,
     * fail-not-effective sets the pie order.
     */
    public static LinkedHashMap<String, Integer> buildChkReportEntityChartData(
            DynamicObjectCollection dynamicObjects) {
        int passCountSum = 0;
        int unpassCountSum = 0;
        int forcePassCountSum = 0;
        int upassNoteffectCountSum = 0;
        LinkedHashMap<String, Integer> dataMap = new LinkedHashMap<>(3);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                passCountSum += dynamicObject.getInt("chkreportpass");
                unpassCountSum += dynamicObject.getInt("chkreportunpass");
                forcePassCountSum += dynamicObject.getInt("chkreportforcepass");
                upassNoteffectCountSum += dynamicObject.getInt("chkreportupnoteffect");
            }
        }
        dataMap.put("chart_chkreportpass", passCountSum);
        dataMap.put("chart_chkreportunpass", unpassCountSum);
        dataMap.put("chart_chkreportforcepass", forcePassCountSum);
        dataMap.put("chart_chkreportunpassnoteffect", upassNoteffectCountSum);
        return dataMap;
    }


    /**
     * Sums five template-state columns of the report table. The order refreshChart shows is the
     * insertion order below, not the summing order.
     */
    public static LinkedHashMap<String, Integer> buildReportEntityChartData(
            DynamicObjectCollection dynamicObjects) {
        int unweavenSum = 0;
        int weavingSum = 0;
        int completeSum = 0;
        int commitSum = 0;
        int backSum = 0;
        LinkedHashMap<String, Integer> dataMap = new LinkedHashMap<>(3);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                unweavenSum += dynamicObject.getInt("reportunweaven");
                weavingSum += dynamicObject.getInt("reportweaving");
                completeSum += dynamicObject.getInt("reportcomplete");
                commitSum += dynamicObject.getInt("reportcommit");
                backSum += dynamicObject.getInt("reportback");
            }
        }
        // Insertion order: commit, weaving, back, unweaven, complete.
        dataMap.put("chart_reportcommit", commitSum);
        dataMap.put("chart_reportweaving", weavingSum);
        dataMap.put("chart_reportback", backSum);
        dataMap.put("chart_reportunweaven", unweavenSum);
        dataMap.put("chart_reportcomplete", completeSum);
        return dataMap;
    }

    // 获取统计范围内参与统计的所有组织id
    public static Set<Long> getAllOrgIds(FixedItem fixedItem, String orgScope) {
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        // Unlike getOrgChildIdsMap this returns one flat set, cached under a key that also
        // includes the entity id and scope. An unknown scope yields an empty set.
        return CacheGenFactory.getTemporaryCache().getOrLoad(
        		getProcessId() + "getAllOrgIds" + fixedItem.getModelId() + fixedItem.getEntityId() + scenarioId + yearId + periodId + orgScope,
                () -> {
                    Long orgId = fixedItem.getEntityId();
                    long modelId = fixedItem.getModelId();
                    Set<Long> orgIds = new HashSet<>(16);
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                    Set<Long> directChildrenIds = orgNode.getChildrenIds();
                    switch (orgScope) {
                        case "directlevel":
                            // 直属子级
                            orgIds.addAll(directChildrenIds);
                            break;
                        case "alllevel":
                            // 所有下级
                            orgIds.addAll(orgNode.getAllChildrenIds());
                            // alllevel takes the whole subtree, and the direct children are added
                            // explicitly as well.
                            orgIds.addAll(directChildrenIds);
                            break;
                        case "allleaf":
                            // 所有末级
                            List<IDNumberTreeNode> allLeafChildren = orgNode.getAllChildren(2);
                            // allleaf: the nodes from getAllChildren(2) are taken, all direct
                            // children are removed from them, and only the direct children that
                            // are leaves are put back. E.g. direct children B (leaf) and C
                            // (non-leaf) leave B in and C out.
                            orgIds.addAll(allLeafChildren.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                            orgIds.removeAll(directChildrenIds);

                            orgIds.addAll(directChildrenIds.stream()
                                    .map(directChildrenId -> MemberReader.findEntityMemberById(modelId, directChildrenId))
                                    .filter(IDNumberTreeNode::isLeaf)
                                    .map(IDNumberTreeNode::getId)
                                    .collect(Collectors.toList()));
                            break;
                        default:
                            break;
                    }
                    // 过滤掉未生效的组织以及去掉不参与合并的组织
                    FilterOrgStructParam filterParam = new FilterOrgStructParam(modelId, scenarioId, yearId, periodId);
                    Set<Long> allOrgIds = orgNode.getAllChildrenIds();
                    allOrgIds.add(orgId);
                    Map<Long, String> allEffectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterParam, allOrgIds);
                    // Ids missing from the effective-org map are removed first, before the merge
                    // flag check.
                    orgIds.removeIf(id -> !allEffectiveOrgMap.containsKey(id));
                    Table<String, String, Boolean> orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId); // 合并标识
                    Set<Long> needRemoveChilds = new HashSet<>(16);
                    // Drops an org whose parent-to-org merge flag is FALSE. Its descendants are
                    // gathered here and removed after the pass, because removeIf can only decide
                    // about the element it is testing.
                    orgIds.removeIf(id -> {
                    	IDNumberTreeNode childrenOrgNode = MemberReader.findEntityMemberById(modelId, id);
                    	IDNumberTreeNode parent = childrenOrgNode.getParent();
                    	boolean isRemove = parent != null && Boolean.FALSE.equals(orgIsMergeTable.get(parent.getNumber(), childrenOrgNode.getNumber()));
                    	if (isRemove && !childrenOrgNode.isLeaf()) {
							needRemoveChilds.addAll(childrenOrgNode.getAllChildrenIds());
                    	}
                        return isRemove;
                    });
                    orgIds.removeAll(needRemoveChilds);
                    return orgIds;
                });
    }



    // 驳回次数表格数据
    public static DynamicObjectCollection buildReturnTableData(
            Map<Long, Integer> returnNums, FixedItem fixedItem, EntryType entityType, Set<Long> orgIds) {
    	// Empty or null orgIds give an empty table. Otherwise there is one row per org in the
    	// set's iteration order, unsorted, and an org missing from returnNums shows 0.
    	if(CollectionUtils.isEmpty(orgIds)){
            return new DynamicObjectCollection();
    	}

        // Names are looked up by the org ids themselves, without mapping shared members to base
        // members.
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, orgIds);
    	DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        orgIds.forEach(orgId -> {
            DynamicObject rowObj = new DynamicObject(entityType);
            Integer returnNum = returnNums.getOrDefault(orgId, 0);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
            rowObj.set("returnmemberid", orgId);
            rowObj.set("returnnumber", orgNode.getNumber());
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgNode.getId());
            rowObj.set("returnname", entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName());
            rowObj.set("returnnum", returnNum);
            dynamicObjects.add(rowObj);
        });
        return dynamicObjects;
    }

    // 驳回次数
    public static Map<Long, Integer> buildOrgReturnNums(FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        // Empty input returns an empty map without queries.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
		// Each org maps to its merge status row or to null. The row id serves as the biz id of
		// that org's flow tasks.
		Map<Long, DynamicObject> orgIdMcsMap = buildOrgIdMcsMap(fixedItem, orgIds);
        Map<Long, Long> orgBizIdMap = new HashMap<>(orgIds.size());
        orgIdMcsMap.forEach((orgId, mcsData)
                -> orgBizIdMap.put(orgId, mcsData == null ? null : mcsData.getLong("id")));
        Set<Long> bizIdSet = new HashSet<>(orgBizIdMap.values());
        // With no biz id to look up the result is empty rather than a map of zeros.
        if(bizIdSet.isEmpty()) {
        	return Collections.emptyMap();
        }
        // Only return (H) tasks of the stage are fetched, so each task counts as one return.
        DynamicObjectCollection flowTaskList = queryFlowTaskList(bizIdSet, stageId, "H");
        Map<Long, List<DynamicObject>> bizIdToFlowTasksMap = flowTaskList.stream().collect(Collectors.groupingBy(d -> d.getLong("bizid")));
        Map<Long, Integer> result = new HashMap<>(orgBizIdMap.size());
        // Orgs with no status row or no return task get 0, e.g. an org whose biz id has three H
        // tasks gets 3.
        orgBizIdMap.forEach((orgId, bizId) -> {
        	List<DynamicObject> dynamicObjects = bizIdToFlowTasksMap.get(bizId);
        	if(CollectionUtils.isEmpty(dynamicObjects)){
        		result.put(orgId, 0);
        	} else {
        		result.put(orgId, dynamicObjects.stream().mapToInt(d -> 1).sum());
        	}
        });
        return result;
    }

    // 驳回次数 通过 orgIds 维度查询 reportlist
    public static Map<Long, Integer> buildReportReturnNums(FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        // Empty input returns an empty map without queries.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // orgId->currId
        Map<Long, Long> orgCurrencyIdMap = getOrgCurrencyIdMap(fixedItem.getModelId(),orgIds);
        // 查询所有的阶段模板
        DynamicObjectCollection dynamicObjects;
        // With a stage, only reports of that stage's templates are read, in the template version
        // valid for the year and period. Stage 0 reads reports of all templates.
        if(stageId != 0L){
            Map<Long, Long> rightTplIdByVersioned = TemplateUtils.getRightTplIdByVersioned(fixedItem.getModelId(), fixedItem.getFyId(), fixedItem.getPeriodId(), getStageTemplateIds(fixedItem.getModelId(), stageId));
            dynamicObjects = queryReportList(fixedItem,orgIds,new HashSet<>(orgCurrencyIdMap.values()), rightTplIdByVersioned.values());
        } else {
            dynamicObjects = queryReportList(fixedItem,orgIds,new HashSet<>(orgCurrencyIdMap.values()));
        }
        // sendbacktimes of all kept reports of one entity are summed, e.g. two reports with 1 and
        // 2 give 3. Reports whose entity has no currency entry compare against 0 and are dropped.
        Map<Long, Integer> result = dynamicObjects.stream()
                .filter(dynamicObject -> orgCurrencyIdMap.getOrDefault(dynamicObject.getLong("entity"), 0L).equals(dynamicObject.getLong("currency")))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("entity"), dynamicObject -> dynamicObject.getInt("sendbacktimes"), Integer::sum));
        // 填充无报表
        orgIds.forEach(orgId -> {
            // Orgs without any matching report get 0, so every requested org appears in the map.
            if(!result.containsKey(orgId)){
                result.put(orgId,0);
            }
        });
        return  result;
    }

    /**
     * Draws a horizontal bar chart with countNum category slots. Pairs are added in reverse order
     * because an ECharts category y axis draws its first category at the bottom, so dataList's
     * first entry ends at the top. A null list clears the chart, and an empty list draws countNum
     * blank slots.
     */
    public static void refreshReturnBarChartap(BarChart chart, String serieName, List<Pair<String, Integer>> dataList, int countNum) {
        if(dataList == null){
            chart.clearData();
            chart.refresh();
            return;
        }
        chart.clearData();
        List<String> categorys;
        List<Integer> data;
        // Example: countNum 5 with 8 pairs p0 to p7 gives categories p4, p3, p2, p1, p0; p5 to p7
        // are not shown.
        if (dataList.size() >= countNum) {
             categorys = new ArrayList<>(countNum);
             data = new ArrayList<>(countNum);
            for (int i = 0; i < countNum; i++) {
                Pair<String, Integer> pair = dataList.get(countNum - i - 1);
                categorys.add(pair.p1);
                data.add(pair.p2);
            }
        } else {
             categorys = new ArrayList<>(dataList.size());
             data = new ArrayList<>(dataList.size());
            // With fewer pairs than slots, blank categories with null values fill the bottom. E.g.
            // countNum 5 with pairs p0 to p2 gives "", "", p2, p1, p0.
            for(int i = 0; i < countNum - dataList.size(); i++){
                categorys.add("");
                data.add(null);
            }
            for (int i = 0; i < dataList.size(); i++) {
                Pair<String, Integer> pair = dataList.get(dataList.size() - i - 1);
                categorys.add(pair.p1);
                data.add(pair.p2);
            }
        }

        /* 显示提示框交互 */
        chart.setShowTooltip(true);
        /* 轴指示器,移动到柱上，显示指示器 */
        Map<String, Object> axisPointerMap = new HashMap<>(1);
        axisPointerMap.put("type", "shadow");
        chart.addTooltip("axisPointer", axisPointerMap);
        chart.addTooltip("trigger", "axis");
        // Margins are in pixels as strings and are tighter than in refreshUnweavenBarChartap,
        // where the left and right margins leave room for bar labels.
        chart.setMargin(Position.bottom, "20");
        chart.setMargin(Position.left, "20");
        chart.setMargin(Position.right, "20");
        chart.setMargin(Position.top, "10");
        /* 设置y轴为类目 */
        Axis yAxis = chart.createYAxis("", categorys);


        /* 轴刻度 */
        Map<String, Object> axisTickMap = new HashMap<>(1);
        axisTickMap.put("alignWithLabel", true);
        /* 轴标签 */
        Map<String, Object> axisLabelMap = new HashMap<>(3);
        axisLabelMap.put("interval", 0);
        axisLabelMap.put("hideOverlap", false);
        // The label formatter cuts names longer than 16 characters to 16 plus an ellipsis. Its
        // property path is registered through addFuncPath on the next lines.
        axisLabelMap.put("formatter", String.format("function(value) { return value.length > %s ? (value.slice(0, %s) + '...') : value;}", 16, 16));
        yAxis.setPropValue("axisTick", axisTickMap);
        yAxis.setPropValue("axisLabel", axisLabelMap);
        chart.addFuncPath(Lists.newArrayList("yAxis", 0, "axisLabel", "formatter"));

        /* 定义数据轴 */
        chart.createXAxis("");

        /* 加入系列值 */
        BarSeries barSeries = chart.createSeries(serieName);
        Map<String, Object> colorMap = new HashMap<>(1);
        Map<String, Object> normap = new HashMap<>(1);
        // The gradient runs left to right, from #276FF5 at offset 0 to #40A9FF at offset 1. The
        // itemStyle.normal.color path is registered through addFuncPath for this expression.
        colorMap.put("color", "new echarts.graphic.LinearGradient(0, 0, 1, 0, [{ \"offset\": 1, \"color\": '#40A9FF' },\n" +
                "{ \"offset\": 0, \"color\": '#276FF5' }])");
        List<Object> list = new ArrayList<>(3);
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        barSeries.addFuncPath(list);
        barSeries.setAnimationDuration(2000);
        normap.put("normal", colorMap);
        barSeries.setPropValue("itemStyle", normap);
        barSeries.setPropValue("barCategoryGap", "30%");
        barSeries.setPropValue("barWidth", "10px");
        barSeries.setPropValue("barBorderRadius", "100px");
        Map<String, Object> labelMap = new HashMap<>(1);
        labelMap.put("show", false);
        barSeries.setPropValue("label", labelMap);
        // Null padding values stay null in the array, so padded slots have no bar.
        barSeries.setData(data.toArray(new Integer[0]));
        chart.refresh();
    }

    /**
     * Uses the same slot layout and ordering as refreshReturnBarChartap, but hides the axis labels
     * and writes each bar's category name above it when its value is above zero. Margins are wider
     * and bars thinner.
     */
    public static void refreshUnweavenBarChartap(BarChart chart, String serieName, List<Pair<String, Integer>> dataList, int countNum) {
        if(dataList == null){
            chart.clearData();
            chart.refresh();
            return;
        }
        chart.clearData();
        List<String> categorys;
        List<Integer> data;
        if (dataList.size() >= countNum) {
            categorys = new ArrayList<>(countNum);
            data = new ArrayList<>(countNum);
            for (int i = 0; i < countNum; i++) {
                Pair<String, Integer> pair = dataList.get(countNum - i - 1);
                categorys.add(pair.p1);
                data.add(pair.p2);
            }
        } else {
            categorys = new ArrayList<>(dataList.size());
            data = new ArrayList<>(dataList.size());
            for(int i = 0; i < countNum - dataList.size(); i++){
                categorys.add("");
                data.add(null);
            }
            for (int i = 0; i < dataList.size(); i++) {
                Pair<String, Integer> pair = dataList.get(dataList.size() - i - 1);
                categorys.add(pair.p1);
                data.add(pair.p2);
            }
        }

        /* 显示提示框交互 */
        chart.setShowTooltip(true);
        /* 轴指示器,移动到柱上，显示指示器 */
        Map<String, Object> axisPointerMap = new HashMap<>(1);
        axisPointerMap.put("type", "shadow");
        chart.addTooltip("axisPointer", axisPointerMap);
        chart.addTooltip("trigger", "axis");
        chart.setMargin(Position.bottom, "20");
        chart.setMargin(Position.left, "40");
        chart.setMargin(Position.right, "50");
        chart.setMargin(Position.top, "10");
        /* 设置y轴为类目 */
        Axis yAxis = chart.createYAxis("", categorys);


        /* 轴刻度 */
        Map<String, Object> axisTickMap = new HashMap<>(1);
        axisTickMap.put("alignWithLabel", true);
        /* 轴标签 */
        Map<String, Object> axisLabelMap = new HashMap<>(3);
        // Axis labels are hidden because names are drawn as series labels instead; the
        // 10-character formatter is set but not shown.
        axisLabelMap.put("show", false);
        axisLabelMap.put("interval", 0);
        axisLabelMap.put("hideOverlap", false);
        axisLabelMap.put("formatter", String.format("function(value) { return value.length > %s ? (value.slice(0, %s) + '...') : value;}", 10, 10));
        yAxis.setPropValue("axisTick", axisTickMap);
        yAxis.setPropValue("axisLabel", axisLabelMap);
        chart.addFuncPath(Lists.newArrayList("yAxis", 0, "axisLabel", "formatter"));

        /* 定义数据轴 */
        chart.createXAxis("");

        /* 加入系列值 */
        BarSeries barSeries = chart.createSeries(serieName);
        Map<String, Object> colorMap = new HashMap<>(1);
        Map<String, Object> normap = new HashMap<>(1);
        // The x arguments are reversed compared with the return chart, so this gradient runs right
        // to left.
        colorMap.put("color", "new echarts.graphic.LinearGradient(1, 0, 0, 0, [{ \"offset\": 1, \"color\": '#40A9FF' },\n" +
                "{ \"offset\": 0, \"color\": '#276FF5' }])");
        List<Object> itemStyleFuncList = new ArrayList<>(3);
        itemStyleFuncList.add("itemStyle");
        itemStyleFuncList.add("normal");
        itemStyleFuncList.add("color");
        List<Object> labelFuncList = new ArrayList<>(2);
        labelFuncList.add("label");
        labelFuncList.add("formatter");
        barSeries.addFuncPath(itemStyleFuncList);
        barSeries.addFuncPath(labelFuncList);
        barSeries.setAnimationDuration(2000);
        normap.put("normal", colorMap);
        barSeries.setPropValue("itemStyle", normap);
        barSeries.setPropValue("barCategoryGap", "70%");
        barSeries.setPropValue("barWidth", "5px");
        Map<String, Object> labelMap = new HashMap<>(4);
        labelMap.put("show", true);
        // Labels sit at a fixed pixel offset from the bar's origin.
        labelMap.put("position", new String[]{"10","-18"});
        // The formatter returns the category name only for values above 0, so blank padding slots
        // and zero bars show no text. The label.formatter path is registered as a function path
        // above.
        labelMap.put("formatter", "function (param) {if(param.value > 0) {return param.name} else {return ''}}");
        Map<String, Object> richMap = new HashMap<>(1);
        richMap.put("left", Collections.emptyMap());
        labelMap.put("rich", richMap);
        barSeries.setPropValue("label", labelMap);
        barSeries.setData(data.toArray(new Integer[0]));
        // Five mark points are pinned at x 0 and y indices 0 to 4, independent of countNum.
        Map<String, Object> markPoint = new HashMap<>(3);
        markPoint.put("symbolSize", new int[]{20, 20});
        markPoint.put("symbolOffset", new int[]{-20, -5});
        List<Map<String, Object>> markPointDataList = new ArrayList<>(5);
        markPointDataList.add(MapInitHelper.ofMap("symbol", "", "coord", new int[]{0, 0}));
        markPointDataList.add(MapInitHelper.ofMap("symbol", "", "coord", new int[]{0, 1}));
        markPointDataList.add(MapInitHelper.ofMap("symbol", "", "coord", new int[]{0, 2}));
        markPointDataList.add(MapInitHelper.ofMap("symbol", "", "coord", new int[]{0, 3}));
        markPointDataList.add(MapInitHelper.ofMap("symbol", "", "coord", new int[]{0, 4}));
        markPoint.put("data", markPointDataList);
        barSeries.setPropValue("markPoint", markPoint);
        chart.refresh();
    }


    // 将数据转换成统计图所需要的数据格式
    public static List<Pair<String, Integer>> buildBarChartapData(
            DynamicObjectCollection dynamicObjects, String name, String num) {
        // Turns each row into a pair of its name field and int field, in collection order. The bar
        // charts show the leading entries, so row order decides which rows appear.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<Pair<String, Integer>>();
        }
        ArrayList<Pair<String, Integer>> chartapData = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            chartapData.add(new Pair<>(dynamicObject.getString(name), dynamicObject.getInt(num)));
        }
        return chartapData;
    }

    /**
     * Reads reports with no template condition.
     */
    private static DynamicObjectCollection queryReportList(FixedItem fixedItem, Set<Long> orgIds, Set<Long> currencyIds) {
    	return queryReportList(fixedItem, orgIds, currencyIds, null);
    }

    /**
     * Filters reports by entity ids, model, scenario, year and period. Currency and template
     * conditions are added only for non-empty collections, so a null or empty one does not narrow
     * the result.
     */
    private static DynamicObjectCollection queryReportList(FixedItem fixedItem, Set<Long> orgIds, Set<Long> currencyIds, Collection<Long> templateIds) {
        QFilter filter = new QFilter("entity", "in", orgIds);
        filter.and("model", "=", fixedItem.getModelId());
        filter.and("scene", "=", fixedItem.getScenarioId());
        filter.and("fyear", "=", fixedItem.getFyId());
        filter.and("period", "=", fixedItem.getPeriodId());
        if(CollectionUtils.isNotEmpty(currencyIds)) {
            filter.and("currency", "in", currencyIds);
        }
        if(CollectionUtils.isNotEmpty(templateIds)) {
            filter.and("template", "in", templateIds);
        }
        return QueryServiceHelper.query("bcm_reportentity", "id,entity,sendbacktimes,completetime,currency,reportstatus,template,commitor.name", filter.toArray());
    }

    //打印实体
    public static XSSFWorkbook exportData(EntryGrid entryGrid, String fileName, DynamicObjectCollection dynamicObjects, FixedItem fixedItem) {
        // Writes one sheet named fileName: row 0 is the header from createHeader, and each later
        // row is one DynamicObject. Grid fields whose key contains the substring id are left out
        // of both header and data, so the columns stay aligned.
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet xssfSheet = workBook.createSheet(fileName);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        List<String> fieldNameList = fieldEdits.stream().filter(f -> !f.getFieldKey().contains("id"))
                .map(f -> f.getProperty().getDisplayName().getLocaleValue())
                .collect(Collectors.toList());
        // The header is written before the empty check, so an empty collection still yields a
        // header-only sheet.
        createHeader(xssfSheet, fieldNameList);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return workBook;
        }
        // One centered style is shared by every data cell.
        CellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // 写数据
        List<String> headerStringList = new ArrayList<>(headerList.size());
        // With a null fixedItem the first three columns of data rows stay empty, but field values
        // still start at column 3.
        if (fixedItem != null) {
            long modelId = fixedItem.getModelId();
            IDNumberTreeNode scenaMember = MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId());
            headerStringList.add(scenaMember.getName());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, fixedItem.getFyId());
            headerStringList.add(fyMember.getName());
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId());
            headerStringList.add(periodMember.getName());
        }
        List<String> fieldKeyList = fieldEdits.stream().map(FieldEdit::getFieldKey)
                .filter(fieldKey -> !fieldKey.contains("id"))
                .collect(Collectors.toList());
        // Data starts at row 1 because createHeader used row 0.
        int rowIndex = 1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            XSSFRow xssfRow = xssfSheet.createRow(rowIndex++);
            for (int col = 0; col < headerStringList.size(); col++) {
                XSSFCell cell = xssfRow.createCell(col, CellType.STRING);
                cell.setCellValue(headerStringList.get(col));
                cell.setCellStyle(style);
            }
            for (int col = 0; col < fieldKeyList.size(); col++) {
                // Field values are offset by headerList.size(), which is 3, and are written as
                // text through getString.
                XSSFCell cell = xssfRow.createCell((col + headerList.size()), CellType.STRING);
                cell.setCellValue(dynamicObject.getString(fieldKeyList.get(col)));
                cell.setCellStyle(style);
            }
        }
        return workBook;
    }

    /**
     * Header row 0 holds the dimension names from headerList in columns 0 to 2, then the field
     * display names, all with grey solid fill, left alignment and thin borders.
     */
    private static void createHeader(XSSFSheet xssfSheet, List<String> fieldNameList) {
        // 样式
        XSSFCellStyle headerStyle = xssfSheet.getWorkbook().createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.LEFT);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        // 写第一行(header)
        XSSFRow firstHeaderRow = xssfSheet.createRow(0);
        int col = 0;
        for (DimTypesEnum header : headerList) {
            XSSFCell firstHeaderRowCell = firstHeaderRow.createCell(col++, CellType.STRING);
            firstHeaderRowCell.setCellValue(header.getName());
            firstHeaderRowCell.setCellStyle(headerStyle);
        }
        for (String fieldName : fieldNameList) {
            XSSFCell firstHeaderRowCell = firstHeaderRow.createCell(col++, CellType.STRING);
            firstHeaderRowCell.setCellValue(fieldName);
            firstHeaderRowCell.setCellStyle(headerStyle);
        }
    }




    // orgId -> currencyId
    private static Map<Long, Long> getOrgCurrencyIdMap(Long modelId, Set<Long> orgIds) {
        // Looks up each org's currency number on its tree node and converts it to that currency's
        // member id in the model. Empty input gives an empty map.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        // Currency members are found by model number, so the id is resolved to its number once for
        // all orgs.
        String modelNum = MemberReader.findModelNumberById(modelId);
        return orgIds.stream().collect(Collectors.toMap(orgId -> orgId, orgId -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            return MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency()).getId();
        }));
    }


    public static Map<Long, Integer> buildReportUnWeaveData(FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
    	// Per org, the number of templates in the unweave state, or 0 when the org has no status.
    	// Ids are used as given, without mapping shared members to base members.
    	if(CollectionUtils.isEmpty(orgIds)){
            return Collections.emptyMap();
    	}
        Map<Long, ReportEditStatus> orgIdReportEditStatusMap = getOrgIdReportEditStatusMap(fixedItem, orgIds, stageId);
        Map<Long, Integer> orgIdUnWeaveNumMap = new HashMap<>();
        for (Long orgId : orgIds) {
            ReportEditStatus reportEditStatus = orgIdReportEditStatusMap.get(orgId);
            orgIdUnWeaveNumMap.put(orgId, reportEditStatus == null ? 0 : reportEditStatus.getUnweaveTemplates().size());
        }
        return orgIdUnWeaveNumMap;
    }


    // 未编制报表数表格数据
    public static DynamicObjectCollection buildUnWeaveTableData(
            Map<Long, Integer> unWeaveNums, FixedItem fixedItem, EntryType entityType, Set<Long> orgIds) {
    	// One unsorted row per org, defaulting to 0. Empty orgIds give an empty collection, and
    	// names are looked up by the org ids themselves.
    	DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, orgIds);
        orgIds.forEach(orgId -> {
            DynamicObject rowObj = new DynamicObject(entityType);
            Integer unweavenum = unWeaveNums.getOrDefault(orgId, 0);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
            rowObj.set("unweavememberid", orgId);
            rowObj.set("unweavenumber", orgNode.getNumber());
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgId);
            rowObj.set("unweavename", entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName());
            rowObj.set("unweavenum", unweavenum);
            dynamicObjects.add(rowObj);
        });
        return dynamicObjects;
    }


    // 获取 Mcs 合并数据处理状态
    private static Map<Long, DynamicObject> buildOrgIdMcsMap(FixedItem fixedItem, Set<Long> orgIds) {
        // Empty input returns an empty map without a query.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Long modelId = fixedItem.getModelId();
        // orgId-> orgNumber+"!"+currencyNumber
        Map<Long, String> orgIdOrgNumCurrencyMap = new HashMap<>(orgIds.size());
        // currencyNumber
        Set<String> currencyNumSet = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            String currency = orgNode.getCurrency();
            // The key is org number + "!" + currency number, matching the key built from the
            // orgnumber and currencynumber of each returned row below.
            orgIdOrgNumCurrencyMap.put(orgId, orgNumber + "!" + currency);
            currencyNumSet.add(currency);
        }
        List<DynamicObject> mcs = mcService.batchQueryMergeDataByOrgIds(modelId,fixedItem.getScenarioId(),fixedItem.getFyId(),fixedItem.getPeriodId(),orgIds,currencyNumSet);
        // Collectors.toMap throws IllegalStateException if two returned rows share the same org
        // and currency numbers.
        Map<String, DynamicObject> orgNumMcsMap = mcs.stream().collect(Collectors.toMap(m -> m.getString("orgnumber") + "!" + m.getString("currencynumber"), Function.identity()));
        Map<Long, DynamicObject> orgIdChkStatusMap = new HashMap<>(orgIds.size());
        // Every requested org gets an entry, holding null when no row matched its pair, so callers
        // have to handle null values.
        for (Long orgId : orgIds) {
            String orgNumCurrency = orgIdOrgNumCurrencyMap.get(orgId);
            DynamicObject dynamicObject = orgNumMcsMap.get(orgNumCurrency);
            orgIdChkStatusMap.put(orgId,dynamicObject);
        }
        return orgIdChkStatusMap;
    }


    // 获取 Mcs 合并数据处理状态
	private static Map<String, DynamicObject> buildOrgNumMcsMap(FixedItem fixedItem, Set<Long> orgIds) {
		// Empty input returns an empty map without a query.
		if (orgIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Long modelId = fixedItem.getModelId();
		Long scenarioId = fixedItem.getScenarioId();
		Long yearId = fixedItem.getFyId();
		Long periodId = fixedItem.getPeriodId();
		// orgnumber!currencynum -> currencynum
		Map<String, String> orgNumCurrencyMap = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			String orgNumber = orgNode.getNumber();
			String currency = orgNode.getCurrency();
			// Pairs are the keys, and the values collect the distinct currencies for the query.
			orgNumCurrencyMap.put(orgNumber + "!" + currency, currency);
		}
		// The query takes org ids and currencies as separate sets, so it may return an org in
		// another org's currency. The filter keeps only rows whose org-currency pair was built
		// above: with org A in CNY and org B in USD, a row for A in USD is dropped.
		List<DynamicObject> mcs = mcService.batchQueryMergeDataByOrgIds(modelId, scenarioId, yearId, periodId, orgIds, new HashSet<>(orgNumCurrencyMap.values()));
		// The result is keyed by org number alone and holds only orgs with a matching row.
		return mcs.stream()
				.filter(m -> orgNumCurrencyMap.containsKey(m.getString("orgnumber") + "!" + m.getString("currencynumber")))
				.collect(Collectors.toMap(m -> m.getString("orgnumber"), Function.identity()));
	}


    // 合并数据处理监视-校验情况监视
    public static DynamicObjectCollection buildChCheckEntityTableData(
            EntryType entityType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, Long stageId) {
    	// An empty map gives an empty table. Otherwise fixedItem's entity id must be a key,
    	// because its entry supplies the rows.
    	if(orgChildIdsMap.isEmpty()){
    		return new DynamicObjectCollection();
    	}
        long modelId = fixedItem.getModelId();
        Set<Long> orgIds = orgChildIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // orgId -> baseOrgId
        Map<Long, Long> orgId2BaseMemberIdMap = getOrgId2BaseMemberId(fixedItem.getModelId(),orgIds);
        Set<Long> baseOrgIds = new HashSet<>(orgId2BaseMemberIdMap.values());
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, baseOrgIds);
        // 查询所有的递交状态 baseOrgId ->mcs
        Map<Long, DynamicObject> orgIdMcsMap = buildOrgIdMcsMap(fixedItem, baseOrgIds);
        // With a stage, the merge status rows are replaced by the stage rows from
        // bcm_stagecontrolstatus that point to them. An org whose row has no stage row ends up
        // null and counts as unchecked.
        if(stageId != 0L){
            Map<Long, Long> orgIdMcsIdMap = new HashMap<>(orgIdMcsMap.size());
            orgIdMcsMap.forEach((orgId,dynamicObject) -> {
                if (dynamicObject != null) {
                    orgIdMcsIdMap.put(orgId, dynamicObject.getLong("id"));
                }
            });
            // 查询当前阶段的状态值
            QFilter qFilter = new QFilter("lockstage.id", "=", stageId).and("mergecontrol", "in", new HashSet<>(orgIdMcsIdMap.values()));
            DynamicObjectCollection stageMergeControlCollection = QueryServiceHelper.query("bcm_stagecontrolstatus", "id,mergecontrol,chkstatus", qFilter.toArray());
            // toMap throws IllegalStateException if the stage holds two rows for one merge status
            // id.
            Map<Long, DynamicObject> mcsIdStageMcsMap = stageMergeControlCollection.stream().collect(Collectors.toMap(d -> d.getLong("mergecontrol"), Function.identity()));
            orgIdMcsMap = new HashMap<>(baseOrgIds.size());
            // Every base org gets an entry, null when it had no merge status row or no stage row.
            for(Long orgId : baseOrgIds){
                orgIdMcsMap.put(orgId, mcsIdStageMcsMap.get(orgIdMcsIdMap.get(orgId)));
            }
        }
        // 直接下级
        Set<Long> directChildrenIds = orgChildIdsMap.get(fixedItem.getEntityId());
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // One row per direct child; the orgs counted for it come from that child's own entry.
        for (Long directChildrenId : directChildrenIds) {
            // 直接子级需要计算的子级
            Set<Long> needCalcOrgIds = orgChildIdsMap.get(directChildrenId);
            IDNumberTreeNode directOrgNode =
                    MemberReader.findEntityMemberById(modelId, directChildrenId);
            // chkcount is the number of orgs in the child's entry, and shared members are counted
            // separately even when they share a base org.
            int chkcount = CollectionUtils.isEmpty(needCalcOrgIds) ? 0 : needCalcOrgIds.size();
            int unchk = 0;
            int chkunpass = 0;
            int chkpass = 0;
            if (CollectionUtils.isNotEmpty(needCalcOrgIds)) {
                for (Long needCalcOrgId : needCalcOrgIds) {
                    // 子级对应的共享主体
                    Long baseOrgId = orgId2BaseMemberIdMap.get(needCalcOrgId);
                    DynamicObject mergeControl = orgIdMcsMap.get(baseOrgId);
                    // No row, a null chkstatus or B count as unchecked; C counts as passed and U
                    // as failed. Any other code counts in none of the three, so the three parts
                    // can sum to less than chkcount.
                    if (mergeControl == null) {
                        // 未校验
                        unchk++;
                    } else {
                        String chkStatus = mergeControl.getString("chkstatus");
                        if (chkStatus != null && !"B".equals(chkStatus)) {
                            if ("C".equals(chkStatus)) {
                                // 校验通过
                                chkpass++;
                            } else if ("U".equals(chkStatus)) {
                                // 校验未通过
                                chkunpass++;
                            }
                        } else {
                            unchk++;
                        }
                    }
                }
            }
            // Example: chkcount 8 with 6 passed gives 6/8 = 0.7500 at scale 4.
            BigDecimal chkpassrate =
                    chkcount == 0 ? BigDecimal.ZERO.setScale(4) : BigDecimal.valueOf(chkpass).divide(BigDecimal.valueOf(chkcount), 4, RoundingMode.HALF_UP);
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("chkmemberid", directOrgNode.getId());
            rowObj.set("chknumber", directOrgNode.getNumber());
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgId2BaseMemberIdMap.getOrDefault(directOrgNode.getId(), directOrgNode.getId()));
            rowObj.set("chkname", entityNameRecord == null ? directOrgNode.getName() : entityNameRecord.getName());
            rowObj.set("chkcount", chkcount);
            rowObj.set("unchk", unchk);
            rowObj.set("chkunpass", chkunpass);
            rowObj.set("chkpass", chkpass);
            rowObj.set("chkpassrate", chkpassrate);
            dynamicObjects.add(rowObj);
        }
        // Descending pass rate is required before setRank, which ranks neighbours in list order.
        dynamicObjects
                .sort(Comparator.comparing((DynamicObject o1) -> o1.getBigDecimal("chkpassrate"))
                        .reversed());
        setRank(CHCHECK_ENTITY, dynamicObjects);
        return dynamicObjects;
    }


    // 校验报告情况监视
    public static DynamicObjectCollection buildChkReportEntityTableData(
            EntryType entityType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, Long stageId) {
    	// An empty map gives an empty table. Otherwise fixedItem's entity id must be a key.
    	if(orgChildIdsMap.isEmpty()){
    		return new DynamicObjectCollection();
    	}
        long modelId = fixedItem.getModelId();
        Set<Long> orgIds = orgChildIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // orgId->baseOrgId,baseOrgId->currencyId
        Map<Long, Long> orgId2BaseMemberIdMap = new HashMap<>(orgIds.size());
        Map<Long, Long> orgCurrencyIdMap = new HashMap<>(orgIds.size());
        for(Long orgId : orgIds){
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // Shared members resolve to their base node, as in getOrgId2BaseMemberId, and the
            // currency is stored per base org id.
            Long baseOrgId = orgNode.isShare() ? orgNode.getBaseTreeNode().getId() : orgId;
            orgId2BaseMemberIdMap.put(orgId, baseOrgId);
            orgCurrencyIdMap.put(baseOrgId, MemberReader.findCurrencyMemberByNum(fixedItem.getModelNum(), orgNode.getCurrency()).getId());
        }
        // Check reports are read for base members and their currencies. Only reports in the base
        // org's own currency are grouped below, by org id.
        Set<Long> baseOrgIds = new HashSet<>(orgId2BaseMemberIdMap.values());
        Set<Long> currencyIds = new HashSet<>(orgCurrencyIdMap.values());
        // 查询chkreport
        DynamicObjectCollection chkReportList = queryChkReportList(fixedItem, baseOrgIds, currencyIds, stageId);
        // baseOrgId->chkreports
        Map<Long, List<DynamicObject>> baseOrgIdChkReportMap = chkReportList.stream().filter(chkreport -> orgCurrencyIdMap.get(chkreport.getLong("org")) != null &&
                        orgCurrencyIdMap.get(chkreport.getLong("org")).equals(chkreport.getLong("currency")))
                .collect(Collectors.groupingBy(chkreport -> chkreport.getLong("org")));
        Map<Long, EntityNameRecord> baseOrgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, baseOrgIds);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // 按直接下级汇总、排序数据
        Set<Long> directOrgIds = orgChildIdsMap.get(fixedItem.getEntityId());
        // Rows are the direct children in the parent's entry, and each child's own entry decides
        // whose reports it sums.
        for (Long directOrgId : directOrgIds) {
            IDNumberTreeNode directOrgNode = MemberReader.findEntityMemberById(modelId, directOrgId);
            int unpassNum = 0;
            int unpassNotEffectNum = 0;
            int passNum = 0;
            int forcePassNum = 0;
            // 遍历当前报表
            Set<Long> needCalcOrgIds = orgChildIdsMap.get(directOrgId);
            if (CollectionUtils.isNotEmpty(needCalcOrgIds)) {
                // Several members sharing one base org count that org's reports once per direct
                // child.
                Set<Long> calcedBaseOrgId = new HashSet<>(needCalcOrgIds.size());
                for (Long needCalcOrgId : needCalcOrgIds) {
                    Long baseOrgId = orgId2BaseMemberIdMap.get(needCalcOrgId);
                    if (calcedBaseOrgId.add(baseOrgId)) {
                        List<DynamicObject> chkReports = baseOrgIdChkReportMap.get(baseOrgId);
                        if (CollectionUtils.isNotEmpty(chkReports)) {
                            for (DynamicObject chkReport : chkReports) {
                                int chkresulttype = chkReport.getInt("chkresulttype");
                                // Each check report adds to one of four result types; reports of
                                // any other type are ignored.
                                if (ChkResultTypeEnum.UNPASS.getIndex() == chkresulttype) {
                                    unpassNum++;
                                } else if (ChkResultTypeEnum.UNPASSBUTNOTEFFECT
                                        .getIndex() == (chkresulttype)) {
                                    unpassNotEffectNum++;
                                } else if (ChkResultTypeEnum.PASS.getIndex() == chkresulttype) {
                                    passNum++;
                                } else if (ChkResultTypeEnum.FORCEPASS
                                        .getIndex() == chkresulttype) {
                                    forcePassNum++;
                                }
                            }
                        }
                    }
                }
            }
            // The total counts reports, not orgs. Example: 6 pass, 1 forced pass and 3 fail give
            // 10 and a rate of 6/10 = 0.6000, so forced passes lower the rate.
            int chkreportCount = unpassNum + unpassNotEffectNum + passNum + forcePassNum;
            BigDecimal chkReportpassrate = chkreportCount == 0 ? BigDecimal.ZERO.setScale(4) : BigDecimal.valueOf(passNum).divide(BigDecimal.valueOf(chkreportCount), 4, RoundingMode.HALF_UP);
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("chkreportmemberid", directOrgNode.getId());
            rowObj.set("chkreportnumber", directOrgNode.getNumber());
            EntityNameRecord entityNameRecord = baseOrgEntityNameRecordMap.get(orgId2BaseMemberIdMap.getOrDefault(directOrgNode.getId(), directOrgNode.getId()));
            rowObj.set("chkreportname", entityNameRecord == null ? directOrgNode.getName() : entityNameRecord.getName());
            rowObj.set("chkreportcount", chkreportCount);
            rowObj.set("chkreportunpass", unpassNum);
            rowObj.set("chkreportupnoteffect", unpassNotEffectNum);
            rowObj.set("chkreportpass", passNum);
            rowObj.set("chkreportforcepass", forcePassNum);
            rowObj.set("chkreportpassrate", chkReportpassrate);
            dynamicObjects.add(rowObj);
        }
        // Sorted by pass rate descending before ranking.
        dynamicObjects.sort(Comparator.comparing((DynamicObject o2) -> o2.getBigDecimal("chkreportpassrate")).reversed());
        setRank(CHKREPORT_ENTITY, dynamicObjects);
        return dynamicObjects;
    }


    private static DynamicObjectCollection queryChkReportList(FixedItem fixedItem,
            Set<Long> orgIds, Set<Long> currencyIds, Long stageId) {
        // Reads check reports by org, model, scenario, year and period, with a currency condition
        // only for a non-empty set.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("model", "=", fixedItem.getModelId());
        filter.and("scenario", "=", fixedItem.getScenarioId());
        filter.and("year", "=", fixedItem.getFyId());
        filter.and("period", "=", fixedItem.getPeriodId());
        if (CollectionUtils.isNotEmpty(currencyIds)) {
            filter.and("currency", "in", currencyIds);
        }
        // A non-zero stage limits reports to formulas assigned to that stage; stage 0 reads all
        // stages.
        if( LongUtil.toLong(stageId) != 0 ) {
            filter.and("chkformula.mulstage.fbasedataid.id", "=", stageId);
        }
        // For users whose merge status must be checked, checkAuditPerm adds a constant filter.
        // Rows come back only when the fixed entity's merge flow is submitted, otherwise none do.
        long currUserId = Long.parseLong(RequestContext.get().getUserId());
        boolean checkMGStatus =
                BcmFunPermissionHelper.needCheckMGStatus(currUserId, fixedItem.getModelId());
        if (checkMGStatus) {
            QFilter auditPermFilter = checkAuditPerm(fixedItem);
            filter.and(auditPermFilter);
        }
        // Only reports of enabled check formulas are counted.
        filter.and(new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex()));
        return QueryServiceHelper.query("bcm_chkreport", "id,chkresulttype,org,currency", filter.toArray());
    }



    // 报表编制情况监视
    public static DynamicObjectCollection buildReportEntityTableData(
            EntryType entityType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, Long stageId) {
    	// An empty map gives an empty table. Otherwise fixedItem's entity id must be a key.
    	if(orgChildIdsMap.isEmpty()){
    		return new DynamicObjectCollection();
    	}
        long modelId = fixedItem.getModelId();
        Set<Long> orgIds = orgChildIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // orgId->baseOrgId
        Map<Long, Long> orgId2BaseMemberIdMap = getOrgId2BaseMemberId(modelId,orgIds);
        // baseOrgIds
        Set<Long> baseOrgIds = new HashSet<>(orgId2BaseMemberIdMap.values());
        // 获取所有org的各个需要统计报表的数量 baseOrgId -> reportCount
        Map<Long, ReportEditStatus> orgIdReportEditStatusMap = getOrgIdReportEditStatusMap(fixedItem, baseOrgIds, stageId);
        // 直接下级
        Set<Long> directChildrenIds = orgChildIdsMap.get(fixedItem.getEntityId());
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, baseOrgIds);
        // One row per direct child, summing the template states of the base orgs in its entry.
        for (Long directChildrenId : directChildrenIds) {
            int unweavenCount = 0;
            int weavingCount = 0;
            int commitCount = 0;
            int completeCount = 0;
            int backCount = 0;
            Set<Long> needCalcOrgIds = orgChildIdsMap.get(directChildrenId);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, directChildrenId);
            // Each base org is counted once per direct child, even when several shared members
            // point to it.
            Set<Long> calcedSet = new HashSet<>(needCalcOrgIds.size());
            for (Long needCalcOrgId : needCalcOrgIds) {
                Long baseOrgId = orgId2BaseMemberIdMap.get(needCalcOrgId);
                if (calcedSet.add(baseOrgId)) {
                    ReportEditStatus reportEditStatus = orgIdReportEditStatusMap.get(baseOrgId);
                    if (reportEditStatus != null) {
                        unweavenCount += reportEditStatus.getUnweaveTemplates().size();
                        weavingCount += reportEditStatus.getWeavingTemplates().size();
                        commitCount += reportEditStatus.getCommitTemplates().size();
                        completeCount += reportEditStatus.getCompleteTemplates().size();
                        backCount += reportEditStatus.getBackTemplates().size();
                    }
                }
            }
            // Example: 2 unweaven, 1 weaving, 4 committed, 2 complete and 1 sent back give 10
            // templates and a commit rate of 0.4000. Completed templates do not raise the rate.
            int reportCount = unweavenCount + weavingCount + commitCount + completeCount + backCount;
            BigDecimal reportCommitRate =
                    reportCount == 0 ? BigDecimal.ZERO.setScale(4) : BigDecimal.valueOf(commitCount).divide(BigDecimal.valueOf(reportCount), 4, RoundingMode.HALF_UP);
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("reportmemberid", orgNode.getId());
            rowObj.set("reportnumber", orgNode.getNumber());
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgId2BaseMemberIdMap.getOrDefault(orgNode.getId(), orgNode.getId()));
            rowObj.set("reportname", entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName());
            rowObj.set("reportcount", reportCount);
            rowObj.set("reportunweaven", unweavenCount);
            rowObj.set("reportweaving", weavingCount);
            rowObj.set("reportcommit", commitCount);
            rowObj.set("reportcomplete", completeCount);
            rowObj.set("reportback", backCount);
            rowObj.set("reportcommitrate", reportCommitRate);
            dynamicObjects.add(rowObj);
        }
        dynamicObjects
                .sort(Comparator.comparing((DynamicObject o) -> o.getBigDecimal("reportcommitrate"))
                        .reversed());
        setRank(REPORT_ENTITY, dynamicObjects);
        return dynamicObjects;
    }

    // 已递交组织的流程递交数据
    public static DynamicObjectCollection buildOrgFlowCommitData(
            EntityType entityType, FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
    	// Empty input gives an empty table without queries.
    	if(orgIds.isEmpty()){
    		return new DynamicObjectCollection();
    	}
		// orgnumber -> mcs 
		Map<String, DynamicObject> orgNumMcsMap = buildOrgNumMcsMap(fixedItem, orgIds);
        // orgnumber -> bizId
        Map<String, Long> orgNumBizIdMap = new HashMap<>(orgIds.size());
        // Only orgs with a matching status row appear here. An empty biz id set ends the method
        // with an empty table.
        orgNumMcsMap.forEach((orgNum,mcsData)
                -> orgNumBizIdMap.put(orgNum, mcsData == null ? 0L : mcsData.getLong("id")));
        Set<Long> bizIdSet = new HashSet<>(orgNumBizIdMap.values());
        // An empty set means no org in the list has a merge status row.
        if(CollectionUtils.isEmpty(bizIdSet)) {
        	return new DynamicObjectCollection();
        }
        DynamicObjectCollection flowtaskList = queryFlowTaskList(bizIdSet, stageId);
        Map<Long, List<DynamicObject>> bizIdToFlowTasksMap = flowtaskList.stream().collect(Collectors.groupingBy(d -> d.getLong("bizid")));
        Map<Long, DynamicObject> curFlowTaskMap = new HashMap<>(bizIdSet.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : bizIdToFlowTasksMap.entrySet()) {
            Long bizId = entry.getKey();
            List<DynamicObject> taskFlowList = entry.getValue();
            // Picks the latest task per biz id by finishtime string, as in buildOrgCurFlowStatus.
            taskFlowList.stream().max(Comparator.comparing(t -> t.getString("finishtime"))).ifPresent(maxFinishtimeObj -> {
                curFlowTaskMap.put(bizId, maxFinishtimeObj);
            });
        }
        // 获取当前递交流程为提交的org数据
        Map<Long, String> orgIdNumberMap = orgIds.stream()
                .map(orgId -> MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId))
                .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
        // 仅保留递交的
        Map<Long, DynamicObject> commitOrgCurFlowTaskMap = new HashMap<>(orgIdNumberMap.size());
        orgIdNumberMap.forEach((orgId, orgNum) -> {
            DynamicObject curFlowTask = curFlowTaskMap.get(orgNumBizIdMap.get(orgNum));
            // Only orgs whose latest action is C get a row, and that task supplies the commit time
            // and committer.
            if(curFlowTask != null && "C".equals(curFlowTask.getString("action"))){
                commitOrgCurFlowTaskMap.put(orgId, curFlowTask);
            }
        });
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, orgIds);
        // 组装数据
        for(Map.Entry<Long,DynamicObject> commitOrgCurFlowTaskEntry : commitOrgCurFlowTaskMap.entrySet()){
            Long orgId = commitOrgCurFlowTaskEntry.getKey();
            DynamicObject commitOrgCurFlowTask = commitOrgCurFlowTaskEntry.getValue();
            // fcreturnnum counts every H task of the org's biz id in this stage, including returns
            // before the final commit; an org returned twice and then committed shows 2.
            List<DynamicObject> dynamicObjects = bizIdToFlowTasksMap.get(orgNumBizIdMap.get(orgIdNumberMap.get(orgId)));
            // 统计驳回数值
            int returnNum = dynamicObjects.stream().filter(dynamicObject -> "H".equals(dynamicObject.getString("action"))).mapToInt(d -> 1).sum();
            // 组装数据
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("fcentitynumber", orgNode.getNumber());
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgNode.getId());
            rowObj.set("fcentityname", entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName());
            rowObj.set("fccommittime", commitOrgCurFlowTask.getDate("finishtime"));
            rowObj.set("fccommiter", commitOrgCurFlowTask.getString("actor.name"));
            rowObj.set("fcreturnnum", returnNum);
            dynamicObjectCollection.add(rowObj);
        }
        return dynamicObjectCollection;
    }

    public static DynamicObjectCollection buildReportFlowCommitData(
            EntryType entityType, FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        // Empty input gives an empty table without queries.
        if(orgIds.isEmpty()){
            return new DynamicObjectCollection();
        }
        Map<Long, ReportEditStatus> orgIdReportEditStatusMap = getOrgIdReportEditStatusMap(fixedItem, orgIds, stageId);
        // 只有递交没有其它
        Map<Long, List<Long>> orgIdReportIdsMap = new HashMap<>(orgIds.size());
        for(Long orgId : orgIds){
            ReportEditStatus reportEditStatus = orgIdReportEditStatusMap.get(orgId);
            // An org qualifies only when it has committed templates and none unweaven, weaving,
            // complete, sent back or in backapply.
            if(reportEditStatus != null
                    && CollectionUtils.isNotEmpty(reportEditStatus.getCommitTemplates())
                    && CollectionUtils.isEmpty(reportEditStatus.getUnweaveTemplates())
                    && CollectionUtils.isEmpty(reportEditStatus.getWeavingTemplates())
                    && CollectionUtils.isEmpty(reportEditStatus.getCompleteTemplates())
                    && CollectionUtils.isEmpty(reportEditStatus.getBackTemplates())
                    && CollectionUtils.isEmpty(reportEditStatus.getBackapplyTemplates())){
                orgIdReportIdsMap.put(orgId, reportEditStatus.getCommitTemplates());
            }
        }
        // 查询所有的report，查询已经递交的report
        Set<Long> templateIds = orgIdReportIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 查询 reports
        if(templateIds.isEmpty()) {
        	return new DynamicObjectCollection();
        }
        // No currency condition is applied. Template ids are pooled from all qualifying orgs, and
        // only reports in COMMIT status are grouped by entity.
        DynamicObjectCollection reportList = queryReportList(fixedItem, orgIds, null, templateIds);
        Map<Long, List<DynamicObject>> orgIdReportListMap = reportList.stream()
                .filter(report -> ReportStatusEnum.COMMIT.status().equals(report.getString("reportstatus")))
                .collect(Collectors.groupingBy(report -> report.getLong("entity")));
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = getOrgEntityNameRecordMap(fixedItem, orgIds);
        // 遍历数据
        for(Map.Entry<Long, List<Long>> orgIdReportIdsEntry : orgIdReportIdsMap.entrySet()){
            Long orgId = orgIdReportIdsEntry.getKey();
            List<DynamicObject> reports = orgIdReportListMap.get(orgId);
            if(CollectionUtils.isNotEmpty(reports)){
                // Reports without completetime are dropped and the rest are sorted newest first.
                // An org whose reports all lack a completion time gets no row.
                List<DynamicObject> sortedReports = reports.stream().filter(report -> report.getDate("completetime") != null).sorted((report1, report2) -> {
                    Date completionTime1 = report1.getDate("completetime");
                    Date completionTime2 = report2.getDate("completetime");
                    return completionTime2.compareTo(completionTime1);
                }).collect(Collectors.toList());
                if(sortedReports.isEmpty()){
                    continue;
                }
                // The newest report alone supplies the row's time, committer and sendbacktimes, so
                // the return count is that of one report.
                DynamicObject report = sortedReports.get(0);
                // 组装数据
                DynamicObject rowObj = new DynamicObject(entityType);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
                rowObj.set("fcmemberid", orgId);
                rowObj.set("fcentitynumber", orgNode.getNumber());
                EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgNode.getId());
                rowObj.set("fcentityname", entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName());
                rowObj.set("fccommittime", report.getDate("completetime"));
                rowObj.set("fccommiter", report.get("commitor.name"));
                rowObj.set("fcreturnnum", report.get("sendbacktimes"));
                dynamicObjectCollection.add(rowObj);
            }
        }
        return dynamicObjectCollection;
    }

    // 查询阶段模板
    private static DynamicObjectCollection queryStageTemplates(Long modelId, Long stageId){
        // Reads the distribution stage rows of one stage and model, each carrying a template id.
        QFilter stageFilter = new QFilter("stage", "=", stageId);
        stageFilter.and("model", "=", modelId);
        return  QueryServiceHelper.query("bcm_distributionstage", "id,template.id", stageFilter.toArray());
    }

    /**
     * Returns the distinct template ids of the stage, or an empty set when it has none.
     */
    private static Set<Long> getStageTemplateIds(Long modelId, Long stageId){
        DynamicObjectCollection stageTemplates = queryStageTemplates(modelId, stageId);
        if (CollectionUtils.isNotEmpty(stageTemplates)) {
            return stageTemplates.stream()
                    .map(d -> d.getLong("template.id"))
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }


    // baseorgId -> entityName
    public static Map<Long, EntityNameRecord> getOrgEntityNameRecordMap(FixedItem fixedItem, Collection<Long> orgIds) {
        // Name records are keyed by the ids passed in and cached under the thread id, model
        // number, year, period and the sorted ids. TreeSet makes the key independent of input
        // order, e.g. {3, 1, 2} becomes [1, 2, 3]. The scenario is not part of the key.
        long periodId = fixedItem.getPeriodId();
        String modelNum = fixedItem.getModelNum();
        long yearId = fixedItem.getFyId();
        return CacheGenFactory.getTemporaryCache().getOrLoad(getProcessId() + modelNum + yearId + periodId + new TreeSet<>(orgIds),
                () -> MemberReader.getEntNameRecs(modelNum, orgIds, yearId, periodId));
    }

    /**
     * orgId -> baseOrgId
     */
    private static Map<Long, Long> getOrgId2BaseMemberId(Long modelId, Set<Long> orgIds){
        // Shared members map to their base node id, and all others map to themselves. Empty input
        // gives an empty map.
        if(CollectionUtils.isEmpty(orgIds)){
            return Collections.emptyMap();
        }
        // orgId -> baseOrgId
        return orgIds.stream().collect(Collectors.toMap(orgId -> orgId, orgId -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode.isShare()) {
                return orgNode.getBaseTreeNode().getId();
            }
            return orgId;
        }));
    }

    private static Map<Long, ReportEditStatus> getOrgIdReportEditStatusMap(FixedItem fixedItem, Set<Long> orgIds , Long stageId){
        // Empty input returns an empty map. Results are cached under the thread id, model,
        // scenario, year, period, stage and the sorted org ids.
        if(CollectionUtils.isEmpty(orgIds)){
            return Collections.emptyMap();
        }
        return CacheGenFactory.getTemporaryCache().getOrLoad(getProcessId() + "getOrgIdReportEditStatusMap" + fixedItem.getModelId() + fixedItem.getScenarioId() + fixedItem.getFyId() + fixedItem.getPeriodId() + stageId + new TreeSet<>(orgIds),
                () -> {
                    // Status is requested in the model's EC currency member.
                    RightVersionTemplateParams params = new RightVersionTemplateParams(fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(),  MemberReader.findCurrencyMemberByNum(fixedItem.getModelNum(), CurrencyEnum.EC.number).getId(), true);
                    params.setOrgIds(orgIds);
                    // With a non-zero stage only that stage's templates are used, in the version
                    // valid for the year and period. A stage without templates yields an empty
                    // map, and that empty map is cached too.
                    if (null != stageId && stageId != 0L) {
                        Set<Long> stageTemplateIds = getStageTemplateIds(fixedItem.getModelId(), stageId);
                        if (CollectionUtils.isEmpty(stageTemplateIds)) {
                            return Collections.emptyMap();
                        }
                        params.setTemplateIds(new HashSet<>(TemplateUtils.getRightTplIdByVersioned(fixedItem.getModelId(), fixedItem.getFyId(), fixedItem.getPeriodId(), stageTemplateIds).values()));
                    }
                    return TemplateUtil.getCommitReportCount(params);
                });
    }


    /**
     * Returns a per-thread prefix: the first call stores a new global id in ThreadCache, and later
     * calls on that thread return it. Every temporary-cache key built here starts with it.
     */
    public static String getProcessId() {
        Object processId = ThreadCache.get("cache_node_prefix");
        if (processId == null) {
            processId = GlobalIdUtil.genStringId();
            ThreadCache.put("cache_node_prefix", processId);
        }
        return processId.toString();
    }


    // 合并流程已提交时返回恒真过滤条件，否则返回恒假过滤条件
    private static QFilter checkAuditPerm(FixedItem fixedItem) {
        // Status is read for the fixed item's entity, which is the parent of the table, not for
        // each org in the query.
        McStatus mcStatus =
                McStatus.getMcStatus(fixedItem.getModelId(), fixedItem.getEntityId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        if (mcStatus.getFlow().isSubmit()) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("1", "=", 0);
    }


    /**
     * Gives dense ranks to an already sorted collection by comparing each row's rate field, as a
     * string, with the previous row's. Rates 0.8000, 0.8000, 0.5000 get ranks 1, 1, 2. Unknown
     * keys or an empty collection do nothing.
     */
    public static void setRank(String entity, DynamicObjectCollection dynamicObjects) {
        Pair<String, String> rankingFieldPair = getRankingFieldPair(entity);
        if (CollectionUtils.isEmpty(dynamicObjects) || rankingFieldPair == null) {
            return;
        }
        String lastRate = null;
        int rankNum = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String rateFieldName = rankingFieldPair.p2;
            String rate = dynamicObject.getString(rateFieldName);
            // A new value advances the rank, while an equal or null value repeats the previous
            // one, so a null rate on the first row gets 0.
            if (rate != null && !rate.equals(lastRate)) {
                lastRate = rate;
                String p1 = rankingFieldPair.p1;
                dynamicObject.set(p1, ++rankNum);
            } else {
                dynamicObject.set(rankingFieldPair.p1, rankNum);
            }
        }
    }

    // Pair<排名字段名, 排序字段数据>
    public static Pair<String,String> getRankingFieldPair(String entity) {
        // p1 is the field that receives the rank and p2 the field compared; keys without a mapping
        // give null.
        switch (entity) {
            case COMMIT_ENTITY:
                return new Pair<>("ecranking", "commitrate");
            case CHCHECK_ENTITY:
                return new Pair<>("chkranking", "chkpassrate");
            case REPORT_ENTITY:
                return new Pair<>("reportranking", "reportcommitrate");
            case FLOWCOMMIT_ENTITY:
                return new Pair<>("fcranking", "fcreturnnum");
            case CHKREPORT_ENTITY:
                return new Pair<>("chkreportranking", "chkreportpassrate");
            case RETURN_ENTITY:
                return new Pair<>("returnranking", "returnnum");
            case UNWEAVE_ENTITY:
                return new Pair<>("unweaveranking", "unweavenum");
            default:
                return null;
        }
    }


}
