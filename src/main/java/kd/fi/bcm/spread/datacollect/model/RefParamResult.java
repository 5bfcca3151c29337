/*
 * Holds the parameter maps that one batch of fetch formulas produces, so later steps can read them
 * together. It is a plain bean: every field stays null until its setter is called. The multimaps
 * let one key carry several values, so one general-ledger member can map to several model members
 * and the other way round.
 */
package kd.fi.bcm.spread.datacollect.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;

/**
 * The parameters gathered for a batch of fetch formulas: the members each referenced dimension
 * takes (refParam), those of floating parameters, the general-ledger members mapped to the
 * model's members both ways, and for V_DATA formulas the returned dimensions, the variable
 * dimensions and the page members of each template.
 */
public class RefParamResult {

    /**
     * A set per key, so a member named by several formulas is kept once.
     */
    private Map<String, Set<String>> refParam;
    private Map<String, Set<String>> floatParam;
    /**
     * HashMultimap keeps distinct key-value pairs, so a pair added twice is stored once while a
     * key can still carry several values.
     */
    private HashMultimap<String, String> glMem2BcmMems;
    /**
     * Follows the same duplicate rule as glMem2BcmMems, for the mapping in the other direction.
     */
    private HashMultimap<String, String> glDimBcmMem2GlMems;
    /**
     * A list, so order and repeats are kept, unlike the set-based maps.
     */
    private List<String> vDataDims;
    private Map<String, String> inParams;
    /**
     * Keyed by template id, like the per-template maps of the context.
     */
    private Map<Long, Map<String, String>> pageDims;

    public Map<String, Set<String>> getRefParam() {
        return refParam;
    }

    public void setRefParam(Map<String, Set<String>> refParam) {
        this.refParam = refParam;
    }

    public Map<String, Set<String>> getFloatParam() {
        return floatParam;
    }

    public void setFloatParam(Map<String, Set<String>> floatParam) {
        this.floatParam = floatParam;
    }

    public HashMultimap<String, String> getGlMem2BcmMems() {
        return glMem2BcmMems;
    }

    public void setGlMem2BcmMems(HashMultimap<String, String> glMem2BcmMems) {
        this.glMem2BcmMems = glMem2BcmMems;
    }

    public HashMultimap<String, String> getGlDimBcmMem2GlMems() {
        return glDimBcmMem2GlMems;
    }

    public void setGlDimBcmMem2GlMems(HashMultimap<String, String> glDimBcmMem2GlMems) {
        this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
    }

    public List<String> getVDataDims() {
        return vDataDims;
    }

    public void setVDataDims(List<String> vDataDims) {
        this.vDataDims = vDataDims;
    }

    public Map<String, String> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, String> inParams) {
        this.inParams = inParams;
    }

    public Map<Long, Map<String, String>> getPageDims() {
        return pageDims;
    }

    public void setPageDims(Map<Long, Map<String, String>> pageDims) {
        this.pageDims = pageDims;
    }
}
