/*
 * Holds a model's id, number, column prefix and dimensions, and derives from the dimensions their
 * order and their member columns. Both derived getters go through ordered, which sorts a copy by
 * seq, so the stored list keeps the order it was given in. JsonIgnore keeps the derived values out
 * of the JSON, so they are recomputed rather than stored.
 */
package kd.fi.bcm.common.erp.upload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The dimensions of a model in an upload scheme, and the table columns of their members: the
 * column of a dimension is the prefix, "_" and the dimension's field name.
 */
public class ErpUploadModelDimensionInfoBean {

    private Long modelId;
    private String modelNumber;
    private String filedPrefix;
    private List<ErpUploadDimensionInfoBean> dimensionInfoBeans = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getFiledPrefix() {
        return filedPrefix;
    }

    public void setFiledPrefix(String filedPrefix) {
        this.filedPrefix = filedPrefix;
    }

    public List<ErpUploadDimensionInfoBean> getDimensionInfoBeans() {
        return dimensionInfoBeans;
    }

    public void setDimensionInfoBeans(List<ErpUploadDimensionInfoBean> dimensionInfoBeans) {
        // Null becomes an empty list, so ordered and both derived getters never meet a null list.
        this.dimensionInfoBeans = dimensionInfoBeans == null ? new ArrayList<>() : dimensionInfoBeans;
    }

    private List<ErpUploadDimensionInfoBean> ordered() {
        // Sorting a copy leaves dimensionInfoBeans untouched, so JSON written later keeps the
        // original order.
        List<ErpUploadDimensionInfoBean> beans = new ArrayList<>(dimensionInfoBeans);
        beans.sort(Comparator.comparingInt(ErpUploadDimensionInfoBean::getSeq));
        return beans;
    }

    /** The dimension numbers in dimension order. */
    @JsonIgnore
    public List<String> getDimNumberList() {
        List<String> numbers = new ArrayList<>();
        ordered().forEach(b -> numbers.add(b.getNumber()));
        return numbers;
    }

    /** Dimension number to the table column of its members, in dimension order. */
    @JsonIgnore
    public LinkedHashMap<String, String> getDimNumberToTableFiledNameMap() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // A null or empty prefix gives the bare field name without a leading underscore: with
        // prefix "t" and field name "f1" the column is "t_f1", and with no prefix it is "f1".
        String prefix = filedPrefix == null || filedPrefix.isEmpty() ? "" : filedPrefix + "_";
        // A repeated dimension number keeps one entry; it holds the column of the dimension that
        // comes later by seq, at the position where the number first appeared.
        ordered().forEach(b -> result.put(b.getNumber(), prefix + b.getFieldName()));
        return result;
    }
}
