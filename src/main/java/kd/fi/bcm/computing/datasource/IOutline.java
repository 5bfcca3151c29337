/*
 * The model a rule script runs on, giving its number, its computing context and the builtin the
 * rule functions use.
 */
package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.ComputingContext;

/**
 * The model (cube) a rule script runs on, as the script and the rule functions see it.
 */
public interface IOutline {

    String getModelNum();

    ComputingContext getComputingContext();

    /** The connection and arguments the rule functions work with. */
    ScriptBuiltin getBuiltin();
}
