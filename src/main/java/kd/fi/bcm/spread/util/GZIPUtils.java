/*
 * Compresses a string by writing its UTF-8 bytes through a GZIPOutputStream into an in-memory
 * buffer, and returns the buffer's bytes.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of report JSON.
 */
public class GZIPUtils {

    /**
     * The gzip bytes of the UTF-8 text; null for null.
     */
    public static byte[] compress(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The buffer is read only after try-with-resources has closed the gzip stream, which is
        // when the gzip trailer is written. Reading it inside the block would give incomplete
        // data.
        return out.toByteArray();
    }
}
