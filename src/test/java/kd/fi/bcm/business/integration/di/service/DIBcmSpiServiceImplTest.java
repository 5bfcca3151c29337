/*
 * Calls findMemberByNumber in the host twice, once after seeding member data and asking for a
 * known entity number, and once asking for a number that is not present. It compares the returned
 * value each time.
 */
package kd.fi.bcm.business.integration.di.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class DIBcmSpiServiceImplTest {

    /** The integration platform's member lookup: a member of the model gives its number and name, an unknown number null. */
    @Test
    public void findMemberByNumber() throws Exception {
        String call = DIBcmSpiServiceImpl.class.getName() + "#findMemberByNumber";
        // The arguments are literals, with L marking a long and quotes marking a string: model
        // 36001, then 0, dimension Entity and number E36A.
        HostRun found = HostRun.of("--seed", "src/test/resources/seed/member-mapping.sql", "call", call, "36001L", "0L", "\"Entity\"", "\"E36A\"");
        // The result must be a map with exactly the keys number and name.
        assertEquals(found.out, Map.of("number", "E36A", "name", "Alpha 36"), found.value("result"));
        HostRun unknown = HostRun.of("call", call, "36001L", "0L", "\"Entity\"", "\"Z36\"");
        assertNull(unknown.out, unknown.value("result"));
    }
}
