/*
 * Gathers what one currency conversion needs into a serializable object: the template, currency
 * and model are fixed at construction, while fixed dimension members are added later through
 * addFixScope and scopes by writing into the map that getScope returns. The two run flags default
 * to false and are set separately. For the object to be serialized, the Pair values and whatever
 * is put into the maps must be serializable too.
 */
package kd.fi.bcm.common.msservice.param;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * What a conversion runs on: the model and the target currency (id, number), the report
 * template (null for none), the fixed members by dimension (number, id), further member scopes,
 * and how it runs.
 */
public class ConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long templateId;
    private final Pair<Long, String> cvtCurrency;
    private final Pair<Long, String> model;
    /**
     * The member pair is (number, id), the reverse of the currency and model pairs, which are (id,
     * number).
     */
    private final Map<String, Pair<String, Long>> fixScopeParam = new LinkedHashMap<>();
    /**
     * No setter exists: callers put arrays of member numbers into the map that getScope returns.
     */
    private final Map<String, String[]> scope = new LinkedHashMap<>();
    /**
     * Both flags start false.
     */
    private boolean forceExec;
    private boolean needMonitorDataStatus;

    /**
     * Nothing is checked here; a null templateId means no template, and the pairs are stored as
     * given.
     */
    public ConvertParam(Long templateId, Pair<Long, String> cvtCurrency, Pair<Long, String> model) {
        this.templateId = templateId;
        this.cvtCurrency = cvtCurrency;
        this.model = model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Pair<Long, String> getCvtCurrency() {
        return cvtCurrency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    /** Fixes the dimension to the member (number, id). */
    public void addFixScope(String dimNumber, String memberNumber, Long memberId) {
        // A second call for the same dimension replaces its member, and the dimension keeps its
        // first place in the order.
        fixScopeParam.put(dimNumber, Pair.onePair(memberNumber, memberId));
    }

    /** Dimension number to its fixed member (number, id). */
    public Map<String, Pair<String, Long>> getFixScopeParam() {
        return fixScopeParam;
    }

    /** Dimension number to its member numbers (changeable). */
    public Map<String, String[]> getScope() {
        return scope;
    }

    public boolean isForceExec() {
        return forceExec;
    }

    public void setForceExec(boolean forceExec) {
        this.forceExec = forceExec;
    }

    public boolean isNeedMonitorDataStatus() {
        return needMonitorDataStatus;
    }

    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }
}
