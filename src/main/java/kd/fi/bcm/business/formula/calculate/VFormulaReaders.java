/*
 * Bridges formulas that read cube cells to VCalculate: read wraps each entry's parameter texts in
 * a new VFormula carrying the source formula's UUID, runs all of them through one VCalculate with
 * initEvn before calculate, and copies each outcome back to its source formula.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * Reads cube values for formulas that come down to a V formula: each formula's "short.member"
 * parameters go through one V calculation, which fills the missing dimensions from the context,
 * and the value or failure is handed back to the formula.
 */
public final class VFormulaReaders {

    private VFormulaReaders() {
    }

    /**
     * Calculates one V formula per entry and sets its result on the entry's formula.
     */
    public static void read(ICalContext ctx, Map<IFormula, List<String>> params) {
        // An empty map returns before any VCalculate is created.
        if (params.isEmpty()) {
            return;
        }
        List<VFormula> vs = new ArrayList<>(params.size());
        List<IFormula> sources = new ArrayList<>(params.size());
        params.forEach((f, list) -> {
            VFormula v = new VFormula();
            v.setUUID(f.getUUID());
            list.forEach(p -> v.getParamList().add(new ParamItem(p)));
            vs.add(v);
            sources.add(f);
        });
        VCalculate calculate = new VCalculate();
        calculate.initEvn(ctx, vs);
        calculate.calculate();
        // vs and sources were filled in the same forEach, so index i pairs each VFormula with its
        // source formula.
        for (int i = 0; i < vs.size(); i++) {
            VFormula v = vs.get(i);
            IFormula f = sources.get(i);
            if (v.hasException()) {
                f.setException(v.getException());
            } else {
                f.setValue(v.getValue());
                // A value may carry a message without failing; the message is passed on alongside
                // the value.
                if (v.getExceptionMsg() != null) {
                    f.setExceptionMsg(v.getExceptionMsg());
                }
            }
        }
    }
}
