/*
 * One request for the formula service. It holds the source org, currency, year and period, an
 * optional period type, and the sheets of formulas by sheet name. toMap turns it into the nested
 * map that is sent, with each sheet expanded through SheetFormula.toMap under "bookformulas".
 */
package kd.fi.bcm.business.integrationnew.provider.formula.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request of the formula service: the source org, currency, year, period and period type,
 * and the sheets of formulas to calculate for them.
 */
public class CalcParam {

    private final String org;
    private final String currency;
    private final String year;
    private final String period;
    /**
     * Unlike the other fields it may stay unset, in which case toMap sends null for it.
     */
    private String periodtype;
    private final Map<String, SheetFormula> sheets = new LinkedHashMap<>(2);

    public CalcParam(String org, String currency, String year, String period) {
        this.org = org;
        this.currency = currency;
        this.year = year;
        this.period = period;
    }

    public void setPeriodtype(String periodtype) {
        this.periodtype = periodtype;
    }

    public void addSheetFormula(String sheetName, SheetFormula sheetFormula) {
        // Adding a sheet name again replaces its earlier formulas while keeping the sheet's first
        // position.
        sheets.put(sheetName, sheetFormula);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("org", org);
        map.put("currency", currency);
        map.put("year", year);
        map.put("period", period);
        // The sheet maps are built on each call, so a later addSheetFormula or addFormula shows up
        // in the next toMap.
        map.put("periodtype", periodtype);
        Map<String, Object> sheetMap = new LinkedHashMap<>(sheets.size());
        sheets.forEach((k, v) -> sheetMap.put(k, v.toMap()));
        map.put("bookformulas", sheetMap);
        return map;
    }
}
