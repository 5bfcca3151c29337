/*
 * Produces the text of an agg script and the scope parameter it refers to. getBuildScript writes
 * the dimension@member pairs after the scope parameter name. buildScope2ScriptParam stores the
 * ScopeInfo from the ScopeBuilder under that same name in the script parameters, so both must use
 * the same params before the script runs.
 */
package kd.fi.bcm.business.script;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 汇总脚本构造器：对给定维度（维度@汇总起点成员）在执行范围内自下而上汇总。
 * 脚本形如 agg(范围参数,"Account@Account","Process@EJE");，范围以范围参数名放入脚本参数。
 */
public class AggScriptBuilder {

    private final String keyScope;
    private final PairList<String, String> aggDims;
    private final ScopeBuilder scopeBuilder = new ScopeBuilder();
    private boolean needUpdateDataStatus = true;

    public AggScriptBuilder(String keyScope, PairList<String, String> aggDims) {
        this.keyScope = keyScope;
        this.aggDims = aggDims;
    }

    public void addDimensionScope(String dimNum, String... scope) {
        scopeBuilder.addDimensionScope(dimNum, scope);
    }

    public String getBuildScript(Map<String, Object> params, OlapConnection conn, IOutline outline) {
        // With keyScope "s1" and pairs (Account, Account), (Process, EJE) this gives
        // agg(s1,"Account@Account","Process@EJE"); with no pairs it gives agg(s1,);.
        StringJoiner sj = new StringJoiner(",", "agg(" + keyScope + ",", ");");
        for (Pair<String, String> dim : aggDims) {
            sj.add("\"" + dim.p1 + "@" + dim.p2 + "\"");
        }
        return sj.toString();
    }

    public void buildScope2ScriptParam(Map<String, Object> params, OlapConnection conn, IOutline outline) {
        params.put(keyScope, scopeBuilder.genScopeInfo());
    }

    public ScopeBuilder getScopeBuilder() {
        return scopeBuilder;
    }

    public boolean isNeedUpdateDataStatus() {
        return needUpdateDataStatus;
    }

    public void setNeedUpdateDataStatus(boolean needUpdateDataStatus) {
        this.needUpdateDataStatus = needUpdateDataStatus;
    }

    @Override
    public String toString() {
        return getBuildScript(null, null, null) + " " + scopeBuilder;
    }
}
