/*
 * Stand-in for the batch helper of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BatchProcessHelper {

    /** Hands the list on in consecutive chunks of at most batchSize elements. */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int from = 0; from < list.size(); from += batchSize) {
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(from + batchSize, list.size()))));
        }
    }
}
