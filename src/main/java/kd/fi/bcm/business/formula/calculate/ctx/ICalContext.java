/*
 * Defines the calculation context contract: property-key constants, typed getters for cube,
 * period, organization and id values, and generic property access. Many provider and handler
 * accessors are default methods that store nothing and return null, so an implementation keeps a
 * handler only if it overrides both methods of the pair. isFromInvest defaults to false.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.Tuple;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 计算公式上下文
 *
 */

public interface ICalContext {

    /**
     * The PREX_* keys hold member names as strings, while the *_ID keys below hold Long ids.
     */
    String PREX_ORG = "org";

    String PREX_PERIOD = "period";

    String PREX_YEAR = "year";

    String PREX_CURRENCY = "currency";

    String PREX_SCENARIO = "scenario";

    String SCENARIO_ID = "scenarioId";
    String ORG_ID = "orgId";
    String MODEL_ID = "modelId";
    String YEAR_ID = "yearId";
    String PERIOD_ID = "periodId";
    String CURRENCY_ID = "currencyId";
    String PROCESS = "process";

    String COMMON_DIMENSION = "commondimension";

    /**
     * An interface field is implicitly public static final, so this single mutable map is shared
     * by every context in the process.
     */
    HashMap<String, RateModel> rateModel = new HashMap<>(8);


    /**
     * Read by BatchVCalculate: a Boolean.TRUE value makes both its initialization and calculation
     * return early.
     */
    String IS_BATCHCALC_COLLECT = "IS_BATCHCALC_COLLECT";

    String IS_CALC_COLLECT = "is_calc_collect";

    String IS_CALC_COLLECT_SINGLE = "is_calc_collect_single";

    String IS_CALC_COLLECT_REF_PARAM = "is_calc_collect_ref_param";

    String IS_CALC_COLLECT_FLOAT_PARAM = "is_calc_collect_float_param";

    String V_DATA_RETURN_DIMS = "v_data_return_dims";

    String V_DATA_VARIABLE_DIMS = "v_data_variable_dims";

    String V_DATA_PAGE_DIMS = "v_data_page_dims";

    /**
     * 获取模型编码
     */
    String getCubeNumber();

    /**
     * 获取年
     */
    String getYear();

    /**
     * 获取期间
     */
    String getPeriod();

    /**
     * 获取组织
     */
    String getOrg();

    /**
     * 获取场景
     */
    String getScenario();

    /**
     * 获取币种
     */
    String getCurrency();


    /**
     * CalContext keeps this value under the COMMON_DIMENSION key.
     */
    String getCommonDimension();

    void setCommonDimension(String commonDimension);

    /**
     * 获取模型
     */
    Long getModelId();

    /**
     * 获取年Id
     */
    Long getYearId();

    /**
     * 获取期间id
     */
    Long getPeriodId();

    /**
     * 获取组织id
     */
    Long getOrgId();

    /**
     * 获取场景id
     */
    Long getScenarioId();

    /**
     * 获取币种id
     */
    Long getCurrencyId();


    /**
     * 获取属性
     */
    <T> T getProperty(String key);

    /**
     * 设置属性
     */
    @SdkDeprecated
    <T> void setProperty(String key, T val);

    /**
     * 移除指定key的属性
     */
    void removeProperty(String key);

    /**
     * 获取计算服务
     */
    CalculateService getCalculateService();

    /**
     * 获取嵌套数据提供者
     */
    default INestDataProvider getNestDataProvider() {
        // 默认返回空
        return null;
    }

    /**
     * 设置嵌套数据提供者
     */
    default void setNestDataProvider(INestDataProvider ndp) {
    }

    /**
     * 获取外部数据提供者
     */

    default IExternalDataProvider getExternalDataProvider() {
        // 默认返回空
        return null;
    }

    /**
     * 设置外部数据提供者
     */
    default void setExternalDataProvider(IExternalDataProvider ndp) {
    }

    /**
     * 设置公式获取 handle
     */
    default void setFormulaHandle(IFormulaHandle handle) {
    }

    /**
     * 获取公式获取 handle
     */
    default IFormulaHandle getFormulaHandle() {
        // The default keeps no handle, so setFormulaHandle followed by this getter still returns
        // null unless both are overridden.
        return null;
    }

    /**
     * 获取公式所关联规则列表
     */
    List<String> getProcessList();

    /**
     * 设置公式所关联规则列表
     */
    void setProcessList(List<String> processList);


    /**
     * 获取公式所关联规则表达式
     */
    String getProcess();

    /**
     * 设置公式所关联规则的表达式
     */
    void setProcess(String process);


    /**
     * CalContext stores this map under the "bp_Number2Id" property.
     */
    Map<String, Long> getBpNumber2Id();

    void setBpNumber2Id(Map<String, Long> bpNumber2Id);

    /**
     * CalContext reads this from the "hasfill" property, with an absent value meaning false.
     */
    boolean isFilled();


    /**
     * 设置参数获取 handle
     */
    default void setDefaultParamHandle(IFormulaHandle handle) {
    }

    /**
     * 获取参数获取 handle
     */
    default IFormulaHandle getDefaultParamHandle() {
        // The default keeps no handle; AbstractCalContext overrides it to return what was set.
        return null;
    }


    default boolean isFromInvest() {
        // No implementation shown here overrides this default.
        return false;
    }


    default void setCollectResultHandle(ICollectResultHandle handle) {
    }

    default ICollectResultHandle getCollectResultHandle() {
        return null;
    }


    default void setCollectStableResultHandle(ICollectStableResultHandle handle) {
    }

    default ICollectStableResultHandle getCollectStableResultHandle() {
        return null;
    }

    default void setCheckFormulaHandle(Predicate<IFormula> predicate) {
    }

    /**
     * The raw Predicate return type lets AbstractCalContext narrow it to Predicate<IFormula>.
     */
    default Predicate getCheckFormulaHandle() {
        return null;
    }


    default void setVFormulaPeriodHandle(IFormulaHandle handle) {
    }

    default IFormulaHandle getVFormulaPeriodHandle() {
        // The default keeps no handle; AbstractCalContext overrides it to return what was set.
        return null;
    }

    /**
     * AbstractCalContext returns its own mutable map, so entries added by callers stay in the
     * context.
     */
    Map<String, Tuple<String, String, String>> getConvertParam();
}
