/*
 * Evaluates a rule script in a fresh Rhino scope that holds the engine's values, the run and agg
 * functions and the reflected builtins, then hands back the script's last value. run and agg turn
 * their string arguments into OLAP commands and execute them at once. A builtin call converts the
 * script's arguments to Java values and tries the overloads of that name in turn. fill and convert
 * decide whether an overload fits.
 */
package kd.fi.bcm.computing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.service.AbstractBizRuleExtFuncService;
import kd.fi.bcm.business.journal.Journal;
import kd.fi.bcm.business.script.MultiDimAggCommandBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Runs a rule script (JavaScript, on Rhino) against a cube. The script sees each parameter as a
 * variable of that name, and "outline" and "connection" unless the parameters give them; Java
 * classes are reached through Packages. The rule functions:
 * <ul>
 * <li>run(scope, "v('Dim@member,...')=expression", ...): within the scope, sets each target cell
 * to the expression (v(...) terms, numbers, + - * / and brackets), the other dimensions taken from
 * each cell in scope; "null" clears the target cells. With the parameter FLOCK set the lock measure
 * is written instead of the money.</li>
 * <li>agg(scope, "Dim@member", ...): within the scope, sums the children of each stored parent of
 * the member's subtree into the parent, lowest level first, one dimension after the other.</li>
 * <li>the builtin functions ({@link ScriptBuiltinInvokeHelper}) and the extended data functions
 * ({@link AbstractBizRuleExtFuncService}), by their method names: the outline is passed where the
 * method takes it, and the script's arguments fill the other parameters in order, an array
 * parameter taking the rest (numbers as BigDecimal);</li>
 * <li>getJournal(): a {@link Journal} on the run's computing context.</li>
 * </ul>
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
        // Context.enter binds a Rhino context to the current thread. The exit in finally must pair
        // with it, or the thread keeps the context.
        Context cx = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of compiling it to classes.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Each call builds a new scope, so nothing a script defines survives into the next
            // run.
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "outline", Context.javaToJS(outline, scope));
            ScriptableObject.putProperty(scope, "connection", Context.javaToJS(olapConnection, scope));
            ScriptableObject.putProperty(scope, "run", new RuleFunction(true, params));
            ScriptableObject.putProperty(scope, "agg", new RuleFunction(false, params));
            bindFunctions(scope);
            // Parameters are put last, so a parameter with the same name replaces outline,
            // connection, run, agg or a builtin.
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
                }
            }
            Object result = cx.evaluateString(scope, script, "bizrule", 1, null);
            // A wrapped Java object is unwrapped. A final statement with no value gives Undefined,
            // returned as null. Other values, such as JavaScript numbers and strings, come back as
            // Rhino gives them.
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            return result instanceof Undefined ? null : result;
        } finally {
            Context.exit();
        }
    }

    private void bindFunctions(Scriptable scope) {
        // Methods are grouped by name, so all overloads form one script function. The order
        // getMethods gives is kept. A name found in both classes lists the helper's static methods
        // first.
        Map<String, List<Method>> methods = new LinkedHashMap<>();
        for (Method m : ScriptBuiltinInvokeHelper.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && takesOutline(m)) {
                methods.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
            }
        }
        for (Method m : AbstractBizRuleExtFuncService.class.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && takesOutline(m)) {
                methods.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
            }
        }
        // One service instance serves every instance-method call in this scope.
        AbstractBizRuleExtFuncService extFuncService = new AbstractBizRuleExtFuncService();
        methods.forEach((name, list) -> ScriptableObject.putProperty(scope, name, new BuiltinFunction(name, list, extFuncService)));
        ScriptableObject.putProperty(scope, "getJournal", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                // Each call makes a new Journal on the context the outline holds, which
                // ComputingContext.create sets when the outline is an Outline.
                return Context.javaToJS(new Journal(outline.getComputingContext()), s);
            }
        });
    }

    private static boolean takesOutline(Method m) {
        // True when some parameter's type is IOutline or one of its subtypes.
        return Arrays.stream(m.getParameterTypes()).anyMatch(IOutline.class::isAssignableFrom);
    }

    private void run(ScopeInfo scope, List<String> expressions, Map<String, Object> params) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        // The filters are copied, so the command does not share the scope's live list.
        command.setFilter(new ArrayList<>(scope.getFilters()));
        // Only a Boolean TRUE under FLOCK selects the lock field; a string "true" leaves the money
        // field.
        boolean lock = params != null && Boolean.TRUE.equals(params.get("FLOCK"));
        command.setMainMeaName((lock ? FacTabFieldDefEnum.FIELD_LOCK : FacTabFieldDefEnum.FIELD_MONEY).getField());
        // Every expression becomes an item of the same command, so all assignments of one call run
        // in the single executeNonQuery below. An expression with no plain '=' makes LambdaParser
        // throw before anything runs.
        for (String expression : expressions) {
            org.apache.commons.lang3.tuple.Pair<String, String> pair = LambdaParser.parseExpression(expression);
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            item.setExpressLeft(pair.getLeft());
            item.setExpression(pair.getRight());
            command.getExpressionItems().add(item);
        }
        new OlapCommand(olapConnection, command).executeNonQuery();
    }

    private void agg(ScopeInfo scope, List<String> dimensions, Map<String, Object> params) {
        String modelNum = outline.getModelNum();
        OlapSourceEnum source = null;
        // The sourceType is matched by comparing texts, so the number 2 and the string "2" match
        // the same type. If nothing matches the source stays null, and if several match the last
        // one wins.
        Object sourceType = params == null ? null : params.get("sourceType");
        for (OlapSourceEnum e : OlapSourceEnum.values()) {
            if (sourceType != null && String.valueOf(e.getType()).equals(sourceType.toString())) {
                source = e;
            }
        }
        for (String dimension : dimensions) {
            // A dimension without '@' gives at = -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int at = dimension.indexOf('@');
            String dim = dimension.substring(0, at);
            IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNum, dim, dimension.substring(at + 1));
            if (root == null || IDNumberTreeNode.NotFoundTreeNode == root) {
                throw new IllegalArgumentException("agg: no member " + dimension + " in " + modelNum);
            }
            List<IDNumberTreeNode> parents = new ArrayList<>();
            // Example: A has children B and C, and B has B1 and B2, which gives parents [B, A]. B
            // is set to B1+B2 first, then A to B+C with B already current.
            collectParents(root, parents);
            for (IDNumberTreeNode parent : parents) {
                String[] children = parent.getChildren().stream().map(IDNumberTreeNode::getNumber).toArray(String[]::new);
                // Each parent gets its own command, posted at once and filtered to the scope. The
                // default operator adds the children, so the parent becomes their sum.
                new MultiDimAggCommandBuilder(modelNum, source)
                        .builtAggAxis().setMainDimensionName(dim).setLeftAggExpressionItem(parent.getNumber())
                        .setRightAggExpressionItemsByDefaultAddOprt(children).endBuilt()
                        .builtFilter().setDimensionFilter(new ArrayList<>(scope.getFilters())).endBuilt()
                        .postCommand();
            }
        }
    }

    /** The stored parents of the subtree, children before their parents. */
    private static void collectParents(IDNumberTreeNode node, List<IDNumberTreeNode> parents) {
        // Leaves add nothing and end the recursion.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        // Children are visited before the node is added, so every parent comes after all parents
        // below it. A dynamic parent is left out, but the parents in its subtree are still added.
        node.getChildren().forEach(child -> collectParents(child, parents));
        if (node.getStorageType() != StorageTypeEnum.DYNAMIC) {
            parents.add(node);
        }
    }

    /** run or agg as a script function: the first argument is the scope, the others strings. */
    private class RuleFunction extends BaseFunction {
        private final boolean isRun;
        private final transient Map<String, Object> params;

        RuleFunction(boolean isRun, Map<String, Object> params) {
            this.isRun = isRun;
            this.params = params;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Rhino may pass the first argument wrapped. Unwrapping lets a ScopeInfo or a subclass
            // such as XDMScopeInfo pass the check.
            Object first = args.length == 0 ? null : args[0] instanceof Wrapper ? ((Wrapper) args[0]).unwrap() : args[0];
            if (!(first instanceof ScopeInfo)) {
                throw new IllegalArgumentException((isRun ? "run" : "agg") + ": the first argument is not a scope");
            }
            List<String> rest = new ArrayList<>();
            // The later arguments go through JavaScript's string conversion, so the number 2
            // arrives as "2".
            Arrays.stream(args, 1, args.length).forEach(a -> rest.add(Context.toString(a)));
            if (isRun) {
                run((ScopeInfo) first, rest, params);
            } else {
                agg((ScopeInfo) first, rest, params);
            }
            return Undefined.instance;
        }
    }

    /** A builtin or extended data function: the first of its methods whose parameters the arguments fill. */
    private class BuiltinFunction extends BaseFunction {
        private final String name;
        private final List<Method> methods;
        private final transient Object service;

        BuiltinFunction(String name, List<Method> methods, Object service) {
            this.name = name;
            this.methods = methods;
            this.service = service;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Numbers become BigDecimal through their text, so a Double 2.0 gives 2.0.
                // Undefined becomes null, and any CharSequence, such as a Rhino concatenated
                // string, becomes a String.
                Object a = args[i] instanceof Wrapper ? ((Wrapper) args[i]).unwrap() : args[i];
                values[i] = a instanceof Number ? new BigDecimal(a.toString()) : a instanceof Undefined ? null
                        : a instanceof CharSequence ? a.toString() : a;
            }
            // Forms are tried in list order, so when two forms fit, the first one is called.
            for (Method m : methods) {
                Object[] params = fill(m.getParameterTypes(), values);
                if (params != null) {
                    try {
                        Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : service, params);
                        return result == null ? null : Context.javaToJS(result, scope);
                    } catch (InvocationTargetException e) {
                        // An unchecked exception from the method reaches the script as it was
                        // thrown. A checked exception or an Error is wrapped together with the
                        // function name.
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                                : new IllegalStateException(name + ": " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new IllegalArgumentException(name + ": no form takes " + values.length + " such arguments");
        }

        /** The method's arguments: the outline, an array parameter the remaining values (an int after it their count), the others one value each; null when they don't fit. */
        private Object[] fill(Class<?>[] types, Object[] values) {
            // next is the index of the next script value to take; every parameter other than an
            // IOutline one takes values.
            Object[] params = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (IOutline.class.isAssignableFrom(t)) {
                    // The outline fills each IOutline-type parameter without taking a value. A
                    // method that asks for a type the outline is not an instance of does not fit.
                    if (!t.isInstance(outline)) {
                        return null;
                    }
                    params[i] = outline;
                } else if (t.isArray()) {
                    // Values are held back for the later parameters that take one, which are all
                    // except IOutline and int types. Example: types (IOutline, String, Object[],
                    // int) with values ["A", 1, 2, 3]. The String takes "A", rest = 4 - 1 - 0 = 3,
                    // the array holds 1, 2, 3 and the int gets 3.
                    int rest = values.length - next - (int) Arrays.stream(types, i + 1, types.length)
                            .filter(x -> !IOutline.class.isAssignableFrom(x) && x != int.class).count();
                    // A negative rest gives an empty array and a count of 0. The later parameters
                    // then run short of values, and the form does not fit.
                    Object array = java.lang.reflect.Array.newInstance(t.getComponentType(), Math.max(rest, 0));
                    for (int k = 0; k < rest; k++) {
                        Object v = convert(t.getComponentType(), values[next++]);
                        if (v == INVALID) {
                            return null;
                        }
                        java.lang.reflect.Array.set(array, k, v);
                    }
                    params[i] = array;
                    // Only an int right after the array takes the count. Any later int takes a
                    // script value like the other parameters.
                    if (i + 1 < types.length && types[i + 1] == int.class) {
                        params[++i] = Math.max(rest, 0);
                    }
                } else {
                    Object v = next < values.length ? convert(t, values[next++]) : INVALID;
                    if (v == INVALID) {
                        return null;
                    }
                    params[i] = v;
                }
            }
            // Leftover values also reject the form, so a form without an array never takes more
            // arguments than it has parameters.
            return next == values.length ? params : null;
        }
    }

    /**
     * Marks a value that cannot fill a parameter. Null cannot play this role, since null is a
     * valid value for reference parameters.
     */
    private static final Object INVALID = new Object();

    private static Object convert(Class<?> type, Object value) {
        if (value == null) {
            // Null fills any reference parameter but no primitive one.
            return type.isPrimitive() ? INVALID : null;
        }
        if (type == String.class) {
            // Only a string fills a String parameter; numbers are not turned into text.
            return value instanceof String ? value : INVALID;
        }
        if (value instanceof BigDecimal && (type == int.class || type == Integer.class)) {
            // intValue drops the fraction, so 2.7 gives 2.
            return ((BigDecimal) value).intValue();
        }
        if (value instanceof BigDecimal && (type == long.class || type == Long.class)) {
            return ((BigDecimal) value).longValue();
        }
        if (type == boolean.class) {
            return value instanceof Boolean ? value : INVALID;
        }
        // Otherwise the value must already be of the type; for example, a BigDecimal fits
        // BigDecimal, Number or Object. isInstance is false for primitive classes, so primitive
        // parameters other than int, long and boolean never fit.
        return type.isInstance(value) ? value : INVALID;
    }
}
