/*
 * Stand-in for the platform's LocaleString: texts by locale id ("zh_CN", "en_US", ...).
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** The locale of this stand-in's requests, and the one a plain string is stored under. */
    public static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String locale, String value) {
        put(locale, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> ls.put(k, v == null ? null : v.toString()));
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        // Always tries zh_CN first, whatever the current language, then any non-null text; the
        // platform tries the current language first.
        String v = get(DEFAULT_LOCALE);
        if (v == null) {
            for (String other : values()) {
                if (other != null) {
                    return other;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT_LOCALE, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    @Override
    public String getItem(String locale) {
        return get(locale);
    }

    @Override
    public void setItem(String locale, String value) {
        put(locale, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
