/*
 * Single-method callback with no arguments and no result, usable as a lambda.
 */
package kd.fi.bcm.business.allinone.service.thread;

/**
 * A callback run when a case is met, with no arguments and no result.
 */
@FunctionalInterface
public interface IHook {

    void doHook();
}
