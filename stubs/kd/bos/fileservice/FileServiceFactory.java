// Stand-in for the platform's file service factory: attachments are the files under the folder
// kd-attachments of the system temp dir, a file's url being its path below that folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "kd-attachments").toAbsolutePath().normalize();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return url -> {
            String relative = url.startsWith("/") ? url.substring(1) : url;
            Path file = ROOT.resolve(relative).normalize();
            if (!file.startsWith(ROOT)) {
                throw new IllegalArgumentException("Not an attachment url: " + url);
            }
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
