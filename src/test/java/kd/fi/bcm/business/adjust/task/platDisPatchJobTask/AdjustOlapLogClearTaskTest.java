/*
 * Runs the log clearing task through the host scheduler on a seeded store, dumping five log
 * entities to captured output. The test then parses each entity's surviving ids from that output.
 * Only the row newer than its cut-off may remain in each table.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import kd.bos.host.Host;

public class AdjustOlapLogClearTaskTest {

    /** The scheduler runs the task on the README's seed: only the rows past each cut-off go. */
    @Test
    public void clearsOnlyLogsOlderThanTheirCutOff() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The dump lists the five entities to print after the task has run, and the output goes to
        // the buffer.
        int rc = Host.start(new String[]{"--seed", "examples/log-clear-seed.sql",
                "--dump", "bcm_adjustprogressentity,bcm_adjustoper_log,bcm_invsheetformula_log,"
                        + "bcm_invdatacollectlog,bcm_paperdatacollectlog",
                "task", AdjustOlapLogClearTask.class.getName()}, new PrintStream(buf, true, "UTF-8"));
        // The buffer is decoded as UTF-8, the same charset the PrintStream was created with.
        String out = buf.toString(StandardCharsets.UTF_8.name());
        assertEquals(out, 0, rc);
        // Each entity must keep only its one row that lies within the cut-off, and the full output
        // is shown on failure.
        assertEquals(out, "[102]", ids(out, "bcm_adjustprogressentity"));
        assertEquals(out, "[202]", ids(out, "bcm_adjustoper_log"));
        assertEquals(out, "[302]", ids(out, "bcm_invsheetformula_log"));
        assertEquals(out, "[402]", ids(out, "bcm_invdatacollectlog"));
        assertEquals(out, "[502]", ids(out, "bcm_paperdatacollectlog"));
    }

    /**
     * Finds the dump line of one entity and reduces it to its id list, returning null when the
     * entity was not dumped.
     */
    private static String ids(String out, String entity) {
        for (String line : out.split("\n")) {
            if (line.startsWith(entity + ": ")) {
                // Each JSON object is replaced by its id, then the "entity: " prefix is cut off;
                // for example `bcm_adjustoper_log: [{"id":202,"x":1}]` becomes "[202]".
                return line.replaceAll("\\{\"id\":(\\d+)[^}]*\\}", "$1").substring(entity.length() + 2);
            }
        }
        return null;
    }
}
