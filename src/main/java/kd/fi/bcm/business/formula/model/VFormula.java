/*
 * Defines the V formula, whose key lets many V calls be answered by one cube query and matched
 * back by row.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.adjust.BatchVFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * V: reads one cube value by dimension members, e.g. V("A.R3011","FY.FY2018").
 */
public class VFormula extends Formula {

    @Override
    public String getName() {
        return "V";
    }

    /**
     * Splits "dim.member" at the dots outside square brackets and drops the brackets, so
     * "A.R3011" gives [A, R3011] and "A.[R.30]" gives [A, R.30].
     */
    public static String[] splitDimAndMemb(String param) {
        // Delegates to the shared splitter, so V and GETJLENTRY split parameters the same way.
        return FormulaParamSplitter.split(param);
    }

    public static String getVName() {
        return "V";
    }

    /**
     * The members of the parameters joined by "|", in parameter order, e.g. "R3011|FY2018|M_M10"
     * (each parameter split at its first dot, as the cube query reads it);
     * the calculation sorts the parameters into the cube's dimension order first, so the key
     * matches a row key of the cube query.
     */
    @Override
    public String getKey() {
        // An empty parameter list gives an empty key.
        StringBuilder sb = new StringBuilder();
        for (ParamItem p : getParamList()) {
            // A parameter whose split does not give exactly two parts is appended whole, so the
            // key still has one segment per parameter.
            String[] parts = BatchVFormula.splitStr(p.toString());
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(parts.length == 2 ? parts[1] : p.toString());
        }
        return sb.toString();
    }
}
