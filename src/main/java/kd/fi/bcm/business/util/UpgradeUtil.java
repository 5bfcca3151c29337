/*
 * Builds the comma-separated list of parameter marks for parameterized SQL.
 */
package kd.fi.bcm.business.util;

/**
 * 升级用的 SQL 拼接
 */
public class UpgradeUtil {

    private UpgradeUtil() {
    }

    /**
     * count parameter marks joined by commas, e.g. 3 gives "?,?,?"; 0 gives "".
     */
    public static String placeHolder(int count) {
        // A negative count throws from the StringBuilder constructor.
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
