/*
 * Carries the parameters of an OLAP data query as a serializable bean. Its collections start
 * empty, except fixDim, which stays null until set.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多维数据查询（API）参数：固定维度成员、显示维度、维度过滤及查询选项
 */
public class QueryOlapDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, unlike the other collections, so readers must allow for a missing map.
     */
    private Map<String, String> fixDim;
    /**
     * LinkedHashSet keeps the order in which dimensions were added and drops repeats, so adding A,
     * B, A yields A, B. A set passed to the setter may not keep that order.
     */
    private Set<String> showDims = new LinkedHashSet<>(16);
    /**
     * Starts as an empty list; the setter replaces it with the given list as is, including null.
     */
    private List<QueryOlapScope> filters = new ArrayList<>(8);
    /**
     * All five option flags default to false when never set.
     */
    private boolean ignorePermission;
    private boolean ignoreNoPermissionMember;
    private boolean includeName;
    private boolean includeNull;
    private boolean excludeDynaData;

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public Set<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(Set<String> showDims) {
        this.showDims = showDims;
    }

    public List<QueryOlapScope> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScope> filters) {
        this.filters = filters;
    }

    public boolean isIgnorePermission() {
        return ignorePermission;
    }

    public void setIgnorePermission(boolean ignorePermission) {
        this.ignorePermission = ignorePermission;
    }

    public boolean isIgnoreNoPermissionMember() {
        return ignoreNoPermissionMember;
    }

    public void setIgnoreNoPermissionMember(boolean ignoreNoPermissionMember) {
        this.ignoreNoPermissionMember = ignoreNoPermissionMember;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }
}
