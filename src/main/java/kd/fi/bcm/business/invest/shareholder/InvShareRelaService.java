/*
 * Static helpers over investment relation records: the model and share-case filter, record
 * loading, and the checks run on holdings over time.
 * groupCollectBeforeCheckControlAndSumShareScale replays each investee's records date by date. At
 * each date it hands a snapshot of the latest record per shareholder to a check. A check can pass
 * that snapshot to buildControlSumAndShareScaleSumThenCheck to count controlling shareholders and
 * total the holdings. It can also pass it to getCheckingDate to name the date being checked.
 */
package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Investment relations (bcm_invsharerela): each record holds the shareholder's holding after the
 * change (sharescale) on the invest date, and whether it gives control.
 */
public class InvShareRelaService {

    private static final String ENTITY = "bcm_invsharerela";

    private InvShareRelaService() {
    }

    /**
     * Relations are kept apart by model and share case.
     */
    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        return new QFBuilder("model", "=", modelId).add("sharecase", "=", shareCaseId);
    }

    public static DynamicObject[] loadInvShareRela(String selectProperties, QFBuilder qfBuilder) {
        return BusinessDataServiceHelper.load(ENTITY, selectProperties, qfBuilder.toArray());
    }

    /**
     * References may be loaded objects or raw values; keying by primary key keeps one investee's
     * records together in either form.
     */
    private static Object refKey(DynamicObject dy, String prop) {
        Object value = dy.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    public static String getShareholderNumber(DynamicObject relation) {
        // Uses the loaded reference's number when present, otherwise the dotted property of a flat
        // record.
        Object value = relation.get("shareholder");
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return relation.getString("shareholder.number");
    }

    /**
     * For each investee and each invest date of its relations (ascending), hands the latest
     * record of every shareholder up to that date to the check, with the reader of a record's
     * holding.
     */
    public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> relations,
            BiConsumer<Map<String, DynamicObject>, Function<DynamicObject, BigDecimal>> check) {
        // LinkedHashMap keeps investees in the order their first record appears.
        Map<Object, List<DynamicObject>> byInvestee = new LinkedHashMap<>();
        for (DynamicObject r : relations) {
            byInvestee.computeIfAbsent(refKey(r, "investeecompany"), k -> new ArrayList<>()).add(r);
        }
        // A missing holding counts as zero in the sums.
        Function<DynamicObject, BigDecimal> scaleReader = r -> {
            BigDecimal scale = r.getBigDecimal("sharescale");
            return scale == null ? BigDecimal.ZERO : scale;
        };
        for (List<DynamicObject> group : byInvestee.values()) {
            TreeSet<Date> dates = new TreeSet<>();
            group.forEach(r -> {
                // Records without an invest date add no checkpoint and are skipped below, so an
                // investee with no dated record is never checked.
                if (r.getDate("investdate") != null) {
                    dates.add(r.getDate("investdate"));
                }
            });
            for (Date date : dates) {
                // Records X 0.3 on day 1, Y 0.5 on day 2 and X 0.4 on day 3 give three checks: {X
                // 0.3}, then {X 0.3, Y 0.5}, then {X 0.4, Y 0.5}.
                Map<String, DynamicObject> latest = new LinkedHashMap<>();
                for (DynamicObject r : group) {
                    Date d = r.getDate("investdate");
                    if (d == null || d.after(date)) {
                        continue;
                    }
                    String holder = getShareholderNumber(r);
                    DynamicObject old = latest.get(holder);
                    // On equal dates the record later in the list replaces the earlier one, since
                    // the test is not-after.
                    if (old == null || !old.getDate("investdate").after(d)) {
                        latest.put(holder, r);
                    }
                }
                check.accept(latest, scaleReader);
            }
        }
    }

    /**
     * Counts the controlling shareholders and sums the holdings, then runs both checks.
     */
    public static void buildControlSumAndShareScaleSumThenCheck(Map<String, DynamicObject> shareholderConfigMap,
            Function<DynamicObject, BigDecimal> scaleReader, IntConsumer controlCheck,
            Consumer<BigDecimal> shareScaleCheck) {
        int controlSum = 0;
        BigDecimal scaleSum = BigDecimal.ZERO;
        for (DynamicObject r : shareholderConfigMap.values()) {
            Object control = r.get("iscontrol");
            // iscontrol may be stored as the string 1 or as a boolean true; either form counts as
            // control.
            if ("1".equals(String.valueOf(control)) || Boolean.TRUE.equals(control)) {
                controlSum++;
            }
            scaleSum = scaleSum.add(scaleReader.apply(r));
        }
        // Both callbacks run exactly once per call; an empty map gives a count of 0 and a sum of
        // zero.
        controlCheck.accept(controlSum);
        shareScaleCheck.accept(scaleSum);
    }

    /**
     * The date the holdings are checked at: the latest invest date among them.
     */
    public static String getCheckingDate(Map<String, DynamicObject> shareholderConfigMap) {
        Date max = null;
        for (DynamicObject r : shareholderConfigMap.values()) {
            Date d = r.getDate("investdate");
            if (d != null && (max == null || d.after(max))) {
                max = d;
            }
        }
        // A map with no dated record gives an empty string; otherwise the latest date is formatted
        // as yyyy-MM-dd.
        return max == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(max);
    }
}
