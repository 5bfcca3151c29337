/*
 * Holds the description of one report data area as plain mutable state, with two nested enums for
 * how its float members are shown and converted. JsonSerializerUtil writes and rebuilds it, and
 * SpreadManager reads its ranges, start position and extend info to locate cells.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * One data area of a report: its range (such as "B3:H20"), the range it had in the template
 * before floating rows or columns were expanded, where its data starts, its float base points and,
 * for an area of extended data, the extend info.
 */
public class PositionInfo {

    /** How the members of a float area are shown. */
    public enum FloatMemDisplayPattern {
        NAME,
        SIMPLENAME
    }

    /** How a MyCompany member of a float area is converted when data is collected. */
    public enum MyCompanyAutoConvent {
        /** Not converted: the associated member is used. */
        NO(0),
        /** Converted to MCNone. */
        MCNONE(1),
        /** Converted to the entity of the report. */
        ECUR(2);

        private final int index;

        MyCompanyAutoConvent(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Unknown indexes fall back to NO, so a stored index that matches no constant still reads
         * as a valid mode.
         */
        public static MyCompanyAutoConvent getByIndex(int index) {
            for (MyCompanyAutoConvent e : values()) {
                if (e.index == index) {
                    return e;
                }
            }
            return NO;
        }
    }

    private String areaRange;
    private String originalAreaRange;
    private String startPosition;
    /**
     * Defaults to NO, which readArea keeps when the text has no value.
     */
    private MyCompanyAutoConvent myCompanyAutoConvent = MyCompanyAutoConvent.NO;
    /**
     * Final and handed out directly by getBasePoints, so callers add base points to this list in
     * place.
     */
    private final List<BasePointInfo> basePoints = new ArrayList<>(4);
    private ExtendInfo extendInfo;

    /**
     * Leaves every range and the start position null; SpreadManager.startCol then needs an area
     * range set before use.
     */
    public PositionInfo() {
    }

    public PositionInfo(String areaRange, String startPosition) {
        this.areaRange = areaRange;
        // The original range starts equal to the current one until it is set separately.
        this.originalAreaRange = areaRange;
        this.startPosition = startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getOriginalAreaRange() {
        return originalAreaRange;
    }

    public void setOriginalAreaRange(String originalAreaRange) {
        this.originalAreaRange = originalAreaRange;
    }

    /** The first cell of the area's data, such as "B3". */
    public String getStartPosition() {
        return startPosition;
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }
}
