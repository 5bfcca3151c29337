/*
 * Checks the exchange-rate lookups of model 60001 on two seeds, one for the model and one for its
 * rates. It reads rates per scenario and the shared rates, and checks when a scheme's shared rates
 * apply to a scenario.
 */
package kd.fi.bcm.business.exchangeRate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class ExchageRateServiceHelperTest {

    private static HostRun call(String method, String... args) throws Exception {
        // The first six slots hold the two seed pairs, "call" and the method; the method's own
        // arguments follow.
        String[] all = new String[6 + args.length];
        System.arraycopy(new String[]{"--seed", "src/test/resources/seed/merge-model.sql",
                "--seed", "src/test/resources/seed/merge-rate.sql", "call", method}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        HostRun run = HostRun.of(all);
        // Every call here must exit with code 0; on failure the run's output becomes the assertion
        // message.
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /** The rates of a scenario are keyed by scheme, scenario, year, period and currencies; the shared ones lack the scenario. */
    @Test
    public void queriesTheScenarioAndTheSharedRates() throws Exception {
        // After the model id come JSON arrays of numbers for scheme, scenario, year, period,
        // source currency and target currency, in that order.
        HostRun own = call(ExchageRateServiceHelper.class.getName() + "#batchQueryExchangeRate",
                "60001", "[\"RP60\"]", "[\"S60\"]", "[\"FY60\"]", "[\"M60\"]", "[\"USD\"]", "[\"CNY\"]");
        JSONObject rates = (JSONObject) own.value("result");
        assertEquals(rates.toString(), 1, rates.size());
        // The result key joins the six numbers with "|" in argument order. 7.1 is the scenario's
        // own period-end rate.
        assertEquals(7.1, rates.getJSONObject("RP60|S60|FY60|M60|USD|CNY").getDoubleValue("periodend"), 1e-9);

        // This call takes the same arguments without the scenario array.
        HostRun shared = call(ExchageRateServiceHelper.class.getName() + "#batchQueryExchangeRateForShareScene",
                "60001", "[\"RP60\"]", "[\"FY60\"]", "[\"M60\"]", "[\"USD\"]", "[\"CNY\"]");
        rates = (JSONObject) shared.value("result");
        assertEquals(rates.toString(), 1, rates.size());
        // The key therefore has five parts, and 6.9 is the shared rate.
        assertEquals(6.9, rates.getJSONObject("RP60|FY60|M60|USD|CNY").getDoubleValue("periodend"), 1e-9);
    }

    /** A scheme shares its rates with a scenario only when it has shared rates and none of that scenario's own. */
    @Test
    public void ratesAreSharedOnlyWithScenariosWithoutTheirOwn() throws Exception {
        String method = ExchangeRateShareSceneHelper.class.getName() + "#isInRateShare";
        // S60 has rates of its own, so scheme RP60's shared rates do not apply to it.
        assertEquals(Boolean.FALSE, call(method, "60001", "\"RP60\"", "\"S60\"").value("result"));
        assertEquals(Boolean.TRUE, call(method, "60001", "\"RP60\"", "\"S61\"").value("result"));
        // Scheme P60 has no shared rates, so even S61 gets false.
        assertEquals(Boolean.FALSE, call(method, "60001", "\"P60\"", "\"S61\"").value("result"));
    }
}
