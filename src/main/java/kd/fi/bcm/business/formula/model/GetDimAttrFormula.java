/*
 * Holds a GET_DIM_ATTR formula together with two maps that the caller sets before calculation. The
 * class adds only those accessors to the base formula.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * GET_DIM_ATTR: reads an attribute of a dimension member.
 */
public class GetDimAttrFormula extends Formula {

    /**
     * The cell's members by dimension.
     */
    private Map<String, String> dim2MemMap;

    /**
     * The row or column dimension the attribute is read for: "dimNum" and "dimMemNum".
     */
    private Map<String, String> colRowDim;

    @Override
    public String getName() {
        return "GET_DIM_ATTR";
    }

    public Map<String, String> getDim2MemMap() {
        return dim2MemMap;
    }

    /**
     * The map is stored as given, not copied, so later changes made by the caller show through.
     */
    public void setDim2MemMap(Map<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }

    public Map<String, String> getColRowDim() {
        return colRowDim;
    }

    public void setColRowDim(Map<String, String> colRowDim) {
        // Same as the other setter: the reference is kept, so the caller must not reuse the map
        // for another cell.
        this.colRowDim = colRowDim;
    }
}
