/*
 * Narrows the templates to those in one status, chosen by the flag given at construction, using a
 * single query that filters by id and status together.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;

/**
 * Keeps the enabled templates, or the disabled ones.
 */
public class StatusFilter implements IPaperTmplFilter {

    private final boolean enable;

    public StatusFilter(boolean enable) {
        this.enable = enable;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> templateIds) {
        // The flag maps to the enable or disable code of the bill status enum; no other status can
        // be asked for.
        String status = enable ? InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode()
                : InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode();
        Set<Long> result = new HashSet<>(templateIds.size());
        QFilter qf = new QFilter("id", "in", templateIds).and("status", "=", status);
        // Only rows matching both conditions come back, so unknown ids and ids in the other status
        // are dropped alike.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id", qf.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
