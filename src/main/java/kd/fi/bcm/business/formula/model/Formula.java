/*
 * Holds the mutable state a formula carries through parsing and calculation: name, uuid and calc
 * level set by the parser, the parameter list, and the value or exception set by a handler.
 * setException also overwrites the value. getKey builds the text identity used for caching, and
 * fillBack reads the result map by that key.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * Base of the formula models. toString gives the call as formula text, name(param,...), from the
 * current parameters.
 */
public class Formula implements IFormula {

    private String name;

    private String uuid;

    private int calcLevel;

    private ParamList paramList = new ParamList();

    private Object value;

    private Exception exception;

    private String exceptionMsg;

    private String logMsg;

    private String tipLogMsg;

    private String cellReference;

    /**
     * Optional spelling of the call, used only by toString. getName and getKey ignore it.
     */
    private String formulaName;

    private Integer floatParamIndex;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getCalcLevel() {
        return calcLevel;
    }

    @Override
    public void setCalcLevel(int calcLevel) {
        this.calcLevel = calcLevel;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    /**
     * The exception also becomes the value, so expressions reading the formula see the failure.
     */
    @Override
    public void setException(Exception e) {
        this.exception = e;
        // Passing null clears the exception but leaves the value and the message as they were.
        if (e != null) {
            this.value = e;
            // The first message wins, so a message set earlier through setExceptionMsg is kept.
            if (exceptionMsg == null) {
                exceptionMsg = e.getMessage();
            }
        }
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    @Override
    public String getTipLogMsg() {
        return tipLogMsg;
    }

    @Override
    public void setTipLogMsg(String tipLogMsg) {
        this.tipLogMsg = tipLogMsg;
    }

    @Override
    public String getCellReference() {
        return cellReference;
    }

    @Override
    public void setCellReference(String cellReference) {
        this.cellReference = cellReference;
    }

    /**
     * False by default: the formula needs the server's data. Spreadsheet functions say true.
     */
    @Override
    public boolean isExcelSupport() {
        return false;
    }

    /**
     * Whether the parameter at the index may hold an exception without failing the formula.
     */
    public boolean iSParamCanAccExp(int index) {
        return false;
    }

    /**
     * Whether the formula resolves the nested call in this parameter itself, instead of the
     * handler putting in the nested result.
     */
    public boolean hasHandleParamItemBySelf(ParamItem item, int index) {
        return false;
    }

    /**
     * The name and the parameters joined by "#".
     */
    @Override
    public String getKey() {
        // String.valueOf turns a null name into "null", and each parameter goes in by its
        // toString, so A with parameters x and y gives "A#x#y". Formulas with equal names and
        // parameter texts share a key.
        StringBuilder sb = new StringBuilder(String.valueOf(getName()));
        for (ParamItem p : paramList) {
            sb.append('#').append(p);
        }
        return sb.toString();
    }

    @Override
    public void fillBack(Map<String, Object> result) {
        // A key missing from the map sets the value to null.
        setValue(result.get(getKey()));
    }

    @Override
    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    @Override
    public Integer getFloatParamIndex() {
        return floatParamIndex;
    }

    @Override
    public void setFloatParamIndex(Integer floatParamIndex) {
        this.floatParamIndex = floatParamIndex;
    }

    @Override
    public String toString() {
        // formulaName, when the parser sets it, takes precedence over getName, so the text keeps
        // the call as written.
        return (formulaName != null ? formulaName : getName()) + "(" + paramList + ")";
    }
}
