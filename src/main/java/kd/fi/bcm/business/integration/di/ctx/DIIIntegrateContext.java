package kd.fi.bcm.business.integration.di.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * description:定义抽取上下文接口
 */
public interface DIIIntegrateContext {

	/**
	 * 获取集成方案
	 * 
	 * @return
	 */
	Pair<Long, String> getSchema();

	/**
	 * 获取币种
	 * 
	 * @return
	 */
	Pair<Long, String> getCurrency();

	/**
	 * 获取集成场景
	 * 
	 * @return
	 */
	Pair<Long, String> getScene();

	/**
	 * 获取年度
	 * 
	 * @return
	 */
	Pair<Long, String> getFy();

	/**
	 * 获取期间
	 * 
	 * @return
	 */
	Pair<Long, String> getPeriod();

    /**
     * 获取集成实体
     *
     * @return
     */
    Pair<Long, String> getOrg();

    /**
     * 获取模型
     *
     * @return
     */
    Pair<Long, String> getModel();


    /**
     * Concrete AbstractDIIntegrateService subclass that performs the extraction; the
     * implementation returns whatever its constructor received, which may be null.
     */
    Class<? extends AbstractDIIntegrateService> getServiceClass();


    /**
	 * 获取自定义参数
	 * 
	 * @param key 键-字符串唯一
	 * @param <T> 值-泛型
	 * @return 
	 */
	<T> T getCustomParam(String key);

	/**
	 * 存放自定义参数
	 * @param key 键-字符串唯一
	 * @param val 值-泛型
	 * @param <T> 值
	 */
	<T> void putCustomParam(String key, T val);


	/**
	 * @Description 获取维度定义的映射
	 * @return {@link Map< String, List< String>>}
	 */
	Map<String, List<String>> getDefMapping();

	/**
	 * @Description 获取组合方式的维度与数据源维度映射
	 * @return {@link List<DIMappedRow>}
	 */
	List<DIMappedRow> getCombineMapping();

	/**
	 * @Description 获取特殊组合方式的维度与数据源维度映射
	 * @return {@link List<DIMappedRow>}
	 */
	List<DIMappedRow> getSpecialCombMapping();

	/**
	 * @Description 获取非组合方式的指定MemberMappingKey名称(如：denominator)的维度与数据源维度映射
	 * @Param  [mappingKey]
	 * @return {@link List<DIMappedRow>}
	 */
	List<DIMappedRow> getSimpleMappingByKey(String mappingKey);

	/**
	 * @Description 获取非组合方式的指定MemberMappingKey名称(如：denominator)的目标维度-行数映射
	 * @Param  [mappingKey]
	 * @return {@link Map< Integer, Object>}
	 */
	Map<Integer, Object> getSimpleMappingIndexByKey(String mappingKey);

	/**
	 * @Description 获取非组合方式的指定MemberMappingKey名称(如：denominator)的维度序列对应的维度名称
	 * @Param  [mappingKey]
	 * @return {@link Map< Long, String>}
	 */
	Map<Long, String> getDimIndexByKey(String mappingKey);

	/**
	 * @Description 获取所有的数据源维度
	 * @return {@link Set< String>}
	 */
	Set<String> getAllSrcDim();

	/**
	 * @Description 获取所有的目标维度
	 * @return {@link Set< String>}
	 */
	Set<String> getAllTarDim();

	/**
	 * Extended mapping for single dimensions; the implementation reads the "singleDimMapExtend"
	 * entry of the lazily built mapping and returns null when that entry is absent.
	 */
	Map<String, String> getSingleDimMapExtend();

	/**
	 * @Description 获取组合方式的目标维度
	 * @return {@link Set<String>}
	 */
	Set<String> getTarDimFromComb();

	/**
	 * @Description      清除组合方式的维度映射
	 */
	void clearCombineMapping();

    /**
     * @Description      清除指定MemberMappingKey名称的非组合方式维度映射
     * @Param  [mappingKey]
     */
	void clearSimpleMapping(String mappingKey);

    /**
     * @Description      清除所有的非组合方式维度映射
     */
	void clearSimpleMapping();

	/**
	 * @Description 清空所有的维度映射
	 */
	void clearAllMapping();

	/**
	 * @Description      获取源系统
	 * @return {@link IntegrateProductEnum}
	 */
	IntegrateProductEnum getSrcProduct();

	/**
	 * @Description      获取ValueList
	 * @return {@link ValueList}
	 */
	ValueList getValueList();

	/**
	 * Replaces the value list. After null is set, getValueList in the implementation returns a new
	 * empty ValueList on every call, so edits to it are not kept.
	 */
	void setValueList(ValueList valueList);

	/**
	 * @Description      抽取的所有指标集合
	 * @return {@link Collection<String>}
	 */
    Collection<String> getMetrics();

}
