/*
 * A plain bean with getters and setters that is read and written as part of the scheme JSON.
 * ErpUploadModelDimensionInfoBean orders these beans by seq and builds each member column from
 * fieldName.
 */
package kd.fi.bcm.common.erp.upload;

import java.util.Map;

/**
 * A dimension of a model in an upload scheme: its numbers, names by locale, order and the column
 * that holds its member in the upload table.
 */
public class ErpUploadDimensionInfoBean {

    private String number;
    private String shortNumber;
    private String fieldName;
    /**
     * Maps locale to display name. The setter keeps the map it is given, so later changes its
     * owner makes to that map show through here.
     */
    private Map<String, String> name;
    /**
     * This is the sort key for dimension order; dimensions with equal values keep their list
     * order, because List.sort is stable.
     */
    private int seq;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
