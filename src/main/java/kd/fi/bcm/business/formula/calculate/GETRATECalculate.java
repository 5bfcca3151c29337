package kd.fi.bcm.business.formula.calculate;

/**
 * GETRATE: an exchange rate, read like EXCRATE.
 */
public class GETRATECalculate extends ExcRateCalculate {
}
