/*
 * Stores one member of a check formula's member range as keyed properties on a dynamic entity
 * object, with typed accessors for scope, limit type and member bound type.
 */
package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 勾稽公式成员范围中的一个成员：成员（或属性值）id、范围、限定类型与成员类型。
 */
public class ChkMember extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public void setScope(int scope) {
        put("scope", scope);
    }

    public int getScope() {
        // An unset scope reads as 0 rather than failing on unboxing.
        Integer scope = get("scope");
        return scope == null ? 0 : scope;
    }

    public void setLimittype(String limittype) {
        put("limittype", limittype);
    }

    /**
     * @see kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum
     */
    public String getLimittype() {
        return get("limittype");
    }

    public void setMembboundtype(String membboundtype) {
        put("membboundtype", membboundtype);
    }

    /**
     * @see kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum
     */
    public String getMembboundtype() {
        return get("membboundtype");
    }
}
