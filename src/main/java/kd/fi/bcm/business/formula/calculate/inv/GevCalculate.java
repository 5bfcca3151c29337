/*
 * Resolves Gev texts of the form short.member into member numbers of the context's cube.
 * initFormula loads the map from dimension short number to dimension number once. execCalculate
 * then splits each text at its first dot, maps the prefix and looks the member up, so initFormula
 * must run first.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.GevFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * Gev("short.member"): a member of an extended dimension; the value is the member number once the
 * member is found in the model.
 */
public class GevCalculate extends AbstractCalculate<GevFormula> {

    private Map<String, String> short2Number;

    @Override
    protected void initFormula() {
        short2Number = MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber());
    }

    @Override
    protected void execCalculate(List<GevFormula> formulas) {
        for (GevFormula f : formulas) {
            String text = f.getParamList().isEmpty() ? "" : f.getParamList().get(0).toString().trim();
            int dot = text.indexOf('.');
            // A text with no dot or a leading dot, such as "x" or ".x", gets no dimension and
            // fails. For "A.B.C" the prefix is "A" and the member looked up is "B.C".
            String dim = dot > 0 ? short2Number.get(text.substring(0, dot)) : null;
            if (dim == null) {
                f.setException(new EvalException(String.format("\"%s\" names no dimension.", text)));
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(), dim, text.substring(dot + 1));
            // Both null and the NotFoundTreeNode sentinel count as a missing member.
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                f.setException(new EvalException(String.format("member \"%s\" not found.", text)));
            } else {
                f.setValue(node.getNumber());
            }
        }
    }
}
