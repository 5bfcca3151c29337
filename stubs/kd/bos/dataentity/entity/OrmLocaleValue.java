/*
 * Stand-in for the platform's multi-language value held by a multi-language property of a data
 * object.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }
}
