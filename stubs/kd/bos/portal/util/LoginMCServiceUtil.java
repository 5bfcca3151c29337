/*
 * Stand-in for the platform's management-centre settings of sign-in (not rebuilt): read from the
 * system properties.
 */
package kd.bos.portal.util;

public final class LoginMCServiceUtil {

    private LoginMCServiceUtil() {
    }

    public static String getMcData(String key) {
        return System.getProperty(key);
    }
}
