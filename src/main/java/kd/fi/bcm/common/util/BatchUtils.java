/*
 * Splits a collection or an array into consecutive lists of at most a given size and hands each
 * list to the consumer as soon as it is full; the array version wraps the array as a list and
 * reuses the collection version.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Hands arrays and collections on in consecutive slices.
 */
public class BatchUtils {

    private BatchUtils() {
    }

    /** The array in slices of at most size elements, in order. */
    public static <T> void batchArrayConsume(T[] values, int size, Consumer<List<T>> consumer) {
        if (values != null) {
            batchCollectionConsume(Arrays.asList(values), size, consumer);
        }
    }

    /** The collection in slices of at most size elements, in order. */
    public static <T> void batchCollectionConsume(Collection<T> values, int size, Consumer<List<T>> consumer) {
        // For null or empty input the consumer is never called.
        if (values == null || values.isEmpty()) {
            return;
        }
        // A size of zero or less counts as 1, so each element then goes alone.
        int step = Math.max(size, 1);
        List<T> batch = new ArrayList<>(Math.min(step, values.size()));
        for (T value : values) {
            batch.add(value);
            // For five values a to e with size 2 the consumer gets [a, b] and [c, d] here, then
            // [e] after the loop.
            if (batch.size() == step) {
                consumer.accept(batch);
                // A new list follows each hand-off, so a list the consumer keeps never changes
                // afterwards.
                batch = new ArrayList<>(step);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
