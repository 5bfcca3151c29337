/*
 * Keeps the run scope as an ordered list of dimension entries, each a dimension number with its
 * member numbers. It turns that list into a ScopeInfo of DimensionFilterItems or into a readable
 * string.
 */
package kd.fi.bcm.business.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * 运行公式（run）的执行范围：每个维度一组成员，按加入顺序保存；同一维度再次加入时替换原成员。
 */
public class ScopeBuilder {

    private final List<DimensionScopeInfo> scopes = new ArrayList<>(8);

    public void addDimensionScope(String dimNum, String... scope) {
        // Linear search by dimension number, where a match keeps its place in the list: adding
        // Entity[A], Year[Y1], then Entity[B] prints scope[Entity:B;Year:Y1].
        for (DimensionScopeInfo info : scopes) {
            if (info.getDimNum().equals(dimNum)) {
                info.setScope(scope);
                return;
            }
        }
        scopes.add(new DimensionScopeInfo(dimNum, scope));
    }

    public List<DimensionScopeInfo> getScopes() {
        return scopes;
    }

    /**
     * 转为计算引擎的范围参数
     */
    public ScopeInfo genScopeInfo() {
        List<DimensionFilterItem> filters = scopes.stream()
                .map(s -> new DimensionFilterItem(s.getDimNum(), new ArrayList<>(Arrays.asList(s.getScope()))))
                .collect(Collectors.toList());
        return new ScopeInfo(filters);
    }

    @Override
    public String toString() {
        return scopes.stream().map(DimensionScopeInfo::toString).collect(Collectors.joining(";", "scope[", "]"));
    }

    /**
     * 一个维度的范围
     */
    public static class DimensionScopeInfo {
        private final String dimNum;
        private String[] scope;

        public DimensionScopeInfo(String dimNum, String[] scope) {
            this.dimNum = dimNum;
            // Null becomes an empty array, so toString and genScopeInfo never see null.
            this.scope = scope == null ? new String[0] : scope;
        }

        public String getDimNum() {
            return dimNum;
        }

        /**
         * The stored array itself is returned, so writing to it changes the scope.
         */
        public String[] getScope() {
            return scope;
        }

        public void setScope(String[] scope) {
            this.scope = scope == null ? new String[0] : scope;
        }

        @Override
        public String toString() {
            return dimNum + ":" + String.join(",", scope);
        }
    }
}
