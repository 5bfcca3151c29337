/*
 * Holds one org's merge control status as Status items read from its EC and PC records, plus a
 * convert flow chosen from all convert records. The constructor accepts null records and turns
 * each missing one into an empty status, so the getters never return null. The static finders hand
 * loading to MergeStatusHelper. setEcFlow and setPcFlow change the held Status objects, so every
 * holder of the same McStatus sees a changed flow.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

/**
 * 合并控制状态：由组织的本位币(EC)与折算币(PC)控制记录（bcm_mergecontrolstatus）构成。
 * 状态码: "" 未操作, A 待处理, B 处理中/已驳回, C 已完成(已提交), D 已归档, E 失败, F 需执行, U 驳回, Z 执行中。
 */
public class McStatus {

    private final Status flow;
    private final Status pcFlow;
    private final Status calculate;
    private final Status convert;
    private final Status archive;
    private final Status mergeStatus;
    private final Status chkStatus;
    private final Status pcChkStatus;
    private final Status convertFlow;

    public McStatus(DynamicObject ecData, DynamicObject pcData, List<DynamicObject> allConvertData) {
        this.flow = Status.flowOf(ecData);
        this.pcFlow = Status.flowOf(pcData);
        this.calculate = Status.of(ecData, "calculatestatus");
        this.convert = Status.of(pcData, "calculatestatus");
        // The archive item reads C as archived, unlike the other items, which use D.
        this.archive = Status.archiveOf(ecData == null ? null : ecData.getString("archivestatus"));
        this.mergeStatus = Status.of(ecData, "mergestatus");
        this.chkStatus = Status.of(ecData, "chkstatus");
        this.pcChkStatus = Status.of(pcData, "chkstatus");
        // Without a submitted convert record, the convert flow stays an empty status. Example:
        // records with B and no task, then B with task 7, pick the second.
        Status cvtFlow = new Status("", 0L, "");
        if (allConvertData != null) {
            for (DynamicObject cvt : allConvertData) {
                Status s = Status.flowOf(cvt);
                if (s.isFlowSubmit()) {
                    cvtFlow = s;
                    break;
                }
            }
        }
        this.convertFlow = cvtFlow;
    }

    /**
     * The ids may be given as any number or numeric text, as the callers hold them.
     */
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        // The helper takes orgId last, after periodId.
        return MergeStatusHelper.getMcStatus(toLong(modelId), toLong(scenarioId), toLong(yearId), toLong(periodId), toLong(orgId));
    }

    private static Long toLong(Object id) {
        if (id == null || id instanceof Long) {
            return (Long) id;
        }
        // Other numbers are narrowed with longValue, so Integer 5 gives 5. Text is trimmed first,
        // so ' 123 ' gives 123, and non-numeric text throws NumberFormatException.
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(id.toString().trim());
    }

    public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, String currencyNumber) {
        return MergeStatusHelper.getMcStatusByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber);
    }

    public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Collection<Long> orgIds, Long scenarioId, Long yearId, Long periodId) {
        return MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds);
    }

    public Status getFlow() {
        return flow;
    }

    public Status getPcFlow() {
        return pcFlow;
    }

    public Status getCalculate() {
        return calculate;
    }

    public Status getConvert() {
        return convert;
    }

    public Status getArchive() {
        return archive;
    }

    public Status getMergeStatus() {
        return mergeStatus;
    }

    public Status getChkStatus() {
        return chkStatus;
    }

    public Status getPcChkStatus() {
        return pcChkStatus;
    }

    /**
     * 折算币流程：任一折算记录已进入流程（提交或审批后驳回）即视为已提交
     */
    public Status getConvertFlow() {
        return convertFlow;
    }

    /**
     * Changes the EC flow status in place; the flow task id and action stay as read.
     */
    public void setEcFlow(String status) {
        flow.status = status;
    }

    public void setPcFlow(String status) {
        pcFlow.status = status;
    }

    /**
     * 单项状态
     */
    public static class Status {
        private String status;
        private final long flowTaskId;
        private final String action;
        private final boolean archiveItem;

        Status(String status, long flowTaskId, String action) {
            this(status, flowTaskId, action, false);
        }

        private Status(String status, long flowTaskId, String action, boolean archiveItem) {
            // Null status and action become empty text, so isNone and the code comparisons never
            // meet null.
            this.status = status == null ? "" : status;
            this.flowTaskId = flowTaskId;
            this.action = action == null ? "" : action;
            this.archiveItem = archiveItem;
        }

        static Status of(DynamicObject data, String field) {
            return new Status(data == null ? "" : data.getString(field), 0L, "");
        }

        static Status flowOf(DynamicObject data) {
            if (data == null) {
                return new Status("", 0L, "");
            }
            // Reads the status, the flow task id and the task action from the record's flowtask
            // reference.
            return new Status(data.getString("flowstatus"), data.getLong("flowtask.id"), data.getString("flowtask.action"));
        }

        static Status archiveOf(String status) {
            return new Status(status, 0L, "", true);
        }

        public String getStatus() {
            return status;
        }

        void setStatus(String status) {
            this.status = status;
        }

        long getFlowTaskId() {
            return flowTaskId;
        }

        public boolean isNone() {
            return status.isEmpty();
        }

        public boolean isSuccess() {
            return "C".equals(status);
        }

        /**
         * The same C code means success on calculation items and submitted on flow items.
         */
        public boolean isSubmit() {
            return "C".equals(status);
        }

        /**
         * 已进入流程：已提交，或在流程中审批/驳回（有流程任务）
         */
        public boolean isFlowSubmit() {
            // Example: status B with task 12 counts, B with task 0 does not.
            return "C".equals(status) || ("B".equals(status) && flowTaskId > 0L);
        }

        /**
         * 已提交或处于审批中
         */
        public boolean isSubmitOrApproval() {
            // Approval is read from the task action alone, so any status with an approval action
            // passes.
            return "C".equals(status) || StageOpTypeEnum.APPR.getCode().equals(action);
        }

        public boolean isProcessing() {
            return "Z".equals(status);
        }

        /**
         * 需处理：已有状态但未完成、未执行中、未归档
         */
        public boolean isNeeded() {
            // Example: A, B, E, F and U are needed; empty, C, Z and D are not.
            return !isNone() && !"C".equals(status) && !"Z".equals(status) && !"D".equals(status);
        }

        /**
         * 归档项以 C 表示已归档；其他状态项以 D（已归档）表示
         */
        public boolean isArchive() {
            return archiveItem ? "C".equals(status) : "D".equals(status);
        }
    }
}
