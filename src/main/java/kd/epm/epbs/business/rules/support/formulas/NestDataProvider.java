/*
 * Exposes CalculateService's result map to formulas, keyed by reference. get unwraps CalcQueue
 * entries into values, while getOriginal returns the raw entry so that IReference can test
 * calculation state. containsKey tells a missing key apart from one mapped to null.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;

public class NestDataProvider implements INestDataProvider {

    final CalculateService service;

    public NestDataProvider(CalculateService service) {
        this.service = service;
    }

    @Override
    public Object get(String key) {
        return transVal(service.getResultMap().get(key));
    }

    @Override
    public boolean containsKey(String ref) {
        return service.getResultMap().containsKey(ref);
    }

    @Override
    public Object getOriginal(String key) {
        return service.getResultMap().get(key);
    }

    public Object transVal(Object v) {
        if (v instanceof CalcQueue) {
            // While the thread cache holds calculateSpreadManagerFormulas, the queue's expression
            // status is re-evaluated through the service instead of its stored value being
            // returned.
            if (ThreadCache.exists("calculateSpreadManagerFormulas")) {
                return service.evalExpress(CalcQueue.class.cast(v).getExpressStatus());
            }
            return CalcQueue.class.cast(v).getValue();
        }
        // Values that are not queues pass through unchanged.
        return v;
    }
}
