/*
 * Stand-in for the host platform's start: it does what the platform does when it loads these
 * plug-ins and calls them, on the in-process store, and no more.
 *
 *   Host [--seed FILE.sql]... [--dump ENTITY[,ENTITY...]] [--user ID] COMMAND ...
 *     task CLASS [key=value ...]   new CLASS().execute(context, params), as the scheduler does;
 *                                  key:=JSON passes a typed value (20001L a Long, 1 an int, {...} a map)
 *     mq CLASS MESSAGE             delivers MESSAGE (JSON) to the consumer, as the MQ does
 *     upgrade CLASS                runs the upgrade step, as the upgrade run does
 *     call CLASS#METHOD [ARG ...]  calls a public static method, each ARG JSON, prints the result as JSON
 */
package kd.bos.host;

import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.h2.tools.RunScript;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.H2Store;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(start(args, System.out));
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
        RequestContext.set(RequestContext.create(user, "user" + user, "tenant", "account"));
        EntityStore.createTables();
        for (String seed : seeds) {
            try (Connection con = H2Store.getConnection();
                 Reader reader = Files.newBufferedReader(Paths.get(seed), StandardCharsets.UTF_8)) {
                RunScript.execute(con, reader);
            }
        }
        int rc = 0;
        try {
            Object result = run(args[i], args[i + 1], List.of(args).subList(i + 2, args.length));
            out.println("result: " + toJson(result));
        } catch (InvocationTargetException e) {
            rc = 1;
            out.println("threw: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (RuntimeException e) {
            rc = 1;
            out.println("threw: " + e);
            e.printStackTrace();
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
                int hash = target.indexOf('#');
                Class<?> cls = Class.forName(target.substring(0, hash));
                Method m = findMethod(cls, target.substring(hash + 1), rest.size(), true);
                if (m == null) {
                    throw new IllegalArgumentException("no public static " + target + " with " + rest.size() + " arguments");
                }
                Object[] values = new Object[rest.size()];
                for (int k = 0; k < values.length; k++) {
                    values[k] = JSON.parseObject(rest.get(k), m.getGenericParameterTypes()[k]);
                }
                return m.invoke(null, values);
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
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
        return JSON.toJSONString(plainAll(value), SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The value with every data entity in it (also in arrays, lists and maps) as its plain row. */
    private static Object plainAll(Object value) {
        if (value instanceof DynamicObject) {
            return plain((DynamicObject) value);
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
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plainAll(v)));
            return map;
        }
        return value;
    }
}
