/*
 * Stand-in for the import/export helper of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

public class ImportAndExportUtil {

    /** Writes the workbook to the temporary file cache and returns its download URL. */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 10000);
        }
    }
}
