/*
 * Fills in and rewrites the parameters of a GETJLENTRY formula before it is calculated, using the
 * calculation context and the current investment line. dealFormula leaves the parsed expression
 * untouched, so all the work happens in dealBeforeCalFormula. That method walks the parameter
 * positions listed in GetJLEntryCalculate.indexMap, creates empty items where a position is
 * missing, and gives defaults to the merge unit, merge scope and compute type. The
 * dimension-member parameter goes to fixDimensionField, which parses it into dimension/member
 * pairs, fills scenario, year and period from the context, resolves entity and currency signs, and
 * joins the pairs back into one string.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

public class GetJLFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return expr;
    }

    @SuppressWarnings("squid:S128")
    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        // The shared base handling runs before this handler adjusts individual parameters.
        super.dealBeforeCalFormula(ctx, f, line);
        ParamList paramList = f.getParamList();
        ParamItem paramItem;
        String val = null;
        for (Map.Entry<String, Integer> entry : GetJLEntryCalculate.indexMap.entrySet()) {
            // A parameter missing at a mapped index is replaced by an empty item stored back into
            // the list. The switch below can then give it a default, and later steps find an item
            // at that index.
            paramItem = paramList.get(entry.getValue());
            if (paramItem == null) {
                paramItem = new ParamItem("");
                paramList.set(entry.getValue(), paramItem);
            }
            val = paramItem.toString();
            switch (entry.getKey()) {
                case "merge":
                    // 取数合并单位未指定时，默认本单位
                    if (StringUtils.isEmpty(val)) {
                        // The unit number comes from looking up the line's unit id among the
                        // Entity members of the context cube.
                        paramItem.fixParam(BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getUnitId()).getNumber());
                    }
                    break;
                case "dimensionMem":
                    // Unlike the other cases, this one is rewritten even when filled, because
                    // fixDimensionField also resolves special signs and converts year, period and
                    // currency.
                    paramItem.fixParam(fixDimensionField(ctx, line, val));
                    break;
                case "mergescope":
                    if (StringUtils.isEmpty(val)) {
                        // An empty merge scope takes the number of RangeEnum.VALUE_10.
                        paramItem.fixParam(RangeEnum.VALUE_10.getNumber());
                    }
                    break;
                case "computetype":
                    if (StringUtils.isEmpty(val)) {
                        // An empty compute type is filled with the literal "-".
                        paramItem.fixParam("-");
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Splits the comma-separated value and passes each entry to GetJLEntryFormula.splitDimAndMemb.
     * A 2-part entry gives dimension and member; in a 4-part entry the member is the third
     * element. Any other count throws InvalidParamException naming the entry. Both maps are
     * LinkedHashMaps, so the rebuilt string keeps the input order, and dimensions added by default
     * go after it.
     */
    private String fixDimensionField(ICalContext ctx, InvCalcLine line, String val) {

        //持股强制做主体
        String shareHolder = line.getHolder();
        //投资强制组织
        String investOrg = line.getInvest();
        // 维度=成员
        Map<String, String> dim2ValMap = new LinkedHashMap(16);
        // 维度=作用域成员
        Map<String, String[]> dim2ScopeMap = new LinkedHashMap(16);

        for (String p : val.split(",")) {
            String[] dimAndMemb = GetJLEntryFormula.splitDimAndMemb(p);
            switch (dimAndMemb.length) {
                case 2:
                    dim2ValMap.put(dimAndMemb[0], dimAndMemb[1]);
                    break;
                case 4:
                    dim2ValMap.put(dimAndMemb[0], dimAndMemb[2]);
                    // Four-part entries keep their whole split array so the output can restore the
                    // scope parts around the converted member.
                    dim2ScopeMap.put(dimAndMemb[0], dimAndMemb);
                    break;
                default:
                    throw new InvalidParamException(String.format(ResManager.loadKDString("无效参数“%s”。", "GetJLEntryCalculate_2", "fi-bcm-business"), p));
            }
        }

        // 1、替换未取到的数据值
        dim2ValMap.computeIfAbsent(DimTypesEnum.SCENARIO.getShortNumber(), key -> ctx.getScenario());
        // computeIfAbsent returns either the existing value or the context default it inserts, so
        // year and period are always set for the conversion below.
        String year = dim2ValMap.computeIfAbsent(DimTypesEnum.YEAR.getShortNumber(), key -> ctx.getYear());
        String period = dim2ValMap.computeIfAbsent(DimTypesEnum.PERIOD.getShortNumber(), key -> ctx.getPeriod());
        // Process and currency stay null here when the parameter does not name them.
        String processNum = dim2ValMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String curNum = dim2ValMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        // 2、转换时期和年度
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                year, period);
        // The converted pair overwrites the stored entries, so whatever year and period the
        // parameter held is replaced by what cvtPeriodAndYear returns for the context model,
        // scenario, year and period.
        year = yearAndPeriod.p1;
        period = yearAndPeriod.p2;
        dim2ValMap.put(DimTypesEnum.YEAR.getShortNumber(), year);
        dim2ValMap.put(DimTypesEnum.PERIOD.getShortNumber(), period);

        // 3、转换组织
        String orgNum = dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber());
        // The entity is resolved against the line's holder and investee, and the result is stored
        // even when the parameter named no entity.
        orgNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(shareHolder, investOrg, orgNum);
        dim2ValMap.put(DimTypesEnum.ENTITY.getShortNumber(), orgNum);
        // Intercompany and my-company members are rewritten only when the parameter names them, so
        // these dimensions are never added by default.
        if (dim2ValMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())) {
            dim2ValMap.compute(DimTypesEnum.INTERCOMPANY.getShortNumber(), (k, icNum) -> InvestFormulaParseHelper.getEntityNumBySpecialSign(shareHolder, investOrg, icNum));
        }
        if (dim2ValMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())) {
            dim2ValMap.compute(DimTypesEnum.MYCOMPANY.getShortNumber(), (k, mcNum) -> InvestFormulaParseHelper.getEntityNumBySpecialSign(shareHolder, investOrg, mcNum));
        }

        // The unit node is looked up by the line's unit id and the detail node by the resolved
        // entity number; both feed the currency translation below.
        IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getUnitId());
        IDNumberTreeNode detailOrgNode = BcmThreadCache.findMemberByNum(ctx.getCubeNumber(), "Entity", orgNum);

        // 4、转换币种
        curNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(ctx, curNum, line, null);
        curNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, processNum, curNum);
        dim2ValMap.put(DimTypesEnum.CURRENCY.getShortNumber(), curNum);

        // 5、返回，拼接
        StringJoiner sj = new StringJoiner(",");

        // Rebuilds the entries in map order. A value containing a dot is wrapped in brackets, so
        // member A.B under dimension X becomes X.[A.B]. For a four-part entry the new member is
        // written into slot 2 of its stored array, and the array is joined with dots.
        dim2ValMap.forEach((k, v) -> {
            String[] dimScope = dim2ScopeMap.get(k);
            v = v.contains(".") ? '[' + v + ']' : v;
            if (dimScope == null || dimScope.length < 4) {
                sj.add(k + "." + v);
            } else {
                dimScope[2] = v;
                sj.add(String.join(".", dimScope));
            }
        });

        return sj.toString();
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}
