// Stand-in for the platform's network mutex on business data: who works on which object now.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

public interface DataMutex extends Closeable {

    /**
     * Locks the object for the current user; false when another holds it, or, when strict, when
     * the current user holds it already.
     */
    boolean require(String dataId, String groupId, String entityNumber, String operationKey, Boolean strict);

    /** The holder of the lock (userid, groupid, opkey, locktime), or null when the object is free. */
    Map<String, String> getLockInfo(String dataId, String groupId, String entityNumber);

    /** Frees the object; false when it was not locked. */
    boolean release(String dataId, String entityNumber, String operationKey);
}
