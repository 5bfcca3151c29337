/*
 * Turns its parameter list into plain values for an outside service, keeping parameter order.
 */
package kd.fi.bcm.business.formula.model.external;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * A formula that an outside service calculates; its name is the one written in the expression.
 */
public class ExternalFormula extends Formula {

    /**
     * The parameters as sent to the service, in order: text without quotes, calculated values as
     * they are.
     */
    public List<Object> formatParam() {
        List<Object> params = new ArrayList<>(getParamList().size());
        for (ParamItem item : getParamList()) {
            Object p = item.getParam();
            // Null parameters and unevaluated expressions are sent as their text. Any other
            // object, such as a calculated number, is passed as it is.
            params.add(p == null || p instanceof Expression ? item.toString() : p);
        }
        return params;
    }
}
