package kd.fi.bcm.business.formula.calculate;

/**
 * V_DM: a cube value by dimension members, read like V; conversion resolves its relative members
 * (CvtBefore, CurrentPeriod, LastPeriod) before.
 */
public class VDmCalculate extends VCalculate {
}
