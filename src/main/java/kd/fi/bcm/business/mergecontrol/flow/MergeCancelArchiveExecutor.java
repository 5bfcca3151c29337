/*
 * Reuses the archive flow with two changes: only archived orgs pass, whether or not their flow is
 * submitted, and the status written is B instead of C.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeMessage;

/**
 * 取消归档：已归档的组织，归档状态改回未归档（B）
 */
public class MergeCancelArchiveExecutor extends MergeArchiveExecutor {

    @Override
    protected String skipReason(McStatus status) {
        return status.getArchive().isArchive() ? null : MergeMessage.NOT_ARCHIVE.getText();
    }

    @Override
    protected String archiveStatus() {
        return "B";
    }
}
