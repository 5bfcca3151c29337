/*
 * Manages aggregation shield rules of one model. getShieldRule normalizes a list of dimension
 * short numbers and finds or creates the matching bcm_shieldrule row. It also creates the cube
 * rule under the number "SR_" plus the joined short numbers. save links a dimension member to a
 * rule in bcm_membershieldrule and then sets the same rule on the cube member. The static readers
 * map members back to their shielded short numbers.
 */
package kd.fi.bcm.business.olap.shield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 屏蔽维度（聚合屏蔽规则）：成员向上汇总时不沿所列维度汇总。规则（bcm_shieldrule）以维度简码的有序、逗号分隔串为内容，
 * 在 OLAP 中以规则编码建为聚合屏蔽规则；成员的规则记在 bcm_membershieldrule 中并同步到 OLAP 成员上。
 */
public class ShieldRuleBulider {

    /**
     * Each row holds the model, the rule number and the normalized short number text, "shielddim".
     */
    private static final String RULE_ENTITY = "bcm_shieldrule";
    /**
     * One row per dimension and member, pointing to its rule.
     */
    private static final String MEMBER_RULE_ENTITY = "bcm_membershieldrule";
    /**
     * Cube rule numbers are this prefix plus the short numbers joined by "_".
     */
    private static final String RULE_PREFIX = "SR_";

    /**
     * Every lookup and every new row is scoped to this model.
     */
    private final long modelId;

    public ShieldRuleBulider(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The id of the rule shielding the dimensions (short numbers, comma separated, any order),
     * created, also in the cube, when the model has none yet. The dimension dimId itself is not a
     * part of it.
     */
    public long getShieldRule(long dimId, String ruleStr) {
        // Normalizing makes " ENT,ACC ,ENT" and "ACC,ENT" find the same rule, "ACC,ENT".
        String shieldDim = normalize(ruleStr);
        // A rule is matched by its normalized text, so each set of dimensions has at most one rule
        // per model when every rule goes through here.
        DynamicObject rule = QueryServiceHelper.queryOne(RULE_ENTITY, "id",
                new QFilter("model", "=", modelId).and("shielddim", "=", shieldDim).toArray());
        if (rule != null) {
            return rule.getLong("id");
        }
        // The cube calls need the model number, not its id.
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Maps the model's short numbers to full numbers, because the cube rule is defined over
        // full dimension numbers.
        Map<String, String> shortToNumber = new HashMap<>(16);
        MemberReader.getDimDyoByModelId(modelId).values()
                .forEach(d -> shortToNumber.put(d.getString("shortnumber"), d.getString("number")));
        List<String> dims = new ArrayList<>(4);
        // Short numbers the model does not know are left out of the cube rule, but they stay in
        // the stored text and the rule number.
        for (String shortNumber : shieldDim.split(",")) {
            if (shortToNumber.containsKey(shortNumber)) {
                dims.add(shortToNumber.get(shortNumber));
            }
        }
        // For example, "ACC,ENT" gives "SR_ACC_ENT". Null or blank input normalizes to "" and
        // gives just "SR_".
        String number = RULE_PREFIX + shieldDim.replace(',', '_');
        DynamicObject newRule = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
        newRule.set("model", modelId);
        newRule.set("number", number);
        newRule.set("shielddim", shieldDim);
        // The row is saved before the cube is touched, so a cube failure still leaves the saved
        // row behind.
        SaveServiceHelper.save(new DynamicObject[]{newRule});
        // The cube rule is created only when the cube lacks it, so a rule already in the cube is
        // reused and not redefined.
        if (!OlapServiceHelper.existAggShieldRule(modelNum, number)) {
            OlapServiceHelper.createAggShieldRule(modelNum, number, dims);
        }
        return newRule.getLong("id");
    }

    /**
     * Gives the member of the dimension the rule, also on the cube member.
     */
    public void save(long dimId, long memberId, long ruleId) {
        // Found by dimension and member only, without the model; an existing row keeps its model.
        QFilter filter = new QFilter("dimension", "=", dimId).and("member", "=", memberId);
        DynamicObject memberRule = BusinessDataServiceHelper.loadSingle(MEMBER_RULE_ENTITY, "id,model,dimension,member,shieldrule",
                filter.toArray());
        if (memberRule == null) {
            memberRule = BusinessDataServiceHelper.newDynamicObject(MEMBER_RULE_ENTITY);
            memberRule.set("model", modelId);
            memberRule.set("dimension", dimId);
            memberRule.set("member", memberId);
        }
        // An existing link is overwritten, so each member has one rule for its dimension.
        memberRule.set("shieldrule", ruleId);
        SaveServiceHelper.save(new DynamicObject[]{memberRule});
        // Only the rule number is needed for the cube call.
        DynamicObject rule = QueryServiceHelper.queryOne(RULE_ENTITY, "number", new QFilter("id", "=", ruleId).toArray());
        String dimNum = MemberReader.getDimensionNumById(dimId);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode member = MemberReader.findMemberById(modelNum,
                MemberReader.getEntityNumberByDim(modelNum, dimNum), memberId);
        // The cube member is updated only when both the rule row and the cached member are found;
        // otherwise only the database link changes.
        if (rule != null && member != IDNumberTreeNode.NotFoundTreeNode) {
            OlapServiceHelper.setMemberAggShieldRule(modelNum, dimNum, member.getNumber(), rule.getString("number"));
        }
    }

    /**
     * The dimensions that members of the dimension dimId may be shielded from: the model's other
     * dimensions, by short number and name.
     */
    public List<ComboItem> getComboItem(long dimId) {
        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject dim : MemberReader.getDimDyoByModelId(modelId).values()) {
            // The dimension itself is left out, so members cannot be shielded from their own
            // dimension.
            if (dim.getLong("id") != dimId) {
                items.add(new ComboItem(new LocaleString(dim.getString("name")), dim.getString("shortnumber")));
            }
        }
        return items;
    }

    /**
     * The shielded dimensions (short numbers, comma separated) of the member, or null when it has
     * no rule.
     */
    public static String getRuleStrByMem(long dimId, Object memberId) {
        DynamicObject row = QueryServiceHelper.queryOne(MEMBER_RULE_ENTITY, "shieldrule.shielddim",
                new QFilter("dimension", "=", dimId).and("member", "=", Long.valueOf(String.valueOf(memberId))).toArray());
        return row == null ? null : row.getString("shieldrule.shielddim");
    }

    /**
     * Member id -> shielded dimensions, for the members of the dimension that have a rule.
     */
    public static Map<Long, String> getRuleStrByMemList(long modelId, long dimId, Set<Long> memberIds) {
        Map<Long, String> rules = new HashMap<>(16);
        // Null or empty ids return an empty map without a query.
        if (memberIds == null || memberIds.isEmpty()) {
            return rules;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("member", "in", memberIds);
        for (DynamicObject row : QueryServiceHelper.query(MEMBER_RULE_ENTITY, "member,shieldrule.shielddim", filter.toArray())) {
            // Members without a row are absent from the map.
            rules.put(row.getLong("member"), row.getString("shieldrule.shielddim"));
        }
        return rules;
    }

    /**
     * Trims the short numbers, drops blanks and duplicates, and sorts them in string order, so the
     * same set always gives the same text; null gives "".
     */
    private static String normalize(String ruleStr) {
        Set<String> dims = new TreeSet<>();
        if (ruleStr != null) {
            Arrays.stream(ruleStr.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(dims::add);
        }
        return String.join(",", dims);
    }
}
