/*
 * Evaluates formula expression text with FEL: the engine's context answers every variable read by
 * calling the resolver, and calculate parses the text once into a node kept in a static cache,
 * then evaluates that node against this instance's context. The thread cache key "allnull" is
 * removed as soon as a name yields a non-null value or the expression reads no names, so it stays
 * set only when every name read was null. Any failure during parsing or evaluation comes back as
 * the returned object.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.formula.model.value.NotExistValue;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.fel.FelContext;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * Evaluates the parsed expression text of formulas (operators, literals and names) with BigDecimal
 * numbers. Every name is looked up through the given resolver when it is read. Failures are
 * returned as the result, never thrown.
 */
public class FelCalculateEngine {

    private static final String IGNORE_ERROR = "rptignorerror";

    /**
     * Parsed nodes by expression text, shared by all instances and threads; each evaluation passes
     * its own context, so variables still resolve per engine.
     */
    private static final Map<String, FelNode> PARSED = new ConcurrentHashMap<>(256);

    private final Function<String, Value> resolver;

    private final FelEngine bigfel;

    private FelCalculateEngine(Function<String, Value> resolver) {
        this.resolver = resolver;
        this.bigfel = new FelEngine(new FelContext() {
            @Override
            public Object get(String name) {
                return resolve(name);
            }

            @Override
            public boolean contains(String name) {
                Value v = FelCalculateEngine.this.resolver.apply(name);
                return v != null && !(v instanceof NotExistValue);
            }
        });
    }

    public static FelCalculateEngine engine(Function<String, Value> resolver) {
        return new FelCalculateEngine(resolver);
    }

    public FelEngine getBigfel() {
        return bigfel;
    }

    /**
     * A name that resolves to an exception fails the expression, unless the name "rptignorerror"
     * resolves too: then the failed value counts as 0. Reading a non-null value removes the
     * thread key "allnull", and so does an expression that reads no name.
     */
    private Object resolve(String name) {
        Value v = resolver.apply(name);
        if (v == null) {
            return null;
        }
        Object o = v.getValue();
        if (o instanceof Throwable) {
            // The ignore flag is looked up again for each failing name; when it is set, the
            // failure becomes zero and counts as a non-null read.
            Value ignore = resolver.apply(IGNORE_ERROR);
            if (ignore != null && ignore.getValue() != null) {
                ThreadCache.remove("allnull");
                return BigDecimal.ZERO;
            }
            return o;
        }
        if (o != null) {
            ThreadCache.remove("allnull");
        }
        return o;
    }

    public Object calculate(String expr) {
        try {
            FelNode node = PARSED.get(expr);
            if (node == null) {
                node = new AntlrParser(bigfel).parse(expr);
                // Past 10000 stored texts, new expressions are parsed on every call and are no
                // longer cached.
                if (PARSED.size() < 10000) {
                    PARSED.put(expr, node);
                }
            }
            if (node.getVariables().isEmpty()) {
                ThreadCache.remove("allnull");
            }
            return node.eval(bigfel.getContext());
        } catch (Exception e) {
            return e;
        } catch (Throwable e) {
            return new EvalException(String.valueOf(e.getMessage()), e);
        }
    }
}
