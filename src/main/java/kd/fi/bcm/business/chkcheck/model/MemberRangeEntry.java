/*
 * Groups the rows of a check formula's member range entry by dimension into one entry per
 * dimension. Each entry keeps the owning formula model, a Dimension built from the row's dimension
 * object, and a list of ChkMember stored under the "members" key. loadDynaObject does the grouping
 * and fills member number and name from a prefetched member map. isIncludeField adds "members" to
 * the fields the base class includes.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 勾稽公式的一个维度的成员范围（bcm_chkformulasetting 的 memberrange 分录，同一维度的行合为一项）。
 */
public class MemberRangeEntry extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    private static final String MEMBERS = "members";

    /**
     * Transient, so the formula reference is left out of Java serialization and is null in a
     * deserialized entry.
     */
    private final transient ChkFormulaModel formula;
    private Dimension dimension;

    public MemberRangeEntry(ChkFormulaModel formula) {
        this.formula = formula;
        // Every entry starts with an empty members list, and loadDynaObject appends to it.
        put(MEMBERS, new ArrayList<ChkMember>(4));
        setDataEntityNumber("bcm_chkformulasetting.memberrange");
    }

    public ChkFormulaModel getFormula() {
        return formula;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public List<ChkMember> getAllMembProperties() {
        return get(MEMBERS);
    }

    /**
     * 按维度归并分录行；成员的编码名称取自 memberMap（成员实体 -> 成员id -> 成员），找不到时只保留id。
     */
    public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<ChkFormulaModel> s,
                                                 Map<String, Map<Long, DynamicObject>> memberMap) {
        // All entries built by this call share the one model the supplier returns.
        ChkFormulaModel model = s.get();
        // LinkedHashMap keeps dimensions in first-seen order, so the result follows row order. For
        // example, rows (dimA, m1), (dimB, m2), (dimA, m3) give two entries: dimA [m1, m3] and
        // dimB [m2].
        Map<Long, MemberRangeEntry> dim2Entry = new LinkedHashMap<>(8);
        if (rows == null) {
            return new ArrayList<>(0);
        }
        for (DynamicObject row : rows) {
            DynamicObject dimDyo = row.getDynamicObject("dimension");
            // Rows without a dimension are dropped.
            if (dimDyo == null) {
                continue;
            }
            MemberRangeEntry entry = dim2Entry.get(dimDyo.getLong("id"));
            if (entry == null) {
                entry = new MemberRangeEntry(model);
                // The entry takes the id of the first row seen for its dimension.
                entry.setId(row.getLong("id"));
                Dimension dimension = new Dimension();
                dimension.setId(dimDyo.getLong("id"));
                dimension.setName(dimDyo.getString("name"));
                dimension.setNumber(dimDyo.getString("number"));
                dimension.setMemberEntityNumber(dimDyo.getString("membermodel"));
                dimension.setShortNumber(dimDyo.getString("shortnumber"));
                entry.setDimension(dimension);
                dim2Entry.put(dimDyo.getLong("id"), entry);
            }
            ChkMember member = new ChkMember();
            long memberId = row.getLong("membid");
            member.setId(memberId);
            member.setScope(row.getInt("membbound"));
            member.setLimittype(row.getString("limittype"));
            member.setMembboundtype(row.getString("membboundtype"));
            // Members are looked up under the dimension's member entity. With no map, no entity
            // map or no such id, number and name stay unset and only the id is kept.
            Map<Long, DynamicObject> members = memberMap == null ? null : memberMap.get(dimDyo.getString("membermodel"));
            DynamicObject memberDyo = members == null ? null : members.get(memberId);
            if (memberDyo != null) {
                member.setNumber(memberDyo.getString("number"));
                member.setName(memberDyo.getString("name"));
            }
            entry.getAllMembProperties().add(member);
        }
        return new ArrayList<>(dim2Entry.values());
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || MEMBERS.equals(key);
    }
}
