/*
 * Holds the dimension selection for a carry-forward run: model, entity, scenario, year, period and
 * currency as pairs, plus optional sets of orgs, accounts and change types. getAccounts fills the
 * account set on demand from the model's account tree, leaving out exchange-rate accounts.
 * isAvailable reports whether both accounts and orgs are non-empty.
 */
package kd.fi.bcm.business.carry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 *  结转上下文对象
 */
public class CarryContext {

    private Pair<Long, String> model;
    private Pair<Long, String> entity;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;

    private Set<String> changetypes;

    private Set<String> orgs;
    private Set<String> accounts;

    @SdkDeprecated
    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year,
                        Pair<Long, String> period, Pair<Long, String> currency) {
        // Leaves accounts null, so the first getAccounts call loads them. Orgs also stay null, and
        // since orgs has no setter, isAvailable is always false for contexts built this way.
        this(model, entity, scene, year, period, currency, null);
    }

    @SdkDeprecated
    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year,
                        Pair<Long, String> period, Pair<Long, String> currency, Set<String> accounts) {
        this.model = model;
        this.entity = entity;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.accounts = accounts;
    }

    @SdkDeprecated
    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year,
                        Pair<Long, String> period, Pair<Long, String> currency, Set<String> orgs, Set<String> accounts, Set<String> changetypes) {
        this.model = model;
        this.entity = entity;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.orgs = orgs;
        this.accounts = accounts;
        this.changetypes = changetypes;
    }

    @SdkDeprecated
    public CarryContext(Pair<Long, String> model, String entity, String scene, String year,
                        String period, String currency, Set<String> orgs, Set<String> accounts, Set<String> changetypes) {
        this.model = model;
        this.entity = Pair.onePair(null, entity);
        this.scene = Pair.onePair(null, scene);
        this.year = Pair.onePair(null, year);
        this.period = Pair.onePair(null, period);
        this.currency = Pair.onePair(null, currency);
        this.orgs = orgs;
        this.accounts = accounts;
        this.changetypes = changetypes;
    }

    public Set<String> getOrgs() {
        return orgs;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScene() {
        return scene;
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

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public Set<String> getAccounts() {
        // Loads lazily only while the field is null. An empty query result is cached as an empty
        // set and is not queried again, and setAccounts(null) brings back the lazy load.
        if (accounts == null) {
            accounts = new HashSet<>();
            QFBuilder qb = new QFBuilder();
            qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
            // Filters by the model pair's p1 value, so a null model fails here when accounts were
            // never supplied.
            qb.add("model", "=", model.p1);
            QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAccounts", "bcm_accountmembertree",
                    "number", qb.toArray(), null).forEach(c -> accounts.add(c.getString("number")));
        }
        return accounts;
    }

    public void setAccounts(Set<String> accounts) {
        this.accounts = accounts;
    }

    public Set<String> getChangetypes() {
        return changetypes;
    }

    public void setChangetypes(Set<String> changetypes) {
        this.changetypes = changetypes;
    }

    public boolean isAvailable() {
        // Reads the fields directly and does not call getAccounts, so accounts that were never
        // loaded count as missing and give false.
        if (accounts == null || accounts.isEmpty()) {
            return false;
        }
        if (orgs == null || orgs.isEmpty()) {
            return false;
        }
        return true;
    }
}
