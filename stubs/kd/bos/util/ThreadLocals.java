// Stand-in for the platform's thread-local factory.
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {

    private ThreadLocals() {
    }

    /** A thread-local whose first value on each thread comes from the supplier. */
    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
