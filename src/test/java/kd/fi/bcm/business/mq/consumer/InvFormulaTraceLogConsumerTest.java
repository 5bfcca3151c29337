/*
 * Delivers investment formula trace-log messages, each carrying a serialized list of line maps,
 * and reads the lines back from t_bcm_datacollectlog. One test deletes and replaces a template's
 * lines for the org, while leaving another template's row in place. The other test appends a paper
 * line whose dims text is built from the account and the relation. The expected dims text is
 * assembled from the enum names, so it follows whatever text those enums hold.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvFormulaTraceLogConsumerTest {

    /** A delete run of a template's formula log replaces the entity's old lines with the new ones. */
    @Test
    public void replacesTheTemplatesLogLines() throws Exception {
        Map<String, Object> line = new HashMap<>();
        // With categorized "0" and relationtype "1", the stored dims come out as the relation
        // catalog name, the direct relation type description and "SH -> IC".
        line.put("categorized", "0");
        line.put("relationtype", "1");
        line.put("shareholder", "SH");
        line.put("investeecompany", "IC");
        line.put("pos", "B2");
        line.put("formula", "f(1)");
        line.put("error", "bad");
        List<Map<String, Object>> lines = new ArrayList<>(List.of(line));
        // logType 3 with isDelete true first removes the earlier lines of template 30200 for org
        // 30101, then writes the new ones.
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_InvFormulaTraceLog, "logType", "3", "modelId", 30001L,
                "sceneId", 30020L, "yearId", 30021L, "periodId", 30022L, "orgunit", 30101L, "userId", 1L,
                "createTime", 1700000000000L, "tempId", 30200L, "content", ObjectSerialUtil.toByteSerialized(lines),
                "isDelete", true));
        assertEquals(run.out, "ack", Mq.acked(run));
        String dims = InvRelationTypeConstant.CatalogEnum.relation.getName() + "|"
                + InvRelaTypeEnum.DirectRelaType.getDesc() + "|SH -> IC";
        // Rows are ordered by template: the new line of 30200 stores type 1, pos B2, formula f(1)
        // and error bad, while template 30201's row stays with its blank fields and "other".
        assertEquals("[30200|30101|3|1|" + dims + "|B2|f(1)|bad, 30201|30101|3| |other| | | ]",
                HostRun.query("select ftemplateid, forgid, flogtype, ftype, fdims, fpos, fdatafrom, ferror"
                        + " from t_bcm_datacollectlog where fmodelid = 30001 order by ftemplateid").toString());
    }

    /** A paper's formula log line keeps the paper's extended model and names the account and the org. */
    @Test
    public void paperLogLinesKeepThePapersExtendedModel() throws Exception {
        Map<String, Object> line = new HashMap<>();
        // categorized "1" selects the change_type catalog, and relationtype "x" is stored as
        // given.
        line.put("categorized", "1");
        line.put("relationtype", "x");
        line.put("account", "A1");
        line.put("shareholder", "SH");
        line.put("investeecompany", "IC");
        line.put("error", "bad");
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_InvFormulaTraceLog, "logType", "2", "modelId", 30001L,
                "sceneId", 30020L, "yearId", 30021L, "periodId", 30022L, "orgunit", 30101L, "userId", 1L,
                "createTime", 1700000000000L, "tempId", 30210L,
                "content", ObjectSerialUtil.toByteSerialized(new ArrayList<>(List.of(line))), "isDelete", false));
        assertEquals(run.out, "ack", Mq.acked(run));
        // The message carries neither 30050 nor E30, so both come from data already stored for
        // template 30210. The account A1 comes first in the dims text.
        assertEquals("[30050|A1|" + InvRelationTypeConstant.CatalogEnum.change_type.getName() + "|x|E30(SH -> IC)|bad]",
                HostRun.query("select fextdimidid, fdims, ferror from t_bcm_datacollectlog where ftemplateid = 30210")
                        .toString());
    }
}
