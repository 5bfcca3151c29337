/*
 * Stand-in for the distribution scheme detail service of the platform's EPM base module
 * (kd.epm.epbs): details are rows of the entity epbs_mc_disschemedetail
 * (id, scheme, entitynumber, strategynum, bizid, config).
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;

public class McDisSchemeDetailService {

    private static final String ENTITY = "epbs_mc_disschemedetail";
    private static final McDisSchemeDetailService INSTANCE = new McDisSchemeDetailService();

    public static McDisSchemeDetailService getInstance() {
        return INSTANCE;
    }

    public List<Long> getIds(QFilter filter) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public List<McDisSchemeDetailBean> queryList(List<Long> ids) {
        List<McDisSchemeDetailBean> beans = new ArrayList<>(ids.size());
        if (ids.isEmpty()) {
            return beans;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,entitynumber,strategynum,bizid,config",
                new QFilter("id", "in", ids).toArray())) {
            McDisSchemeDetailBean bean = new McDisSchemeDetailBean();
            bean.setId(row.getLong("id"));
            bean.setEntityNumber(row.getString("entitynumber"));
            bean.setStrategyNum(row.getString("strategynum"));
            bean.setBizId(row.getLong("bizid"));
            bean.setConfig(row.getString("config"));
            beans.add(bean);
        }
        return beans;
    }
}
