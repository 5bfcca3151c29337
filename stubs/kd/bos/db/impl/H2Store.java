/*
 * Stand-in for the platform's databases: one in-process H2 database behind the ORM helpers,
 * kd.bos.db.DB and the OLAP stand-in alike. It also keeps the thread's transaction (kd.bos.db.tx.TX):
 * while one is open, ORM and DB calls of the thread run on its connection.
 */
package kd.bos.db.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.orm.impl.EntityStore;

public final class H2Store {

    /** YEAR is no keyword, so tables may have a column named after the Year dimension. */
    public static final String URL = "jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR";

    /** H2's codes for a missing table or column. */
    private static final int[] MISSING_OBJECT_CODES = {42102, 42103, 42104, 42122};

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private static volatile boolean schemaReady;

    private H2Store() {
    }

    /** A new connection to the shared in-process database. */
    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id, unique in this process. */
    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    /** Work on a connection. */
    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection con) throws SQLException;
    }

    /**
     * Makes the tables of the entity schemas (kd.bos.orm.impl.EntityStore): before the first statement
     * those that no seed may make first, and all when a statement finds a table or column missing.
     */
    private static void ensureSchema(boolean force) {
        if (force || !schemaReady) {
            synchronized (H2Store.class) {
                if (force || !schemaReady) {
                    EntityStore.createTables(force);
                    schemaReady = true;
                }
            }
        }
    }

    /**
     * Runs the work on the connection of the thread's transaction, or else on a connection of its own
     * in auto-commit mode. Outside a transaction, a statement that misses a table or column has the
     * schema tables made, and runs once more; inside one, the missing object is reported, as making
     * tables on another connection would wait for the transaction's locks.
     */
    public static <T> T execute(SqlWork<T> work) {
        ensureSchema(false);
        try {
            return runOnce(work);
        } catch (SQLException e) {
            if (!isMissingObject(e) || currentConnection() != null) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            ensureSchema(true);
            try {
                return runOnce(work);
            } catch (SQLException again) {
                throw new IllegalStateException(again.getMessage(), again);
            }
        }
    }

    private static <T> T runOnce(SqlWork<T> work) throws SQLException {
        Connection current = currentConnection();
        if (current != null) {
            return work.run(current);
        }
        try (Connection con = getConnection()) {
            return work.run(con);
        }
    }

    private static boolean isMissingObject(SQLException e) {
        for (int code : MISSING_OBJECT_CODES) {
            if (e.getErrorCode() == code) {
                return true;
            }
        }
        return false;
    }

    /** The connection of the thread's open transaction, or null. */
    public static Connection currentConnection() {
        Scope top = SCOPES.get().peek();
        return top == null ? null : top.connection;
    }

    /** One level of the thread's transactions: a connection, or null while they are suspended. */
    public static final class Scope {
        private final Connection connection;
        private boolean rollbackOnly;

        private Scope(Connection connection) {
            this.connection = connection;
        }
    }

    /**
     * Opens a transaction scope: joins the open transaction (join and one is open: returns null), starts
     * a new one (newTransaction), or suspends them (suspend).
     */
    public static Scope begin(boolean join, boolean suspend) {
        Deque<Scope> scopes = SCOPES.get();
        if (join && !suspend && currentConnection() != null) {
            return null;
        }
        if (suspend) {
            Scope s = new Scope(null);
            scopes.push(s);
            return s;
        }
        ensureSchema(false);
        Connection con = getConnection();
        try {
            con.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Scope s = new Scope(con);
        scopes.push(s);
        return s;
    }

    /** The thread's open transaction, or null. */
    public static Scope currentScope() {
        Scope top = SCOPES.get().peek();
        return top == null || top.connection == null ? null : top;
    }

    /** Marks the transaction to be rolled back at its end. */
    public static void markRollback(Scope scope) {
        if (scope != null) {
            scope.rollbackOnly = true;
        }
    }

    /** Ends a scope opened by begin: commits, or rolls back when marked, and closes its connection. */
    public static void end(Scope scope) {
        Deque<Scope> scopes = SCOPES.get();
        scopes.remove(scope);
        if (scope.connection == null) {
            return;
        }
        try (Connection con = scope.connection) {
            if (scope.rollbackOnly) {
                con.rollback();
            } else {
                con.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
