/*
 * Stand-in for the distribution scheme service of the platform's EPM base module
 * (kd.epm.epbs): schemes are rows of the entity epbs_mc_scheme (id, model).
 */
package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

public class McSchemeService {

    private static final McSchemeService INSTANCE = new McSchemeService();

    public static McSchemeService getInstance() {
        return INSTANCE;
    }

    /** The scheme of that id, or null. */
    public McSchemeBean queryOne(Long schemeId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_mc_scheme", "id,model",
                new QFilter("id", "=", schemeId).toArray());
        if (row == null) {
            return null;
        }
        McSchemeBean bean = new McSchemeBean();
        bean.setId(row.getLong("id"));
        bean.setModelId(row.getLong("model"));
        return bean;
    }
}
