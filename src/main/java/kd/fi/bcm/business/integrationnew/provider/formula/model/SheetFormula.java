/*
 * The formulas of one sheet together with six fetch options. The options are read once from the
 * scheme's formula setting, and the formulas are added one by one by key. toMap returns the
 * options at the top level and the formulas under "formulas".
 */
package kd.fi.bcm.business.integrationnew.provider.formula.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The formulas of one sheet sent to the formula service, by formula key, with the scheme's
 * formula settings (bcm_isformulasetting) as fetch options.
 */
public class SheetFormula {

    private static final String[] OPTIONS = { "includeposted", "includeleaf", "includeleafaccount", "includesub",
            "includesubaccount", "includeallassistitems" };

    private final Map<String, Object> options = new LinkedHashMap<>(8);
    private final Map<String, String> formulas = new LinkedHashMap<>(16);

    /**
     * Loads the scheme's setting row with just the six option fields, and hands it to the other
     * constructor.
     */
    public SheetFormula(long schemeId) {
        this(QueryServiceHelper.queryOne("bcm_isformulasetting", String.join(",", OPTIONS),
                new QFilter[] { new QFilter("scheme", "=", schemeId) }));
    }

    public SheetFormula(DynamicObject setting) {
        for (String option : OPTIONS) {
            // With no setting row every option is false.
            options.put(option, setting != null && setting.getBoolean(option));
        }
    }

    public void addFormula(String key, String formula) {
        formulas.put(key, formula);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(options);
        // Copies of both maps are returned, so later changes to this SheetFormula do not alter a
        // map already handed out.
        map.put("formulas", new LinkedHashMap<>(formulas));
        return map;
    }
}
