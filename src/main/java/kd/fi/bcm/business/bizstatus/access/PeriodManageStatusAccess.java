/*
 * Marks a combination when CM012 is on and its organisation, scenario, year and period have a
 * period record whose data status is not "A". The CM012 flag is read once during preparation. Each
 * check then queries the record through periodRecord, which InitPeriodStatusAccess also uses to
 * find periods without a record.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Period management (CM012 on): the data of an organisation's period that is closed in its
 * period record (bcm_periodmanageentity, data status not "A") takes no input.
 */
public class PeriodManageStatusAccess extends AbstractBizStatusAccess {

    /**
     * Read once in doPrePareData; when false, every check returns false.
     */
    private boolean periodManaged;

    public PeriodManageStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        periodManaged = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (!periodManaged) {
            return false;
        }
        DynamicObject record = periodRecord(comb);
        // A missing record is not marked here; InitPeriodStatusAccess covers periods that have no
        // record.
        return record != null && !"A".equals(record.getString("datastatus"));
    }

    /**
     * The period record of the combination's organisation, scenario, year and period, or null.
     */
    protected DynamicObject periodRecord(Map<String, String> comb) {
        // The organisation is kept as a number and converted by getOrgRealNum. Scenario, year and
        // period are resolved to member ids for the filter.
        String org = comb.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode scenario = memberOf(comb, DimTypesEnum.SCENARIO.getNumber());
        IDNumberTreeNode year = memberOf(comb, DimTypesEnum.YEAR.getNumber());
        IDNumberTreeNode period = memberOf(comb, DimTypesEnum.PERIOD.getNumber());
        // Returns null without querying when any member is missing or unknown. Callers cannot tell
        // this case apart from a missing record.
        if (org == null || scenario == null || year == null || period == null) {
            return null;
        }
        String orgNumber = getOrgRealNum(org);
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("orgnumber", "=", orgNumber);
        filter.and("scenario", "=", scenario.getId());
        filter.and("year", "=", year.getId());
        filter.and("period", "=", period.getId());
        // queryOne gives one record or null, and only datastatus is fetched.
        return QueryServiceHelper.queryOne("bcm_periodmanageentity", "datastatus", filter.toArray());
    }

    private IDNumberTreeNode memberOf(Map<String, String> comb, String dimNumber) {
        String number = comb.get(dimNumber);
        if (number == null) {
            return null;
        }
        IDNumberTreeNode node = getMember(dimNumber, number);
        // The not-found marker is turned into null, so periodRecord needs only one null check per
        // member.
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode();
    }
}
