/*
 * Defines four extension points, each pairing a multi-language description with a name string and
 * a one-letter type code from A to D. getType and getExtParentClzName return those two strings,
 * and the description is only stored.
 */
package kd.fi.bcm.business.reportlist;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ExtendAccessEnum {

    IBizStatusAccess(new MultiLangEnumBridge("报表锁定链控制", "ExtendAccessEnum_0", "fi-bcm-business"), "IBizStatusAccess", "A"),
    
    ReportListValidator(new MultiLangEnumBridge("编制列表报表记录状态操作前置校验", "ExtendAccessEnum_1", "fi-bcm-business"),
    		"ReportListValidator", "B"),
    
    ReportStatusOpAfterEvent(new MultiLangEnumBridge("编制列表报表记录状态操作后置操作事件", "ExtendAccessEnum_2", "fi-bcm-business"),
    		"ReportStatusOpAfterEvent", "C"),
    
    DataIntegrationValidator(new MultiLangEnumBridge("数据集成校验", "ExtendAccessEnum_3", "fi-bcm-business"),
    		"DataIntegrationValidator", "D");
    
    private MultiLangEnumBridge desc;
    /**
     * In every constant this value equals the constant's own name.
     */
    private String extParentClzName;
    private String type;


    private ExtendAccessEnum(MultiLangEnumBridge desc, String extParentClzName, String type) {
        this.desc = desc;
        this.extParentClzName = extParentClzName;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getExtParentClzName() {
        return extParentClzName;
    }
}
