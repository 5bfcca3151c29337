/*
 * Writes the matched result of one integrate run to wherever the implementation stores it.
 */
package kd.fi.bcm.business.integrationnew.output;

/**
 * Writes the matched result of an integrate service to its target.
 */
public interface IOutput {

    void output();
}
