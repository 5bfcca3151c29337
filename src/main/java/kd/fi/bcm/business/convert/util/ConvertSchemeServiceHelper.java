/*
 * Loads a model's base conversion formula row for a scenario from bcm_basecvtformula and turns it
 * into a BaseConvertFormula. The result is never null.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.common.util.QFBuilder;

/** Reads the conversion settings of a model. */
public class ConvertSchemeServiceHelper {

    private ConvertSchemeServiceHelper() {
    }

    /**
     * The base conversion formula of a model in a scenario (0: the one of all scenarios); a
     * scenario without its own takes the one of all scenarios. Without any, conversion is
     * automatic with no rate scheme and no conversion audit trail.
     */
    public static BaseConvertFormula getBaseConvertFormula(Long modelId, Long sceneId) {
        // The result is cached under a key such as "BaseConvertFormula|5|0" for model 5 and
        // scenario 0, so the queries below run only when that key is missing.
        return ThreadCache.get("BaseConvertFormula|" + modelId + "|" + sceneId, () -> {
            DynamicObject formula = query(modelId, sceneId);
            // Scenario 0 or null has no broader fallback, so the second query is skipped for them.
            if (formula == null && sceneId != null && sceneId != 0L) {
                formula = query(modelId, 0L);
            }
            if (formula == null) {
                return new BaseConvertFormula(0L, true, null);
            }
            String auditTrail = formula.getString("convertaudittrial.number");
            return new BaseConvertFormula(formula.getLong("exchangerate"), formula.getBoolean("isautoconvert"),
                    StringUtils.isEmpty(auditTrail) ? null : auditTrail);
        });
    }

    private static DynamicObject query(Long modelId, Long sceneId) {
        return QueryServiceHelper.queryOne("bcm_basecvtformula", "exchangerate,isautoconvert,convertaudittrial.number",
                new QFBuilder("model", "=", modelId).add("scenario", "=", sceneId).toArray());
    }
}
