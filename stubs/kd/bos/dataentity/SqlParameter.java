/*
 * Stand-in for the platform's typed SQL parameter (name, java.sql.Types code, value). Parameters
 * bind to the ? marks of the statement in their order.
 */
package kd.bos.dataentity;

import java.io.Serializable;

public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
