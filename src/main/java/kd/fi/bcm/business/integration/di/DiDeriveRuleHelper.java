/*
 * Loads all derive-rule sets of a scheme and runs each through DIDeriveRuleETLService. Each run
 * works against the given import table and is limited to one execution id. The row counts the runs
 * report are summed.
 */
package kd.fi.bcm.business.integration.di;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIDeriveRuleContext;
import kd.fi.bcm.business.integration.di.service.DIDeriveRuleETLService;

/**
 * Runs the derive rules (di_deriverule) of a scheme over the rows an execution imported into its
 * import table: each rule set copies the rows it selects with its codes rewritten.
 */
public class DiDeriveRuleHelper {

    private DiDeriveRuleHelper() {
    }

    /**
     * The number of derived rows written by all rule sets of the scheme.
     */
    public static int generateDeriveRuleData(long schemeId, Long executeId, String importTable) {
        // The entry fields are loaded with the sets, so each context can build its rules from the
        // loaded object.
        DynamicObject[] ruleSets = BusinessDataServiceHelper.load("di_deriverule", "id,number,name,entryentity,entryentity.field,"
                + "entryentity.fieldtype,entryentity.condition,entryentity.conditionvalue,entryentity.coderule,entryentity.coderulevalue",
                new QFilter[] { new QFilter("scheme", "=", schemeId) });
        int count = 0;
        for (DynamicObject ruleSet : ruleSets) {
            DIDeriveRuleContext ctx = new DIDeriveRuleContext(ruleSet, true);
            // Table name and execute id are set before the service is built, since the service
            // works from this context.
            ctx.setTableName(importTable);
            ctx.setExecuteId(executeId);
            // The total is the sum of each set's reported count; a scheme without rule sets gives
            // 0.
            count += new DIDeriveRuleETLService(ctx).excute();
        }
        return count;
    }
}
