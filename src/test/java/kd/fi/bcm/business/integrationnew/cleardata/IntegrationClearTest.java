/*
 * Tests of IntegrationClear against the GL86 store, which is seeded once for the class. The first
 * test checks that a property-value scope given only by number gets its id filled in by execute.
 * The second replaces clearModelData with a recorder to see which Account/LockD pairs reach the
 * clear step. Both build a CleanDataContext for model 86001 with member scopes keyed by dimension
 * name and call execute, so what gets resolved or cleared depends on the rows that seed() loads.
 */
package kd.fi.bcm.business.integrationnew.cleardata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.fi.bcm.business.HostRun;

public class IntegrationClearTest {

    /** The store lives as long as this class's JVM, and the seeds delete nothing first, so they are read once. */
    @BeforeClass
    public static void seed() throws Exception {
        // Only the two seeds matter here; the result of the model lookup call is not read.
        HostRun.of("--seed", "src/test/resources/seed/gl-collect.sql", "--seed", "src/test/resources/seed/clear-lock.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"GL86\"");
    }

    /** A property-value scope given by number alone (value PV86 of Account's property P86) is resolved to its id. */
    @Test
    public void resolvesThePropertyValueOfAScopeWithoutId() throws Exception {
        // The same lookup is run without seeds, so the rows inserted below go into the store that
        // seed() already filled.
        HostRun.of("call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"GL86\"");
        // The select-from-final-table wrapper returns the inserted fid, which lets HostRun.query
        // run an insert; this adds property P86 on dimension 86015 of model 86001.
        HostRun.query("select fid from final table (insert into t_bcm_definedproperty (fid, fmodelid, fdimensionid, fnumber, fpropertyn)"
                + " values (86701, 86001, 86015, 'P86', 'property1'))");
        // PV86 (id 86711) is a value of P86 with long number P86!PV86, the row the number-only
        // scope below has to resolve to.
        HostRun.query("select fid from final table (insert into t_bcm_dpropertyvalue (fid, fmodelid, fdimensionid, fpropertyidid, fnumber,"
                + " fname, fparentid, flongnumber, flevel, fdseq, fisleaf) values (86711, 86001, 86015, 86701, 'PV86', 'pv', 0, 'P86!PV86', 2, 1, '1'))");
        MemberScope scope = new MemberScope();
        scope.setNumber("PV86");
        scope.setScope(10);
        // False marks this as a property-value scope rather than a member scope, and no id is set,
        // so only execute can supply one.
        scope.setMember(false);
        CleanDataContext context = new CleanDataContext();
        context.setModelId(86001L);
        // The scope is filed under Account, the dimension that P86 was inserted on.
        context.setDimMemScopes(Collections.singletonMap("Account", Collections.singletonList(scope)));
        new IntegrationClear(context).execute();
        // Execute writes the resolved id into the same scope object it was given, so reading it
        // back shows PV86 was matched to 86711.
        assertEquals(86711L, scope.getId().longValue());
    }

    /** With lock dimensions Account and LockD and only B1/L1 locked for J86, the other pairs are cleared and B1/L1 is not. */
    @Test
    public void leavesTheLockedPairOfTwoLockDimensions() throws Exception {
        HostRun.of("call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"GL86\"");
        Map<String, List<MemberScope>> scopes = new HashMap<>();
        // These five scopes pin one member each; Account and LockD get no scope, yet
        // clearModelData still receives B1, B2 and L1, L2 for them, as the assertions read.
        String[][] members = {{"Entity", "J86"}, {"Scenario", "S86"}, {"Year", "FY2026"}, {"Period", "M01"}, {"Currency", "EC"}};
        for (String[] member : members) {
            MemberScope scope = new MemberScope();
            scope.setNumber(member[1]);
            scope.setScope(10);
            scope.setMember(true);
            scopes.put(member[0], Collections.singletonList(scope));
        }
        CleanDataContext context = new CleanDataContext();
        context.setModelId(86001L);
        context.setDimMemScopes(scopes);
        List<String> cleared = new ArrayList<>();
        // The override deletes nothing and records every Account by LockD pair of each range it is
        // handed. For example, a call with Account {B2} and LockD {L1, L2} adds B2/L1 and B2/L2.
        // B1/L1 can stay out only if no single call carries both B1 and L1.
        new IntegrationClear(context) {
            @Override
            protected void clearModelData(Map<String, Set<String>> rangeMembers) {
                for (String account : rangeMembers.get("Account")) {
                    for (String lockD : rangeMembers.get("LockD")) {
                        cleared.add(account + "/" + lockD);
                    }
                }
            }
        }.execute();
        // containsAll is used, so repeated pairs from several calls do not fail the check.
        assertTrue(cleared.toString(), cleared.containsAll(Arrays.asList("B1/L2", "B2/L1", "B2/L2")));
        assertFalse(cleared.toString(), cleared.contains("B1/L1"));
    }
}
