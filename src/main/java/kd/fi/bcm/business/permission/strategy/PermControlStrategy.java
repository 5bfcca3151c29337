/*
 * Expands a permission item to the members it covers, with one shared instance per range value
 * built in the static block. matchItems hands each covered member to a consumer as an id and
 * number, and buildFilterByScope collects those ids into a QFilter. Ordinary items are expanded in
 * their own entity's member tree, while a custom-property item holds a property value id instead.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 按范围（RangeEnum）判定权限项覆盖的成员。普通成员按成员树展开；自定义属性项先展开属性值，再取带有这些属性值的成员。
 */
public class PermControlStrategy implements IControl {

    private static final String PROPERTY_VALUE_ENTITY = "bcm_definedpropertyvalue";

    /**
     * Filled for every RangeEnum value, so getStrategy never returns null.
     */
    private static final Map<RangeEnum, IControl> STRATEGIES = new EnumMap<>(RangeEnum.class);

    static {
        for (RangeEnum range : RangeEnum.values()) {
            STRATEGIES.put(range, new PermControlStrategy(range));
        }
    }

    private final RangeEnum range;

    private PermControlStrategy(RangeEnum range) {
        this.range = range;
    }

    /**
     * The strategy of the range; a null range counts as the member itself.
     */
    public static IControl getStrategy(RangeEnum range) {
        return STRATEGIES.get(range == null ? RangeEnum.VALUE_10 : range);
    }

    @Override
    public void matchItems(MembBaseItem item, Consumer<SimpleItem> consumer) {
        String modelId = String.valueOf(item.getModelId());
        if (!item.isCustom()) {
            // Numbers come from the cached tree; an id the cache lacks is passed on with a null
            // number.
            Map<Long, IDNumberTreeNode> nodes = MemberReader.getAllNodeFromCache(item.getEntityNum(), item.getModelId());
            for (Long id : QueryMemberDetailsHelper.queryMemberIdsByRange(item.getEntityNum(), item.getmId(),
                    range.getValue(), modelId, DetailTypeEnum.MEMBERPERM)) {
                IDNumberTreeNode node = nodes.get(id);
                consumer.accept(new SimpleItem(id, node == null ? null : node.getNumber()));
            }
            return;
        }
        // custom property: the values in range, then the members holding one of them
        DynamicObject value = QueryServiceHelper.queryOne(PROPERTY_VALUE_ENTITY, "propertyid.number",
                new QFilter("id", "=", item.getmId()).toArray());
        // An id with no property value row yields no members.
        if (value == null) {
            return;
        }
        String prop = value.getString("propertyid.number");
        Map<Long, IDNumberTreeNode> valueNodes = MemberReader.getAllNodeFromCache(PROPERTY_VALUE_ENTITY, item.getModelId());
        Set<String> valueNumbers = new HashSet<>(16);
        // Example: value East whose range includes East1 and East2 gives the value numbers {East,
        // East1, East2}.
        for (Long id : QueryMemberDetailsHelper.queryMemberIdsByRange(PROPERTY_VALUE_ENTITY, item.getmId(),
                range.getValue(), modelId, DetailTypeEnum.MEMBERPERM)) {
            IDNumberTreeNode node = valueNodes.get(id);
            if (node != null) {
                valueNumbers.add(node.getNumber());
            }
        }
        // Every member of the entity is scanned, so the cost grows with the dimension's size.
        for (IDNumberTreeNode member : MemberReader.getAllNodeFromCache(item.getEntityNum(), item.getModelId()).values()) {
            String memberValue = member.getCustomPropVal(prop);
            // When the property number finds no value, the lower-cased number is tried, e.g.
            // "Region" then "region".
            if (memberValue == null && prop != null) {
                memberValue = member.getCustomPropVal(prop.toLowerCase());
            }
            if (memberValue != null && valueNumbers.contains(memberValue)) {
                consumer.accept(new SimpleItem(member.getId(), member.getNumber()));
            }
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem item) {
        Set<Object> ids = new HashSet<>(16);
        // The consumer only gathers ids, so numbers are discarded and duplicate ids collapse.
        matchItems(item, m -> ids.add(m.id));
        return new QFilter("id", "in", ids);
    }
}
