/*
 * Keeps debug lines in a static map by run key, appending each line with a newline until
 * removeCollectLogs drops the key. A key that is never removed stays for the life of the process.
 */
package kd.fi.bcm.computing.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The debug log lines that rule runs collect, by run key (such as "progressId|entity").
 */
public class ScriptDebugLogInfoUtil {

    private static final Map<String, StringBuffer> LOGS = new ConcurrentHashMap<>(16);

    public static void addCollectLog(String key, String line) {
        // computeIfAbsent creates the buffer only once per key, even when several threads add to a
        // new key at the same time.
        LOGS.computeIfAbsent(key, k -> new StringBuffer()).append(line).append('\n');
    }

    /** The lines collected under the key; empty when there are none. */
    public static String getCollectLogs(String key) {
        StringBuffer sb = LOGS.get(key);
        return sb == null ? "" : sb.toString();
    }

    public static void removeCollectLogs(String key) {
        LOGS.remove(key);
    }
}
