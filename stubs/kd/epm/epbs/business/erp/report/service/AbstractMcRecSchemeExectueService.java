/*
 * Stand-in for the receive-scheme SPI of the platform's EPM base module (kd.epm.epbs): an
 * application receives, deletes and prepares the data of a receive scheme.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractMcRecSchemeExectueService {

    protected abstract void doExecute(McRecSchemeBean bean);

    public abstract void delete(McRecSchemeBean bean);

    public abstract EpbsOperationResult<String> syncPreData(McRecSchemeBean bean);
}
