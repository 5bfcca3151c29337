/*
 * Holds a map of error messages keyed by string and returns the map itself, so callers can add
 * entries to it.
 */
package kd.fi.bcm.business.integration.model;

import java.util.HashMap;
import java.util.Map;

public class DataCleanResult {
    private Map<String, String> errorMessage = new HashMap<>();

    public Map<String, String> getErrorMessage() {
        return errorMessage;
    }

    public DataCleanResult() {
        super();
    }
}
