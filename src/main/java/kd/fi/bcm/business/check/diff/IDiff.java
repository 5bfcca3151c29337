/*
 * Describes a record whose entries can be balanced group by group. In CheckRecord, diffProcess
 * handles one group key per call using the two sides' sums, and a group map set here overrides the
 * mode argument for the groups it lists.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.model.key.CheckTmpl;

/**
 * 可做差异平衡的数据（对账记录）
 */
public interface IDiff {

    long getModelid();

    boolean isSingleDC();

    List<? extends IDiffEntry> getEntries();

    CheckTmpl getTmpl();

    BigDecimal getDifference();

    void setDifference(BigDecimal difference);

    void setDifference2(BigDecimal difference2);

    void setDiffMode(int diffMode);

    void setGroupDiffMap(Map<String, Integer> groupDiffMap);

    void setParamMap(Map<String, Map<String, String>> paramMap);

    /**
     * 把一个分组的差额写到该分组的差额行
     */
    void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, int diffMethod);

    /**
     * 按差额确定记录类型
     */
    void dealRecordTypeEnum();
}
