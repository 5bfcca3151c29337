/*
 * Immutable holder of a model's base conversion settings as read from bcm_basecvtformula.
 */
package kd.fi.bcm.business.convert.query;

/**
 * The base conversion formula of a model (bcm_basecvtformula): the rate scheme conversions use,
 * whether orgs are converted automatically, and the audit trail member converted data is
 * written to.
 */
public class BaseConvertFormula {

    /**
     * In ExchangeQueryHelper.resolveOrgRate an exchangerate of 0 in that entity means no scheme is
     * set, and the preset scheme is tried next.
     */
    private final Long rateSchemaId;
    private final boolean autoConvert;
    private final String convertAudittrial;

    public BaseConvertFormula(Long rateSchemaId, boolean autoConvert, String convertAudittrial) {
        this.rateSchemaId = rateSchemaId;
        this.autoConvert = autoConvert;
        this.convertAudittrial = convertAudittrial;
    }

    public Long getRateSchemaId() {
        return rateSchemaId;
    }

    public boolean isAutoConvert() {
        return autoConvert;
    }

    /** The audit trail member converted data is written to; null keeps each cell's own. */
    public String getConvertAudittrial() {
        return convertAudittrial;
    }
}
