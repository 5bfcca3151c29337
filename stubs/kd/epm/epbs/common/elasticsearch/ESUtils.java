/*
 * Stand-in for the resource helper of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ESUtils {

    /** The classpath resource as UTF-8 text; an error when it does not exist. */
    public static String getResourceFileAsString(String path) {
        try (InputStream in = ESUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("resource not found: " + path);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
