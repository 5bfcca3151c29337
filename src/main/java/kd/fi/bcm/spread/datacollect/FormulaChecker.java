package kd.fi.bcm.spread.datacollect;

public class FormulaChecker {
}
