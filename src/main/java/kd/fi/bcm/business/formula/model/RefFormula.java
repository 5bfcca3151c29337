/*
 * Formula named REF that carries the cell's dimension-to-member map. The map is stored as given,
 * without copying, for the handler to read.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * REF: a value of another report.
 */
public class RefFormula extends Formula {

    /**
     * The cell's members by dimension.
     */
    private Map<String, String> dim2MemMap;

    @Override
    public String getName() {
        return "REF";
    }

    public Map<String, String> getDim2MemMap() {
        return dim2MemMap;
    }

    public void setDim2MemMap(Map<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }
}
