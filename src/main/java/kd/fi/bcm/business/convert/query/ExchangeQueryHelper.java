/*
 * Loads and caches exchange rates, and resolves which rate scheme and auto-convert flag apply to
 * an org. getModeRate builds a ModelRate once per BaseData key within the current thread, and
 * every lookup below goes through it, so clearRateCache must be called before a later read in the
 * same thread can see changed rates. Loaded rows are grouped by their entity column into one
 * RateSchema per rate org, and each row is added with its source and target currency numbers.
 * resolveOrgRate tries a special rate plan, then the base formula, then the preset, in that order.
 */
package kd.fi.bcm.business.convert.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads exchange rates (bcm_exchagerate) for conversion. The rates of one model, scenario, year
 * and period are loaded once per thread into a {@link ModelRate}; rows of scenario 0 are shared by
 * all scenarios. An org converts with the rates of its rate scheme: that of an applying special
 * rate plan, else the one of the base conversion formula, else the preset scheme RatePreset.
 */
public class ExchangeQueryHelper {

    private static final String RATE_ENTITY = "bcm_exchagerate";
    /**
     * The prefix keeps these thread cache entries apart from others keyed by the same ids.
     */
    private static final String CACHE_PREFIX = "ExchangeQueryHelper|";

    private ExchangeQueryHelper() {
    }

    public static ModelRate getModeRate(BaseData baseData) {
        // The loader runs only when the thread cache holds no entry under this key.
        return ThreadCache.get(CACHE_PREFIX + baseData.getKey(), () -> loadModelRate(baseData));
    }

    public static void clearRateCache(BaseData baseData) {
        ThreadCache.remove(CACHE_PREFIX + baseData.getKey());
    }

    private static ModelRate loadModelRate(BaseData baseData) {
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", baseData.getModel().id);
        // Rows of scenario 0 are loaded alongside those of the requested scenario and land in the
        // same schemas.
        qfb.add(new QFilter("scene", "=", baseData.getScenario().id).or(new QFilter("scene", "=", 0L)));
        qfb.add("fy", "=", baseData.getYear().id);
        qfb.add("period", "=", baseData.getPeriod().id);
        // Selects every field of the entity, plus the id and the numbers of the source and target
        // currencies that addRate receives.
        String fields = String.join(",", EntityMetadataCache.getDataEntityType(RATE_ENTITY).getAllFields().keySet())
                + ",id,source.number,target.number";
        DynamicObjectCollection rows = QueryServiceHelper.query(RATE_ENTITY, fields, qfb.toArray());
        Map<Long, RateSchema> schemas = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // The entity column names the rate scheme org; its number is looked up only once per
            // org, when its schema is first created.
            long rateOrgId = row.getLong("entity");
            RateSchema schema = schemas.computeIfAbsent(rateOrgId, id -> new RateSchema(id,
                    MemberReader.findEntityMemberById(baseData.getModel().number, id).getNumber()));
            schema.addRate(row.getString("source.number"), row.getString("target.number"), row);
        }
        return new ModelRate(baseData, schemas);
    }

    /**
     * Auto-convert flag and rate scheme id of an org; an org without any rate scheme is not
     * converted automatically and has rate scheme id 0.
     */
    static Pair<Boolean, Long> resolveOrgRate(BaseData baseData, Long orgId) {
        Long modelId = baseData.getModel().id;
        String modelNum = baseData.getModel().number;
        Pair<String, Set<String>> special = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber(modelId,
                baseData.getScenario().id, baseData.getYear().id, baseData.getPeriod().id, orgId);
        // A missing or empty org number from the special-rate lookup means no plan applies, so the
        // base formula is tried.
        if (special != null && special.p1 != null && !special.p1.isEmpty()) {
            IDNumberTreeNode rateOrg = MemberReader.findEntityMemberByNum(modelNum, special.p1);
            // Only enabled plans (status 1) whose exchange rate number equals that org number are
            // read; when none matches, the org still counts as auto-converted.
            DynamicObject plan = QueryServiceHelper.queryOne("bcm_specialrate", "isautoconvert",
                    new QFBuilder("model", "=", modelId).add("status", "=", "1")
                            .add("exchangerate.number", "=", special.p1).toArray());
            boolean auto = plan == null || plan.getBoolean("isautoconvert");
            return Pair.onePair(auto, rateOrg.getId());
        }
        DynamicObject basicRate = QueryServiceHelper.queryOne("bcm_basecvtformula", "exchangerate,isautoconvert",
                new QFBuilder("model", "=", modelId).add("scenario", "=", 0L).toArray());
        if (basicRate != null && basicRate.getLong("exchangerate") != 0L) {
            return Pair.onePair(basicRate.getBoolean("isautoconvert"), basicRate.getLong("exchangerate"));
        }
        // The last fallback is the preset member RatePreset, which is always auto-converted; a
        // model without it gives (false, 0).
        IDNumberTreeNode preset = MemberReader.findEntityMemberByNum(modelNum, "RatePreset");
        if (preset != IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(Boolean.TRUE, preset.getId());
        }
        return Pair.onePair(Boolean.FALSE, 0L);
    }

    public static RateSchema getRateSchemaByOrg(BaseData baseData, SimpleVo org) {
        return getModeRate(baseData).getRateSchema(org.id);
    }

    public static RateModel getRateData(BaseData baseData, SimpleVo org, String srcCurrency, String tgtCurrency) {
        return getRateData(getRateSchemaByOrg(baseData, org), srcCurrency, tgtCurrency);
    }

    public static RateModel getRateData(BaseData baseData, Long orgId, String srcCurrency, String tgtCurrency) {
        return getRateData(getModeRate(baseData).getRateSchema(orgId), srcCurrency, tgtCurrency);
    }

    public static RateModel getRateData(RateSchema rateSchema, String srcCurrency, String tgtCurrency) {
        // A missing scheme gives the empty rate model instead of null, so callers need no null
        // check.
        if (rateSchema == null) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        return rateSchema.getRateModelBySrcTgt(srcCurrency, tgtCurrency);
    }

    /**
     * Loads the rates of the period and resolves the rate scheme of each org in one go, so the
     * per-entry lookups that follow hit the cache. The currency collections name the currencies
     * the caller needs; the period's rates are loaded for all currencies at once.
     */
    public static Map<Long, RateSchema> getMultiRateDatasByOrgIds(BaseData baseData, Set<Long> orgIds,
                                                                  Collection<?> srcCurrencies, Collection<?> tgtCurrencies) {
        ModelRate modelRate = getModeRate(baseData);
        Map<Long, RateSchema> result = new LinkedHashMap<>(orgIds.size());
        // Each org maps to the ModelRate's scheme for it, which may be null, in the iteration
        // order of the given set.
        for (Long orgId : orgIds) {
            result.put(orgId, modelRate.getRateSchema(orgId));
        }
        return result;
    }

    /** For each org: whether it is converted automatically, and its rate scheme id. */
    public static Map<Long, Pair<Boolean, Long>> queryOrgRate(BaseData baseData, List<SimpleVo> orgs) {
        ModelRate modelRate = getModeRate(baseData);
        Map<Long, Pair<Boolean, Long>> result = new LinkedHashMap<>(orgs.size());
        for (SimpleVo org : orgs) {
            // Keyed by org id, so a duplicate org in the list keeps a single entry.
            result.put(org.id, modelRate.getOrgRate(org.id));
        }
        return result;
    }

    public static boolean getAutoConvertByOrg(BaseData baseData, SimpleVo org) {
        Pair<Boolean, Long> orgRate = getModeRate(baseData).getOrgRate(org.id);
        // An org with no result, or with a false or null flag, counts as not auto-converted.
        return orgRate != null && Boolean.TRUE.equals(orgRate.p1);
    }

    public static boolean getAutoConvert(Long modelId, Long sceneId, Long yearId, Long periodId, SimpleVo org) {
        // Builds a BaseData from raw ids, resolving the model number and members through lookups
        // before the cached rates are read.
        return getAutoConvertByOrg(new BaseData(modelId, sceneId, yearId, periodId), org);
    }
}
