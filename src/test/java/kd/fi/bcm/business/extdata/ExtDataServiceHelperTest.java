package kd.fi.bcm.business.extdata;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class ExtDataServiceHelperTest {

    private static final String DIMS = "[\"Entity\",\"A76\"],[\"Scenario\",\"S76\"],[\"Year\",\"FY76\"],[\"Period\",\"M76\"],"
            + "[\"Currency\",\"CNY\"],[\"Process\",\"IRpt\"],[\"AuditTrail\",\"EntityInput\"]";

    /** Rows saved as a form saves them (EDSaveComInfo) are read back, with their values (an amount at the currency's scale), by the form's query (EdQueryComInfo). */
    @Test
    public void savedRowsAreQueriedWithTheirValues() throws Exception {
        HostRun save = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "call", ExtDataServiceHelper.class.getName() + "#saveData",
                "{\"modelNumer\":\"MI76\",\"extGroup\":\"EG76\",\"datamodel\":\"EM76\",\"cols\":[\"AMT\",\"NOTE\"],\"dims\":[],"
                        + "\"addfixedDimension\":[" + DIMS + "],\"addValue\":[[[12.504,\"first\"],null],[[7,\"second\"],null]]}");
        assertEquals(save.out, 2, ((JSONArray) save.value("result")).size());
        HostRun query = HostRun.of("call", ExtDataServiceHelper.class.getName() + "#queryData",
                "{\"showNumber\":\"MI76\",\"extGroup\":\"EG76\",\"datamodel\":\"EM76\",\"extselects\":[\"AMT\",\"NOTE\"],\"dimselects\":[\"Entity\"],"
                        + "\"addDimFilter\":[" + DIMS.replaceAll(",(\"[^\"]+\")]", ",[$1]]") + "]}");
        assertEquals(query.out, "A76|12.5|first;A76|7|second;", rows(query));
    }

    /** The rows of the merge org P76, not editable in a group that takes part in merging, are queried summed by their text. */
    @Test
    public void mergeOrgRowsAreQueriedSummed() throws Exception {
        HostRun query = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/ext-mergesum.sql",
                "call", ExtDataServiceHelper.class.getName() + "#queryData",
                "{\"showNumber\":\"MI76\",\"extGroup\":\"EG76\",\"datamodel\":\"EM76\",\"extselects\":[\"AMT\",\"NOTE\"],\"dimselects\":[\"Entity\"],"
                        + "\"addDimFilter\":[" + DIMS.replace("A76", "P76").replaceAll(",(\"[^\"]+\")]", ",[$1]]") + "]}");
        assertEquals(query.out, "P76|42.5|K;P76|7|L;", rows(query));
    }

    /** With duplicates ignored, an update that takes another stored row's NOTE is left out and the next update is saved. */
    @Test
    public void updateTakingAnotherRowsUniqueNoteIsLeftOut() throws Exception {
        HostRun save = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/ext-unique.sql",
                "call", ExtDataServiceHelper.class.getName() + "#saveData",
                "{\"modelNumer\":\"MI76\",\"extGroup\":\"EG76\",\"datamodel\":\"EM76\",\"uniquecheck\":true,\"ignoreuniquevalue\":true,"
                        + "\"cols\":[\"AMT\",\"NOTE\"],\"dims\":[],\"addfixedDimension\":[" + DIMS + "],"
                        + "\"putUpdateValues\":[[76601,[8,\"second\"],null],[76602,[9,\"second\"],null]]}");
        assertEquals(save.out, List.of("76601|5|first", "76602|9|second"),
                HostRun.query("select fid, cast(fnumext1 as int), ftextext1 from t_bcm_extenddata where fid in (76601, 76602) order by fid"));
    }

    /** The queried rows, each as "entity|amount|note;". */
    private static String rows(HostRun query) {
        StringBuilder rows = new StringBuilder();
        for (Object row : ((JSONObject) query.value("result")).getJSONArray("rows")) {
            JSONArray values = ((JSONObject) row).getJSONArray("values");
            rows.append(values.getString(0)).append('|').append(values.getBigDecimal(1).stripTrailingZeros().toPlainString())
                    .append('|').append(values.getString(2)).append(';');
        }
        return rows.toString();
    }
}
