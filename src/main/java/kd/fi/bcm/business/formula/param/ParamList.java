/*
 * An ordered list of ParamItem whose toString writes the formula's argument text: each item's
 * toFormulaString, joined by commas with no spaces. For example, the items 1 and ab give 1,"ab",
 * and an empty list gives empty text.
 */
package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

/**
 * The parameters of a formula, in the order written.
 */
public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(get(i).toFormulaString());
        }
        return sb.toString();
    }
}
