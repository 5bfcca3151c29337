/*
 * Translates between ReportStatusEnum values and the short codes that business rule scripts
 * compare against. getReportStatus goes from a script code to a status by scanning the constants.
 * transReportStatus goes the other way and folds several statuses onto one code, so the two are
 * not inverses: BACK becomes "I", but "I" reads back as WEAVING.
 */
package kd.fi.bcm.common.enums.rule;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * The report states a business rule script tests for, by the code written in the script:
 * U (not compiled), I (compiling), C (compiled), S (submitted), NA (not assigned); BAN marks a
 * disabled template.
 */
public enum BizRuleReportStatusEnum {

    U("U", ReportStatusEnum.UNWEAVE),
    I("I", ReportStatusEnum.WEAVING),
    C("C", ReportStatusEnum.COMPLETE),
    S("S", ReportStatusEnum.COMMIT),
    N("NA", null),
    /**
     * BAN has no report status either, and getAllStatus leaves it out, so it is not among the
     * codes offered to scripts.
     */
    BAN("BAN", null);

    private final String status;

    private final ReportStatusEnum reportStatus;

    BizRuleReportStatusEnum(String status, ReportStatusEnum reportStatus) {
        this.status = status;
        this.reportStatus = reportStatus;
    }

    public String getStatus() {
        return status;
    }

    /** The codes a script may test for. */
    public static List<String> getAllStatus() {
        return Arrays.asList(U.status, I.status, C.status, S.status, N.status);
    }

    /** The report status a script code stands for, or null for NA and unknown codes. */
    public static ReportStatusEnum getReportStatus(String status) {
        for (BizRuleReportStatusEnum e : values()) {
            // Calling equals on the constant's own code means a null argument matches nothing
            // instead of throwing.
            if (e.status.equals(status)) {
                return e.reportStatus;
            }
        }
        return null;
    }

    /**
     * The script code of a report status: a sent-back report counts as compiling, one whose
     * send-back is applied for as submitted, and no status as not compiled.
     */
    public static String transReportStatus(ReportStatusEnum reportStatus) {
        if (reportStatus == null) {
            return U.status;
        }
        switch (reportStatus) {
            case WEAVING:
            case BACK:
                return I.status;
            case COMPLETE:
                return C.status;
            case COMMIT:
            case BACKAPPLY:
                return S.status;
            // Any status not listed above falls back to "U", the same code a null status gets.
            default:
                return U.status;
        }
    }
}
