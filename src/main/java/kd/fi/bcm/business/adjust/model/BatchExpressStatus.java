/*
 * ExpressStatus that also records the cell reference its formula belongs to, the status it was
 * built from, and an optional data trace source.
 */
package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

public class BatchExpressStatus extends ExpressStatus {
    private ExpressStatus expressStatus;
    private final String cellRefrence;

    private DataTraceFrom dataTraceFrom;

    /**
     * The parse expression and exception are copied into the superclass once. A later
     * setOriginalExpressStatus changes only the stored original, not these copied values.
     */
    public BatchExpressStatus(ExpressStatus expr, String cellRefrence, String express) {
        super(expr.getParseExpr(), expr.getException());
        this.expressStatus = expr;
        this.cellRefrence = cellRefrence;
        this.setFormula(express);
    }


    /**
     * 记录原始分配结果
     */
    public void setOriginalExpressStatus(ExpressStatus expressStatus) {
        this.expressStatus = expressStatus;
    }

    public String getCellRefrence() {
        return cellRefrence;
    }

    public ExpressStatus getOriginalExpressStatus() {
        return expressStatus;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

}
