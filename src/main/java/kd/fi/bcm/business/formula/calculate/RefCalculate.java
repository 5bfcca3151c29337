/*
 * Turns each REF formula into a list of "short.member" texts and reads them all in one
 * VFormulaReaders.read call. initFormula first builds a reverse lookup from full dimension number
 * to short number, which execCalculate uses to translate the cell's members before the parameters
 * override them.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * REF(entity, scenario, year, period, currency[, "short.member", ...]): the value of the same cell
 * in another report. The cell's members are kept, the given ones replace them, and a blank
 * parameter keeps the cell's member.
 */
public class RefCalculate extends AbstractCalculate<RefFormula> {

    private static final DimTypesEnum[] POSITIONS = {DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO,
            DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.CURRENCY};

    /**
     * Lower-cased full dimension number to short number; it is filled by initFormula, so
     * execCalculate relies on that having run.
     */
    private final Map<String, String> number2Short = new LinkedHashMap<>(16);

    @Override
    protected void initFormula() {
        MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber())
                .forEach((shortNum, number) -> number2Short.put(number.toLowerCase(Locale.ENGLISH), shortNum));
    }

    @Override
    protected void execCalculate(List<RefFormula> formulas) {
        Map<IFormula, List<String>> params = new LinkedHashMap<>(formulas.size());
        for (RefFormula f : formulas) {
            Map<String, String> members = new LinkedHashMap<>(16);
            if (f.getDim2MemMap() != null) {
                f.getDim2MemMap().forEach((dim, mem) -> {
                    String shortNum = number2Short.get(dim.toLowerCase(Locale.ENGLISH));
                    if (shortNum != null && mem != null) {
                        members.put(shortNum, mem);
                    }
                });
            }
            // The first five parameters are positional: ("", "", "", "P03", "") keeps the cell's
            // entity, scenario, year and currency and replaces only the period with P03. Later
            // parameters are split at the first dot, and text without a dot or starting with one
            // is ignored.
            for (int i = 0; i < f.getParamList().size(); i++) {
                String text = f.getParamList().get(i).toString().trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (i < POSITIONS.length) {
                    members.put(POSITIONS[i].getShortNumber(), text);
                } else if (text.indexOf('.') > 0) {
                    members.put(text.substring(0, text.indexOf('.')), text.substring(text.indexOf('.') + 1));
                }
            }
            List<String> list = new ArrayList<>(members.size());
            members.forEach((dim, mem) -> list.add(dim + "." + mem));
            params.put(f, list);
        }
        VFormulaReaders.read(_ctx, params);
    }
}
