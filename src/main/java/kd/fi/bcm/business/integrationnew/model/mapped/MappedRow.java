/*
 * Holds one mapping row's source conditions and target members in two insertion-ordered maps keyed
 * by dimension number. A source item for a dimension already present is merged into the first
 * item, while a new target replaces the earlier one. A row built with an id keeps the scheme's
 * DimMappedRelation so it can look up the single-dimension mapping of a source dimension. A row
 * built with the two-flag constructor has no id and no relation.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a combined mapping: the source conditions by source dimension number, and the target
 * members by target dimension number. A formula row carries its expression instead of source
 * conditions, identified by its uuid.
 */
public class MappedRow {

    private Long id;
    private String uuid;
    /**
     * uuid and expression stay null until setExpression is called.
     */
    private String expression;
    private final boolean negate;
    /**
     * The row was built by a service for its own matching, not loaded from a mapping.
     */
    private final boolean virtual;
    /**
     * The LinkedHashMap keeps dimensions in the order they were first added, which is also the
     * order the iterators and toString use.
     */
    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>(8);
    private final Map<String, MappedTargetItem> targMapped = new LinkedHashMap<>(8);
    private DimMappedRelation relation;

    public MappedRow(boolean negate, boolean virtual) {
        this.negate = negate;
        this.virtual = virtual;
    }

    public MappedRow(Long id, boolean negate, DimMappedRelation relation) {
        this(negate, false);
        this.id = id;
        this.relation = relation;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Sets the formula of a formula row; the uuid is the key the formula's result comes back under.
     */
    public void setExpression(String uuid, String expression) {
        this.uuid = uuid;
        this.expression = expression;
    }

    public boolean isNegate() {
        return negate;
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Map<String, MappedTargetItem> getTargMapped() {
        return targMapped;
    }

    public void addSrcMapped(MappedSourceItem item) {
        // The key is the dimension number, so two items for one dimension end up as a single
        // entry.
        MappedSourceItem old = srcMapped.get(item.getMappedDim().getNumber());
        if (old == null) {
            srcMapped.put(item.getMappedDim().getNumber(), item);
        } else {
            old.mergeSourceItem(item);
        }
    }

    public void addTargMapped(MappedTargetItem item) {
        targMapped.put(item.getMappedDim().getNumber(), item);
    }

    public Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator() {
        return srcMapped.entrySet().iterator();
    }

    public Iterator<Map.Entry<String, MappedTargetItem>> targMappediterator() {
        return targMapped.entrySet().iterator();
    }

    /**
     * The single-dimension mapping whose source dimension is the given one, or null.
     */
    public DimMappedRelation.SingleDimRelationPair getDimRelationBySrcDim(MappedDimItem srcDim) {
        // A row without a relation, or a null dimension, gives null.
        if (relation == null || srcDim == null) {
            return null;
        }
        // Looks up by the dimension's id, so when several mappings start from that dimension, the
        // one with the lowest seq is returned.
        return relation.getSingeDimRelationByDimId(srcDim.getId());
    }

    @Override
    public String toString() {
        return "MappedRow{id=" + id + ", src=" + srcMapped.values() + ", targ=" + targMapped.values() + '}';
    }
}
