/*
 * Describes one picked entry of a multi-select base data field as a serializable bean. It can also
 * flatten itself into a string map for callers that need plain key/value data.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 多选基础数据中的一项：成员 id、编码、名称、范围（RangeEnum 值），属性值时带属性 id（pid）与合并方案，
 * 成员列表（范围 ≥ 10000）带显示文本
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private int scope;
    private long pid;
    private long cslscheme;
    private String text;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public long getCslscheme() {
        return cslscheme;
    }

    public void setCslscheme(long cslscheme) {
        this.cslscheme = cslscheme;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Builds an insertion-ordered map with the fixed keys id, number, name, scope, pid, cslscheme
     * and text, in that order. Numeric fields become decimal strings, so an unset pid reads "0",
     * while an unset number, name or text stays null. Example: id 42 and scope 10 give "id"->"42"
     * and "scope"->"10".
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("id", String.valueOf(id));
        map.put("number", number);
        map.put("name", name);
        map.put("scope", String.valueOf(scope));
        map.put("pid", String.valueOf(pid));
        map.put("cslscheme", String.valueOf(cslscheme));
        map.put("text", text);
        return map;
    }
}
