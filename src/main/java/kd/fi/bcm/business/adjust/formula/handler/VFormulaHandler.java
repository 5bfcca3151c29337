/*
 * Prepares V data-retrieval formulas for adjustment calculation in two stages. dealFormula edits
 * the parsed function expression, dropping ISFLOAT parameters and renaming the function to BATCHV
 * when floating is asked for and the line has a float scope package. dealBeforeCalFormula rebuilds
 * the formula's parameter list so that every model dimension has a member. It fills gaps from the
 * current entry, resolves $Cur, and maps entity, currency, my-company, year and period. It then
 * records the entity/process/currency triple for conversion. Subclasses adjust the map through
 * handleParamMap and can switch that recording off through isAutoConvert.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * description: 取数类公式处理器
 */
public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {

        // The cast assumes the handler is only given function expressions.
        FunctionExpr vFormulaExpr = (FunctionExpr) expr;

        List<Expression> params = vFormulaExpr.getParameters();
        // Removal works in place on the expression's own parameter list. Every ISFLOAT parameter
        // is dropped whatever its value. Only value "1" with a non-empty float scope package
        // renames the function, so ISFLOAT with 0 is simply removed.
        params.removeIf(param -> {
            if (param != null) {
                String[] splitArr = VFormula.splitDimAndMemb(handelParam(param));
                if (splitArr.length == 2 && "ISFLOAT".equals(splitArr[0])) {
                    if ("1".equals(splitArr[1])) {
                        if (line.getDimFloatScopePackage() != null && !line.getDimFloatScopePackage().isEmpty()) {
                            ((FunctionExpr) expr).setFuncionName("BATCHV");
                        }
                    }
                    return true;
                }
            }
            return false;
        });
        // The same expression object is returned, already modified.
        return expr;
    }


    /**
     * 经济类取数公式v单元格中维度成员需要特殊处理
     * $Cur：替换为当前录入维度成员
     * 组织：关联流程下转换为父子组织编码
     * 币别：
     * 为空时取当前组织币别
     * DC，EC，PC 按组织与流程转换为对应币别
     */
    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {

        ParamList params = f.getParamList();
        // Only items that split into exactly two parts are kept. A repeated dimension keeps its
        // first position in this LinkedHashMap but takes the later member.
        Map<String, String> paramMap = new LinkedHashMap<>(16);
        for (ParamItem item : params) {
            if (item != null) {
                String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                if (splitArr.length == 2) {
                    paramMap.put(splitArr[0], splitArr[1]);
                }
            }
        }

        // The list stays empty until the refill at the end, so every step in between must succeed
        // for the formula to keep any parameters.
        params.clear();
        SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());
        for (Dimension dim : _sctx.getDimensions()) {
            String v;
            // A given value is split again and the loop leaves v as its last part. A $Cur part is
            // resolved with the dimension named by the part before it, or with this dimension when
            // it is first. For example, parts [A, $Cur] store the current entry member looked up
            // with dimension A.
            if (StringUtils.isNotEmpty(v = paramMap.get(dim.getShortnum()))) {
                String[] split = GetJLEntryFormula.splitDimAndMemb(v);
                for (int i = 0; i < split.length; i++) {
                    v = split[i];
                    // $Cur：替换为当前录入维度成员
                    if ("$Cur".equalsIgnoreCase(v)) {
                        Dimension dimension = i > 0 ? _sctx.getDimensionByShortNum(split[i - 1]) : null;
                        v = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber(), (dimension == null ? dim : dimension).getNumber());
                    }
                }
                paramMap.put(dim.getShortnum(), v);
            } else {
                // Dimensions absent from the formula take the current entry's member, so every
                // dimension of the model ends up in the map; keys that are not dimensions stay
                // too.
                paramMap.put(dim.getShortnum(), AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber(), dim.getNumber()));
            }
        }
        String sceneNum = paramMap.get(DimTypesEnum.SCENARIO.getShortNumber());
        String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        String myCompanyNum = paramMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());

        // With no entity the line's org id is looked up, otherwise the entity number; either
        // lookup must find a node, because orgNode is dereferenced next.
        IDNumberTreeNode orgNode = StringUtils.isEmpty(entityNum) ? BcmThreadCache.findNodeById(_sctx.getModelNumber(), "Entity", line.getOrgId())
                : BcmThreadCache.findMemberByNum(_sctx.getModelNumber(), "Entity", entityNum);

        // Under a related process the entity becomes the node's parent-son number; otherwise the
        // node's own number is used.
        entityNum = OrgRelaProcessMembPool.isRelaProcess(processNum) ? orgNode.getParent_SonNumber() : orgNode.getNumber();
        paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), entityNum);

        // 币别无 取 当前组织币别
        if (StringUtils.isEmpty(currencyNum)) {
            // This branch changes only currencyNum, not paramMap, so the chosen currency reaches
            // only the conversion key at the end.
            if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                currencyNum = line.getUnitOrgTreeNode().getCurrency();
            } else {
                currencyNum = BcmThreadCache.findNodeById(_sctx.getModelNumber(), "Entity", line.getOrgId()).getCurrency();
            }
        } else if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || "PC".equals(currencyNum)) {
            // DC, EC and PC are translated from the org node and process; the second element of
            // the returned pair is the currency number.
            currencyNum = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, _ctx.getModelId(), processNum, currencyNum).p2;
            paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);
        }
        // The related-entity system variable becomes the org node's plain number, not the
        // parent-son form used for the entity above.
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(myCompanyNum)) {
            myCompanyNum = orgNode.getNumber();
            paramMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), myCompanyNum);
        }
        // Year and period are converted against the context's model, scenario, year and period
        // ids; both results overwrite the map.
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
        fyNum = yearAndPeriod.p1;
        periodNum = yearAndPeriod.p2;
        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), fyNum);
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), periodNum);
        // The hook runs after all built-in mapping and before the list is rebuilt, so its changes
        // reach the final parameters.
        handleParamMap(_ctx, f, paramMap, line);
        // Items are rebuilt in map order as shortnum.member.
        paramMap.forEach((dimShortNum, memNum) ->
                params.add(new ParamItem(dimShortNum + '.' + memNum)));

        if (isAutoConvert(_ctx)) {
            // The comma-joined key stores a repeated triple once; a null part is written as "null"
            // by String.join.
            _ctx.getConvertParam().put(String.join(",", entityNum, processNum, currencyNum), Tuple.create(entityNum, processNum, currencyNum));
        }
    }

    protected void handleParamMap(ICalContext ctx, IFormula f, Map<String, String> paramMap, CalcLine line) {

    }

    /**
     * Conversion triples are recorded unless a subclass returns false.
     */
    protected boolean isAutoConvert(ICalContext _ctx) {
        return true;
    }


    @Override
    public String getName() {
        return "V";
    }

}
