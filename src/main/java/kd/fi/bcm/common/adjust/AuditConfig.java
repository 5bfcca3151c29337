/*
 * Holds per-user, per-model switches for the adjustment operations under flow control: one item
 * per operation type, each with an enable flag and a check flag. The list starts empty.
 * genDefaultConfigItem fills it with one all-off item for each flow-controlled type, and
 * setAuditConfig replaces it with a list supplied by the caller.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * A user's settings of the flow-controlled adjustment operations (audit, auto audit, send back)
 * in a model: per operation type, whether the setting is on and whether it is checked.
 */
public class AuditConfig {

    private final Long modelId;
    private final Long userId;
    private List<operationConfigItem> auditConfig = new ArrayList<>();

    public AuditConfig(Long modelId, Long userId) {
        this.modelId = modelId;
        this.userId = userId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getUserId() {
        return userId;
    }

    public List<operationConfigItem> getAuditConfig() {
        return auditConfig;
    }

    public void setAuditConfig(List<operationConfigItem> auditConfig) {
        // A null list is stored as an empty one, so getAuditConfig never returns null.
        this.auditConfig = auditConfig == null ? new ArrayList<>() : auditConfig;
    }

    /** Sets one item, both flags off, for each flow-controlled operation. */
    public void genDefaultConfigItem() {
        // A new list replaces the old one, dropping any items set before; types without flow
        // control get no item.
        auditConfig = new ArrayList<>();
        for (AdjustOperTypeEnum type : AdjustOperTypeEnum.values()) {
            if (type.isFlowControl()) {
                auditConfig.add(new operationConfigItem(type.getOperation(), false, false));
            }
        }
    }

    /** The setting of one operation type (kept as JSON). */
    public static class operationConfigItem {

        private String type;
        private boolean enable;
        private boolean check;

        /**
         * The no-argument constructor and the setters let an item be filled field by field, as
         * when it is read back from JSON.
         */
        public operationConfigItem() {
        }

        public operationConfigItem(String type, boolean enable, boolean check) {
            this.type = type;
            this.enable = enable;
            this.check = check;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
