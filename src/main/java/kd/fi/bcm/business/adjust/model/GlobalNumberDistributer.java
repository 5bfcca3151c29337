package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Lists;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.fi.bcm.common.util.CodeRuleUtil;

/**
 * Hands out code-rule numbers for one entity property, fetched in batches of 500 so that single
 * calls do not each reach the code rule.
 */
public class GlobalNumberDistributer {

    private String entityName;
    private String property;

    private volatile Queue<String> numberPool = new ConcurrentLinkedQueue<>();

    private static int defaultBatchCount = 500;

    public GlobalNumberDistributer(String entityName, String property) {
        this.entityName = entityName;
        this.property = property;
    }

    public String createNewNumber() {
        synchronized (this) {
            // Refill only on an empty pool and take the number under the same lock, so concurrent
            // callers fetch one batch, not several, and none finds the pool emptied after its check.
            if (this.numberPool.isEmpty()) {
                this.numberPool.addAll(
                        Lists.newArrayList(
                                CodeRuleUtil.batchGetCodeRuleNumbers(entityName, property, defaultBatchCount)
                        )
                );
            }
            return this.numberPool.poll();
        }
    }
}
