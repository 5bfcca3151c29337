/*
 * Static helpers that turn investment sheet formulas into expressions. buildWholePChildFormula
 * builds a period-accumulated formula by stepping back from the context period to the first
 * period. Other helpers resolve special organisation and currency placeholders to real numbers.
 * walkExpress and walkFloatExpress visit every node of an expression tree and replace reference,
 * area or function nodes with the results of handlers held in InvFormulaRegister. resetInvCalcLine
 * fills an InvCalcLine from the sheet's header cells before a cell's formula is parsed, and the
 * last few helpers build, parse and normalise values.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class InvestFormulaParseHelper {

    /**
     * Placeholder tokens. getEntityNumBySpecialSign and getCurrencyNumBySpecSign match them
     * regardless of letter case.
     */
    public static final String HOLDERORG = "$HOLDERORG";

    public static final String INVESTORG = "$INVESTORG";

    public static final String INVESTORGEC = "$INVESTORGEC";

    public static final String INVESTORGPC = "$INVESTORGPC";

    public static final String HOLDERORGEC = "$HOLDERORGEC";

    public static final String HOLDERORGPC = "$HOLDERORGPC";

    public static final String COMMONORGEC = "$COMMONORGEC";

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private InvestFormulaParseHelper() {
        throw new IllegalStateException("Utility class");
    }

    @Deprecated
    public static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        InvFormulaRegister.registerExternalFormulaHandler(formulaHandler);
    }

    /**
     * get特殊标识下的公式
     *
     * @param ctx                       缓存行信息和字典信息
     * @param line                      公式所在公式行详细信息
     * @param specialApplyFlowFormulaFN
     * @return 解析后的公式
     */
    public static Pair<String, PFormulaLogInfo> buildWholePChildFormula(final InvestFormulaContext ctx, final InvCalcLine line,
                                                                        final Function<InvCalcLine, Expression> specialApplyFlowFormulaFN) {
        // The flag is set only while the child formulas are being built and is cleared again at
        // the end.
        line.setHasPFormulaCell(true);
        // Opens a log point. The matching removeLogPoint call below returns it together with every
        // child log added in between.
        PFormulaLogInfo.createLogPoint();
        if(line.getRow() != null && line.getCol() != null) {
        	// Each cell position gets its own counter in ThreadCache. The log index is therefore
        	// the number of times this cell has been built in the current thread.
        	PFormulaLogInfo.setIndex(((AtomicInteger) ThreadCache.get(ExcelUtils.xy2Pos(line.getRow(), line.getCol()), AtomicInteger::new)).incrementAndGet());
        }
        // One child formula per period, joined with '+'.
        StringJoiner sectionFormulas = new StringJoiner("+");
        Optional<String> p = Optional.ofNullable(ctx.getPeriodNum());
        // Starts at the context period and steps back one period per pass. It stops at the first
        // period or when there is no previous period. Example: period P3 gives
        // "f(P3,P3)-f(P2,P3)+f(P2,P2)-f(P1,P2)+f(P1,P1)", where the second argument is the Esp
        // period. A null context period gives an empty string.
        do {
            p.ifPresent(periodNum -> {
                String childFormula = createSinglePChildFormula(ctx, line, periodNum, specialApplyFlowFormulaFN);
                sectionFormulas.add(childFormula);
                PFormulaLogInfo.get().addChildFormulaLog(periodNum, childFormula);
            });
        } while (p.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), p.get())
                && (p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), p.get(), true)).isPresent());

        line.setHasPFormulaCell(false);

        PFormulaLogInfo pFormulaLogInfo = PFormulaLogInfo.removeLogPoint();
        return Pair.onePair(sectionFormulas.toString(), pFormulaLogInfo);
    }

    private static String createSinglePChildFormula(InvestFormulaContext ctx,
                                                    InvCalcLine line, String periodNum, final Function<InvCalcLine, Expression> specialApplyFlowFormulaFN) {
        StringBuilder sectionFormulas = new StringBuilder();
        // Both period fields start at the given period for the first term. The subtracted term
        // keeps the Esp period but moves the V period back by one.
        line.setLastPeriod4V(periodNum);
        line.setLaspPeriod4Esp(periodNum);
        sectionFormulas.append(specialApplyFlowFormulaFN.apply(line).toString());
        Optional<String> lastPeriod;
        if (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), periodNum)
                && (lastPeriod = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true)).isPresent()) {
            sectionFormulas.append("-");
            line.setLastPeriod4V(lastPeriod.get());
            line.setLaspPeriod4Esp(periodNum);
            sectionFormulas.append(specialApplyFlowFormulaFN.apply(line).toString());
        }
        return sectionFormulas.toString();
    }


    /**
     * 根据字段的特殊值获取公式获取公式中的公司
     *
     * @param shareHolder 控股公司编码
     * @param investOrg   被投公司编码
     * @param orgNum      公式中的公司编码
     * @return
     */
    public static String getEntityNumBySpecialSign(String shareHolder,
                                                   String investOrg, String orgNum) {
        // "$HOLDERORG", "HOLDER" and "HOLDERORG" map to the holder, and "$INVESTORG" and
        // "INVESTORG" map to the invested org. Any other value, including null, is returned
        // unchanged.
        if (HOLDERORG.equalsIgnoreCase(orgNum)
                || "HOLDER".equalsIgnoreCase(orgNum)
                || "HOLDERORG".equalsIgnoreCase(orgNum)) {
            return shareHolder;
        } else if (INVESTORG.equalsIgnoreCase(orgNum)
                || "INVESTORG".equalsIgnoreCase(orgNum)) {
            return investOrg;
        }
        return orgNum;
    }

    /**
     * 根据币种的特殊值获取公式中的币种数字编码
     *
     * @param _ctx
     * @param specialExpress 公式中币种字段的值
     * @param line           投资计算行信息
     * @return
     */
    public static String getCurrencyNumBySpecSign(
            ICalContext _ctx, String specialExpress, InvCalcLine line,List<Long> relaCslConfigPks) {
        // A null value passes through. Upper-casing with the English locale makes the match
        // case-insensitive regardless of the default locale.
        if (specialExpress != null) {
            switch (specialExpress.toUpperCase(Locale.ENGLISH)) {
                case INVESTORGEC:
                case "INVESTORGEC":
                    // The EC cases use the currency of the entity member itself.
                    specialExpress = BcmThreadCache
                            .findMemberByNum(_ctx.getCubeNumber(), "Entity", line.getInvest())
                            .getCurrency();
                    break;
                case INVESTORGPC:
                case "INVESTORGPC":
                    // The PC cases take the effective org node under the unit (p2 of the returned
                    // pair) and use its parent's currency. If the sentinel not-found node comes
                    // back, a KDBizException is thrown.
                    IDNumberTreeNode investNode = InvestServiceHelper
                            .queryEffectiveOrgNodeWithRelaCsls(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(),
                                    _ctx.getPeriodId(), line.getUnitId(), line.getInvest(),relaCslConfigPks).p2;
                    if (investNode == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的被投资单位。", "InvestFormulaParseHelper_1", "fi-bcm-business"));
                    }
                    specialExpress = investNode.getParent().getCurrency();
                    break;
                case HOLDERORGEC:
                case "HOLDERORGEC":
                case "HOLDEREC":
                    specialExpress = BcmThreadCache
                            .findMemberByNum(_ctx.getCubeNumber(), "Entity", line.getHolder())
                            .getCurrency();
                    break;
                case HOLDERORGPC:
                case "HOLDERORGPC":
                    IDNumberTreeNode holderNode = InvestServiceHelper
                            .queryEffectiveOrgNodeWithRelaCsls(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(),
                                    _ctx.getPeriodId(), line.getUnitId(), line.getHolder(),relaCslConfigPks).p2;
                    if (holderNode == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的投资单位。", "InvestFormulaParseHelper_2", "fi-bcm-business"));
                    }
                    specialExpress = holderNode
                            .getParent().getCurrency();
                    break;
                case COMMONORGEC: // 公式中内置的通用公式，表示公司汇总的基础币种
                case "COMMONORGEC":
                    // The unit's Entity node is cached in ThreadCache under the unit id, so
                    // repeated lookups in a thread reuse it.
                    specialExpress = ((IDNumberTreeNode) ThreadCache.get(line.getUnitId(),
                            () -> BcmThreadCache.findNodeById(_ctx.getCubeNumber(), "Entity", line.getUnitId())))
                            .getCurrency();
                    break;
                // An unrecognised value is returned in its original case.
                default:
                    break;
            }
        }
        return specialExpress;
    }

    /**
     * @param unitOrgNode   公司
     * @param detailOrgNode 明细公司
     * @param curNum        币种
     * @return
     */
    public static String getTransOrgAndCurbyOrgId(IDNumberTreeNode unitOrgNode, IDNumberTreeNode detailOrgNode, String bpNum, String curNum) {
        // "DC" becomes "PC" for relation-process business processes or "RAdj", and "EC" otherwise.
        // Example: "DC" with "RAdj" gives "PC", which returns unitOrgNode's currency. Codes other
        // than PC and EC are returned unchanged.
        if ("DC".equals(curNum)) {
            curNum = OrgRelaProcessMembPool.isRelaProcess(bpNum) || "RAdj".equals(bpNum) ? "PC" : "EC";
        }
        if ("PC".equals(curNum)) {
            return unitOrgNode.getCurrency();
        } else if ("EC".equals(curNum)) {
            return detailOrgNode.getCurrency();
        }
        return curNum;
    }


    public static Expression walkFloatExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
        // In float mode, reference, area and function nodes are each rewritten by their float
        // handler, and every other node is kept as it is.
        return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
            if (expr instanceof ReferenceExpr) {
                return InvFormulaRegister.getRefHandler().dealFloatFormula(ctx, expr, line);
            } else if (expr instanceof AreaExpr) {
                return InvFormulaRegister.getAreaHandler().dealFloatFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                return InvFormulaRegister.getDefaultHandler().dealFloatFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    public static Expression walkExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
        return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
            // In this mode area nodes are left untouched, and function nodes are dispatched by
            // function name to whichever handler is registered for that name.
            if (expr instanceof ReferenceExpr) {
                expr = InvFormulaRegister.getRefHandler().dealFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                expr = InvFormulaRegister
                        .searchRegisteredHandler(((FunctionExpr) expr).getFuncionName()).dealFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f, InvCalcLine line) {
        // The handler is looked up by the formula's name and lets it adjust the formula before
        // calculation.
        InvFormulaRegister.searchRegisteredHandler(f.getName()).dealBeforeCalFormula(_ctx, f, line);
    }

    /**
     * 根据计算行信息，查找当前单元格的行列信息填充到计算行信息传参公式解析
     *
     * @param modelNum    模型num
     * @param mergeOrgId
     * @param cell
     * @param line
     * @param param
     */
    public static void resetInvCalcLine(String modelNum, long mergeOrgId, long executeOrgId, Sheet sheet, InvCalcLine line, Cell cell, InvFormulaParam param) {
        // Clearing first keeps values from the previously processed cell out of this line when the
        // header lookup finds nothing.
        line.clear();
        String spreadFlowType = sheet.getUserObject().get("spreadtype") + "";
        // One iterator service per sheet hashCode per thread. It is built with the sheet's
        // "spreadtype" user object turned into a string, which is "null" when that object is
        // absent.
        InvPaperSheetIteratorService iteratorService = (InvPaperSheetIteratorService) ThreadCache.get(sheet.hashCode(), () -> new InvPaperSheetIteratorService(sheet,spreadFlowType));
        iteratorService.findHeadCells(cell.getRow(), cell.getCol(), (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
            // An id defaults to 0 when its header cell has none, and 0 then fails the validity
            // checks below.
            line.setHolderId(shareholderCell.getUserObject("id", 0L));
            line.setInvestId(investedCell.getUserObject("id", 0L));
            line.setUnitId(orgCell.getUserObject("id", 0L));
            // 获取关系类型和科目类别
            line.setRelationType((String) rltCell.getUserObject().get("InvRelaTypeEnum"));
            line.setCatalog((String) rltCell.getUserObject().get("CatalogEnum"));
        });
        line.setProcess(param.getProcess());
        // Numbers are resolved only for valid ids: the holder from InternalCompany, and the
        // invested org from Entity.
        if (LongUtil.isvalidLong(line.getHolderId())) {
            line.setHolder(BcmThreadCache.findNodeById(modelNum, "InternalCompany", line.getHolderId()).getNumber());
        }
        if (LongUtil.isvalidLong(line.getInvestId())) {
            line.setInvest(BcmThreadCache.findNodeById(modelNum, "Entity", line.getInvestId()).getNumber());
        }
        // Without a valid unit id the merge org is used instead, so the unit number lookup below
        // always has an id to work with.
        if (!LongUtil.isvalidLong(line.getUnitId())) {
            line.setUnitId(mergeOrgId);
        }
        line.setUnitNum(BcmThreadCache.findNodeById(modelNum, "Entity", line.getUnitId()).getNumber());
        line.setExcuteOrgId(executeOrgId);
    }

    /**
     * 创建公式对象
     *
     * @param funcName
     * @param exprsParms
     * @return
     */
    public static FunctionExpr createFunctionExpr(String funcName, Object... exprsParms) {
        // Each parameter is converted by type. null becomes an empty string literal, a String
        // becomes a literal and is not parsed, an Expression is kept, and anything else is parsed
        // from its toString(). Example: ("F", "A1", 5) gives a string "A1" and the parsed
        // expression for 5.
        FunctionExpr functionExpr = new FunctionExpr(funcName);
        for (Object exprsParm : exprsParms) {
            if (exprsParm == null) {
                functionExpr.getParameters().add(new StringExpr(""));
            } else if (exprsParm instanceof String) {
                functionExpr.getParameters().add(new StringExpr(exprsParm.toString()));
            } else if (exprsParm instanceof Expression) {
                functionExpr.getParameters().add((Expression) exprsParm);
            } else {
                functionExpr.getParameters().add(parseFormula(exprsParm.toString()));
            }
        }
        return functionExpr;
    }

    public static Expression parseFormula(String formula) {
        Expression expr_Temp = null;
        try {
            // Any Throwable is caught, so a bad formula never throws. It comes back as a
            // StringExpr holding a localised message with the formula and the error text.
            expr_Temp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Throwable e) {
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s。", "InvestFormulaParseHelper_3", "fi-bcm-business", new Object[0])
                    , formula, ThrowableHelper.toString(e)));
        }
        return expr_Temp;
    }

    public static String handelParam(Object p) {
        // null becomes "". Otherwise the value is trimmed and every double quote is removed, so "
        // \"ab\" " becomes "ab".
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    public static BigDecimal delTailZero(BigDecimal bigDecimal) {
        // At most 15 fraction digits and no grouping. ROOT symbols guarantee a '.' separator that
        // the BigDecimal constructor can parse. Examples: 1.2300 becomes 1.23, and 5.000 becomes
        // 5.
        DecimalFormat decimalFormat = new DecimalFormat("####.###############", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return new BigDecimal(decimalFormat.format(bigDecimal));
    }
}
