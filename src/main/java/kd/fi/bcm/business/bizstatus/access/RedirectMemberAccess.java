/*
 * Marks a combination when its organisation, mapped to its real number, is in the organisation set
 * configured with CM043. The configuration is read once during preparation.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Organisations of the second (sibling group) set (CM043 on, organisations listed in it): their
 * cells are redirected to the sibling group, whose control decides; a matched cell takes back the
 * permission and validity statuses other accesses gave it.
 */
public class RedirectMemberAccess extends AbstractBizStatusAccess {

    private Set<String> redirectOrgs;

    public RedirectMemberAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        long modelId = getModelId();
        // The CM043 configuration is cached in ThreadCache under a key that includes the model id,
        // so repeated preparation in the same thread reads it once.
        Pair<Object, Set<String>> cfg = ThreadCache.get("isOpen2ExtOrgs" + modelId, () -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
        // When the CM043 value resolves as off, redirectOrgs stays null and no combination is
        // marked.
        redirectOrgs = ConfigServiceHelper.resolverConfigParam(cfg.p1) ? cfg.p2 : null;
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String entity = comb.get(DimTypesEnum.ENTITY.getNumber());
        // The entity number goes through getOrgRealNum before the set lookup.
        return redirectOrgs != null && entity != null && redirectOrgs.contains(getOrgRealNum(entity));
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode();
    }
}
