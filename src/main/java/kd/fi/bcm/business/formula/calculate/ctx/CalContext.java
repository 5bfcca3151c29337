/*
 * Concrete calculation context whose every getter reads one entry of the inherited property map.
 * Each constructor seeds a different key set: names for the legacy form, ids for the model form,
 * and a process list, organization list and period names for the elimination-rule form. Getters
 * for keys a constructor did not set return null. getModelId is the only getter that fills in a
 * missing value, by looking it up from the cube number. clone copies field references only.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Cloneable lets clone use the inherited Object.clone without a CloneNotSupportedException.
 */
public class CalContext extends AbstractCalContext implements Cloneable {

    /**
     * 基本构造方法
     *
     * @param cubeNumber 多维立方体编码
     * @param org        实体
     * @param year       年
     * @param period     期间
     * @param scenario   场景
     * @param currency   币种
     */
    @SdkDeprecated
    public CalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        // Stores names rather than ids, so the id getters return null, and getModelId falls back
        // to the cube-number lookup.
        super(cubeNumber);
        setProperty(ICalContext.PREX_ORG, org);
        setProperty(ICalContext.PREX_YEAR, year);
        setProperty(ICalContext.PREX_PERIOD, period);
        setProperty(ICalContext.PREX_SCENARIO, scenario);
        setProperty(ICalContext.PREX_CURRENCY, currency);
    }

    /**
     * 构造方法
     *
     * @param cubeNumber 多维立方体编码
     * @param modelId    模型id
     * @param yearId     年
     * @param periodId   期间
     * @param scenarioId 场景
     */
    public CalContext(String cubeNumber, Long modelId, Long yearId, Long periodId, Long scenarioId) {
        // Only ids are stored here, so getYear, getPeriod and the other name getters return null.
        super(cubeNumber);
        setProperty(ICalContext.MODEL_ID, modelId);
        setProperty(ICalContext.YEAR_ID, yearId);
        setProperty(ICalContext.PERIOD_ID, periodId);
        setProperty(ICalContext.SCENARIO_ID, scenarioId);
    }

    /**
     * 抵消规则构造方法
     *
     * @param process    规则
     * @param orgs       要重算的组织
     */
    public CalContext(String cubeNumber, List<String> process, List<Pair<String, Long>> orgs, String year, String period, String scenario) {
        // setProcessList is final, so calling it from this constructor cannot reach a subclass
        // override.
        super(cubeNumber);
        setProcessList(process);
        // Stored under the literal "chk_org_list"; none of the getters in this class reads it.
        setProperty("chk_org_list", orgs);
        setProperty(ICalContext.PREX_YEAR, year);
        setProperty(ICalContext.PREX_PERIOD, period);
        setProperty(ICalContext.PREX_SCENARIO, scenario);
    }

    public CalContext() {
        // The cube number is null here, so getModelId's lookup needs a valid modelId property to
        // be stored first.
        super(null);
    }

    @Override
    public String getYear() {
        // The literal "year" equals ICalContext.PREX_YEAR, so this reads the value the
        // constructors store; the other name getters pair with their constants the same way.
        return getProperty("year");
    }

    @Override
    public String getPeriod() {
        return getProperty("period");
    }

    @Override
    public String getOrg() {
        return getProperty("org");
    }

    @Override
    public String getScenario() {
        return getProperty("scenario");
    }

    @Override
    public String getCurrency() {
        return getProperty("currency");
    }

    @Override
    public String getCommonDimension() {
        return getProperty("commondimension");
    }

    @Override
    public void setCommonDimension(String commonDimension) {
        setProperty("commondimension", commonDimension);
    }

    @Override
    public Long getYearId() {
        return getProperty("yearId");
    }

    @Override
    public Long getPeriodId() {
        return getProperty("periodId");
    }

    @Override
    public Long getOrgId() {
        return getProperty("orgId");
    }

    @Override
    public Long getScenarioId() {
        return getProperty("scenarioId");
    }

    @Override
    public Long getCurrencyId() {
        return getProperty("currencyId");
    }

    @Override
    public Long getModelId() {
        // Reads the stored id; if LongUtil rejects it, the id is looked up from the cube number
        // and written back, so later calls skip the lookup.
        Long modelId = getProperty("modelId");
        if (!LongUtil.isvalidLong(modelId)) {
            modelId = MemberReader.findModelIdByNum(getCubeNumber());
            setProperty("modelId", modelId);
        }
        return modelId;
    }


    @Override
    public List<String> getProcessList() {
        // Unchecked cast of the "processlist" property; null when no process list was set.
        return (List<String>) getProperty("processlist");
    }

    /**
     * final so the call in the elimination-rule constructor always runs this implementation.
     */
    @Override
    public final void setProcessList(List<String> processList) {
        setProperty("processlist", processList);
    }


    /**
     * 获取公式所关联规则表达式
     */
    @Override
    public String getProcess() {
        return getProperty("process");
    }

    /**
     * 设置公式所关联规则的表达式
     */
    @Override
    public void setProcess(String process) {
        setProperty("process", process);
    }

    @Override
    public Map<String, Long> getBpNumber2Id() {
        return getProperty("bp_Number2Id");
    }

    @Override
    public void setBpNumber2Id(Map<String, Long> bpNumber2Id) {
        setProperty("bp_Number2Id", bpNumber2Id);
    }

    @Override
    public boolean isFilled() {
        // A missing "hasfill" property counts as false; a stored value must be a Boolean or the
        // cast fails.
        return getProperty("hasfill") != null && (boolean) getProperty("hasfill");
    }

    @Override
    public CalContext clone() {
        try {

            // Object.clone copies field references, so the clone shares the same properties map
            // and convertParam map with the original.
            return (CalContext) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, because this class implements Cloneable.
            throw new AssertionError();
        }
    }

}
