/*
 * Stand-in for the OLAP server's recovery command (kd.bos.olap): replaces the target cube by the one a backup file holds.
 */
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class RecoveryCommandInfo extends CommandInfo {

    private final String cubeName;
    private final DirectFile file;

    public RecoveryCommandInfo(String cubeName, DirectFile file) {
        this.cubeName = cubeName;
        this.file = file;
    }

    public String getCubeName() {
        return cubeName;
    }

    public DirectFile getFile() {
        return file;
    }
}
