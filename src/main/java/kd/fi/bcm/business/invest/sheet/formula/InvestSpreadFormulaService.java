/*
 * Prepares and evaluates the formulas of an investment worksheet, always working on sheet 0 of the
 * book held by the current InvFormulaParam, so setParam (or a param already set) comes before any
 * other call. loadInvestRelaHead expands the float area to one slot per investment relation and
 * writes each relation's type, merge org, shareholder and invested company into head cells.
 * floatFormula then copies each float area's head formula or value across the slots and re-walks
 * the formulas outside the float area. calculateSpreadManagerFormulas parses every formula cell,
 * evaluates flattened P sub-expressions first and feeds their results into the common service,
 * then writes values and log entries. State is shared through sheet and cell user objects
 * ("inv_relation_count", NEWDATA, "fo", "vo", "logid", change and float flags) and through lazily
 * built, cached helpers.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaDataCollectService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.model.PFormulaExpressStatus;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class InvestSpreadFormulaService {

    /**
     * Sheet user-object key whose presence alone marks a sheet as new data; isOldData tests only
     * containsKey, so the null value stored by signNewData is enough.
     */
    public static final String NEWDATA = "NEWDATA";

    /**
     * Stored together with NEWDATA by signNewData, also with a null value.
     */
    public static final String NEWDATA_2_0 = "NEWDATA_2.0";
    /**
     * 公式
     */
    public static final String ORIGINAL_FORMULA = "fo";
    /**
     * 值
     */
    public static final String ORIGINAL_VALUE = "vo";

    /**
     * 消抵Id
     */
    public static final String ELIM_ID = "eid";

    /**
     * Cell user-object key for the long id given to each evaluated formula cell; the same id keys
     * that cell's entry in the formula log.
     */
    public static final String LOG_ID = "logid";

    /**
     * Stored as "vo" when the head cell's value is null, so the key then holds a non-null value
     * and the next floatInsideFormulaArea call sees an original already recorded instead of
     * recording again.
     */
    private static final String EMPTY_ORIGINALVAL = "";

    /**
     * 用户修改的公式标识
     */
    public final static String USER_FORMULA = "user_formula";

    /**
     * 单元格被修改标识
     */
    public final static String CELL_CHANGE_FLAG = "isChanged";

    /**
     * 浮动区域标识
     */
    public final static String CELL_FLOAT_FLAG = "isFloat";

    /**
     * Formula context shared with the parse helpers; initCtx clears it and refills sheet, row or
     * column mode and merge org from the current param.
     */
    private final InvestFormulaContext ctx;

    /**
     * Cached by getPositionInfo; loadInvestRelaHead sets it to null because it inserts rows or
     * columns, which moves every position.
     */
    private PositionInfo positionInfo;

    //函数表达式模板
    private Expression tempExpr;

    //参数设置
    private InvFormulaParam param;

    // 迭代器初始化
    private InvPaperSheetIteratorService iteratorService;

    // 公式计算服务
    private AdjustFormulaDataCollectService _CommonCalculateService;
    /**
     * Evaluates the flattened P-mechanism sub-expressions; calculateSpreadManagerFormulas passes
     * each result into _CommonCalculateService by UUID. initFormulaCalService always creates both
     * services together.
     */
    private AdjustFormulaDataCollectService _PCalculateService;

    // 日志
    private InvSheetEntryFormulaLog log;

    // 分发器
    private GlobalIdDistributer idDistributor;

    public InvestSpreadFormulaService(InvestFormulaContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Lazily created on first use; calculateSpreadManagerFormulas takes one long id from it per
     * evaluated formula cell.
     */
    public GlobalIdDistributer getIdDistributor() {
        if (idDistributor == null)
            idDistributor = new GlobalIdDistributer();

        return idDistributor;
    }

    /**
     * 设置参数
     */
    public void setParam(InvFormulaParam param) {
        this.param = param;
        // The iterator is built from the sheet and spread type of the param, so it is dropped here
        // and rebuilt by getIteratorService for the new param.
        iteratorService = null;
        ctx.setSheet(param.getSm());
    }

    /**
     * 获取参数
     */
    public InvFormulaParam getParam() {
        if (param == null) {
            param = new InvFormulaParam();
        }
        return param;
    }

    /**
     * 找到所有高级设置的维度字段的位置信息
     */
    private PositionInfo getPositionInfo() {
        // Built once from the current sheet; the relation count defaults to 1 when
        // "inv_relation_count" has not been stored yet, e.g. before loadInvestRelaHead has run on
        // this sheet.
        if (positionInfo == null) {
            //计算位置信息
            positionInfo = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
            Integer floatCount = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
            positionInfo.resetFloatCount(ctx.getMaxFloatCount(),
                    floatCount == null ? 1 : floatCount);

            //扩展表格的行列，避免因空行空列导致该单元格未生成
            positionInfo.setEndRow(getEffectiveSheet().getMaxRowCount());
            positionInfo.setEndCol(getEffectiveSheet().getMaxColumnCount());
        }

        return positionInfo;
    }

    /**
     * 分录中所有关联关系投资id加入到分录中
     *
     * @param relas 维度id集合
     */
    public void loadInvestRelaHead(List<InvLimSheetHeadInfo> relas) {
        // Clear the cached positions first: the calls below read them again after the sheet has
        // grown.
        this.positionInfo = null;
        // Marks the sheet so resolveSpreadManagerFormulas no longer treats it as old data and
        // skips it.
        signNewData();
        initCtx();

        // The count is stored even for an empty list; a stored 0 later makes
        // floatInsideFormulaArea stop after recording originals and calculateSpreadManagerFormulas
        // return at once.
        getEffectiveSheet().putUserObject("inv_relation_count", relas.size());//存储分录中投资关系的数量
        if (CollectionUtil.isEmpty(relas)) {
            return;
        }

        //在第一个投资位置之后插入行列 (扩展表格)
        if (ctx.isFlowRow()) {
            // Inserts maxInvFloatCount() - 1 rows right after formulaStartRow (e.g. 2 rows when it
            // is 3), so the existing slot plus the inserted ones form the float slots; column mode
            // inserts the same count of columns after formulaStartCol.
            getEffectiveSheet().insertRangeRows(0, getPositionInfo().endCol(),
                    getPositionInfo().formulaStartRow() + 1, getPositionInfo().maxInvFloatCount() - 1);
        } else {
            getEffectiveSheet().insertRangeCols(0, getPositionInfo().endRow(),
                    getPositionInfo().formulaStartCol() + 1, getPositionInfo().maxInvFloatCount() - 1);
        }
        //扩展表格的行列
        getPositionInfo().setEndRow(getEffectiveSheet().getMaxRowCount());
        // Refresh the end row and column so later range walks cover the inserted rows or columns.
        getPositionInfo().setEndCol(getEffectiveSheet().getMaxColumnCount());

        // Offsets start at 1, so relation k is written k rows (or columns) after
        // startRow/startCol; the third relation lands at startRow + 3 in row mode.
        int offset = 1;
        for (InvLimSheetHeadInfo headInfo : relas) {//设置：关系类型、合并组织、持有单位、被投单位
            updateInvestRelaHead(getPositionInfo().startRow(), getPositionInfo().startCol(), offset, headInfo);
            offset++;
        }
    }

    /**
     * 浮动公式：逐个浮动位置更新浮动区域内的公式，以及浮动区域外固定区域的公式
     */
    public void floatFormula() {
        this.initCtx();
        // One calculation line is shared by every pass; floatInsideFormulaArea advances its offset
        // once per visited cell and resets it at the end of each area.
        InvCalcLine cal = new InvCalcLine();
        // The bound is inclusive, so maxExtendFloatCount() + 1 passes run, numbered 0 to
        // maxExtendFloatCount().
        for (int flowcount = 0; flowcount <= getPositionInfo().maxExtendFloatCount(); flowcount++) {
            floatInsideFormulaArea(flowcount, cal);
            floatOutsideFormulaArea(flowcount, cal);
        }
        // Runs after all copying, so the isFloat flags set here are only seen by later
        // floatFormula runs.
        this.signInitAreaHead();
    }

    /**
     * 存在投资关系时，将各关系的合并组织单元格标记为浮动维度（isFloat）
     */
    private void signInitAreaHead() {
        // Only sheets with at least one stored relation get their merge org cells flagged; a
        // missing or zero count leaves the sheet untouched.
        Integer floatSize = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        if (floatSize == null || floatSize < 1) {
            return;
        }
        getIteratorService().iterationRelationCell(
                (rltCell, orgCell, shareholderCell, investedCell) -> orgCell.setUserObject(CELL_FLOAT_FLAG, ""));
    }


    /**
     * 初始化公式上下文
     */
    private void initCtx() {
        ctx.clear();
        ctx.setSheet(getParam().getSm());
        ctx.setFlowRow(getParam().isFlowRow());
        ctx.setMergeOrgId(getParam().getOrgUnitId());
    }

    /**
     * 复制浮动区域内的公式，首个单元格保存原始公式或原始值，其余单元格按浮动偏移生成公式或复制值
     *
     * @param flowCount 浮动次数
     * @param cal 公式计算行
     */
    private void floatInsideFormulaArea(int flowCount, InvCalcLine cal) {
        Integer floatCount = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        RangeModel rangeModel = getPositionInfo().getFloatFormulaRangeModel(flowCount);

        // The head is the first cell of the float range (getCell takes row, then column); its
        // formula or value is the source copied into the rest of the range.
        Cell headCell = getEffectiveSheet().getCell(rangeModel.getY_start(), rangeModel.getX_start());
        //固定表头区域不处理
        if (getPositionInfo().isFixHeadarea(headCell))
            return;

        String oriFormula = getCellOriginalFormula(headCell);
        Object oriVal = getCellOriginalValue(headCell);

        // 未记录原始公式和原始值时，先记录下来
        if (StringUtils.isEmpty(oriFormula) && oriVal == null) {
            // Done only once per head cell: later runs reuse the stored "fo" or "vo", so offsets
            // are always applied to the source formula and not to a formula already shifted by an
            // earlier run.
            if (headCell.hasFormula()) {
                oriFormula = headCell.getFormula();
                headCell.setUserObject(ORIGINAL_FORMULA, oriFormula);
            } else {
                oriVal = headCell.getValue();
                headCell.setUserObject(ORIGINAL_VALUE, oriVal == null ? EMPTY_ORIGINALVAL : oriVal);
            }
        }

        // Originals are still recorded when no relation exists; only the copying below is skipped.
        if (floatCount == null || floatCount == 0) {//无投资关系时不需要复制
            return;
        }
        //有公式或非零值时才创建不存在的单元格
        BigDecimal val = InvestUtils.convertToBigDecimal(oriVal);
        // Missing cells in the range are created only for a formula or a non-zero value, e.g. a
        // value of 0 or no value creates none, while a value of 5 or any formula does.
        boolean isCreateNew = StringUtils.isNotEmpty(oriFormula) || val != null && BigDecimal.ZERO.compareTo(val) != 0;

        // 公式表达式队列
        String finalOriFormula = oriFormula;
        // Captured copies for the lambda below, which needs effectively final locals.
        Object finalOriVal = oriVal;
        // Gives one expression per cell that takes the original-formula branch, popped in visiting
        // order.
        ExpressionQueue expressionQueue = new ExpressionQueue(finalOriFormula, floatCount);
        // 迭代复制区域内的单元格
        this.getEffectiveSheet().iteratorRangeCells(rangeModel, isCreateNew, cell -> {
            // The walk below reads the target position from the line, so row and column are set
            // before each branch.
            cal.setRow(cell.getRow());
            cal.setCol(cell.getCol());

            // Priority per cell: user formula, then changed flag, then original formula, then
            // original value.
            if (Objects.nonNull(cell.getUserObject(InvestSpreadFormulaService.USER_FORMULA))) {
                Object uo = cell.getUserObject().get(InvestSpreadFormulaService.USER_FORMULA);
                // A Boolean flag keeps the cell's current formula; a String value replaces it with
                // the user's formula.
                cell.setFormula(uo instanceof Boolean ? cell.getFormula() : (String) uo);
            } else if (Objects.nonNull(cell.getUserObject(InvestSpreadFormulaService.CELL_CHANGE_FLAG))) {
                // A changed cell loses its formula and keeps the value the user typed.
                cell.setFormula(null);
            } else if (StringUtils.isNotEmpty(finalOriFormula)) {
                walkFloatFormulaCell(ctx, cal, expressionQueue.pop());
            } else {
                //合并组织已标记为浮动维度时，不覆盖公式和值
                Cell mergeHeadCell = getMergeHeadCell(cell);
                // The original value is copied only when the relation's merge org cell is not
                // flagged isFloat, or when no merge org cell is found.
                if (mergeHeadCell == null
                        || !mergeHeadCell.getUserObject().containsKey(InvestSpreadFormulaService.CELL_FLOAT_FLAG)) {
                    cell.setFormula(null);
                    cell.setValue(finalOriVal);
                }
            }

            // The offset advances for every visited cell, whichever branch ran, so it stays tied
            // to the cell's place in the range.
            cal.incrementOffset();
        });
        cal.resetOffSet();
    }

    /**
     * 复制浮动区域外固定区域的公式
     */
    private void floatOutsideFormulaArea(int flowcount, InvCalcLine cal) {

        // Two fixed ranges are processed per pass, the one returned by getNoFloatRangeModel and
        // the left one, both without creating missing cells.
        RangeModel rangeModel = getPositionInfo().getNoFloatRangeModel(flowcount);
        this.getEffectiveSheet().iteratorRangeCells(rangeModel, false, tempCell -> dealNoFloatAreaCell(cal, tempCell));
        RangeModel leftRangeModel = getPositionInfo().getNoFloatLeftRangeModel(flowcount);
        this.getEffectiveSheet().iteratorRangeCells(leftRangeModel, false, tempCell -> dealNoFloatAreaCell(cal, tempCell));
    }

    /**
     * 计算非浮动区域发生变化的单元格公式并更新公式结构
     *
     * @param cal 计算偏移量
     * @param tempCell 非浮动区域的单元格
     */
    private void dealNoFloatAreaCell(InvCalcLine cal, Cell tempCell) {
        // Only cells that currently hold a formula are processed; any other cell is left as it is.
        if (!tempCell.hasFormula())
            return;

        String formula = null;
        // A user formula becomes the cell's formula and its stored original is removed, so later
        // runs walk the user's formula.
        if (Objects.nonNull(tempCell.getUserObject(InvestSpreadFormulaService.USER_FORMULA))) {
            Object uo = tempCell.getUserObject().get(InvestSpreadFormulaService.USER_FORMULA);
            formula = uo instanceof Boolean ? tempCell.getFormula() : (String) uo;
            tempCell.setFormula(formula);
            tempCell.getUserObject().remove(ORIGINAL_FORMULA);
        } else if (Objects.nonNull(tempCell.getUserObject(InvestSpreadFormulaService.CELL_CHANGE_FLAG))) {
            // Here formula stays null, so the cell ends without a formula and the early return
            // below skips the walk.
            tempCell.setFormula(null);
            tempCell.getUserObject().remove(ORIGINAL_FORMULA);
        } else if (Objects.isNull(formula = (String) tempCell.getUserObject(ORIGINAL_FORMULA))) {
            formula = tempCell.getFormula();
            tempCell.getUserObject().put(ORIGINAL_FORMULA, formula);
        }

        if (StringUtils.isEmpty(formula))
            return;

        cal.setCol(tempCell.getCol());
        cal.setRow(tempCell.getRow());
        // The position is set on the line before the walk so relative references are resolved from
        // this cell.
        walkFloatFormulaCell(ctx, cal, InvestFormulaParseHelper.parseFormula(formula));
    }

    /**
     * 追加最后一列或行
     */
    public void addEndRowOrCol(int floatCount, int startRow, int startCol) {
        // Inserts one row at startRow + floatCount (column mode: one column at startCol +
        // floatCount), e.g. startRow 4 and floatCount 3 give a new row at index 7.
        if (ctx.isFlowRow()) {
            this.getEffectiveSheet().insertRangeRows(0, this.getEffectiveSheet().getMaxColumnCount(), startRow + floatCount, 1);
        } else {
            this.getEffectiveSheet().insertRangeCols(0, this.getEffectiveSheet().getMaxRowCount(), startCol + floatCount, 1);
        }
    }

    /**
     * 初始化关系头单元格信息,若有值，直接覆盖
     */
    public void updateInvestRelaHead(int startRow, int startCol, int offset, InvLimSheetHeadInfo headInfo) {
        // The head length comes from the "dimSetting_V2.0" setting; its last three positions hold
        // merge org, shareholder and invested company.
        int sheetHeadLength = InvestConstant.getSheetHeadLength(
                (String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
        // With a head length of 5 the offsets are 4 for invested company, 3 for shareholder and 2
        // for merge org; the relation type goes at offset 0 on startCol (row mode) or startRow
        // (column mode).
        int investedCompanyOffSet = sheetHeadLength - 1;
        int shareholderOffSet = sheetHeadLength - 2;
        int orgOffSet = sheetHeadLength - 3;

        //将投资关联关系的合并组织、持有单位、被投单位设置到维度单元格中
        if (ctx.isFlowRow()) {//行
            //合并组织，持有单位，被投单位
            dealDimensionCellValue(startRow + offset, startCol + orgOffSet, "Entity", headInfo.getUnitOrgId());
            dealDimensionCellValue(startRow + offset, startCol + shareholderOffSet, "InternalCompany",
                    headInfo.getShareholderId());
            dealDimensionCellValue(startRow + offset, startCol + investedCompanyOffSet, "Entity", headInfo.getInvestedCompanyId());
            //关系类型
            signRelationType(startRow + offset, startCol, headInfo);
        } else {//列
            //合并组织，持有单位，被投单位
            dealDimensionCellValue(startRow + orgOffSet, startCol + offset, "Entity", headInfo.getUnitOrgId());
            dealDimensionCellValue(startRow + shareholderOffSet, startCol + offset, "InternalCompany",
                    headInfo.getShareholderId());
            dealDimensionCellValue(startRow + investedCompanyOffSet, startCol + offset, "Entity", headInfo.getInvestedCompanyId());
            //关系类型
            signRelationType(startRow, startCol + offset, headInfo);
        }
    }

    public Cell getMergeHeadCell(Cell detailCell) {
        // The reference lets the callback hand back a value; if findHeadCells never calls back the
        // result is null, and if it calls back more than once the last org cell wins.
        AtomicReference<Cell> mergeHeadCell = new AtomicReference<>();
        this.getIteratorService().findHeadCells(detailCell.getRow(), detailCell.getCol(), (rltCell, orgCell, shareholderCell, investedCell, accCell) -> mergeHeadCell.set(orgCell));
        return mergeHeadCell.get();
    }

    private void signRelationType(int row, int col, InvLimSheetHeadInfo headInfo) {
        // The display name becomes the cell value, while the type and category codes are stored
        // under the enum class simple names, where evalValIgnoreError reads them back.
        Cell cell = getEffectiveSheet().getCell(row, col);
        cell.setValue(headInfo.getRelationTypeName());
        cell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
        cell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), headInfo.getCategorized());

    }

    /**
     * 遍历复制浮动区域内的公式
     * 计算关系设置的表达式
     *
     * @param formulaExpr 计算公式
     */
    private void walkFloatFormulaCell(InvestFormulaContext ctx, InvCalcLine cal, Expression formulaExpr) {
        // A null expression leaves the target cell untouched.
        if (formulaExpr == null)
            return;
        Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol(),true);
        try {
            // Overwrites the shared tempExpr field, which resolveSpreadManagerFormulas also uses.
            tempExpr = InvestFormulaParseHelper.walkFloatExpress(ctx, formulaExpr, cal);
            cal.setRuleExpr(tempExpr.toString());
        } catch (Exception e) {
            // On failure the cell's formula becomes the formatted error text with the source
            // expression and the exception, rather than keeping a stale formula.
            cal.setRuleExpr(String.format(getErrorMsg(), formulaExpr, ThrowableHelper.toString(e)));
        }
        cell.setFormula(cal.getRuleExpr());
    }

    /**
     * 计算投资表单分录公式
     */
    public void calculateSpreadManagerFormulas() {
        //1.分录中投资关系数量为0时，不计算
        Integer count = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        // Only an explicitly stored 0 stops here; a sheet without the key is still calculated.
        if (count != null && count == 0) {
            return;
        }
        //2.公式解析为表达式和平铺公式
        this.initCtx();
        // Fresh services for each run, so expressions registered by an earlier run are not
        // evaluated again.
        initFormulaCalService();
        // The previous log entries for this entry id are deleted before new ones are added and
        // published at the end.
        InvSheetEntryFormulaLog.deleteLogByInvEntryId(Collections.singleton(getParam().getInvEntryId()));
        //公式解析
        Map<String, ExpressStatus> es = new HashMap<>(16);
        // Maps a cell axis to every P sub-expression status registered for that cell; a cell may
        // have several.
        HashMultimap<String, PFormulaExpressStatus> pExpressStatusMap = HashMultimap.create();
        this.resolveSpreadManagerFormulas(es, pExpressStatusMap);

        //计算结果保存
        ThreadCache.put("calculateSpreadManagerFormulas", "");
        // P expressions are computed first because common expressions refer to their results by
        // UUID; each result is handed over through setResultMap before the common batch runs.
        this.getPCalculateService().batchCalculate();
        pExpressStatusMap.forEach((cellId, status) -> this.getCommonCalculateService()
                .setResultMap(status.getUUID(), this.getPCalculateService().evalExpress(status)));
        this.getCommonCalculateService().batchCalculate();
        //日志记录
        String pformulalog = null;
        // Each entry is one cell that resolveSpreadManagerFormulas registered with the common
        // service.
        for (Map.Entry<String, ExpressStatus> entry : es.entrySet()) {
            String axis = entry.getKey();
            ExpressStatus status = entry.getValue();
            // The axis text is turned back into a point, and getCell takes p.y as row and p.x as
            // column.
            Point p = ExcelUtils.pos2Point(axis);
            Cell formulaCell = getEffectiveSheet().getCell(p.y, p.x);
            Object logId = getIdDistributor().getLongId();
            formulaCell.getUserObject().put(LOG_ID, logId);
            // 一级计算公式
            Set<PFormulaExpressStatus> childPStatusList = pExpressStatusMap.get(axis);
            // 1.无P机制公式
            DataTraceFrom traceFrom;
            // Without P sub-expressions the log trace comes straight from the common status.
            if (CollectionUtil.isEmpty(childPStatusList)) {
                traceFrom = this.getCommonCalculateService().trans2DataTraceFrom(status);
                pformulalog = null;
            } else {
                // 2.有P机制公式
                String FParser = status.getParseExpr();
                // Both traces start from the same parsed expression; each child UUID is then
                // replaced with that child's F text in one and its M text in the other.
                String MParser = status.getParseExpr();
                String formula = formulaCell.getFormula();

                StringJoiner sb = new StringJoiner("\r\n=");
                // 2.1公式逆解
                for (PFormulaExpressStatus childStatus : childPStatusList) {
                    // The walked cell formula holds UUID placeholders; each is replaced by the
                    // child's expression keys joined with "+", e.g. keys A and B give "A+B", and
                    // that readable form is written back to the cell.
                    formula = formula.replace(childStatus.getUUID(),
                            Joiner.on("+").join(childStatus.getChildExpressMap().keySet()));
                    FParser = FParser.replace(childStatus.getUUID(), childStatus.getDataTraceFrom().getF());
                    MParser = MParser.replace(childStatus.getUUID(), childStatus.getDataTraceFrom().getM());
                    sb.add(childStatus.plantDetailCalProcess());
                }

                // The general trace is rebuilt only from the F text; the M text is not read again
                // after this loop.
                traceFrom = this.getCommonCalculateService().trans2DataTraceFrom(new ExpressStatus(FParser));
                formulaCell.setFormula(formula);
                // The child steps joined with "\r\n=" form the P part of the log entry; the
                // general part is joined from "", F and M, so it reads "\r\n=F\r\n=M".
                pformulalog = sb.toString();
            }
            // 2.3 普通机制日志与P公式日志合并
            this.getLog().addLog(((Long) logId),
                    Joiner.on("\r\n=").join("", String.valueOf(traceFrom.getF()), String.valueOf(traceFrom.getM())),
                    pformulalog == null ? "" : pformulalog);

            // The value is written whether or not evaluation failed; on failure it is zero.
            Object numObj = evalValIgnoreError(formulaCell, this.getCommonCalculateService(), status);
            formulaCell.setValue(numObj);
        }

        // The log is published once, after every cell has been evaluated and logged.
        this.getLog().publish();
        ThreadCache.remove("calculateSpreadManagerFormulas");
    }

    private void initFormulaCalService() {
        // getCalContext builds a new context on each call, so every argument here is a separate
        // instance.
        this._CommonCalculateService = new AdjustFormulaDataCollectService(getCalContext(), getCalContext(), false);
        this._PCalculateService = new AdjustFormulaDataCollectService(getCalContext(), getCalContext(), false);
    }

    /**
     * 获取公式计算上下文
     */
    public ICalContext getCalContext() {
        //公式计算上下文
        ICalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.queryMergeOrg().getNumber(), ctx.getFyNum(),
                ctx.getPeriodNum(), ctx.getScenariodNum(), ctx.queryMergeOrg().getCurrency());
        // Ids from the formula context and the param are stored under fixed property names for the
        // calculation services to read.
        calContext.setProperty("cslscheme", ctx.getCslschemeId());
        calContext.setProperty("model", ctx.getModelId());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setProperty("orgId", getParam().getOrgUnitId());
        calContext.setProperty("executeOrgId", ctx.getExecuteOrgId());
        calContext.setProperty("orgUnitNumber",
                MemberReader.findEntityMemberById(ctx.getModelNum(), getParam().getOrgUnitId()).getNumber());
        calContext.setProperty("isFlowRow", ctx.isFlowRow());
        // needCheckPerm comes from the model's boolean parameter "CM063".
        calContext.setProperty("needCheckPerm", ConfigServiceHelper.getBoolParam(Long.valueOf(ctx.getModelId()), "CM063"));
        //设置公式计算参数
        calContext.setProperty("InvFormulaParam", getParam());
        // Default parameters and external data are both read from the same first sheet this
        // service edits.
        calContext.setDefaultParamHandle(new InvestDefaultSpreadFormulaValueHandler(calContext, getEffectiveSheet()));
        calContext.setExternalDataProvider(new InvestSheetDataProvider(this.getEffectiveSheet()));
        return calContext;
    }

    /**
     * 计算公式值，计算出错时记录错误日志并返回0
     */
    private Object evalValIgnoreError(Cell formulaCell,
                                      AdjustFormulaDataCollectService adjustFormulaCalService,
                                      ExpressStatus status) {
        // A failure can come back as a Throwable result or as an exception on the status; both
        // cases are handled below.
        Object v = adjustFormulaCalService.evalExpress(status);
        // 公式计算失败
        if (v instanceof Throwable || status.hasException()) {
            // Error details are logged only when InvestFormulaLog.exist() is true, but the value
            // is set to zero in every failure case.
            if (InvestFormulaLog.exist()) {
                String errorMsg = v instanceof Throwable
                        ? AdjustmentServiceHelper.toString_Adj((Throwable) v)
                        : AdjustmentServiceHelper.toString_Adj(status.getException());
                this.getIteratorService().findHeadCells(formulaCell.getRow(), formulaCell.getCol(),
                        (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                            String holder = null;
                            String invest = null;
                            // Shareholder and invested company numbers are looked up only when
                            // both head cells carry an "id", as written by dealDimensionCellValue;
                            // otherwise both stay null.
                            if (Objects.nonNull(shareholderCell.getUserObject("id"))
                                    && Objects.nonNull(investedCell.getUserObject("id"))) {
                                holder = BcmThreadCache.findNodeById(ctx.getModelNum(), "InternalCompany",
                                        (Long) shareholderCell.getUserObject("id")).getNumber();
                                invest = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity",
                                        (Long) investedCell.getUserObject("id")).getNumber();
                            }

                            // Relation type and category codes are the ones signRelationType
                            // stored; the account number is the "number" user object of the
                            // account head cell.
                            String relaType = (String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName());
                            String catalog = (String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
                            String accNum = (String) accCell.getUserObject().get("number");

                            InvestFormulaLog.addErrorLog(catalog,
                                    relaType, holder, invest, accNum, ExcelUtils.xy2Pos(formulaCell.getCol(), formulaCell.getRow()),
                                    formulaCell.getFormula(), errorMsg);
                        });
            }
            v = BigDecimal.ZERO;
        }
        return v;
    }

    // 迭代器
    public InvPaperSheetIteratorService getIteratorService() {
        // Rebuilt lazily after setParam clears it.
        if (iteratorService == null) {
            iteratorService = new InvPaperSheetIteratorService(getEffectiveSheet(), getParam().getSpreadtype());
        }
        return iteratorService;
    }

    /**
     * 解析表单单元格内所有公式
     */
    public void resolveSpreadManagerFormulas(Map<String, ExpressStatus> es,
                                             HashMultimap<String, PFormulaExpressStatus> childPFormulaExpressStatusMap) {
        //不兼容老数据
        if (isOldData())
            return;

        // A separate PositionInfo is built here instead of the cached one, using the stored
        // relation count as it is.
        PositionInfo p = new PositionInfo(this.getEffectiveSheet(), ctx.isFlowRow());
        Integer count = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        p.resetFloatCount(ctx.getMaxFloatCount(), count);
        InvCalcLine line = new InvCalcLine();
        //迭代表格所有单元格
        this.getEffectiveSheet().iteratorRangeCells(0, p.endRow(), 0, p.endCol(), cell -> {

                    // Skips fixed head cells, cells without a formula and cells flagged as changed
                    // by the user.
                    if (p.isFixHeadarea(cell) || !cell.hasFormula() || !isNeedCalculate(cell))
                        return;

                    try {
                        //公式为纯数字时直接取数值
                        if (StringUtil.checkNumber(cell.getFormula())) {
                            // A purely numeric formula becomes the cell value and is not
                            // registered for calculation, e.g. "12.5" gives 12.5.
                            cell.setValue(new BigDecimal(cell.getFormula()));
                            return;
                        }

                        //公式解析
                        InvestFormulaParseHelper.resetInvCalcLine(ctx.getModelNum(), ctx.getMergeOrgId(), ctx.getExecuteOrgId(),
                                this.getEffectiveSheet(), line, cell, this.getParam());
                        // The line is reset for this cell before each walk, so properties from the
                        // previous cell do not carry over.
                        line.setFromSpread(true);
                        line.setRow(cell.getRow());
                        line.setCol(cell.getCol());
                        tempExpr = ExcelFormulaPaserHelper.parse(cell.getFormula());
                        if (tempExpr == null || tempExpr instanceof StringExpr) {//判断是不是表达式,不是就说明不是公式，则把公式设置为空，否则解析会出错
                            cell.setFormula(null);
                            return;
                        }
                        // The walk rewrites relation-relative parts and may record flattened P
                        // sub-formulas on the line.
                        tempExpr = InvestFormulaParseHelper.walkExpress(ctx, tempExpr, line);

                        String formula = tempExpr.toString();
                        // The axis text built from column and row keys both maps filled here.
                        String axis = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                        // 是否存在平铺公式
                        List<PFormulaLogInfo> pFormulaLogInfoList = (List<PFormulaLogInfo>) line.getProperty("PFormulaProcess");
                        // Both branches register the walked formula with the common service; the P
                        // branch first registers each P entry under the same axis.
                        if (CollectionUtil.isEmpty(pFormulaLogInfoList))
                            es.put(axis, this.getCommonCalculateService().addCalculateExpress4Book(formula, axis));
                        else {
                            for (PFormulaLogInfo pFormulaLogInfo : pFormulaLogInfoList) {
                                childPFormulaExpressStatusMap.put(axis,
                                        this.getPCalculateService().addPFormulaCalculateExpress4Book(pFormulaLogInfo, axis));
                            }
                            es.put(axis, this.getCommonCalculateService().addCalculateExpress4Book(formula, axis));
                        }
                        // The walked formula, including any UUID placeholders, is stored so
                        // calculateSpreadManagerFormulas can rewrite it later.
                        cell.setFormula(formula);

                    } catch (Exception e) {
                        // On failure the formula becomes the error text, which keeps the cell from
                        // being registered.
                        cell.setFormula(String.format(getErrorMsg(), cell.getFormula(), ThrowableHelper.toString(e)));
                    }
                }
        );
    }

    /**
     * 是否为未标记新数据的旧数据
     */
    private boolean isOldData() {
        return !getEffectiveSheet().getUserObject().containsKey(NEWDATA);
    }

    /**
     * 标记新生成的单据
     */
    private void signNewData() {
        // Only the keys matter, so null values are stored.
        getEffectiveSheet().putUserObject(NEWDATA, null);
        getEffectiveSheet().putUserObject(NEWDATA_2_0, null);
    }

    /**
     * 有公式且未被标记修改的单元格需要计算
     */
    private Boolean isNeedCalculate(Cell cell) {
        // Side effect: an empty string value is cleared to null before the check.
        Object value = cell.getValue();
        if (value instanceof String && StringUtils.isEmpty((String) value)) {
            cell.setValue(null);
        }
        // A cell is calculated unless its change flag parses to true, e.g. "false" or "" is
        // calculated while "true" is skipped.
        return (cell.hasFormula() &&
                //无修改标识或修改标识不为true
                (!cell.getUserObject().containsKey(CELL_CHANGE_FLAG) ||
                        !Boolean.parseBoolean(cell.getUserObject().get(CELL_CHANGE_FLAG).toString()))
        );
    }

    /**
     * 通用计算服务获取
     */
    public AdjustFormulaDataCollectService getCommonCalculateService() {
        // Either getter creates both services when this one is missing.
        if (_CommonCalculateService == null) {
            initFormulaCalService();
        }

        return _CommonCalculateService;
    }

    public AdjustFormulaDataCollectService getPCalculateService() {
        if (_PCalculateService == null) {
            initFormulaCalService();
        }

        return _PCalculateService;
    }

    /**
     * 日志获取
     */
    public InvSheetEntryFormulaLog getLog() {
        if (log == null) {
            // Created on first use for the model and the current invest entry id.
            log = new InvSheetEntryFormulaLog(ctx.getModelId(), getParam().getInvEntryId());
        }

        return log;
    }

    /**
     * 获取公式解析错误提示
     */
    private String getErrorMsg() {
        // The message takes the formula as %1$s and the failure reason as %2$s.
        return ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s。",
                "InvestSpreadFormulaHandler_0",
                "fi-bcm-business", new Object[0]);
    }

    /**
     * 绑定维度信息到单元格
     */
    private void dealDimensionCellValue(int r, int c, String dimNum, Long memId) {
        // The dimension number is mapped to its member table before the lookup; when no member is
        // found the cell keeps its old contents.
        IDNumberTreeNode memTree = MemberReader.findMemberById(ctx.getModelNum(),
                MemberReader.getEntityNumberByDim(ctx.getModelNum(), dimNum), memId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(memTree)) {
            Cell cell = getEffectiveSheet().getCell(r, c);
            // The member number is shown as the value, while number, id and name are kept as user
            // objects for later lookups.
            cell.setValue(memTree.getNumber());
            cell.setUserObject("number", memTree.getNumber());
            cell.setUserObject("id", memId);
            cell.setUserObject("name", memTree.getName());
        }
    }

    /**
     * 解析成功：id=long
     * 解析失败：id=0
     */
    public static Object getLogId(Cell cell) {
        // Returns 0L when no log id was assigned, e.g. for a cell that was never evaluated.
        return cell.getUserObject(LOG_ID, 0L);
    }

    /**
     * 取出首张表格
     */
    private Sheet getEffectiveSheet() {
        // Always sheet 0 of the param's book, so every method here reads and writes that one
        // sheet.
        return getParam().getSm().getBook().getSheet(0);
    }

    /**
     * 原始公式
     */
    private static String getCellOriginalFormula(Cell cell) {
        // Returns null when no original formula has been recorded, otherwise its text.
        Object formula = cell.getUserObject(ORIGINAL_FORMULA);
        return formula == null ? null : formula.toString();
    }

    /**
     * 原始值
     */
    private static Object getCellOriginalValue(Cell cell) {
        // Null means no original value has been recorded; an empty string means the head cell was
        // empty when recorded.
        return cell.getUserObject(ORIGINAL_VALUE);
    }

}
