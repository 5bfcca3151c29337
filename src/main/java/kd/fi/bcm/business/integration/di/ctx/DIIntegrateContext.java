/*
 * Implements the extraction context by holding the model, scheme, currency, scene, year, period,
 * org and service class given at construction, plus a map of custom parameters. Mapping data is
 * built on first use by DIMappedBuilder.getAllMapping from the model and scheme, then cached in
 * one map. Each mapping getter reads a named entry from that map: "allMapping", "defMapping",
 * "allSrcDim", "mappingIndex" and others. The clear methods either set entries inside "allMapping"
 * to null or drop the whole cache, so the next read rebuilds it. The metric set and the source
 * product are also computed on first request and then kept.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * description:抽取上下文
 */
public class DIIntegrateContext implements DIIIntegrateContext {

	/**
	 * 抽取模型pk
	 */
	private Pair<Long, String> model;

	/**
	 * 集成方案
	 */
	private Pair<Long, String> scheme;

	/**
	 * 源系统
	 */
	private IntegrateProductEnum srcProduct;

	/**
	 * 场景
	 */
	private Pair<Long, String> scene;

	/**
	 * 币别
	 */
	private Pair<Long, String> currency;

	/**
	 *  年度
	 */
	private Pair<Long, String> fy;

	/**
	 *  期间
	 */
	private Pair<Long, String> period;

    /**
     *  组织
     */
    private Pair<Long, String> org;

    /**
	 * 存放自定义参数
	 */
	private Map<String,Object> customParams;

	/**
	 * 维度映射map
	 */
	private Map<String,Object> mappingMap;

	/**
	 * 指标集合值list
	 */
	private ValueList valueList;

	/**
	 * 具体service
	 */
	Class<? extends AbstractDIIntegrateService> serviceClass;

	/**
	 * 所有指标集合
	 */
	private Set<String> metricSet;

	/**
	 * The parameter order is model, scheme, currency, scene, fy, period, org, which is not the
	 * field order, so callers must pass the scheme second.
	 */
	public DIIntegrateContext(Pair<Long, String> model,
	                          Pair<Long, String> scheme,
	                          Pair<Long, String> currency,
	                          Pair<Long, String> scene,
	                          Pair<Long, String> fy,
	                          Pair<Long, String> period,
	                          Pair<Long, String> org, Class<? extends AbstractDIIntegrateService> serviceClass) {
		this.model = model;
		this.currency = currency;
		this.scene = scene;
		this.scheme = scheme;
		this.fy = fy;
		this.period = period;
        this.org = org;
        this.serviceClass = serviceClass;
        // Creates the custom parameter map. Without this step, getCustomParam and putCustomParam
        // would throw NullPointerException.
        initEnv();
    }

	private void initEnv() {
	   customParams = new HashMap<>();
	}

	@Override
	public Pair<Long, String> getSchema() {
		return scheme;
	}

	@Override
	public Pair<Long, String> getCurrency() {
		return currency;
	}

	@Override
	public Pair<Long, String> getScene() {
		return scene;
	}

	@Override
	public Pair<Long, String> getFy() {
		return fy;
	}

	@Override
	public Pair<Long, String> getPeriod() {
		return period;
	}

	@Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

	@Override
	public <T> T getCustomParam(String key) {
		// The cast is unchecked, so T is inferred at the call site. A value of another type fails
		// with ClassCastException where the caller assigns it, and a key that was never put gives
		// null.
		return (T) customParams.get(key);
	}

	@Override
	public <T> void putCustomParam(String key, T val) {
		customParams.put(key,val);
	}

	@Override
	public ValueList getValueList() {
		// When no list has been set, a new empty ValueList is returned on each call without being
		// stored, so changes made to it are not kept.
		return valueList == null ? new ValueList() : valueList;
	}

	@Override
	public void setValueList(ValueList valueList) {
		this.valueList = valueList;
	}

	@Override
    public Collection<String> getMetrics() {
        // After the first call the same set is returned, and later clear calls do not rebuild it.
        if (metricSet != null) {
            return metricSet;
        }
        metricSet = new HashSet<>(16);
        // This reads the raw "allMapping" entries rather than the getters. The combined and
        // special-combined rows both add their metrics to one HashSet, which removes duplicates.
        Map<String, List<DIMappedRow>> allMapping = (Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping");
        List<DIMappedRow> combMapping = allMapping.get("CombMapping");
        List<DIMappedRow> SpecialCombMapping = allMapping.get("SpecialCombMapping");
        DIIntegrationUtil.addMetrics(metricSet, combMapping);
        DIIntegrationUtil.addMetrics(metricSet, SpecialCombMapping);
        return metricSet;
    }

    public void setOrg(Pair<Long, String> org) {
        this.org = org;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    private Map<String,Object> getMappingMap(){
		// The builder runs at most once until clearAllMapping sets the cache back to null.
		if(mappingMap == null){
			mappingMap =new DIMappedBuilder().getAllMapping(model, scheme);
		}
		return mappingMap;
	}

	@Override
	public Map<String, List<String>> getDefMapping() {
		return (Map<String, List<String>>) getMappingMap().get("defMapping");
	}

	@Override
	public List<DIMappedRow> getCombineMapping() {
		// Gives a new empty list when the "CombMapping" entry is absent or was set to null by
		// clearCombineMapping, so callers can iterate without a null check.
		return ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("CombMapping") == null ? new ArrayList<>(1) : ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("CombMapping");
	}

	@Override
	public List<DIMappedRow> getSpecialCombMapping() {
		return ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("SpecialCombMapping") == null ? new ArrayList<>(1): ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("SpecialCombMapping");
	}

	@Override
	public Set<String> getAllSrcDim() {
		return (Set<String>) getMappingMap().get("allSrcDim");
	}

	@Override
	public Set<String> getAllTarDim() {
		return (Set<String>) getMappingMap().get("allTarDim");
	}

	@Override
	public Map<String, String> getSingleDimMapExtend() {
		return (Map<String, String>) getMappingMap().get("singleDimMapExtend");
	}

	@Override
    public Set<String> getTarDimFromComb() {
        return (Set<String>) getMappingMap().get("tarDimFromComb");
    }

	@Override
    public List<DIMappedRow> getSimpleMappingByKey(String mappingKey) {
		// Unlike the combined getters, this returns null for a key that is absent or was cleared.
		return ((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).get(mappingKey);
	}

	@Override
    public Map<Integer, Object> getSimpleMappingIndexByKey(String mappingKey) {
		return ((Map<String, Map<Integer, Object>>)getMappingMap().get("mappingIndex")).get(mappingKey);
	}

	@Override
    public Map<Long, String> getDimIndexByKey(String mappingKey) {
		return ((Map<String, Map<Long, String>>)getMappingMap().get("dimIndex")).get(mappingKey);

	}

	@Override
    public void clearCombineMapping() {
		((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).put("CombMapping",null);
	}

	@Override
	public void clearSimpleMapping(String mappingKey) {
		((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).put(mappingKey,null);
	}

	@Override
    public void clearSimpleMapping() {
	    // Only the "CombMapping" entry is kept. For example, keys {CombMapping,
	    // SpecialCombMapping, denominator} become {CombMapping}, after which getSpecialCombMapping
	    // returns an empty list and getSimpleMappingByKey("denominator") returns null.
	    Map<String, List<DIMappedRow>> allMapping = (Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping");
        // remove through the key view so the map is not modified while iterating
        allMapping.keySet().removeIf(key -> !"CombMapping".equals(key));
	}

	@Override
    public void clearAllMapping() {
		// The next mapping getter rebuilds everything through DIMappedBuilder.
		mappingMap = null;
	}

	@Override
	public IntegrateProductEnum getSrcProduct() {
		// On the first call, this loads only the issrc.number field of the bcm_isscheme record
		// whose id is the scheme's first element and turns that number into the enum. The result
		// is kept for later calls.
		if (srcProduct == null){
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(scheme.p1, "bcm_isscheme", "issrc.number");
			srcProduct = IntegrateProductEnum.getEnumByNumber(dyn.getString("issrc.number"));
		}
		return srcProduct;
	}

	@Override
	public Class<? extends AbstractDIIntegrateService> getServiceClass() {
		return serviceClass;
	}

}
