/*
 * Parses a range text into its normalized corner columns and rows, which SpreadAreaUtil compares
 * and toString writes back.
 */
package kd.fi.bcm.common.util;

/**
 * A rectangle of cells written as A1:C3 (one cell alone as A1): its columns (x) and rows (y),
 * from 0, both ends included.
 */
public class RangeModel {

    private final int xStart;
    private final int yStart;
    private final int xEnd;
    private final int yEnd;

    public RangeModel(String range) {
        // Without a colon, the one cell is both corners.
        String[] ends = range.trim().split(":");
        Point start = ExcelUtils.pos2Point(ends[0]);
        Point end = ExcelUtils.pos2Point(ends.length > 1 ? ends[1] : ends[0]);
        // min and max order the corners, so C3:A1 gives the same range as A1:C3, with columns 0 to
        // 2 and rows 0 to 2.
        this.xStart = Math.min(start.x, end.x);
        this.yStart = Math.min(start.y, end.y);
        this.xEnd = Math.max(start.x, end.x);
        this.yEnd = Math.max(start.y, end.y);
    }

    public int getX_start() {
        return xStart;
    }

    public int getY_start() {
        return yStart;
    }

    public int getX_end() {
        return xEnd;
    }

    public int getY_end() {
        return yEnd;
    }

    @Override
    public String toString() {
        // A single cell comes back as A1:A1.
        return ExcelUtils.xy2Pos(xStart, yStart) + ":" + ExcelUtils.xy2Pos(xEnd, yEnd);
    }
}
