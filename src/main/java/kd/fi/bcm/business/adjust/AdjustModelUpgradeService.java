/*
 * Upgrades a model's stored adjustments after a dimension has been added to it, in two independent
 * passes. upgradeRptAdjustData does nothing unless the adjustment data entity has the dimension's
 * mapped field. Otherwise it collects the ids of all of the model's entries, loads them in batches
 * of 1000, fills the default member where the field is empty, and saves each batch's changed rows.
 * upgradeAdjustCommonTemplateData appends a spread-dimension row for the dimension to each
 * adjustment template that lacks one. It saves all changed templates together and reports any
 * runtime failure as false instead of throwing it.
 */
package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Brings a model's adjustments up to a dimension added to the model: every stored entry gets the
 * dimension's default member where it has none, and every adjustment working paper template gets
 * the dimension as a spread dimension.
 */
public class AdjustModelUpgradeService {

    private static final Log LOG = LogFactory.getLog(AdjustModelUpgradeService.class);
    /**
     * The number of entries loaded and saved per round, which bounds the memory used by one load.
     */
    private static final int BATCH = 1000;

    private final long modelId;
    private final long dimensionId;
    /**
     * The name of the field on bcm_rptadjustdata that holds the dimension's member. It is also the
     * key checked against the entity's properties.
     */
    private final String fieldmapped;
    private final long defaultValue;
    /**
     * Stored as the new spread row's spreadentitysign.
     */
    private final String membermodel;

    public AdjustModelUpgradeService(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.fieldmapped = fieldmapped;
        this.defaultValue = defaultValue;
        this.membermodel = membermodel;
    }

    /** Sets the default member on every entry of the model that has no member of the dimension. */
    public void upgradeRptAdjustData() {
        if (!EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperties().containsKey(fieldmapped)) {
            return;
        }
        // Only ids are queried first, so that the full objects can be loaded a slice at a time.
        List<Object> ids = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFBuilder("model", "=", modelId).toArray())
                .forEach(row -> ids.add(row.get("id")));
        // For example, 2500 ids give the slices [0,1000), [1000,2000) and [2000,2500). Math.min
        // keeps the last slice inside the list.
        for (int from = 0; from < ids.size(); from += BATCH) {
            List<Object> batch = ids.subList(from, Math.min(from + BATCH, ids.size()));
            DynamicObject[] entries = BusinessDataServiceHelper.load(batch.toArray(),
                    EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"));
            List<DynamicObject> changed = new ArrayList<>(entries.length);
            for (DynamicObject entry : entries) {
                Object member = entry.get(fieldmapped);
                // A member counts as missing whether the field holds null, a referenced object
                // with id 0, or a plain number 0. Only those rows are changed, so rows that
                // already have a member are left untouched and never saved.
                if (member == null || (member instanceof DynamicObject && ((DynamicObject) member).getLong("id") == 0L)
                        || (member instanceof Number && ((Number) member).longValue() == 0L)) {
                    entry.set(fieldmapped, defaultValue);
                    changed.add(entry);
                }
            }
            // A batch in which every row already had a member causes no save at all.
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Adds the dimension as a spread dimension (member filled per row) to every adjustment working
     * paper template of the model that does not have it yet; false when a template could not be
     * upgraded.
     */
    public boolean upgradeAdjustCommonTemplateData() {
        try {
            // Only templates of the model whose type is the adjustment template type are loaded.
            // Only the spread-entry fields needed here are read.
            DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_papertemplate", "id,spreadmembentry.spreaddimension,"
                            + "spreadmembentry.spreadmembid,spreadmembentry.spreadentitysign,spreadmembentry.seq",
                    new QFilter[]{new QFilter("model", "=", modelId),
                            new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype())});
            List<DynamicObject> changed = new ArrayList<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObjectCollection spreads = template.getDynamicObjectCollection("spreadmembentry");
                // A template that already spreads this dimension is skipped, so running the
                // upgrade twice adds no duplicate row.
                boolean exists = spreads.stream().anyMatch(row -> {
                    DynamicObject dim = row.getDynamicObject("spreaddimension");
                    return dim != null && dim.getLong("id") == dimensionId;
                });
                if (exists) {
                    continue;
                }
                DynamicObject row = spreads.addNew();
                row.set("spreaddimension", dimensionId);
                // A member id of 0 leaves the member open, to be filled per row.
                row.set("spreadmembid", 0L);
                row.set("spreadentitysign", membermodel);
                // The size is read after addNew, so the new row gets the last sequence number. A
                // template with 3 spread rows gets seq 4.
                row.set("seq", spreads.size());
                changed.add(template);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
            return true;
        } catch (RuntimeException e) {
            LOG.error("upgrade adjust templates for a new dimension failed", e);
            return false;
        }
    }
}
