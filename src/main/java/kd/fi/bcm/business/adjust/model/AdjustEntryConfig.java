/*
 * Serves one shared instance that loads a model's loss carry-forward schemes from
 * bcm_annualaccount, wraps each stored row in a LossCarryScheme and sorts them by sequence. The
 * result is held in the thread cache under a key built from the model id, so repeated calls for
 * the same model on the same thread skip the query.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.util.QFBuilder;

/** Settings adjustments read from a model: its loss carry-forward schemes (bcm_annualaccount). */
public class AdjustEntryConfig {

    private static final AdjustEntryConfig INSTANCE = new AdjustEntryConfig();
    private static final String LOSS_CARRY_ENTITY = "bcm_annualaccount";

    private AdjustEntryConfig() {
    }

    public static AdjustEntryConfig get() {
        return INSTANCE;
    }

    /** The model's loss carry-forward schemes in their sequence, read once per thread. */
    public List<LossCarryScheme> getLossCarrySchemes(long modelId) {
        List<LossCarryScheme> cached = ThreadCache.get("AdjustEntryConfig|LossCarry|" + modelId, () -> {
            DynamicObject[] dys = BusinessDataServiceHelper.load(LOSS_CARRY_ENTITY,
                    String.join(",", EntityMetadataCache.getDataEntityType(LOSS_CARRY_ENTITY).getAllFields().keySet()),
                    new QFBuilder("model", "=", modelId).toArray());
            List<LossCarryScheme> schemes = new ArrayList<>(dys.length);
            for (DynamicObject dy : dys) {
                schemes.add(new LossCarryScheme(dy));
            }
            schemes.sort(Comparator.comparingInt(LossCarryScheme::getSeq));
            return schemes;
        });
        // Hands back a new list, so a caller that sorts, adds or removes does not change the
        // cached one; the scheme objects themselves are shared.
        return new ArrayList<>(cached);
    }
}
