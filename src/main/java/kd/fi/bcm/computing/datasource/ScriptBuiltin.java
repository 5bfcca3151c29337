/*
 * Pairs the cube's connection with a mutable argument map that the run fills before scripts start.
 * Each command goes through a new OlapCommand on the shared connection.
 */
package kd.fi.bcm.computing.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;

/**
 * What the rule functions of a script run work with: the OLAP connection of the cube and the
 * arguments of the run (such as "executeType", "checkTmplId" or "mergeEntityId").
 */
public class ScriptBuiltin {

    private final OlapConnection olapConnection;
    /**
     * Live map that callers write into through getArgs; a key put twice keeps the last value.
     */
    private final Map<String, Object> args = new HashMap<>(8);

    public ScriptBuiltin(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    /** Runs a command that returns no data, such as a computing command. */
    public void executeOlapCommand(CommandInfo command) {
        // The connection is used as it is; RuleExecuteServiceHelper opens it before any script
        // runs.
        new OlapCommand(olapConnection, command).executeNonQuery();
    }
}
