/*
 * Computes ESP values as the sum of investamount over the holder's relations in the investee up to
 * the period end, using the same parameter positions as DESP. A map from the context property
 * espKvMapCache memoises results by formula key, across the formulas of a batch and across calls
 * sharing the context. When the property is absent, every formula queries anew.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * ESP(unit, change type, relation type, scenario, year, period, holder, investee): the original
 * value of the holder's equity investment in the investee up to the end of the period (the
 * invested amounts added up). The unit is put first by the sheet. Results are kept in the
 * context's "espKvMapCache" under the formula key when that map is present.
 */
public class EspCalculate extends AbstractCalculate<EspFormula> {

    /**
     * The sheet fills the parameters before calculation; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the parameters are complete
    }

    @Override
    protected void execCalculate(List<EspFormula> formulas) {
        Map<String, Object> cache = _ctx.getProperty("espKvMapCache");
        for (EspFormula f : formulas) {
            try {
                if (f.getParamList().size() != 8) {
                    throw new EvalException("ESP needs 7 parameters.");
                }
                String key = f.getKey();
                // Formulas with the same key reuse the stored value without a query, so two
                // identical ESP calls in a sheet cost one query.
                if (cache != null && cache.containsKey(key)) {
                    f.setValue(cache.get(key));
                    continue;
                }
                Object v = InvShareRelations.sum(InvShareRelations.query(_ctx, p(f, 6), p(f, 7), p(f, 1), null, null,
                        null, InvShareRelations.periodEnd(_ctx, p(f, 4), p(f, 5))), "investamount");
                f.setValue(v);
                // Only successful results are stored. An exception skips the put, so a failing key
                // is queried again next time.
                if (cache != null) {
                    cache.put(key, v);
                }
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private static String p(EspFormula f, int i) {
        return f.getParamList().get(i).toString().trim();
    }
}
