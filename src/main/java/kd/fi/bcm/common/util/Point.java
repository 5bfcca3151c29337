/*
 * An immutable cell position compared by value, so it can serve as a key in hash maps and sets.
 */
package kd.fi.bcm.common.util;

/**
 * A cell of a sheet: column x and row y, both from 0.
 */
public class Point {

    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode() {
        // Equal points have equal x and y, so they hash alike.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x, y);
    }
}
