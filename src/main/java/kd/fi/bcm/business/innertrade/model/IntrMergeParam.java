/*
 * Carries the scope of one intercompany sheet; IntrMergeContext reads the model id and the
 * template id from it to load the template, and the scenario, year, period and unit to list the
 * orgs. Every scope part is fixed at construction; only the model number and the smart-merge flag
 * can be set later.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * What an intercompany sheet is built for: the model (id, shown number), the sheet template, the
 * consolidation unit (id, number, long number), scenario, year, period and currency (id, number).
 */
public class IntrMergeParam {

    private final Pair<Long, String> model;
    private final Long templateId;
    /**
     * Id, number and long number; the context passes the number and long number, not the id, to
     * the org lookup.
     */
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    /**
     * Cached cube number; null until looked up or set.
     */
    private String modelNumber;
    /**
     * Defaults to false.
     */
    private boolean smartMerge;

    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity,
                          Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period,
                          Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    /** The model's number (the cube), found from its id when not given. */
    public String getModelNumber() {
        // Looked up from the model id on the first call and cached; setting it beforehand avoids
        // the lookup, and a lookup that returns null is repeated on the next call.
        if (modelNumber == null) {
            modelNumber = MemberReader.findModelNumberById(model.p1);
        }
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /** Whether the sheet is built by smart consolidation (values kept as stored, not shown). */
    public boolean isSmartMerge() {
        return smartMerge;
    }

    public void setSmartMerge(boolean smartMerge) {
        this.smartMerge = smartMerge;
    }
}
