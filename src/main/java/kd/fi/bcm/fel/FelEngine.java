/*
 * Evaluates expressions against its context: each eval parses the text afresh with a new
 * AntlrParser tied to this engine, then evaluates the resulting node with the context.
 */
package kd.fi.bcm.fel;

import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * Evaluates expression text against a context of variables. Numbers are BigDecimal.
 */
public class FelEngine {

    private FelContext context;

    public FelEngine() {
        this(new FelContext());
    }

    public FelEngine(FelContext context) {
        this.context = context;
    }

    public FelContext getContext() {
        return context;
    }

    public FelNode parse(String expression) {
        return new AntlrParser(this).parse(expression);
    }

    /**
     * Returns the value, or the Throwable the evaluation met; a syntax error is thrown.
     */
    public Object eval(String expression) {
        // Nothing is cached, so evaluating the same text twice parses it twice.
        return parse(expression).eval(context);
    }
}
