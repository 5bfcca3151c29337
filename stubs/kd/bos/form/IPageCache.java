/*
 * Stand-in for the platform's page cache: the string values kept for one open page.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String getPageId();

    void put(String key, String value);

    void put(Map<String, String> values);

    String get(String key);

    void remove(String key);

    /** Values too large for the plain cache; kept apart from the plain ones. */
    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
