package kd.fi.bcm.spread.util;

public class AnalysisFormulaUtil {
}
