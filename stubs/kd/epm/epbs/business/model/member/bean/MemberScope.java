/*
 * Stand-in for the member scope bean of the platform's EPM base module (kd.epm.epbs): a member
 * (or a custom property value) with its range value. Id 0 or -1 means the id is not resolved.
 */
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class MemberScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id = 0L;
    private String number;
    private int scope;
    private boolean member = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }
}
