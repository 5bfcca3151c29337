/*
 * Declares what every formula call gives the calculation. Name and uuid identify the call, the
 * level orders it, and the parameter list feeds it. Value, exception and the message fields carry
 * its outcome back. getKey and fillBack let many formulas be answered by one batch query, with
 * each formula taking its own value from the shared result map.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamList;

/**
 * A function call in a formula expression, bound to a placeholder (its uuid) in the parsed
 * expression. Its handler fills the value, or the exception.
 */
public interface IFormula {

    String getName();

    String getUUID();

    void setUUID(String uuid);

    /**
     * Nesting depth: 0 for a call written at the top of the expression, 1 for a call in its
     * parameters, and so on. Deeper calls are calculated first.
     */
    int getCalcLevel();

    void setCalcLevel(int level);

    ParamList getParamList();

    Object getValue();

    void setValue(Object value);

    Exception getException();

    void setException(Exception e);

    boolean hasException();

    String getExceptionMsg();

    void setExceptionMsg(String msg);

    String getLogMsg();

    void setLogMsg(String msg);

    String getTipLogMsg();

    void setTipLogMsg(String msg);

    String getCellReference();

    void setCellReference(String cellReference);

    /**
     * Whether the formula can be calculated inside a spreadsheet.
     */
    boolean isExcelSupport();

    /**
     * The key the formula's value is stored under in a batch result.
     */
    String getKey();

    /**
     * Receives a batch result map whose keys have the form getKey returns. Implementations take
     * this formula's value from that map.
     */
    void fillBack(Map<String, Object> result);

    /**
     * Writes the formula under another function name from now on, e.g. a batch call as V.
     */
    void setFormulaName(String formulaName);

    /**
     * The index of the parameter that a float result was collected for, or null.
     */
    Integer getFloatParamIndex();

    void setFloatParamIndex(Integer index);
}
