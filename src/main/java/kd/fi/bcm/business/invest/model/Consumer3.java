/*
 * Functional interface for callbacks that take three values and return nothing.
 */
package kd.fi.bcm.business.invest.model;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface Consumer3<A, B, C> {

    void accept(A a, B b, C c);
}
