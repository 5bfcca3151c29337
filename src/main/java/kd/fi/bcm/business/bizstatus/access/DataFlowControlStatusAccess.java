/*
 * Locks cells whose flow status is submitted or whose period is archived, coloring archived and
 * submitted cells differently. doPrePareData resolves the model and batch-loads status objects for
 * the scenarios, years, periods and entities in view into mcStatusMap. It then checks the fixed
 * page; a submitted or archived page sets lockAll and stops per-cell preparation. Otherwise
 * doCheckSingle checks each cell unless the page check has taken control. Both checks read status
 * through getMcStatus, which loads and stores one key at a time when the batch map misses.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class DataFlowControlStatusAccess extends AbstractBizStatusAccess {

    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    /**
     * Set when the fixed page is submitted or archived; doCheckSingle then locks every cell with
     * the chosen color.
     */
    private boolean lockAll = false;
    /**
     * True when the page-level check has handled the currency. Unless lockAll is set,
     * doCheckSingle then returns false for each cell without checking it.
     */
    private boolean isstop = false;
    private String modelNum;//模型编码
    private Long modelId;//模型id
    /**
     * Color picked by doPrePareData for all cells when lockAll is set.
     */
    private String color;
    /**
     * 存放当前起始维度因素组合的状态对象
     */
    private Map<String, McStatus> mcStatusMap = new HashMap<>(16);

    public DataFlowControlStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        modelNum = _ctx.getQueryCommandInfo().getModelNumber();
        modelId = MemberReader.findModelIdByNum(modelNum);
        initMcStatus();
        boolean[] bool = checkPageViewCurrencyStatus();
        boolean issubmit0 = bool[0];
        isstop = bool[1];
        boolean isArchive = bool[2];
        // Archiving alone also locks the page here, and it picks the color.
        if (issubmit0 || isArchive) {
            color = isArchive ? "#808080" : "#C5D9F1";
            lockAll = true;
            if (lockAll) {
                stopPreData();
            }
        }

    }

    /**
     * 初始化状态对象的入参到Set集合中
     */
    private void initMcStatus() {
        Set<Long> scenarioIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        // 取数环境下获得查询组合条件
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        // Keeps only the four dimensions that are fixed; when all four are, the batch load needs
        // just one member of each.
        List<String> dims = Lists
                .newArrayList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber());
        dims.retainAll(queryCommandInfo.getFixDimension().keySet());
        if(dims.size() == 4) {
            scenarioIds.add(getMemberId(DimTypesEnum.SCENARIO.getNumber()));
            yearIds.add(getMemberId(DimTypesEnum.YEAR.getNumber()));
            periodIds.add(getMemberId(DimTypesEnum.PERIOD.getNumber()));
            orgIds.add(getMemberId(DimTypesEnum.ENTITY.getNumber()));
        } else {
                // Otherwise members are gathered from every cross combination of the query.
                queryCommandInfo.iterateCrossDims(comb -> {
                    comb.forEach((k, v) -> {
                        if (DimTypesEnum.SCENARIO.getNumber().equals(k)) {
                            addDimMems(scenarioIds, k, v);
                        }
                        if (DimTypesEnum.YEAR.getNumber().equals(k)) {
                            addDimMems(yearIds, k, v);
                        }
                        if (DimTypesEnum.PERIOD.getNumber().equals(k)) {
                            addDimMems(periodIds, k, v);
                        }
                        if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                            addDimMems(orgIds, k, v);
                        }
                    });
                });
        }
        // Keys of the returned map must match the layout built in getMcStatus; any key not present
        // is loaded later one at a time.
        mcStatusMap = MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
    }

    /**
     * 将维度成员放到id集合中
     * @param ids    放入的集合
     * @param dimNum 维度编码
     * @param memNum 维度成员编码
     */
    private void addDimMems(Set<Long> ids, String dimNum, String memNum) {
        IDNumberTreeNode treeNode = getMember(dimNum,
                memNum);
        // Null and NotFoundTreeNode members are skipped, so unknown numbers never reach the batch
        // load.
        if(treeNode != null && treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            ids.add(treeNode.getId());
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // The page is already locked, so every cell is locked and colored without a lookup.
        if (lockAll) {
            setColor(comb, color);
            return true;
        }
        if (!isstop) {
            return checkRowColCurrencyStatus(comb);
        }
        return false;

    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode();
    }

    /**
     * 按固定维度检查币种的流程状态
     * @return [是否已提交, 是否不再逐个单元格校验, 是否已归档]
     */
    private boolean[] checkPageViewCurrencyStatus() {
        String modelNum = _ctx.getQueryCommandInfo().getModelNumber();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        boolean issubmit0 = false;
        boolean isstop = false;
        boolean isArchive = false;
        // All five of scenario, year, period, entity and currency must be fixed; otherwise all
        // three flags stay false and cells are checked one by one.
        if (getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber()) && getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            IDNumberTreeNode orgTreeNode = getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber());
            // An unresolved entity becomes id 0, which keeps its currency null below.
            long orgId = (orgTreeNode == null || orgTreeNode == IDNumberTreeNode.NotFoundTreeNode) ? 0L : orgTreeNode.getId();
            long scenarioId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
            long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
            long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
            String currencyNum = getMemberNumber(DimTypesEnum.CURRENCY.getNumber());
            // With an empty currency there is no page-level control, so each cell is checked.
            if (StringUtils.isEmpty(currencyNum)) {
                return new boolean[] {issubmit0, isstop, isArchive};
            }
            String orgCurrencyNum = null;
            if (orgId != 0L) {
                orgCurrencyNum = orgTreeNode.getCurrency();
            }

            McStatus mcStatus = getMcStatus(orgId, scenarioId, yearId, periodId);
            //归档状态判断
            isArchive = mcStatus.getArchive().isArchive();
            
            // DC, EC or the entity's own currency follow the own flow. Example: entity currency X
            // with fixed currency X takes this branch, while any other currency goes to the else
            // branch.
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                // 填报的组织、场景、年、期间都有才需要管控本位币单元格
                if (modelId != 0L && orgId != 0L && scenarioId != 0L && yearId != 0L && periodId != 0L) {
                    isstop = true; // 要管控和改变颜色
                    issubmit0 = mcStatus.getFlow().isSubmit();// 本位币流程状态是否是已提交
                } else {
                    isstop = false;
                    issubmit0 = false;
                }

            } else { // 其他币种按上级币种的流程状态控制
                // Whether a parent currency exists selects the parent flow. With no parent the
                // page is controlled but never submitted, so cells stay open unless archived.
                if (getParentCurrencyNum(orgId) != null) {
                    isstop = true;
                    issubmit0 = getMcStatus(orgId, scenarioId, yearId, periodId).getPcFlow().isSubmit();
                } else {
                    isstop = true;// 要管控
                    issubmit0 = false;
                }
            }
            return new boolean[] {issubmit0, isstop, isArchive};
        }
        return new boolean[] {issubmit0, isstop, isArchive};
    }


    private boolean checkRowColCurrencyStatus(Map<String, String> cell) {
        boolean issubmit = false;
        boolean isArchive = false;
        // Each cell resolves its own entity, scenario, year and period ids, so cells whose
        // dimensions are not fixed can still be checked.
        IDNumberTreeNode orgTreeNode = getMember(PresetConstant.ENTITY_DIM, cell.get(PresetConstant.ENTITY_DIM));
        long orgId0 = (orgTreeNode == null || orgTreeNode == IDNumberTreeNode.NotFoundTreeNode) ? 0L : orgTreeNode.getId();
        long scenarioId0 = getMemberId(PresetConstant.SCENE_DIM, cell.get(PresetConstant.SCENE_DIM));
        long yearId0 = getMemberId(PresetConstant.FY_DIM, cell.get(PresetConstant.FY_DIM));
        long periodId0 = getMemberId(PresetConstant.PERIOD_DIM, cell.get(PresetConstant.PERIOD_DIM));
        String currencyNum0 = cell.get(PresetConstant.CURRENCY_DIM);

        String orgCurrencyNum = null;
        String orgParentCurrencyNum = getParentCurrencyNum(orgId0);
        if (orgId0 != 0L) { // 取全部值的时候是 0L
            orgCurrencyNum = orgTreeNode.getCurrency();
        }

        McStatus mcStatus = getMcStatus(orgId0, scenarioId0, yearId0, periodId0);
        //归档状态判断
        isArchive = mcStatus.getArchive().isArchive();
        // Own currency is tested before the parent currency, so a cell whose currency equals both
        // uses the own flow. Any other currency is locked only by archiving.
        if (StringUtils.isNotEmpty(currencyNum0) && ("EC".equals(currencyNum0) || currencyNum0.equals(orgCurrencyNum))) {// 本位币
            issubmit = mcStatus.getFlow().isSubmit();

        } else if (StringUtils.isNotEmpty(currencyNum0) && ("PC".equals(currencyNum0) || currencyNum0.equals(orgParentCurrencyNum))) { // 上级本位币
            issubmit = mcStatus.getPcFlow().isSubmit();
        }
        // As in the page-level check, archiving alone locks the cell here.
        if (isArchive || issubmit) {
            String color = isArchive ? "#808080" : "#C5D9F1";
            setColor(cell, color);
            return true;
        }
        return false;
    }

    /**
     * 获取McStatus，优先取已准备好的状态对象
     *
     * @param orgId      组织ID
     * @param scenarioId 场景ID
     * @param yearId     年份ID
     * @param periodId   期间ID
     * @return McStatus
     */
    private McStatus getMcStatus(long orgId, Object scenarioId, Object yearId, Object periodId) {
        // Key is scenario, year and period ids plus the entity number joined by underscores; e.g.
        // 10, 20, 30 and entity E1 give 10_20_30_E1. A miss loads the status and stores it, so
        // later cells with the same key reuse it.
        IDNumberTreeNode treeNode = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId),
                treeNode.getNumber());
        McStatus mcStatus = mcStatusMap.get(key);
        if (mcStatus == null) {
            mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            mcStatusMap.put(key, mcStatus);
        }
        return mcStatus;
    }

    /**
     * 获取状态实体对象，结果在当前线程内缓存。
     *
     * @param modelId
     *            模型ID
     * @param orgId
     *            组织id
     * @param scenarioId
     *            场景id
     * @param yearId
     *            年份Id
     * @param periodId
     *            期间Id
     * @return McStatus 状态实体
     */
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId,
            Object periodId) {
        // Cached in ThreadCache under getMc plus the model id and the other ids joined by |, so
        // repeated calls within one thread share one load.
        String key = Joiner.on('|').join("getMc" + modelId, orgId, scenarioId, yearId, periodId);
        return (McStatus) ThreadCache.get(key, () -> {
            return McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
        });
    }

    public static McStatus getMcStatus(Long modelId, Long orgId, Long scenarioId, Long yearId,
            Long periodId, String cyNum) {
        // Like the overload above, but the currency number is part of the key and the status is
        // loaded by currency.
        String key = Joiner.on('|').join("getMc" + modelId, orgId, scenarioId, yearId, periodId, cyNum);
        return (McStatus) ThreadCache.get(key, () -> {
            return McStatus.getMcStatusByCurrencyNumber(modelId, orgId, scenarioId, yearId, periodId, cyNum);
        });
    }

    /**
     * 根据组织的id, 获取上一级组织的币种
     * 
     * @param orgId 组织id
     * @return 上级组织币种编码，没有上级时为 null
     */
    private String getParentCurrencyNum(Long orgId) {
        IDNumberTreeNode numberTreeNode = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        // Null when the node is null, has id -1 or has no parent.
        return (numberTreeNode == null || numberTreeNode.getId() == -1L || numberTreeNode.getParent() == null) ? null
                : numberTreeNode.getParent().getCurrency();
    }
}
