/*
 * Post-operation hook for updated report objects: excuteAfterEvent leaves the array untouched and
 * returns the same instance for chaining.
 */
package kd.fi.bcm.business.reportlist.event;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportStatusOpAfterEvent {


    public ReportStatusOpAfterEvent excuteAfterEvent(DynamicObject[] updateReports){

        return this;
    }

}
