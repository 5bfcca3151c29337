/*
 * Looks up exchange rate rows and maps rate accounts to columns of the rate table. The batch
 * methods build one shared filter on model, rate scheme, year, period, source and target numbers.
 * They then add either a scenario list or scenario 0, and key the returned rows by joined member
 * numbers. The column list comes from entity metadata, so rate fields added to the table are
 * queried without changes here.
 */
package kd.fi.bcm.business.exchangeRate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 汇率表（bcm_exchagerate）：汇率方案（体系中带 isexchangerate 标记的组织）下按场景、年、期间、源币、目标币保存的各汇率。
 * 场景为 0 的行为各场景共享的汇率。
 */
public class ExchageRateServiceHelper {

    private static final String RATE_ENTITY = "bcm_exchagerate";

    /** rate account number (lower case) -> rate field of the preset rates */
    private static final Map<String, String> PRESET_RATE_FIELDS = new HashMap<>(8);

    static {
        PRESET_RATE_FIELDS.put("closingrate", "periodend");
        PRESET_RATE_FIELDS.put("averagerate", "average");
        PRESET_RATE_FIELDS.put("userdefinedrate", "userdefine");
        PRESET_RATE_FIELDS.put("boyrate", "beginyear");
        PRESET_RATE_FIELDS.put("boyaveragerate", "boyaveragerate");
        PRESET_RATE_FIELDS.put("boyuserdefinedrate", "boyuserdefinedrate");
    }

    private ExchageRateServiceHelper() {
    }

    /**
     * Keeps the exchange rate schemes, which are kept as organisations, out of a member query on the
     * entity tree.
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String entityName) {
        if ("bcm_entitymembertree".equals(entityName)) {
            // Only the entity tree gets the extra condition, and any other entity name leaves the
            // filter unchanged. The filter passed in is changed in place.
            filter.and(new QFilter("isexchangerate", "=", Boolean.FALSE));
        }
    }

    /**
     * The rate table field of a rate account: a preset rate has its own field, any other
     * (user-defined) rate account is kept under its number in lower case.
     */
    public static String getRateAccountField(String rateNumber) {
        if (rateNumber == null) {
            return null;
        }
        // Locale.ENGLISH keeps the lower-casing independent of the default locale. For example,
        // "ClosingRate" becomes "closingrate" and maps to periodend, while "MyRate" maps to
        // "myrate".
        String key = rateNumber.toLowerCase(Locale.ENGLISH);
        return PRESET_RATE_FIELDS.getOrDefault(key, key);
    }

    /**
     * The numbers, in lower case, of the model's user-defined rate accounts beyond the preset ones:
     * the accounts below ExchangeRate that the rate table keeps a field for.
     */
    public static Set<String> getUserdefinedrateAccountIgnoreCase(Long modelId) {
        Set<String> rates = new HashSet<>(8);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode rateRoot = MemberReader.findMemberByNumber(modelNum, "Account", "ExchangeRate");
        // A model without the ExchangeRate account gives an empty set.
        if (rateRoot == IDNumberTreeNode.NotFoundTreeNode) {
            return rates;
        }
        Set<String> fields = EntityMetadataCache.getDataEntityType(RATE_ENTITY).getAllFields().keySet();
        // An account from getAllChildren(2) counts only when it is not a preset rate and the rate
        // table has a field with the same lower-case name. Accounts without a matching column are
        // skipped.
        for (IDNumberTreeNode account : rateRoot.getAllChildren(2)) {
            String number = account.getNumber().toLowerCase(Locale.ENGLISH);
            if (!PRESET_RATE_FIELDS.containsKey(number) && fields.contains(number)) {
                rates.add(number);
            }
        }
        return rates;
    }

    /**
     * Rate rows of the scenarios, keyed "rate scheme|scenario|year|period|source|target" by member
     * numbers.
     */
    public static Map<String, DynamicObject> batchQueryExchangeRate(Long modelId, Set<String> rateOrgs, Set<String> scenes,
            Set<String> years, Set<String> periods, Set<String> sources, Set<String> targets) {
        Map<String, DynamicObject> rates = new HashMap<>(16);
        // A null or empty set means no row can match, so no query is made.
        if (isAnyEmpty(rateOrgs, scenes, years, periods, sources, targets)) {
            return rates;
        }
        QFBuilder qfb = baseFilter(modelId, rateOrgs, years, periods, sources, targets);
        qfb.add("scene.number", "in", scenes);
        for (DynamicObject row : query(qfb)) {
            // Example key: S1|A|Y1|P1|CNY|USD. Two rows with the same key keep the last one read.
            rates.put(String.join("|", row.getString("entity.number"), row.getString("scene.number"),
                    row.getString("fy.number"), row.getString("period.number"), row.getString("source.number"),
                    row.getString("target.number")), row);
        }
        return rates;
    }

    /**
     * The rate rows shared by all scenarios (scenario 0), keyed "rate scheme|year|period|source|target"
     * by member numbers.
     */
    public static Map<String, DynamicObject> batchQueryExchangeRateForShareScene(Long modelId, Set<String> rateOrgs,
            Set<String> years, Set<String> periods, Set<String> sources, Set<String> targets) {
        Map<String, DynamicObject> rates = new HashMap<>(16);
        if (isAnyEmpty(rateOrgs, years, periods, sources, targets)) {
            return rates;
        }
        QFBuilder qfb = baseFilter(modelId, rateOrgs, years, periods, sources, targets);
        // Filtered by scenario id 0 rather than by number, which is why the key leaves the
        // scenario out.
        qfb.add("scene", "=", 0L);
        for (DynamicObject row : query(qfb)) {
            rates.put(String.join("|", row.getString("entity.number"), row.getString("fy.number"),
                    row.getString("period.number"), row.getString("source.number"), row.getString("target.number")), row);
        }
        return rates;
    }

    private static QFBuilder baseFilter(Long modelId, Set<String> rateOrgs, Set<String> years, Set<String> periods,
            Set<String> sources, Set<String> targets) {
        QFBuilder qfb = new QFBuilder();
        // The model is matched by id. Every other condition is an in list of member numbers.
        qfb.add("model", "=", modelId);
        qfb.add("entity.number", "in", rateOrgs);
        qfb.add("fy.number", "in", years);
        qfb.add("period.number", "in", periods);
        qfb.add("source.number", "in", sources);
        qfb.add("target.number", "in", targets);
        return qfb;
    }

    private static Collection<DynamicObject> query(QFBuilder qfb) {
        // Selects every table field from metadata, followed by the id and the number fields that
        // the batch methods join into keys.
        String fields = String.join(",", EntityMetadataCache.getDataEntityType(RATE_ENTITY).getAllFields().keySet())
                + ",id,entity.number,scene.number,fy.number,period.number,source.number,target.number";
        return QueryServiceHelper.query(RATE_ENTITY, fields, qfb.toArray());
    }

    /**
     * Checked by both batch methods before any query is built.
     */
    private static boolean isAnyEmpty(Set<?>... sets) {
        for (Set<?> set : sets) {
            if (set == null || set.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
