/*
 * Holds the rate schemes of one model, already loaded and keyed by scheme id, and answers which
 * scheme an org converts with. An org's pair of auto-convert flag and scheme id is resolved on
 * first request through ExchangeQueryHelper and kept in orgRates, so later lookups for the same
 * org skip that call. getRateSchemaByOrgNum turns an org number into its id, and getRateSchema
 * maps that id to a scheme. Every miss ends in RateSchema.EMPTY_RATE_SCHEMA rather than null.
 */
package kd.fi.bcm.business.convert.query;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The rates of a model in one scenario, year and period: every rate scheme with its rates, and
 * the rate scheme each org uses (resolved once per org).
 */
public class ModelRate {

    private final BaseData baseData;
    private final Map<Long, RateSchema> schemas;
    /**
     * Per-org cache that is only written inside the synchronized getOrgRate. computeIfAbsent never
     * stores a null result, so an org that resolves to null is resolved again on the next call.
     */
    private final Map<Long, Pair<Boolean, Long>> orgRates = new HashMap<>(16);

    ModelRate(BaseData baseData, Map<Long, RateSchema> schemas) {
        this.baseData = baseData;
        this.schemas = schemas;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    /** Auto-convert flag and rate scheme id of an org. */
    synchronized Pair<Boolean, Long> getOrgRate(Long orgId) {
        // The resolver runs while the instance lock is held, so two threads never resolve the same
        // org at once.
        return orgRates.computeIfAbsent(orgId, id -> ExchangeQueryHelper.resolveOrgRate(baseData, id));
    }

    /** The rate scheme of a rate scheme id, or the empty scheme. */
    RateSchema getSchemaById(Long rateSchemaId) {
        RateSchema schema = schemas.get(rateSchemaId);
        return schema == null ? RateSchema.EMPTY_RATE_SCHEMA : schema;
    }

    /** The rate scheme an org converts with, or {@link RateSchema#EMPTY_RATE_SCHEMA}. */
    public RateSchema getRateSchema(Long orgId) {
        Pair<Boolean, Long> orgRate = getOrgRate(orgId);
        if (orgRate == null || orgRate.p2 == null) {
            return RateSchema.EMPTY_RATE_SCHEMA;
        }
        RateSchema schema = schemas.get(orgRate.p2);
        if (schema == null) {
            // The scheme id is also an entity member, so its number is read from the model's
            // entity tree. Each call builds a new RateSchema with no rates. It is not
            // EMPTY_RATE_SCHEMA by identity, and it gives EMPTY_RATE_MODEL for every currency
            // pair.
            IDNumberTreeNode rateOrg = MemberReader.findEntityMemberById(baseData.getModel().number, orgRate.p2);
            // A scheme without rates in this period still has its number.
            return rateOrg == IDNumberTreeNode.NotFoundTreeNode ? RateSchema.EMPTY_RATE_SCHEMA
                    : new RateSchema(orgRate.p2, rateOrg.getNumber());
        }
        return schema;
    }

    public RateSchema getRateSchemaByOrgNum(String orgNumber) {
        if (orgNumber == null) {
            return RateSchema.EMPTY_RATE_SCHEMA;
        }
        // A "parent_child" combination converts with the rates of the parent org, as its data does.
        String number = orgNumber.contains("_") ? orgNumber.split("_")[0] : orgNumber;
        // For example, "A01_B02" is looked up as "A01", while a number without "_" is used whole.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(baseData.getModel().number, number);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return RateSchema.EMPTY_RATE_SCHEMA;
        }
        return getRateSchema(org.getId());
    }
}
