/*
 * Organisation tree node keeping number, storage type, a display name without the statistics
 * suffix (finalname) and a report edit status set later. The second constructor builds it from a
 * cached member node.
 */
package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 组织树节点：编码、存储类型、不带统计后缀的显示名（finalname）与报表填报状态
 */
public class OrgTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String storageType;
    private final String finalname;
    /**
     * Null until setReportEditStatus is called.
     */
    private String reportEditStatus;

    public OrgTreeNode(String id, String name, String number, String storageType, String finalname) {
        super(id, name);
        this.number = number;
        this.storageType = storageType;
        this.finalname = finalname;
    }

    public OrgTreeNode(IDNumberTreeNode node, String formatName) {
        // formatName serves as both the node name and finalname; the numeric id and the storage
        // type are turned into text with String.valueOf.
        this(String.valueOf(node.getId()), formatName, node.getNumber(), String.valueOf(node.getStorageType()), formatName);
    }

    public String getNumber() {
        return number;
    }

    public String getFinalname() {
        return finalname;
    }

    public String getReportEditStatus() {
        return reportEditStatus;
    }

    public void setReportEditStatus(String reportEditStatus) {
        this.reportEditStatus = reportEditStatus;
    }
}
