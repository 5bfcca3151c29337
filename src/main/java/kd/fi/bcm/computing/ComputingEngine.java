package kd.fi.bcm.computing;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Runs a rule script (JavaScript, on Rhino) against a cube. The script sees each parameter as a
 * variable of that name, and "outline" and "connection" unless the parameters give them; Java
 * classes are reached through Packages.
 */
public class ComputingEngine {

    private final OlapConnection olapConnection;
    private final IOutline outline;

    public ComputingEngine(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * Runs the script and returns the value of its last statement, as a Java object; null when it
     * has none.
     */
    public Object execute(String script, Map<String, Object> params) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "outline", Context.javaToJS(outline, scope));
            ScriptableObject.putProperty(scope, "connection", Context.javaToJS(olapConnection, scope));
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
                }
            }
            Object result = cx.evaluateString(scope, script, "bizrule", 1, null);
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            return result instanceof Undefined ? null : result;
        } finally {
            Context.exit();
        }
    }
}
