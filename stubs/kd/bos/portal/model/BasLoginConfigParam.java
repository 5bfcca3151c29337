/*
 * Stand-in for the platform's login configuration entry: a key, its locale and its value.
 */
package kd.bos.portal.model;

import java.io.Serializable;

public class BasLoginConfigParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String localeid;
    private String isSynCommon;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getIsSynCommon() {
        return isSynCommon;
    }

    public void setIsSynCommon(String isSynCommon) {
        this.isSynCommon = isSynCommon;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
