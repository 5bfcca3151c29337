/*
 * Stand-in for the receive-scheme service of the platform's EPM base module (kd.epm.epbs):
 * receive schemes are rows of the entity epbs_mc_recscheme (id, config).
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;

public class McRecSchemeService {

    private static final McRecSchemeService INSTANCE = new McRecSchemeService();

    public static McRecSchemeService getInstance() {
        return INSTANCE;
    }

    /** Stores the bean's config on its scheme row. */
    public void updateConfig(McRecSchemeBean bean) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(bean.getId(), "epbs_mc_recscheme");
        scheme.set("config", bean.getConfig());
        SaveServiceHelper.update(new DynamicObject[]{scheme});
    }
}
