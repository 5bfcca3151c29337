/*
 * One dimension's member permissions for a model: a default permission plus packages listing the
 * members whose permission differs. getPermEnum answers for a single member by searching the
 * packages in list order.
 */
package kd.fi.bcm.business.permission.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * 一个维度的成员权限：默认权限，及与默认不同的各权限成员集合
 */
public class PermPackageList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    /**
     * Null until setDefaultPerm is called, and then returned for every member in no package.
     */
    private PermEnum defaultPerm;

    private final List<PermPackage> list = new ArrayList<>(2);

    public PermPackageList(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public PermEnum getDefaultPerm() {
        return defaultPerm;
    }

    public void setDefaultPerm(PermEnum defaultPerm) {
        this.defaultPerm = defaultPerm;
    }

    public List<PermPackage> getList() {
        return list;
    }

    /**
     * The permission of the member: that of the package holding it, else the default.
     */
    public PermEnum getPermEnum(Long memberId) {
        for (PermPackage permPackage : list) {
            // The first package containing the member wins, so a member placed in two packages
            // gets the permission of the earlier one.
            if (permPackage.getPermSet().contains(memberId)) {
                return permPackage.getPerm();
            }
        }
        return defaultPerm;
    }

    @Override
    public String toString() {
        return "default:" + defaultPerm + " " + list;
    }
}
