/*
 * Reads, through ExchangeQueryHelper, the exchange rates and rate scheme that conversion uses for
 * model 70001, both by direct calls and in host runs. A host run first seeds the model and looks
 * up CM70. The direct calls then pass a BaseData built from the model id and three member ids,
 * plus the org id and a currency pair.
 */
package kd.fi.bcm.business.convert.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.convert.ctx.SimpleVo;

/** The rates a conversion of model 70001 (S70, FY70, M70) reads, and the rate scheme an org falls back to. */
public class ExchangeQueryHelperTest {

    static final String MODEL = "src/test/resources/seed/calc-model.sql";

    @Before
    public void fresh() {
        // The helpers keep results in the thread cache, so each test starts with it empty;
        // otherwise a result from one test could answer the other.
        ThreadCache.clear();
    }

    /** Org A70 converts with the model's scheme P70: USD -> CNY multiplies, CNY -> USD divides by the same row. */
    @Test
    public void looksUpTheRateBothWays() throws Exception {
        // Only the seeding and the CM70 lookup matter here; the run's output is not read.
        HostRun.of("--seed", MODEL, "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CM70\"");
        BaseData base = new BaseData(70001L, 70120L, 70130L, 70140L);
        RateModel direct = ExchangeQueryHelper.getRateData(base, 70102L, "USD", "CNY");
        assertEquals(true, direct.isMultiply());
        assertEquals(new BigDecimal("7.1"), direct.getPeriodendRate().stripTrailingZeros());
        assertEquals(new BigDecimal("7"), direct.getAverageRate().stripTrailingZeros());
        RateModel reverse = ExchangeQueryHelper.getRateData(base, 70102L, "CNY", "USD");
        assertEquals(false, reverse.isMultiply());
        // The reverse lookup uses the same row, so its tag differs only in the multiply flag,
        // written as true or false.
        assertEquals(direct.getTag().replace("true", "false"), reverse.getTag());
        // A pair without a rate row yields the shared EMPTY_RATE_MODEL instance.
        assertSame(RateModel.EMPTY_RATE_MODEL, ExchangeQueryHelper.getRateData(base, 70102L, "USD", "EUR"));
    }

    /** Auto-conversion: the base formula's flag; without one, the RatePreset scheme converts automatically. */
    @Test
    public void autoConvertFallsBackToThePresetScheme() throws Exception {
        HostRun off = HostRun.of("--seed", MODEL, "call", ExchangeQueryHelper.class.getName() + "#getAutoConvert",
                "70001", "70120", "70130", "70140", "{\"id\":70102,\"number\":\"A70\"}");
        assertEquals(off.out, false, off.value("result"));
        // Cleared again so this thread holds nothing from model 70001 when model 70002 is asked.
        ThreadCache.clear();
        HostRun preset = HostRun.of("--seed", MODEL, "call", ExchangeQueryHelper.class.getName() + "#getAutoConvert",
                "70002", "0", "0", "0", "{\"id\":70107,\"number\":\"C71\"}");
        assertEquals(preset.out, true, preset.value("result"));
        assertEquals("RatePreset", ExchangeQueryHelper.getRateSchemaByOrg(new BaseData(70002L, 0L, 0L, 0L),
                SimpleVo.newOne("C71", 70107L)).getRateSchemaNumber());
    }
}
