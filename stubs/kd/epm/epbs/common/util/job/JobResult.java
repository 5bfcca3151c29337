/*
 * Stand-in for the job result of the platform's EPM base module (kd.epm.epbs): a result code
 * and a message that a task hands back to its caller.
 */
package kd.epm.epbs.common.util.job;

import java.io.Serializable;

public class JobResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public JobResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
