/*
 * Immutable description of one org's extended data conversion, filtered and grouped by
 * ExtConvertUnitsUtil.
 */
package kd.fi.bcm.business.convert.extend;

import java.util.List;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;

/**
 * The conversion of one org's extended data: in a scenario, year and period, of a process, from a
 * currency into another, for the given extension models.
 */
public class ExtConvertBaseUnit {

    private final BaseData baseData;
    private final SimpleVo org;
    private final String process;
    /**
     * Compared with targetCurrency ignoring case; a null value here or an equal target leaves the
     * unit out of the effective units.
     */
    private final String orginCurrency;
    private final String targetCurrency;
    /**
     * A null or empty list also leaves the unit out; each entry keys a group of orgs in
     * groupByExtModelOrgs.
     */
    private final List<SimpleVo> extModels;

    public ExtConvertBaseUnit(BaseData baseData, SimpleVo org, String process, String orginCurrency,
                              String targetCurrency, List<SimpleVo> extModels) {
        this.baseData = baseData;
        this.org = org;
        this.process = process;
        this.orginCurrency = orginCurrency;
        this.targetCurrency = targetCurrency;
        this.extModels = extModels;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public SimpleVo getOrg() {
        return org;
    }

    public String getProcess() {
        return process;
    }

    public String getOrginCurrency() {
        return orginCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public List<SimpleVo> getExtModels() {
        return extModels;
    }
}
