/*
 * A key lookup; CellValues and CvtCalculate call containsKey before get.
 */
package kd.fi.bcm.business.formula.calculate;

/**
 * Values that come from outside the calculation, such as cell values of a sheet.
 */
public interface IExternalDataProvider {

    Object get(String key);

    boolean containsKey(String key);
}
