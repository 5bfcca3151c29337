/*
 * Stand-in for the platform's plug-in registration: an application names the class behind a
 * queue or a service in a properties file on its class path (key=class).
 */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfiguredClasses {

    private ConfiguredClasses() {
    }

    /** A new instance of the class the resource names under the key, or null when it names none. */
    public static Object newInstance(String resource, String key) throws IOException, ReflectiveOperationException {
        Properties names = new Properties();
        try (InputStream in = ConfiguredClasses.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                names.load(in);
            }
        }
        String cls = names.getProperty(key);
        return cls == null ? null : Class.forName(cls).getDeclaredConstructor().newInstance();
    }
}
