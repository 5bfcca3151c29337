/*
 * Seeds the change-case model, serializes a period scope in the form's Base64 format, then calls
 * doHandleLoadOrg on a service built from the model id and three more ids. It checks the message
 * text and the rows left in t_bcm_invcasepagedim.
 */
package kd.fi.bcm.business.invest.changecase;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;

public class InvCasePageDimLoadOrgServiceTest {

    /**
     * The change-case form loads M06 for all cases (seed inv-casepagedim.sql): A37's page dimension is added, B37's stored
     * one is logged as there and not added again.
     */
    @Test
    public void loadsANewPageDimensionAndKeepsAStoredOne() throws Exception {
        // The lookup only serves to load the seed; its result is not read.
        HostRun.of("--seed", "src/test/resources/seed/inv-casepagedim.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelNumberById", "37001");
        // the form's period F7 value, M06 itself, serialized as the form hands it in
        String periods = SerializationUtils.serializeToBase64(new DimensionScope("37001",
                new Dimension("Period", "Period", 37014L, "period"), Collections.singletonMap(37141L, 10)));
        // The constructor arguments sit in parentheses after the class name. JSON.toJSONString
        // wraps the Base64 text as a quoted string argument, and empty lists and "1" fill the
        // other arguments.
        HostRun run = HostRun.of("call",
                InvCasePageDimLoadOrgService.class.getName() + "(37001,37060,37120,37130)#doHandleLoadOrg",
                JSON.toJSONString(periods), "[]", "[]", "\"1\"", "[]");
        JSONObject result = (JSONObject) run.value("result");
        // Messages are joined by CRLF, with the skipped B37 record reported before the success
        // line.
        assertEquals(run.out, "方案NA37，M06月B37->M06月G37存在记录，不重新获取。\r\n方案NA37，M06月变动组织获取成功。",
                result.getString("messageText"));
        // Two rows only, so B37's stored row was not added again. Both rows have 37141 as source
        // and target period and parent 37101.
        assertEquals(Arrays.asList("37102|37141|37141|37101", "37103|37141|37141|37101"), HostRun.query("select forgid, fperiodid,"
                + " ftarperiodid, ftarparentorgid from t_bcm_invcasepagedim where fmodelid = 37001 order by forgid"));
    }
}
