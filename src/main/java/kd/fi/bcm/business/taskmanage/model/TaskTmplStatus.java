/*
 * Holds counts that are filled in after construction. The total is fixed, setEcStatus replaces the
 * single ec triple, and addPcStatus adds one triple per organisation id.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户任务的报表状态统计：模板总数，及本币（ec）与各实际组织按上级币种（pc）的完成、提交、审核通过数量
 */
public class TaskTmplStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int total;
    /**
     * Index 0 is complete, 1 is commit and 2 is chkup, in the setters' argument order. The array
     * stays all zero until setEcStatus is called.
     */
    private int[] ecStatus = new int[3];
    private final Map<Long, int[]> pcStatus = new HashMap<>(4);

    public TaskTmplStatus(int total) {
        this.total = total;
    }

    public void setEcStatus(int complete, int commit, int chkup) {
        this.ecStatus = new int[]{complete, commit, chkup};
    }

    public void addPcStatus(Long orgId, int complete, int commit, int chkup) {
        // A second call with the same orgId overwrites the earlier triple.
        pcStatus.put(orgId, new int[]{complete, commit, chkup});
    }
}
