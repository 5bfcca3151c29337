/*
 * Calls DatasourceHelper.getColumns for an enabled and a disabled custom data source. Each
 * returned column is flattened to number, base-data flag, money flag and type, ending with a
 * semicolon.
 */
package kd.fi.bcm.business.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class DatasourceHelperTest {

    /** The columns of an enabled custom data source, base data and measure flagged by their rows; a disabled one is refused. */
    @Test
    public void columnsOfAnEnabledDataSource() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-datasource.sql", "call", DatasourceHelper.class.getName() + "#getColumns",
                "\"Custom\"", "\"DS76\"");
        StringBuilder columns = new StringBuilder();
        // The result is a JSON array of column objects, read in the order the helper returns them.
        for (Object o : (JSONArray) run.value("result")) {
            JSONObject c = (JSONObject) o;
            columns.append(c.getString("number")).append('|').append(c.getBoolean("basicData")).append('|')
                    .append(c.getBoolean("money")).append('|').append(c.getString("type")).append(';');
        }
        assertEquals(run.out, "org|true|false|DynamicObject;amount|false|true|BigDecimal;", columns.toString());
        // This run passes no --seed, so DS76OFF must already exist from the seed of the run above.
        HostRun off = HostRun.of("call", DatasourceHelper.class.getName() + "#getColumns", "\"Custom\"", "\"DS76OFF\"");
        // The refusal shows up as a thrown KDBizException in the run's output.
        assertTrue(off.out, off.out.contains("threw: kd.bos.exception.KDBizException"));
    }
}
