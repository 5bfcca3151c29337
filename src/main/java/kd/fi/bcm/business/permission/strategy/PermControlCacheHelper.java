/*
 * Shares across requests the member numbers that a permission item covers, keyed by the item.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.Set;
import java.util.function.Supplier;

import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 权限项范围内成员编码的共用缓存
 */
public class PermControlCacheHelper {

    private PermControlCacheHelper() {
    }

    /**
     * The member numbers the item covers, loaded once per item key.
     */
    public static Set<String> matchItemSets(MembBaseItem pitem, Supplier<Set<String>> loader) {
        // genKey(null) makes the key depend on the item alone, so items with equal keys share one
        // entry.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("permControl#" + pitem.genKey(null), loader::get);
    }
}
