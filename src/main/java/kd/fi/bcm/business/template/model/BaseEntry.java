/*
 * Supplies the shared load and write logic for template entries that pair one dimension with a
 * list of members. Stored rows, one per member, are grouped by dimension id into one entry each by
 * loadMembersByDimension, with dimensions built by loadDimension and members by loadMember.
 * genMemberRows reverses this by writing one row per member. Subclasses name the dimension, member
 * and scope fields. They must also put an empty list under MEMBERS in their constructor, because
 * both paths read that list without creating it.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 模板分录基类：所属模板下的维度与成员
 */
public class BaseEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    /** 按维度归集的成员列表所在的键 */
    protected static final String MEMBERS = "members";

    public BaseEntry(TemplateModel template) {
        put("template", template);
    }

    /**
     * 由维度动态对象构建维度实体（含成员实体标识）
     */
    protected static Dimension loadDimension(DynamicObject dimDyo) {
        Dimension dimension = new Dimension();
        dimension.loadSimpleDynamicObject(dimDyo);
        dimension.setDataEntityNumber(dimDyo.getDataEntityType().getName());
        dimension.setMemberEntityNumber(dimDyo.getString("membermodel"));
        dimension.setFieldmapped(dimDyo.getString("fieldmapped"));
        return dimension;
    }

    /**
     * 构建维度成员：id与范围取自分录，名称编码取自成员缓存，未找到时只保留id与范围
     */
    protected static Member loadMember(long modelId, Dimension dimension, long memberId, int scope) {
        Member member = new Member();
        String entityName = dimension.getMemberEntityNumber();
        member.setId(memberId);
        member.setDataEntityNumber(entityName);
        // Without a member entity number the cache is not consulted, so the member keeps only its
        // id, scope and dimension.
        if (entityName != null && !entityName.isEmpty()) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, memberId);
            // Both null and the NotFoundTreeNode marker count as a miss, and the member then keeps
            // only its id, entity number, scope and dimension.
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                member.loadSimpleDynamicObject(node, entityName);
            }
        }
        member.setScope(scope);
        member.setDimension(dimension);
        return member;
    }

    /**
     * 分录行按维度归集为分录对象：一个维度一个对象，成员按行序排列，对象按首行序号排序
     */
    protected static <E extends BaseEntry> List<E> loadMembersByDimension(DynamicObjectCollection rows,
            String dimField, String memberField, String scopeField, long modelId, Supplier<E> factory) {
        Map<Long, E> dim2Entry = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            DynamicObject dimDyo = row.getDynamicObject(dimField);
            // Rows with no dimension are dropped.
            if (dimDyo == null) {
                continue;
            }
            long dimId = dimDyo.getLong("id");
            E entry = dim2Entry.get(dimId);
            // Only the first row seen for a dimension sets the entry's id, seq and dimension;
            // later rows only add members. For example, rows (seq 1, D1, m1), (seq 2, D2, m5) and
            // (seq 3, D1, m2) give D1 with [m1,m2] at seq 1 and D2 with [m5] at seq 2.
            if (entry == null) {
                entry = factory.get();
                entry.setId(row.getLong("id"));
                entry.setSeq(row.getInt("seq"));
                entry.setDimension(loadDimension(dimDyo));
                dim2Entry.put(dimId, entry);
            }
            List<Member> members = entry.get(MEMBERS);
            // Members keep the order of the rows, and a member repeated in the rows is added
            // twice.
            members.add(loadMember(modelId, entry.getDimension(), row.getLong(memberField), row.getInt(scopeField)));
        }
        List<E> entries = new ArrayList<>(dim2Entry.values());
        // Entries are ordered by the seq of their first row, not by the order in which the
        // dimensions were met.
        entries.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        return entries;
    }

    /**
     * 每个成员生成一行分录，序号沿用上级计数器
     */
    protected DynamicObjectCollection genMemberRows(DynamicObject parent, AtomicInteger incrementer,
            String dimField, String memberField, String scopeField) {
        // dyna is used only to give the collection this entry's type; every member row is a new
        // object.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        List<Member> members = get(MEMBERS);
        for (Member m : members) {
            DynamicObject row = newSimpleDynamicObject();
            // Each member row repeats the entry's dimension id.
            row.set(dimField, getDimension().getId());
            row.set(memberField, m.getId());
            row.set(scopeField, m.getScope());
            // Sequence numbers continue the caller's counter, so several entries sharing one
            // counter number their rows without gaps or repeats.
            row.set("seq", incrementer.getAndIncrement());
            coll.add(row);
        }
        return coll;
    }

    protected static long modelIdOf(Supplier<TemplateModel> s) {
        TemplateModel template = s.get();
        // With no template the model id is 0, and members are still looked up in the cache with
        // that id.
        return template == null ? 0L : template.getModelId();
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds the members list and the dimension to the keys that the base check accepts.
        return super.isIncludeField(key) || MEMBERS.equals(key) || "dimension".equals(key);
    }
}
