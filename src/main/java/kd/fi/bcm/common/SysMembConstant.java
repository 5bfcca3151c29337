/*
 * Holds preset members with special roles: the currency variables, the map from
 * elimination-currency report processes to the report processes they are stored under, and the
 * exchange rate accounts.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preset members with special meaning.
 */
public class SysMembConstant {

    /** Currency members that stand for another currency (entity, parent, default) and hold no data. */
    public static final Set<String> CurrencyVariable = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("EC", "PC", "DC")));

    /** The elimination-currency report processes stored under their report processes. */
    public static final Map<String, String> ProcessMap;

    /** The exchange rate accounts. */
    public static final Set<String> rateNumbers = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "ClosingRate", "AverageRate", "UserdefinedRate", "BOYRate", "BOYAverageRate", "BOYUserdefinedRate")));

    static {
        // Three entries only; any other key, Rpt itself included, gives null, while
        // ProcessMap.get("ERpt") gives Rpt.
        Map<String, String> map = new HashMap<>(4);
        map.put("ERpt", "Rpt");
        map.put("EIRpt", "IRpt");
        map.put("ERAdj", "RAdj");
        // Wrapped unmodifiable so callers cannot change the mapping.
        ProcessMap = Collections.unmodifiableMap(map);
    }

    private SysMembConstant() {
    }
}
