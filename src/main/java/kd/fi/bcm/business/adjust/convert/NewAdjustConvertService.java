/*
 * Adapts adjustment heads and entries held as IDynamicObjectModel to AdjustConvertService, which
 * works on DynamicObject lists. The wrapped service is built once from the context's model,
 * scenario, year and period; prepareConvertData collects the heads' org ids and hands them to
 * prepareRateData, and singleConvert then converts one adjustment's entries at a time.
 */
package kd.fi.bcm.business.adjust.convert;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * Converts adjustment entries held as data models, in the scenario, year and period of the
 * context: the rates of the adjustments' orgs are read once, then each adjustment's entries are
 * converted as {@link AdjustConvertService} does.
 */
public class NewAdjustConvertService {

    private final AdjustConvertService convertService;

    public NewAdjustConvertService(AdjustOperationContext ctx) {
        this.convertService = new AdjustConvertService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
    }

    /** Reads the rates of the orgs of these adjustments. */
    public void prepareConvertData(List<IDynamicObjectModel> heads) {
        Set<Long> orgIds = new HashSet<>(16);
        for (IDynamicObjectModel head : heads) {
            Long orgId = head.getBaseDataId("entity");
            // Heads with no org are skipped, and the set drops repeated orgs so each org's rates
            // are asked for once.
            if (orgId != null) {
                orgIds.add(orgId);
            }
        }
        convertService.prepareRateData(orgIds);
    }

    /**
     * Converts the entries of one adjustment in place; with skipRateModelErr a missing rate does
     * not stop the conversion.
     */
    public void singleConvert(IDynamicObjectModel head, List<IDynamicObjectModel> entries, boolean skipRateModelErr) {
        // Null or empty entries return before the skip flag is set, so the service keeps the flag
        // from the previous call.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // The flag is held by the shared service, so it stays in force for later calls until set
        // again.
        convertService.setSkipRateModelErr(skipRateModelErr);
        // Each entry's data must be a DynamicObject, or the cast throws ClassCastException.
        List<DynamicObject> data = entries.stream().map(e -> (DynamicObject) e.getData()).collect(Collectors.toList());
        // the conversion reads the currency before conversion and the source of the entries' head
        data.forEach(e -> e.set("adjust", head.getData()));
        convertService.batchConvert(data);
    }
}
