/*
 * Copies task template 31001 through the host and checks the copy's number, its source and its two
 * activities, field by field, from the returned JSON.
 */
package kd.fi.bcm.business.taskmanage.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class TaskTemplateHelperTest {

    /** The copy of T31 comes from it and holds its two activities, with their fields, under new ids. */
    @Test
    public void copiesTheTemplateWithItsActivities() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/task-template-copy.sql", "call",
                TaskTemplateHelper.class.getName() + "#copyTaskTemplate", "31001");
        JSONObject copy = (JSONObject) run.value("result");
        assertEquals(run.out, "T31 from 31001", copy.getString("number") + " from " + copy.getLong("comefrom"));
        List<String> acts = new ArrayList<>();
        for (Object o : copy.getJSONArray("entryentity_act")) {
            JSONObject a = (JSONObject) o;
            // Each activity is flattened to number, name, type, relevantop, four booleans run
            // together, stage, and whether its id is above 31102, which shows it received a new
            // id.
            acts.add(a.getString("number") + " " + a.getString("name") + " " + a.getString("type") + " " + a.getString("relevantop")
                    + " " + a.getBoolean("isdependlast") + a.getBoolean("cycletable") + a.getBoolean("applydetail")
                    + a.getBoolean("applymerge") + " " + a.getLong("stage") + " " + (a.getLongValue("id") > 31102L));
        }
        // A2 has an empty relevantop, which gives the two spaces, and its stage reads 0.
        assertEquals(run.out, "[A1 Report 8 submit truefalsetruefalse 31201 true, A2 Periods 1  falsetruefalsetrue 0 true]",
                acts.toString());
    }
}
