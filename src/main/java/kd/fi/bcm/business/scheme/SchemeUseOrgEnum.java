/*
 * Lists the organization ranges a scheme may apply to. Each has a string index ("0" all, "1"
 * merge, "2" leaf) and a display name loaded from the "fi-bcm-business" resources.
 */
package kd.fi.bcm.business.scheme;

import kd.bos.dataentity.resource.ResManager;

/**
 * 方案组织可选范围
 */
public enum SchemeUseOrgEnum {
    /**
     * The display names are loaded once, when the constants are created.
     */
    AllOrg("0", getAllOrg()),
    MergeOrg("1", getMergeOrg()),
    LeafOrg("2", getLeafOrg());

    private String index;
    private String name;

    SchemeUseOrgEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    private static String getAllOrg(){return ResManager.loadKDString("所有组织", "SchemeUseOrgEnum_0",
            "fi-bcm-business", new Object[0]);}
    private static String getMergeOrg(){return ResManager.loadKDString("合并组织", "SchemeUseOrgEnum_1",
            "fi-bcm-business", new Object[0]);}
    private static String getLeafOrg(){return ResManager.loadKDString("单体组织", "SchemeUseOrgEnum_2",
            "fi-bcm-business", new Object[0]);}

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
