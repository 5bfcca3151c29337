/*
 * Stand-in for the OLAP server's backup command (kd.bos.olap): writes the cube of the connection into a .backup file in the directory.
 */
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class BackupCommandInfo extends CommandInfo {

    private final DirectFile directory;

    public BackupCommandInfo(DirectFile directory) {
        this.directory = directory;
    }

    public DirectFile getDirectory() {
        return directory;
    }
}
