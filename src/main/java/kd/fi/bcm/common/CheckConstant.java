/*
 * Holds the reason codes a reconciliation check result carries when the check of an org is
 * stopped, and the field names of the six user-defined dimensions with their elimination signs in
 * check templates. Both lists are unmodifiable and in the same order, so index i of one matches
 * index i of the other, e.g. dim3 and elimdim3.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keys and fields of reconciliation checks.
 */
public class CheckConstant {

    /** Why a check of an org was stopped: the reason codes of the check result. */
    public static final Long CHECKCONTEXT_CONTROL_ADJUSTLOCK = -5L;
    /**
     * The codes run from -1 to -7, each used once; the declaration order does not follow the
     * numeric order.
     */
    public static final Long CHECKCONTEXT_CONTROL_ALLINONESUBMIT = -4L;
    public static final Long CHECKCONTEXT_CONTROL_CHECKLOCK = -3L;
    public static final Long CHECKCONTEXT_CONTROL_DATALOCK = -2L;
    public static final Long CHECKCONTEXT_CONTROL_ENTRYSTATUS = -6L;
    public static final Long CHECKCONTEXT_CONTROL_NOTEMPLATE = -7L;
    public static final Long CHECKCONTEXT_CONTROL_SCENEVERSION = -1L;

    /** The fields of the user-defined dimensions. */
    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));
    /** The signs of the elimination members of the user-defined dimensions in check templates. */
    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));

    private CheckConstant() {
    }
}
