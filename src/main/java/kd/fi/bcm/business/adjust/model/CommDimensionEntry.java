/*
 * One common-dimension entry of a template, holding a dimension, an optional member and an
 * optional number. genDynamicObjectCollection turns the entry into a one-row
 * DynamicObjectCollection with a sequence number. As an ILoader, loadDynaObject turns a stored
 * collection back into entries sorted by seq. Members are resolved through MemberReader using the
 * template's model id.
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
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class CommDimensionEntry extends AdjustBaseEntry implements ILoader<DynamicObjectCollection, List<CommDimensionEntry>, DynaEntityObject> {

    private static final long serialVersionUID = 1L;

    public CommDimensionEntry(DynaEntityObject adjust) {
        super(adjust);
        // Takes the entry data entity number from the owner, e.g.
        // "bcm_adjusttemplate.commembentry" for AdjustTemplateModel.
        setDataEntityNumber(adjust.getCommonDataEntityNumber());
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("comdimension", this.getDimension().getId());
        // A missing member is saved as id 0.
        dyna.set("commembid", this.getMember() == null ? 0L : this.getMember().getId());
        // "comentitysign" is written only when the entity type defines that property.
        if (dyna.getDynamicObjectType().getProperty("comentitysign") != null) {
            dyna.set("comentitysign", this.getNumber());
        }
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

    @Override
    public List<CommDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<DynaEntityObject> s) {
        List<CommDimensionEntry> entries = new ArrayList<>(10);
        long modelId = (Long) getTemplate().getOrDefault("model", 0L);
        for (DynamicObject o : t) {
            CommDimensionEntry entry = new CommDimensionEntry(s.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            kd.fi.bcm.business.template.model.Dimension d = new kd.fi.bcm.business.template.model.Dimension();
            DynamicObject dyna = o.getDynamicObject("comdimension");
            loadSimpleDynamicObject(d, dyna);
            d.setDataEntityNumber(dyna.getDataEntityType().getName());
            d.setMemberEntityNumber(dyna.getString("membermodel"));
            entry.setDimension(d);
            entry.setMember(queryMember(modelId, o.getLong("commembid"), d));
            if (o.getDynamicObjectType().getProperty("comentitysign") != null) {
                // An empty sign falls back to the dimension's member entity number. Without the
                // property, the entry number is left unset.
                if (StringUtils.isEmpty(o.getString("comentitysign"))) {
                    entry.setNumber(d.getMemberEntityNumber());
                } else
                    entry.setNumber(o.getString("comentitysign"));
            }
            entries.add(entry);
        }
        // Sorting by seq makes the result independent of the stored collection's order.
        entries.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        return entries;
    }

    /**
     * A member not found still gets its entity number and dimension, but its id, name and number
     * stay unset.
     */
    private Member queryMember(long modelId, Long membId, kd.fi.bcm.business.template.model.Dimension d) {
        Member m = new Member();
        IDNumberTreeNode commemb = MemberReader.findMemberById(modelId, d.getMemberEntityNumber(), membId);
        if (commemb != IDNumberTreeNode.NotFoundTreeNode) {
            m.setId(commemb.getId());
            m.setName(commemb.getName());
            m.setNumber(commemb.getNumber());
        }
        m.setDataEntityNumber(d.getMemberEntityNumber());
        m.setDimension(d);
        return m;
    }

}
