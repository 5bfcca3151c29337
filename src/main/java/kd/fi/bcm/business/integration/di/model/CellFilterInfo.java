/*
 * Carries one filter condition built from a member mapping, filled piece by piece through setters.
 * The bind value list starts empty and only grows through addSqlParam, in call order, so values
 * must be added in the order of the SQL text's placeholders. The single member, symbol and
 * parameter key serve one-value scopes; the pairs carry the two bounds of a range.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One filter condition on a source dimension, derived from a member mapping: its scope type, the
 * SQL condition with its bind values, and, for services that filter by parameters, the member,
 * comparison symbol and parameter key (pairs for a range).
 */
public class CellFilterInfo {

    private String srcDim;
    private String targetDim;
    /**
     * Holds the scope type of the mapping condition this filter came from.
     */
    private int type;
    private String sql;
    /**
     * Created once and never replaced; getSqlParam hands out this same list.
     */
    private final List<Object> sqlParam = new ArrayList<>(2);
    private String member;
    private String symbol;
    private String paramKey;
    private Pair<String, String> memberPair;
    private Pair<String, String> symbolPair;
    private Pair<String, String> paramKeyPair;
    private Map<String, String> originalValue;

    public String getSrcDim() {
        return srcDim;
    }

    public void setSrcDim(String srcDim) {
        this.srcDim = srcDim;
    }

    public String getTargetDim() {
        return targetDim;
    }

    public void setTargetDim(String targetDim) {
        this.targetDim = targetDim;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<Object> getSqlParam() {
        return sqlParam;
    }

    /**
     * Appends in call order, which is the order the bind values are used in.
     */
    public void addSqlParam(Object param) {
        sqlParam.add(param);
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public void setMemberPair(Pair<String, String> memberPair) {
        this.memberPair = memberPair;
    }

    public void setSymbolPair(Pair<String, String> symbolPair) {
        this.symbolPair = symbolPair;
    }

    public void setParamKeyPair(Pair<String, String> paramKeyPair) {
        this.paramKeyPair = paramKeyPair;
    }

    public Map<String, String> getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Map<String, String> originalValue) {
        this.originalValue = originalValue;
    }
}
