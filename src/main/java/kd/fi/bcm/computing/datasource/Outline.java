/*
 * Wraps one OLAP connection as the script's outline: the model number is read from the
 * connection's catalog, and one ScriptBuiltin is made over the same connection. The computing
 * context is set after construction and is null until then.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.ComputingContext;

/**
 * The cube of an OLAP connection, with the context of the rule run on it.
 */
public class Outline implements IOutline {

    private final OlapConnection olapConnection;
    private final ScriptBuiltin builtin;
    private ComputingContext computingContext;

    public Outline(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        // There is one builtin per outline, so arguments put into it stay with this outline;
        // RuleExecuteServiceHelper builds a fresh outline for each parameter.
        this.builtin = new ScriptBuiltin(olapConnection);
    }

    /** The number of the model, which is the catalog of the connection. */
    @Override
    public String getModelNum() {
        return olapConnection.getCatalog();
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    public void setComputingContext(ComputingContext computingContext) {
        this.computingContext = computingContext;
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }
}
