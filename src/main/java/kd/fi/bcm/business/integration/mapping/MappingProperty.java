/*
 * Base of the per-pair mapping rules that MappingBuilder and MappingContext read. Subclasses set
 * the pair arrays and seq in their constructors and override the service lookups. Each array
 * starts empty, so a subclass that sets nothing seeds no mappings, and seq starts at 0.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * How a source product maps to a target product: the one-to-one dimension pairs
 * ({NG-side dimension, other-side dimension}), the default source and target dimension rows
 * seeded for missing dimensions, the sequence the seeded mappings start at, and the integrate
 * services that run a scheme of this pair.
 */
public class MappingProperty {

    protected final Class<? extends IProduct> srcClass;
    protected final Class<? extends IProduct> targClass;
    /**
     * Rows of {model dimension number, other dimension number}; MappingBuilder reads indexes 0 and
     * 1 of each row.
     */
    protected String[][] onemappings = new String[0][];
    /**
     * MappingBuilder reads only index 0 of each row, as a dimension number.
     */
    protected String[][] defaultsrcmappings = new String[0][];
    protected String[][] defaulttargetmappings = new String[0][];
    /**
     * MappingBuilder pre-increments this, so seeded sequences start at seq + 1: 0 gives 1, and 1
     * gives 2.
     */
    protected int seq;

    public MappingProperty(Class<? extends IProduct> srcClass, Class<? extends IProduct> targClass) {
        this.srcClass = srcClass;
        this.targClass = targClass;
    }

    /**
     * Returns the array itself, so any change a caller makes reaches the property.
     */
    public String[][] getOnemappings() {
        return onemappings;
    }

    public String[][] getDefaultsrcmappings() {
        return defaultsrcmappings;
    }

    /**
     * Replaces the whole array; it must not be null, since MappingBuilder iterates it without a
     * check.
     */
    public void setDefaultsrcmappings(String[][] defaultsrcmappings) {
        this.defaultsrcmappings = defaultsrcmappings;
    }

    public String[][] getDefaulttargetmappings() {
        return defaulttargetmappings;
    }

    /**
     * Same rule as the source setter: the array must not be null.
     */
    public void setDefaulttargetmappings(String[][] defaulttargetmappings) {
        this.defaulttargetmappings = defaulttargetmappings;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The integrate services of a scheme of this pair; none by default.
     */
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        // A new list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    /**
     * The DI integrate services of a scheme of this pair; none by default.
     */
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        return new ArrayList<>();
    }
}
