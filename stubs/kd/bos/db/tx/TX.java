/*
 * Stand-in for the platform's transactions on the in-process store: required joins the thread's
 * open transaction or starts one; requiresNew always starts its own. While one is open, ORM and DB
 * calls of the thread run in it. Close the handle (try-with-resources) to end it.
 */
package kd.bos.db.tx;

import kd.bos.db.impl.H2Store;

public class TX {

    public static TXHandle required() {
        return new TXHandle(H2Store.begin(true, false));
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return new TXHandle(H2Store.begin(false, false));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
