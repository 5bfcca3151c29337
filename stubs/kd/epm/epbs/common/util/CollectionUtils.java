/*
 * Stand-in for the collection helper of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
