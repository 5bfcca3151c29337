/*
 * Turns each INV formula's parameters into a list of short.member texts and hands all formulas at
 * once to VFormulaReaders.read, which fills the values. Parameter 0 without a dot is taken as an
 * entity number and parameter 3 without a dot as a currency number, each prefixed with its
 * dimension's short number. Any other parameter passes through only when it has a dot after its
 * first character and does not start with ISFLOAT., in any case.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.VFormulaReaders;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.inv.InvFormula;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * INV(investee, ..., currency, ...): the investee's cube value in the currency (parameters 1 and 4
 * of 7); the parameters written "short.member" (such as "A.x" and "CT.y") name the other members,
 * and ISFLOAT only marks floating lines.
 */
public class InvCalculate extends AbstractCalculate<InvFormula> {

    /**
     * The sheet fills the parameters before calculation; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the parameters are complete
    }

    @Override
    protected void execCalculate(List<InvFormula> formulas) {
        Map<IFormula, List<String>> params = new LinkedHashMap<>(formulas.size());
        for (InvFormula f : formulas) {
            List<String> list = new ArrayList<>(8);
            for (int i = 0; i < f.getParamList().size(); i++) {
                String text = f.getParamList().get(i).toString().trim();
                // Blank parameters are dropped, so positions in the list need not match positions
                // in the call.
                if (text.isEmpty()) {
                    continue;
                }
                if (i == 0 && text.indexOf('.') < 0) {
                    list.add(DimTypesEnum.ENTITY.getShortNumber() + "." + text);
                } else if (i == 3 && text.indexOf('.') < 0) {
                    list.add(DimTypesEnum.CURRENCY.getShortNumber() + "." + text);
                } else if (text.indexOf('.') > 0 && !text.toUpperCase().startsWith("ISFLOAT.")) {
                    list.add(text);
                }
            }
            params.put(f, list);
        }
        VFormulaReaders.read(_ctx, params);
    }
}
