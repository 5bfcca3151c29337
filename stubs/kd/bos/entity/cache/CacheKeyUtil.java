/*
 * Stand-in for the platform's cache key helper.
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account (data center) of the current request. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
