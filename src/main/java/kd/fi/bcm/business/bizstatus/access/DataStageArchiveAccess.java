/*
 * Marks a combination when LockScopeServiceHelper reports an archiving lock scope for the model
 * and the combination's scenario, year and period numbers.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The data of a scenario, year and period that is archived (an archiving lock scope exists) takes
 * no input.
 */
public class DataStageArchiveAccess extends AbstractBizStatusAccess {

    public DataStageArchiveAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String scene = comb.get(DimTypesEnum.SCENARIO.getNumber());
        String year = comb.get(DimTypesEnum.YEAR.getNumber());
        String period = comb.get(DimTypesEnum.PERIOD.getNumber());
        // All three dimensions are needed for the lookup. A combination that lacks any of them is
        // never marked, and no lookup is made.
        if (scene == null || year == null || period == null) {
            return false;
        }
        // The lookup is made again for every checked combination, because nothing is cached in
        // this class.
        return LockScopeServiceHelper.isExistArchiving(getModelId(), scene, year, period);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode();
    }
}
