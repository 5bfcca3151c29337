/*
 * Runs a full execution of scheme EPM85, whose rows come from a data model, once on the base seed
 * and once with a period mapping added on top. Each run checks the execution record, the rows
 * imported into t_di_89100_1 and the cube. runScheme resets the cube through
 * DIIntegrationBatConsumerTest.seed and places a --seed pair before the mq arguments for each seed
 * file, in the order given.
 */
package kd.fi.bcm.business.integration.di.provider;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumerTest;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumerTest;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

public class DIEPMImportDataServiceTest {

    /** Delivers a full run of scheme EPM85 for E85 in S85/FY85/M85 on the seeds, as the platform's MQ does. */
    private static void runScheme(String... seeds) throws Exception {
        DIIntegrationBatConsumerTest.seed();
        // Two files, for example, give --seed a --seed b followed by mq, the facade and the
        // message.
        List<String> args = new ArrayList<>();
        for (String seed : seeds) {
            args.add("--seed");
            args.add(seed);
        }
        args.addAll(List.of("mq", MQConsumerFacade.class.getName(),
                DIIntegrationConsumerTest.message(89100L, "EPM85", DIOperationEnum.OpExecuteAll)));
        HostRun run = HostRun.of(args.toArray(new String[0]));
        assertEquals(run.out, 0, run.rc);
    }

    /**
     * A full run of scheme EPM85 for E85 in S85/FY85/M85: the import table is made from the model's fields, the model's
     * rows of E85 in 2085 and in either source period of M85 (01, 13) are imported into it page by page, mapped and
     * written to the cube, and the record ends in success.
     */
    @Test
    public void fullRunImportsTheModelRowsOfTheOrgAndPeriod() throws Exception {
        runScheme("src/test/resources/seed/di-epdm.sql");
        assertEquals("[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 89900").toString());
        // Account 1001 arrives in 1201 rows that sum to 1300; 2500, 2600 and 9999 arrive as one
        // row each, 1204 rows in all.
        assertEquals("[1001|1201|1300, 2500|1|200, 2600|1|25, 9999|1|50]", HostRun.query("select facct, count(*), cast(sum(famount) as int)"
                + " from t_di_89100_1 where fexecuteid = 89900 and forg = 'E85' and ffys = '2085' group by facct order by facct").toString());
        // The cube gets 1300.00 for A1 and 225.00 for A2 (200 + 25); the 50 from 9999 reaches no
        // cell, and no row maps to A3.
        assertEquals("[1300.00, 225.00]", DIIntegrationBatConsumerTest.cells().toString());
    }

    /**
     * The same run with the period mapped by one "not in range" rule, pers outside 02..12 to M85: the model's rows of
     * 01 and 13 are imported and written as before, the row of 02 is left out.
     */
    @Test
    public void notInRangeMappingImportsTheRowsOutsideTheRange() throws Exception {
        runScheme("src/test/resources/seed/di-epdm.sql", "src/test/resources/seed/di-epdm-notrange.sql");
        assertEquals("[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 89900").toString());
        // There are still 1204 rows, now grouped by source period: 4 of period 01, 1200 of period
        // 13, and none of 02.
        assertEquals("[01|4, 13|1200]", HostRun.query("select fpers, count(*) from t_di_89100_1 where fexecuteid = 89900"
                + " group by fpers order by fpers").toString());
        assertEquals("[1300.00, 225.00]", DIIntegrationBatConsumerTest.cells().toString());
    }
}
