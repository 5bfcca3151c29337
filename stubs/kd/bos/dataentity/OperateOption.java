/*
 * Stand-in for the platform's operation options: named string variables handed to an operation.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * Variables can only be set in this stub, whereas the platform's class also lets the operation
     * read them back, as through getVariableValue.
     */
    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
