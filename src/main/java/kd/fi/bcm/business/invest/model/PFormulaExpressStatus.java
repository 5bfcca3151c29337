/*
 * Holds the trace status of a P-formula cell. It collects child expression statuses keyed per
 * period and, for each child, a traced triple of two strings and a value. plantDetailCalProcess
 * renders these as a multi-line calculation breakdown. Both maps keep insertion order, so periods
 * are listed in the order they were added.
 */
package kd.fi.bcm.business.invest.model;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.Tuple;

public class PFormulaExpressStatus extends ExpressStatus {

    private final String cellRefrence;

    private String UUID;

    private boolean isFloat;

    private DataTraceFrom dataTraceFrom;

    /**
     * Keys have the form p(periodNum). A repeated period replaces the earlier child but keeps its
     * original position.
     */
    private final Map<String, ExpressStatus> childExpressMap = new LinkedHashMap<>();

    /**
     * Keyed by the child status object itself, so lookups rely on ExpressStatus equality.
     */
    private final Map<ExpressStatus, Tuple<String,String,Object>> childDataTraceFromMap = new LinkedHashMap<>();

    public PFormulaExpressStatus(String cellRefrence){
        // Passes nulls to the base constructor; the cell reference is kept separately here.
        super(null,null);
        this.cellRefrence = cellRefrence;
    }

    public void addChildFormulaLog(String periodNum, ExpressStatus expressStatus){
        childExpressMap.put(String.format("p(%s)",periodNum),expressStatus);
    }

    public Map<String, ExpressStatus> getChildExpressMap() {
        return childExpressMap;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getUUID() {
        return UUID;
    }

    public String getCellRefrence(){
        return cellRefrence;
    }

    public void addChildExprFMV(ExpressStatus childExpr,String f,String m,Object v){
        childDataTraceFromMap.put(childExpr,Tuple.create(f,m,v));
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public String plantDetailCalProcess() {
        final StringBuilder sj = new StringBuilder();
        // The first line joins the period keys with plus signs; for example, periods 1 and 2 give
        // =p(1)+p(2).
        sj.append("=").append(Joiner.on("+").join(childExpressMap.keySet())).append("\n");
        sj.append(ResManager.loadKDString("P分段因子", "PFormulaExpressStatus_1", "fi-bcm-business"))
                .append("\n");
        childExpressMap.forEach((k, expr) -> {
            Tuple<String, String, Object> resultTuple;
            // Children without a recorded triple appear in the sum line but get no detail lines.
            if ((resultTuple = this.childDataTraceFromMap.get(expr)) != null) {
                sj.append("=").append(Optional.ofNullable(k).orElseGet(() -> "null")).append("\n");
                sj.append("=").append(Optional.ofNullable(resultTuple.p1).orElseGet(() -> "null")).append("\n");
                sj.append("=").append(Optional.ofNullable(resultTuple.p2).orElseGet(() -> "null")).append("\n");
                // BigDecimal values drop trailing zeros and print without an exponent, so 1.2300
                // becomes 1.23 and 1E+3 becomes 1000.
                if (resultTuple.p3 instanceof BigDecimal) {
                    sj.append("=").append(Optional.of(((BigDecimal) resultTuple.p3).stripTrailingZeros().toPlainString()).orElseGet(() -> "null"))
                            .append("\n");
                } else {
                    // Other values are appended through their string form, and null is written as
                    // the literal "null".
                    sj.append("=").append(Optional.ofNullable(resultTuple.p3).orElseGet(() -> "null")).append("\n");
                }
            }
        });
        return sj.toString();
    }
}
