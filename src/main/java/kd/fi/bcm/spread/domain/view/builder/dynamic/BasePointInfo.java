/*
 * Holds the floating settings of one base point: its current and template ranges, the float
 * direction, its dimension lines and an optional MyCompany conversion. The two-argument
 * constructor sets both ranges to the same text, and setDynaRange moves only the current one, so
 * getOriginalDynaRange still returns the range first given.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * A float base point of a data area: the range that floats (dynaRange, such as "B5:F5"), the
 * range it had in the template, the direction it floats in and its dimension lines.
 * A horizontal base point floats columns; a vertical one floats rows.
 */
public class BasePointInfo {

    private String dynaRange;
    private String originalDynaRange;
    private boolean directHoriz;
    private PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent;
    /**
     * Live list that starts empty; callers add lines to it directly.
     */
    private final List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>(4);

    /**
     * Leaves both ranges and the conversion null and directHoriz false; no setter exists for the
     * direction, so such an instance stays vertical.
     */
    public BasePointInfo() {
    }

    public BasePointInfo(String dynaRange, boolean directHoriz) {
        this.dynaRange = dynaRange;
        this.originalDynaRange = dynaRange;
        this.directHoriz = directHoriz;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getOriginalDynaRange() {
        return originalDynaRange;
    }

    public void setOriginalDynaRange(String originalDynaRange) {
        this.originalDynaRange = originalDynaRange;
    }

    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    public void setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    /**
     * The MyCompany conversion of this base point; one that sets none takes that of its area. With
     * no area given, only the base point's own setting is returned (null when it has none).
     */
    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(PositionInfo position) {
        if (myCompanyAutoConvent != null || position == null) {
            return myCompanyAutoConvent;
        }
        // Example: own setting null and the area's null gives NO; own setting null and the area's
        // set gives the area's value.
        return position.getMyCompanyAutoConvent() != null ? position.getMyCompanyAutoConvent()
                : PositionInfo.MyCompanyAutoConvent.NO;
    }
}
