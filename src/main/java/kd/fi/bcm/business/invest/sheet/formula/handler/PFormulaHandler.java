/*
 * Expands P formulas entered in a spreadsheet into a name reference. For lines from the spread,
 * dealFormula parses the first parameter and builds the whole child formula through
 * InvestFormulaParseHelper, feeding it from an expression queue. It records the resulting
 * PFormulaLogInfo in a list kept on the line under PFormulaProcess and returns a NameExpr named by
 * that entry's UUID. Lines not from the spread keep their expression.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.formula.ExpressionQueue;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * <p>P(x.x)公式处理器</p>
 */
public class PFormulaHandler extends AbstractFormulaHandler {

    /**
     * 行属性键：存放该行的P公式处理信息列表
     */
    public static final String PFormulaProcess_Str = "PFormulaProcess";

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        if (line.isFromSpread()) {
            String formula = ((FunctionExpr) expr).getParameters().get(0).toString();
            Expression expr_Temp = this.parseFormula(formula);
            // A StringExpr from parsing is returned as it is, and no child formula is built.
            if (expr_Temp instanceof StringExpr) {
                return expr_Temp;
            }
            IDNumberTreeNode curPeriodNode = MemberReader.findPeriodMemberByNum(ctx.getModelNum(), ctx.getPeriodNum());
            // The queue is created with twice the period member's effmonth property parsed as an
            // integer, so effmonth "6" gives 12.
            ExpressionQueue expressionQueue = new ExpressionQueue(formula, Integer.parseInt((String) curPeriodNode.getProperty("effmonth")) * 2);
            // Each callback pops the next expression from the queue and walks it for the line it
            // is given.
            Pair<String, PFormulaLogInfo> resultPair = InvestFormulaParseHelper.buildWholePChildFormula(ctx, line, (l) -> this.walkExpress(ctx
                    , expressionQueue.pop(), l));
            PFormulaLogInfo pFormulaLogInfo = resultPair.p2;

            List<PFormulaLogInfo> pFormulaLogInfoList = (List<PFormulaLogInfo>) line.getProperty(PFormulaProcess_Str);

            // The list is created on first use and stored on the line, so several P formulas on
            // one line add to the same list.
            if (pFormulaLogInfoList == null) {
                pFormulaLogInfoList = Lists.newArrayList();
                line.setProperty(PFormulaProcess_Str, pFormulaLogInfoList);
            }

            pFormulaLogInfoList.add(pFormulaLogInfo);

            // The UUID is the cell position from column and row followed by the entry key,
            // upper-cased with the English locale so it does not depend on the default locale.
            pFormulaLogInfo.setUUID(Joiner.on("")
                    .join(ExcelUtils.xy2Pos(line.getCol(), line.getRow()), pFormulaLogInfo.getKey())
                    .toUpperCase(Locale.ENGLISH));

            return new NameExpr(pFormulaLogInfo.getUUID());
        }

        return expr;
    }

    @Override
    public String getName() {
        return "P";
    }
}
