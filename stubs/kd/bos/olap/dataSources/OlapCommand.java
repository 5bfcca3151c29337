/*
 * Stand-in for the OLAP server command (kd.bos.olap): hands a command to the in-process server
 * (OlapStore). Select, save and function commands address the cube named by the connection's
 * catalog; metadata commands name their cube in their owner.
 */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    private String cube() {
        if (connection.getCatalog() == null) {
            throw new IllegalStateException("the connection names no cube (catalog)");
        }
        return connection.getCatalog();
    }

    /** Runs a metadata or computing command. */
    public void executeNonQuery() {
        if (command instanceof MetadataCommandInfo) {
            OlapStore.metadata((MetadataCommandInfo) command);
        } else if (command instanceof ComputingCommandInfo) {
            OlapStore.compute(cube(), (ComputingCommandInfo) command);
        } else {
            throw new UnsupportedOperationException("not a metadata or computing command: " + command);
        }
    }

    public void updateMetadata() {
        OlapStore.metadata((MetadataCommandInfo) command);
    }

    public PropertyBag executeFunction() {
        return OlapStore.function(connection.getCatalog(), (FunctionCommandInfo) command);
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo info = (SelectCommandInfo) command;
        return new OlapDataReader(info, OlapStore.select(cube(), info));
    }

    public CellSet executeCellSet(StringMetadataBuilder builder) {
        SelectCommandInfo info = (SelectCommandInfo) command;
        CellSet cellSet = new CellSet(info.getDimensions().toArray(new String[0]), info.getMeasures().toArray(new String[0]));
        int measures = info.getMeasures().size();
        for (Object[] row : OlapStore.select(cube(), info)) {
            String[] key = new String[row.length - measures];
            for (int i = 0; i < key.length; i++) {
                key[i] = (String) row[measures + i];
            }
            for (int m = 0; m < measures; m++) {
                if (row[m] != null) {
                    cellSet.set(key, info.getMeasures().get(m), row[m]);
                }
            }
        }
        return cellSet;
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(cube(), (SaveCommandInfo) command);
    }

    public void executeBackup() {
        OlapStore.backup(cube(), ((BackupCommandInfo) command).getDirectory().getFile());
    }

    public void executeRecovery() {
        RecoveryCommandInfo info = (RecoveryCommandInfo) command;
        OlapStore.recover(info.getCubeName(), info.getFile().getFile());
    }
}
