/*
 * Static helpers for converting adjustments. The query helpers read model-level configuration
 * (multi-currency schemes, conversion and rate-difference schemes, user-defined formulas); the two
 * scheme queries return nothing when their entity is absent. The rest number entry rows: resetSeq
 * gives each adjustment's rows a zero-padded dseq and a fresh showseq. setAdjustDataShowSeq then
 * reorders showseq by dseq or group number using a numeric-aware key. The batch variants apply
 * these per adjustment after grouping rows by their adjust reference.
 */
package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Helpers of adjustment conversion: the rate of an account, the currencies of a multi-currency
 * adjustment, the conversion and rate-difference schemes, user-defined rate formulas, and the
 * numbering of entry rows (dseq, the row number inside an adjustment, and showseq, the shown order).
 */
public class AdjustConvertUtil {

    /** Schemes that fix the currencies of multi-currency adjustments. */
    public static final String ADJ_CVT_CURRENCY_SCHEME = "bcm_adjcvtcurrencyscheme";
    /** Conversion schemes (type 0) and rate-difference schemes (type 1). */
    public static final String RATE_CVT_SET_SCHEME = "bcm_ratecvtsetscheme";
    /**
     * Entity of user-defined conversion formulas, read by getUserDefindedList.
     */
    public static final String USER_DEFINED_CVT_FORMULA = "bcm_userdefcvtformula";

    private AdjustConvertUtil() {
    }

    /** True for generated difference rows (currency or rate difference). */
    public static Predicate<Integer> getDiffTest() {
        // A null row type is never a difference row.
        return rowType -> rowType != null && (rowType == AdjustEntryRowTypeEnum.CURR_DIFF.getValue()
                || rowType == AdjustEntryRowTypeEnum.RATE_DIFF.getValue());
    }

    /** True for an amount that needs a difference row: present and not zero. */
    public static Predicate<BigDecimal> getDiffCreateTest() {
        return amount -> !isBigDecimalEmpty(amount);
    }

    public static boolean isBigDecimalEmpty(BigDecimal value) {
        // compareTo, not equals, so 0.00 is treated as zero just like 0.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /**
     * The rate account number of an account's entry rate (an {@link ExchangeEnum} code): closing,
     * average or user-defined rate; null when the account is not converted with a stored rate.
     */
    public static String getRateNumberByEnumValue(String entryRate) {
        ExchangeEnum exchange = ExchangeEnum.getExchangeEnumByIndex(entryRate);
        // An unknown code gives null, the same as a rate type without a rate account.
        if (exchange == null) {
            return null;
        }
        switch (exchange) {
            case TERMINAL:
                return "ClosingRate";
            case AVERAGE:
                return "AverageRate";
            case UserdefinedRate:
                return "UserdefinedRate";
            default:
                return null;
        }
    }

    /**
     * The currency ids an adjustment of the org and business type is kept in besides its own
     * currency: those of the first multi-currency scheme that the org and business type hit.
     */
    public static Set<Long> getMultipleCurrency(Long modelId, Long orgId, String businessType) {
        Set<Long> currencies = new HashSet<>(8);
        // A null org, or an environment without the scheme entity, gives an empty set without
        // querying.
        if (orgId == null || !EntityMetadataCache.exists(ADJ_CVT_CURRENCY_SCHEME)) {
            return currencies;
        }
        // All fields of the entity are loaded, filtered only by model.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ADJ_CVT_CURRENCY_SCHEME,
                String.join(",", EntityMetadataCache.getDataEntityType(ADJ_CVT_CURRENCY_SCHEME).getAllFields().keySet()),
                new QFBuilder("model", "=", modelId).toArray());
        for (DynamicObject dy : schemes) {
            AdjustCvtCurrencyScheme scheme = new AdjustCvtCurrencyScheme(dy);
            // Schemes are checked in load order and the first hit ends the search, so later
            // matching schemes add no currencies.
            if (scheme.ishit(orgId, businessType)) {
                currencies.addAll(scheme.getCurIds());
                break;
            }
        }
        return currencies;
    }

    /** The conversion (0) or rate-difference (1) schemes of a model, in their sequence. */
    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(Long modelId, int schemeType) {
        List<RateCvtSetScheme> schemes = new ArrayList<>(10);
        if (!EntityMetadataCache.exists(RATE_CVT_SET_SCHEME)) {
            return schemes;
        }
        // The scheme type is compared as text, and the rows come back sorted by dseq.
        DynamicObject[] dys = BusinessDataServiceHelper.load(RATE_CVT_SET_SCHEME,
                String.join(",", EntityMetadataCache.getDataEntityType(RATE_CVT_SET_SCHEME).getAllFields().keySet()),
                new QFBuilder("model", "=", modelId).add("schemetype", "=", String.valueOf(schemeType)).toArray(), "dseq");
        // Each row is wrapped in a RateCvtSetScheme, keeping the dseq order.
        for (DynamicObject dy : dys) {
            schemes.add(new RateCvtSetScheme(dy));
        }
        return schemes;
    }

    /**
     * The enabled user-defined conversion formulas of a model that apply in the scenario (or to
     * all scenarios) and are effective in the year and period.
     */
    public static List<DynamicObject> getUserDefindedList(Long modelId, Long yearId, Long sceneId, Long periodId) {
        // Only formulas with status 1 are loaded; each is then filtered in memory by scenario and
        // effective range.
        DynamicObject[] formulas = BusinessDataServiceHelper.load(USER_DEFINED_CVT_FORMULA,
                String.join(",", EntityMetadataCache.getDataEntityType(USER_DEFINED_CVT_FORMULA).getAllFields().keySet()),
                new QFBuilder("model", "=", modelId).add("status", "=", "1").toArray());
        // The model's year ids are passed on for the effective-range check.
        List<Long> yearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        List<DynamicObject> result = new ArrayList<>(formulas.length);
        for (DynamicObject formula : formulas) {
            DynamicObject scenario = formula.getDynamicObject("scenario");
            // A formula without a scenario applies to every scenario; one with another scenario is
            // skipped.
            if (scenario != null && scenario.getLong("id") != sceneId) {
                continue;
            }
            DynamicObjectCollection effectives = formula.getDynamicObjectCollection("effective");
            // ConvertDifferenceHandle decides from the effective rows whether the formula applies
            // in this year and period.
            if (ConvertDifferenceHandle.isApply(yearId, periodId, effectives, yearIds)) {
                result.add(formula);
            }
        }
        return result;
    }

    /**
     * Groups formulas by execution order, in ascending order. With the new grouping formulas of
     * one execution order form one group; otherwise each formula is a group of its own, in the
     * order of execution order and then id.
     */
    public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> formulas, boolean isUseNew) {
        TreeMap<Integer, List<DynamicObject>> groups = new TreeMap<>();
        if (isUseNew) {
            for (DynamicObject formula : formulas) {
                // Within one execution order, formulas keep their input order.
                groups.computeIfAbsent(formula.getInt("executionorder"), k -> new ArrayList<>(10)).add(formula);
            }
        } else {
            // Sorting a copy leaves the caller's list untouched.
            List<DynamicObject> sorted = new ArrayList<>(formulas);
            sorted.sort(Comparator.comparingInt((DynamicObject f) -> f.getInt("executionorder"))
                    .thenComparingLong(f -> f.getLong("id")));
            int index = 0;
            for (DynamicObject formula : sorted) {
                List<DynamicObject> group = new ArrayList<>(1);
                group.add(formula);
                // Keys here are 0..n-1, not the execution orders. Example: formulas with order/id
                // 2/5, 1/9 and 1/3 become {0:[1/3], 1:[1/9], 2:[2/5]}, whereas the new grouping
                // gives {1:[1/9, 1/3], 2:[2/5]}.
                groups.put(index++, group);
            }
        }
        return groups;
    }

    /** Renumbers the rows of one adjustment in their shown order. */
    public static void resetSeq(List<DynamicObject> entries) {
        resetSeq(entries, true);
    }

    /**
     * Renumbers the rows of one adjustment: dseq 1..n, zero-padded to the digits of n, and showseq
     * 1..n. With sortByShowSeq the rows are first put in their current shown order; otherwise the
     * list order is kept.
     */
    public static void resetSeq(List<DynamicObject> entries, boolean sortByShowSeq) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // Sorting a copy keeps the caller's list order, while the rows themselves are changed in
        // place.
        List<DynamicObject> rows = new ArrayList<>(entries);
        if (sortByShowSeq) {
            rows.sort(Comparator.comparingInt(e -> e.getInt("showseq")));
        }
        // The width is the digit count of the row count: 12 rows give "%02d", so dseq runs from
        // "01" to "12"; 9 rows give "%01d", with no padding.
        String format = "%0" + String.valueOf(rows.size()).length() + "d";
        int seq = 0;
        for (DynamicObject row : rows) {
            seq++;
            row.set("dseq", String.format(format, seq));
            row.set("showseq", seq);
        }
    }

    /** Renumbers rows of several adjustments, each adjustment on its own, then sets the shown order. */
    public static void batchResetSeq(List<DynamicObject> entries, boolean sortByShowSeq, AdjustDataSortRuleEnum rule) {
        // Each adjustment's rows are numbered from 1 separately; resetSeq sets showseq, which the
        // sort rule then overwrites.
        groupByAdjust(entries).values().forEach(list -> {
            resetSeq(list, sortByShowSeq);
            setAdjustDataShowSeq(list, rule);
        });
    }

    /**
     * Sets showseq of the rows of one adjustment: by dseq (SEQ_SORT), or by group number and then
     * dseq (GROUPSEQ_SORT), so that the rows of a group are shown together.
     */
    public static void setAdjustDataShowSeq(List<DynamicObject> entries, AdjustDataSortRuleEnum rule) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // dseq is compared through seqKey, so numeric parts order by value rather than as text.
        Comparator<DynamicObject> bySeq = Comparator.comparing(e -> seqKey(e.getString("dseq")));
        // Only GROUPSEQ_SORT groups; any other rule, null included, sorts by dseq alone.
        Comparator<DynamicObject> comparator = rule == AdjustDataSortRuleEnum.GROUPSEQ_SORT
                ? Comparator.comparing((DynamicObject e) -> seqKey(e.getString("groupnum"))).thenComparing(bySeq)
                : bySeq;
        List<DynamicObject> rows = new ArrayList<>(entries);
        // The sort is stable, so rows with equal keys keep their list order.
        rows.sort(comparator);
        int seq = 0;
        for (DynamicObject row : rows) {
            // showseq restarts at 1 on each call.
            row.set("showseq", ++seq);
        }
    }

    /** Sets the shown order of rows that belong to several adjustments, one adjustment at a time. */
    public static void setAdjustDataShowSeqByMoreAdjust(Collection<DynamicObject> entries, AdjustDataSortRuleEnum rule) {
        groupByAdjust(entries).values().forEach(list -> setAdjustDataShowSeq(list, rule));
    }

    private static Map<Object, List<DynamicObject>> groupByAdjust(Collection<DynamicObject> entries) {
        return entries.stream().collect(Collectors.groupingBy(e -> {
            // An adjust reference that is a data object groups by its primary key, and anything
            // else by its text, so a null reference forms a group "null".
            Object adjust = e.get("adjust");
            return adjust instanceof DynamicObject ? ((DynamicObject) adjust).getPkValue() : String.valueOf(adjust);
        }, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * A sort key that orders numbered text by number: "2" before "10", "01-2" before "01-10";
     * blank sorts first.
     */
    private static String seqKey(String seq) {
        if (seq == null) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        // Example: "01-10" gives, for each part, its non-digits, then its digits right-aligned in
        // 20 characters, then "-"; since a space sorts before any digit, "2" keys lower than "10".
        for (String part : seq.split("-")) {
            // Digits and non-digits are pulled apart, so "a1b2" becomes prefix "ab" with number
            // 12.
            String digits = part.replaceAll("\\D", "");
            String prefix = part.replaceAll("\\d", "");
            key.append(prefix).append(String.format("%20s", digits)).append('-');
        }
        return key.toString();
    }
}
