/*
 * Stand-in for the execute record of a report scheme of the platform's EPM base module
 * (kd.epm.epbs).
 */
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

public class McRptSchemeExecuteRecordBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String config;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
