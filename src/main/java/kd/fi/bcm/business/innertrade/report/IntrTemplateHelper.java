/*
 * Loads intercompany sheet templates from bcm_papertemplate and picks which version of a template
 * applies in a year and period. getVerionTemplateInfo builds on getTemplateInfo. It first finds
 * the template. It then gathers every template of the model with the same number as its versions
 * and lets PaperTemplateHelper narrow them to those effective in the period. From those it keeps
 * the one with the highest versionnumber. getFieldFormulas reads the fieldformula entry of
 * whatever template object the caller passes, typically the version chosen here.
 */
package kd.fi.bcm.business.innertrade.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Intercompany sheet templates (bcm_papertemplate): a template, the version of a template effective
 * in a year and period, and the formulas of its merged columns.
 */
public class IntrTemplateHelper {

    /**
     * Entity name used by every load and query in this class.
     */
    private static final String TEMPLATE = "bcm_papertemplate";

    private IntrTemplateHelper() {
    }

    /** The template with all its fields, or null. */
    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        // A null id returns null without querying; getVerionTemplateInfo turns that null into its
        // "template missing" error.
        if (templateId == null) {
            return null;
        }
        // Loads every field the entity metadata declares, so entries such as fieldformula come
        // with the object; model and id filter together, so an id from another model yields no row
        // and null.
        DynamicObject[] templates = BusinessDataServiceHelper.load(TEMPLATE,
                String.join(",", EntityMetadataCache.getDataEntityType(TEMPLATE).getAllFields().keySet()),
                new QFBuilder("model", "=", modelId).add("id", "=", templateId).toArray());
        return templates.length == 0 ? null : templates[0];
    }

    /**
     * The version of a template (templates of the same number) effective in the year and period,
     * the latest version when several are.
     */
    public static DynamicObject getVerionTemplateInfo(Long modelId, Long yearId, Long periodId, Long templateId) {
        DynamicObject template = getTemplateInfo(modelId, templateId);
        if (template == null) {
            // Thrown both for a null template id and for an id not found in the model.
            throw new KDBizException(ResManager.loadKDString("模板不存在。", "IntrTemplateHelper_0", "fi-bcm-business"));
        }
        Set<Long> versionIds = new HashSet<>(8);
        // The version set holds every id in the model sharing the template's number, the given
        // template's own id included.
        QueryServiceHelper.query(TEMPLATE, "id", new QFBuilder("model", "=", modelId)
                .add("number", "=", template.getString("number")).toArray()).forEach(t -> versionIds.add(t.getLong("id")));
        // PaperTemplateHelper decides which of these versions are effective in the given year and
        // period.
        Set<Long> effective = PaperTemplateHelper.queryEffectiveTmpls(modelId, yearId, periodId, versionIds);
        // No effective version is an error naming the template number, so the method never returns
        // null past this point.
        if (effective.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板%s在所选期间没有生效的版本。",
                    "IntrTemplateHelper_1", "fi-bcm-business"), template.getString("number")));
        }
        DynamicObject latest = null;
        for (DynamicObject version : BusinessDataServiceHelper.load(TEMPLATE,
                String.join(",", EntityMetadataCache.getDataEntityType(TEMPLATE).getAllFields().keySet()),
                new QFilter("id", "in", effective).toArray())) {
            // Strictly greater, so on equal version numbers the first loaded wins; e.g. versions
            // 1.0, 2.0 and one without a number (read as 0) give the 2.0 template.
            if (latest == null || versionOf(version).compareTo(versionOf(latest)) > 0) {
                latest = version;
            }
        }
        return latest;
    }

    /**
     * A null versionnumber counts as zero so compareTo never sees null.
     */
    private static BigDecimal versionOf(DynamicObject template) {
        BigDecimal version = template.getBigDecimal("versionnumber");
        return version == null ? BigDecimal.ZERO : version;
    }

    /**
     * The formulas of the template's merged columns (fieldformula entry): column number ->
     * (formula, calculation order).
     */
    public static Map<String, Pair<String, Integer>> getFieldFormulas(DynamicObject template) {
        Map<String, Pair<String, Integer>> formulas = new HashMap<>(16);
        // A null template gives an empty map, never null.
        if (template == null) {
            return formulas;
        }
        List<DynamicObject> rows = new ArrayList<>(template.getDynamicObjectCollection("fieldformula"));
        for (DynamicObject row : rows) {
            String formula = row.getString("formula");
            // Blank formulas are skipped; two rows with the same fieldnumber leave the later row's
            // formula in the map.
            if (formula != null && !formula.trim().isEmpty()) {
                // Each column number maps to its formula paired with its calcseq, the order the
                // formulas are calculated in.
                formulas.put(row.getString("fieldnumber"), Pair.onePair(formula, row.getInt("calcseq")));
            }
        }
        return formulas;
    }
}
