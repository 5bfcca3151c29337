/*
 * Carries the choices of one integration request between the steps that build and run it. It holds
 * single (id, number) pairs for the model, scenario, year, period and currency. It also holds a
 * list of (org, scheme) pairs, an ordered list of extra currencies for rate orgs, and an open map
 * of custom parameters. Everything is mutable and filled through setters and add methods. The org
 * and scheme views are computed from the pairs on each call, so they always reflect the current
 * list.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * A submitted integration: the model, scenario, year, period and currency it runs for, and the
 * (org, scheme) pairs to integrate. Rate orgs add one currency per rate scheme currency.
 */
public class IntegrateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Each element is ((orgId, orgNum), (schemeId, schemeNum)). Repeats are kept; only getOrgs and
     * getSchemes remove them.
     */
    private List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>(16);
    /**
     * Final and only appended to; order matters because the currencies are taken in the order they
     * were added.
     */
    private final List<Pair<Long, String>> currency4Rate = new ArrayList<>(4);
    /**
     * Free-form parameters keyed by name; the "scheduleLogId" entry decides getIsFromSchedule.
     */
    private final Map<String, Object> customParams = new HashMap<>(16);

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    /**
     * Builds the pair from id and number; the same holds for the other (Long, String) setters.
     */
    public void setModel(Long id, String number) {
        this.model = Pair.onePair(id, number);
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public void setScene(Long id, String number) {
        this.scene = Pair.onePair(id, number);
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public void setYear(Long id, String number) {
        this.year = Pair.onePair(id, number);
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public void setPeriod(Long id, String number) {
        this.period = Pair.onePair(id, number);
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public void setCurrency(Long id, String number) {
        this.currency = Pair.onePair(id, number);
    }

    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    public void setOrgSchemePairs(List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs) {
        // Replaces the list itself rather than copying it, so later addOrgSchemePair calls append
        // to the list the caller passed in.
        this.orgSchemePairs = orgSchemePairs;
    }

    public void addOrgSchemePair(Long orgId, String orgNum, Long schemeId, String schemeNum) {
        // Appends without checking for an existing pair, so adding the same org and scheme twice
        // gives two entries.
        orgSchemePairs.add(Pair.onePair(Pair.onePair(orgId, orgNum), Pair.onePair(schemeId, schemeNum)));
    }

    /**
     * The org ids of the pairs, in pair order, without repeats.
     */
    public Set<Long> getOrgs() {
        // A LinkedHashSet drops repeats but keeps first-seen order. For pairs (1,A), (2,A), (1,B),
        // getOrgs gives [1,2] and getSchemes gives [A,B].
        Set<Long> orgs = new LinkedHashSet<>(16);
        orgSchemePairs.forEach(p -> orgs.add(p.p1.p1));
        return orgs;
    }

    /**
     * The scheme ids of the pairs, in pair order, without repeats.
     */
    public Set<Long> getSchemes() {
        Set<Long> schemes = new LinkedHashSet<>(16);
        orgSchemePairs.forEach(p -> schemes.add(p.p2.p1));
        return schemes;
    }

    /**
     * The currencies of the rate schemes, handed to the rate orgs' pairs in order.
     */
    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    public void addRateOrgSchemeCurrencyPair(long currencyId, String currencyNum) {
        // The primitive id is boxed into the pair, so a rate currency always has a non-null id.
        currency4Rate.add(Pair.onePair(currencyId, currencyNum));
    }

    /**
     * True when a scheduled task submitted this integration (it carries the schedule log id).
     */
    public Boolean getIsFromSchedule() {
        // Only the presence of a non-null value counts; a key stored with null reads as not
        // scheduled.
        return customParams.get("scheduleLogId") != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        // The cast is unchecked: asking for the wrong type fails with ClassCastException where the
        // result is used, not here.
        return (T) customParams.get(key);
    }

    public <T> void putCustomParam(String key, T val) {
        customParams.put(key, val);
    }
}
