/*
 * Reads, for one model, the id, number and data source of every audit trail member and every
 * process member, one query each filtered on the model field; the class keeps no state and cannot
 * be instantiated.
 */
package kd.fi.bcm.business.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member settings reports read: the data source of the audit trail and process members.
 */
public class ReportContextProvider {

    private ReportContextProvider() {
    }

    /**
     * Number and data source of each audit trail member of the model.
     */
    public static DynamicObjectCollection getDataSourceAT(long modelId) {
        // Both getters differ only in the member tree they query.
        return QueryServiceHelper.query("bcm_audittrialmembertree", "id,number,datasource",
                new QFilter("model", "=", modelId).toArray());
    }

    /**
     * Number and data source of each process member of the model.
     */
    public static DynamicObjectCollection getDataSourceBp(long modelId) {
        return QueryServiceHelper.query("bcm_processmembertree", "id,number,datasource",
                new QFilter("model", "=", modelId).toArray());
    }
}
