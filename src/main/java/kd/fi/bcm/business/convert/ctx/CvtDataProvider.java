/*
 * Resolves the variables a conversion formula reads while it is evaluated. A key found among the
 * prepared values is returned directly. Otherwise the name after the last '@' picks a factor of
 * the formula held by the shared currentFormula recorder, and that factor's key looks up the
 * value. The caller must set that recorder before evaluation and read the missing recorder
 * afterwards, because a factor without a value yields 0 and sets that flag to true.
 */
package kd.fi.bcm.business.convert.ctx;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.Recorder;

/**
 * Gives a conversion formula the values of its factors for the cell being converted. A factor is
 * named in the formula as "x@FactorName"; its value is looked up among the values prepared for the
 * cell. A factor without a value counts as 0 and is recorded as missing.
 */
public class CvtDataProvider implements IExternalDataProvider {

    private final ICvtContext ctx;
    private final Map<String, Object> kvMap;
    private final Recorder<CvtFactorExpress> currentFormula;
    private final Recorder<Boolean> missing;
    private final int currencyIndex;

    public CvtDataProvider(ICvtContext ctx, Map<String, Object> kvMap, Recorder<CvtFactorExpress> currentFormula,
                           Recorder<Boolean> missing, int currencyIndex) {
        this.ctx = ctx;
        this.kvMap = kvMap;
        this.currentFormula = currentFormula;
        this.missing = missing;
        this.currencyIndex = currencyIndex;
    }

    @Override
    public Object get(String key) {
        // Tested with containsKey rather than a null check, so a key stored with a null value
        // comes back as null and is not reported missing.
        if (kvMap.containsKey(key)) {
            return kvMap.get(key);
        }
        CvtFactor factor = factorOf(key);
        Object value = factor == null ? null : kvMap.get(factor.getKey());
        // Reached both when the key names no factor of the current formula and when its factor has
        // no prepared value; nothing here resets the flag, so it stays true once set.
        if (value == null) {
            missing.setRecord(Boolean.TRUE);
            return BigDecimal.ZERO;
        }
        return value;
    }

    @Override
    public boolean containsKey(String key) {
        // True for any key naming a factor of the current formula, even one without a prepared
        // value, so get is then reached and answers 0 for it.
        return kvMap.containsKey(key) || factorOf(key) != null;
    }

    private CvtFactor factorOf(String key) {
        CvtFactorExpress formula = currentFormula.getRecord();
        if (formula == null || key == null || !key.contains("@")) {
            return null;
        }
        // Quotes are dropped and only the text after the last '@' is kept: the quoted key "x@Name"
        // becomes Name, which is matched against factor type names.
        String name = key.replace("\"", "");
        return formula.getFactor(name.substring(name.lastIndexOf('@') + 1));
    }

    /** Where the currency stands in a cell's members. */
    public int getCurrencyIndex() {
        return currencyIndex;
    }

    public ICvtContext getCtx() {
        return ctx;
    }
}
