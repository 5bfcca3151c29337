// Stand-in for the platform's temporary file cache: files are kept under a folder of the system
// temp dir and are reached through the url they were saved under until their timeout passes.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private static final String URL_PREFIX = "tempfile/download.do?id=";

    private final Path folder = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile");
    private final Map<String, Long> expireTimes = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Path dir = Files.createDirectories(folder.resolve(id));
            Files.copy(in, dir.resolve(Paths.get(fileName).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expireTimes.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return URL_PREFIX + id + "&name=" + fileName;
    }

    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        return saveAsUrl(fileName, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public boolean exists(String url) {
        return file(url) != null;
    }

    public InputStream getInputStream(String url) {
        Path file = file(url);
        if (file == null) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String url) {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            return null;
        }
        String rest = url.substring(URL_PREFIX.length());
        int amp = rest.indexOf('&');
        String id = amp < 0 ? rest : rest.substring(0, amp);
        Long expire = expireTimes.get(id);
        if (expire == null || expire < System.currentTimeMillis()) {
            return null;
        }
        try (java.util.stream.Stream<Path> files = Files.list(folder.resolve(id))) {
            return files.findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
