/*
 * Tells whether a feature key is switched off by reading a comma-separated system property on
 * every call, so a change to the property takes effect at once.
 */
package kd.fi.bcm.common.util;

import java.util.Arrays;

/**
 * Features of the application that the installation turns off (the system property
 * bcm.cm.blacklist, a comma separated list of feature keys such as CMLink).
 */
public class BlackListUtils {

    private BlackListUtils() {
    }

    /** Whether the feature is on the blacklist of the consolidation application. */
    public static boolean hasFeatureInCm(String feature) {
        String list = System.getProperty("bcm.cm.blacklist", "");
        // Entries are trimmed and compared exactly and with case: " CMLink , X" matches CMLink but
        // not cmlink.
        return Arrays.stream(list.split(",")).map(String::trim).anyMatch(f -> f.equals(feature));
    }
}
