/*
 * Gathers what one run of business rules needs: the model number, the fixed members (delegated to
 * a BizRuleCommonParam), the ordered rules, the execute type and a map of named arguments.
 * RuleExecuteServiceHelper copies the arguments into the script builtin and hands the fixed
 * members to the computing context. The id getters read the fixed members by the dimension numbers
 * of DimTypesEnum and fall back to 0 when a dimension is not fixed.
 */
package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * One run of business rules on a model (cube): the fixed members of the run, the rules to run
 * (id and script), how they were started, and further arguments the rule functions read.
 */
public class BizRuleExecParam {

    private final String modelNum;
    private final BizRuleCommonParam commonParam = new BizRuleCommonParam();
    /**
     * Rules run in list order. setBizRuleList stores the given list itself, so later changes to
     * that list show here.
     */
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>();
    private BizRuleExecuteTypeEnum executeType;
    /**
     * Live map whose entries are copied into the builtin args; there "executeType" and "app" are
     * then overwritten by the run.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>(8);

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    /** The model's id; 0 when the model is not found. */
    public long getModelId() {
        // Looked up through MemberReader on every call; nothing is cached here.
        Long id = MemberReader.findModelIdByNum(modelNum);
        return id == null ? 0L : id;
    }

    public BizRuleCommonParam getCommonParam() {
        return commonParam;
    }

    public void addCommonParamPair(String dimNumber, Pair<Long, String> member) {
        commonParam.addCommonParamPair(dimNumber, member);
    }

    public void addCommonParamPair(String dimNumber, Object memberId, String memberNumber) {
        commonParam.addCommonParamPair(dimNumber, memberId, memberNumber);
    }

    /** The rules to run, as rule id and script. */
    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    /** Arguments handed to the rule functions, such as "checkTmplId" or "mergeEntityId". */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void setCalcTypeWay(String calcTypeWay) {
        properties.put("calcTypeWay", calcTypeWay);
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        properties.put("paperTemplateNumber", paperTemplateNumber);
    }

    public void setPaperTemplateId(long paperTemplateId) {
        // Stored boxed as a Long under "paperTemplateId".
        properties.put("paperTemplateId", paperTemplateId);
    }

    public long getEntityId() {
        return id(DimTypesEnum.ENTITY.getNumber());
    }

    public long getFyId() {
        return id(DimTypesEnum.YEAR.getNumber());
    }

    public long getPeriodId() {
        return id(DimTypesEnum.PERIOD.getNumber());
    }

    public long getCurrencyId() {
        return id(DimTypesEnum.CURRENCY.getNumber());
    }

    public long getScenarioId() {
        return id(DimTypesEnum.SCENARIO.getNumber());
    }

    public long getProcessId() {
        return id(DimTypesEnum.PROCESS.getNumber());
    }

    /** The number of the process member of the run, or null when the run fixes none. */
    public String getProcessNumber() {
        Pair<Long, String> p = commonParam.getDimMemberPair(DimTypesEnum.PROCESS.getNumber());
        return p == null ? null : p.p2;
    }

    /**
     * Gives 0 both when the dimension is not fixed and when its pair carries a null id. For
     * example, a run that fixes only Entity returns 0 from getFyId.
     */
    private long id(String dimNumber) {
        Pair<Long, String> p = commonParam.getDimMemberPair(dimNumber);
        return p == null || p.p1 == null ? 0L : p.p1;
    }
}
