/*
 * Holds everything a standard conversion step asks of its context: the model, the fixed members,
 * the target currency, member scopes, free-form properties and the values queued for saving. Fixed
 * members are read from the fixed scope on every call, while the change type filter is computed
 * once and cached. Several checks query period settings, scenario metadata or process-flow status
 * each time they are called. Values to save are gathered in a synchronized list, so several
 * threads may add to it.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The context of a standard conversion: the fixed members (org, scenario, year, period and the
 * source currency) come from the fixed scope, the target currency is given; further member scopes
 * limit the converted cells. Unless forced, a conversion runs only between different currencies.
 */
public class CvtContext implements ICvtContext {

    /**
     * Each scope is also stored in properties under this prefix, so get("scopes_" + dim) returns
     * the same pair as the scopes map.
     */
    private static final String SCOPE_PREFIX = "scopes_";

    private final SimpleVo model;
    private final SimpleVo cvtCurrency;
    private final FixScopeParameter fixScope;
    private final boolean forceExec;
    /**
     * Insertion-ordered, with one scope per dimension number; adding a scope for the same
     * dimension again replaces the earlier one.
     */
    private final Map<String, Pair<String, String[]>> scopes = new LinkedHashMap<>(8);
    private final Map<String, Object> properties = new HashMap<>(8);
    /**
     * Synchronized, so concurrent addSaveValPair calls do not interfere; as with any
     * Collections.synchronizedList, iterating it still needs a lock held on the list.
     */
    private final List<Pair<String[], Object>> saveValPairs = Collections.synchronizedList(new ArrayList<>(16));
    private boolean needMonitorDataStatus;
    /**
     * Filled lazily by getExchangeTypeFilter: null means not yet computed, and an empty array
     * means the model has no change type dimension.
     */
    private String[] exchangeTypeFilter;

    public CvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScope, boolean forceExec) {
        this.model = model;
        this.cvtCurrency = cvtCurrency;
        this.fixScope = fixScope;
        this.forceExec = forceExec;
    }

    /**
     * Without forceExec, willBeConvert is false whenever the source and target currencies match.
     */
    public CvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScope) {
        this(model, cvtCurrency, fixScope, false);
    }

    @Override
    public SimpleVo getModelVo() {
        return model;
    }

    @Override
    public SimpleVo getCvtOrgVo() {
        // Fixed members are looked up in the fixed scope on every call, not cached here.
        return fixScope.getFixScopeByDimType(DimTypesEnum.ENTITY);
    }

    @Override
    public SimpleVo getScenarioVo() {
        return fixScope.getFixScopeByDimType(DimTypesEnum.SCENARIO);
    }

    @Override
    public SimpleVo getCvtYearVo() {
        return fixScope.getFixScopeByDimType(DimTypesEnum.YEAR);
    }

    @Override
    public SimpleVo getCvtPeriodVo() {
        return fixScope.getFixScopeByDimType(DimTypesEnum.PERIOD);
    }

    /** The converted period. */
    @Override
    public String getPrePeriod() {
        return getCvtPeriodVo().number;
    }

    @Override
    public SimpleVo getSrcCurrencyVo() {
        return fixScope.getFixScopeByDimType(DimTypesEnum.CURRENCY);
    }

    @Override
    public SimpleVo getCvtCurrencyVo() {
        return cvtCurrency;
    }

    @Override
    public String getRealOrgNum() {
        String number = getCvtOrgVo().number;
        // Keeps the part before the first underscore, so "A_B" gives "A"; a number with no
        // underscore, or null, is returned unchanged.
        return number != null && number.contains("_") ? number.split("_")[0] : number;
    }

    /** The process scope's first member, else Rpt. */
    @Override
    public String getProcess() {
        Pair<String, String[]> process = scopes.get(PresetConstant.PROCESS_DIM);
        // A missing scope, a null member array and an empty one all fall back to Rpt.
        return process == null || process.p2 == null || process.p2.length == 0 ? "Rpt" : process.p2[0];
    }

    @Override
    public Object getTemplateId() {
        return null;
    }

    @Override
    public BaseData getBaseData() {
        return new BaseData(model, getScenarioVo(), getCvtYearVo(), getCvtPeriodVo());
    }

    @Override
    public String[] getMeasures() {
        // Only the money field is read, and PeriodDataGenerator takes the first measure as the
        // amount.
        return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    @Override
    public String[] getSelectDimKes() {
        // Dimension numbers in the order of the model's scheme, taken from a per-thread cached
        // scheme; read builds its cell keys in this order.
        return SchemeContext.getInstanceThreadCahce(model.id).getDimensions().stream().map(Dimension::getNumber)
                .toArray(String[]::new);
    }

    @Override
    public String[] getFixDims() {
        // The LinkedHashMap keeps the order org, scenario, year, period, currency.
        return getFixDim2MembNumber().keySet().toArray(new String[0]);
    }

    /** Org, scenario, year and period as converted, and the target currency. */
    @Override
    public Map<String, String> getFixDim2MembNumber() {
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put(PresetConstant.ENTITY_DIM, getCvtOrgVo().number);
        fixed.put(PresetConstant.SCENE_DIM, getScenarioVo().number);
        fixed.put(PresetConstant.FY_DIM, getCvtYearVo().number);
        fixed.put(PresetConstant.PERIOD_DIM, getCvtPeriodVo().number);
        // The target currency is used, not the source one, so the fixed members describe the cells
        // being written.
        fixed.put(PresetConstant.CURRENCY_DIM, cvtCurrency.number);
        return fixed;
    }

    @Override
    public void addScope(String dimNumber, Pair<String, String[]> scope) {
        // Stored in both maps: getScopes reads the first, and get with the prefixed key reads the
        // second.
        scopes.put(dimNumber, scope);
        properties.put(SCOPE_PREFIX + dimNumber, scope);
    }

    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        // A live view of the map's values, in the order the scopes were added.
        return scopes.values();
    }

    @Override
    public Object get(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** The change type members whose change way converts them. */
    @Override
    public String[] getExchangeTypeFilter() {
        // Computed on the first call and reused for the life of the context.
        if (exchangeTypeFilter == null) {
            if (!MemberReader.isExistChangeTypeDimension(model.number)) {
                exchangeTypeFilter = new String[0];
            } else {
                exchangeTypeFilter = QueryServiceHelper.query("bcm_changetypemembertree", "number",
                        new QFBuilder("model", "=", model.id).add("changeway", "!=", ChangewayEnum.NONE.index).toArray())
                        .stream().map(d -> d.getString("number")).toArray(String[]::new);
            }
        }
        return exchangeTypeFilter;
    }

    /** The audit trail member of the model's base conversion formula. */
    @Override
    public String getConvertAudittrial() {
        // Queried on every call, from the base conversion formula of the model and scenario.
        return ConvertSchemeServiceHelper.getBaseConvertFormula(model.id, getScenarioVo().id).getConvertAudittrial();
    }

    @Override
    public String getCvtDiffAudittrial() {
        return "TraDif";
    }

    @Override
    public IDNumberTreeNode getEntityInputTraDif() {
        // Null both when the model has no audit trail dimension and when the EntityInputTraDif
        // member is not found.
        if (!MemberReader.isExistAuditTrailDimension(model.number)) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(model.number, DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInputTraDif");
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }

    @Override
    public DChangeTypeEnum getScenarioInputChangType() {
        // Returns null without querying when the scene entity defines no dchangetype property, and
        // also when no scenario row is found.
        if (!EntityMetadataCache.getDataEntityType("bcm_scenemembertree").getProperties().containsKey("dchangetype")) {
            return null;
        }
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "dchangetype",
                new QFBuilder("id", "=", getScenarioVo().id).toArray());
        return scene == null ? null : DChangeTypeEnum.valueof(scene.getString("dchangetype"));
    }

    /** The first period of the year: the period before it lies in another year. */
    @Override
    public boolean isFirstPeriod() {
        String[] last = PeriodUtils.getLastPeriodIncludeYear(model.number, getCvtYearVo().number, getCvtPeriodVo().number, true);
        // No previous period, or one that lies in another year, counts as the first period.
        return last == null || !Objects.equals(last[0], getCvtYearVo().number);
    }

    /** The whole org is converted when nothing but the fixed members limits it. */
    @Override
    public boolean isConvertAll() {
        // True when no scopes were added or the only one is the process scope, since allMatch over
        // an empty set is true.
        return scopes.keySet().stream().allMatch(dim -> PresetConstant.PROCESS_DIM.equals(dim));
    }

    @Override
    public boolean isConvert4Checking() {
        return false;
    }

    @Override
    public boolean isConvert4InvElim() {
        return false;
    }

    @Override
    public boolean willBeConvert() {
        // Example: source CNY and target CNY give false unless forceExec is set, while source USD
        // and target CNY give true.
        return forceExec || !Objects.equals(getSrcCurrencyVo().number, cvtCurrency.number);
    }

    @Override
    public boolean checkPeriodStatusIsOpen() {
        // The status is checked for the real org number, with any underscore suffix removed.
        return PeriodSettingHelper.checkPeriodStatus(model.id, getRealOrgNum(), getScenarioVo().id, getCvtYearVo().id,
                getCvtPeriodVo().id, "datastatus");
    }

    @Override
    public boolean checkPcFlowStatusIsSubmit() {
        // False when the org cannot be found or has no status record; otherwise the result is the
        // process-flow submit flag for the target currency.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(model.number, getRealOrgNum());
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        McStatus status = McStatus.getMcStatusByCurrencyNumber(model.id, org.getId(), getScenarioVo().id,
                getCvtYearVo().id, getCvtPeriodVo().id, cvtCurrency.number);
        return status != null && status.getPcFlow().isSubmit();
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        return needMonitorDataStatus;
    }

    @Override
    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }

    @Override
    public List<Pair<String[], Object>> getSaveValPairs() {
        // Returns the shared list itself, so callers see the queued values and may change them.
        return saveValPairs;
    }

    @Override
    public void addSaveValPair(Pair<String[], Object> valPair) {
        saveValPairs.add(valPair);
    }
}
