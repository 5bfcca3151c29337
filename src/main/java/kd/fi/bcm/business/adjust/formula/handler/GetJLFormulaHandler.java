/*
 * Fills in GETJLENTRY formula parameters before calculation, finding each one by its position in
 * GetJLEntryCalculate.indexMap. The merge organization, merge scope and compute type get defaults
 * when empty, and "$Cur" for merge becomes the current entity. The dimension member parameter is
 * rebuilt as comma-separated dot-joined entries covering the scheme's dimensions. "$Cur"
 * placeholders in it are resolved against the current line, and the year and period are turned
 * into actual ones. All changes replace list items in place.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class GetJLFormulaHandler extends AbstractFormulaHandler {

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
        ParamList params = f.getParamList();
        // When the list has fewer items than indexMap has entries, the whole step is skipped and
        // nothing is filled.
        if (GetJLEntryCalculate.indexMap.size() > params.size()) {
            return;
        }
        String val = null;
        ParamItem item = null;
        for (Map.Entry<String, Integer> e : GetJLEntryCalculate.indexMap.entrySet()) {
            item = params.get(e.getValue());
            // A null parameter is skipped, so it gets no default.
            if (item == null) {
                continue;
            }
            val = item.toString();
            switch (e.getKey()) {
                case "merge":
                    if (StringUtils.isEmpty(val)) {
                        params.set(e.getValue(), new ParamItem(line.getUnitOrgTreeNode().getNumber()));
                    } else if ("$Cur".equalsIgnoreCase(val)) {
                        params.set(e.getValue(), new ParamItem(AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, "Entity", "Entity")));
                    }
                    break;
                case "mergescope":
                    if (StringUtils.isEmpty(val)) {
                        // An empty merge scope defaults to RangeEnum.VALUE_10's number.
                        params.set(e.getValue(), new ParamItem(RangeEnum.VALUE_10.getNumber()));
                    }
                    break;
                case "dimensionMem":
                    Map<String, String[]> paramItemMap = new LinkedHashMap<>(16);
                    // Each comma-separated entry is split into its parts and keyed by the first
                    // part, so a repeated dimension keeps only its last entry. Insertion order
                    // keeps the user's entries first.
                    for (String paramItemStr : val.split(",")) {
                        String[] paramItem = GetJLEntryFormula.splitDimAndMemb(paramItemStr);
                        paramItemMap.put(paramItem[0], paramItem);
                    }
                    SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());
                    String dimMemStr = null;
                    String[] paramItem = null;
                    for (Dimension dim : _sctx.getDimensions()) {
                         paramItem = paramItemMap.get(dim.getShortnum());
                        if (paramItem == null) {
                            dimMemStr = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber(), dim.getNumber());
                            // Dimensions the formula left out are added with the current line's
                            // member. A member holding "." is wrapped in brackets so it stays
                            // apart from the "." that joins dimension and member.
                            paramItemMap.put(dim.getShortnum(), new String[]{dim.getShortnum(), dimMemStr.contains(".") ? "[" + dimMemStr + "]" : dimMemStr});
                            continue;
                        } else {
                            for (int i = 0; i < paramItem.length; i++) {
                                dimMemStr = paramItem[i];
                                // Only parts after the first are resolved, each one using the
                                // dimension named by the part before it. If that name is not a
                                // known short number, "$Cur" stays as written.
                                if (i != 0 && "$Cur".equalsIgnoreCase(dimMemStr)) {
                                        Dimension dimension = _sctx.getDimensionByShortNum(paramItem[i - 1]);
                                        if (dimension != null) {
                                            dimMemStr = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber(), dimension.getNumber());
                                        }
                                }
                                if (dimMemStr != null) {
                                    paramItem[i] = dimMemStr.contains(".") ? "[" + dimMemStr + "]" : dimMemStr;
                                }
                            }
                            // A three-part entry keeps its first and third parts, so [A, B, C]
                            // becomes A.C.
                            if(paramItem.length == 3){
                                paramItemMap.put(dim.getShortnum(), new String[]{paramItem[0], paramItem[2]});
                            }
                        }
                    }

                    // Index 1 of each entry is the member, which is replaced with the actual year
                    // and period.
                    String[] yearParamItem = paramItemMap.get(DimTypesEnum.YEAR.getShortNumber());
                    String[] periodParamItem = paramItemMap.get(DimTypesEnum.PERIOD.getShortNumber());
                    // 将年、期间转换为实际年、期间
                        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(),
                            _ctx.getYearId(), _ctx.getPeriodId(), yearParamItem[1], periodParamItem[1]);
                        yearParamItem[1] = yearAndPeriod.p1;
                        periodParamItem[1] = yearAndPeriod.p2;

                    // The entries are joined with "." inside and "," between them, and the result
                    // replaces the original parameter.
                    StringJoiner sj = new StringJoiner(",");
                    paramItemMap.values().forEach(paramItemVal -> {
                        sj.add(String.join(".", paramItemVal));
                    });
                    params.set(e.getValue(), new ParamItem(sj.toString()));

                    break;
                case "computetype":
                    if (StringUtils.isEmpty(val)) {
                        // An empty compute type defaults to "-".
                        params.set(e.getValue(), new ParamItem("-"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }

}
