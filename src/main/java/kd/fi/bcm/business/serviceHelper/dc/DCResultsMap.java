/*
 * Holds query results keyed by pipe-joined member numbers and rewrites each lookup key so it
 * matches the key the results were stored under. The constructor fixes each relevant dimension's
 * position in that key: the query's own dimensions first, then absent VARDIMS dimensions, then
 * absent dcdims dimensions, with absent ones filled from the first filter value. On each get the
 * key is split, padded with those defaults, its year and period variables resolved through the
 * period supplier, and its entity, currency and process translated before the plain HashMap
 * lookup.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DCResultsMap extends HashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 4940585541374991378L;
    /**
     * Transient, so it is null after deserialization, and the steps guarded by a null check in get
     * and exchangeVarYearAndPeriod are then skipped.
     */
    private transient SelectCommandInfo queryInfo;
    private String cubeCatalog;
    /**
     * Dimension name to position in the split key list; positions at or past the query dimension
     * count mean the member is appended from the filter.
     */
    private Map<String, Integer> rcIndexs;
    /**
     * Filter name to its values; a later filter with the same name replaces an earlier one, and
     * the first value is the default member.
     */
    private Map<String, List<String>> fs;

    private IRelaMembSupplier<String, String> periodSupplier;
    /**
     * Looked up by "scenario|period" to get the same period of the previous year.
     */
    private Map<String, String> samePeriodLastYearMap;

    /**
     * When true, get never calls exchangeVarYearAndPeriod, so year and period variables stay as
     * given.
     */
    private boolean unCheckYPVar;

    /**
     * Cached positions; each stays null when its dimension was never registered.
     */
    private Integer peiodIDX;
    private Integer yearIDX;
    private Integer sceneIDX;

    public DCResultsMap(SelectCommandInfo queryInfo, String cubeCatalog,
                        IRelaMembSupplier<String, String> periodSupplier,
                        boolean unCheckYPVar) {
        this.queryInfo = queryInfo;
        this.cubeCatalog = cubeCatalog;
        this.periodSupplier = periodSupplier;
        rcIndexs = new HashMap<>(16);
        // Without a period supplier the query is not widened by Period and FY, so they get no index.
        if (periodSupplier != null) {
            // The variable pass must run first so that absent dcdims dimensions are numbered after
            // the absent variable ones.
            addDimIndex(queryInfo, true, rcIndexs);
        }
        addDimIndex(queryInfo, false, rcIndexs);
        fs = new HashMap<>();
        queryInfo.getFilter().forEach(f -> {
            fs.put(f.getName(), f.getValues());
        });
        // Computed once here so each get can reuse it.
        samePeriodLastYearMap = DCQueryHelper.getExchangePeriodForLastYear(queryInfo, cubeCatalog);
        this.unCheckYPVar = unCheckYPVar;
        // 快速转换
        peiodIDX = rcIndexs.get(PresetConstant.PERIOD_DIM);
        yearIDX = rcIndexs.get(PresetConstant.FY_DIM);
        sceneIDX = rcIndexs.get(PresetConstant.SCENE_DIM);
    }

    public SelectCommandInfo getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(SelectCommandInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    /**
     * 1、采用动态检查的方式算出查询指定维度对应result rows的索引。
     * 2、维度不在查询字段当中时，索引顺延到查询维度之后，取值时从过滤条件补全。
     */
    private static void addDimIndex(SelectCommandInfo queryInfo, boolean isVar, Map<String, Integer> changeIndex) {
        if (isVar && !DCQueryHelper.hasLastPeriod(queryInfo) && !DCQueryHelper.hasLastYear(queryInfo)) {
            return;
        }
        if (!isVar && !DCQueryHelper.isECPInRC(queryInfo)) {
            return;
        }
        // Example: with query dimensions [A, B, C] and two absent VARDIMS entries, those get 3 and
        // 4; in the dcdims pass both are counted, so offset starts at 2 and the first absent
        // dcdims dimension gets 5.
        int offset = 0;
        if (!changeIndex.isEmpty()) {
            for (Map.Entry<String, Integer> entry : changeIndex.entrySet()) {
                // 已登记但不在查询维度当中的，索引需要顺延
                if (queryInfo.getDimensions().indexOf(entry.getKey()) == -1) {
                    offset++;
                }
            }
        }
        for (String ebc : isVar ? DCQueryHelper.VARDIMS : DCQueryHelper.dcdims) {
            int index = queryInfo.getDimensions().indexOf(ebc);
            if (index >= 0) {
                changeIndex.put(ebc, index);
            } else {
                // 索引顺延下去
                changeIndex.put(ebc, queryInfo.getDimensions().size() + (offset++));
            }
        }
    }

    @Override
    public Object get(Object key) {
        // An empty map returns null before any key work or cache lookup.
        if (isEmpty()) {
            return null;
        }
        String strKey;
        // 如果传过来的是MAP，则拼接成缓存的key
        if (key instanceof Map) {
            Map<String, String> srcMapkey = (Map<String, String>) key;
            // Members are taken in query dimension order, skipping null dimension names, so the
            // map must hold a value for each query dimension.
            strKey = queryInfo.getDimensions().stream().filter(m -> m != null).map(m -> srcMapkey.get(m)).collect(Collectors.joining("|"));
        } else {
            strKey = (String) key;
        }
        // 在matchceKey会从filter条件拼接key把默认值补全
        List<String> mems = new ArrayList<>();
        // split drops trailing empty strings, so a key ending in empty members yields a shorter
        // list.
        Collections.addAll(mems, strKey.split("\\|"));
        // 确保变量维度均被补全
        if (queryInfo != null) {
            for (String ebc : DCQueryHelper.VARDIMS) {
                Integer varIdx = rcIndexs.get(ebc);
                // Appending in VARDIMS order only lines up with the stored indices because
                // addDimIndex assigned the absent ones in that same order.
                if (varIdx != null && varIdx >= queryInfo.getDimensions().size()) {
                    // 如果不存在。则使用条件的第一个维度成员
                    mems.add(fs.get(ebc).get(0));
                }
            }
        }
        // A false result means the year and period combination cannot be resolved, so no value is
        // looked up.
        if (!unCheckYPVar && !exchangeVarYearAndPeriod(mems)) {
            return null;
        }
        if (queryInfo != null && DCQueryHelper.isECPInRC(queryInfo)) {
            for (String ebc: DCQueryHelper.dcdims) {
                // Missing members are appended after the variable ones added above, in
                // registration order. Each absent dimension needs a filter with at least one value.
                if (rcIndexs.get(ebc) >= queryInfo.getDimensions().size()) {
                    // 如果不存在。则使用条件的第一个维度成员
                    mems.add(fs.get(ebc).get(0));
                }
            }
            // 根据组织、流程和币种取转换后的组织和币种
            IDNumberTreeNode numberTreeNode = BcmThreadCache.findMemberByNum(cubeCatalog, DCQueryHelper.ENTITY, mems.get(rcIndexs.get(DCQueryHelper.ENTITY)));
            // An id of -1 marks an entity number not found in the cube, so there is nothing to
            // translate.
            if (numberTreeNode.getId() == -1) {
                return null;
            }
            int pidex = rcIndexs.get(DCQueryHelper.PROCESS);
            String bpNum = mems.get(pidex);
            String cyNum = mems.get(rcIndexs.get(DCQueryHelper.CURRENCY));
            // The translated organization and currency are cached per thread under the process,
            // currency, parent-son number and model id joined without separators.
            Pair<String, String> p = (Pair<String, String>) ThreadCache.get(bpNum + cyNum + numberTreeNode.getParent_SonNumber() + numberTreeNode.getModelId(), () -> {
                return TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, numberTreeNode.getModelId(), bpNum, cyNum);
            });
            mems.set(rcIndexs.get(DCQueryHelper.ENTITY), p.p1);
            mems.set(rcIndexs.get(DCQueryHelper.CURRENCY), p.p2);
            mems.set(pidex, DCQueryHelper.toNEProcess(bpNum));
        }
        // Rejoined with "|" in list order, so stored keys must use the same member order and
        // separator.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mems.size(); i++) {
            sb.append(mems.get(i));
            if (i < mems.size() - 1) {
                sb.append("|");
            }
        }
        String pakkey = sb.toString();
        return super.get(pakkey);
    }


    /*
        Period如果是LastPeriod的话、Year为以下年份变量时，取不到值
        Year如果是LastYear的话、Period为以下期间变量时，取不到值
     */
    List<String> needChangeYears = Arrays.asList("LastYear", "AllYear", "Year");
    List<String> needChangePeriods = Arrays.asList("LastPeriod", "CurrentPeriod", "M_YearTotal");

    /**
     * Reusable buffer for the "scenario|period" key; it is cleared with setLength(0) before each
     * use.
     */
    StringBuilder keyBuilder = new StringBuilder();

    /**
     * Returns false when the key's year and period cannot be resolved; otherwise rewrites the
     * period and year entries of mems in place and returns true.
     */
    private boolean exchangeVarYearAndPeriod(List<String> mems) {
        // 没有查询信息时不做转换
        if (queryInfo == null) {
            return true;
        }
        // LastPeriod or LastYear counts as present whether it comes from the query or from the
        // Period or FY filter values.
        boolean hasLastPeriod = DCQueryHelper.hasLastPeriod(queryInfo) || (fs.containsKey(PresetConstant.PERIOD_DIM) && fs.get(PresetConstant.PERIOD_DIM).contains("LastPeriod"));
        boolean hasLastYear = DCQueryHelper.hasLastYear(queryInfo) || (fs.containsKey(PresetConstant.FY_DIM) && fs.get(PresetConstant.FY_DIM).contains("LastYear"));
        if (periodSupplier == null
                || (!hasLastPeriod && !hasLastYear)) {
            return true;
        }

        String period = mems.get(peiodIDX);
        String year = mems.get(yearIDX);

        // The scenario comes from the key when Scenario is a query dimension, otherwise from the
        // first Scenario filter value.
        String dfscenario = null;
        if (sceneIDX != null) {
            dfscenario = mems.get(sceneIDX);
        } else {
            dfscenario = fs.get(PresetConstant.SCENE_DIM).get(0);
        }
        String scenario = dfscenario;

        // 不可以计算，直接返回
        boolean isChangePY = (Boolean) ThreadCache.get("exchangeVarYearAndPeriod" + cubeCatalog + "|" + hasLastPeriod + "|" + hasLastYear
                + "|" + queryInfo.getDimensions().contains(PresetConstant.PERIOD_DIM) + "|" + periodSupplier.getCurrentYear()
                + "|" + scenario + "|" + year + "|" + period, () -> {
            // The rejection decision is cached per thread for each combination in the key; e.g.
            // with LastPeriod and year "AllYear" it returns false, and get returns null.
            if (hasLastPeriod) {
                if (needChangeYears.contains(year)) {
                    return false;
                }
            } else if (hasLastYear) {
                if ("LastYear".equals(year)) {
                    Optional<String> lastYear = PeriodUtils.getLastYear(cubeCatalog, periodSupplier.getCurrentYear());
                    if (lastYear.isPresent() && StringUtils.isNotEmpty(lastYear.get())
                            && !queryInfo.getDimensions().contains(PresetConstant.PERIOD_DIM)
                            && needChangePeriods.contains(period)) {
                        return false;
                    }
                }
            }
            return true;
        });
        // Only rejected combinations stop here; accepted ones go on to the rewrite below.
        if (!isChangePY) {
            return isChangePY;
        }


        // The supplier's current scenario and period drive the rewrite; each entry is replaced
        // only when the returned value is non-null and differs.
        if (hasLastPeriod) {
            // trans to specific period
            Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(cubeCatalog, periodSupplier.getCurrentScenario(), periodSupplier.getCurrentPeriod(), year, period);
            if (yearAndPeriod.p2 != null && !period.equals(yearAndPeriod.p2)) {
                mems.set(peiodIDX, yearAndPeriod.p2);
            }
            if (yearAndPeriod.p1 != null && !year.equals(yearAndPeriod.p1)) {
                mems.set(yearIDX, yearAndPeriod.p1);
            }
        } else if (hasLastYear) {
            // Example: year "LastYear" becomes the year before the supplier's current year, and if
            // Period is not a query dimension, the period becomes its mapped value for
            // "scenario|period" when that value is non-empty and different.
            if ("LastYear".equals(year)) {
                Optional<String> lastYear = PeriodUtils.getLastYear(cubeCatalog, periodSupplier.getCurrentYear());
                if (lastYear.isPresent() && StringUtils.isNotEmpty(lastYear.get())) {
                    mems.set(yearIDX, lastYear.get());
                    // 查询维度中没有Period时，按场景和期间取上年同期对应的期间
                    if (!queryInfo.getDimensions().contains(PresetConstant.PERIOD_DIM)
                            && MapUtils.isNotEmpty(samePeriodLastYearMap)
                            && StringUtils.isNotEmpty(scenario)) {
                        keyBuilder.setLength(0);
                        keyBuilder.append(scenario).append("|").append(period);
                        String key = keyBuilder.toString();
                        String exchangePeriod = samePeriodLastYearMap.get(key);
                        if (StringUtils.isNotEmpty(exchangePeriod) && !StringUtils.equals(period, exchangePeriod)) {
                            mems.set(peiodIDX, exchangePeriod);
                        }
                    }
                }
            }
        }
        return true;
    }
}
