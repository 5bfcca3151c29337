/*
 * Single entry point each field handler implements; input is untyped, so each implementation
 * checks its type itself.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

/**
 * Resolves what a user or an import entered for one kind of field (a dimension's members, an
 * amount...) into the value adjustments keep.
 *
 * @param <T> the resolved value
 */
public interface IInputHandler<T> {

    T resolveInputValue(Object input);
}
