/*
 * Wraps one shared ObjectMapper, configured once, for writing and reading JSON. Jackson's I/O
 * failures come back as UncheckedIOException, so callers need no throws clause.
 */
package kd.fi.bcm.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Objects to JSON and back, through Jackson.
 */
public class JacksonUtils {

    /**
     * Unknown fields in the input are skipped, and objects with no properties are written as {}
     * instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtils() {
    }

    public static String toJson(Object value) {
        try {
            // A null value is written as the text null.
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Null or empty text gives null, not an empty object, so callers must check the result.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
