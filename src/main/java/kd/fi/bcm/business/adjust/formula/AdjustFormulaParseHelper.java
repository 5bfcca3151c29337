/*
 * Prepares adjustment formula expressions for calculation by routing each node to a handler chosen
 * by formula name, with DefaultFormulaHandler as the fallback. walkExpress rewrites an expression
 * tree: it recurses through binary and unary operators and sends plain references to the Ref
 * handler. Registered functions have their expression parameters walked before their handler runs;
 * unregistered ones go straight to the default handler. walkBeforeCalExpress applies the same name
 * lookup, case-insensitively, to a built IFormula. getCurEntryDimMemStr resolves the current
 * member number of a dimension from the context or the calculation line.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctCfFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.BatchVFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.DefaultFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.ExcRateFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class AdjustFormulaParseHelper {

    /** 维度实体扩展当前维度的替换 */
    public static final String SIGN_CURSTR = "$Cur";

    /** 公式注册 */
    private static final Map<String , IFormulaHandler<AdjustOperationContext , CalcLine>> registerFormulaHandler = new HashMap<>(6);

    /**
     * Handles every formula name that has no registered handler.
     */
    private static final DefaultFormulaHandler defaultFormulaHandler = new DefaultFormulaHandler();




    static {
        // Fills the registry once, when the class loads.
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new AcctCfFormulaHandler());
        registerFormulaHandler(new AcctFormulaHandler());
        registerFormulaHandler(new RefFormulaHandler());
        registerFormulaHandler(new GetJLFormulaHandler());
        registerFormulaHandler(new ExcRateFormulaHandler());
        registerFormulaHandler(new BatchVFormulaHandler());
    }

    private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        registerFormulaHandler.put(formulaHandler.getName() , formulaHandler);
    }

    /**
     * 获取当前维度的当前成员编码
     *
     * @param _ctx 上下文
     * @param line 行数据
     * @param realDimNum 实际维度编码
     * @param dimNum 维度编码
     * @return 成员编码
     */
    public static String getCurEntryDimMemStr(ICalContext _ctx, CalcLine line, String realDimNum, String dimNum) {
        // Period, Year and Scenario come from the context ids, Process from the line template and
        // Entity from the line's org. Every other dimension comes from row data. The switch is
        // case-sensitive and needs a non-null dimNum.
        String modelNum = MemberReader.findModelNumberById(_ctx.getModelId());
        switch (dimNum) {
            case "Period": {
                return BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getPeriodId()).getNumber();
            }
            case "Year": {
                return BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getYearId()).getNumber();
            }
            case "Scenario": {
                return BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getScenarioId()).getNumber();
            }
            case "Process": {
                return line.getTmp().getProcess();
            }
            case "Entity": {
                // When dimNum is Entity but realDimNum is not, the plain number is returned;
                // otherwise getParent_SonNumber is used.
                if (!"Entity".equals(realDimNum)) {
                    return BcmThreadCache.findNodeById(modelNum, dimNum, line.getOrgId()).getNumber();
                }
                return BcmThreadCache.findNodeById(modelNum, dimNum, line.getOrgId()).getParent_SonNumber();
            }
            default: {
                // Cached in the thread cache under template number, row and dimension, so repeated
                // lookups for the same row and dimension share one entry.
                return (String) BcmThreadCache.get("getCurEntryDimMemStr", line.getTmp().getNumber(), line.getRow(), dimNum, () -> {
                    // The row data value is used first; when it is null, the first common
                    // dimension entry whose dimension number matches ignoring case supplies the
                    // member id.
                    Long memId = (Long) line.getEntry().getRowData().get(dimNum);
                    if (memId == null) {
                        Optional<CommDimensionEntry> first = line.getTmp().getCommDimensionEntries().stream()
                                .filter(comm -> dimNum.equalsIgnoreCase(comm.getDimension().getNumber()))
                                .findFirst();
                        if (first.isPresent() && first.get().getMember() != null) {
                            memId = first.get().getMember().getId();
                        }
                    }
                    return BcmThreadCache.findNodeById(modelNum, dimNum, LongUtil.toLong(memId)).getNumber();
                });
            }
        }
    }

    public static SchemeContext getSctx(Long modelId){
        return SchemeContext.getInstanceThreadCahce(modelId);
    }

    /**
     * 计算前按公式名处理公式
     * @param _ctx 上下文
     * @param f 公式
     * @param line 行模型
     */
    public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f, CalcLine line) {
        // 按公式名找到处理器，未注册的走默认处理器
        registerFormulaHandler.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(f.getName())).map(Map.Entry::getValue).findFirst().orElse(defaultFormulaHandler).dealBeforeCalFormula(_ctx, f, line);
    }

    /**
     * Returns "" for null; otherwise the value is trimmed and every double quote is removed, so `
     * "ABC" ` becomes `ABC`.
     */
    public static String handelParam(Object p) {
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    /**
     * 公式处理一：先walk， 然后公式名 公式转换 （可以修改公式入参）
     *
     * @param ctx
     * @param expr 公式表达式
     * @param line 行模型
     * @return
     */
    public static Expression walkExpress(final AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // 公式名转换， 这里可能包含多次遍历，先walk， 再替换
        return walkExpress(expr, exr -> {
            // A bare cell reference is rewritten by the "Ref" handler, so references and Ref
            // functions end up in one form.
            if (exr instanceof ReferenceExpr) {
                // 如果是简单引用，统一处理为Ref()
                exr = registerFormulaHandler.get("Ref").dealFormula(ctx, exr, line);
            } else if (exr instanceof FunctionExpr) {
                String funcName = ((FunctionExpr) exr).getFuncionName();
                // The lookup here is exact and case-sensitive, unlike walkBeforeCalExpress, which
                // ignores case.
                IFormulaHandler<AdjustOperationContext, CalcLine> handler = registerFormulaHandler.get(funcName);
                if (handler == null) {
                    exr = defaultFormulaHandler.dealFormula(ctx, exr, line);
                }else{
                    // Nested expression parameters are walked with the same ctx and line and
                    // replaced in place, so the handler sees arguments that are already rewritten;
                    // non-expression parameters stay untouched.
                    List<Object> params = ((FunctionExpr) exr).getParameters();
                    for (int i = 0; i < params.size(); i++) {
                        Object childExpr = params.get(i);
                        if (childExpr instanceof Expression){
                            params.set(i, walkExpress(ctx, (Expression) childExpr, line));
                        }
                    }
                    exr = handler.dealFormula(ctx, exr, line);
                }
            }
            return exr;
        });
    }

    @SDKMark
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        // Only non-operator nodes reach fDeal, and function parameters are not descended into;
        // callers that need nested calls recurse themselves, as walkExpress does.
        if (expr instanceof BinaryOperationExpr) {
            // 双目运算
            ((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        } else if ((Object) expr instanceof UnaryOperationExpr) {
            // 单目运算
            ((UnaryOperationExpr) (Object) expr).setOperand(walkExpress(((UnaryOperationExpr) (Object) expr).getOperand(), fDeal));
        } else {
            // 功能表达式, 普通表达式
            expr = fDeal.apply(expr);
        }
        return expr;
    }

    /**
     * 深度遍历，（可以修改公式入参）
     *
     * @param expr
     * @param fDeal 每层遍历 都要做的事
     * @return
     */
    public static Expression walkDeepExpress(Expression expr, Function<Expression, Expression> fDeal){
        // Unlike walkExpress, this also descends into function parameters before applying fDeal to
        // the function, so children go first. For F(G(x)), fDeal sees x, then G, then F.
        if (expr instanceof BinaryOperationExpr) {
            // 双目运算
            ((BinaryOperationExpr) expr).setLeft(walkDeepExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkDeepExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        } else if ((Object) expr instanceof UnaryOperationExpr) {
            // 单目运算
            ((UnaryOperationExpr) (Object) expr).setOperand(walkDeepExpress(((UnaryOperationExpr) (Object) expr).getOperand(), fDeal));
        } else if (expr instanceof FunctionExpr){
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                Object childExpr = params.get(i);
                if (childExpr instanceof Expression){
                    params.set(i, walkDeepExpress((Expression) childExpr, fDeal));
                }
            }
            expr = fDeal.apply(expr);
        } else {
            expr = fDeal.apply(expr);
        }
        return expr;
    }

}
