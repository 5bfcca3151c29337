/*
 * Carries optional per-dimension filters for IDimensionMember.resolveItems: in DimensionMember,
 * the org-structure parameter narrows the Entity dimension and the version parameter drives
 * InternalCompany matching. A null field turns that filter off.
 */
package kd.fi.bcm.business.adjust.model.scope;

import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.VersionParam;

/**
 * 过滤条件
 *
 */
public class FilterCondition {

    /**
     * 主体维度过滤条件
     */
    private FilterOrgStructParam orgStructParam;

    /**
     * 内部公司维度过滤条件
     */
    private VersionParam icVersionParam;

    public FilterOrgStructParam getOrgStructParam() {
        return orgStructParam;
    }

    public void setOrgStructParam(FilterOrgStructParam orgStructParam) {
        this.orgStructParam = orgStructParam;
    }

    public VersionParam getICVersionParam() {
        return icVersionParam;
    }

    public void setICVersionParam(VersionParam versionParam) {
        this.icVersionParam = versionParam;
    }
}
