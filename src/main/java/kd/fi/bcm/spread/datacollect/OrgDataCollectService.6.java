package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FloatExcelFormula;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import kd.fi.bcm.spread.util.FloatExcelFormulaClassifier;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 单位数据收集实现类
 *
 */
public class OrgDataCollectService {
    private static final Log log = LogFactory.getLog(OrgDataCollectService.class);
    private OrgDCContext _ctx; //收集上下文信息.
    private List<AbstractFormula> formulas = new ArrayList<>();
    //以下类型公式过滤掉，不参与收集
    public final static String[] notCollectFormula = {"rptinfo", "rptdate"};
    private FormulaChecker formulaChecker;
    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    private boolean leaf = false;
    private final static List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber());

    //控制参数：为true时错误信息记为不计算信息，否则记为错误信息
    boolean errorLogLevel = false;

    boolean openBatchCal = false;


    // ===== FloatExcel公式相关字段 =====

    /** FloatExcel公式的单元格坐标集合 (格式: "row,col") */
    private Set<String> floatExcelCoords
            = new HashSet<>();

    /** 按浮动区域(area)分组的FloatExcel公式列表，组内已拓扑排序 */
    private Map<String, List<FloatExcelFormula>> area2FloatExcelFormulas
            = new HashMap<>();

    public void packFormulas(List<DynamicObject> ruleList) {
        List<AbstractFormula> failformula = new ArrayList<>(16);
        AccountCheckParser checkParser = new AccountCheckParser();
        Set<String> lossAndCashflowAccountSet = null;
        if (CollectionUtils.isNotEmpty(ruleList)) {
            lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
            for (DynamicObject dy : ruleList) {
                String formulaStr = dy.getString("datafrom");
                if (StringUtils.isEmpty(formulaStr)) {
                    continue;
                }
                Long templeteId = dy.getLong("template");
                //不在收集模板，跳过；
                if (getUnCollectTmp() != null && getUnCollectTmp().contains(templeteId)) {
                    continue;
                }
                Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
                // dimkey and membkey are parallel pipe-separated lists matched by position. For
                // example "a|b" with "x|y" pairs a with x and b with y.
                List<String> rowcols = Arrays.asList(dy.getString("dimkey").split("\\|"));
                List<String> rowcolMemNum = Arrays.asList(dy.getString("membkey").split("\\|"));
                //检查取数公式和行列维度成员的逻辑是否合理
                String errormsg = checkDimMember(pageviewdimemberNum, rowcols, rowcolMemNum, lossAndCashflowAccountSet);

                Map<String, Object> params = new HashMap<>();

                params.put("fyear", _ctx.getFyNum());
                params.put("period", _ctx.getPeriodNum());
                params.put("orgNum", _ctx.getOrg());
                params.put("currency", dy.getString("currency"));
                // pageviewdimemberNum is this same map. checkDimMember above ran before these
                // entries were written for the current rule.
                _ctx.getComMemMaps().get(templeteId).put("Year", _ctx.getFyNum());
                _ctx.getComMemMaps().get(templeteId).put("Period", _ctx.getPeriodNum());
                _ctx.getComMemMaps().get(templeteId).put("Scenario", _ctx.getScenariodNum());
                String cyNumber = _ctx.getCurrency(templeteId);
                //模板上的币种为0时，excel公式已经替换了，这里也要找到替代者
                if ((params.get("currency") == null || "0".equals(params.get("currency").toString())) && (null == cyNumber || cyNumber.isEmpty()))
                    cyNumber = _ctx.getEc();
                _ctx.getComMemMaps().get(templeteId).put("Currency", cyNumber);

                AbstractFormula formulaModel = ParseFormula.parse(formulaStr, params, checkParser);

                //设置模板ID
                formulaModel.setTempleId(templeteId);

                //设置单位、单位编码
                formulaModel.setOrgMemberId(_ctx.getBaseOrgId());
                formulaModel.setOrgMemberNum(_ctx.getOrg());
                if (null != dy.get("cellid"))
                    formulaModel.setCellID(dy.getInt("cellid")); //设置Cell坐标ID

                //过滤掉公式才处理
                if (formulaStr.toLowerCase().startsWith("=v_data") && !formulaStr.contains(".@")) {
                    // Plain v_data formulas without a floating ".@" are dropped here after
                    // parsing. They are neither collected nor written to the failure logs.
                    continue;
                }

                //dimkey为占位值时，说明非浮动区域填写了带@的公式，记为失败
                if ("dimkey".equals(dy.getString("dimkey"))) {
                    formulaModel.setMsg(ResManager.loadKDString("数据公式定义有误，可能原因是：非浮动区域填写了的带“@”的公式。", "OrgDataCollectService_7", "fi-bcm-business", new Object[0]));
                    formulaModel.setRowcols(rowcols.toArray(new String[0]));
                    formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
                    failformula.add(formulaModel);
                    continue;
                }
                //单元格取数，浮动行没有指定浮动行维度
                if (_ctx.isHasDim() && StringUtils.isEmpty(dy.getString("dimkey"))) {
                    // This replaces any message from checkDimMember. The non-empty errormsg then
                    // routes the formula to the failure list further down.
                    errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：取数公式缺少必要参数，浮动行取数公式缺少核算维度及“@”符号定义。", "OrgDataCollectService_3", "fi-bcm-business", new Object[0]);
                    if (errorLogLevel)
                        formulaModel.setNotCountMsg(errormsg);
                    else
                        formulaModel.setMsg(errormsg);
                }
                //表格成员上有@ 但是公式上没有
                if (null != dy.get("membkey") && dy.getString("membkey").contains("@")) {
                    //浮动角标没有传过来
                    if (!dy.getString("datafrom").contains("@")) {
                        // The float area is set only when both membkey and datafrom contain "@".
                        errormsg = ResManager.loadKDString("取数公式定义有误，可能的原因是：浮动报表填写了固定公式。", "OrgDataCollectService_4", "fi-bcm-business", new Object[0]);
                        if (errorLogLevel)
                            formulaModel.setNotCountMsg(errormsg);
                        else
                            formulaModel.setMsg(errormsg);
                    } else
                        formulaModel.setFloatarea(dy.getString("floatarea"));
                }
                //设置行列维度
                formulaModel.setRowcols(rowcols.toArray(new String[0]));
                formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
                // errormsg, from checkDimMember or the checks above, alone decides failure.
                // Formulas that pass go to add().
                if (StringUtils.isNotEmpty(errormsg)) {
                    if (errorLogLevel)
                        formulaModel.setNotCountMsg(errormsg);
                    else
                        formulaModel.setMsg(errormsg);
                    failformula.add(formulaModel);
                    continue;
                }

                add(formulaModel);
            } //end for formula

        } //end if has formula

        //按是否有不计算信息分组，分别保存日志
        Map<Boolean, List<AbstractFormula>> formulas = failformula.stream().
                collect(Collectors.groupingBy(f -> f.getNotCountMsg() == null));
        saveUnCountLog(formulas.get(true));
        saveLog(formulas.get(false));
    }

    /**
     * Callers must pass FunctionExpr instances, or the casts throw. GL functions match only when
     * the third parameter, with quotes removed, contains "|@". Other functions match on a
     * case-sensitive ACCT prefix.
     */
    private static Predicate startsWithAcct() {
        return e -> {
            String funcionName = ((FunctionExpr) e).getFuncionName();
            if (CollectCalculateHelp.glFormulas.contains(funcionName.toLowerCase())) {
                return ((FunctionExpr) e).getParameters().get(2).toString().replaceAll("\"", "")
                        .contains("|@");
            }
            return funcionName.startsWith("ACCT");
        };
    }

    /**
     * The number list is read once, when the predicate is built.
     */
    private static Predicate containParamFloatFormula() {
        //带参浮动公式函数
        List<String> canFloatFormulaNums = DataCollectUtil.getCanParamFloatFormulaNums();
        return e -> canFloatFormulaNums.contains(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH));
    }


    /**
     * 检查单元格是否可以收集
     */
    private Boolean checkCellCanCal(Map<String, String> dimmems, Map<String, String> numbers, Cell cell, boolean saveByDim, boolean isConInput,
                                    boolean isConInputWithDim, boolean check) {
        // A cell carrying a lockFormula object is never collected.
        if (cell.getUserObject("lockFormula") != null)
            return false;
        // On a non-leaf save by dimension, only consolidated input cells pass. The with-dimension
        // variant still excludes multi-dimensional data domain cells.
        if (saveByDim && !leaf) {
            if (!isConInput && !isConInputWithDim)
                return false;
            if (isConInputWithDim && cell.isMdDataDomain())
                return false;
        }

        // This mutates the caller's numbers map. The result here depends only on the absence of
        // ".@", whether or not the checker knows the formula.
        if (cell.getFormula().toLowerCase().startsWith("v_data")) {
            if (formulaChecker.checkFormulaExits(cell.getFormula())) {
                //用列表达式的维度值替代主页的
                numbers.clear();
                numbers.putAll(dimmems);

                if (cell.isMdDataDomain())
                    for (IDimMember mem : cell.getMemberFromUserObject())
                        numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
            }
            //含浮动的智能填报公式需要运行时取，所以需要过滤
            return !(cell.getFormula().contains(".@"));
        }

        // Floating fetch formulas and FloatExcel cells are excluded here. FloatExcel cells are
        // computed per area in dependency order.
        if (CollectCalculateHelp.isFloatFormula(cell.getFormula()))
            return false;
        if (isFloatExcelFormulaCell(cell))
            return false;

        //上下文函数GET_DIM_ATTR()/GetJLEntry()不在此处计算
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).contains("getjlentry"))
            return false;

        //检查是否在不取数公式中
        for (String formula : notCollectFormula) {
            // This is a case-sensitive prefix match on the trimmed formula.
            if (cell.getFormula().trim().startsWith(formula)) {
                return false;
            }
        }
        if (formulaChecker.checkFormulaExits(cell.getFormula())) {
            //用列表达式的维度值替代主页的
            numbers.clear();
            numbers.putAll(dimmems);
            if (cell.isMdDataDomain()) {
                // Multi-dimensional cells are collected only when check is true.
                if (!check)
                    return false;
                for (IDimMember mem : cell.getMemberFromUserObject()) {
                    //判断单元格维度成员与公式成员是否一致，一致才允许收集
                    String dimNum = mem.getDimension().getNumber();
                    // A CurrentYear member on the year dimension is always accepted and written
                    // over the column value, with no match check.
                    if (DimTypesEnum.YEAR.getNumber().equalsIgnoreCase(dimNum) && "CurrentYear".equalsIgnoreCase(mem.getNumber())) {
                        numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
                        continue;
                    }
                    // For the year and scenario dimensions a cell member must equal the value
                    // already taken from dimmems (keys are lower-cased), or the cell is refused.
                    // Other dimensions simply override the column values.
                    if (!CELLDIMS.contains(dimNum) || mem.getNumber().equals(numbers.get(dimNum.toLowerCase(Locale.ENGLISH))))
                        numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
                    else
                        return false;
                }
            }
            return true;
        }

        // Formulas unknown to formulaChecker are never collected.
        return false;
    }

    /**
     * 判断是否是浮动的FloatExcel公式单元格
     */
    private boolean isFloatExcelFormulaCell(Cell cell) {
        if (!openBatchCal) {
            return false; // 开关关闭，完全不生效
        }
        if (floatExcelCoords.isEmpty()) {
            return false;
        }
        // Format "row,col", for example row 3, col 5 gives "3,5". It must match the keys built in
        // classifyFloatExcelFormulas.
        String coord = cell.getRow() + "," + cell.getCol();
        return floatExcelCoords.contains(coord);
    }

    /**
     * 识别第一个sheet中浮动的FloatExcel公式单元格，按区域分组后按依赖关系拓扑排序。
     *
     * 识别规则（必须同时满足）：
     * 1. 单元格有公式
     * 2. 公式不包含"@"字符
     * 3. 不是浮动取数公式
     * 4. 单元格位于浮动区域内
     * 5. 公式可解析，且满足FloatExcel公式候选条件
     *
     * 存在循环引用的区域，其公式记录错误信息并从集合中移除。
     *
     * @param spreadManager SpreadManager实例
     * @param templeteId    模板ID
     */
    private void classifyFloatExcelFormulas(SpreadManager spreadManager, long templeteId) {

        // 清空上一轮识别结果
        floatExcelCoords.clear();
        // Clearing runs even when the switch is off, so results from a previous template never
        // carry over.
        area2FloatExcelFormulas.clear();
        //关闭开关了则不存在浮动公式
        if (!openBatchCal)
            return;

        // 第一遍：遍历第一个sheet的单元格，识别FloatExcel公式
        Sheet sheet0 = spreadManager.getBook().getSheet(0);
        sheet0.iteratorCells(cell -> {
            if (!cell.hasFormula()) return;

            String formula = cell.getFormula();

            if (formula.contains("@")) return;
            if (CollectCalculateHelp.isFloatFormula(formula)) return;

            Map<String, String> floatmsg = AnalysisFormulaUtil.getfloatArea(cell.getRow(), cell.getCol(), spreadManager);
            // null means the cell lies outside any float area.
            if (floatmsg == null) return;

            List<ReferenceExpr> refs;
            try {
                Expression exp = ExcelFormulaPaserHelper.parse(formula);
                refs = FloatExcelFormulaClassifier.collectCellRefs(exp);
            } catch (Exception e) {
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
                return;
            }

            if (!FloatExcelFormulaClassifier.isFloatExcelFormulaCandidate(cell, floatmsg, spreadManager, refs)) {
                return;
            }

            String coord = cell.getRow() + "," + cell.getCol();
            floatExcelCoords.add(coord);

            FloatExcelFormula fef = new FloatExcelFormula(formula);
            fef.setRow(cell.getRow());
            fef.setCol(cell.getCol());
            fef.setTempleId(templeteId);
            fef.setOrgMemberId(_ctx.getBaseOrgId());
            fef.setOrgMemberNum(_ctx.getOrg());

            fef.setFloatarea(floatmsg.get("area"));
            List<String> dimKeys = new ArrayList<>(16);
            List<String> membKeys = new ArrayList<>(16);
            for (Map.Entry<String, String> entry : floatmsg.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // area and floatindex are metadata. The remaining entries are dimension-to-member
                // pairs kept aligned by index.
                if ("area".equals(key) || "floatindex".equals(key)) continue;
                dimKeys.add(key);
                membKeys.add(value);
            }
            fef.setRowcols(dimKeys.toArray(new String[0]));
            fef.setRowcolMemNum(membKeys.toArray(new String[0]));

            // xy2Pos takes the column first.
            fef.setCellName(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));

            List<FloatExcelFormula.CellRef> cellRefs = new ArrayList<>(16);
            for (ReferenceExpr ref : refs) {
                Cell refCell = sheet0.getCell(ref.row, ref.col);
                // A reference to a missing cell or a cell without a formula is recorded with an
                // empty formula.
                String refFormula = (refCell != null && refCell.hasFormula()) ? refCell.getFormula() : "";
                cellRefs.add(new FloatExcelFormula.CellRef(ref.row, ref.col, refFormula));
            }
            fef.setReferencedCellRefs(cellRefs);

            String area = floatmsg.get("area");
            area2FloatExcelFormulas.computeIfAbsent(area, k -> new ArrayList<>()).add(fef);

        });

        // 第二遍：按区域分组后，按依赖关系拓扑排序
        Map<String, FloatExcelFormula> coord2Formula = new HashMap<>(16);
        for (List<FloatExcelFormula> list : area2FloatExcelFormulas.values()) {
            for (FloatExcelFormula f : list) {
                coord2Formula.put(f.getRow() + "," + f.getCol(), f);
            }
        }

        for (Map.Entry<String, List<FloatExcelFormula>> entry : area2FloatExcelFormulas.entrySet()) {
            List<FloatExcelFormula> sorted = FloatExcelFormulaClassifier.topoSort(
                    entry.getValue(), coord2Formula);
            // A null result means the area has a cyclic reference. The whole area is given up:
            // every formula gets the error message and its coordinate is removed, so
            // isFloatExcelFormulaCell no longer excludes those cells. The area key stays with an
            // empty list and still counts in the log below.
            if (sorted == null) {
                // 有环，这些公式不能批量计算，从集合中移除
                for (FloatExcelFormula f : entry.getValue()) {
                    f.setMsg(ResManager.loadKDString("单元格存在循环引用，请检查公式。", "RefFormulaHandler_2", "fi-bcm-business", new Object[0]));
                    floatExcelCoords.remove(f.getRow() + "," + f.getCol());
                }
                entry.getValue().clear();
            } else {
                entry.setValue(sorted);
            }
        }

        if (!floatExcelCoords.isEmpty() ) {
            LOGGER.info("FloatExcel公式识别完成: " + floatExcelCoords.size() + "个, " + area2FloatExcelFormulas.size() + "个area");
        }
    }



}
