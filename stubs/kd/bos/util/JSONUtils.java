// Stand-in for the platform's JSON helpers, through Jackson.
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {

    /** A whole number read into an untyped value (an id) is a Long, as it was written. */
    private static final ObjectMapper MAPPER = SerializationUtils.getObjectMapper2().copy()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }

    public static <T> T parse(String json, Class<T> type) {
        try {
            return cast(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
