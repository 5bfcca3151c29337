/*
 * Serves values from the CalculateService result map by key. A CalcQueue result is re-evaluated
 * from its express status while the thread cache holds "calculateSpreadManagerFormulas", and
 * otherwise its stored value is returned.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;

public class NestDataProvider implements INestDataProvider {
    final CalculateService service;

    public NestDataProvider(CalculateService service) {
        this.service = service;
    }

    @Override
    public Object get(String key) {

        return transVal(this.service.getResultMap().get(key));
    }

    @Override
    public boolean containsKey(String key) {
        return service.getResultMap().containsKey(key);
    }

    @Override
    public Object getOriginal(String key) {
        // Keys may carry "$" markers, which are removed before the raw, unconverted lookup.
        if (key.contains("$")) {
            key = key.replace("$", "");
        }
        return this.service.getResultMap().get(key);
    }

    public Object transVal(Object v) {
        if (v instanceof CalcQueue) {
            if (ThreadCache.exists("calculateSpreadManagerFormulas")) {
                return service.evalExpress(CalcQueue.class.cast(v).getExpressStatus());
            }
            return CalcQueue.class.cast(v).getValue();
        }
        return v;
    }
}
