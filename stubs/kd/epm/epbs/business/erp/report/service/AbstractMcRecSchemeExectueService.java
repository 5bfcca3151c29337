/*
 * Stand-in for the receive-scheme SPI of the platform's EPM base module (kd.epm.epbs): an
 * application receives, deletes and prepares the data of a receive scheme. execute(bean) is the
 * module's receive of a scheme's uploaded batch that calls it: the scheme is prepared (its config
 * completed with the master model), then its data received; the bean carries the outcome.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractMcRecSchemeExectueService {

    protected abstract void doExecute(McRecSchemeBean bean);

    public abstract void delete(McRecSchemeBean bean);

    public abstract EpbsOperationResult<String> syncPreData(McRecSchemeBean bean);

    public McRecSchemeBean execute(McRecSchemeBean bean) {
        EpbsOperationResult<String> prepared = syncPreData(bean);
        if (!prepared.isSuccess()) {
            throw new KDBizException(prepared.getMsg());
        }
        doExecute(bean);
        return bean;
    }
}
