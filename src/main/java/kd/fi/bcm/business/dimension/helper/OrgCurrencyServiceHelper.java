/*
 * Queries organisations and replaces each one's current currency with the currency in force for a
 * given fiscal year and period. getOrgsCurrency does the work. The other public methods narrow it
 * to one organisation, that organisation's parent, or the matching currency member of the model.
 * Period end dates are worked out per model and reused within one call.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 组织在某财年期间的默认币：取组织币种变更记录（currencychangerds）中覆盖期间末日的那条，
 * 没有适用的变更记录时取组织当前币种
 */
public class OrgCurrencyServiceHelper {

    private static final String ENTITY_TREE = "bcm_entitymembertree";
    private static final String ORG_FIELDS = "id,number,name,longnumber,isleaf,isinnerorg,parent,model,currency,currency.number,currency.name";

    private OrgCurrencyServiceHelper() {
    }

    /**
     * 按条件查询组织（id,number,name,longnumber,isleaf,isinnerorg,parent,model,currency,currency.number,currency.name），
     * 币种为该期间的有效币种
     */
    public static DynamicObjectCollection getOrgsCurrency(QFilter[] filters, Long yearId, Long periodId) {
        DynamicObjectCollection orgs = QueryServiceHelper.query(ENTITY_TREE, ORG_FIELDS, filters);
        // Nothing to adjust. Returning early also avoids an in query over an empty id set.
        if (orgs.isEmpty()) {
            return orgs;
        }
        // Period end date per model, so periodEnd runs once per model even when many organisations
        // share that model.
        Map<Long, Date> periodEndByModel = new HashMap<>(2);
        Map<Long, Long> orgModel = new HashMap<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgModel.put(org.getLong("id"), org.getLong("model"));
        }
        // A second query on the same entity reads the change records as flattened rows, one row
        // per organisation and change record.
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY_TREE,
                "id,currencychangerds.currencyrds,currencychangerds.currencyrds.number,currencychangerds.currencyrds.name,"
                        + "currencychangerds.currencyeffdate,currencychangerds.currencyexpdate",
                new QFilter[]{new QFilter("id", "in", orgModel.keySet())});
        Map<Long, DynamicObject> effective = new HashMap<>(orgs.size());
        for (DynamicObject record : records) {
            // an org without change records comes with one empty row of them
            if (record.getLong("currencychangerds.currencyrds") == 0L) {
                continue;
            }
            long orgId = record.getLong("id");
            // HashMap does not store a null result from computeIfAbsent, so a null end date is
            // worked out again for the next record of that model.
            Date periodEnd = periodEndByModel.computeIfAbsent(orgModel.get(orgId), modelId -> periodEnd(modelId, yearId, periodId));
            Date effDate = record.getDate("currencychangerds.currencyeffdate");
            Date expDate = record.getDate("currencychangerds.currencyexpdate");
            // A record applies when it has no effective date, or when the period end falls inside
            // its date range. If several records apply to one organisation, the last one read wins
            // because put overwrites. With no period end, no record applies and the organisation
            // keeps its current currency.
            if (periodEnd != null && (effDate == null || EntityVersioningUtil.isBetweenDateRange(effDate, expDate, periodEnd))) {
                effective.put(orgId, record);
            }
        }
        for (DynamicObject org : orgs) {
            DynamicObject record = effective.get(org.getLong("id"));
            if (record != null) {
                // Only the three currency fields are overwritten on the returned rows. The id and
                // the other fields stay as queried.
                org.set("currency", record.get("currencychangerds.currencyrds"));
                org.set("currency.number", record.getString("currencychangerds.currencyrds.number"));
                org.set("currency.name", record.getString("currencychangerds.currencyrds.name"));
            }
        }
        return orgs;
    }

    public static DynamicObject getOrgById(Long orgId, Long yearId, Long periodId) {
        DynamicObjectCollection orgs = getOrgsCurrency(new QFilter[]{new QFilter("id", "=", orgId)}, yearId, periodId);
        // Returns null when no organisation matches the id.
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    public static DynamicObject getOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        return getOrgById(orgId, yearId, periodId);
    }

    /**
     * 上级组织（及其该期间币种）
     */
    public static DynamicObject getParentOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY_TREE, "parent", new QFilter[]{new QFilter("id", "=", orgId)});
        // Returns null when the organisation itself is missing. Otherwise the parent id goes
        // through getOrgById, which returns null when no organisation has that id.
        return org == null ? null : getOrgById(org.getLong("parent"), yearId, periodId);
    }

    /**
     * 组织该期间默认币对应的本体系币种成员（id,number）
     */
    public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
        DynamicObject org = getOrgById(orgId, yearId, periodId);
        // The currency is matched by number within the organisation's own model. The result is
        // null when the organisation or its currency number is missing, or when the model has no
        // member with that number.
        if (org == null || org.getString("currency.number") == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", org.getLong("model")), new QFilter("number", "=", org.getString("currency.number"))});
    }

    private static Date periodEnd(Long modelId, Long yearId, Long periodId) {
        // The model and year numbers are needed to resolve the period. The method returns the
        // second of the start and end dates, or null when PeriodUtils gives none.
        String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
        Date[] dates = PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodId);
        return dates == null ? null : dates[1];
    }
}
