/*
 * Gathers a pass flag for each (template id, process number) pair across formula checks. save then
 * writes one bcm_status row per pair. Before each write, save deletes any row with the same model,
 * org, scenario, year, period, currency, process, template and consolidation scheme. All results
 * must be collected before save. save does not clear the collected map, so calling it twice writes
 * the same rows again.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;

/**
 * 收集一次勾稽检查中每张模板、每个流程的通过情况，检查结束后写入 bcm_status。
 * 没有收集到任何结果时，按上下文的模板与流程记为“无公式”。
 */
public class ChkStatusBuilder {

    private final ICalContext ctx;
    /** (模板id, 流程编码) -> 是否全部通过 */
    private final Map<Pair<Long, String>, Boolean> status = new LinkedHashMap<>(16);

    public ChkStatusBuilder(ICalContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 记录一条公式在一个流程上的结果；同一模板同一流程只要有一条未通过即为未通过。
     */
    public void collectStatus(ChkFormulaModel ckm, String process, boolean pass) {
        // A null formula or process is ignored and leaves the collected status unchanged.
        if (ckm == null || process == null) {
            return;
        }
        List<Long> tmps = new ArrayList<>(4);
        // A formula with several templates counts toward each one's last id. For example, last ids
        // 7 and 9 with process "P" update both (7,P) and (9,P). The single template is used only
        // when that list is null or empty.
        if (ckm.getMultiTemplate() != null) {
            ckm.getMultiTemplate().forEach(t -> tmps.add(t.getLastId()));
        }
        if (tmps.isEmpty()) {
            tmps.add(ckm.getTemplate());
        }
        for (Long tmp : tmps) {
            // The first result is stored as is, and later ones are ANDed in; true, true, false
            // ends as false, and it stays false afterwards.
            status.merge(Pair.onePair(tmp, process), pass, (a, b) -> a && b);
        }
    }

    /**
     * Looks up the context's "temp" property as a template number within the model; returns null
     * when the property is missing or no template matches.
     */
    private Long getCtxTemplateId() {
        String temp = ctx.getProperty("temp");
        if (temp == null) {
            return null;
        }
        DynamicObject tmp = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                new QFilter("model", "=", ctx.getModelId()).and(new QFilter("number", "=", temp)).toArray());
        return tmp == null ? null : tmp.getLong("id");
    }

    public void save() {
        Map<Pair<Long, String>, Integer> result = new LinkedHashMap<>(16);
        status.forEach((k, pass) -> result.put(k, pass ? ChkStatusEnum.PASS.getStatus() : ChkStatusEnum.UNPASS.getStatus()));
        if (result.isEmpty()) {
            Long tmpId = getCtxTemplateId();
            // With no template or no process list there is nothing to record, so bcm_status is
            // left untouched.
            if (tmpId == null || ctx.getProcessList() == null) {
                return;
            }
            ctx.getProcessList().forEach(p -> result.put(Pair.onePair(tmpId, p), ChkStatusEnum.NOFORMULA.getStatus()));
        }
        // The org id is resolved once and shared by every row.
        Long orgId = ChkCheckServiceHelper.getRealOrgId(ctx);
        Object cslScheme = ctx.getProperty("cslSchemeId");
        // An absent scheme becomes 0; otherwise its string form is parsed, which throws
        // NumberFormatException if it is not numeric.
        long cslSchemeId = cslScheme == null ? 0L : Long.parseLong(cslScheme.toString());
        List<DynamicObject> rows = new ArrayList<>(result.size());
        Date now = new Date();
        for (Map.Entry<Pair<Long, String>, Integer> e : result.entrySet()) {
            // The process number is resolved to its member id within the context's cube, because
            // the row stores the id.
            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), e.getKey().p2);
            QFilter qf = new QFilter("model", "=", ctx.getModelId());
            qf.and(new QFilter("org", "=", orgId));
            qf.and(new QFilter("scenario", "=", ctx.getScenarioId()));
            qf.and(new QFilter("year", "=", ctx.getYearId()));
            qf.and(new QFilter("period", "=", ctx.getPeriodId()));
            qf.and(new QFilter("currency", "=", ctx.getCurrencyId()));
            qf.and(new QFilter("process", "=", processNode.getId()));
            qf.and(new QFilter("tmp", "=", e.getKey().p1));
            qf.and(new QFilter("cslscheme", "=", cslSchemeId));
            // Deletes run one per key, immediately, while the new rows are saved together at the
            // end, so each key ends up with only the row built here.
            DeleteServiceHelper.delete("bcm_status", qf.toArray());
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_status");
            row.set("model", ctx.getModelId());
            row.set("org", orgId);
            row.set("scenario", ctx.getScenarioId());
            row.set("year", ctx.getYearId());
            row.set("period", ctx.getPeriodId());
            row.set("currency", ctx.getCurrencyId());
            row.set("process", processNode.getId());
            row.set("tmp", e.getKey().p1);
            row.set("cslscheme", cslSchemeId);
            int sts = e.getValue();
            // Only UNPASS is kept as checked status, and any other code is recorded as PASS, while
            // chkresult keeps the exact code. For example, NOFORMULA gives checked status PASS and
            // result NOFORMULA.
            row.set("checkedstatus", sts == ChkStatusEnum.UNPASS.getStatus() ? sts : ChkStatusEnum.PASS.getStatus());
            row.set("chkresult", sts);
            row.set("isnewgenerate", ChkStatusGenEnum.NEW.getGenerateType());
            row.set("modifytime", now);
            rows.add(row);
        }
        // All rows are saved in one call, after every delete has run.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
