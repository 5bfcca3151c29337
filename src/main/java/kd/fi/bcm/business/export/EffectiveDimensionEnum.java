/*
 * Maps each dimension of an effective combination to the member field that holds it, and gives the
 * whole table as a map in either direction. Callers choose the direction by the key name they
 * pass.
 */
package kd.fi.bcm.business.export;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dimensions of a member's effective combinations, by short number, with the member field that
 * keeps them: the preset dimensions and the six custom dimension slots C1 to C6.
 */
public enum EffectiveDimensionEnum {

    CT("CT", "effectivecombinationct"),
    DS("DS", "effectivecombinationds"),
    AT("AT", "effectivecombinationat"),
    IC("IC", "effectivecombinationic"),
    MG("MG", "effectivecombinationmg"),
    A("A", "effectivecombinationa"),
    P("P", "effectivecombinationp"),
    C1("C1", "effectivecombinationc1"),
    C2("C2", "effectivecombinationc2"),
    C3("C3", "effectivecombinationc3"),
    C4("C4", "effectivecombinationc4"),
    C5("C5", "effectivecombinationc5"),
    C6("C6", "effectivecombinationc6");

    private final String dimension;
    private final String field;

    EffectiveDimensionEnum(String dimension, String field) {
        this.dimension = dimension;
        this.field = field;
    }

    public String getDimension() {
        return dimension;
    }

    public String getField() {
        return field;
    }

    /**
     * Keyed "dimension": short number -> field; keyed any other way: field -> short number.
     */
    public static Map<String, String> getAllEnumMap(String keyBy) {
        // LinkedHashMap keeps declaration order, so iteration gives CT, DS, AT, IC, MG, A and P,
        // then C1 to C6.
        Map<String, String> map = new LinkedHashMap<>(16);
        // Any other key, null included, builds the reverse map; for example
        // "effectivecombinationa" maps to "A".
        boolean byDimension = "dimension".equals(keyBy);
        for (EffectiveDimensionEnum e : values()) {
            if (byDimension) {
                map.put(e.dimension, e.field);
            } else {
                map.put(e.field, e.dimension);
            }
        }
        return map;
    }
}
