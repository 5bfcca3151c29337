/*
 * Stand-in for the OLAP server connection (kd.bos.olap). The server runs in process on the shared
 * H2 store (kd.bos.db.impl.H2Store); the connection string's datasource address is never called.
 * Its "catalog" entry names the cube that select, save and function commands address.
 */
package kd.bos.olap.dataSources;

import java.util.Locale;

public class OlapConnection implements AutoCloseable {

    private final String connectionString;
    private final String catalog;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
        this.catalog = entry(connectionString, "catalog");
    }

    private static String entry(String connectionString, String key) {
        if (connectionString == null) {
            return null;
        }
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String k = part.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
                if (k.equals(key) || k.equals("initial " + key)) {
                    String v = part.substring(eq + 1).trim();
                    return v.isEmpty() ? null : v;
                }
            }
        }
        return null;
    }

    /** The cube this connection addresses, or null. */
    public String getCatalog() {
        return catalog;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Open and Close only toggle a flag that nothing reads, and the credentials are never checked,
     * whereas the library's connection logs in to the server instead.
     */
    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    @Override
    public void close() {
        Close();
    }
}
