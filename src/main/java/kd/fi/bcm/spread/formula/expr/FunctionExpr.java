/*
 * Writes name(p1,p2,...) with no spaces, passing the same format to each Expression parameter so
 * the hooks reach nested nodes.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * name(parameter, ...). The parameters are Expression nodes; callers may replace them in place.
 */
public class FunctionExpr extends Expression implements Functional {

    private String funcionName;

    /**
     * Typed as Object and exposed as a raw list, so any object can be stored; doOutput handles
     * each kind.
     */
    private final List<Object> parameters = new ArrayList<>();

    public FunctionExpr(String funcionName) {
        this.funcionName = funcionName;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    @SuppressWarnings("rawtypes")
    public List getParameters() {
        return parameters;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            Object p = parameters.get(i);
            if (p instanceof Expression) {
                ((Expression) p).output(sb, format);
            } else if (p != null) {
                // A non-Expression parameter is written through its toString; a null one writes
                // nothing, so parameters 1, null, 2 give F(1,,2).
                sb.append(p);
            }
        }
        sb.append(')');
    }
}
