// Stand-in for the platform's script function: a function of a Rhino script, called from Java.
package kd.bos.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class ScriptFunction {

    private final Function function;
    private final Scriptable scope;

    public ScriptFunction(Function function, Scriptable scope) {
        this.function = function;
        this.scope = scope;
    }

    /** Calls the function with the Java arguments; a Java object it returns comes back unwrapped. */
    public Object call(Object[] args) {
        Context cx = Context.enter();
        try {
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i], scope);
            }
            Object result = function.call(cx, scope, scope, jsArgs);
            return result instanceof Wrapper ? ((Wrapper) result).unwrap() : result;
        } finally {
            Context.exit();
        }
    }
}
