/*
 * Stand-in for the platform's login configuration switch (part of sign-in, not rebuilt): on when
 * the system property login.config.enable is true.
 */
package kd.bos.portal.util;

public final class LoginConfigUtils {

    private LoginConfigUtils() {
    }

    public static boolean isEnableLoginConfig() {
        return Boolean.parseBoolean(System.getProperty("login.config.enable"));
    }
}
