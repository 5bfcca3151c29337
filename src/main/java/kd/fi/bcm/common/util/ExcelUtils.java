package kd.fi.bcm.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cell positions written as in a spreadsheet (A1, $B$3) and their column (x) and row (y) indexes,
 * both from 0.
 */
public class ExcelUtils {

    private static final Pattern POSITION = Pattern.compile("^\\$?([A-Za-z]+)\\$?([0-9]+)$");

    private ExcelUtils() {
    }

    /** The position of column x and row y: xy2Pos(1, 2) is B3. */
    public static String xy2Pos(int x, int y) {
        StringBuilder column = new StringBuilder();
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            column.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return column.append(y + 1).toString();
    }

    public static Point pos2Point(String position) {
        Matcher m = POSITION.matcher(position.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a cell position: " + position);
        }
        int x = 0;
        for (char c : m.group(1).toUpperCase().toCharArray()) {
            x = x * 26 + (c - 'A' + 1);
        }
        return new Point(x - 1, Integer.parseInt(m.group(2)) - 1);
    }

    public static int pos2X(String position) {
        return pos2Point(position).x;
    }

    public static int pos2Y(String position) {
        return pos2Point(position).y;
    }

    /** Whether the two ranges (A1:C3) have a cell in common. */
    public static boolean isOverlap(String range1, String range2) {
        RangeModel a = new RangeModel(range1);
        RangeModel b = new RangeModel(range2);
        return a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()
                && a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end();
    }
}
