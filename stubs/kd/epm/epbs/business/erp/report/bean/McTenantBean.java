/*
 * Stand-in for the tenant of a report scheme of the platform's EPM base module (kd.epm.epbs):
 * its code and whether it is the tenant the code runs in.
 */
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

public class McTenantBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private boolean self;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }
}
