/*
 * Runs only when the context's model and scenario make a quote scene; in any other scene the
 * adjustment passes with no check. The scenario test runs first, and only an adjustment of the
 * working scenario reaches the scene version check in AdjustmentServiceHelper. If that check
 * fails, its own text becomes the error. The static helpers build the not-versioned message that
 * such a check can report.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.DynUtils;

/**
 * In a quote scenario, an adjustment must belong to the scenario worked in, and its orgs must be
 * versioned in its year and period.
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (MergeControlHelper.isQuoteScene(getCtx().getModelId(), getCtx().getScenarioId())) {
            long sceneId = DynUtils.getBaseId(adjust, "scenario");
            // Returns after the first error, so an adjustment from a source scenario gets one
            // message and is never version-checked.
            if (sceneId != getCtx().getScenarioId()) {
                addErrorMessage(adjust, ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business", new Object[0]));
                return;
            }
            Pair<Boolean, String> validateResult = AdjustmentServiceHelper.validateSceneVersion(getCtx(), adjust, adjustDataList);
            if (!validateResult.p1) {
                addErrorMessage(adjust, validateResult.p2);
            }
        }
    }

    /** The message for an org that is not versioned in the year and period. */
    public static String packErrorMsg(String orgNumber, String yearNumber, String periodNumber) {
        // The positional placeholders %1$s to %3$s take the org, year and period, in that order.
        return String.format(ResManager.loadKDString("组织%1$s在%2$s年%3$s期间未版本化，无法操作。",
                "AdjustSceneVersionValidator_0", "fi-bcm-business", new Object[0]), orgNumber, yearNumber, periodNumber);
    }

    /** The message for orgs that are not versioned in the year and period. */
    public static String packErrorMsg(Set<String> orgNumbers, String yearNumber, String periodNumber) {
        // Numbers are joined with commas in the set's iteration order, so orgs A and B become the
        // org text A,B in the single-org message.
        return packErrorMsg(String.join(",", orgNumbers), yearNumber, periodNumber);
    }
}
