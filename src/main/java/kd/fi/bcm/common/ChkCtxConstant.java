/*
 * Holds the two mcstatus values of the check context, which tell whether an org is checked with
 * the elimination-currency or with the base report processes.
 */
package kd.fi.bcm.common;

/**
 * Values of the check (chkcheck) context.
 */
public class ChkCtxConstant {

    /** mcstatus: the org is checked in the elimination currency view (ERpt processes). */
    public static final String CHECK_ORG_ERPT = "check_org_erpt";
    /** mcstatus: the org is checked like a base org (Rpt processes). */
    public static final String CHECK_ORG_RPT = "check_org_rpt";

    private ChkCtxConstant() {
    }
}
