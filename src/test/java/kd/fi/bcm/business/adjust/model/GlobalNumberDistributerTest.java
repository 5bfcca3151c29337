/*
 * Eight pool threads share one GlobalNumberDistributer and each call createNewNumber a thousand
 * times, 8000 calls in all. A shared atomic counter tallies every null result, and the test waits
 * on each future before asserting that the tally is zero.
 */
package kd.fi.bcm.business.adjust.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class GlobalNumberDistributerTest {

    /** Callers on several threads each get a number, also while the pool runs dry and is refilled. */
    @Test
    public void everyConcurrentCallerGetsANumber() throws Exception {
        GlobalNumberDistributer distributer = new GlobalNumberDistributer("bcm_rptadjust", "number");
        AtomicInteger missing = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 1000; i++) {
                    if (distributer.createNewNumber() == null) {
                        missing.incrementAndGet();
                    }
                }
            }));
        }
        // Future.get rethrows a worker's exception wrapped in ExecutionException, so a thread that
        // fails makes the test fail instead of being lost.
        for (Future<?> run : runs) {
            run.get();
        }
        pool.shutdown();
        assertEquals(0, missing.get());
    }
}
