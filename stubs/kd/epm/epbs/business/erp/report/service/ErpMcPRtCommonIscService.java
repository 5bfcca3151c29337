/*
 * Stand-in for the common integration service of report schemes of the platform's EPM base
 * module (kd.epm.epbs): bound to the snapshot table and the database route it is read from.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.db.DBRoute;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;

public class ErpMcPRtCommonIscService implements IErpIntegrateService<McRptSchemeBean> {

    private final String tableName;
    private final DBRoute dbRoute;

    private ErpMcPRtCommonIscService(String tableName, DBRoute dbRoute) {
        this.tableName = tableName;
        this.dbRoute = dbRoute;
    }

    public static ErpMcPRtCommonIscService getInstance(String tableName, DBRoute dbRoute) {
        return new ErpMcPRtCommonIscService(tableName, dbRoute);
    }

    public String getTableName() {
        return tableName;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
