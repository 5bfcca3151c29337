/*
 * Stand-in for the platform's consumer callback.
 */
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {
}
