/*
 * Plain serializable holder with one getter and setter per field and no checks. DataTraceInfo
 * keeps one as its dtf and reads m and df from it.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.List;

/**
 * Where a cell value came from: the stored value (m), the formula or source description (d), the
 * formula text (f), the operator symbol, the steps (df), the execution record id (e) and a log
 * text. It is stored as JSON and copied by serialization.
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * m is kept as text; DataTraceInfo.isAllZero parses it as a decimal.
     */
    private String m;
    private String d;
    private String f;
    /**
     * e is a boxed Long and stays null until set.
     */
    private Long e;
    private String symbol;
    private String logStr;
    /**
     * May be null. setDf keeps the list it is given, so later changes to that list show here.
     */
    private List<DataTraceFromItem> df;

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public Long getE() {
        return e;
    }

    public void setE(Long e) {
        this.e = e;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getLogStr() {
        return logStr;
    }

    public void setLogStr(String logStr) {
        this.logStr = logStr;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
