/*
 * Stand-in for the platform's open API page of a list query: its rows and whether it is the last.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ApiQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient List<Map<String, Object>> rows;
    private final boolean lastPage;

    public ApiQueryResult(List<Map<String, Object>> rows, boolean lastPage) {
        this.rows = rows;
        this.lastPage = lastPage;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public boolean getLastPage() {
        return lastPage;
    }
}
