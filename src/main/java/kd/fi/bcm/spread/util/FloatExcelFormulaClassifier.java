/*
 * Picks formulas that qualify as float-excel candidates and orders the formulas of one area so
 * that each comes after the formulas it references. collectCellRefs walks a parsed expression and
 * gathers its single-cell references, giving up with null as soon as it meets an area reference.
 * isFloatExcelFormulaCandidate rejects a cell on formula text, markers and domain, then requires
 * that at least one reference lies in a float region and that every such reference shares the
 * cell's own area. topoSort runs Kahn's algorithm over "row,col" keys and returns null when the
 * references form a cycle. All methods are static, and no state is shared between calls.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.model.FloatExcelFormula;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * 分类器 + 拓扑排序。
 * 无状态类，所有方法静态。
 */
public class FloatExcelFormulaClassifier {

    /**
     * Used only for warnings: a rejected cross-area reference and a detected cycle.
     */
    private static final Log LOGGER = LogFactory.getLog(FloatExcelFormulaClassifier.class);


   /**
     * 收集表达式中的单元格引用。
     * @param exp 表达式
     * @return 引用列表；表达式含区域引用时返回 null
     */
    public static List<ReferenceExpr> collectCellRefs(Expression exp) {
        // References are kept in walk order, and a cell referenced twice appears twice.
        List<ReferenceExpr> refs = new ArrayList<>();
        try {
            ExcelFormulaPaserHelper.walk(exp, new IExpressionHandler() {
                @Override
                public void handle(Expression expr) {
                    if (expr instanceof AreaExpr) {
                        // The handler has no return value, so throwing is the only way to stop the
                        // walk early; the catch below turns the abort into a null result.
                        throw new WalkAbortException();
                    }
                    if (expr instanceof ReferenceExpr) {
                        refs.add((ReferenceExpr) expr);
                    }
                }
            });
        } catch (WalkAbortException ex) {
            // Null means "contains an area reference", unlike an empty list, which means "no
            // references"; the candidate check rejects both.
            return null;
        }
        return refs;
    }

    /**
     * 判断 cell 是否为 FloatExcel 公式候选。
     *
     * <p>以下检查全部满足才返回 true：
     * <ol>
     *   <li>不含 @，且不是浮动公式</li>
     *   <li>无 lockFormula userobject</li>
     *   <li>不以 get_dim_attr / v_data 开头，不含 getJLEntry</li>
     *   <li>cell 属于多维数据域</li>
     *   <li>引用非空，至少一个引用位于浮动区域，且所有浮动引用与自身同 area</li>
     * </ol>
     *
     * @param cell cell
     * @param floatmsg 自身所在浮动区域信息
     * @param spreadManager spreadManager
     * @param refs 公式中的单元格引用
     * @return true = 是 FloatExcel 候选
     */
    public static boolean isFloatExcelFormulaCandidate(Cell cell, Map<String, String> floatmsg, SpreadManager spreadManager, List<ReferenceExpr> refs) {
        String formula = cell.getFormula();

        // 1. 含 @ 的公式不参与
        if (formula.contains("@")) {
            return false;
        }
        // 2. 浮动公式不参与
        if (CollectCalculateHelp.isFloatFormula(formula)) {
            return false;
        }
        // 3. 带 lockFormula 标记的公式不参与
        if (cell.getUserObject("lockFormula") != null) {
            return false;
        }

        // 4. 排除限定函数公式
        if (formula.toLowerCase().startsWith("get_dim_attr") || formula.toLowerCase().contains("getjlentry")) {
            return false;
        }
        if (formula.toLowerCase().startsWith("v_data")) {
            return false;
        }

        if (!cell.isMdDataDomain()) {
            return false;
        }
        if (refs == null || refs.isEmpty()) {
            return false;
        }

        // equals is called on this value, so floatmsg must map "area" to a non-null string.
        String area = floatmsg.get("area");
        boolean hasFloatRef = false;
        for (ReferenceExpr ref : refs) {
            Map<String, String> refFloatmsg = AnalysisFormulaUtil.
                    getfloatArea(ref.row, ref.col, spreadManager);
            // A reference outside every float region neither rejects the formula nor counts as a
            // float reference.
            if (refFloatmsg == null) {
                continue;
            }
            String refArea = refFloatmsg.get("area");
            // If the own area is "A" and one reference lies in area "B", the whole formula is
            // rejected, even when other references lie in "A".
            if (!area.equals(refArea)) {
                LOGGER.warn("FloatExcel公式跨area引用被拒绝: cell=" + cell.getRow() + "," + cell.getCol()
                        + " refArea=" + refArea + " ownArea=" + area);
                return false;
            }
            hasFloatRef = true;
        }
        // Reached when every reference lies outside float regions.
        if (!hasFloatRef) {
            return false;
        }

        return true;
    }

    /**
     * 同 area 内公式 Kahn 拓扑排序。
     * 对每条公式计算传入引用 in-degree（只计入 coord2Formula 中存在的引用），
     * 从 in-degree=0 的公式开始 BFS，每拉出一个公式所有依赖者 in-degree-1。
     * 若 sorted.size != formulas.size → 有环 → 返回 null（整 area 跳过）。
     *
     * @param formulas      同 area 的 FloatExcelFormula 列表
     * @param coord2Formula coord(row,col) → FloatExcelFormula
     * @return 有序列表；有环返回 null
     */
    public static List<FloatExcelFormula> topoSort(
            List<FloatExcelFormula> formulas,
            Map<String, FloatExcelFormula> coord2Formula) {

        // A null, empty or single-element list is returned as given, without consulting
        // coord2Formula.
        if (formulas == null || formulas.size() <= 1) {
            return formulas;
        }

        // 构建 coord -> in-degree 和 coord -> 依赖它的公式列表（依赖图）
        Map<String, Set<String>> adj = new HashMap<>(16);
        Map<String, Integer> inDegree = new HashMap<>(16);
        // 初始化
        for (FloatExcelFormula f : formulas) {
            // The key format "row,col" (row 3, col 5 gives "3,5") must match the keys of
            // coord2Formula, because lookups mix the two maps.
            String coord = f.getRow() + "," + f.getCol();
            inDegree.put(coord, 0);
            adj.put(coord, new HashSet<>());
        }

        // 统计 in-degree
        for (FloatExcelFormula f : formulas) {
            String fCoord = f.getRow() + "," + f.getCol();
            if (f.getReferencedCellRefs() == null) {
                continue;
            }
            for (FloatExcelFormula.CellRef cellRef : f.getReferencedCellRefs()) {
                String refCoord = cellRef.getRow() + "," + cellRef.getCol();
                FloatExcelFormula refF = coord2Formula.get(refCoord);
                if (refF == null) {
                    // 引用的不是本集合内的公式，跳过
                    continue;
                }
                if (refCoord.equals(fCoord)) {
                    // 自引用跳过
                    continue;
                }
                // The edge runs from the referenced formula to the referencing one, so the
                // referenced formula is released first.
                adj.get(refCoord).add(fCoord);
                inDegree.merge(fCoord, 1, Integer::sum);
            }
        }

        // BFS
        List<FloatExcelFormula> sorted = new ArrayList<>();
        Queue<String> queue = new LinkedList<>();

        // HashMap iteration order decides the order among formulas that do not depend on each
        // other, so that order is unspecified.
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        // Example: A at "1,1" has no references and B at "2,1" references A, so the in-degrees are
        // A=0 and B=1. Polling A lowers B to 0 and queues it, giving [A, B].
        while (!queue.isEmpty()) {
            String current = queue.poll();
            FloatExcelFormula f = coord2Formula.get(current);
            if (f != null) {
                sorted.add(f);
            }
            for (String dependent : adj.getOrDefault(current, Collections.emptySet())) {
                inDegree.merge(dependent, -1, Integer::sum);
                if (inDegree.get(dependent) == 0) {
                    queue.add(dependent);
                }
            }
        }

        // 环检测：有环则 sorted.size 一定 < formulas.size
        if (sorted.size() != formulas.size()) {
            LOGGER.warn("FloatExcel公式存在环引用，整area跳过");
            return null;
        }

        return sorted;
    }

    /**
     * 用于中断 ExcelFormulaPaserHelper.walk 的内部异常。
     */
    private static class WalkAbortException extends RuntimeException {
    }
}
