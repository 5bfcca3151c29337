/*
 * Builds display trees from query rows and cached members. It covers organization trees,
 * business-rule catalog trees, dimension member trees, and report template trees grouped under
 * catalogs or cycle tables. Flat rows are first grouped by parent id in maps or multimaps, then
 * linked into node objects either by recursion or with an explicit stack. Labels are composed by
 * formatDisplayName and getStorage, and are often suffixed with child counts or committed/total
 * counts. Template trees are built from catalog and template rows, then marked with
 * checkInvalidNode, then copied without invalid nodes by invalidTempTreeNode. All methods are
 * static; the only shared state they read is thread caches for organization names and plugin
 * labels.
 */
package kd.fi.bcm.business.tree;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extplugin.ExtPluginHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.tree.bizrule.BizRuleCatalogTreeNode;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.sdk.epm.cm.model.report.ReportLeftTreeParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据模型树，组织树
 */
public class TreeBuilder {
    /**
     * Used only to record a failure of the extension plugin call in getFormatName.
     */
    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(TreeBuilder.class);
    /**
     * Field and module names shared by the builders; FI_BCM_BUSINESS is the resource module passed
     * to ResManager.loadKDString for localized labels.
     */
    private static final String NUMBER = "number";
    private static final String SEQ = "sequence";
    private static final String PARENT = "parent";
    private static final String STORAGE_TYPE = "storagetype";
    private static final String IS_LEAF = "isleaf";
    private static final String FI_BCM_BUSINESS = "fi-bcm-business";
    /**
     * Account attributes copied onto a DimensionTreeNode by buildDimensionTreeNode when an Account
     * tree is built for sync; a null value is skipped rather than copied.
     */
    private static List<String> properties = Arrays.asList(new String[]{"accounttype", "exchange", "drcrdirect", "aggoprt"});
    /**
     * 组织树.
     * 
     * @param rootNodeList 组织节点
     * @param root 未使用
     * @param showType 展示方式 1:显示默认的名称 2:显示名称 + 币别名称 3:显示编码 + 名称 4:显示编码 + 名称 + 币别名称
     * @return root
     */
    public static OrgTreeNode getOrgTree(DynamicObjectCollection rootNodeList, OrgTreeNode root, String showType) {
        // Gives the same result as getOrgCslTree, since both delegate to getOrgTreeRoot, which
        // returns null when no row has parent id "0".
        return getOrgTreeRoot(rootNodeList, showType);
    }

    /**
     * 业务规则目录树.
     * 
     * @param ruleLCollection 目录节点
     * @param root 未使用
     * @param showType 展示方式
     * @return root
     */
    public static BizRuleCatalogTreeNode getBizRuleCatalogTree(DynamicObjectCollection ruleLCollection,
            BizRuleCatalogTreeNode root, String showType) {
        // 数据模型树信息,按父子级分开
        Map<Long, List<DynamicObject>> nodeMap = new HashMap<>(16);
        // Groups rows by their numeric parent id so each node's children come from one map lookup;
        // row order within a group is kept and becomes child order.
        for (DynamicObject ruleObj : ruleLCollection) {

            long parentId = ruleObj.getLong("parent");
            // getOrDefault hands back the existing list when present, so the put only adds an
            // entry the first time a parent id is seen.
            List<DynamicObject> list = nodeMap.getOrDefault(parentId, new ArrayList<>(10));
            list.add(ruleObj);
            nodeMap.put(parentId, list);
        }
        // 数据收集完毕，从parent为0的节点开始创建节点树
        DynamicObject rootNode = null;
        // The root is the first row whose parent is 0; with no such row the method returns null.
        if (nodeMap.get(0l) != null) {
            rootNode = nodeMap.get(0l).get(0);
        }
        if (rootNode == null) {
            return null;
        }
        return createBizRuleCatalogNode(rootNode, null, nodeMap, showType);
    }
    /**
     * 内部递归方法，创建树结构
     * @param nodeDynaObj
     * @param parentNode
     * @param nodeMap
     * @param showType
     * @return
     */
    private static BizRuleCatalogTreeNode createBizRuleCatalogNode(DynamicObject nodeDynaObj,
            BizRuleCatalogTreeNode parentNode,
            Map<Long, List<DynamicObject>> nodeMap, String showType) {
            // Builds one node, links it both ways to its parent, then recurses into the rows
            // grouped under its id, so the call depth equals the depth of the catalog tree.
            long id = nodeDynaObj.getLong("id");
            String name = nodeDynaObj.getString("name");
            String number = nodeDynaObj.getString("number");
            BizRuleCatalogTreeNode currentNode = new BizRuleCatalogTreeNode(String.valueOf(id), name);
            currentNode.setData(number);
            // Every catalog node is created expanded.
            currentNode.SetIsOpened(true);
            // The top call passes a null parent, so the root is the one node left without a parent
            // link.
            if (parentNode != null) {
                currentNode.setParent(parentNode);
                parentNode.addChild(currentNode);
            }
            List<DynamicObject> childrenList = nodeMap.get(id);
            if (childrenList != null && !childrenList.isEmpty()) {
                for (DynamicObject childObj : childrenList) {
                    createBizRuleCatalogNode(childObj, currentNode, nodeMap, showType);
                }
            }
        return currentNode;
    }

       /**
     * 合并组织树.
     * 
     * @param rootNodeList 组织节点
     * @param showType 展示方式 1:显示默认的名称 2:显示名称 + 币别名称 3:显示编码 + 名称 4:显示编码 + 名称 + 币别名称
     * @return root
     */
    public static OrgTreeNode getOrgCslTree(DynamicObjectCollection rootNodeList, String showType) {
        return getOrgTreeRoot(rootNodeList, showType);
    }
    
    /**
     * Groups rows by the string form of parent_id, takes the first row under "0" as root, looks up
     * the model number by the root id, then builds all descendants with createNode. Example: rows
     * A (parent 0), B and C (parent A) give root A with two children and a "(2)" suffix on A.
     */
    private static OrgTreeNode getOrgTreeRoot(DynamicObjectCollection rootNodeList, String showType) {
        
        //数据模型树信息,按父子级分开
        Map<String, List<DynamicObject>> nodeMap = new HashMap<>(16);
        for (DynamicObject node : rootNodeList) {
            // parent_id is read as a string, so the root key is the text "0" and child lookups in
            // createNode compare string ids.
            String parentId = node.getString(PARENT + "_id");
            List<DynamicObject> list = nodeMap.get(parentId);
            if(list == null){
                list = new ArrayList<DynamicObject>(10);
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }

        //数据收集完毕，从parent为0的节点开始创建节点树
        DynamicObject rootNode = null;
        if(nodeMap.get("0") != null){
            rootNode = nodeMap.get("0").get(0);
        }
        if(rootNode == null){
            return null;
        }
        
        // The model number is needed for the Currency member lookups below; when the root id is
        // not found in bcm_entitymembertree it is passed on as an empty string.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model.number", new QFilter("id", "=", rootNode.getLong("id")).toArray());
        String modelNum = dynamicObject == null? "" : dynamicObject.getString("model.number");
        String id = rootNode.getString("id");
        String name = rootNode.getString("name");
        String number = rootNode.getString(NUMBER);
        String storageType = rootNode.getString(STORAGE_TYPE);
        // Currency text comes from the Currency dimension member with the row's currency number;
        // if no member is found the row's own currency.name is shown instead.
        String currencyName = findOrgCurrencyName(modelNum, rootNode.getString("currency.number"), rootNode.getString("currency.name"));
        String formatName = formatDisplayName(showType, name, number,currencyName);
        OrgTreeNode rootTreeNode = new OrgTreeNode(id, formatName, number, storageType,
            formatName);
            rootTreeNode.SetIsOpened(true);
            // The root is the first node pushed inside createNode, so it also receives a
            // child-count suffix.
            createNode(modelNum, rootTreeNode, nodeMap, showType);
        return rootTreeNode;
    }

    /**
     * 
     * 查找组织的币别名称
     *
     */
    private static String findOrgCurrencyName(String modelNum, String currencyNum, String defaultCurrencyName) {
        IDNumberTreeNode member = BcmThreadCache.findMemberByNum(modelNum, "Currency", currencyNum);
        if(member != IDNumberTreeNode.NotFoundTreeNode) {
            return member.getName();
        }
        return defaultCurrencyName;
    }
    /**
     *
     * 从父节点开始逐层创建组织子节点，并在名称后追加子节点数
     *
     * @param modelNum 模型编码
     * @param parentNode 父节点
     * @param nodeMap 父节点id到子节点的映射
     * @param showType 展示方式
     */
    private static void createNode(String modelNum, OrgTreeNode parentNode, Map<String, List<DynamicObject>> nodeMap, String showType) {
        // Iterative depth-first build with an explicit stack instead of recursion, so deep
        // organization hierarchies do not grow the Java call stack.
        Deque<OrgTreeNode> stack = new ArrayDeque<>();
        stack.push(parentNode);
        while(!stack.isEmpty()){
            OrgTreeNode parent = stack.pop();
            // Children are found by the parent's string id, matching the parent_id keys built in
            // getOrgTreeRoot; a parent with no entry gets no children but is still renamed.
            List<DynamicObject> childrenList = nodeMap.get(parent.getId());
            if (childrenList != null) {
                for (DynamicObject child : childrenList) {
                    String childId = child.getString("id");
                    String childName = child.getString("name");
                    String childNumber = child.getString(NUMBER);
                    String childStorageType = child.getString(STORAGE_TYPE);
                    String childCurrencyName = findOrgCurrencyName(modelNum, child.getString("currency.number"), child.getString("currency.name"));
                    String childFormatName = formatDisplayName(showType,childName,childNumber,childCurrencyName);
                    OrgTreeNode childNode = new OrgTreeNode(childId, childFormatName, childNumber, childStorageType, childFormatName);
                    childNode.SetIsOpened(true);
                    childNode.setParent(parent);
                    parent.addChild(childNode);
                    // Only nodes that have children of their own are pushed; leaf nodes are never
                    // popped and so keep their name without a count suffix.
                    if(nodeMap.containsKey(childId)) {
                        stack.push(childNode);
                    }
                }
            }
            // Runs after every child of this parent has been attached, so getChildSize() is the
            // final count; a node with 3 children gets "(3)" appended.
            parent.setName(parent.getFinalname() + "(" + parent.getChildSize() + ")");
        }
    }

    /**
     *
     * 展示方式显示不同的文本
     *
     * @param showType 展示方式
     * @param name 名称
     * @param number 编码
     * @return
     */
    public static String formatDisplayName(String showType, String name, String number, String currencyName) {
        // Falls back to the plain name for any showType other than 2, 3 and 4, including "1"; a
        // null or empty showType is treated as "4".
        String formatName = name;
        showType = StringUtils.isEmpty(showType) ? "4" : showType;
        switch (showType) {
            case "2":
                // Example: name "Head" and currency "CNY" give "Head CNY"; with an empty currency
                // just "Head".
                formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
                break;
            case "3":
                formatName = number + " " + name;
                break;
            case "4":
                // Example: number "01", name "Head", currency "CNY" give "01 Head CNY"; an empty
                // currency drops the trailing part.
                formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName : number + " " + name;
                break;
            default:
                break;
        }
        return formatName;
    }

    /**
     *
     * 展示方式显示不同的文本
     *
     * @param showType 展示方式
     * @param name 名称
     * @param number 编码
     * @param singleName 简称
     * @return
     */
    public static String formatDisplayName(String showType, String name, String number, String currencyName,String singleName) {
        // Same rules as the four-argument overload for types 2 to 4. It adds two modes that use
        // the short name: 5 shows number and short name, 6 shows the number followed by whichever
        // of short name and currency are non-empty.
        String formatName = name;
        showType = StringUtils.isEmpty(showType) ? "4" : showType;
        switch (showType) {
            case "2":
                formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
                break;
            case "3":
                formatName = number + " " + name;
                break;
            case "4":
                formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName : number + " " + name;
                break;
            case "5":
                formatName = number + " " + singleName;
                break;
            case "6":
                // Example for type 6: number "01", short name "HQ", currency "CNY" give "01 HQ
                // CNY"; with neither short name nor currency the result is just "01".
                if (StringUtils.isNotEmpty(currencyName) && StringUtils.isNotEmpty(singleName)){
                    formatName = number + " " + singleName + " " + currencyName;
                } else if (StringUtils.isNotEmpty(currencyName)) {
                    formatName = number + " " + currencyName;
                } else if (StringUtils.isNotEmpty(singleName)) {
                    formatName = number +  " " + singleName;
                } else {
                    formatName = number;
                }
                break;
            default:
                break;
        }
        return formatName;
    }
    /**
     *
     * parent TemplateTree root 增加子节点 如果root没有子节点，则默认没有数据展示
     *
     * @param templatecatalogList 模板目录
     * @param root 父节点
     * @param templateColls 模板详情
     * @param showType 展示方式
     * @return root
     */
    @Deprecated
    public static TemplateTreeNode getTemplateTree(DynamicObjectCollection templatecatalogList, TemplateTreeNode root, DynamicObjectCollection templateColls,
                                                                    String showType) {
        // Builds catalogs plus the supplied template rows, without the invalid-node pruning done
        // by getTemplateTreeNew.
        return getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
    }

    public static TemplateTreeNode getCycleTablesTree(DynamicObjectCollection templatecatalogList, TemplateTreeNode root, ITemplateQuery query,
                                            String showType, ITemplateCollectionFilter tmplFilter,Long modelId, Set<Long> orgIds,QFilter qFilter,
                                                      Set<Long> rTempIds,boolean isEcCurrency,Map<Long, Pair<Long, String>> org_curr,QFilter currencyfilter,boolean isFromReportQuery) {
        // Templates are loaded and filtered once, then indexed by id so each cycle-table node can
        // look up its templates directly.
        DynamicObjectCollection templateColls = getTempTreeDynamicObjects(query, tmplFilter);
        	Map<Long, DynamicObject> templateMaps = new HashMap<>(templateColls.size());
        	templateColls.forEach(tp-> templateMaps.put(tp.getLong("id"), tp));
        // Maps each cycle table id to the ids of the templates configured for it in this model.
        Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, null);
        	Map<Long, Set<Long>> orgCtTemplateMap = new HashMap<>(16);
        // A null showType defaults to "2", which gives number-plus-name labels for cycle-table and
        // template nodes.
        showType = showType == null ? "2" : showType;
        	// getCommitTemplate returns committed/total counts per cycle table and also fills
        	// orgCtTemplateMap with the templates found in completed or committed cycle-table
        	// reports; both results must exist before the tree is built.
        	Map<Long, Pair<Integer, Integer>> commitTemplate = getCommitTemplate(orgIds, qFilter, cycleTablesDetail, orgCtTemplateMap,
				rTempIds, isEcCurrency, org_curr,currencyfilter,isFromReportQuery);

       root = getCycleTablesTreeRoot(false, templatecatalogList, root, templateMaps, showType, cycleTablesDetail,commitTemplate,orgCtTemplateMap, orgIds);
        // Marking happens after the whole tree exists, because a catalog's validity depends on its
        // descendants.
        checkInvalidNode(root);
        // invalidTempTreeNode returns a new tree, so the marked tree built above is not returned
        // to the caller.
        return invalidTempTreeNode(root);
    }

    /**
     * Returns, per cycle table id, a Pair of committed report rows and template count. An empty
     * map is returned when there are no cycle tables, org_curr is empty or there is no currency
     * filter, and callers then show no counts.
     */
    public static Map<Long, Pair<Integer, Integer>> getCommitTemplate(Set<Long> orgIds, QFilter qFilter,
                                                                      Map<Long, Set<Long>> cycleTablesDetail, Map<Long, Set<Long>> orgCtTemplateMap,
                                                                      Set<Long> rTempIds, boolean isEcCurrency, Map<Long, Pair<Long, String>> org_curr,QFilter currencyfilter,boolean isFromReportQuery) {
        Map<Long, Pair<Integer, Integer>> map = new HashMap<>(16);
        Set<Long> templateSet = new HashSet<>(16);
        if (cycleTablesDetail == null || cycleTablesDetail.isEmpty() || org_curr.isEmpty() || currencyfilter == null) {
			return map;
		}

		// Collects all cycle table ids and the union of their templates for the queries below.
		Set<Long> ctSet = new HashSet<>(cycleTablesDetail.size());
        for (Map.Entry<Long, Set<Long>> entry : cycleTablesDetail.entrySet()) {
			ctSet.add(entry.getKey());
			templateSet.addAll(entry.getValue());
		}
		// Outside the report query page, rTempIds is narrowed in place to templates whose usage is
		// FORWEAVE; the caller's set is changed, and the narrowed set drives the later filters.
		if (!isFromReportQuery) {
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[] {
					new QFilter("id", "in", rTempIds), new QFilter("usage", "=", TemplateUsageEnum.FORWEAVE.getValue())});
			rTempIds.clear();
			dynamicObjects.forEach(dyo -> rTempIds.add(dyo.getLong("id")));
		}
		// Only templates the caller allows are queried for report status further down.
		templateSet = templateSet.stream().filter(templateId -> rTempIds.contains(templateId)).collect(Collectors.toSet());
		QFilter orgFilter = new QFilter("entity", "in", orgIds);
		QFilter ctFilter = new QFilter("cycletable", "in", ctSet);
        // Cycle-table reports count only when their status is completed or committed.
        QFilter statusFilter = new QFilter("cycletabstatus", "in", Arrays.asList(ReportStatusEnum.COMPLETE.status(),ReportStatusEnum.COMMIT.status()));
		DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport",
				"id,currency.id," + "entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template", new QFilter[] { qFilter, orgFilter, ctFilter, statusFilter, currencyfilter});
        Map<Pair<Object,Object>, Set<Long>> orgCtMap = new HashMap<>(cycleTablesDetail.size());
		if (objects != null) {
			for (DynamicObject object : objects) {
				long orgId = object.getLong("entity.id");
				// With isEcCurrency set, a report counts only when its currency id equals p1 of
				// the organization's entry in org_curr; without it every currency passes.
				boolean isTrueCurr = !isEcCurrency || isEcCurrency && org_curr.get(orgId) != null && org_curr.get(orgId).p1 == object.getLong("currency.id");
				if (!isTrueCurr)
					continue;
                DynamicObjectCollection objectCollection = object.getDynamicObjectCollection("report_entry");
                if (objectCollection == null || objectCollection.isEmpty()) {
					continue;
				}
				// Template ids listed in this report's entry rows; they become both the templates
				// shown under the cycle table and the denominator.
				Set<Long> templateList = new HashSet<>(objectCollection.size());
                objectCollection.forEach(dynamicObject -> templateList.add(dynamicObject.getLong("template.id")));

				long ctId = object.getLong("cycletable.id");
                // Templates are accumulated across all organizations for the same cycle table, so
                // the tree shows their union.
                if (!orgCtTemplateMap.containsKey(ctId)) {
					orgCtTemplateMap.put(ctId, new HashSet<>(16));
				}
				orgCtTemplateMap.get(ctId).addAll(templateList);
                // Remembers which templates each organization's report for this cycle table
                // contains; the counting loop below uses it to restrict the numerator.
                orgCtMap.put(Pair.onePair(orgId, ctId), templateList);
                // The denominator is reset to this report's template count, so when several
                // reports exist for one cycle table the last one processed sets it; the numerator
                // starts at 0.
                map.put(ctId, Pair.onePair(0, templateList.size()));

			}

        }


        // Cycle tables with no matching report get a denominator equal to their configured
        // templates that the caller allows; e.g. templates {1,2,3} with rTempIds {1,2} give (0,2).
        cycleTablesDetail.entrySet().forEach(entry -> {

            Set<Long> templates = entry.getValue().stream().
                    filter(id -> rTempIds.contains(id)).
                    collect(Collectors.toSet());


            // After this loop every cycle table key has an entry, which the counting loop relies
            // on when it reads twoPair.
            if(!map.containsKey(entry.getKey())){
                map.put(entry.getKey(), Pair.onePair(0, templates.size()));
            }
        });

        // Only committed report rows count toward the numerator.
        QFilter tempFilter = new QFilter("template", "in", templateSet);
        QFilter tempStatusFilter = new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_reportentity", "id,entity,template,reportstatus,currency",
				new QFilter[] { qFilter, orgFilter, tempFilter, currencyfilter ,tempStatusFilter});

		// For every cycle table, each committed report row that passes the currency check can add
		// 1 to that table's numerator, so rows from several organizations add up.
		cycleTablesDetail.entrySet().forEach(entry1 -> {
			if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
				Consumer<DynamicObject> predicate = dynamicObject -> {
					long orgId = dynamicObject.getLong("entity");
					boolean isTrueCu = !isEcCurrency || isEcCurrency && org_curr.get(orgId) != null
							&& dynamicObject.getLong("currency") == org_curr.get(orgId).p1;
					if (isTrueCu) {
                        Pair<Long, Long> pair = Pair.onePair(orgId, entry1.getKey());
                        Pair<Integer, Integer> twoPair = map.get(entry1.getKey());
                        // If the organization has a cycle-table report for this table, only
                        // templates in that report count; otherwise any template configured for
                        // the table counts. Example: a report for org 7 listing {1,2} and
                        // committed rows for templates 1 and 3 add 1, since 3 is not in the
                        // report.
                        if (orgCtMap != null && !orgCtMap.isEmpty() && orgCtMap.containsKey(pair)&& orgCtMap.get(pair)!=null) {
                            if (orgCtMap.get(pair).contains(dynamicObject.getLong("template")) && entry1.getValue().contains(dynamicObject.getLong("template"))) {
                                map.put(entry1.getKey(), Pair.onePair(twoPair.p1 + 1, twoPair.p2));
                            }
                        } else if (entry1.getValue().contains(dynamicObject.getLong("template"))) {
                            map.put(entry1.getKey(), Pair.onePair(twoPair.p1 + 1, twoPair.p2));
                        }
                    }
				};

				dynamicObjects.forEach(predicate);
			}
		});
		return map;
	}

    /**
     * Two-mode recursion: with ishaveroot false it looks for a catalog row whose parent is "0" and
     * makes it the root; with true it attaches every row whose parent equals the current node's
     * id. Each call rescans the whole catalog list, so cost grows with the square of its size.
     */
    private static TemplateTreeNode getCycleTablesTreeRoot(boolean ishaveroot, DynamicObjectCollection templatecatalogList, TemplateTreeNode parent,
                                                           Map<Long, DynamicObject> templateMaps, String showType, Map<Long, Set<Long>> cycleTablesDetail,
                                                           Map<Long, Pair<Integer, Integer>> ctMap, Map<Long, Set<Long>> orgCtTemplateMap, Set<Long> orgIds) {
		Iterator<DynamicObject> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            if (!ishaveroot) {
                if (!map.getString(PARENT).equals("0"))
                    continue;
                parent = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);
                parent.SetIsOpened(true);
                // Templates are attached before the sub-catalogs, so under each node the templates
                // come first.
                getTemplateTreeForCT(parent, templateMaps, showType, cycleTablesDetail,orgCtTemplateMap);
                getCycleTablesTreeRoot(true, templatecatalogList, parent, templateMaps, showType, cycleTablesDetail,ctMap, orgCtTemplateMap, orgIds);
            } else {
                if (!map.getString(PARENT).equals(parent.getId()))
                    continue;
                TemplateTreeNode child = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);

                // The catalog id is matched against cycle table ids, so a node receives templates
                // only when its id is a cycle table id.
                getTemplateTreeForCT(child, templateMaps, showType, cycleTablesDetail, orgCtTemplateMap);
                getCycleTablesTreeRoot(true, templatecatalogList, child, templateMaps, showType, cycleTablesDetail,ctMap, orgCtTemplateMap, orgIds);
                child.setParent(parent);
                // The committed/total suffix is added only when the node has children and exactly
                // one organization is selected; with showType "2" the number is prefixed first,
                // e.g. "CT01 Monthly(2/5)".
                if(child.getChildren()!=null && !child.getChildren().isEmpty() && orgIds.size()==1) {
                    String name = child.getFinalname();
                    if("2".equals(showType))
                        name = child.getNumber() + " "+name;
                    Pair<Integer, Integer> pair = ctMap.get(LongUtil.toLong(child.getId()));
                    if (pair != null)
                        child.setName(name + "(" + pair.p1 + "/" + pair.p2 + ")");
                }
                parent.addChild(child);
                if (!child.isLeaf()) {
                    parent.SetIsOpened(true);
                }
            }
		}
		return parent;
	}

    /**
     * 按查询条件构建模板树，并剔除无效节点
     * 
     * @param templatecatalogList 模板目录
     * @param root 父节点
     * @param query 模板查询
     * @param showType 展示方式
     * @param tmplFilter 模板过滤器
     * @return
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList, TemplateTreeNode root, ITemplateQuery query,
            String showType, ITemplateCollectionFilter tmplFilter) {
        DynamicObjectCollection templateColls = getTempTreeDynamicObjects(query, tmplFilter);
        root = getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
        // Marks empty catalogs first, then copies only the nodes still flagged valid.
        checkInvalidNode(root);
        return invalidTempTreeNode(root);
    }

    /**
     * Returns a fresh tree holding only nodes flagged valid; the source tree is read but not
     * changed.
     */
    public static TemplateTreeNode invalidTempTreeNode(TemplateTreeNode root) {
        TemplateTreeNode newRoot = new TemplateTreeNode(root.getId(), root.getName(), root.getNumber(), false);
        invaildTreeNode(true, newRoot, root);
        return newRoot;
    }

    /**
     * Copies currNode under parentNode when it is valid. An invalid node is not copied, but its
     * children are still visited and, if valid, attach to the nearest copied ancestor. The root is
     * copied onto the prepared node whatever its flag.
     */
    public static void invaildTreeNode(boolean isRoot, TemplateTreeNode parentNode, TemplateTreeNode currNode) {
        TemplateTreeNode pNode = parentNode;
        if (isRoot) {
            cloneTemplateNode(parentNode, currNode);
        } else if (currNode.isIsvalid()) {
                TemplateTreeNode child = new TemplateTreeNode(currNode.getId(), currNode.getName(), currNode.getNumber(), currNode.isIstemplate());
                cloneTemplateNode(child, currNode);
                parentNode.addChild(child);
            pNode = child;
        }
        // Children are visited in their existing order, so the copy keeps sibling order.
        for (ITreeNode<?> c : currNode.getChildren()) {
            invaildTreeNode(false, pNode, (TemplateTreeNode) c);
        }
    }

    private static void cloneTemplateNode(TemplateTreeNode parentNode, TemplateTreeNode currNode) {
        parentNode.setId(currNode.getId());
        parentNode.setName(currNode.getName());
        parentNode.setNumber(currNode.getNumber());
        parentNode.setIstemplate(currNode.isIstemplate());
        parentNode.setIsvalid(currNode.isIsvalid());
        parentNode.setUsage(currNode.getUsage());
        parentNode.setParent(currNode.getParent());
        parentNode.setData(currNode.getData());
        parentNode.setDetailData(currNode.getDetailData());
        parentNode.setRootid(currNode.getRootid());
        parentNode.SetIsOpened(currNode.isOpened());
    }

    /**
     * Post-order marking: children are resolved before their parent so the parent's check sees
     * final flags. A non-template node with no children is invalid, and a non-template node with
     * no valid child becomes invalid too; e.g. a catalog whose only child is an empty catalog is
     * marked with it.
     */
    public static void checkInvalidNode(TemplateTreeNode root) {
			Iterator<ITreeNode<Object>> it = root.getChildren().iterator();
			while (it.hasNext()) {
				TemplateTreeNode child = (TemplateTreeNode) it.next();
            // Template nodes recurse as well, but return right after their own children are
            // processed, so templates are never marked here.
            if (child.isIstemplate() || !child.getChildren().isEmpty()) {
                checkInvalidNode(child);
            }
            // 不是模板且没有子节点，标记为无效
            else {
                child.setIsvalid(false);
            }
        }
        // 模板节点无需根据子节点判断
        if (root.isIstemplate()) {
            return;
        }
        // 判断是否所有子节点都没有效
        boolean isNotAllValid = root.getChildren().stream().anyMatch(c -> {
            TemplateTreeNode treeNode = (TemplateTreeNode) c;
            return treeNode.isIsvalid();
        });
        if (!isNotAllValid) {
            root.setIsvalid(false);
        }
    }

    /**
     * Runs the query, applies TemplateUtil.filterVersionTemplateTree when rows exist, then lets
     * the optional caller filter edit the collection in place.
     */
    public static DynamicObjectCollection getTempTreeDynamicObjects(ITemplateQuery query, ITemplateCollectionFilter tmplFilter) {
        DynamicObjectCollection templateColls = QueryServiceHelper.query("bcm_templateentity", query.getSelector(),
                query.getFilter(), query.getOrder());
        
        if(CollectionUtils.isNotEmpty(templateColls)) {
            TemplateUtil.filterVersionTemplateTree(templateColls);
        }
        
        if (tmplFilter != null) {
            tmplFilter.filter(templateColls);
        }
        return templateColls;
    }
    
    /**
     * Adds one non-template child per stage row to parent, in row order, and opens parent when at
     * least one row exists.
     */
    public static TemplateTreeNode getStageTreeRoot(DynamicObjectCollection stages, TemplateTreeNode parent, String showType) {

        Iterator<DynamicObject> iter = stages.iterator();
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            TemplateTreeNode node = new TemplateTreeNode(map.getString("id"), map.getString("number"), map.getString(NUMBER) + " " + map.getString("name"), false);
            parent.addChild(node);
            parent.SetIsOpened(true);
        }

        return parent;
    }
    
    
    /**
     *
     * parent TemplateTree root 增加子节点 如果root没有子节点，则默认没有数据展示
     *
     * @param templatecatalogList 模板目录
     * @param root 父节点
     * @param showType 展示方式
     * @return root
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList, TemplateTreeNode root, String showType) {

        // An empty template collection means only catalog nodes are built, and no invalid-node
        // pruning is applied.
        DynamicObjectCollection templateColls = new DynamicObjectCollection();

        return getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
    }

    /**
     * Same two-mode catalog recursion as getCycleTablesTreeRoot, but templates are matched by
     * their templatecatalog field; it recurses through getTemplateCatalogTreeRoot, which delegates
     * back here.
     */
    private static TemplateTreeNode getTemplateTreeRoot(boolean ishaveroot, DynamicObjectCollection templatecatalogList, TemplateTreeNode parent,
            DynamicObjectCollection templateColls, String showType) {
        Iterator<DynamicObject> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            if (!ishaveroot) {
                if (!map.getString(PARENT).equals("0"))
                    continue;
                parent = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);
                parent.SetIsOpened(true);
                getTemplateTree(parent, templateColls, showType);
                getTemplateCatalogTreeRoot(true, templatecatalogList, parent, templateColls, showType);
            } else {
                if (!map.getString(PARENT).equals(parent.getId()))
                    continue;
                TemplateTreeNode child = null;
                // For showType "2" only child catalogs get the number prefix; the top catalog
                // created above keeps its plain name.
                if("1".equals(showType)) {
					child = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);
                }else if ("2".equals(showType)) {
                    child = new TemplateTreeNode(map.getString("id"), map.getString(NUMBER) + " " + map.getString("name"), map.getString(NUMBER), false);
                }else {
                    child = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);
                }
                getTemplateTree(child, templateColls, showType);
                getTemplateCatalogTreeRoot(true, templatecatalogList, child, templateColls, showType);
                child.setParent(parent);
                parent.addChild(child);
                if (!child.isLeaf()) {
                    parent.SetIsOpened(true);
                }
            }
        }
        return parent;
    }

    private static TemplateTreeNode getTemplateCatalogTreeRoot(boolean ishaveroot, DynamicObjectCollection templatecatalogList, TemplateTreeNode parent,
            DynamicObjectCollection templateColls, String showType) {
        return getTemplateTreeRoot(ishaveroot, templatecatalogList, parent, templateColls, showType);
    }

    /**
     * Attaches templates to a cycle-table node, using the templates seen in that table's reports
     * when orgCtTemplateMap has them and the configured templates otherwise. Ids missing from
     * templateMaps are skipped because those rows were removed by the version or caller filters.
     */
    private static void getTemplateTreeForCT(TemplateTreeNode cycleTableNode, Map<Long, DynamicObject> templateMaps, String showType,
                                             Map<Long, Set<Long>> cycleTablesDetail,Map<Long, Set<Long>> orgCtTemplateMap) {

		if(cycleTablesDetail == null || cycleTablesDetail.isEmpty())
			return;
		cycleTablesDetail.entrySet().forEach(entry -> {

            // return inside forEach moves on to the next entry, acting as continue.
            if (!cycleTableNode.getId().equals(Long.toString(entry.getKey())))
                return;

            Set<Long> templateIds = entry.getValue();
            if (templateIds == null || templateIds.isEmpty())
				return;
            // Report templates replace the configured set entirely, so a configured template that
            // no report lists is not shown.
            if(!orgCtTemplateMap.isEmpty() && orgCtTemplateMap.get(entry.getKey())!=null)

				templateIds = orgCtTemplateMap.get(entry.getKey());
            for (Long templateId : templateIds) {

                if(!templateMaps.containsKey(templateId)||templateMaps.get(templateId)==null){
                    continue;
                }
                DynamicObject dot = templateMaps.get(templateId);

				TemplateTreeNode template = null;
                String id = dot.getString("id");
                String name = dot.getString("name");
                String number = dot.getString(NUMBER);
                if("1".equals(showType)) {
                    template = new TemplateTreeNode(id, name, number, true);
                }else if ("2".equals(showType)) {
					template = new TemplateTreeNode(id, number + " " + name, number, true);
                }else {
                    template = new TemplateTreeNode(id, name, number, true);
                }
                template.setParent(cycleTableNode);
                template.setUsage(dot.getString("usage"));

                cycleTableNode.addChild(template);
                cycleTableNode.SetIsOpened(true);
            }
        });

    }

    private static void getTemplateTree(TemplateTreeNode templatecatalog, DynamicObjectCollection templateColls, String showType) {
        Iterator<DynamicObject> iter = templateColls.iterator();
        while (iter.hasNext()) {
            DynamicObject dot = iter.next();
            // templatecatalog arrives as a DynamicObject when loaded as a reference and as a plain
            // id otherwise, so the id is read accordingly.
            boolean isDyna = dot.get("templatecatalog") instanceof DynamicObject;
            if (!templatecatalog.getId().equals(isDyna ? dot.getString("templatecatalog.id"):dot.getString("templatecatalog")))
                continue;

            TemplateTreeNode template = null;
            String id = dot.getString("id");
            String name = dot.getString("name");
            String number = dot.getString(NUMBER);
            if("1".equals(showType)) {
                template = new TemplateTreeNode(id, name, number, true);
            }else if ("2".equals(showType)) {
				template = new TemplateTreeNode(id, number + " " + name, number, true);
            }else {
                template = new TemplateTreeNode(id, name, number, true);
            }
            template.setParent(templatecatalog);
            template.setUsage(dot.getString("usage"));
            templatecatalog.addChild(template);
            templatecatalog.SetIsOpened(true);
        }
    }

    /**
     *
     * 通过DynamicObjectCollection把信息转为树类结构
     *
     * @param rootNodeList 父节点
     * @return root
     */
    public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList) {
        //数据模型树信息,按父子级分开
        Map<String,DimensionTreeNode> allTreeNodeMap = new HashMap<String,DimensionTreeNode>(16);
        // Takes the first row with parent "0" as root and puts every other row into a map keyed by
        // id. Rows are then sorted by dseq and attached to the node named by their parent id,
        // falling back to the root when that parent is not in the map.
        DimensionTreeNode childNode = null;
        DimensionTreeNode firstNode = null;
        
        for (DynamicObject node : rootNodeList) {

            childNode = new DimensionTreeNode(node.getString("id"), node.getString("name"),
                    node.getString(NUMBER), node.getString(STORAGE_TYPE),
                    node.getString("copyfrom"),node.getString("member.id"),
                    node.getInt("share"),
                    node.getInt("level") ,node.getInt("dseq") ,node.getBoolean("isleaf"),false,false,
                    node.getString("longnumber"));
            // The parent id is parked in the node's data field until linking and cleared
            // afterwards.
            childNode.setData(node.getString(PARENT));
            // The label becomes number, name and storage text; e.g. number 1001, name Cash and
            // storage type "2" give "1001 Cash" followed by the localized storage label.
            childNode.setName(childNode.getNumber()+" "+childNode.getName()+getStorage(childNode.getStoragetype()));
            // A second parent-"0" row goes into the map instead and, since "0" is not a map key,
            // is attached under the first root.
            if(firstNode == null && node.getString(PARENT).equals("0")){
                firstNode = childNode;
            }else{
                allTreeNodeMap.put(node.getString("id"), childNode);
            }
        }
        
        DimensionTreeNode pNode = null;
        //设置根节点
        if(firstNode != null){
            firstNode.SetIsOpened(true);
            firstNode.setParent(null);
        }
        
        //按顺序排
        List<DimensionTreeNode> allTreeNode = new ArrayList(allTreeNodeMap.values());
        // Sorting before linking makes each parent's children appear in ascending dseq order.
        Collections.sort(allTreeNode,getNodeDseqComparator());
        
        for(DimensionTreeNode node : allTreeNode) {
                String pId = (String)node.getData();
                if(!allTreeNodeMap.containsKey(pId)){
                    pNode = firstNode;
                }else{
                    pNode = allTreeNodeMap.get(pId);
                }
                
                if(pNode != null){
                    pNode.addChild(node);
                }
                node.setData(null);
        }
        
        return firstNode;
    }
    
    /**
     * Raw Comparator that orders DimensionTreeNode objects by dseq ascending.
     */
    public static Comparator getNodeDseqComparator(){
        return new Comparator<DimensionTreeNode>() {
            @Override
            public int compare(DimensionTreeNode o1, DimensionTreeNode o2) {
                return o1.getDseq() - o2.getDseq();
            }
        };
    }


    /**
     *
     * 通过DynamicObjectCollection把信息转为树类结构
     *
     * @param rootNodeList 父节点
     * @param root TreeView
     * @return root
     */
    public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList, DimensionTreeNode root) {
        return getDimensionTree(rootNodeList, root, "0");
    }

    /**
     *
     * 通过DynamicObjectCollection把信息转为树类结构
     *
     * @param rootNodeList 成员节点
     * @param root
     * @param rootParentId 根节点的值
     * @return 根节点
     */
    public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList, DimensionTreeNode root, String rootParentId) {
        return getDimensionTreeRoot(rootNodeList, root, rootParentId, false);
    }
    
    /**
     *
     * 通过DynamicObjectCollection把信息转为树类结构，用于同步
     *
     * @param rootNodeList 成员节点
     * @param root
     * @param rootParentId 根节点的值
     * @return 根节点
     */
    public static DimensionTreeNode getDimensionTree4Sync(DynamicObjectCollection rootNodeList, DimensionTreeNode root, String rootParentId) {
        return getDimensionTreeRoot(rootNodeList, root, rootParentId, true);
    }

    /**
     * Builds nodes for all rows, records parent-to-child ids in an insertion-ordered multimap, and
     * takes as root the last row whose parent is 0 or equals rootParentId. The list must not be
     * empty, since the dimension number is read from its first row.
     */
    private static DimensionTreeNode getDimensionTreeRoot(DynamicObjectCollection rootNodeList, DimensionTreeNode parent, String rootParentId,boolean fromSync) {

        Iterator<DynamicObject> iter = rootNodeList.iterator();
        // 转换成map，方便下边查找
        Map<String, DimensionTreeNode> IdNodeMap = new HashMap<>(rootNodeList.size());
        Multimap<String, String> parent2ChildMap = ArrayListMultimap.create();
        // 父节点id
        String rootId = rootParentId;
        // The first row's number decides whether Account sync properties are copied in
        // buildDimensionTreeNode.
        String dimensionNumber = rootNodeList.get(0).getString("number");
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            String childId = map.getString("id");
            DimensionTreeNode child = buildDimensionTreeNode(map,dimensionNumber,fromSync);
            IdNodeMap.put(childId, child);

            Long parentId;
            // parent为long获取父节点
            if (map.get(PARENT) instanceof DynamicObject) {
                parentId = (Long) map.getLong("parent.id");
            } else {
                parentId = (Long) map.getLong(PARENT);
            }
            if (parentId != null && parentId != 0 && !String.valueOf(parentId).equals(rootParentId)) {
                parent2ChildMap.put(String.valueOf(parentId), childId);
            } else {
                rootId = childId;
            }
        }
        // 只有一级的情况，直接用map里面的对象
        if (parent2ChildMap.size() == 0) {
            parent = IdNodeMap.get(rootId);
            parent.SetIsOpened(true);
            parent.setParent(null);
            return parent;
        } else {
            for (Map.Entry<String, Collection<String>> entry : parent2ChildMap.asMap().entrySet()) {
                // 父对象
                DimensionTreeNode parentNode = IdNodeMap.get(entry.getKey());
                // Parents not present among the rows are skipped, so their children stay
                // unattached.
                if (parentNode == null)
                    continue;
                // 子对象集合
                for (String childId : entry.getValue()) {
                    parentNode.addChild(IdNodeMap.get(childId));
                }
                // 是根节点
                if (entry.getKey().equals(rootId)) {
                    parent = parentNode;
                    parent.SetIsOpened(true);
                    parent.setParent(null);
                }
            }
        }
        return parent;
	}
    
    public static DimensionTreeNode buildDimensionTreeNode(DynamicObject memberDy,String rootNumber,boolean fromSync){
        DimensionTreeNode treeNode = new DimensionTreeNode(memberDy.getString("id"), memberDy.getString("name"), memberDy.getString(NUMBER), 
                memberDy.getString(STORAGE_TYPE)
                , memberDy.getString("copyfrom"),
                memberDy.getString("member.id"),memberDy.getInt("share"), 
                memberDy.getInt("level"),memberDy.getInt("dseq"),memberDy.getBoolean(IS_LEAF),false,false,memberDy.getString("longnumber"));
        
        // For Account during sync, the listed properties are copied and the raw name is kept; in
        // every other case the name is rewritten to number, name and storage label.
        if("Account".equals(rootNumber) && fromSync) {
            for(String field : properties) {
                if(memberDy.get(field) != null) {
                    treeNode.setProperty(field,memberDy.get(field));
                }
            }
        }else {
            treeNode.setName(treeNode.getNumber()+" "+treeNode.getName()+getStorage(treeNode.getStoragetype()));    
        }
        return treeNode;
    }


	/**
	 * Breadth-first collapse of every descendant; the root's own opened flag is left untouched.
	 */
	public static ITreeNode<Object> setOpen(ITreeNode<Object> root) {
		Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
		queue.addAll(root.getChildren());
		while (!queue.isEmpty()) {
			AbstractTreeNode<Object> node = (AbstractTreeNode<Object>) queue.poll();
			node.SetIsOpened(false);
			List<ITreeNode<Object>> children = node.getChildren();
			if (children != null) {
				queue.addAll(children);
			}
		}

		return root;

	}
    
    /**
     * Maps storage type codes 1 to 5 to localized labels; any other code yields null.
     */
    private static String getStorage(String storagetype) {
        switch(storagetype) {
        case "4":
            return ResManager.loadKDString("（不共享）","TreeBuilder_0", FI_BCM_BUSINESS,new Object[0]);
        case "1":
            return ResManager.loadKDString("（标签）","TreeBuilder_1", FI_BCM_BUSINESS,new Object[0]);
        case "2":
            return ResManager.loadKDString("（存储）","TreeBuilder_2", FI_BCM_BUSINESS,new Object[0]);
        case "3":
            return ResManager.loadKDString("（共享）","TreeBuilder_3", FI_BCM_BUSINESS,new Object[0]);
        case "5":
            return ResManager.loadKDString("（动态计算）","TreeBuilder_4", FI_BCM_BUSINESS,new Object[0]);
        default:				return null;
        }
    }
    
    /**
     * Callback run on the loaded template collection after version filtering; it edits the
     * collection in place.
     */
    public static interface ITemplateCollectionFilter {

        void filter(DynamicObjectCollection colls);

    }

    /**
     * Supplies query parts for bcm_templateentity; only the filter must be implemented. The
     * default selector reads templatecatalog both as a field and as templatecatalog.id, which
     * getTemplateTree needs, and usage, which becomes each template node's usage.
     */
    public static interface ITemplateQuery {
        default String getSelector() {
            return "id,number,name,templatecatalog,templatecatalog.id,usage,versionnumber,group";
        }

        QFilter[] getFilter();

        default String getOrder() {
            return "sequence,number";
        }
    }

	/**
	 * Builds an organization tree from a cached member tree: root label first, then direct
	 * children filtered by consolidation scheme and rate scheme, then the rest through
	 * createTreeNode. When isContainsSubOrg is false only the root node is returned.
	 */
	public static OrgTreeNode createOrgTreeNode(long modelId, boolean showNoMergeOrg,Map<String, List<Long>> needRemoveNodes, IDNumberTreeNode root, String showType, Long cslShemeId, boolean isShowRate, boolean isOpened,boolean isContainsSubOrg) {
        String modelNum = MemberReader.findModelNumberById(modelId);
		// Both name maps are read from the current thread and reused for every node label.
		Map<Long, String> orgNameMap = EntityVersioningUtil.getRealOrgNameOnThread();
        Map<String, String> number2SimpleName = EntityVersioningUtil.getNum2SimpleOnThread();
        String formatName = getFormatName(orgNameMap, showType, root, modelNum, number2SimpleName);
        OrgTreeNode rootTreeNode = new OrgTreeNode(root, formatName);
        List<IDNumberTreeNode> validChildren = root.getChildren().stream()
                .filter(node ->{
                    // A null or 0 cslShemeId accepts every child; the scheme and rate checks apply
                    // only to the root's direct children, and deeper levels are taken as they are.
                    boolean matchesCslschemeId = cslShemeId == null || cslShemeId == 0 || cslShemeId.equals(node.getProperty("cslscheme.id"));
                    return matchesCslschemeId && (isShowRate || !node.getProperty("cslscheme").equals("DefaultRateScheme"));})
                .collect(Collectors.toList());
       // Nodes without permission or filtered out by version are removed in all cases; no-merge
       // nodes are removed only when they are not to be shown.
       Set<Long> needRemoveIds = new HashSet<>(16);
       needRemoveIds.addAll(needRemoveNodes.getOrDefault("noPermNodeIds", new ArrayList<>(16)));
	   needRemoveIds.addAll(needRemoveNodes.getOrDefault("filterVersionNodeIds", new ArrayList<>(16)));
	   if (!showNoMergeOrg) {
		   needRemoveIds.addAll(needRemoveNodes.getOrDefault("noMergeNodeIds", new ArrayList<>(16)));
	   }
       // Kept separately so that shown no-merge nodes can be labeled.
       Set<Long> noMergeOrgNodes = Sets.newHashSet(needRemoveNodes.getOrDefault("noMergeNodeIds", new ArrayList<>(16)));
        if(isContainsSubOrg) {
            createTreeNode(modelNum, orgNameMap, rootTreeNode, validChildren, needRemoveIds, noMergeOrgNodes, showNoMergeOrg, showType, isShowRate, isOpened, number2SimpleName);
        }
		return rootTreeNode;
	}

	/**
	 * Composes a node label from the thread's org name, falling back to the node name, plus its
	 * short name and currency name, then lets an extension plugin override it by node id.
	 */
	private static String getFormatName(Map<Long, String> orgNameMap, String showType, IDNumberTreeNode root,
	        String modelNum, Map<String, String> number2SimpleName) {
	    String currencyName = "";
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(root.getCurrency())) {
	        currencyName = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(), root.getCurrency()).getName();
	    }
		String name = orgNameMap.get(root.getId());
		if (StringUtils.isEmpty(name)){
			name=root.getName();
		}
		String simplename = number2SimpleName.getOrDefault(root.getNumber(), "");
		String formatName = formatDisplayName(showType, name, root.getNumber(),currencyName,simplename);
    	// The ThreadCache key is fixed, not per node, so one plugin result is shared by later
    	// lookups on the thread; a plugin failure is logged and yields an empty map, which keeps
    	// the standard label.
    	Map<Long, String> id2Formats = (Map<Long, String>) ThreadCache.get("ExtPluginHelper.extAfterBtnBack", () ->{
			try {
				ReportLeftTreeParam param = new ReportLeftTreeParam(showType, root.getAllChildrenIds());
				return ExtPluginHelper.extRPTLeftTreeShowType(param);}
			catch (Throwable e){
    			logger.error("ExtPluginHelper.extAfterBtnBack",e);
			}
			return new HashMap<>(16);
		});
		if (id2Formats != null && id2Formats.containsKey(root.getId())){
			formatName = id2Formats.get(root.getId());
		}
		return formatName;
	}

	/**
	 * 过滤
	 * 1.权限过滤
	 * 2.生失效过滤
	 * 3 叶子打标是否参与合并
	 * @param treeNode
	 * @param children
	 * @param needRemoveIds
	 */
	private static void createTreeNode(String modelNum, Map<Long, String> orgNameMap, OrgTreeNode treeNode, List<IDNumberTreeNode> children, Set<Long> needRemoveIds, Set<Long> noMergeOrgNodes, boolean showNoMergeOrg, String showType, boolean isShowRate, boolean isOpened, Map<String, String> number2SimpleName) {
		// Depth-first with an explicit stack of (tree node, source children) pairs; all of a
		// node's children are created before the node is renamed with its count.
		Deque<Pair<OrgTreeNode,List<IDNumberTreeNode>>> stack = new ArrayDeque<>(16);
		treeNode.SetIsOpened(isOpened);
		stack.push(Pair.onePair(treeNode,children));
		while (!stack.isEmpty()){
			Pair<OrgTreeNode, List<IDNumberTreeNode>> currentItem = stack.pop();
			OrgTreeNode curOrgTreeNode = currentItem.p1;

			// 当前父节点被去除直接跳过，不用遍历子节点
			Long currentId = LongUtil.toLong(curOrgTreeNode.getId());
			// A removed node, or one with no source children, is neither expanded nor renamed.
			if (needRemoveIds.contains(currentId) || CollectionUtils.isEmpty(currentItem.p2)) {
				continue;
			}
			int childCount = 0;
			// Removed children are skipped before counting, so they neither appear nor raise the
			// count.
			for (IDNumberTreeNode childNode: currentItem.p2){
				if (needRemoveIds.contains(childNode.getId())) {
					continue;
				}
				childCount++;
				OrgTreeNode childTreeNode = new OrgTreeNode(childNode,
				        getFormatName(orgNameMap, showType, childNode, modelNum, number2SimpleName));
				childTreeNode.setParent(curOrgTreeNode);
				// Children are opened only directly under the node numbered "Entity", and only
				// when isOpened is set.
				childTreeNode.SetIsOpened("Entity".equals(curOrgTreeNode.getNumber()) && isOpened);
				curOrgTreeNode.addChild(childTreeNode);
				if (childNode.isLeaf()) {
					// Shown leaves that do not take part in consolidation get the localized
					// TreeBuilder_5 label as a suffix.
					if (showNoMergeOrg && noMergeOrgNodes.contains(childNode.getId())) {
						childTreeNode.setName(String.format("%s(%s)", childTreeNode.getFinalname(), ResManager.loadKDString("不参与合并", "TreeBuilder_5", FI_BCM_BUSINESS, new Object[0])));
					} else {
						childTreeNode.setName(String.format("%s", childTreeNode.getFinalname()));
					}
				} else {
					// 共享，且copy自的节点非叶子节点时，要继续展开
					if (childNode.isLeaf() && isShowRate) {
                          if (isShareAndCopyFromNotLeaf(childNode)) {
                                stack.push(Pair.onePair(childTreeNode, childNode.getChildren()));
                            }
                        } else {
                            stack.push(Pair.onePair(childTreeNode, childNode.getChildren()));
					}
				}
			}

			// Counts only kept children. Examples: 3 kept children give "name(3)"; a shown
			// no-merge node gives "name(3)(label)", or "name(label)" when none are kept.
			if (showNoMergeOrg && noMergeOrgNodes.contains(currentId)){
				if (childCount <= 0) {
					curOrgTreeNode.setName(String.format("%s(%s)", curOrgTreeNode.getFinalname(), ResManager.loadKDString("不参与合并", "TreeBuilder_5", FI_BCM_BUSINESS, new Object[0])));
				} else {
					curOrgTreeNode.setName(String.format("%s(%d)(%s)", curOrgTreeNode.getFinalname(), childCount, ResManager.loadKDString("不参与合并", "TreeBuilder_5", FI_BCM_BUSINESS, new Object[0])));
				}

			}else {
				if (childCount <= 0) {
					curOrgTreeNode.setName(String.format("%s", curOrgTreeNode.getFinalname()));
				} else {
					curOrgTreeNode.setName(String.format("%s(%d)", curOrgTreeNode.getFinalname(), childCount));
				}
			}

		}

	}

	/**
	 * 是否是copy来的共享节点且copy自的节点非叶子节点
	 * @param node
	 * @return
	 */
	private static boolean isShareAndCopyFromNotLeaf(IDNumberTreeNode node) {
		// True only for share nodes whose base member resolves and is not a leaf.
		if (!node.isShare()) {
			return false;
		}
		IDNumberTreeNode member = node.getBaseTreeNode();
		return member != IDNumberTreeNode.NotFoundTreeNode && !member.isLeaf();
	}



}
