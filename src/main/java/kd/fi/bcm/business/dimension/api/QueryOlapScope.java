/*
 * Carries one dimension filter of a multidimensional query as plain, serializable bean state.
 * Callers fill it through the setters, and nothing here checks the values.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.List;

/**
 * 多维数据查询的一个维度过滤：维度编码、成员编码及范围（RangeEnum 的值，空为成员本身）
 */
public class QueryOlapScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    /**
     * A list, so one filter can name several member numbers of the same dimension.
     */
    private List<String> val;
    private String scope;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public List<String> getVal() {
        return val;
    }

    public void setVal(List<String> val) {
        this.val = val;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
