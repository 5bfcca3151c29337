/*
 * Stand-in for the to-do list helper of the platform's EPM base module (kd.epm.epbs): the rows
 * a tenant has to receive are rows of the entity epbs_mc_todolist
 * (tenant, batchid, strategynum, entitynumber, bizid, remark, data).
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpMcToDoListHepler {

    private static final String ENTITY = "epbs_mc_todolist";
    private static final String FIELDS = "id,bizid,entitynumber,remark,data";

    /** The tenant's rows of the batch under the strategy. */
    public static List<McToDoListBean> queryMcToDoList(String tenant, Long batchId, String strategyNumber) {
        return query(filter(tenant, batchId, strategyNumber));
    }

    /** The tenant's rows of the batch under the strategy, for one entity number. */
    public static List<McToDoListBean> queryMcToDoList(String tenant, Long batchId, String strategyNumber,
                                                       String entityNumber) {
        QFilter filter = filter(tenant, batchId, strategyNumber);
        filter.and(new QFilter("entitynumber", "=", entityNumber));
        return query(filter);
    }

    private static QFilter filter(String tenant, Long batchId, String strategyNumber) {
        QFilter filter = new QFilter("tenant", "=", tenant);
        filter.and(new QFilter("batchid", "=", batchId));
        filter.and(new QFilter("strategynum", "=", strategyNumber));
        return filter;
    }

    private static List<McToDoListBean> query(QFilter filter) {
        List<McToDoListBean> beans = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray())) {
            McToDoListBean bean = new McToDoListBean();
            bean.setBizId(row.getLong("bizid"));
            bean.setEntityNumber(row.getString("entitynumber"));
            bean.setRemark(row.getString("remark"));
            bean.setData(row.getString("data"));
            beans.add(bean);
        }
        return beans;
    }
}
