package kd.fi.bcm.business.erp.task;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.HostRun;

public class TwoTierERPTaskTest {

    /** The check settings of the model built on the chosen templates come back with tar keys. */
    @Test
    public void findsTheCheckSettingsOfTheChosenTemplates() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/twotier-erp.sql",
                "task", TwoTierERPTask.class.getName(), "model:=20101L", "type=2", "data=[{\"tarnumber\":\"T1\"}]");
        assertEquals(run.out, 0, run.rc);
        assertEquals(run.out, JSON.parse("[{\"tarid\":\"20111\",\"tarname\":\"Check one\",\"tarnumber\":\"C1\"}]"),
                JSON.parse((String) ((Map<?, ?>) run.value("result")).get("result")));
    }

    /** The custom-property scope of a check setting lists its property values, not its dimension members. */
    @Test
    public void propertyScopeOfACheckSettingGivesItsPropertyValues() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/twotier-erp.sql",
                "task", TwoTierERPTask.class.getName(), "model:=20101L", "type=8", "data:={\"2\":\"[{\\\"tarid\\\":\\\"20111\\\"}]\"}");
        assertEquals(run.out, 0, run.rc);
        assertEquals(run.out, JSON.parse("[{\"tarid\":\"20161\",\"tarnumber\":\"PV1\",\"tarname\":\"Value one\",\"tarrange\":\"10\",\"tardim\":\"Entity\",\"tarfrom\":\"2\"}]"),
                JSON.parse((String) ((Map<?, ?>) run.value("result")).get("result")));
    }
}
