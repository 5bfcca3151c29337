/*
 * Supplies business-rule data to the two-tier ERP module views: a catalog tree, the filter that
 * limits the rule list to the selected tree node, and the dimension members each rule refers to.
 * getTreeData builds synthetic nodes with ids 0, -1, -2 and the execute-type codes around the
 * queried processes, and addDataSpecialFilter maps those same ids back to conditions on the
 * allocation-process entity. getRelationDimMemScope loads rule configs and collects (member id,
 * range) pairs per dimension. It reads structured conditions, scopes and expressions through
 * parseConfig, or scans expression text with regexes, using addPair and parseCondition as helpers.
 */
package kd.fi.bcm.business.erp.model;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class BizRuleModuleData implements ERPModuleData {
    /**
     * Module enum given at construction. Its getpEntity() names the entity that getTreeData
     * queries and uses to create the synthetic nodes.
     */
    ERPModuleEnum erpModuleEnum;

    public BizRuleModuleData(ERPModuleEnum erpModuleEnum) {
        this.erpModuleEnum = erpModuleEnum;
    }

    @Override
    public ERPModuleEnum getERPModuleEnum() {
        return erpModuleEnum;
    }

    /**
     * Catalog queries get no extra condition for this module.
     */
    @Override
    public void addCatalogSpecialFilter(QFilter commonFilter){

    }

    /**
     * Only the first selected node decides the branch, so nodes must not be empty. Id 0 is the
     * root and leaves the filter unchanged. Id -1 is the public library, matched by allocation
     * member -1. Id -2 selects every mounted execute type. An id equal to an execute-type code
     * filters by all selected ids as codes. Any other id is treated as a process member.
     */
    @Override
    public void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes) {

        // Codes of every mounted execute type, as strings. They also serve as the ids of the
        // leaves under the mounted node built in getTreeData.
        List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());

        Long nodeId = nodes.get(0);
        // Comparing the boxed Long with an int unboxes it, so a null first id throws here.
        if (nodeId == 0) {
            return;
        }

        QFBuilder qfBuilder = new QFBuilder();
        if (nodeId == -1) {
            qfBuilder.and_null(new QFilter("member", "=", -1));
        } else {
            if (nodeId == -2) {
                qfBuilder.and_null(new QFilter("bizrule.executetype", "in", mountedNode));
            } else if (mountedNode.contains(nodeId.toString())) {
                // Every selected id is converted to a string and matched against the rule's
                // execute type, so several execute-type leaves can be selected together.
                qfBuilder.and_null(new QFilter("bizrule.executetype", "in", nodes.stream().map(String::valueOf).collect(Collectors.toList())));
            } else {
                // Selected ids are matched against the allocation member of each process row.
                qfBuilder.and_null(new QFilter("member", "in", nodes));
            }
        }
        // The caller's filter is applied to the allocation-process rows here, before it is
        // narrowed below, so its fields must resolve on bcm_bizrulealloprocess. Deleted rules are
        // excluded.
        qfBuilder.and(commonFilter);
        qfBuilder.and("bizrule.deletestatus", "=", false);
        DynamicObjectCollection processObjs = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.id", qfBuilder.toArray());
        Set<Long> ruleIds = processObjs.stream().map(obj -> obj.getLong("bizrule.id")).collect(Collectors.toSet());
        // The caller's filter is changed in place. It is restricted to the collected rule ids, or,
        // when none match, it gets the condition 1 = -1, which no row satisfies, so the list comes
        // back empty rather than unfiltered.
        if (!ruleIds.isEmpty()) {
            commonFilter.and(new QFilter("id", "in", ruleIds));
        } else {
            commonFilter.and(new QFilter("1", "=", -1));
        }
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        DynamicObjectCollection treeData = new DynamicObjectCollection();
        String selectFields = "id,name,number,parent,isleaf,isbizrule,longnumber";
        // Process rows are read and later added to the result in dseq order.
        DynamicObjectCollection processObjs = QueryServiceHelper.query(erpModuleEnum.getpEntity(), selectFields, lastFilter.toArray(), "dseq");
        // Leaves that are not business-rule processes are dropped. Non-leaf processes are kept
        // whatever their flag.
        processObjs.removeIf(processObj -> !processObj.getBoolean("isbizrule") && processObj.getBoolean("isleaf"));
        // Skip processes whose long number lies under one of these nodes
        Set<String> notContains = Sets.newHashSet("!TCF", "BPNone", "!TARPT", "!DIF");
        processObjs.removeIf(processObj -> notContains.stream().anyMatch(no -> processObj.getString("longnumber").contains(no)));

        // Synthetic root with id 0. The public library (-1) and mounted (-2) nodes hang under it,
        // matching the id branches of addDataSpecialFilter.
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getpEntity());
        root.set("id",0L);
        root.set("number", "Process");
        root.set("name", "");
        root.set("parent", "");
        treeData.add(root);
        DynamicObject pub = BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getpEntity());
        pub.set("id",-1);
        pub.set("number", "commonlib");
        pub.set("name", ResManager.loadKDString("公共库(None)", "BizRuleListPlugin_12", "fi-bcm-formplugin"));
        pub.set("parent", 0L);
        treeData.add(pub);


        for (DynamicObject object : processObjs) {
            // The display name becomes name(number). For example, a process named Sales with
            // number P01 shows as Sales(P01).
            object.set("name", object.getString("name") + "(" + object.getString("number") + ")");
        }
        treeData.addAll(processObjs);

        DynamicObject mount = BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getpEntity());
        mount.set("id", -2);
        mount.set("number", "mounted");
        mount.set("name", ResManager.loadKDString("挂载式", "BizRuleListPlugin_56", "fi-bcm-formplugin"));
        mount.set("parent", 0L);
        treeData.add(mount);

        // One leaf per mounted execute type. Its id is the type code, and its parent is the
        // mounted node, written as the string "-2".
        for (BizRuleExecuteTypeEnum executeType : BizRuleConstant.EXECUTE_TYPES) {
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getpEntity());
            temp.set("id", executeType.getCode());
            temp.set("number", executeType.getShowNumber());
            temp.set("name", executeType.getDescription());
            temp.set("parent", "-2");
            temp.set("isleaf", "1");
            treeData.add(temp);
        }
        return treeData;
    }

    @Override
    public void setRootName(TreeNode catalog) {
        catalog.setText(ResManager.loadKDString("规则分类", "BizRuleListPlugin_13", "fi-bcm-formplugin"));
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getRelationDimMemScope(long modelId, List<Long> dataId) {
        // The result maps a dimension number to (member id, range) pairs. An empty id list returns
        // an empty map without reading the model.
        Map<String, List<Pair<Long, Integer>>> map = new HashMap<>(16);
        if (dataId.isEmpty()) {
            return map;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Builds an alternation of both short and full dimension numbers, so a pattern prefix
        // matches either spelling. addPair later maps short numbers to full ones.
        StringJoiner sj = new StringJoiner("|");
        for (Map.Entry<String, String> entry : numberMap.entrySet()) {
            sj.add(entry.getKey()); // 添加短编号
            sj.add(entry.getValue()); // 添加长编号
        }
        String dimPattern = "(" + sj + ")";
        // The ids are rule entity-config records. Each one is loaded in full so that its type,
        // content and entries are available.
        DynamicObject[] loads = BusinessDataServiceHelper.load(dataId.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());
        for (DynamicObject load : loads) {
            // Configured rules are read structurally, and any other type is scanned as expression
            // text.
            if (BizRuleTypeEnum.CONFIG.getType().equals(load.getString("type"))) {
                parseConfig(modelId, load, map, modelNum, numberMap);
            } else {
                // 处理表达式类型
                // 1. 处理 Process["number"] 格式
                String text = load.getString("content");
                Pattern p1 = Pattern.compile(dimPattern + "\\[\"([^\"]+)\"]");
                // Matches dim["member"]. For text D["M1"], where D is a dimension number, group 1
                // is D and group 2 is M1.
                Matcher m1 = p1.matcher(text);
                while (m1.find()) {
                    addPair(numberMap, m1.group(1), m1.group(2), map, modelNum);
                }

                // 2. 处理 .in(number1,number2,...) 格式
                Pattern p2 = Pattern.compile(dimPattern + "\\.in\\(([^)]*)\\)");
                // Matches dim.in(...), capturing everything up to the first closing parenthesis.
                // Each double-quoted value inside is then added as a member of that dimension, so
                // D.in("M1","M2") yields M1 and M2.
                Matcher m2 = p2.matcher(text);
                while (m2.find()) {
                    String dim = m2.group(1);
                    String membersStr = m2.group(2);
                    // 提取 .in() 中的所有编码值
                    Matcher memberMatcher = Pattern.compile("\"([^\"]+)\"").matcher(membersStr);
                    while (memberMatcher.find()) {
                        addPair(numberMap, dim, memberMatcher.group(1), map, modelNum);
                    }
                }

                // 3. 处理 number@level 或 number.path 格式
                Pattern p3 = Pattern.compile(dimPattern + "[@.]([A-Za-z0-9.]+)");
                // Matches dim@x or dim.x, where x is letters, digits and dots. D.in("M1") also
                // matches here with member in, which is added only if a member with that number
                // exists, because addPair skips unknown numbers.
                Matcher m3 = p3.matcher(text);
                while (m3.find()) {
                    addPair(numberMap, m3.group(1), m3.group(2), map, modelNum);
                }
            }
        }
        return map;
    }


    /**
     * Collects pairs from each entry of a configured rule in three passes: conditions on a member
     * number or controlling org, scope selections with their stored ranges, and the ;-separated
     * expression parts.
     */
    public void parseConfig(long modelId, DynamicObject load, Map<String, List<Pair<Long, Integer>>> map, String modelNum, Map<String, String> numberMap) {
        DynamicObjectCollection colls = load.getDynamicObjectCollection("entryentity");
        if (colls.isEmpty()) {
            return;
        }
        for (DynamicObject coll : colls) {
            List<BizRuleIfCondition> conditions = parseCondition(modelId, coll.getString("logic_condition"));
            for (BizRuleIfCondition condition : conditions) {
                String dim = condition.getDimension().getNumber();
                String conditionNumber = condition.getConditionNumber();
                // 直接获取对应编码
                if (!conditionNumber.equals("number") && !"controlOrg".equals(conditionNumber)) {
                    // Only conditions compared on number or controlOrg carry member numbers, so
                    // other condition fields are skipped.
                    continue;
                }
                // Include and not-include are treated alike: every comma-separated number is
                // recorded with range VALUE_10, so excluded members are listed as related too.
                if ((CheckMethodEnum.INCLUDE == condition.getMethod() || CheckMethodEnum.NOT_INCLUDE == condition.getMethod()) && StringUtils.isNotEmpty(condition.getMultiConditionContentNumber())) {
                    for (String member : condition.getMultiConditionContentNumber().split(",")) {
                        List<Pair<Long, Integer>> pairs = map.computeIfAbsent(dim, k -> new ArrayList<>());
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, member);
                        pairs.add(new Pair<>(node.getId(), RangeEnum.VALUE_10.getValue()));
                    }
                    continue;

                }
                // Single-value comparisons record the one member number with range VALUE_10.
                if (StringUtils.isNotEmpty(condition.getConditionContentNumber())) {
                    List<Pair<Long, Integer>> pairs = map.computeIfAbsent(dim, k -> new ArrayList<>());
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, condition.getConditionContentNumber());
                    pairs.add(new Pair<>(node.getId(), RangeEnum.VALUE_10.getValue()));
                }

            }
            List<BizRuleScope> scopes = BizRuleScope.parseScope(coll.getString("logic_scope"), modelId);
            for (BizRuleScope scope : scopes) {
                String dim = scope.getDimension();
                // The scope's hidden value is a JSON list of objects whose id and scope keys give
                // the member id and its range. An empty string adds nothing.
                String str = BizRuleScope.getHiddenValue(modelId, dim, scope.getIncludeNumber());
                if (StringUtils.isNotEmpty(str)) {
                    List<Map<String, Object>> objects = SerializationUtils.fromJsonStringToList(str, Map.class);
                    for (Map<String, Object> object : objects) {
                        List<Pair<Long, Integer>> pairs = map.computeIfAbsent(dim, k -> new ArrayList<>());
                        pairs.add(new Pair<>(LongUtil.toLong(object.get("id")), Integer.parseInt(object.get("scope").toString())));
                    }
                }
            }

            // Each ;-separated expression part is passed to addVFormulaPair together with the same
            // map and number lookup.
            String[] strs = coll.getString("logic_expression").split(";");
            for (String str : strs) {
                TwoTierERPHelper.addVFormulaPair(str, numberMap, map, modelNum);
            }
        }
    }

    private static void addPair(Map<String, String> numberMap, String dim, String mem, Map<String, List<Pair<Long, Integer>>> map, String modelNum) {
        // Short dimension numbers are turned into full ones, and a key not in the map is used as
        // given.
        String newDim = numberMap.getOrDefault(dim, dim);
        // The dimension's list is created before the lookup, so a dimension whose member is not
        // found still appears with an empty list.
        List<Pair<Long, Integer>> pairs = map.computeIfAbsent(newDim, k -> new ArrayList<>());
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, newDim, mem);
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            pairs.add(new Pair<>(node.getId(), RangeEnum.VALUE_10.getValue()));
        }
    }

    /**
     * 解析判断语句
     */
    private static List<BizRuleIfCondition> parseCondition(long modelId, String conditionNum) {
        // Parses a ;-separated list of |-separated segments into conditions. An empty or null
        // string gives an empty list.
        List<BizRuleIfCondition> conditions = new ArrayList<>();
        if (StringUtils.isEmpty(conditionNum)) {
            return conditions;
        }
        String[] nums = conditionNum.split(";");
        for (int i = 0; i < nums.length; i++) {
            String num = nums[i];
            String[] numColumns = num.split("\\|");
            // Layout of the first segment: dimension tree model, condition field, method and
            // content at indexes 0 to 3. Only this condition is given the model id.
            if (i == 0) { // 第一个没有左括号及逻辑运算，单独处理
                int j = 0;
                BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
                bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(numColumns[j++]));
                bizRuleIfCondition.setConditionNumber(numColumns[j]);
                j++;
                // 判断是否为-in-操作
                String methodVal = numColumns[j];
                bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(methodVal));
                j++;
                // Include and not-include carry a comma-separated list, stored as multi content.
                // Other methods store a single content number.
                if (methodVal.equals(CheckMethodEnum.INCLUDE.getValue()) || methodVal.equals(CheckMethodEnum.NOT_INCLUDE.getValue())) {
                    bizRuleIfCondition.setMultiConditionContentNumber(numColumns[j]);
                } else {
                    bizRuleIfCondition.setConditionContentNumber(numColumns[j]);
                }

                bizRuleIfCondition.setModelId(modelId);
                conditions.add(bizRuleIfCondition);
                continue;
            }
            // Later segments start with an extra column, so every field shifts by one: dimension
            // at index 1 through content at index 4. A segment with fewer columns throws
            // ArrayIndexOutOfBoundsException.
            BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
            bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(numColumns[1]));
            bizRuleIfCondition.setConditionNumber(numColumns[2]);
            // 判断是否为-in-操作
            String methodVal = numColumns[3];
            bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(methodVal));
            if (methodVal.equals(CheckMethodEnum.INCLUDE.getValue()) || methodVal.equals(CheckMethodEnum.NOT_INCLUDE.getValue())) {
                bizRuleIfCondition.setMultiConditionContentNumber(numColumns[4]);
            } else {
                bizRuleIfCondition.setConditionContentNumber(numColumns[4]);
            }
            conditions.add(bizRuleIfCondition);
        }
        return conditions;
    }
}
