/*
 * Stand-in for the host platform's start: it does what the platform does when it loads these
 * plug-ins and calls them, on the in-process store, and no more.
 *
 *   Host [--seed FILE.sql]... [--dump ENTITY[,ENTITY...]] [--user ID] COMMAND ...
 *     task CLASS [key=value ...]   new CLASS().execute(context, params), as the scheduler does;
 *                                  key:=JSON passes a typed value (20001L a Long, 1 an int, {...} a map)
 *     mq CLASS MESSAGE             delivers MESSAGE (JSON) to the consumer, as the MQ does
 *     upgrade CLASS                runs the upgrade step, as the upgrade run does; a step whose constructor
 *                                  takes (List, String, LocaleString, UpgradeContext) once for each model
 *     call CLASS[(ARG,...)[.setX(ARG)...]]#METHOD[(Type,...)] [ARG ...]
 *                                  calls a public method (an instance one on the CLASS built with the
 *                                  JSON ARGs and given to its setters, else on getInstance() or a new
 *                                  instance; CLASS public or not), each ARG JSON ({"@entity": ...} a data
 *                                  entity), prints the result as JSON and the states set on a view among
 *                                  the arguments and the forms shown from it
 * Before the dump it waits for the work handed to the stand-ins' thread pools (PoolWork). Unless set,
 * the log search server setting points at the search server stand-in (kd.bos.es.SearchServer).
 */
package kd.bos.host;

import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.FieldInfo;
import com.alibaba.fastjson.util.JavaBeanInfo;
import com.alibaba.fastjson.util.TypeUtils;
import org.h2.tools.RunScript;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.impl.H2Store;
import kd.bos.es.SearchServer;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public final class Host {

    /** How long the host waits for the thread pools' work before it dumps. */
    private static final long POOL_WAIT_MILLIS = 300_000L;

    /** The setting of the audit and transaction log search server; unset, the host starts kd.bos.es.SearchServer. */
    private static final String LOG_SEARCH_HOSTS = "bcm.auditlog.es.hosts";

    /** The views handed to the called methods of the run. */
    private static final List<Object> VIEWS = new ArrayList<>();
    /** The maps being printed: a map within one that holds it (a row model's owner) prints as null. */
    private static final Set<Object> PRINTING = Collections.newSetFromMap(new IdentityHashMap<>());

    private Host() {
    }

    public static void main(String[] args) {
        int rc = 1;
        try {
            rc = start(args, System.out);
        } catch (Exception e) {
            // the servers and pools started for the run must not keep the process alive
            e.printStackTrace();
        }
        System.exit(rc);
    }

    /** Runs one command line; returns the exit code (0, 1 when the command threw, 2 on a usage error). */
    public static int start(String[] args, PrintStream out) throws Exception {
        List<String> seeds = new ArrayList<>();
        List<String> dump = new ArrayList<>();
        String user = "1";
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--seed":
                    seeds.add(value);
                    break;
                case "--dump":
                    dump.addAll(List.of(value.split(",")));
                    break;
                case "--user":
                    user = value;
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (i + 1 >= args.length) {
            out.println("usage: Host [--seed FILE.sql]... [--dump ENTITY,...] [--user ID] "
                    + "task CLASS [k=v ...] | mq CLASS MESSAGE | upgrade CLASS | call CLASS#METHOD [ARG ...]");
            return 2;
        }
        ThreadCache.clear();
        VIEWS.clear();
        RequestContext.set(RequestContext.create(user, "user" + user, "tenant", "account"));
        EntityStore.createTables(false);
        if (ConfigurationUtil.getString(LOG_SEARCH_HOSTS) == null) {
            ConfigurationUtil.setString(LOG_SEARCH_HOSTS, SearchServer.start());
        }
        for (String seed : seeds) {
            try (Connection con = H2Store.getConnection();
                 Reader reader = Files.newBufferedReader(Paths.get(seed), StandardCharsets.UTF_8)) {
                RunScript.execute(con, reader);
            }
        }
        EntityStore.createTables();
        int rc = 0;
        try {
            Object result = run(args[i], args[i + 1], List.of(args).subList(i + 2, args.length));
            out.println("result: " + toJson(result));
        } catch (InvocationTargetException e) {
            rc = 1;
            out.println("threw: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (Exception | Error e) {
            rc = 1;
            out.println("threw: " + e);
            e.printStackTrace();
        }
        for (Object view : VIEWS) {
            out.println("view: " + toJson(FormView.states(view)));
        }
        if (!PoolWork.await(POOL_WAIT_MILLIS)) {
            System.err.println("host: thread-pool work still running after " + POOL_WAIT_MILLIS / 1000 + " s; dumping now");
        }
        for (String entity : dump) {
            out.println(entity + ": " + toJson(rows(entity)));
        }
        return rc;
    }

    static Object run(String command, String target, List<String> rest) throws Exception {
        switch (command) {
            case "task": {
                Map<String, Object> params = new LinkedHashMap<>();
                for (String kv : rest) {
                    int eq = kv.indexOf('=');
                    boolean typed = eq > 0 && kv.charAt(eq - 1) == ':';
                    params.put(kv.substring(0, typed ? eq - 1 : eq),
                            typed ? JSON.parse(kv.substring(eq + 1)) : kv.substring(eq + 1));
                }
                AbstractTask task = (AbstractTask) newInstance(target);
                task.execute(RequestContext.get(), params);
                return task.getCustomData();
            }
            case "mq": {
                Map<String, String> acks = new LinkedHashMap<>();
                // The host makes this id and always passes false for resend; the platform's MQ
                // passes its own message id and sets resend when it delivers a message again.
                String messageId = "host-" + System.nanoTime();
                ((MessageConsumer) newInstance(target)).onMessage(rest.get(0), messageId, false, new MessageAcker() {
                    @Override
                    public void ack(String id) {
                        acks.put(id, "ack");
                    }

                    @Override
                    public void discard(String id) {
                        acks.put(id, "discard");
                    }
                });
                return acks;
            }
            case "upgrade": {
                Class<?> cls = Class.forName(target);
                Constructor<?> perModel = perModelConstructor(cls);
                if (perModel != null) {
                    Map<Object, Object> done = new LinkedHashMap<>();
                    for (DynamicObject model : BusinessDataServiceHelper.load("bcm_model", "id", new QFilter[0])) {
                        Object context = perModel.getParameterTypes()[3].getConstructor(Long.class).newInstance(model.getLong("id"));
                        Object step = perModel.newInstance(new ArrayList<>(), cls.getSimpleName(), new LocaleString(cls.getSimpleName()), context);
                        done.put(model.getPkValue(), cls.getMethod("doExcuteUpgrade").invoke(step));
                    }
                    return done;
                }
                Object service = newInstance(target);
                for (String name : new String[]{"upgrade", "doExcuteUpgrade", "excute"}) {
                    Method m = findMethod(service.getClass(), name, 0, false);
                    if (m != null) {
                        return m.invoke(service);
                    }
                }
                throw new IllegalArgumentException(target + " is no upgrade step");
            }
            case "call": {
                int hash = target.lastIndexOf('#');
                int paren = target.indexOf('(', hash);
                int build = target.substring(0, hash).indexOf('(');
                String name = target.substring(hash + 1, paren < 0 ? target.length() : paren);
                List<Object> args = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                for (String arg : rest) {
                    args.add(entities(JSON.parse(arg, Feature.OrderedField)));
                    texts.add(arg.contains("\"@entity\"") ? null : arg);
                }
                Class<?> cls = Class.forName(target.substring(0, build < 0 ? hash : build));
                Object on = null;
                if (build >= 0) {
                    int end = closing(target, build);
                    on = construct(cls, (List<?>) entities(JSON.parse("[" + target.substring(build + 1, end) + "]", Feature.OrderedField)));
                    // then .setX(ARG)... on it, as a form chains the setters that return the object
                    for (int dot = end + 1; dot < hash; dot = end + 1) {
                        int open = target.indexOf('(', dot);
                        end = closing(target, open);
                        String arg = target.substring(open + 1, end);
                        invoke(cls, on, target.substring(dot + 1, open), null, Collections.singletonList(entities(JSON.parse(arg, Feature.OrderedField))),
                                Collections.singletonList(arg.contains("\"@entity\"") ? null : arg));
                    }
                }
                return invoke(cls, on, name, paren < 0 ? null : target.substring(paren).replace(" ", ""), args, texts);
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** The index of the ')' that closes the '(' at open in the call's target, past the JSON strings within. */
    private static int closing(String target, int open) {
        int depth = 0;
        for (int k = open; k < target.length(); k++) {
            char c = target.charAt(k);
            if (c == '"') {
                while (target.charAt(++k) != '"') {
                    k += target.charAt(k) == '\\' ? 1 : 0;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return k;
            }
        }
        throw new IllegalArgumentException("no ')' closes " + target.substring(open));
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The constructor (List parentNumbers, String number, LocaleString name, UpgradeContext context) of a step, or null. */
    private static Constructor<?> perModelConstructor(Class<?> cls) {
        for (Constructor<?> c : cls.getConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length == 4 && types[0] == List.class && types[1] == String.class && types[2] == LocaleString.class
                    && types[3].getSimpleName().equals("UpgradeContext")) {
                return c;
            }
        }
        return null;
    }

    /**
     * Calls the one public method of the name whose parameter types the JSON values convert to;
     * signature "(Type,...)" (simple names) picks it among several. An instance method is called on
     * target, else on CLASS.getInstance(), else on a new instance. texts: the values as given, or null.
     */
    private static Object invoke(Class<?> cls, Object target, String name, String signature, List<?> args, List<String> texts)
            throws Exception {
        List<Method> methods = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && !m.isBridge()) {
                methods.add(m);
            }
        }
        Object[] values = new Object[args.size()];
        Method m = (Method) pick(cls.getName() + "#" + name, methods, signature, args, texts, values);
        if (target == null && !Modifier.isStatic(m.getModifiers())) {
            Method get = singleton(cls);
            target = get != null ? get.invoke(null) : cls.getDeclaredConstructor().newInstance();
        }
        return m.invoke(target, values);
    }

    /** The object built by the one public constructor whose parameter types the JSON values convert to. */
    private static Object construct(Class<?> cls, List<?> args) throws Exception {
        Object[] values = new Object[args.size()];
        return ((Constructor<?>) pick(cls.getName(), List.of(cls.getConstructors()), null, args, null, values)).newInstance(values);
    }

    /** The one of the methods or constructors (of the signature, when given) that the JSON values convert to; values gets them converted. */
    private static Executable pick(String what, List<? extends Executable> candidates, String signature, List<?> args,
                                   List<String> texts, Object[] values) {
        List<Executable> fits = new ArrayList<>();
        Exception why = null;
        for (Executable m : candidates) {
            if (m.getParameterCount() != args.size() || signature != null && !signature.equals(signature(m))) {
                continue;
            }
            try {
                Object[] converted = convert(args, texts, m.getGenericParameterTypes());
                System.arraycopy(converted, 0, values, 0, values.length);
                fits.add(m);
            } catch (Exception e) {
                why = e;
            }
        }
        if (fits.size() != 1) {
            List<String> names = new ArrayList<>();
            fits.forEach(m -> names.add(signature(m)));
            Collections.sort(names);
            String message = what + (fits.isEmpty() ? ": nothing public takes " + args
                    : ": " + names + " all take " + args + "; name one as " + what + names.get(0));
            throw new IllegalArgumentException(message, why);
        }
        for (Object value : values) {
            if (FormView.states(value) != null) {
                VIEWS.add(value);
            }
        }
        if (!Modifier.isPublic(fits.get(0).getDeclaringClass().getModifiers())) {
            // a public member of a class that isn't public, as a caller in its package reaches it
            fits.get(0).setAccessible(true);
        }
        return fits.get(0);
    }

    private static Method singleton(Class<?> cls) {
        try {
            Method get = cls.getMethod("getInstance");
            return Modifier.isStatic(get.getModifiers()) && cls.isAssignableFrom(get.getReturnType()) ? get : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String signature(Executable m) {
        StringJoiner types = new StringJoiner(",", "(", ")");
        for (Class<?> type : m.getParameterTypes()) {
            types.add(type.getSimpleName());
        }
        return types.toString();
    }

    /** The JSON values as the types; throws when one does not convert (an array to no array or collection, ...). */
    private static Object[] convert(List<?> args, List<String> texts, Type[] types) throws Exception {
        Object[] values = new Object[args.size()];
        for (int k = 0; k < values.length; k++) {
            Object json = args.get(k);
            Class<?> raw = TypeUtils.getClass(types[k]);
            boolean collection = raw.isArray() || Collection.class.isAssignableFrom(raw);
            boolean fits = json == null ? !raw.isPrimitive()
                    : json instanceof JSONArray ? collection || raw.isAssignableFrom(JSONArray.class)
                    : json instanceof JSONObject ? !collection && !raw.isPrimitive() && (raw == Object.class || !raw.getName().startsWith("java.lang."))
                    : !collection && !Map.class.isAssignableFrom(raw);
            values[k] = fits ? convert(json, texts == null ? null : texts.get(k), types[k]) : null;
            if (values[k] == null && json != null) {
                throw new IllegalArgumentException(json + " is no " + types[k].getTypeName());
            }
        }
        return values;
    }

    private static Object convert(Object json, String text, Type type) throws Exception {
        Class<?> raw = TypeUtils.getClass(type);
        if (raw == IPageCache.class && json instanceof JSONObject) {
            return pageCache((JSONObject) json);
        }
        if (raw == IFormView.class && json instanceof JSONObject) {
            JSONObject view = (JSONObject) json;
            if (view.get("pageCache") instanceof JSONObject) {
                view.put("pageCache", pageCache(view.getJSONObject("pageCache")));
            }
            return FormView.of(view);
        }
        if (json instanceof JSONObject && raw != Object.class && !Map.class.isAssignableFrom(raw) && !raw.getName().startsWith("java.")) {
            return build((JSONObject) json, text == null ? ((JSONObject) json).toJSONString() : text, raw);
        }
        return text == null ? TypeUtils.cast(json, type, ParserConfig.getGlobalInstance()) : JSON.parseObject(text, type);
    }

    /** A page cache holding the JSON's keys, each value as its text; it keeps what is put in it. */
    private static IPageCache pageCache(JSONObject json) {
        NoPluginCache cache = new NoPluginCache();
        json.forEach((key, value) -> cache.put(key, value == null ? null : value.toString()));
        return cache;
    }

    /**
     * The object of the JSON: through its Builder (a constructor taking one object with build()),
     * else as fastjson makes it; then each key the constructor or setters did not take goes to the
     * public setter of that name, or, as a list of argument lists, to the public method of that
     * name (e.g. "addDimFilter": [["Entity", ["E1", "E2"]]]).
     */
    private static Object build(JSONObject json, String text, Class<?> cls) throws Exception {
        for (Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == 1) {
                Class<?> builder = c.getParameterTypes()[0];
                Method build = Arrays.stream(builder.getMethods()).filter(m -> m.getName().equals("build")
                        && m.getParameterCount() == 0 && cls.isAssignableFrom(m.getReturnType())).findFirst().orElse(null);
                if (build != null) {
                    return build.invoke(build(json, text, builder));
                }
            }
        }
        Object obj = JSON.parseObject(text, cls);
        Set<String> taken = new HashSet<>();
        for (FieldInfo field : JavaBeanInfo.build(cls, cls, null).fields) {
            taken.add(field.name);
        }
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            if (taken.contains(key)) {
                continue;
            }
            if (Arrays.stream(cls.getMethods()).anyMatch(m -> m.getName().equals(setter) && m.getParameterCount() == 1)) {
                invoke(cls, obj, setter, null, Collections.singletonList(e.getValue()), null);
            } else if (e.getValue() instanceof JSONArray && Arrays.stream(cls.getMethods()).anyMatch(m -> m.getName().equals(key))) {
                for (Object call : (JSONArray) e.getValue()) {
                    invoke(cls, obj, key, null, (JSONArray) call, null);
                }
            }
        }
        return obj;
    }

    /** The JSON value with each object that names "@entity", at any depth, made the data entity it stands for. */
    private static Object entities(Object json) {
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("@entity")) {
            JSONObject obj = (JSONObject) json;
            String entity = obj.getString("@entity");
            DynamicObject stored = obj.containsKey("id") ? BusinessDataServiceHelper.loadSingle(obj.getLong("id"), entity) : null;
            DynamicObject made = stored != null ? stored : BusinessDataServiceHelper.newDynamicObject(entity);
            obj.forEach((field, value) -> {
                if (!field.equals("@entity") && (stored == null || !field.equals("id"))) {
                    made.set(field, entities(value));
                }
            });
            return made;
        }
        if (json instanceof JSONObject) {
            ((JSONObject) json).replaceAll((field, value) -> entities(value));
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).replaceAll(Host::entities);
        }
        return json;
    }

    private static Method findMethod(Class<?> cls, String name, int arity, boolean isStatic) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity
                    && Modifier.isStatic(m.getModifiers()) == isStatic) {
                return m;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", new QFilter[0])) {
            rows.add(plain(obj));
        }
        return rows;
    }

    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof List) {
                List<Object> entries = new ArrayList<>();
                for (Object o : (List<?>) v) {
                    entries.add(o instanceof DynamicObject ? plain((DynamicObject) o) : o);
                }
                v = entries;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            row.put(e.getKey(), v);
        }
        return row;
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(plainAll(value), (ValueFilter) (owner, name, v) -> plainAll(v),
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreErrorGetter);
    }

    /** The value with every data entity in it (also in arrays, lists, maps and, through the filter, beans) as its plain row. */
    private static Object plainAll(Object value) {
        if (value instanceof DynamicObject) {
            return plain((DynamicObject) value);
        }
        if (value instanceof IDNumberTreeNode) {
            // a tree node as itself and its children's numbers: its parent and children point back to it
            IDNumberTreeNode node = (IDNumberTreeNode) value;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", node.getId());
            row.put("number", node.getNumber());
            row.put("name", node.getName());
            List<String> children = new ArrayList<>();
            node.getChildren().forEach(child -> children.add(child.getNumber()));
            row.put("children", children);
            return row;
        }
        if (value instanceof DynamicObject[]) {
            value = List.of((Object[]) value);
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plainAll(v)));
            return list;
        }
        if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            if (!PRINTING.add(value)) {
                return null;
            }
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plainAll(v)));
            PRINTING.remove(value);
            return map;
        }
        return value;
    }
}
