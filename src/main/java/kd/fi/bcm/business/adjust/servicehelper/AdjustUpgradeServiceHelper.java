/*
 * Makes sure every dimension of the model's scheme appears in an adjust model's layout. It
 * collects the ids already used by common and spread entries. It then appends each remaining
 * scheme dimension as a new spread entry with a fresh global id. Existing entries are left
 * untouched.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class AdjustUpgradeServiceHelper {
    public static void repairAdjustModelLayOut(AdjustModel adjustModel) {
        // Holds dimension ids from both entry lists, so a dimension already placed in either list
        // is not added again.
        Set<Long> dimSet = new HashSet<>(16);

        adjustModel.getCommDimensionEntries().forEach(entry ->{
            dimSet.add(entry.getDimension().getId());
        });

        adjustModel.getSpreadDimensionEntries().forEach(entry ->{
            dimSet.add(entry.getDimension().getId());
        });

        // The scheme comes from a per-thread cache keyed by model id.
        SchemeContext.getInstanceThreadCahce(adjustModel.getModelId()).getDimensions().stream()
            .filter(dimension -> !dimSet.contains(dimension.getId()))
            .forEach(dimension ->{
                SpreadDimensionEntry entry = new SpreadDimensionEntry(adjustModel);
                entry.setId(GlobalIdUtil.genGlobalLongId());
                // The sequence is copied from the dimension's own seq, not renumbered after the
                // existing entries.
                entry.setSeq(dimension.getSeq());
                Dimension d = new Dimension();
                d.setId(dimension.getId());
                d.setName(dimension.getName());
                d.setNumber(dimension.getNumber());
                d.setDataEntityNumber(dimension.getEntity());
                d.setMemberEntityNumber(dimension.getMembermodel());
                d.setFieldmapped(dimension.getFieldmapped());
                entry.setDimension(d);
                adjustModel.getSpreadDimensionEntries().add(entry);
            });
    }
}
