/*
 * Serializable pair of one permission and the set of member ids holding it.
 */
package kd.fi.bcm.business.permission.perm;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * 一种权限及拥有该权限的成员id
 */
public class PermPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    public PermEnum perm;

    /**
     * Starts as an empty set, so getPermSet never returns null unless setPermSet is given null;
     * the set is handed out and replaced directly, without copying, so changes by callers show
     * here.
     */
    private Set<Long> permSet = new HashSet<>(16);

    public PermEnum getPerm() {
        return perm;
    }

    public void setPerm(PermEnum perm) {
        this.perm = perm;
    }

    public Set<Long> getPermSet() {
        return permSet;
    }

    public void setPermSet(Set<Long> permSet) {
        this.permSet = permSet;
    }

    @Override
    public String toString() {
        return perm + ":" + permSet.size();
    }
}
