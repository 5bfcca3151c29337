/*
 * Collects the rate rows of one scheme under keys of the form "source|target". The package-private
 * addRate fills the map, and getRateModelBySrcTgt later reads it and wraps the row it finds in a
 * RateModel that carries the row's direction.
 */
package kd.fi.bcm.business.convert.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rates of one rate scheme (an entity member such as RatePreset that carries exchange rates)
 * in one scenario, year and period, keyed by source and target currency number.
 */
public class RateSchema {

    /** No rate scheme for the org; compared by identity. */
    public static final RateSchema EMPTY_RATE_SCHEMA = new RateSchema(0L, "");

    private final Long rateSchemaId;
    private final String rateSchemaNumber;
    /**
     * Keyed by source and target currency numbers joined by "|", e.g. "USD|CNY", with one row per
     * key.
     */
    private final Map<String, DynamicObject> rates = new HashMap<>(16);

    public RateSchema(Long rateSchemaId, String rateSchemaNumber) {
        this.rateSchemaId = rateSchemaId;
        this.rateSchemaNumber = rateSchemaNumber;
    }

    /** Adds a rate row; a row of the scenario itself wins over a row shared by all scenarios. */
    void addRate(String srcCurrency, String tgtCurrency, DynamicObject rateRow) {
        String key = srcCurrency + "|" + tgtCurrency;
        DynamicObject old = rates.get(key);
        // An old scenario-specific row is kept and the new row is dropped. An old shared row
        // (scene 0) is replaced by whatever comes next, so when two shared rows arrive, the later
        // one wins.
        if (old == null || old.getLong("scene") == 0L) {
            rates.put(key, rateRow);
        }
    }

    public Long getRateSchemaId() {
        return rateSchemaId;
    }

    public String getRateSchemaNumber() {
        return rateSchemaNumber;
    }

    /**
     * The rate from the source into the target currency. A row kept the other way round is used
     * as a dividing rate; with neither, {@link RateModel#EMPTY_RATE_MODEL}.
     */
    public RateModel getRateModelBySrcTgt(String srcCurrency, String tgtCurrency) {
        DynamicObject direct = rates.get(srcCurrency + "|" + tgtCurrency);
        if (direct != null) {
            return new RateModel(direct, true);
        }
        // Only reached when no direct row exists. With just "USD|CNY" stored, asking for CNY into
        // USD returns that same row with multiply false.
        DynamicObject reverse = rates.get(tgtCurrency + "|" + srcCurrency);
        if (reverse != null) {
            return new RateModel(reverse, false);
        }
        return RateModel.EMPTY_RATE_MODEL;
    }
}
