/*
 * Converts a spread dimension entry to stored rows and back. Saving turns one entry into a one-row
 * collection under the given parent and numbers the row from a counter shared across entries.
 * Loading walks the stored rows and skips those without a dimension. For each remaining row it
 * rebuilds the dimension, looks up the member in the model's member cache when a member id is
 * stored, and finally sorts the entries by sequence.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A spread (row) dimension of an adjustment or adjustment template: the dimension whose members
 * each entry row fills in (spreadmembentry: spreaddimension, spreadmembid, spreadentitysign, seq).
 * A member is set only where the spread dimension is fixed for all rows.
 */
public class SpreadDimensionEntry extends AdjustBaseEntry
        implements ILoader<DynamicObjectCollection, List<SpreadDimensionEntry>, DynaEntityObject> {

    private static final long serialVersionUID = 1L;

    public SpreadDimensionEntry(DynaEntityObject adjust) {
        super(adjust);
        // The row entity comes from the owning object, so the same class saves rows under either
        // an adjustment or a template.
        setDataEntityNumber(adjust.getSpreadDataEntityNumber());
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("spreaddimension", this.getDimension().getId());
        // The member and sign fields are written only when the row entity declares them. A null
        // member is stored as 0, which loading reads as "no fixed member".
        if (dyna.getDynamicObjectType().getProperty("spreadmembid") != null) {
            dyna.set("spreadmembid", this.getMember() == null ? 0L : this.getMember().getId());
        }
        if (dyna.getDynamicObjectType().getProperty("spreadentitysign") != null) {
            dyna.set("spreadentitysign", this.getNumber());
        }
        // Takes the next value from the shared counter, so entries saved one after another get
        // consecutive sequences, such as 0, 1, 2 from a counter that starts at 0.
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

    @Override
    public List<SpreadDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<DynaEntityObject> s) {
        List<SpreadDimensionEntry> entries = new ArrayList<>(10);
        // The model id comes from the template's "model" value, or 0 when it is missing; the value
        // must be a Number for the cast to succeed.
        long modelId = ((Number) getTemplate().getOrDefault("model", 0L)).longValue();
        for (DynamicObject o : t) {
            DynamicObject dyna = o.getDynamicObject("spreaddimension");
            if (dyna == null) {
                continue;
            }
            // Each entry gets its owner from the supplier, not from this object.
            SpreadDimensionEntry entry = new SpreadDimensionEntry(s.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            Dimension d = new Dimension();
            loadSimpleDynamicObject(d, dyna);
            d.setMemberEntityNumber(dyna.getString("membermodel"));
            if (dyna.containsProperty("fieldmapped")) {
                d.setFieldmapped(dyna.getString("fieldmapped"));
            }
            entry.setDimension(d);
            if (o.getDynamicObjectType().getProperty("spreadmembid") != null && o.getLong("spreadmembid") != 0L) {
                entry.setMember(queryMember(modelId, o.getLong("spreadmembid"), d));
            }
            String sign = o.getDynamicObjectType().getProperty("spreadentitysign") != null
                    ? o.getString("spreadentitysign") : null;
            // An empty sign falls back to the dimension's member entity number.
            entry.setNumber(StringUtils.isEmpty(sign) ? d.getMemberEntityNumber() : sign);
            entries.add(entry);
        }
        // Sorts by the stored seq, so the list order does not depend on the order in which rows
        // were read.
        entries.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        return entries;
    }

    private Member queryMember(long modelId, long membId, Dimension d) {
        Member m = new Member();
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, d.getMemberEntityNumber(), membId);
        // A member that is not found still comes back as a Member with its entity number and
        // dimension, but with no id, name or number.
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            m.setId(node.getId());
            m.setName(node.getName());
            m.setNumber(node.getNumber());
        }
        m.setDataEntityNumber(d.getMemberEntityNumber());
        m.setDimension(d);
        return m;
    }
}
