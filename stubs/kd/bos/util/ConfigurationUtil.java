// Stand-in for the platform's configuration service: settings are the system properties of this
// process. A setting changed through setString is told to its observers.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, Object>>> OBSERVERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /** The observer is called with the key and the new value whenever the setting changes. */
    public static void observeChange(String key, BiConsumer<String, Object> observer) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public static void setString(String key, String value) {
        System.setProperty(key, value);
        for (BiConsumer<String, Object> observer : OBSERVERS.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            observer.accept(key, value);
        }
    }
}
