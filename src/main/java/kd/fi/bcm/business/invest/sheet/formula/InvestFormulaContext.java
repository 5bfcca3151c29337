/*
 * Holds the per-run state that investment sheet formulas need: the spread manager (formulas always
 * read its first sheet), a lazily built FEL engine, the scheme and organisation ids, the flow
 * direction, and a graph of rewritten cell positions used to detect circular references. setSheet
 * drops the engine so that the next getFelEngine call rebuilds it against the new sheet, and
 * setCslschemeId drops the cached merge node. addExrToRefPosPool adds edges to the graph and runs
 * a depth-first cycle search over it. clear empties both the graph and the set of cycle members.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.value.NotExistValue;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 投资公式上下文对象
 */
public class InvestFormulaContext extends AbstractContext {

    
    private Long cslschemeId; // 合并方案id
    
    private Long mergeOrgId;  // 合并组织
    
    private Long executeOrgId;// 执行组织
    
    private IDNumberTreeNode mergeNode = null;
    
    // 是否随着流水走，行还是列
    private boolean isFlowRow = false;
    
    private List<InvLimSheetHeadInfo> relas = null;
    
    private SchemeContext sctx;
    
    private SpreadManager sm = null;
    
    /**
     * Maps each source position to every position it was rewritten to. Because it is a set
     * multimap, a repeated edge is stored only once.
     */
    private final HashMultimap<String, String> refPathParserPool = HashMultimap.create();/* 引用解析路径池 */

    /**
     * Positions found on a cycle. checkCircularReference returns true at once for any position in
     * this set, so it only grows until clear is called.
     */
    private final Set<String> circularRefSet = new HashSet<>(); /* 循环引用公式集合 */
    
    private FelCalculateEngine felEngine;
    
    /**
     * One shared value that the engine receives for any name the data provider has no value for.
     */
    private final NotExistValue notExistValue = new NotExistValue(null);
    
    /**
     * Recomputed and overwritten on every call to getMaxFloatCount.
     */
    Integer maxFloatCount; 
    
    public InvestFormulaContext(long modelId, long scenarioId,
            long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }
    
    public void setSheet(SpreadManager sm) {
        // The same manager keeps the current engine. A different one must discard it, because the
        // engine's provider is bound to the old sheet.
        if (sm == this.sm) {
            return;
        }
        this.sm = sm;
        this.felEngine = null;
    }
    
    public FelCalculateEngine getFelEngine() {
        if (this.felEngine == null) {
            // The provider is built once per engine against sheet 0, or against null when no
            // manager has been set.
            InvestSheetDataProvider provider = new InvestSheetDataProvider(sm == null ? null : sm.getBook().getSheet(0));
            this.felEngine = FelCalculateEngine.engine((name) -> {
                Object val = provider.get(name);
                return val == null ? notExistValue : new Value(val);
            });
        }
        return felEngine;
    }
    
    public SpreadManager getSheet() {
        return sm;
    }
    
    public Cell getCell(int row, int col) {
        return getCell( row, col, true);
    }
    
    /**
     * Returns null when no manager is set. Otherwise isCreated is passed straight to the sheet
     * lookup.
     */
    public Cell getCell(int row, int col, boolean isCreated) {
        if (sm == null) {
            return null;
        }
        return sm.getBook().getSheet(0).getCell(row, col, isCreated);    
    }
    
    /**
     * 把cell和待替换的公式加到池中，并检查循环引用
     * <p>
     *	@param srcPos 要替换的单元格
     *	@param tarPos 替换后的单元格
     * <p>
     *	@return 不存在循环引用时返回true
     */
    public boolean addExrToRefPosPool(String srcPos, String tarPos) {
    	// The edge is stored before the search so that the search can see it. Example: the pool
    	// holds A->B and B->C, and C->A is added. The walk from C pushes A, then B, then C, then
    	// finds A already on the path. Unwinding marks A, C, B and A as circular, C is added here,
    	// and the method returns false.
    	refPathParserPool.put(srcPos, tarPos);
        List<String> pahList = new ArrayList<>(16);
        if (checkCircularReference(srcPos, pahList)){
            circularRefSet.add(srcPos);
            return false;
        }
        return true;
    }
    
    /* 将被解析单元格和潜在循环引用单元格路径依次放入列表，如果列表中出现重复项，则存在循环引用  */
    private boolean checkCircularReference(String tarPos, List<String> pahList) {
        // Positions already known to be circular end the search immediately.
        if (circularRefSet.contains(tarPos)) {
            return true;
        }
        Set<String> refPosSet = refPathParserPool.get(tarPos);
        if (CollectionUtils.isEmpty(refPosSet)) {
            return false;
        }

        for (String refPos : refPosSet) {
            // Meeting a position that is already on the current path means the walk has come back
            // to it, so there is a cycle.
            if (pahList.contains(refPos)) {
                circularRefSet.add(refPos);
                return true;
            } else {
                pahList.add(refPos);
            }

            if (checkCircularReference(refPos, pahList)) {
                circularRefSet.add(refPos);
                // The pop keeps the path in the state the caller expects while the cycle result
                // propagates upward.
                pahList.remove(pahList.size() - 1);
                return true;
            }
            // Backtracking: each sibling is explored with a path that holds only the chain leading
            // to it.
            pahList.remove(pahList.size() - 1);
        }
        return false;
    }

    
    /**
     * Call this between runs. Stale entries in circularRefSet would otherwise make later checks
     * report cycles at once.
     */
    public void clear() {
        this.circularRefSet.clear();
        this.refPathParserPool.clear();
    }


    public boolean isFlowRow() {
        return isFlowRow;
    }


    public void setFlowRow(boolean flowRow) {
        this.isFlowRow = flowRow;
    }
    
    public IDNumberTreeNode queryMergeOrg() {
        if(this.mergeNode == null) {
            // Looked up once and then cached. Only setCslschemeId resets it, so the node reflects
            // the merge org id at the time of the first call after that reset.
            this.mergeNode = MemberReader.findEntityMemberById(getModelNum(), this.getMergeOrgId());
        }
        return this.mergeNode;
    }
    
   /**
    * 获取报表基础的sctx信息，减少查询写代码
    * @return
    */
    public SchemeContext getSctx() {
        if(this.sctx == null) {
            // Loaded on first use for the model id and kept for the lifetime of this context.
            this.sctx = SchemeContext.getInstance(getModelId());
        }
        return this.sctx;
    }


    public Long getCslschemeId() {
        return cslschemeId;
    }


    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
        this.mergeNode = null;// 每次切换方案时都需要切换合并主体信息
    }


    public Long getMergeOrgId() {
        return mergeOrgId;
    }


    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }
    
    /**
     * A sheet must be set. When the flow runs along a row the float count is the column count;
     * otherwise it is the row count.
     */
    public int getMaxFloatCount() {
        Sheet sheet = getSheet().getBook().getSheet(0);
        if(this.isFlowRow()) {
            maxFloatCount = sheet.getMaxColumnCount();
        }else {
            maxFloatCount = sheet.getMaxRowCount();
        }
        return maxFloatCount;
    }


    public void setRelas(List<InvLimSheetHeadInfo> relas) {
        this.relas = relas;
    }
    
    public List<InvLimSheetHeadInfo> getRelas() {
        return relas;
    }  
    
    // 判断行列是否在数据区域内
    public boolean isRefInDataPos(int row,int col) {
        // These three user objects must be present on sheet 0, because the casts unbox them to
        // int. Both bounds are inclusive: with startRow 3 and inv_relation_count 5, rows 3 to 8
        // count as inside.
        int startRow = (int)getSheet().getBook().getSheet(0).getUserObject("startRow");
        int startCol = (int)getSheet().getBook().getSheet(0).getUserObject("startCol");
        int floatCount = (int)getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
        if(isFlowRow()) {
        	// 行向流水：行号需在流水起始行到起始行+流水数之间
        	return row <= startRow + floatCount && row >= startRow;
        }else {
        	// 列向流水：列号需在流水起始列到起始列+流水数之间
        	return col <= startCol + floatCount && col >= startCol;
        }
    }


    public Long getExecuteOrgId() {
        return executeOrgId;
    }


    public void setExecuteOrgId(Long executeOrgId) {
        this.executeOrgId = executeOrgId;
    }
}
