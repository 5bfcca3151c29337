// Stand-in for the platform's file service: files are reached by their url.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String url);
}
