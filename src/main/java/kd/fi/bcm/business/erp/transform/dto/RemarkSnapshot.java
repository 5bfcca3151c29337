/*
 * Base of the snapshot summary types. It holds the shared fields with plain getters and setters,
 * so subclasses only add their own.
 */
package kd.fi.bcm.business.erp.transform.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 下发快照摘要的公共部分：id、编码、多语言名称（语言 -> 名称）、修改时间。以 JSON 存取。
 */
public class RemarkSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    /**
     * Keyed by language and null until set. The map is stored by reference, so later changes to
     * the map passed in show here too.
     */
    private Map<String, String> name;
    private Date modifyTime;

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

    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
