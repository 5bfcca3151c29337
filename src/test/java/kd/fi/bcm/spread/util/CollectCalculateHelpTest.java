/*
 * Checks batchPackKeys on a float formula that reads customer KH and project XM for account 1122.
 * Two result rows, k1|x1 and k2|x2, are turned into keys of model members through a map from
 * source members to model members. Only the row whose customer and project both map may yield a
 * key.
 */
package kd.fi.bcm.spread.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.google.common.collect.HashMultimap;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FloatExcelFormula;

/** The keys of a float area's ledger fetch: one per result row, its members in the order of the area's float dimensions. */
public class CollectCalculateHelpTest {

    /** A row whose customer maps to no member of the area gives no key, rather than one of its project alone. */
    @Test
    public void aRowWithAnUnmappedMemberGivesNoKey() {
        RequestContext.set(RequestContext.create("1", "user1", "tenant", "account"));
        AbstractFormula formula = new FloatExcelFormula("=ACCT(\"1122\",\"QM\",\"KH|@,XM|@\")");
        formula.setRowcols(new String[]{"Account", "InternalCompany", "C1"});
        formula.setRowcolMemNum(new String[]{"A1", "@", "@"});
        ExpressStatus status = new ExpressStatus("e1");
        status.setChildParseExpr(Collections.singletonList("child"));
        // Each result key carries one source member per float item, joined by "|", so "k1|x1" is
        // customer k1 with project x1.
        Map<String, Object> results = Collections.singletonMap("child", Map.of("k1|x1", 10, "k2|x2", 20));
        // Entries are written as dimension, hyphen, member on both sides, for example KH-k1 to
        // InternalCompany-I1.
        HashMultimap<String, String> glToBcm = HashMultimap.create();
        glToBcm.put("KH-k1", "InternalCompany-I1");
        glToBcm.put("XM-x1", "C1-M1");
        // x2 maps to M2, but nothing maps KH-k2, so the second row must give no key at all rather
        // than a key of [M2] alone.
        glToBcm.put("XM-x2", "C1-M2");
        String keys = CollectCalculateHelp.batchPackKeys(Collections.singletonList(status), Collections.singletonList(formula),
                results, 70001L, glToBcm, new ArrayList<>(), null, null, null)
                .stream().map(k -> ((PackKey) k).getBcmMems().toString()).collect(Collectors.joining());
        // The joined text of all keys, so a single key, [I1, M1], for the k1|x1 row is expected
        // and nothing else.
        assertEquals("[I1, M1]", keys);
    }
}
