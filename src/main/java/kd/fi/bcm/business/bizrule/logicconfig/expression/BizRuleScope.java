/*
 * Splits a rule's scope text into per-dimension entries. It also turns one entry's member text
 * into a JSON list of member ids and range values. parseScope only splits text, while
 * getHiddenValue resolves member numbers through MemberReader within the model.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 业务规则逻辑配置中一个维度的执行范围。配置文本以分号分隔各维度，每项为“维度编码|成员@范围,成员@范围”，
 * 范围为范围编码（如 Self），省略时为成员本身。
 */
public class BizRuleScope {

    private String dimension;
    private String includeNumber;

    public String getDimension() {
        return dimension;
    }

    public String getIncludeNumber() {
        return includeNumber;
    }

    /**
     * modelId is not used while parsing. For example, "Account|A1@Self,A2;;Entity" gives one
     * scope, Account with "A1@Self,A2"; the empty item and "Entity" (which has no '|') are
     * dropped.
     */
    public static List<BizRuleScope> parseScope(String scopeText, long modelId) {
        List<BizRuleScope> scopes = new ArrayList<>(4);
        if (scopeText == null || scopeText.trim().isEmpty()) {
            return scopes;
        }
        for (String item : scopeText.split(";")) {
            // A limit of 2 keeps any further '|' inside the member text instead of splitting on
            // it.
            String[] cols = item.split("\\|", 2);
            if (cols.length < 2 || cols[0].trim().isEmpty()) {
                continue;
            }
            BizRuleScope scope = new BizRuleScope();
            scope.dimension = cols[0].trim();
            scope.includeNumber = cols[1].trim();
            scopes.add(scope);
        }
        return scopes;
    }

    /**
     * 范围成员的 JSON 列表：[{"id":成员id,"scope":范围值}]；体系中不存在的成员略去。
     */
    public static String getHiddenValue(long modelId, String dimension, String includeNumber) {
        // Blank member text returns null rather than a JSON list. Text whose members are all
        // unknown still returns the JSON of an empty list.
        if (includeNumber == null || includeNumber.trim().isEmpty()) {
            return null;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<Map<String, Object>> members = new ArrayList<>(4);
        for (String item : includeNumber.split(",")) {
            // The split is made only at the first '@'. An item without '@' has one part, and so
            // has no range.
            String[] parts = item.trim().split("@", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimension, parts[0]);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // VALUE_10 is used both when no range is written and when RangeEnum does not recognise
            // the range number.
            RangeEnum range = parts.length > 1 ? RangeEnum.getRangeByNumber(parts[1]) : RangeEnum.VALUE_10;
            Map<String, Object> m = new HashMap<>(2);
            m.put("id", node.getId());
            m.put("scope", (range == null ? RangeEnum.VALUE_10 : range).getValue());
            members.add(m);
        }
        return SerializationUtils.toJsonString(members);
    }
}
