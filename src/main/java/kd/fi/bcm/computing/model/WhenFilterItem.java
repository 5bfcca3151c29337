/*
 * Collects the conditions of one when() clause in two ordered lists: one for conditions on source
 * columns and one for source-to-target matches. The getters return the live lists, so items added
 * through them or through the add methods end up in the same place.
 */
package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The conditions of one when() clause of a copy between extend models: conditions on source
 * columns and matches of source to target columns.
 */
public class WhenFilterItem {

    private final List<NormalFilterItem> normals = new ArrayList<>(4);
    private final List<SpecialFilterItem> specials = new ArrayList<>(4);

    public List<NormalFilterItem> getNormals() {
        return normals;
    }

    public List<SpecialFilterItem> getSpecials() {
        return specials;
    }

    public void addNormal(NormalFilterItem item) {
        normals.add(item);
    }

    public void addSpecial(SpecialFilterItem item) {
        specials.add(item);
    }

    /** Limits the clause to the audit trail member. */
    public void addATNormal(String auditTrail) {
        // The column is the audit trail dimension number with condition "=", so the clause keeps
        // only source rows of that one member.
        NormalFilterItem item = new NormalFilterItem(DimTypesEnum.AUDITTRIAL.getNumber(), "=");
        item.setValue(auditTrail);
        normals.add(item);
    }
}
