/*
 * Tests whether one cell range lies inside another by comparing their normalized corners.
 */
package kd.fi.bcm.common.util;

/**
 * Areas of a report sheet.
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    /** Whether the range (A1:B2) lies wholly inside the area (A1:D9). */
    public static boolean isInArea(String range, String area) {
        RangeModel r = new RangeModel(range);
        RangeModel a = new RangeModel(area);
        // The bounds are inclusive, so a range equal to the area lies inside it.
        return a.getX_start() <= r.getX_start() && r.getX_end() <= a.getX_end()
                && a.getY_start() <= r.getY_start() && r.getY_end() <= a.getY_end();
    }
}
