/*
 * Caches parsed formula expressions so callers can take a ready Expression instead of parsing one
 * each time. The first pop parses expCount copies in parallel into a concurrent queue. Later pops
 * drain that queue, and once it is empty they parse a fresh expression.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.IntStream;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * 公式计算对象队列缓存， 避免频繁创建对象
 */
public class ExpressionQueue {
	private final String formula;
	private final int expCount;
	private Queue<Expression> formulaQueue;

	public ExpressionQueue(String formula, int expCount) {
		this.formula = formula;
		this.expCount = expCount;
	}

	public Expression pop() {
		if (formulaQueue == null) {
			formulaQueue = new ConcurrentLinkedQueue<>();
			IntStream.range(0 , expCount).parallel().forEach(p -> {
				formulaQueue.add(InvestFormulaParseHelper.parseFormula(formula));
			});
		}
		Expression resultExpr = formulaQueue.poll();
		return resultExpr == null ? InvestFormulaParseHelper.parseFormula(formula) : resultExpr;
	}



}
