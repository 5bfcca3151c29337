/*
 * Bean that holds the list of field details; the list starts empty, but setDetails stores its
 * argument as given, so null can replace it.
 */
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A data-management model with its fields, as the formula service returns it (read from JSON).
 */
public class EPMDataVo {

    private List<EPMDataDetailVo> details = new ArrayList<>();

    public List<EPMDataDetailVo> getDetails() {
        return details;
    }

    public void setDetails(List<EPMDataDetailVo> details) {
        this.details = details;
    }
}
