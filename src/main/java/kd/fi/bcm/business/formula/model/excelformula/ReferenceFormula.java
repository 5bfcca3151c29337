/*
 * Represents a single-cell reference whose first parameter is the reference expression. From it
 * the class derives the cell's key, waits until that cell is calculated, and is written back as
 * the reference text. clone copies it for reuse, with or without its result.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * CELLREF: the value of one cell, written as the cell, e.g. B3. Its only parameter is the
 * reference.
 */
public class ReferenceFormula extends Formula implements IReference {

    @Override
    public String getName() {
        return "CELLREF";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    public ReferenceExpr getReference() {
        Object p = getParamList().isEmpty() ? null : getParamList().get(0).getParam();
        // Any other parameter type gives null, which getRefKey handles by falling back to the
        // parameter's text.
        return p instanceof ReferenceExpr ? (ReferenceExpr) p : null;
    }

    /**
     * The key of the referenced cell, e.g. "B3" for $B$3.
     */
    public String getRefKey() {
        ReferenceExpr ref = getReference();
        // Without a parsed reference, the key is the parameter text with "$" removed, so "$B$3"
        // gives "B3", the same form CellRefs.key builds.
        return ref == null ? getParamList().get(0).toString().replace("$", "") : CellRefs.key(ref.getRow(), ref.getCol());
    }

    @Override
    public boolean hasCalcAllRefCell(ICalContext ctx) {
        return CellRefs.isCalculated(ctx, getRefKey());
    }

    /**
     * The reference resolves its cell itself.
     */
    @Override
    public boolean hasHandleParamItemBySelf(ParamItem item, int index) {
        return true;
    }

    /**
     * A copy with the same uuid, reference and level; with withValue also the value and errors.
     */
    public ReferenceFormula clone(boolean withValue) {
        ReferenceFormula copy = new ReferenceFormula();
        copy.setUUID(getUUID());
        copy.setCalcLevel(getCalcLevel());
        copy.setCellReference(getCellReference());
        // New parameter items wrap the same parameter objects, so the copy has its own list but
        // shares the expressions.
        getParamList().forEach(p -> copy.getParamList().add(new ParamItem(p.getParam())));
        // Without withValue, the copy starts with no value or exception, ready to be calculated
        // again.
        if (withValue) {
            copy.setValue(getValue());
            copy.setException(getException());
            copy.setExceptionMsg(getExceptionMsg());
        }
        return copy;
    }

    @Override
    public String toString() {
        return getParamList().isEmpty() ? "" : getParamList().get(0).toString();
    }
}
