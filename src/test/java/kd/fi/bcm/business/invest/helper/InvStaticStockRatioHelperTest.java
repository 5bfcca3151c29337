/*
 * Checks through one HostRun call on a seeded database that
 * InvStaticStockRatioHelper#updateStockRadioInfo stores the edited relation's scales and rewrites
 * its templates, while the other relation of the model keeps its rows. Each assert reads the
 * tables back with plain SQL after the call.
 */
package kd.fi.bcm.business.invest.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class InvStaticStockRatioHelperTest {

    /**
     * The static-ratio form saves an edited row (seed inv-static-save.sql): 36301 gets its scales and share case 0, and its
     * templates are written again by template id, in order, under new entry ids; 36302 keeps its rows in both tables.
     */
    @Test
    public void rewritesTheEditedRowsTemplates() throws Exception {
        // The argument is a JSON array of entity rows that gives only id, confirmscale and
        // minconfirmscale, so whatever else the asserts see was filled in by the helper itself.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-static-save.sql", "call",
                InvStaticStockRatioHelper.class.getName() + "#updateStockRadioInfo",
                "[{\"@entity\":\"bcm_invrelation\",\"id\":36301,\"confirmscale\":55,\"minconfirmscale\":45}]");
        // run.out is passed as the assertion message so that a failure shows the host's output;
        // the method's result renders as the string null.
        assertEquals(run.out, "null", String.valueOf(run.value("result")));
        assertEquals(Arrays.asList("36301|55|45|0", "36302|20|80|36050"), HostRun.query("select fid, cast(fconfirmscale as int),"
                + " cast(fminconfirmscale as int), fsharecaseid from t_bcm_invrelation where fmodelid = 36001 order by fid"));
        // The last column is TRUE when the row's entry id is none of 36311, 36312 or 36313, so
        // TRUE marks a row written under a new entry id and FALSE a row left as seeded.
        assertEquals(Arrays.asList("36301|0|bcm_invelimtemplatebase|36691|0|TRUE", "36301|1|bcm_invsheetttplentrys|36692|1|TRUE",
                "36302|0|bcm_invelimtemplatebase|36693|0|FALSE"), HostRun.query("select fid, fseq, ftemtype, ftempid, fisexcept,"
                + " fentryid not in (36311, 36312, 36313) from t_bcm_invrlteffecttemp where fid in (36301, 36302) order by fid, fseq"));
        // After the save only 36302 has a row in t_bcm_invrelation_temp, and 36301 has none.
        assertEquals(Arrays.asList("36302"), HostRun.query("select fid from t_bcm_invrelation_temp"));
    }
}
