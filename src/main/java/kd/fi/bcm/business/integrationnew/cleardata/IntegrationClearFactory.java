/*
 * Returns the extended-model cleaner when the context has a business model id that is neither null
 * nor zero, and the default-model cleaner otherwise.
 */
package kd.fi.bcm.business.integrationnew.cleardata;

import kd.epm.epbs.business.mservice.bean.CleanDataContext;

public class IntegrationClearFactory {

    public static IntegrationClear getInstance(CleanDataContext context) {
        Long contextBizModelId = context.getBizModelId();
        if (contextBizModelId != null && contextBizModelId != 0L) {//扩展模型，因扩展模型清理差异较多，所以新增一个类，不与默认的公用
            return new ExtIntegrationClear(context);
        }
        return new IntegrationClear(context);
    }
}
