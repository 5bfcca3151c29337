/*
 * Holds the scope of linked maintenance: a scenario scope, a scope of orgs where it does not take
 * effect, and a list of effective-period rules. getEffectiveSelectRange keys each rule's period
 * set by a composite string. getEffectiveSelectStr builds a readable summary from member names
 * read for a given model. The class implements Serializable, and so does its nested rule class.
 */
package kd.fi.bcm.business.adjust.model.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.YearScopeEnum;

/**
 * 联动维护范围
 */
public class ContinueParamScopeData implements Serializable {

    private static final long serialVersionUID = 1L;
    // 场景范围
    private DimensionVersionScope scenarioSet;

    //不生效组织范围
    private DimensionVersionScope noeffectOrg;
    // 制定生效范围
    private final List<EffectivePeriodParam> effectiveSetList = new ArrayList<>(16);

    public DimensionVersionScope getScenarioSet() {
        return scenarioSet;
    }
    public void setScenarioSet(DimensionVersionScope scenarioSet) {
        this.scenarioSet = scenarioSet;
    }

    public DimensionVersionScope getNoEffectOrg() {
        return noeffectOrg;
    }
    public void setNoEffectOrg(DimensionVersionScope noeffectorg) {
        this.noeffectOrg = noeffectorg;
    }

    /**
     * Returns the live list, so changes a caller makes to it change this object's rules.
     */
    public List<EffectivePeriodParam> getEffectiveSet() {
        return effectiveSetList;
    }

    public void addEffectiveSet(EffectivePeriodParam effectiveSet) {
        this.effectiveSetList.add(effectiveSet);
    }

    /**
     * Each rule is keyed as seq@year@applytype@yearscope; for example seq "1", year 100, applytype
     * "1" and yearscope "2" give "1@100@1@2". Collectors.toMap throws IllegalStateException if two
     * rules share a key, and NullPointerException if a rule's period set is null.
     */
    public Map<String, Set<Long>> getEffectiveSelectRange() {
        return getEffectiveSet().stream().collect(Collectors.toMap(p -> p.getSeq() + "@" + p.getEffectiveyear()
                        + "@" + p.getApplytype()+"@"+p.getYearscope(),
                ContinueParamScopeData.EffectivePeriodParam::getEffectivePeriod));
    }

    /**
     * For each rule it appends "适用" when applytype is "1" and "例外" otherwise. It then appends the
     * fiscal year name (blank if the year is not found), the year-scope name, and each period
     * name, or "所有期间" when the set is empty. Each rule ends with ';', and the names are joined
     * with no separator.
     */
    public String getEffectiveSelectStr(long modelId) {
        StringBuilder str = new StringBuilder();
        Set<Long> periodIds;
        for (EffectivePeriodParam effectiveEntry : this.getEffectiveSet()) {
            periodIds = effectiveEntry.getEffectivePeriod();
            str.append("1".equals(effectiveEntry.getApplytype())?ResManager.loadKDString("适用","ContinueParamScopeData_1","fi-bcm-business",new Object[0]):ResManager.loadKDString("例外","ContinueParamScopeData_2","fi-bcm-business",new Object[0]));
            IDNumberTreeNode fyNode=MemberReader.findFyMemberById(modelId,effectiveEntry.getEffectiveyear());
            str.append(fyNode == IDNumberTreeNode.NotFoundTreeNode?"":fyNode.getName());
            str.append(YearScopeEnum.getEnumByType(effectiveEntry.getYearscope()).getName());
            if (!periodIds.isEmpty()) {
                for (Long periodId : effectiveEntry.getEffectivePeriod()) {
                    str.append(MemberReader.findPeriodMemberById(modelId, periodId).getName());
                }
            } else {
                str.append(ResManager.loadKDString("所有期间","ContinueParamScopeData_3","fi-bcm-business",new Object[0]));
            }
            str.append(';');
        }
        return str.toString();
    }

    /**
     * One effective-period rule. In getEffectiveSelectStr, an applytype of "1" reads as apply and
     * any other value reads as exception.
     */
    public static class EffectivePeriodParam implements Serializable {

        private String seq;
        private Long effectiveyear;
        private Set<Long> effectivePeriod;
        private String applytype;
        //期间范围
        private String yearscope;

        public String getSeq() {
            return seq;
        }

        public void setSeq(String seq) {
            this.seq = seq;
        }

        public Long getEffectiveyear() {
            return effectiveyear;
        }

        public void setEffectiveyear(Long effectiveyear) {
            this.effectiveyear = effectiveyear;
        }

        public Set<Long> getEffectivePeriod() {
            return effectivePeriod;
        }

        public void setEffectivePeriod(Set<Long> effectivePeriod) {
            this.effectivePeriod = effectivePeriod;
        }

        public String getApplytype() {
            return applytype;
        }

        public void setApplytype(String applytype) {
            this.applytype = applytype;
        }

        public String getYearscope() {
            return yearscope;
        }

        public void setYearscope(String yearscope) {
            this.yearscope = yearscope;
        }
    }
}
