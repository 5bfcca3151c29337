/*
 * Stand-in for the platform's transaction handle. Closing the handle that started a transaction
 * commits it, or rolls it back when any handle of it was marked; a handle that joined an open
 * transaction leaves the ending to the one that started it.
 */
package kd.bos.db.tx;

import kd.bos.db.impl.H2Store;

public class TXHandle implements AutoCloseable {

    /** The scope this handle started, or null when it joined an open transaction. */
    private final H2Store.Scope started;
    /** The transaction the handle works in. */
    private final H2Store.Scope scope;
    private boolean closed;

    TXHandle(H2Store.Scope started) {
        this.started = started;
        this.scope = started != null ? started : H2Store.currentScope();
    }

    /** Has the transaction rolled back when it ends. */
    public void markRollback() {
        H2Store.markRollback(scope);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            if (started != null) {
                H2Store.end(started);
            }
        }
    }
}
