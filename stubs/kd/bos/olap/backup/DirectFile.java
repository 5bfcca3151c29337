/*
 * Stand-in for the OLAP server's backup location (kd.bos.olap): a directory a backup is written
 * into, or the backup file a recovery reads.
 */
package kd.bos.olap.backup;

import java.io.File;

public class DirectFile {

    private final File file;

    public DirectFile(String path) {
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }
}
