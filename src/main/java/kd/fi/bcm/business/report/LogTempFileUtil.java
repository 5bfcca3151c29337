/*
 * Writes a block of log text to a local temporary file, publishes it through the common temp-file
 * cache and returns its download URL. writeTempLog runs the steps in order: create the shared
 * directory under the system temp directory, append the text to name.txt there, upload it, then
 * delete the whole directory. Failures are logged rather than thrown, so callers get an empty URL
 * when none was produced. Because writeTempLog is synchronized on the class, one call's directory
 * deletion cannot remove a file another writeTempLog call is still writing.
 */
package kd.fi.bcm.business.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.adjust.model.LogFileManager;

import org.apache.commons.io.FileUtils;

public class LogTempFileUtil {
  public static final String LOG_FILE_PREFIX = "BCM_RPT_TEMPLOG";

  /**
   * Entries are logged under LogFileManager's logger, not this class's.
   */
  private static final Log log = LogFactory.getLog(LogFileManager.class);

  /**
   * 将日志写入临时文件并上传到临时文件缓存
   *
   * @return 文件下载地址，失败时为空串
   */
  public static synchronized String writeTempLog(String logFileName,String logData) {
    // Starts empty so that a null name or any failure before the upload returns an empty URL.
    String url = "";
    if(logFileName == null) {
      return url;
    }
    try {
      File dataFileDir = initDataFileDir();
      String directoryPath = getDirectoryPath();
      File file = new File(directoryPath,String.format("%s.%s",logFileName,"txt"));
      // The text is framed by CRLF pairs; if a file of that name already exists it is appended to,
      // not replaced.
      saveTempFile(file,"\r\n"+logData+"\r\n");
      url = uploadFile(file);
      try {
        // Deleting the directory after the upload removes the local copy; a failure here is only
        // logged and the URL is still returned.
        FileUtils.deleteDirectory(dataFileDir);
      } catch (IOException e) {
        log.error("failed to delete data file dir: " + file.getAbsolutePath() + " on " + e.getMessage(), e);
      }
    } catch (Exception e) {
      // Also catches the KDBizException thrown by initDataFileDir, so a failure to create the
      // directory likewise ends in an empty URL.
      log.error(e);
    }
    return url;
  }

  /**
   * 获取本地文件数据保存目录
   *
   * @return 临时目录/LOG_FILE_PREFIX/
   */
  private static String getDirectoryPath() {
    return FileUtils.getTempDirectory() + File.separator + LOG_FILE_PREFIX + File.separator;
  }

  public static String uploadFile(File dataFile) {
    InputStream is = null;
    String url = "";
    try {
      // A missing file yields an empty URL without an upload attempt.
      if (dataFile.exists()) {
        is = Files.newInputStream(dataFile.toPath());
        url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl(dataFile.getName(), is, 3600);
      }
    } catch (Exception e) {
      log.error(e);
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

  public static void saveTempFile(File dataFile,String logData) {
    if (dataFile == null) {
      return;
    }
    // Locking the File instance serializes only callers sharing that same object, not every writer
    // of the same path.
    synchronized (dataFile) {
      try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        FileOutputStream fileOutputStream = null;
        try {
          // Appends to an existing file; otherwise creates it, and if createNewFile returns false
          // the method returns without writing anything.
          if (dataFile.exists()) {
            fileOutputStream = new FileOutputStream(dataFile, true);
          } else if (dataFile.createNewFile()) {
            fileOutputStream = new FileOutputStream(dataFile);
          }
          else {
            return;
          }
          // getBytes uses the platform default charset.
          out.write(logData.getBytes());
          fileOutputStream.write(out.toByteArray());
        } finally {
          if (fileOutputStream != null) {
            try {
              fileOutputStream.close();
            } catch (IOException e) {
              log.error(e.getMessage(), e);
            }
          }
        }
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  private static File initDataFileDir() {
    File dataFileDir = new File(getDirectoryPath());
    // Checked again inside the lock so that two threads finding the directory absent create it
    // only once; a mkdir failure is rethrown as KDBizException.
    if (!dataFileDir.exists()) {
      synchronized (LogFileManager.class) {
        if (!dataFileDir.exists()) {
          try {
            FileUtils.forceMkdir(dataFileDir);
          } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
          }
        }
      }
    }
    return dataFileDir;
  }

}
