/*
 * Validator for selected report-list objects. validate returns the same instance, so a caller can
 * chain getResult, which hands back the internal Long-to-String map itself rather than a copy.
 */
package kd.fi.bcm.business.reportlist.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.annotation.SDKMark;

@SDKMark
public class ReportListValidator {

    /**
     * Presized to 16, so it starts empty; anything a caller puts into the map returned by
     * getResult lands here.
     */
    Map<Long, String> result = new HashMap<>(16);


    public ReportListValidator validate(DynamicObject[] selRptListDys){

        return this;
    }

    public Map<Long, String> getResult() {
        return result;
    }
}
