package kd.fi.bcm.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.IReference;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * Queue of formulas grouped by calc level, handed out from the highest level down, plus the value
 * of the parsed expression once the queue is marked calculated.
 */
public class CalcQueue {

    /**
     * 是否已经计算
     */
    private boolean hasCalc = false;
    /**
     * 解析结构
     */
    private ExpressStatus es;
    /**
     * 计算结果
     */
    private Object value = null;
    /**
     * 当前计算级别
     */
    private int currentCalcLevel = -1;
    /**
     * 计算上下文
     */
    private ICalContext ctx;

    /**
     * Getter method for property <tt>currentCalcLevel</tt>.
     *
     * @return property value of currentCalcLevel
     */
    public int getCurrentCalcLevel() {
        return this.currentCalcLevel;
    }

    /**
     * 多层次排序，level越大 ，优先级越高
     */
    private TreeMap<Integer, List<IFormula>> levelSort = new TreeMap<>((f1, f2) -> f2 - f1);

    public CalcQueue(ExpressStatus es, List<IFormula> formulas, ICalContext ctx) {
        this.es = es;
        this.ctx = ctx;
        formulas.forEach(f -> {
            List<IFormula> fn = levelSort.computeIfAbsent(f.getCalcLevel(), v -> new ArrayList<>(1));
            fn.add(f);
        });
        // The comparator sorts keys descending, so firstKey is the highest level. -1 means there
        // is nothing to compute.
        currentCalcLevel = levelSort.isEmpty() ? -1 : levelSort.firstKey();
    }


    public List<IFormula> getNextCalcFormulas() {
        if (currentCalcLevel == -1) {
            return null;
        }
        List<IFormula> formulas = null;
        // Steps down one integer at a time past levels with no formulas and stops at -1, so
        // formulas with level -1 or below are never returned.
        while (currentCalcLevel != -1 && (formulas = levelSort.get(currentCalcLevel)) == null) {
            currentCalcLevel--;
        }
        if (formulas != null) {
            for (IFormula f : formulas) {
                if (IReference.class.isAssignableFrom(f.getClass())) {
                    // A reference formula whose referenced cells are not all calculated blocks the
                    // whole level. Null is returned without moving the cursor, so the same level
                    // is offered again next call. This null looks the same as the exhausted-queue
                    // null; getCurrentCalcLevel is -1 only in the exhausted case.
                    if (!IReference.class.cast(f).hasCalcAllRefCell(ctx)) {
                        return null;
                    }
                }
            }
            // The level is consumed only after every reference in it is ready.
            currentCalcLevel--;
        }
        return formulas;
    }


    /**
     * Getter method for property <tt>hasCalc</tt>.
     *
     * @return property value of hasCalc
     */
    public boolean isHasCalc() {
        return hasCalc;
    }

    /**
     * Setter method for property <tt>hasCalc</tt>.
     *
     * @param hasCalc value to be assigned to property hasCalc
     */
    public void setHasCalc(boolean hasCalc) {
        this.hasCalc = hasCalc;
        if (es != null) {
            // Setting the flag, true or false, also evaluates the expression. A parse exception
            // held by es becomes the value instead.
            value = es.hasException() ? es.getException() : ctx.getCalculateService().getCalculateEngine().calculate(es.getParseExpr());
        }
    }

    /**
     * Getter method for property <tt>value</tt>.
     *
     * @return property value of value
     */
    public Object getValue() {
        return value;
    }

    public void setCycleRefrenceCalcException(Exception e) {
        List<IFormula> formulas = null;
        // Marks remaining levels from the cursor down, skipping levels with no formulas.
        while (currentCalcLevel != -1) {
            if ((formulas = levelSort.get(currentCalcLevel)) != null) {
                formulas.forEach(f -> f.setException(e));
            }
            currentCalcLevel--;
        }
        value = e;
    }

    /**
     * Getter method for property <tt>es</tt>.
     *
     * @return property value of es
     */
    public ExpressStatus getExpressStatus() {
        return es;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(es) + ToStringHelper.reflectionToString(value);
    }
}
