/*
 * Extends the platform's operation result with a success message per record key, filled through
 * putSuccessMsgMap and read back as one map through getSuccessMsgMap.
 */
package kd.fi.bcm.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * An operation result that also holds a success message per record.
 */
public class BCMOperationResult extends OperationResult {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in insertion order; putting a key again replaces its message in place, and the getter
     * hands out this map itself.
     */
    private final Map<String, String> successMsgMap = new LinkedHashMap<>();

    public void putSuccessMsgMap(String pk, String message) {
        successMsgMap.put(pk, message);
    }

    public Map<String, String> getSuccessMsgMap() {
        return successMsgMap;
    }
}
