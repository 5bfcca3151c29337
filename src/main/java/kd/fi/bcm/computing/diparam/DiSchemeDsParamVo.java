/*
 * A name with its list of values for one data-source parameter of an integration scheme; both stay
 * null until set.
 */
package kd.fi.bcm.computing.diparam;

import java.util.List;

/**
 * One parameter of an integration scheme's data source: its name and values, as stored in the
 * scheme's JSON.
 */
public class DiSchemeDsParamVo {

    private String name;
    private List<String> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
