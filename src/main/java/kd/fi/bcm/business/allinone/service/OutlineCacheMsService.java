/*
 * Offers two calls that drop a run's cached values by key prefix: one clears the current node's
 * cache and the other clears the common cache.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The calculation node's outline cache service (fi/bcm_calcnode OutlineCacheMsService): drops the
 * values a consolidation run cached under its progress id ("progressId_key").
 */
public class OutlineCacheMsService {

    /** Drops the run's values from this node's cache. */
    public void invalidateOutlineCache(String progressId) {
        // The trailing underscore keeps run 4 (prefix "4_") from also clearing the keys of run 42
        // ("42_").
        GlobalCacheServiceHelper.invalidateAllCurrentCache(progressId + "_");
    }

    /** Drops the run's values from the cache shared by the nodes. */
    public void invalidateAllOutlineCache(String progressId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(progressId + "_");
    }
}
