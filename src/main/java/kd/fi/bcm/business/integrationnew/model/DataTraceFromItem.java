/*
 * Plain serializable holder for one trace step, with a getter and setter per field; DataTraceFrom
 * keeps a list of these as df.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * One step of a data trace: its sequence (s), description (d), value (v), the operator that joins
 * it to the steps before (oprt) and, for a member source, the member id (mId).
 */
public class DataTraceFromItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * s is a primitive int, so an unset sequence reads as 0 rather than null.
     */
    private int s;
    /**
     * The string fields stay null until set.
     */
    private String d;
    private String v;
    private String oprt;
    private String mId;

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }
}
