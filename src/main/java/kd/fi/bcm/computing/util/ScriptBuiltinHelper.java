package kd.fi.bcm.computing.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the rule functions.
 */
public class ScriptBuiltinHelper {

    /**
     * The processes of parent-level journals, whose entity members are written as
     * "parent_child": their entity is the part before the underscore.
     */
    public static final Set<String> PARENT_JOURNAL_BPS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ")));
}
