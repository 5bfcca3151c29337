/*
 * Answers whether a process number belongs to the fixed set of org relation processes, and hands
 * that set out unmodifiable in declaration order.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The processes whose data an entity keeps per parent (org relation processes): their data
 * stands under the parent_son entity member, e.g. P_C for org C under parent P.
 */
public class OrgRelaProcessMembPool {

    private static final Set<String> RELA_PROCESSES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "TARPT", "TADJ", "TRpt",
            "EIT", "ECF", "EICA", "EOE", "EOther")));

    private OrgRelaProcessMembPool() {
    }

    public static boolean isRelaProcess(String process) {
        // Null gives false before any lookup; matching is exact and case-sensitive, so Rpt is not
        // in the set though TRpt is.
        return process != null && RELA_PROCESSES.contains(process);
    }

    public static Set<String> getRelaProcessMembPool() {
        // The same unmodifiable set on every call, so callers cannot change it.
        return RELA_PROCESSES;
    }
}
