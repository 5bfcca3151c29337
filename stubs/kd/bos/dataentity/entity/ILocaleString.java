/*
 * Stand-in for the platform's multi-language text: one text per locale.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text of the current locale, else of the default locale, else any. */
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getItem(String locale);

    void setItem(String locale, String value);
}
