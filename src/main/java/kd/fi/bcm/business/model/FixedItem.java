/*
 * Bundles the fixed dimension members of a run and derives their ids and numbers on request.
 * Model, scenario, year and period are fixed at construction, while the current organisation and
 * the organisation list can change later. Ids are not stored; idOf reads them from the items on
 * each call, so an absent item yields 0 rather than an error.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * 固定维度组合：体系、情景、财年、期间，以及当前组织与组织列表
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    private SimpleItem org;
    /**
     * Stored by reference as given, and null until setOrgList is called.
     */
    private Collection<SimpleItem> orgList;

    public FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.org = org;
    }

    /**
     * Leaves the organisation null, so getOrgId and getEntityId return 0 until setOrg is called.
     */
    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        return new FixedItem(model, scenario, fy, period, null);
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period,
            SimpleItem org) {
        return new FixedItem(model, scenario, fy, period, org);
    }

    /**
     * A numeric id is read directly and any other value is parsed as text. An id of 42 or "42"
     * both give 42, while text that is not a number throws NumberFormatException.
     */
    private static long idOf(SimpleItem item) {
        if (item == null || item.id == null) {
            return 0L;
        }
        return item.id instanceof Number ? ((Number) item.id).longValue() : Long.parseLong(item.id.toString());
    }

    /**
     * A missing item gives null rather than an exception.
     */
    private static String numberOf(SimpleItem item) {
        return item == null ? null : item.getNumber();
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    public Collection<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(Collection<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    public long getModelId() {
        return idOf(model);
    }

    public long getScenarioId() {
        return idOf(scenario);
    }

    public long getFyId() {
        return idOf(fy);
    }

    public long getPeriodId() {
        return idOf(period);
    }

    public long getOrgId() {
        return idOf(org);
    }

    /** 当前组织（实体维成员）id */
    public Long getEntityId() {
        // Returns the same value as getOrgId, boxed. It is never null, since a missing
        // organisation yields 0.
        return idOf(org);
    }

    public String getModelNum() {
        return numberOf(model);
    }

    public String getFyNum() {
        return numberOf(fy);
    }

    public String getPeriodNum() {
        return numberOf(period);
    }
}
