/*
 * Runs BcmERPExecuteReceiveTask for a multi-company notice and checks the target model's rows, the
 * receive mapping and the notice status. snapshot() writes the single to-do row of batch 20301,
 * holding the source check setting serialized to a dynamic object, gzip-compressed and stored as
 * text. The second test instead lets createSnapshot write the snapshots of two source models into
 * batch 20699 before receiving. NOTICE is the task parameter naming the notice, batch, source and
 * target models and tenant.
 */
package kd.fi.bcm.business.erp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.H2Store;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.erp.spi.BcmErpMcSnapshotService;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BcmERPExecuteReceiveTaskTest {

    private static final String NOTICE = "MC_SCHEME_NOTICE_BEAN={\"id\":20301,\"batchId\":20301,\"srcModelId\":20302,"
            + "\"tarModelId\":20301,\"tenantCode\":\"T20301\"}";

    /** The batch's check setting to-do row, its data the source setting's snapshot. */
    private static void snapshot(long srcId, String number) throws Exception {
        // The to-do table must exist before the insert below.
        EntityStore.createTables();
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
        src.set("id", srcId);
        src.set("number", number);
        // The first test expects this left formula in the target after receiving.
        src.set("leftformula", "new");
        String data = ObjectSerialUtil.compress4GZip(ObjectSerialUtil.toSerializedToDynaObj(src));
        try (Connection con = H2Store.getConnection();
             PreparedStatement del = con.prepareStatement("delete from t_epbs_mc_todolist where fbatchid = 20301");
             PreparedStatement ins = con.prepareStatement("insert into t_epbs_mc_todolist (fid, ftenant, fbatchid, fstrategynum,"
                     + " fentitynumber, fbizid, fdata) values (?, 'T20301', 20301, 'bcm_chk_setting', 'bcm_chkformulasetting', ?, ?)")) {
            // Deleting the batch's earlier rows first leaves exactly one to-do row, so a run for
            // SC2 does not also receive SC1's row.
            del.execute();
            // The setting id serves both as the to-do row id and as its biz id.
            ins.setLong(1, srcId);
            ins.setLong(2, srcId);
            ins.setString(3, data);
            ins.execute();
        }
    }

    /** The received setting updates its mapped target, the mapping is done and the notice confirmed. */
    @Test
    public void receivesTheBatchAndConfirmsTheNotice() throws Exception {
        snapshot(20311, "SC1");
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/erp-receive.sql",
                "task", BcmERPExecuteReceiveTask.class.getName(), NOTICE);
        assertEquals(run.out, 0, run.rc);
        // Target 20321 keeps its own id, model, number TC1 and org 20331 and takes only the
        // received left formula.
        assertEquals(List.of("20321|20301|TC1|new|20331"), HostRun.query(
                "select fid, fmodelid, fnumber, fleftformula, forgid from t_bcm_chkformulasetting where fmodelid = 20301"));
        assertEquals(List.of("1"), HostRun.query("select foptype from t_bcm_erpreceivemapping where fid = 20351"));
        // Notice 20301 ends with status 3 here; in the unmapped case it keeps status 1.
        assertEquals(List.of("20301|3", "20302|1"), HostRun.query("select fid, fstatus from t_epbs_mc_scnotice where fid in (20301, 20302) order by fid"));
    }

    /**
     * The snapshots that the master model 20601 distributes (members with their dimension, a custom property
     * value, a check setting, a check template with its row's my-company and scopes, a business rule (allocated to EIRpt), a report template with its entries and spread) update
     * the mapped rows of model 20401.
     */
    @Test
    public void receivesTheDistributedSnapshots() throws Exception {
        String snapshot = BcmErpMcSnapshotService.class.getName() + "#createSnapshot(Long,Long)";
        // Both source models write into the same batch 20699, each with its own seed.
        HostRun.of("--seed", "src/test/resources/seed/erp-snapshot.sql", "call", snapshot, "20601", "20699");
        HostRun.of("--seed", "src/test/resources/seed/erp-receive-source.sql", "call", snapshot, "20602", "20699");
        // The notice names batch 20699, source 20601 and target 20401.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/erp-receive-member.sql", "task", BcmERPExecuteReceiveTask.class.getName(),
                "MC_SCHEME_NOTICE_BEAN={\"id\":20401,\"batchId\":20699,\"srcModelId\":20601,\"tarModelId\":20401,\"tenantCode\":\"T20401\"}");
        assertEquals(run.out, 0, run.rc);
        // Received org members keep the target's ids while taking the source's numbers and names,
        // mapped parents, dimension and scheme. Row 20431 is left out of the comparison.
        assertEquals(List.of("20421|G1T|group|20431|20441|20471", "20422|S1T|sub one|20421|20441|20471", "20423|S2T|sub two|20421|20441|20471"),
                HostRun.query("select fid, fnumber, fname, fparentid, fdimensionid, fcslschemeid from t_bcm_structofent"
                        + " where fmodelid = 20401 and fid <> 20431 order by fid"));
        assertEquals(List.of("20462|PV1T|value one|20441"), HostRun.query("select fid, fnumber, fname, fdimensionid from t_bcm_dpropertyvalue where fmodelid = 20401"));
        assertEquals(List.of("v1"), HostRun.query("select fleftformula from t_bcm_chkformulasetting where fid = 20461"));
        assertEquals(List.of("CT1T|template one|1|20464"), HostRun.query("select fnumber, fname, fbalance, ftemplatecatalogid from t_bcm_checktmpl where fid = 20463"));
        assertEquals(List.of("29021|20441|20423|20441|20422"), HostRun.query("select e.felim_mycompanyid, d.fdimension, d.fmemberid,"
                + " l.fdimension, l.fmemberid from t_bcm_checktmplentry e join t_bcm_checktmpl_detail d on d.fentryid = e.fentryid"
                + " join t_bcm_checktmpl_eldetail l on l.fentryid = e.fentryid where e.fid = 20463"));
        assertEquals(List.of("BR1T|rule one|r1|20401|1|e1"), HostRun.query("select r.fnumber, r.fname, r.fcontent, r.fmodelid, r.fcreatorid, e.flogic_expression"
                + " from t_bcm_bizruleentity r join t_bcm_bizruleentity_entryentity e on e.fid = r.fid where r.fid = 20465"));
        assertEquals(List.of("20465|20443|20442"), HostRun.query("select fbizruleid, fmemberid, fdimensionid from t_bcm_bizrulealloprocess where fmodelid = 20401"));
        // The template's JSON columns are checked by content: the cell value cash must occur in
        // fdata, and dynaRange A2:B2 in frptdata.
        assertEquals(List.of("RT1T|report one|20401|20467|TRUE|TRUE"), HostRun.query("select fnumber, fname, fmodelid, ftemplatecatalogid,"
                + " locate('\"v\":\"cash\"', fdata) > 0, locate('\"dynaRange\":\"A2:B2\"', frptdata) > 0 from t_bcm_template where fid = 20466"));
        assertEquals(List.of("20441|20422|A1:B2|20441|20422"), HostRun.query("select v.fviewdimensionid, v.fviewmembid,"
                + " a.fareaposition, r.frowdimensionid, r.frowmembid"
                + " from t_bcm_template_viewpointmembentry v join t_bcm_template_areapositionentry a on a.fid = v.fid"
                + " join t_bcm_template_areapositionentry_rowmembdetail r on r.fid = a.fentryid where v.fid = 20466"));
        assertEquals(List.of("20441|20421|20441|0|20462|20441|20423"), HostRun.query("select p.fpagedimensionid, p.fpagemembid,"
                + " pp.fpagepropdimid, pp.fpropertyid, pp.fmembpropid, f.ffilterdimensionid, f.ffiltermembid from t_bcm_template_pagemembentry p"
                + " join t_bcm_template_pagepropentry pp on pp.fid = p.fid join t_bcm_template_filtermembentry f on f.fid = p.fid where p.fid = 20466"));
        // Every mapping row of the target model ends with operation type 1, the same type the
        // first test expects.
        assertEquals(List.of("1"), HostRun.query("select distinct foptype from t_bcm_erpreceivemapping where fmodelid = 20401"));
    }

    /** A setting with no mapping in the target model stops the receive: the notice stays open. */
    @Test
    public void unmappedSettingLeavesTheNoticeOpen() throws Exception {
        snapshot(20312, "SC2");
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/erp-receive.sql",
                "task", BcmERPExecuteReceiveTask.class.getName(), NOTICE);
        // rc 1 marks the stopped receive, and the output carries a message naming setting id
        // 20312.
        assertEquals(run.out, 1, run.rc);
        assertTrue(run.out, run.out.contains("勾稽设置id=[20312]"));
        // The target setting keeps its old left formula.
        assertEquals(List.of("20321|old"), HostRun.query("select fid, fleftformula from t_bcm_chkformulasetting where fmodelid = 20301"));
        // The notice keeps status 1 rather than the 3 of a confirmed receive.
        assertEquals(List.of("20301|1"), HostRun.query("select fid, fstatus from t_epbs_mc_scnotice where fid = 20301"));
    }
}
