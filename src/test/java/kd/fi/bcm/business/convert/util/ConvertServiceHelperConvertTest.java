/*
 * Sets org B90's USD figure in the engine cube and turns on standard conversion for model 90001.
 * It then converts B90 along a USD to CNY path and reads the converted and rule-written cells
 * back.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.EngineCube;

/** A form converts org B90 from USD to CNY: its figures at the closing rate, then the process's rules on them. */
public class ConvertServiceHelperConvertTest {

    @Test
    public void convertsTheOrgsFiguresAndRunsItsRules() throws Exception {
        EngineCube.reset();
        // CM049: standard conversion is on for the model
        ParamSettingServiceHelper.save(90001L, "CM049", p -> JSON.parseObject("{\"baseconvert\":true}"));
        // The CNY cell starts empty, so any value read after converting comes from the conversion.
        EngineCube.set("B90", "R1", "CNY", null);
        EngineCube.set("B90", "R1", "USD", new BigDecimal("20"));
        // The path lists the source currency first and the target second; the returned list must
        // be empty.
        assertEquals("[]", ConvertServiceHelper.convertByPath(Arrays.asList(Pair.onePair(90047L, "USD"), Pair.onePair(90040L, "CNY")),
                Pair.onePair(90001L, "EG90"), Pair.onePair(90023L, "B90"), Pair.onePair(90042L, "FY90"),
                Pair.onePair(90043L, "M90"), Pair.onePair(90041L, "S90")).toString());
        // 142 is 20 times 7.1.
        assertEquals("142", EngineCube.get("B90", "R1", "CNY"));
        // rules 90051 (R2 = R1 * 2) and 90053 (R2 = R1 * 5) of IRpt ran on the converted figures
        assertEquals("710", EngineCube.get("B90", "R2", "CNY"));
        assertEquals("10", EngineCube.get("A90", "R1", "CNY"));
    }
}
