/*
 * For every consolidation model, adds the preset relation kinds of InvRelaTypeEnum that the model
 * does not have yet as bcm_invrelatype records, then saves them all at once. upgrade collects the
 * model ids and reports any exception as a fail result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * 股比类型由下拉项改为基础资料（bcm_invrelatype）：为模型补齐预置的股比类型
 */
public class InvRelationTypeCombo2BaseDataUpgradeService extends BcmUpgradeService {

    private static final String ENTITY = "bcm_invrelatype";

    /** categorized of the preset (relation) kinds */
    private static final String RELATION = "0";

    @Override
    public Map<String, Object> upgrade() {
        try {
            // Model ids go into a set, so a model appears once even if listed twice.
            doInit(queryBcmModel().stream().map(p -> p.p1).collect(Collectors.toSet()));
        } catch (Exception e) {
            return fail(e);
        }
        return success();
    }

    /**
     * Adds to each model the preset kinds it lacks, numbered by their type (what a ratio stores).
     */
    public void doInit(Set<Long> modelIds) {
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (Long modelId : modelIds) {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("categorized", "=", RELATION);
            Set<String> exists = new HashSet<>(16);
            // Existing preset numbers are read per model, only among the relation category.
            QueryServiceHelper.query(ENTITY, "number", filter.toArray()).forEach(d -> exists.add(d.getString("number")));
            for (InvRelaTypeEnum type : InvRelaTypeEnum.values()) {
                // A kind counts as present when a record's number equals its type; running again
                // on a complete model adds nothing.
                if (exists.contains(type.getType())) {
                    continue;
                }
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                dy.set("model", modelId);
                dy.set("number", type.getType());
                dy.set("name", type.getDesc());
                dy.set("categorized", RELATION);
                toSave.add(dy);
            }
        }
        // Everything is saved in one call after all models are checked; an exception before this
        // point saves nothing.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
