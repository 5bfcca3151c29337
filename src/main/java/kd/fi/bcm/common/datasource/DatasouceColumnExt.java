/*
 * Adds dsOrgNumber and dsOrgType as plain settable strings beside the inherited column fields.
 * Both start null, and toString still shows only the inherited number and type.
 */
package kd.fi.bcm.common.datasource;

/**
 * A data source column as the integration stores it, with the number and type that the data
 * source gave it.
 */
public class DatasouceColumnExt extends DatasouceColumn {

    private String dsOrgNumber;
    private String dsOrgType;

    public String getDsOrgNumber() {
        return dsOrgNumber;
    }

    public void setDsOrgNumber(String dsOrgNumber) {
        this.dsOrgNumber = dsOrgNumber;
    }

    public String getDsOrgType() {
        return dsOrgType;
    }

    public void setDsOrgType(String dsOrgType) {
        this.dsOrgType = dsOrgType;
    }
}
