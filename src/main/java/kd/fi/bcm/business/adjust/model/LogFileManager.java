/*
 * Appends text to per-name .txt log files in a directory built from the JVM temp directory, a
 * fixed LogFileManager folder and the name given to the constructor. Outside a beginWriteLog and
 * endWriteLog bracket each writeLog call appends at once. Inside it, text is buffered per file
 * name and flushed when a buffer passes 1000 characters, and endWriteLog writes whatever remains.
 * Static helpers locate or delete such a directory and upload a finished file to the temp file
 * cache for a URL.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;

public class LogFileManager {
    private static final Log log = LogFactory.getLog(LogFileManager.class);

    private static final String staticTempDirectory = "LogFileManager";

    /**
     * Switches writeLog between immediate appends when false and per-file buffering when true.
     */
    private final AtomicBoolean beginWriteLog = new AtomicBoolean(Boolean.FALSE);

    /**
     * One File per log name, made on first use; saveTempFile locks on that same instance, so
     * writes to one name within this manager do not interleave.
     */
    private final Map<String, File> tmpFileMap = new ConcurrentHashMap<>(16);
    private final Map<String, StringBuilder> tmpStringBufferMap = new ConcurrentHashMap<>(16);

    private final String tempDirectory;

    public LogFileManager(String tempDirectory) {
        this.tempDirectory = tempDirectory;
        // The directory is created up front, so a failure to create it makes the constructor throw
        // KDBizException.
        initDataFileDir();
    }

    public void writeLog(String logFileName, String logData) {
        // A null name drops the text without writing anything.
        if (logFileName == null)
            return;
        StringBuilder sb = this.beginWriteLog.get() ? tmpStringBufferMap.computeIfAbsent(logFileName, k -> new StringBuilder()) : null;

        String directoryPath = LogFileManager.getTempDirectoryPath(this.tempDirectory);
        // Each piece is prefixed with CRLF, so a new file starts with an empty first line.
        if (sb == null)
            this.saveTempFile(tmpFileMap.computeIfAbsent(logFileName, k -> new File(directoryPath, String.format("%s.%s", logFileName, "txt"))), "\r\n" + logData);
        else {
            sb.append("\r\n").append(logData);
            // flush buffered log to file once it grows large enough
            if (sb.length() > 1000) {
                this.saveTempFile(tmpFileMap.computeIfAbsent(logFileName, k -> new File(directoryPath, String.format("%s.%s", logFileName, "txt"))), sb.toString());
                sb.setLength(0);
            }
        }
    }

    public void beginWriteLog() {
        this.beginWriteLog.set(true);
    }

    public void endWriteLog() {
        // The flag is cleared before the flush, so the writeLog calls made for each leftover
        // buffer append straight to files instead of buffering again; the buffers are then
        // discarded.
        this.beginWriteLog.set(false);
        this.tmpStringBufferMap.forEach((logFileName, sb) -> {
            if (sb != null && sb.length() != 0) {
                this.writeLog(logFileName, sb.toString());
            }
        });
        this.tmpStringBufferMap.clear();
    }

    /**
     * Appends to an existing file or creates a new one; if createNewFile returns false, this call
     * returns and its text is not written. Text is encoded with the platform default charset. A
     * failed close of the file stream is only logged, while other I/O errors are logged and
     * rethrown as KDBizException.
     */
    private void saveTempFile(File dataFile, String logData) {
        if (dataFile == null)
            return;
        synchronized(dataFile) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Throwable primaryError = null;

                try {
                    FileOutputStream fileOutputStream = null;
                    try {
                        if (dataFile.exists()) {
                            fileOutputStream = new FileOutputStream(dataFile, true);
                        } else {
                            if (!dataFile.createNewFile()) {
                                return;
                            }
                            fileOutputStream = new FileOutputStream(dataFile);
                        }
                        out.write(logData.getBytes());
                        fileOutputStream.write(out.toByteArray());
                    } finally {
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException closeError) {
                                log.error(closeError.getMessage(), closeError);
                            }
                        }
                    }
                } catch (Throwable writeError) {
                    primaryError = writeError;
                    throw writeError;
                } finally {
                    if (out != null) {
                        if (primaryError != null) {
                            try {
                                out.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            out.close();
                        }
                    }
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Checks again under a class-wide lock so that managers built at the same time do not race to
     * create the directory; forceMkdir also creates missing parents.
     */
    private void initDataFileDir() {
        File dataFileDir = new File(LogFileManager.getTempDirectoryPath(this.tempDirectory));
        if (dataFileDir.exists()) {
            return;
        }
        synchronized (LogFileManager.class) {
            if (dataFileDir.exists()) {
                return;
            }
            try {
                FileUtils.forceMkdir(dataFileDir);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Errors are logged and swallowed, so a directory that cannot be removed does not stop the
     * caller.
     */
    public static void deleteDirectory(File dataFileDir) {
        try {
            FileUtils.deleteDirectory(dataFileDir);
        } catch (IOException e) {
            log.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
        }
    }

    /**
     * Resolves the same path an instance writes into, for callers that only know the directory
     * name.
     */
    public static File getDirectory(String tempDirectory) {
        return new File(getTempDirectoryPath(tempDirectory));
    }

    private static String getTempDirectoryPath(String tempDirectory) {
        // The path ends with a separator; for example, a tempDirectory of job1 gives the temp
        // directory followed by LogFileManager/job1/.
        return FileUtils.getTempDirectory() + File.separator + staticTempDirectory + File.separator + tempDirectory + File.separator;
    }

    /**
     * Returns an empty string when the file does not exist; otherwise it streams the file to the
     * temp file cache under its own name and returns the URL from saveAsUrl. Any error is logged
     * and rethrown as RuntimeException, and the input stream is closed in every case.
     */
    public static String uploadFile(File dataFile) {
        InputStream is = null;
        String url = "";
        try {
            if (dataFile.exists()) {
                is = Files.newInputStream(dataFile.toPath());
                url = CacheFactory.getCommonCacheFactory()
                        .getTempFileCache()
                        .saveAsUrl(dataFile.getName(), is, 3600);
            }
        } catch (Exception e) {
            log.error(ResManager.loadKDString("logFile生成文件报错:", "LogFileManager_1",
                    "fi-bcm-business", new Object[0])
                    + e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
        return url;
    }
}
