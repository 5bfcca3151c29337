/*
 * Trims the text of every parameter of each X formula and reads all formulas at once through
 * VFormulaReaders.read. Unlike ADJ and REF, the texts are passed on otherwise unchanged and in
 * their order.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.VFormulaReaders;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * X("short.member", ...): a cube value in a check formula, read like V with the check's context
 * filling the dimensions not given.
 */
public class XCalculate extends AbstractCalculate<XFormula> {

    /**
     * The members are in the parameters; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // each formula names its own members
    }

    @Override
    protected void execCalculate(List<XFormula> formulas) {
        // A LinkedHashMap keeps the formulas in input order, which VFormulaReaders follows when it
        // builds and pairs its V formulas.
        Map<IFormula, List<String>> params = new LinkedHashMap<>(formulas.size());
        for (XFormula f : formulas) {
            List<String> list = new ArrayList<>(f.getParamList().size());
            for (ParamItem p : f.getParamList()) {
                list.add(p.toString().trim());
            }
            params.put(f, list);
        }
        VFormulaReaders.read(_ctx, params);
    }
}
