/*
 * Lists the share relation fields that identify a relation and the other fields that an update
 * writes.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fields of a share relation (bcm_invsharerela).
 */
public class InvShareRelaConstant {

    private InvShareRelaConstant() {
    }

    /** The fields that identify a relation within a share case. */
    public static List<String> uniqueCombo() {
        // The list is unmodifiable and new on each call, so add, remove or set throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(Arrays.asList("model", "sharecase", "shareholder", "investeecompany", "invchangetype", "investdate"));
    }

    /** The other fields that an update of a relation writes. */
    public static List<String> otherUpdateField() {
        // These fields share no field with uniqueCombo.
        return Collections.unmodifiableList(Arrays.asList("sharescale", "investamount", "isout", "holderec", "invcompanycurrency",
                "remark", "modifierid", "modifytime"));
    }
}
