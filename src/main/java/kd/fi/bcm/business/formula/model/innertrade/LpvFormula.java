/*
 * Previous-period closing-value formula. Its lookup key is its parameters joined with '#';
 * fillBack either reads its value from a result map by that key or sets the given value directly.
 */
package kd.fi.bcm.business.formula.model.innertrade;

import com.google.common.base.Joiner;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Description 上期期末取数
 *
 */
public class LpvFormula extends Formula{
    @Override
    public void fillBack(Map<String, Object> result) {
        // A key absent from the map sets the value to null.
        setValue(result.get(getKey()));
    }
    @Override
    public String getKey() {
        return Joiner.on('#').join(getParamList());
    }
    @Override
    public String getName() {
        return FormulaEnum.Lpv.name();
    }

    public void fillBack(Object value) {
        setValue(value);
    }
}
