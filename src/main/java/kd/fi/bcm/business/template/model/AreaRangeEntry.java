/*
 * Represents one template area as an entry holding its range text and its row and column dimension
 * entries, and converts it in both directions. loadDynaObject builds areas from stored rows, hands
 * the row and column detail lines to RowDimensionEntry and ColDimensionEntry, and sorts the areas
 * by seq. genDynamicObjectCollection writes one area with the next number from the parent counter.
 * It then writes the area's detail lines, numbering rows and columns separately.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 模板区域：区域范围（如 A1:D10）及其行、列维度成员
 */
public class AreaRangeEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<AreaRangeEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    private static final String ROW_DETAIL = "rowmembdetail";
    private static final String COL_DETAIL = "colmembdetail";

    public AreaRangeEntry(TemplateModel template) {
        put("template", template);
        // Both lists start empty, and loadDynaObject fills them through the getters.
        put("rowdims", new ArrayList<RowDimensionEntry>());
        put("coldims", new ArrayList<ColDimensionEntry>());
        setDataEntityNumber("bcm_templateentity.areapositionentry");
    }

    public String getAreaRange() {
        return get("areaposition");
    }

    public void setAreaRange(String areaRange) {
        put("areaposition", areaRange);
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return get("rowdims");
    }

    public List<ColDimensionEntry> getColDimEntries() {
        return get("coldims");
    }

    private TemplateModel getTemplate() {
        return get("template");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("areaposition", getAreaRange());
        // The area takes the caller's counter value, so sibling areas written with one counter get
        // consecutive seq numbers.
        dyna.set("seq", incrementer.getAndIncrement());
        DynamicObjectCollection rows = dyna.getDynamicObjectCollection(ROW_DETAIL);
        // Row and column details each restart at 1 inside this area, independent of the area
        // counter. For example, 2 row members and 3 column members give row seq 1..2 and column
        // seq 1..3.
        AtomicInteger rowSeq = new AtomicInteger(1);
        for (RowDimensionEntry e : getRowDimEntries()) {
            // Each row dimension continues the shared rowSeq, so the members of all row dimensions
            // are numbered in one run without repeats.
            rows.addAll(e.genDynamicObjectCollection(dyna, rowSeq));
        }
        DynamicObjectCollection cols = dyna.getDynamicObjectCollection(COL_DETAIL);
        AtomicInteger colSeq = new AtomicInteger(1);
        for (ColDimensionEntry e : getColDimEntries()) {
            cols.addAll(e.genDynamicObjectCollection(dyna, colSeq));
        }
        // The returned collection holds only this area; the caller merges it with its siblings.
        coll.add(dyna);
        return coll;
    }

    @Override
    public List<AreaRangeEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> s) {
        // The template is taken from the supplier once and shared by every area and all their
        // dimension entries.
        TemplateModel template = s.get();
        List<AreaRangeEntry> entries = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            AreaRangeEntry entry = new AreaRangeEntry(template);
            entry.setId(row.getLong("id"));
            entry.setSeq(row.getInt("seq"));
            entry.setAreaRange(row.getString("areaposition"));
            entry.getRowDimEntries().addAll(
                    new RowDimensionEntry(template).loadDynaObject(row.getDynamicObjectCollection(ROW_DETAIL), s));
            entry.getColDimEntries().addAll(
                    new ColDimensionEntry(template).loadDynaObject(row.getDynamicObjectCollection(COL_DETAIL), s));
            entries.add(entry);
        }
        // Areas come back ordered by their stored seq, whatever order the rows arrived in.
        entries.sort((a, b) -> a.getSeq() - b.getSeq());
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds areaposition to the keys that the base check accepts.
        return super.isIncludeField(key) || "areaposition".equals(key);
    }
}
