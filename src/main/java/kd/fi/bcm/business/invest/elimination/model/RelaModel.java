/*
 * Holds one investment relation's fields as public members, while the HashMap it extends carries
 * further flags by key. dispenseTmpls is an anonymous ArrayList whose add records each row's
 * temp.id in dispenseTmplIds. Equality and hashing go by identity, so two relations with equal
 * fields and flags stay separate keys in sets and maps.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One investment relation an elimination is generated for: the holding and invested companies,
 * the merge org, the relation type and its category, the templates dispensed to it, and further
 * flags of the relation under their keys.
 */
public class RelaModel extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public long holdCompanyId;
    public String holdCompanyNum;
    public String holdCompanyName;
    public long invCompanyId;
    public String invCompanyNum;
    public String invCompanyName;
    public long mergeId;
    public String mergeNum;
    public boolean isUsedInvAdjElimTmpl;
    /** ids of the dispensed templates, kept in step with dispenseTmpls */
    public final Set<Long> dispenseTmplIds = new HashSet<>(8);
    /** the effect-template rows dispensing templates to this relation */
    public final ArrayList<DynamicObject> dispenseTmpls = new ArrayList<DynamicObject>() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(DynamicObject row) {
            long id = row.getLong("temp.id");
            // A row without a template (id 0) is still listed but adds no id.
            if (id != 0L) {
                dispenseTmplIds.add(id);
            }
            return super.add(row);
        }
    };
    private String relationType;
    private String categorized;

    public String getHoldCompanyNum() {
        return holdCompanyNum;
    }

    public String getHoldCompanyName() {
        return holdCompanyName;
    }

    public String getInvCompanyNum() {
        return invCompanyNum;
    }

    public String getInvCompanyName() {
        return invCompanyName;
    }

    public String getMergeNum() {
        return mergeNum;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public ArrayList<DynamicObject> getDispenseTmpls() {
        return dispenseTmpls;
    }

    /** a relation is itself, whatever flags it holds */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        // Identity hashing keeps the hash stable while flags are put into the map, which a
        // content-based HashMap hash would not.
        return System.identityHashCode(this);
    }
}
