/*
 * Stand-in for the view that the platform builds for an open form and hands to the code's page
 * routines: it keeps the visible and enable states that the code sets on the form's controls, by
 * control key, and the forms the code shows from it (form id, show type, custom parameters), and
 * answers them back; any other call is answered from the JSON the view was built from, as fastjson
 * answers a bean's getters. Nothing is drawn, so the form actions sent to the client go nowhere.
 */
package kd.bos.form;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

public final class FormView implements InvocationHandler {

    private final JSONObject json;
    private final Map<String, Map<String, Boolean>> controls = new TreeMap<>();
    private final List<Map<String, Object>> shown = new ArrayList<>();

    private FormView(JSONObject json) {
        this.json = json;
    }

    /** A view built from the JSON. */
    public static IFormView of(JSONObject json) {
        return (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[]{IFormView.class}, new FormView(json));
    }

    /**
     * The states set on the view, by control key ("visible", "enable"), and under "showForm" the
     * forms shown from it, or null when the object is no view of this stand-in.
     */
    public static Map<String, Object> states(Object view) {
        if (view == null || !Proxy.isProxyClass(view.getClass()) || !(Proxy.getInvocationHandler(view) instanceof FormView)) {
            return null;
        }
        FormView handler = (FormView) Proxy.getInvocationHandler(view);
        Map<String, Object> states = new TreeMap<>(handler.controls);
        if (!handler.shown.isEmpty()) {
            states.put("showForm", handler.shown);
        }
        return states;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("setVisible") || name.equals("setEnable")) {
            for (String key : (String[]) args[1]) {
                controls.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name.equals("setVisible") ? "visible" : "enable", (Boolean) args[0]);
            }
            return null;
        }
        if (name.equals("showForm")) {
            FormShowParameter parameter = (FormShowParameter) args[0];
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("formId", parameter.getFormId());
            form.put("showType", parameter.getOpenStyle().getShowType());
            form.put("customParams", new TreeMap<>(parameter.getCustomParams()));
            shown.add(form);
            return null;
        }
        if (name.equals("sendFormAction")) {
            return null;
        }
        return json.invoke(proxy, method, args);
    }
}
