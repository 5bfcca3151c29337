// Stand-in for the platform's string helpers of the file service.
package kd.bos.fs.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
