/*
 * Tests in a fixed order and stops at the first failure. It first rejects copies made by sharing
 * or share linkage, then adjustments with no entries, then any share target equal to the
 * adjustment's own org. The targets come from the context property commonSettingOrgs, keyed by
 * adjustment id. When that property is absent, the own-org test is skipped.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collection;
import java.util.List;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Before sharing: only source adjustments are shared (not copies made by sharing), they must have
 * entries, and they are not shared to their own org. The orgs each adjustment is shared to come
 * from the context (commonSettingOrgs: adjustment id -> org ids).
 */
public class AdjustShareCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        String entrySource = adjust.getString("entrysource");
        if (ElimHeaderSourceEnum.SHARE.getValue().equals(entrySource)
                || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(entrySource)) {
            addErrorMessage(adjust, ResManager.loadKDString("共享生成的分录不能再次共享。", "AdjustShareCheckValidator_0", "fi-bcm-business", new Object[0]));
            return;
        }
        // A null entry list counts as empty.
        if (adjustDataList == null || adjustDataList.isEmpty()) {
            addErrorMessage(adjust, ResManager.loadKDString("分录没有明细数据，不能共享。", "AdjustShareCheckValidator_1", "fi-bcm-business", new Object[0]));
            return;
        }
        Multimap<Long, Long> settingOrgs = getCtx().getProperty("commonSettingOrgs");
        if (settingOrgs != null) {
            // A Multimap returns an empty collection for an id with no targets, so such an
            // adjustment passes.
            Collection<Long> targets = settingOrgs.get(adjust.getLong("id"));
            if (targets.contains(DynUtils.getBaseId(adjust, "entity"))) {
                addErrorMessage(adjust, ResManager.loadKDString("分录不能共享到自身所属组织。", "AdjustShareCheckValidator_2", "fi-bcm-business", new Object[0]));
            }
        }
    }
}
