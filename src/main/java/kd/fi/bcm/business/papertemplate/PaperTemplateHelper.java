/*
 * Reads where paper templates apply. explainEffective turns a template's "effective" rows into
 * readable text and into id sets of applied and excepted years and periods. The scenario methods
 * read bcm_papertmplscene rows per model, template type and group. They keep the named scenarios
 * minus the excepted ones. queryEffectiveTmpls loads only the effective fields and leaves the year
 * and period test to ConvertDifferenceHandle.isApply.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;

/**
 * Effectiveness of paper templates (bcm_papertemplate). A template's "effective" entry lists the
 * years and periods it applies to or is excepted from (applytype "1" applies); without rows it
 * always applies. Scenario settings (bcm_papertmplscene) name, per template group, the scenarios it
 * applies to or is excepted from; a group without settings applies to every scenario.
 */
public class PaperTemplateHelper {

    /**
     * Package-visible so PaperTemplateService loads from the same entity.
     */
    static final String TEMPLATE = "bcm_papertemplate";
    static final String SCENE_SETTING = "bcm_papertmplscene";
    private static final String EFFECTIVE = "effective";
    /**
     * Only these entry fields are loaded, which is all isApply is given.
     */
    private static final String EFFECTIVE_FIELDS =
            "effective.effectiveyear,effective.effectiveperiod,effective.applytype,effective.yearscope";

    private PaperTemplateHelper() {
    }

    /**
     * The effective scheme of a template as text, and the years and periods it names under the
     * keys "year" and "period" (excepted ones under "exceptyear" and "exceptperiod").
     */
    public static Pair<String, Map<String, Set<Long>>> explainEffective(DynamicObject template) {
        Map<String, Set<Long>> data = new HashMap<>(4);
        StringJoiner text = new StringJoiner("; ");
        // A template loaded without the entry gives empty text and an empty map.
        if (!template.getDataEntityType().getProperties().containsKey(EFFECTIVE)) {
            return Pair.onePair("", data);
        }
        for (DynamicObject row : template.getDynamicObjectCollection(EFFECTIVE)) {
            // Any applytype other than "1", null included, counts as an exception.
            boolean apply = "1".equals(row.getString("applytype"));
            DynamicObject year = row.getDynamicObject("effectiveyear");
            DynamicObject period = row.getDynamicObject("effectiveperiod");
            if (year != null) {
                // The map holds only the keys that some row fills.
                data.computeIfAbsent(apply ? "year" : "exceptyear", k -> new HashSet<>()).add(year.getLong("id"));
            }
            if (period != null) {
                data.computeIfAbsent(apply ? "period" : "exceptperiod", k -> new HashSet<>()).add(period.getLong("id"));
            }
            text.add((apply ? "+" : "-") + (year == null ? "*" : year.getString("number"))
                    + (row.getString("yearscope") == null ? "" : "(" + row.getString("yearscope") + ")") + "/"
                    + (period == null ? "*" : period.getString("number")));
        }
        return Pair.onePair(text.toString(), data);
    }

    /**
     * The scenarios a template group applies to; empty when the group has no setting.
     */
    public static Set<Long> findTmplScene4Setting(long modelId, PaperTemplateTypeEnum type, long group) {
        QFilter filter = new QFilter("model", "=", modelId).and("templatetype", "=", type.name())
                .and("group", "=", group);
        Set<Long> scenes = new HashSet<>(8);
        Set<Long> excepted = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(SCENE_SETTING, "scenario,isexcept", filter.toArray())) {
            // Only the NOT_APPLICABLE code counts as an exception; every other code, unknown ones
            // included, counts as applying.
            boolean except = PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE
                    == PaperTemplateScenarioSettingConstant.ExceptEnum.getExcepByCode(row.getString("isexcept"));
            (except ? excepted : scenes).add(row.getLong("scenario"));
        }
        // A scenario both named and excepted is dropped, so a group with only exception rows gives
        // an empty set.
        scenes.removeAll(excepted);
        return scenes;
    }

    /**
     * Whether a template group applies to the scenario: no setting, or a setting naming it and
     * not excepting it.
     */
    static boolean isSceneApplicable(long modelId, PaperTemplateTypeEnum type, long group, long sceneId) {
        QFilter filter = new QFilter("model", "=", modelId).and("templatetype", "=", type.name())
                .and("group", "=", group);
        DynamicObjectCollection rows = QueryServiceHelper.query(SCENE_SETTING, "scenario,isexcept", filter.toArray());
        // No rows at all means the group applies everywhere.
        if (rows.isEmpty()) {
            return true;
        }
        // With rows present, the scenario must be in the applied set. A group with only exception
        // rows therefore applies to no scenario, not even one it leaves unnamed.
        return findTmplScene4Setting(modelId, type, group).contains(sceneId);
    }

    /**
     * The templates among templateIds that are effective in the year and period.
     */
    public static Set<Long> queryEffectiveTmpls(long modelId, long yearId, long periodId, Set<Long> templateIds) {
        Set<Long> effective = new HashSet<>(16);
        // Null or empty ids return an empty set without a query.
        if (templateIds == null || templateIds.isEmpty()) {
            return effective;
        }
        // The model's year ids are loaded once and passed to every isApply call.
        List<Long> yearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject template : BusinessDataServiceHelper.load(TEMPLATE, "id," + EFFECTIVE_FIELDS,
                new QFilter("id", "in", templateIds).toArray())) {
            if (ConvertDifferenceHandle.isApply(yearId, periodId, template.getDynamicObjectCollection(EFFECTIVE),
                    yearIds)) {
                effective.add(template.getLong("id"));
            }
        }
        return effective;
    }
}
