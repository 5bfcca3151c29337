/*
 * Serves ids from a locally held batch under the object's lock. It asks DB.genGlobalLongIds for a
 * new batch only when the current one is used up.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.bos.db.DB;

/**
 * Hands out global long ids, fetched from the platform in batches. The first batch has
 * batchSize ids; each later batch is the previous size times growFactor, so a distributer that
 * keeps being used asks the platform less often.
 */
public class GlobalIdDistributer {

    private static final int DEFAULT_BATCH_SIZE = 100;

    private int batchSize;
    private final int growFactor;
    private long[] ids = new long[0];
    private int next;

    public GlobalIdDistributer() {
        this(DEFAULT_BATCH_SIZE, 1);
    }

    public GlobalIdDistributer(int batchSize, int growFactor) {
        this.batchSize = Math.max(batchSize, 1);
        this.growFactor = Math.max(growFactor, 1);
    }

    public synchronized long getLongId() {
        if (next >= ids.length) {
            if (ids.length > 0) {
                // Growth applies from the second batch on and is capped at 10000: size 100 with
                // factor 3 fetches 100, 300, 900, 2700, 8100 and then 10000 each time after.
                batchSize = (int) Math.min((long) batchSize * growFactor, 10000L);
            }
            ids = DB.genGlobalLongIds(batchSize);
            next = 0;
        }
        return ids[next++];
    }
}
