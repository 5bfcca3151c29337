package kd.fi.bcm.business.integrationnew.servicehelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class IntegrateServiceHelperTest {

    static HostRun status(String... currency) throws Exception {
        String[] args = {"--seed", "src/test/resources/seed/calc-model.sql", "call",
                IntegrateServiceHelper.class.getName() + "#collectRecordStatus",
                "70001", "[70102,70103]", "70120", "70130", "70140", "[70231,70232]"};
        if (currency.length > 0) {
            args = java.util.Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = currency[0];
        }
        HostRun run = HostRun.of(args);
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /** The collect status of each scheme and org in the period, keyed scheme_org. */
    @Test
    public void readsTheCollectStatusOfThePeriod() throws Exception {
        assertEquals("{\"70231_70102\":\"2\",\"70231_70103\":\"3\"}", status().value("result").toString());
    }

    /** With a currency, only the records of that currency count. */
    @Test
    public void currencyNarrowsTheRecords() throws Exception {
        assertEquals("{\"70231_70103\":\"3\"}", status("70112").value("result").toString());
    }
}
