/*
 * Contract for a background adjustment operation: it gives a progress total up front, then runs
 * once with the member choices and the shared progress log.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * An adjustment operation run in the background with a progress record: it tells how many
 * objects it handles and runs with the chosen members and the progress log.
 */
public interface OperationRunable {

    /** The number of objects the operation handles, shown as the progress total. */
    int getCount();

    void run(Map<String, Object> f7Map, AdjRecordLog adjLog);
}
