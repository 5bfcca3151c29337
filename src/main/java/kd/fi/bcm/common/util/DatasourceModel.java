package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * The connection of an OLAP data source: its address and (encrypted) user and password.
 */
public class DatasourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dataConnect;
    private final String userName;
    private final String password;

    public DatasourceModel(String dataConnect, String userName, String password) {
        this.dataConnect = dataConnect;
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return dataConnect;
    }
}
