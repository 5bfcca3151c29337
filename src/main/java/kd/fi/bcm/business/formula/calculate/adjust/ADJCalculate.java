/*
 * Rewrites each ADJ formula's parameters so that the process dimension is always ADJ, then reads
 * all formulas together through VFormulaReaders.read.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.VFormulaReaders;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.ADJFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * ADJ("short.member", ...): the adjusted amount, i.e. the cube value on the process member ADJ;
 * dimensions not given come from the context.
 */
public class ADJCalculate extends AbstractCalculate<ADJFormula> {

    private static final String ADJ_PROCESS = "ADJ";

    /**
     * The members are in the parameters; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // each formula names its own members
    }

    @Override
    protected void execCalculate(List<ADJFormula> formulas) {
        String process = DimTypesEnum.PROCESS.getShortNumber();
        Map<IFormula, List<String>> params = new LinkedHashMap<>(formulas.size());
        for (ADJFormula f : formulas) {
            // One slot more than the parameters, for the process member appended below.
            List<String> list = new ArrayList<>(f.getParamList().size() + 1);
            for (ParamItem p : f.getParamList()) {
                String text = p.toString().trim();
                // Any process member the user gave is dropped, so the appended ADJ member is the
                // only one. The test includes the dot, so a dimension whose short number merely
                // starts with the same letters is kept.
                if (!text.startsWith(process + ".")) {
                    list.add(text);
                }
            }
            list.add(process + "." + ADJ_PROCESS);
            params.put(f, list);
        }
        VFormulaReaders.read(_ctx, params);
    }
}
