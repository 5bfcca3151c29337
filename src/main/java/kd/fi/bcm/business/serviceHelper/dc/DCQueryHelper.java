/*
 * Rewrites an OLAP select command so that its entity, process and currency filters point at
 * translated organisation and currency members, and optionally widens period and fiscal-year
 * filters to concrete members for LastPeriod and LastYear. It then runs the query and returns
 * cells keyed by dimension members joined with "|". Each packing path first copies the caller's
 * command in copyInfo and then runs packComInfo. packComInfo applies one period step, then
 * packInRCInfo when any of the three translated dimensions is a row or column dimension, or
 * packNotInRCInfo otherwise. Process filters then pass through toNEProcess before the query goes
 * to OlapServiceHelper. The two static lists are filled once in the static block, and the methods
 * below only read them.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@SdkDeprecated
public class DCQueryHelper {

    public final static String ENTITY = DimTypesEnum.ENTITY.getNumber();
    public final static String PROCESS = DimTypesEnum.PROCESS.getNumber();
    public final static String CURRENCY = DimTypesEnum.CURRENCY.getNumber();
    /**
     * Dimensions whose members get translated: entity, process and currency, in that order.
     * getRCIndex relies on this order for dimensions missing from the row/column list.
     */
    public final static List<String> dcdims = new ArrayList<>();
    /**
     * Period and fiscal-year dimensions. Both relative-period packing steps add them to the
     * row/column dimensions, so results come back split by concrete year and period.
     */
    public final static List<String> VARDIMS = new ArrayList<>();

    static {
        dcdims.add(ENTITY);
        dcdims.add(PROCESS);
        dcdims.add(CURRENCY);
        VARDIMS.add(PresetConstant.PERIOD_DIM);
        VARDIMS.add(PresetConstant.FY_DIM);
    }
    /**
     * Maps EIRpt to IRpt and ERAdj to RAdj. Any other value, null included, is returned unchanged,
     * so it can be applied to every value of a process filter.
     */
    public static String toNEProcess(String number) {
        if ("EIRpt".equals(number)) {
            return "IRpt";
        } else if ("ERAdj".equals(number)) {
            return "RAdj";
        } else {
            return number;
        }
    }
    /**
     * True only when some fiscal-year filter lists the literal LastYear; row/column dimensions are
     * not checked.
     */
    public static boolean hasLastYear(SelectCommandInfo queryInfo) {
        return queryInfo.getFilter().stream().anyMatch(f -> PresetConstant.FY_DIM.equals(f.getName())
                && f.getValues().stream().anyMatch(e -> "LastYear".equals(e)));
    }

    /**
     * Builds a lookup from "scenario|current period" to the exchange period configured for the
     * model found by modelNum. It yields an empty map unless four things hold: fiscal year is a
     * row/column dimension, period is not, a fiscal-year filter holds LastYear, and the period
     * filters together name exactly one member other than CurrentPeriod or LastPeriod. Example:
     * dims [FY] with filters FY=[LastYear] and Period=[P3] passes, while Period=[P3,P4] or dims
     * [FY, Period] gives an empty map.
     */
    public static Map<String, String> getExchangePeriodForLastYear(SelectCommandInfo queryInfo, String modelNum) {
        Map<String, String> result = new HashMap<>(16);
        if (queryInfo.getDimensions().contains(PresetConstant.PERIOD_DIM)
                || !queryInfo.getDimensions().contains(PresetConstant.FY_DIM)) {
            return result;
        }
        Set<String> periodNums = new HashSet<>(16);
        AtomicBoolean flag = new AtomicBoolean(false);
        queryInfo.getFilter().forEach(e -> {
            if (PresetConstant.PERIOD_DIM.equals(e.getName())) {
                periodNums.addAll(e.getValues());
            } else if (PresetConstant.FY_DIM.equals(e.getName()) && e.getValues().contains("LastYear")) {
                flag.set(true);
            }
        });
        // periodNums is a set, so the same period listed in two filters counts once.
        if (!flag.get() || periodNums.size() != 1 || periodNums.contains("CurrentPeriod") || periodNums.contains("LastPeriod")) {
            return result;
        }
        List<SamePeriodLastYearVo> vos = ConfigServiceHelper.getCM056Config(MemberReader.findModelIdByNum(modelNum));
        if (CollectionUtils.isNotEmpty(vos)) {
            vos.forEach(s -> {
                // A later config entry with the same scenario and period overwrites an earlier
                // one.
                result.put(String.join("|", s.getSceario(), s.getCurrentPeriod()), s.getExchangePeriod());
            });
        }
        return result;
    }
    /**
     * Same test as hasLastYear, but for the literal LastPeriod in a period filter.
     */
    public static boolean hasLastPeriod(SelectCommandInfo queryInfo) {
        return queryInfo.getFilter().stream().anyMatch(f -> PresetConstant.PERIOD_DIM.equals(f.getName())
                && f.getValues().stream().anyMatch(e -> "LastPeriod".equals(e)));
    }
    /**
     * Overload that passes unCheckYPVar as false.
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                                IRelaMembSupplier<String, String> periodSupplier) {
        return queryData(queryInfo, cubeCatalog, mainOrgId, periodSupplier, false);
    }


    /**
     * Throws before querying when checkCanTrans fails. Returns an empty map when packing yields
     * null, which happens when a row/column translation case lacks an entity, process or currency
     * filter.
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                                IRelaMembSupplier<String, String> periodSupplier, boolean unCheckYPVar) {
        if (!checkCanTrans(queryInfo)) {
            throw new KDBizException(ResManager.loadKDString("请检查行列维设置，当前场景查询兼容错误。",
                    "DCQueryHelper_1", "fi-bcm-business"));
        }
        SelectCommandInfo newInfo = packComInfo(queryInfo, cubeCatalog, mainOrgId, periodSupplier);
        if (newInfo == null) {
            return new HashMap<>();
        }
        // Process members are normalised after packing, so ERAdj, which packing leaves alone, is
        // mapped here as well.
        for (DimensionFilterItem fil : newInfo.getFilter()) {
            if (fil.getName().equals(DimTypesEnum.PROCESS.getNumber())) {
                fil.getValues().replaceAll(DCQueryHelper::toNEProcess);
            }
        }
        MDResultSet rs = OlapServiceHelper.queryMDResultSet(newInfo, cubeCatalog);
        // Keys follow newInfo's dimensions, which may include period, fiscal year and the three
        // translated dimensions added during packing, so a key can have more parts than the
        // caller's dimension list.
        Map<String, Object> pakresults = rs == null ? new HashMap<>(16) : rs.asMap("|", newInfo.getDimensions());
        // Wrapping happens only when packing may have changed the members or the shape of the
        // result. The wrapper receives the caller's original command, not newInfo.
        if (isECPInRC(queryInfo) || unCheckYPVar || hasLastPeriod(queryInfo) || hasLastYear(queryInfo)) {
            DCResultsMap map = new DCResultsMap(queryInfo, cubeCatalog, periodSupplier, unCheckYPVar);
            map.putAll(pakresults);
            return map;
        }
        return pakresults;
    }

    /**
     * Same packing as queryData, but it is driven by an SQLBuilder and returns the raw result set;
     * checkCanTrans is not applied here.
     */
    public static MDResultSet queryMDResultSet(SQLBuilder sql, String cubeCatalog, long mainOrgId,
                                               IRelaMembSupplier<String, String> periodSupplier) {

        final SelectCommandInfo queryInfo = checkAndPackComInfo(sql, cubeCatalog, mainOrgId, periodSupplier);
        SQLBuilder newSql = transComandInfo2SQLBuilder(queryInfo, cubeCatalog);
        // transComandInfo2SQLBuilder does not carry lazy filters, so the caller's lazy filters are
        // copied over by hand; without this step they would be dropped from the query.
        for (Map.Entry<String, Set<ISqlLazyFilter>> entry : sql.getLazyFilter().entrySet()) {
            for (ISqlLazyFilter lazyFilter : entry.getValue()) {
                newSql.addLazyFilter(entry.getKey(), lazyFilter);
            }

        }
        return OlapServiceHelper.queryData(newSql);
    }

    /**
     * When packing yields null, the unpacked command is returned, so the result may still hold
     * untranslated members.
     */
    public static SelectCommandInfo checkAndPackComInfo(SQLBuilder sql, String cubeCatalog, long mainOrgId,
                                                        IRelaMembSupplier<String, String> periodSupplier) {
        SelectCommandInfo queryInfo = OlapServiceHelper.getSelectCommandInfo(sql);
        SelectCommandInfo newInfo = packComInfo(queryInfo, cubeCatalog, mainOrgId, periodSupplier);

        if (newInfo == null) {
            return queryInfo;
        }

        for (DimensionFilterItem fil : newInfo.getFilter()) {
            if (fil.getName().equals(DimTypesEnum.PROCESS.getNumber())) {
                fil.getValues().replaceAll(DCQueryHelper::toNEProcess);
            }
        }
        return newInfo;
    }

    /**
     * Builds a fresh SQLBuilder from a command's dimensions, filters, measures, top and the two
     * dynamic-data flags. A null filter list simply adds no filters, and lazy filters are not set
     * here.
     */
    public static SQLBuilder transComandInfo2SQLBuilder(SelectCommandInfo queryInfo, String cubeCatalog) {
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(queryInfo.getDimensions().toArray(new String[0]));
        if (queryInfo.getFilter() != null) {
            queryInfo.getFilter().forEach(f ->
                    sql.addFilter(f.getName(), f.getValues().toArray(new String[0])));
        }
        sql.addMeasures(queryInfo.getMeasures().toArray(new String[0]));

        sql.setTop(queryInfo.getTop());
        sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());
        sql.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());

        return sql;
    }

    /**
     * Turns a result set already fetched into a wrapped map. The command is packed again only to
     * get the dimension order used for keys, so the keys line up only if rs came from the packed
     * form of the same command. Unlike queryData, the result here is always wrapped, with
     * unCheckYPVar false.
     */
    public static Map<String, Object>  transMDRs2Data(SelectCommandInfo queryInfo, MDResultSet rs, String cubeCatalog, long mainOrgId,
                                                      IRelaMembSupplier<String, String> periodSupplier) {

        SelectCommandInfo newInfo = checkAndPackComInfo(transComandInfo2SQLBuilder(queryInfo, cubeCatalog), cubeCatalog, mainOrgId, periodSupplier);
        Map<String, Object> pakresults = rs == null ? new HashMap<>(16) : rs.asMap("|", newInfo.getDimensions());
        DCResultsMap map = new DCResultsMap(queryInfo, cubeCatalog, periodSupplier, false);
        map.putAll(pakresults);
        return map;
    }

    /**
     * Maps each translated dimension to its column index. That is its position in the dimension
     * list when present; otherwise it gets the next slot past the end, in dcdims order. Example:
     * dims [Account, Entity] gives Entity 1, Process 2, Currency 3.
     */
    private static Map<String, Integer> getRCIndex(SelectCommandInfo queryInfo) {
        Map<String, Integer> changeIndex = new HashMap<>();
        int offset = 0;
        for (String ebc : dcdims) {
            int index = queryInfo.getDimensions().indexOf(ebc);
            if (index >= 0) {
                changeIndex.put(ebc, index);
            } else {
                changeIndex.put(ebc, queryInfo.getDimensions().size() + offset++);
            }
        }
        return changeIndex;
    }

    /**
     * The result decides between packInRCInfo and packNotInRCInfo, and whether queryData wraps its
     * result.
     */
    public static boolean isECPInRC(SelectCommandInfo queryInfo) {

        Set<String> set = new HashSet<>(queryInfo.getDimensions());
        set.retainAll(dcdims);
        //dcdims中的维度存在任何一个于行列维则需要进行批量折算

        return set.size() > 0;
    }

    /**
     * Returns a packed copy of the command, or null when packInRCInfo cannot find all three
     * translated filters. fs holds the copy's filter value lists by name; if two filters share a
     * name, the later one wins.
     */
    private static SelectCommandInfo packComInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                                 IRelaMembSupplier<String, String> periodSupplier) {
        SelectCommandInfo qicopy = copyInfo(queryInfo);
        Map<String, List<String>> fs = new HashMap<>();
        qicopy.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
        // Without a period supplier no relative-period step runs. LastPeriod is checked first, so
        // a command holding both LastPeriod and LastYear only gets the LastPeriod step.
        if (periodSupplier != null) {
            if (hasLastPeriod(qicopy)) {
                packLastPeriondInfo(qicopy, fs, periodSupplier);
            } else if (hasLastYear(queryInfo)) {
                packSamePeriodLastYearInfo(qicopy, fs, cubeCatalog);
            }
        }

        if (isECPInRC(qicopy)) {
            qicopy = packInRCInfo(qicopy, cubeCatalog, fs);
        } else {
            packNotInRCInfo(qicopy, cubeCatalog, mainOrgId, fs);
        }

        return qicopy;
    }

    /**
     * Adds configured exchange periods to the period filter of a LastYear query. It needs both
     * fiscal-year and period filters, and otherwise leaves the command untouched.
     */
    private static void packSamePeriodLastYearInfo(SelectCommandInfo queryInfo, Map<String, List<String>> fs, String cubeCatalog) {
        List<String> fys = fs.get(PresetConstant.FY_DIM);
        List<String> periods = fs.get(PresetConstant.PERIOD_DIM);
        List<String> scenes = fs.get(PresetConstant.SCENE_DIM);

        if (fys == null || periods == null) {
            return;
        }

        // The exchange map is read before period and fiscal year are added as dimensions, because
        // getExchangePeriodForLastYear returns empty once period is a row/column dimension. The
        // catalog name serves as the model number.
        Map<String, String> map = getExchangePeriodForLastYear(queryInfo, cubeCatalog);
        VARDIMS.forEach(dim -> {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        });
        if (MapUtils.isNotEmpty(map)) {
            Set<String> samePeriods = new HashSet<>(16);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String[] split = entry.getKey().split("\\|");
                // An entry counts only when its scenario is in the scenario filter and its period
                // is in the period filter, so with no scenario filter nothing is added. Example:
                // scenario [S1], period [P3] and an entry S1|P3 to P2 make the period filter {P3,
                // P2}.
                if (StringUtils.isNotEmpty(entry.getValue()) && scenes != null && scenes.contains(split[0])
                        && periods.contains(split[1])) {
                    samePeriods.add(entry.getValue());
                }
            }
            if (CollectionUtils.isNotEmpty(samePeriods)) {
                queryInfo.getFilter().forEach(f -> {
                    if (PresetConstant.PERIOD_DIM.equals(f.getName())) {
                        samePeriods.addAll(f.getValues());
                        f.getValues().clear();
                        f.getValues().addAll(samePeriods);
                    }
                });
            }

        }
    }

    /**
     * Resolves LastPeriod against each explicit year in the fiscal-year filter, using the
     * supplier's model, scenario and current period. It widens both filters with each resolved
     * year and period while keeping the original members, LastPeriod included. It does nothing
     * unless both filters exist.
     */
    private static void packLastPeriondInfo(SelectCommandInfo queryInfo, Map<String, List<String>> fs, IRelaMembSupplier<String, String> periodSupplier) {
        List<String> fys = fs.get(PresetConstant.FY_DIM);
        List<String> periods = fs.get(PresetConstant.PERIOD_DIM);


        if (fys == null || periods == null) {
            return;
        }

        VARDIMS.forEach(dim -> {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        });
        // fys and periods come from the filters' own value lists, so they are copied into sets
        // before those lists are cleared below.
        Set<String> newFys = new HashSet<>(fys);
        Set<String> newPeriods = new HashSet<>(periods);
        periods.forEach(e -> {
            if ("LastPeriod".equals(e)) {
                fys.forEach(year -> {
                    // Relative year members are skipped; only explicit years go to the resolver.
                    if (!Arrays.asList("LastYear", "CurrentYear", "AllYear", "Year").contains(year)) {
                        Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(),
                                periodSupplier.getCurrentScenario(), periodSupplier.getCurrentPeriod(), year, e);
                        // A result that is empty or still LastPeriod is ignored. The year is added
                        // only when non-empty, so a period can be added without a year.
                        if (StringUtils.isNotEmpty(yearAndPeriod.p2)&&!"LastPeriod".equals(yearAndPeriod.p2)) {
                            newPeriods.add(yearAndPeriod.p2);
                            if (StringUtils.isNotEmpty(yearAndPeriod.p1)) {
                                newFys.add(yearAndPeriod.p1);
                            }
                        }

                    }
                });
            }
        });
        queryInfo.getFilter().forEach(f -> {
            if (PresetConstant.FY_DIM.equals(f.getName())) {
                f.getValues().clear();
                f.getValues().addAll(newFys);
            } else if (PresetConstant.PERIOD_DIM.equals(f.getName())) {
                f.getValues().clear();
                f.getValues().addAll(newPeriods);
            }
        });


    }

    /**
     * Builds new measure and dimension lists and rebuilds each filter from an array of its values,
     * so later edits to filters and dimensions do not reach the caller's command. Top and both
     * dynamic flags carry over.
     */
    private static SelectCommandInfo copyInfo(SelectCommandInfo queryInfo) {
        SelectCommandInfo qicopy = new SelectCommandInfo();
        qicopy.setMeasures(new ArrayList<>(queryInfo.getMeasures()));
        qicopy.setTop(queryInfo.getTop());
        qicopy.setDimensions(new ArrayList<>(queryInfo.getDimensions()));
        queryInfo.getFilter().forEach(f ->
                qicopy.addFilter(f.getName(), f.getValues().toArray(new String[0])));

        qicopy.setExcludeDynamicCalcResult(queryInfo.getExcludeDynamicCalcResult());
        qicopy.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());

        return qicopy;
    }

    /**
     * Translates every currency × entity × process combination and adds the resulting entities and
     * currencies next to the originals, so a single query fetches both. Returns null when any of
     * the three filters is missing.
     */
    private static SelectCommandInfo packInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, Map<String, List<String>> fs) {
        List<String> orgs = fs.get(ENTITY);
        List<String> bps = fs.get(PROCESS);
        List<String> curs = fs.get(CURRENCY);

        if (orgs == null || bps == null || curs == null) {
            return null;
        }

        Set<String> neworgs = new HashSet<>(orgs);
        Set<String> newcurs = new HashSet<>(curs);

        for (String cur : curs) {
            for (String org : orgs) {
                for (String bp : bps) {
                    // The lookup depends only on org. An id of -1 marks an entity number not found
                    // in the catalog, and that combination is skipped.
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(cubeCatalog, ENTITY, org);
                    if (numberTreeNode.getId() == -1L) {
                        continue;
                    }
                    Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, numberTreeNode.getId(), bp, cur, 0L, 0L);
                    neworgs.add(p.p1);
                    // A null translated currency adds nothing, while the translated entity is
                    // always added.
                    if (p.p2 != null) {
                        newcurs.add(p.p2);
                    }
                }
            }
        }
        queryInfo.getFilter().forEach(f -> {
            if (f.getName().equals(CURRENCY)) {
                f.getValues().clear();
                f.getValues().addAll(newcurs);
            } else if (f.getName().equals(ENTITY)) {
                f.getValues().clear();
                f.getValues().addAll(neworgs);
            } else if (f.getName().equals(PROCESS)) {
                // Only one EIRpt is replaced here; other process members are handled later by
                // toNEProcess.
                if(f.getValues().contains("EIRpt")){
                    f.getValues().remove("EIRpt");
                    f.getValues().add("IRpt");
                }
            }
        });

        // Missing translated dimensions become row/column dimensions, so each cell keeps its
        // entity, process and currency in its key.
        for (String dim : dcdims) {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        }
        return queryInfo;
    }

    /**
     * Translates mainOrgId with the first process and currency values, ignoring the entity
     * filter's own values. It then narrows the entity filter to the translated entity, and narrows
     * the currency filter only when a non-empty currency comes back. Process and currency filters
     * must exist; on the queryData path checkCanTrans has already limited them to one value each.
     */
    private static void packNotInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId, Map<String, List<String>> fs) {
        String bp = fs.get(PROCESS).get(0);
        String cur = fs.get(CURRENCY).get(0);
        Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, mainOrgId, bp, cur, 0L, 0L);
        queryInfo.getFilter().forEach(f -> {
            if (f.getName().equals(CURRENCY) && StringUtils.isNotEmpty(p.p2)) {
                f.getValues().clear();
                f.getValues().add(p.p2);
            } else if (f.getName().equals(ENTITY)) {
                f.getValues().clear();
                f.getValues().add(p.p1);
            } else if (f.getName().equals(PROCESS)) {
                if(f.getValues().contains("EIRpt")){
                    f.getValues().remove("EIRpt");
                    f.getValues().add("IRpt");
                }
            }
        });

    }

    /**
     * True when every filter on a dimension outside the row/column list has exactly one value.
     * Example: dims [Account] with filter Entity=[E1, E2] fails, but the same filter passes when
     * Entity is a row/column dimension.
     */
    private static boolean checkCanTrans(SelectCommandInfo queryInfo) {
        return !queryInfo.getFilter().stream().anyMatch(f ->
                !queryInfo.getDimensions().contains(f.getName()) && f.getValues().size() != 1);

    }

    /**
     * 页面维和视图维未同时包含组织、过程、币种三个维度时返回 true
     */
    public static boolean isECPInRC(SpreadManager sm) {
        // Members are collected into a list, so a dimension present in both the page and view
        // domains counts twice toward the three.
        List<String> pageAndViewDim = new ArrayList<>();
        sm.getFilter().getPageDomain().getDimensions().forEach(p -> pageAndViewDim.add(p.getNumber()));
        sm.getFilter().getViewPointDomain().getDimensions().forEach(v -> pageAndViewDim.add(v.getNumber()));
        pageAndViewDim.retainAll(dcdims);
        return pageAndViewDim.size() != 3;
    }
}
