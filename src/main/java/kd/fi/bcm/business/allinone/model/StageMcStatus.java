/*
 * Summarises one stage of an org's merge control: the EC and PC flow statuses, their check
 * statuses, and whether any convert record of the stage has entered the flow. Missing stage
 * records are allowed; their flows become empty statuses and their check statuses null.
 * DefaultStageMcStatus is one shared all-empty instance, and its flows can be changed through the
 * setters like any other.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 阶段合并控制状态（bcm_stagecontrolstatus）：一个阶段下 EC、PC 及各折算币记录的状态
 */
public class StageMcStatus {

    public static final StageMcStatus DefaultStageMcStatus = new StageMcStatus(null, null, Collections.emptyList());

    private final McStatus.Status flow;
    private final McStatus.Status pcFlow;
    private final String chkStatus;
    private final String pcChkStatus;
    private final boolean existOneConvertSubmit;

    public StageMcStatus(DynamicObject ecStageData, DynamicObject pcStageData, List<DynamicObject> convertStageData) {
        this.flow = McStatus.Status.flowOf(ecStageData);
        this.pcFlow = McStatus.Status.flowOf(pcStageData);
        this.chkStatus = ecStageData == null ? null : ecStageData.getString("chkstatus");
        this.pcChkStatus = pcStageData == null ? null : pcStageData.getString("chkstatus");
        boolean exist = false;
        for (DynamicObject cvt : convertStageData) {
            // Stops at the first convert row that is submitted, or that is at B with a flow task.
            if (McStatus.Status.flowOf(cvt).isFlowSubmit()) {
                exist = true;
                break;
            }
        }
        this.existOneConvertSubmit = exist;
    }

    public McStatus.Status getFlow() {
        return flow;
    }

    public McStatus.Status getPcFlow() {
        return pcFlow;
    }

    public String getEcFlowStatus() {
        return flow.getStatus();
    }

    public String getPcFlowStatus() {
        return pcFlow.getStatus();
    }

    /**
     * Changes the cached EC flow status, so later checks of this stage see it.
     */
    public void setEcFlowStatus(String status) {
        flow.setStatus(status);
    }

    public void setPcFlowStatus(String status) {
        pcFlow.setStatus(status);
    }

    /**
     * Zero when the stage has no EC record.
     */
    public long getEcFlowTaskId() {
        return flow.getFlowTaskId();
    }

    public long getPcFlowTaskId() {
        return pcFlow.getFlowTaskId();
    }

    public String getChkStatus() {
        return chkStatus;
    }

    public String getPcChkStatus() {
        return pcChkStatus;
    }

    public boolean isEcChkSuccess() {
        // A null check status, from a missing record, reads as not successful.
        return "C".equals(chkStatus);
    }

    public boolean isPcChkSuccess() {
        return "C".equals(pcChkStatus);
    }

    public boolean isExistOneConvertSubmit() {
        return existOneConvertSubmit;
    }
}
