package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.computing.XDMScopeInfo;

/**
 * The argument forms that rule script functions take: the form that the arguments of a call
 * match, by its index.
 */
public class MethodParamsValidator {

    private static final Map<String, List<Class<?>[]>> FORMS = new HashMap<>();

    static {
        // getXDMSet: forms 0 to 7, and 8 to 15 the same with a trailing boolean (needSum)
        List<Class<?>[]> base = Arrays.asList(
                new Class<?>[]{String.class, String.class},
                new Class<?>[]{String.class, XDMScopeInfo.class},
                new Class<?>[]{String.class, XDMScopeInfo.class, String.class},
                new Class<?>[]{String.class, XDMScopeInfo.class, String.class, String.class},
                new Class<?>[]{XDMScopeInfo.class, String.class},
                new Class<?>[]{XDMScopeInfo.class, String.class, String.class},
                new Class<?>[]{String.class},
                new Class<?>[]{XDMScopeInfo.class});
        Class<?>[][] forms = new Class<?>[base.size() * 2][];
        for (int i = 0; i < base.size(); i++) {
            forms[i] = base.get(i);
            Class<?>[] withSum = Arrays.copyOf(base.get(i), base.get(i).length + 1);
            withSum[withSum.length - 1] = Boolean.class;
            forms[i + base.size()] = withSum;
        }
        FORMS.put("getXDMSet", Collections.unmodifiableList(Arrays.asList(forms)));
    }

    private MethodParamsValidator() {
    }

    /** The index of the function's form that the arguments match, -1 when none does. */
    public static int checkAndReturnParamType(String method, Object[] args) {
        List<Class<?>[]> forms = FORMS.get(method);
        if (forms == null) {
            throw new IllegalArgumentException("no argument forms of " + method);
        }
        Object[] values = args == null ? new Object[0] : args;
        for (int i = 0; i < forms.size(); i++) {
            if (matches(forms.get(i), values)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(Class<?>[] form, Object[] args) {
        if (form.length != args.length) {
            return false;
        }
        for (int i = 0; i < form.length; i++) {
            if (!form[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
