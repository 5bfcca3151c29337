/*
 * Rewrites and resolves single-cell references in investment-sheet formulas. dealFloatFormula
 * moves a reference's row or column when a formula is copied for floating rows or columns. It uses
 * the line's offset and the "inv_relation_count" batch-copy count stored on the book's first
 * sheet, and it changes the passed ReferenceExpr in place. dealFormula records each
 * source-to-target position pair in the context's pool to catch cycles. It then walks the target
 * cell's formula, swaps the reference for the target's value as text, or on a cycle flags the cell
 * and returns an error message.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 引用公式处理
 */
public class RefFormulaHandler extends AbstractFormulaHandler {

    /**
     * 处理REF公式的步骤：
     * step 1.若引用单元格在数据区，相对引用需要加上行/列偏移量
     * step 2.若偏移后的引用位置在当前行/列之后，再加上行/列批量复制数量-1
     * step 3.若引用单元格不在数据区，相对引用只加上行/列批量复制数量-1
     * 注意相对引用一定要在绝对引用变更前处理完成 否则相对行列取的是绝对引用的
     */
    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        // The cast requires expr to be a ReferenceExpr; every setRow/setCol below changes that
        // same object, which is what gets returned.
        ReferenceExpr newRef = (ReferenceExpr) expr;

        // 1- 处理相对引用
        if (ctx.isRefInDataPos(line.getRow(), line.getCol())) {
            // 如果当前单元格的引用单元格为数据区模式
            if(ctx.isFlowRow()) {
                //行数据处理
                int newRefIndex = newRef.row + line.getOffset();
                // newRefIndex is computed from the original row, and the comparison below uses it
                // even when the row is absolute. Example: relative row 5, offset 2, line row 6,
                // count 3 gives 7, then 7 + 3 - 1 = 9; an absolute row 5 becomes 5 + 2 = 7.
                if (newRef.isRowRel()) {
                    newRef.setRow(newRefIndex);
                }
                // References landing after the current row skip the count - 1 rows added by the
                // batch copy; those at or before it keep their place.
                if (newRefIndex > line.getRow()) {
                    // The user object is unboxed to int, so it must be present on the first sheet.
                    int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                    newRef.setRow(newRef.row + floatCount - 1);
                }
            } else {
                //列数据处理
                int newRefIndex = newRef.col + line.getOffset();
                // Mirrors the row case, using columns and the line's column.
                if (newRef.isColRel()) {
                    newRef.setCol(newRefIndex);
                }
                if (newRefIndex > line.getCol()) {
                    int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                    newRef.setCol(newRef.col + floatCount - 1);
                }
            }

        } else {
            // 如果引用单元格不在数据区，则无需调整偏移量，只需要处理批量复制数量
            int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
            // Outside the data area the offset is not applied, and only relative references shift
            // by count - 1; absolute ones stay put.
            if(ctx.isFlowRow()) {
                if (newRef.isRowRel()) {
                    newRef.setRow(newRef.row + floatCount - 1);
                }
            } else {
                if (newRef.isColRel()) {
                    newRef.setCol(newRef.col + floatCount - 1);
                }
            }
        }
        return newRef;
    }

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        ReferenceExpr newRef = (ReferenceExpr) expr;
        // Positions are built as Excel-style addresses from column then row; the pair is the
        // cycle-detection key.
        String srcPos = ExcelUtils.xy2Pos(line.getCol(), line.getRow());
        String tarPos = ExcelUtils.xy2Pos(newRef.col, newRef.row);


        // 如果添加成功，则说明原始单元格和引用单元格没有形成环，即还没有递归过对应的地址
        if(ctx.addExrToRefPosPool(srcPos, tarPos)) {
            Cell refCell = ctx.getCell(newRef.row, newRef.col, false);
            // If the target cell is missing, expr is returned unchanged, so the original reference
            // stays.
            if(refCell != null) {
                // 如果该单元格存在公式 则递归处理对应公式
                if(refCell.hasFormula()) {
                    String realRefFormulaStr = refCell.getFormula();

                    // 公式中包含P公式或强制遍历时才需要处理
                    if(line.isHasPFormulaCell() || line.isForceWalkPass()) {
                        // The target's formula text is parsed and walked with the same line, so
                        // nested references come back through this handler and the pool stops
                        // loops.
                        expr = walkExpress(ctx, parseFormula(realRefFormulaStr), line);
                    }
                } else if(line.isForceWalkPass()) {
                    // 如果没公式，则直接取引用单元格的数据
                    expr = new StringExpr(((InvestSheetDataProvider) ThreadCache.get(ctx.getSheet().hashCode(),
                            () -> new InvestSheetDataProvider(ctx.getSheet().getBook().getSheet(0)))).get(tarPos).toString());
                }
            }
        } else {
            // 循环引用
            ctx.getSheet().getBook().getSheet(0).getCell(line.getRow(), line.getCol()).setUserObject("formula_fail", true);
            // On a cycle the first sheet's cell at the line position is marked "formula_fail", and
            // the reference becomes a localized message naming the source position.
            expr = new StringExpr(String.format(ResManager.loadKDString("公式循环引用，当前单元格“%s”直接或间接的引用了自己，请修正公式。", "RefFormulaHandler_3", "fi-bcm-business", new Object[0]), srcPos));
        }
        // With no branch taken, for example a target formula with neither the P-formula flag nor
        // forced walking, the input expression is returned as is.
        return expr;
    }

    @Override
    public String getName() {
        return "REF";
    }
}
