/*
 * Holds the result of a lock check: error messages keyed by member, plus one optional global error
 * that, once set, is reported for every member and makes the result count as failed.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.HashMap;
import java.util.Map;

public class LockCheckResult {

    private Map<String, String> errorMap = new HashMap<>();
    private String globalError;

    public Map<String, String> getErrorMap() {
        return errorMap;
    }

    public boolean isNoError() {
        return errorMap.isEmpty() && globalError == null;
    }

    public String getGlobalError() {
        return globalError;
    }

    /**
     * A set global error takes priority over any per-member entry. With neither, the map lookup
     * returns null for an unknown key.
     */
    public String getError(String memberKey) {
        if (globalError != null) {
            return globalError;
        }
        return errorMap.get(memberKey);
    }

    public void setGlobalError(String globalError) {
        this.globalError = globalError;
    }
}
