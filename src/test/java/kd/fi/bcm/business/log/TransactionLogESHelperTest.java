/*
 * Calls TransactionLogESHelper#search through HostRun on the translog-search seed. It reads back
 * the page object that the call returns: its total, and for each record the user id, the operation
 * and costTime.
 */
package kd.fi.bcm.business.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

/** The transaction log search on the search server stand-in, its parameter built from plain JSON. */
public class TransactionLogESHelperTest {

    /** User 82001's logs of model 82101 from January to February 2025, one page of the size. */
    private static HostRun search(String page, String pageSize) throws Exception {
        // The arguments are model 82101, the filter as a JSON object with model, time range and
        // user, and then the page and page size as strings.
        return HostRun.of("--seed", "src/test/resources/seed/translog-search.sql", "call",
                TransactionLogESHelper.class.getName() + "#search", "82101",
                "{\"modelId\":82101,\"startTime\":\"2025-01-01\",\"endTime\":\"2025-02-28\",\"userId\":82001}", page, pageSize);
    }

    /** A user's logs of both months of the range, newest first; another user's and a later month's are left out. */
    @Test
    public void searchFindsTheUsersLogsOfEachMonthNewestFirst() throws Exception {
        HostRun run = search("1", "10");
        JSONObject page = (JSONObject) run.value("result");
        // The total of 2 shows that the other user's log and the log outside the range are not
        // counted.
        assertEquals(run.out, 2, page.getIntValue("total"));
        StringBuilder seen = new StringBuilder();
        for (Object o : page.getJSONArray("records")) {
            JSONObject bill = (JSONObject) o;
            seen.append(bill.getJSONObject("user").getLongValue("id")).append(' ').append(bill.getString("operation"))
                    .append(' ').append(bill.getString("costTime")).append(';');
        }
        // Newest first: the merge log, which has no costTime, comes before the save log that took
        // 1.5.
        assertEquals("82001 merge null;82001 save 1.5;", seen.toString());
    }

    /** Page 2 of one log a page holds the user's older log. */
    @Test
    public void aLaterPageHoldsTheLaterLogs() throws Exception {
        // With one record per page, page 2 holds the second of the two logs, the older save log.
        HostRun run = search("2", "1");
        JSONObject page = (JSONObject) run.value("result");
        assertEquals(run.out, "save", page.getJSONArray("records").getJSONObject(0).getString("operation"));
    }
}
