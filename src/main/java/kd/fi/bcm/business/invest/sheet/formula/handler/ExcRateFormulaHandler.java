/*
 * Prepares EXCRATE by rebuilding its parameter list as a complete set of dimension and member
 * pairs. Given pairs are parsed into an insertion-ordered map, and every model dimension still
 * missing is filled with a default member. Process and currency special signs are resolved against
 * the line's unit and executing organisations, and year and period are converted. An entity left
 * as the placeholder "Entity" is replaced by the unit's rate schema number. The formula's
 * parameter list is then cleared and refilled from the map, so the map is the only source of the
 * final parameters.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.formula.expr.Expression;

/** 
* @description 获取折算比率(EXCRATE)
*/
public class ExcRateFormulaHandler extends VFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {

        // Insertion order puts explicit parameters first, then defaults in dimension order. A
        // repeated dimension keeps its first position but takes the later member.
        Map<String, String> paramMap = new LinkedHashMap<>(f.getParamList().size());
        for (int i = 0; i < f.getParamList().size(); i++) {
            String[] spiltStr = VFormula.splitDimAndMemb(f.getParamList().get(i).toString());
            // Items that do not split into exactly two parts are not kept, since the list is later
            // rebuilt only from this map.
            if (spiltStr.length == 2) {
                paramMap.put(spiltStr[0], spiltStr[1]);
            }
        }

        // The scheme context is stored in the thread cache under a fixed key. Later calls on the
        // same thread reuse it instead of loading it again.
        SchemeContext dimContext =
                (SchemeContext) ThreadCache.get("SchemeContext", () -> SchemeContext.getInstance(ctx.getModelId()));

        for (Dimension dim : dimContext.getDimensions()) {
            // Only dimensions with no explicit member get a default, so given members always win.
            paramMap.computeIfAbsent(dim.getShortnum(), k -> getDefaultDimMem(ctx, dim, line));
        }

        // entityNum is read before any later changes, so the placeholder test below sees the
        // member as given or defaulted.
        String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());

        // The unit organisation (the line's unit) and the executing organisation are both looked
        // up in the context cube's Entity tree. They feed the TRANSORG handling and the
        // rate-schema lookup.
        IDNumberTreeNode unitOrgNode =
                BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getUnitId());
        IDNumberTreeNode detailOrgNode =
                BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getExcuteOrgId());

        // First the special signs are resolved, then TRANSORG is handled with the line's process.
        // The result replaces the map entry.
        processNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(ctx, processNum, line, null);
        //特殊处理TRANSORG代替的子公司在单位数据对象下成为数值
        processNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, line.getProcess(),
                processNum);
        paramMap.put(DimTypesEnum.PROCESS.getShortNumber(), processNum);

        // Currency goes through the same two steps as process, also using the line's process
        // member.
        currencyNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(ctx, currencyNum, line, null);
        //特殊处理TRANSORG代替的子公司在单位数据对象下成为数值
        currencyNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, line.getProcess(),
                currencyNum);
        paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);

        String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        // The year and period from the map, given or defaulted, are converted together, and the
        // pair replaces both entries.
        Pair<String, String> yearAndPeriod =
                InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(),
                        ctx.getPeriodId(), fyNum, periodNum);

        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);

        // Only the placeholder "Entity", whether defaulted or written explicitly, triggers a
        // rate-schema lookup. Any real entity number is kept.
        if ("Entity".equals(entityNum)) {
            String modelNumber = MemberReader.findModelNumberById(ctx.getModelId());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber, yearAndPeriod.p1);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, yearAndPeriod.p2);
            // The model rate is read for the converted year and period members, so those numbers
            // must exist in the model.
            ModelRate modelRate =
                    ExchangeQueryHelper.getModeRate(new BaseData(ctx.getModelId(), ctx.getScenarioId(), fyMember.getId(),
                            periodMember.getId()));
            RateSchema rateSchema = modelRate.getRateSchemaByOrgNum(unitOrgNode.getNumber());
            // The empty-schema sentinel is detected by identity and gives an empty number. An
            // empty or not-found number then falls back to "RatePreset".
            String rateSchemaNumber = RateSchema.EMPTY_RATE_SCHEMA == rateSchema ? "" : rateSchema.getRateSchemaNumber();
            if (StringUtils.isEmpty(rateSchemaNumber)
                    || IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(rateSchemaNumber)) {
                rateSchemaNumber = "RatePreset";
            }
            paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), rateSchemaNumber);
        }

        // Clearing and re-adding replaces every original parameter with the packed pairs, in map
        // order.
        f.getParamList().clear();
        paramMap.forEach((k, v) -> {
            f.getParamList().add(new ParamItem(packDimAndMemb(k, v)));
        });
    }

    @Override
    String getDefaultDimMem(ICalContext ctx, Dimension dim, InvCalcLine line) {
        if (dim.isIssys()) {
            DimTypesEnum dimType = DimTypesEnum.getDimTypesEnumByShowNumber(dim.getShortnum());
            if (dimType == null) {
                // The empty string is still stored by computeIfAbsent because it is not null, so
                // the dimension appears in the rebuilt list with an empty member.
                return "";
            }
            switch (dimType) {
                case ENTITY:
                    // "Entity" is the placeholder that dealBeforeCalFormula later swaps for a rate
                    // schema number.
                    return "Entity";
                case PERIOD:
                    return ctx.getPeriod();
                case CURRENCY:
                    return "DC";
                case YEAR:
                    return ctx.getYear();
                case SCENARIO:
                    return ctx.getScenario();
                case PROCESS:
                    return "Rpt";
                case CHANGETYPE:
                    return "EndingBalance";
                case MYCOMPANY:
                    return "MCNone";
                case DATASORT:
                    return "Actual";
                case INTERCOMPANY:
                    return "ICNone";
                case MULTIGAAP:
                    return "MGNone";
                case AUDITTRIAL:
                    return "ATNone";
                default:
                    return "";

            }
        } else {
            return dim.getShortnum() + "None";
        }
    }

    @Override
    public String getName() {
        return "EXCRATE";
    }
}
