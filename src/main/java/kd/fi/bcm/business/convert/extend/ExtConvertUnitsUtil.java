/*
 * Filters a batch of extended data conversion units and groups them by extension model. A unit
 * counts only when it has extension models and its source currency differs from its target, and
 * groupByExtModelOrgs builds on that filter, so skipped units give no group. The batch's scope and
 * target currency come from the first unit. Extension models are loaded through a synchronized
 * cache held by this object.
 */
package kd.fi.bcm.business.convert.extend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.extdata.model.ExtendsModel;

/**
 * A batch of extended data conversions in one scenario, year and period into one currency: which
 * units need converting, which orgs each extension model is converted for, and the extension
 * models, each loaded once.
 */
public class ExtConvertUnitsUtil {

    private final List<ExtConvertBaseUnit> units;
    /**
     * Filled lazily per id and kept for the life of this object.
     */
    private final Map<Long, ExtendsModel> extModels = new HashMap<>(8);

    public ExtConvertUnitsUtil(List<ExtConvertBaseUnit> units) {
        this.units = units;
    }

    /** The units that convert something: different currencies and at least one extension model. */
    public List<ExtConvertBaseUnit> getEffectiveExtConvertBaseUnit() {
        List<ExtConvertBaseUnit> effective = new ArrayList<>(units.size());
        for (ExtConvertBaseUnit unit : units) {
            // A null target currency never equals the source, so such a unit is kept as long as
            // its source is set.
            if (unit.getExtModels() != null && !unit.getExtModels().isEmpty() && unit.getOrginCurrency() != null
                    && !unit.getOrginCurrency().equalsIgnoreCase(unit.getTargetCurrency())) {
                effective.add(unit);
            }
        }
        return effective;
    }

    /** The scope of the batch (that of its first unit). */
    public BaseData getBaseData() {
        // Taken from the first unit even when that unit is not effective; an empty batch gives
        // null.
        return units.isEmpty() ? null : units.get(0).getBaseData();
    }

    public String getTargetCurrency() {
        return units.isEmpty() ? null : units.get(0).getTargetCurrency();
    }

    /**
     * Synchronized so that concurrent callers create at most one ExtendsModel per id.
     */
    public synchronized ExtendsModel getExtModelById(Long extModelId) {
        return extModels.computeIfAbsent(extModelId, ExtendsModel::new);
    }

    /** For each extension model, the orgs it is converted for. */
    public Map<SimpleVo, Collection<SimpleVo>> groupByExtModelOrgs() {
        Map<SimpleVo, Collection<SimpleVo>> groups = new LinkedHashMap<>(8);
        for (ExtConvertBaseUnit unit : getEffectiveExtConvertBaseUnit()) {
            for (SimpleVo extModel : unit.getExtModels()) {
                // Orgs keep the order of first appearance and occur once per model: a unit for org
                // A with models M1 and M2 and one for org B with M1 give M1 to A and B, and M2 to
                // A.
                groups.computeIfAbsent(extModel, k -> new LinkedHashSet<>(8)).add(unit.getOrg());
            }
        }
        return groups;
    }
}
