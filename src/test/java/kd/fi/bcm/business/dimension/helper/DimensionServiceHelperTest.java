/*
 * Rebuilds the MC60 cube with a Currency dimension holding CNY and USD. It then creates currencies
 * through createCurrencyMember and checks the currency tree table and the cube's factors.
 * createCurrency() calls the method for model 60001 with the number, a name derived from it and
 * bcm, and asserts that the run ended with rc 0.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

public class DimensionServiceHelperTest {

    private static final String MODEL = "src/test/resources/seed/merge-model.sql";

    private static HostRun createCurrency(String number) throws Exception {
        HostRun run = HostRun.of("--seed", MODEL, "call", DimensionServiceHelper.class.getName() + "#createCurrencyMember",
                "60001", "\"MC60\"", "\"" + number + "\"", "\"" + number + " name\"", "\"bcm\"");
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /**
     * A new currency becomes the last member under the Currency root of the model's tree and a
     * member of its cube; asking again for a number the model has creates nothing.
     */
    @Test
    public void createsACurrencyInTheTreeAndTheCube() throws Exception {
        HostRun.of("--seed", MODEL, "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        // Dropping an existing cube first means each run starts from the same three members.
        if (OlapServiceHelper.isExistCube("MC60")) {
            OlapServiceHelper.dropCubeSchemes("MC60");
        }
        OlapServiceHelper.createCubeSchemes(QueryServiceHelper.queryOne("bcm_model", "id,number,name,shownumber,issourcemeasure,islockmeasure,datasource.id",
                new QFilter("number", "=", "MC60").toArray()));
        OlapServiceHelper.batchCreateDimensionSchemes("MC60", "Currency", "C", new String[]{"Currency", "CNY", "USD"});

        createCurrency("HKD");
        // Sequence 3 puts HKD after the two seeded currencies under parent 60110, at level 2 as a
        // leaf.
        assertEquals(List.of("HKD|Currency!HKD|60110|3|2|1"), HostRun.query("select fnumber, flongnumber, fparentid, fdseq, flevel, fisleaf"
                + " from t_bcm_currencymembertree where fmodelid = 60001 and fnumber = 'HKD'"));
        assertEquals(List.of("Currency|HKD"), HostRun.query("select parent, child from olap_factor where cube = 'MC60' and dim = 'Currency'"));

        // The printed output is stripped down to its value; an existing number gives null and
        // leaves a single USD row.
        assertEquals("null", createCurrency("USD").out.trim().replace("result: ", ""));
        assertEquals(List.of("1"), HostRun.query("select count(*) from t_bcm_currencymembertree where fmodelid = 60001 and fnumber = 'USD'"));
    }
}
