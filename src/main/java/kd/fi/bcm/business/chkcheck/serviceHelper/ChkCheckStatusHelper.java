/*
 * Keeps per-org, per-template check status rows in bcm_status in step with the unpassed check
 * reports in bcm_chkreport, and reads those rows back as lookup maps. getChkStatusMap builds a map
 * keyed by the concatenated scheme, org, template and currency ids, and getStatus reads the same
 * key layout. Status rows not generated the NEW way make getChkStatusMap rebuild the map from
 * reports in initStatusMap. resetCheckStatus deletes status rows for listed templates, then
 * deletes reports whose formulas have no template left in status. dealChkStsAfterChangeReport
 * moves template-level and org-level rows between PASS and UNPASS after reports change, and passes
 * the result on to merge status and, when stages are enabled, to per-stage status.
 * getTemplateChkStatus sums up one status pair per template number.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;

public class ChkCheckStatusHelper {

    public static final Log LOG = LogFactory.getLog(ChkCheckStatusHelper.class);

    /**
     * Rebuilds status pairs for data written the old way. The first pass seeds one pair per key
     * from bcm_status, and the first row for a key wins. The seed is (PASS, chkresult), with PASS
     * used in place of a chkresult of 0. The second pass marks keys UNPASS from unpassed reports
     * of enabled formulas. The last pass brings p2 in line with p1.
     */
    private static Map<String, Pair<Integer, Integer>> initStatusMap(Long ModelId, Set<Long> orgs, Long yearId, Long scenId, Long periodId, Map<Long, Long> org_curr, Long cslschemeId) {
        QFBuilder qBuilder = new QFBuilder();
        qBuilder.add("model", "=", ModelId);
        qBuilder.add("org", "in", orgs);
        qBuilder.add("scenario", "=", scenId);
        qBuilder.add("year", "=", yearId);
        qBuilder.add("period", "=", periodId);
        // Rows saved with scheme 0 are read along with the requested scheme. getStatus looks them
        // up through its fallback key, which starts with "0".
        qBuilder.add("cslscheme", "in", Arrays.asList(cslschemeId, 0L));



        // bpIds collects both process groups for the report query. rptPorcessIds keeps only the
        // Rpt members, and they decide the "0" prefix on report keys.
        List<Long> bpIds = new ArrayList<>(6);
        String modelNum = MemberReader.findModelNumberById(ModelId);
        ParamConstant.ERptProcess.forEach(p ->  bpIds.add(MemberReader.findProcessMemberByNum(modelNum, p).getId()));
        List<Long> rptPorcessIds = new ArrayList<>(3);
        ParamConstant.RptProcess.forEach(p -> {
            Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
            bpIds.add(id);
            rptPorcessIds.add(id);
        });

        // The process condition is not yet in the builder, so status rows of every process are
        // read here.
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp.id,tmp.number,tmp.group,org.id,currency.id,process.id,audittrail.id," +
                "checkedstatus,cslscheme.id,chkresult,modifytime", qBuilder.toArray());


        HashMap<String, Pair<Integer, Integer>> stsMap = new HashMap<>(16);
        status.forEach(s -> {
            String key = s.getString("cslscheme.id");
            key = key + s.getString("org.id") + s.getString("tmp.id") + s.getString("currency.id");
            Long ec = org_curr.get(s.getLong("org.id"));
            // In this pass the "0" prefix is chosen by currency. Example: org 10 has entity
            // currency 3, and a row for scheme 5, template 7 and currency 4 gets the key "05" +
            // "10" + "7" + "4" = "051074". An org with no entry in org_curr never gets the prefix.
            if(ec != null && ec.longValue() != s.getLong("currency.id")) {
                key = "0" + key;
            }
            // Later rows with the same key, for example from another process, are ignored.
            if(!stsMap.containsKey(key)) {
                stsMap.put(key, Pair.onePair(ChkStatusEnum.PASS.getStatus(), s.getInt("chkresult") == 0 ? ChkStatusEnum.PASS.getStatus() : s.getInt("chkresult")));
            }
        });

        // These conditions are added to the same builder after the status query. The report query
        // keeps the model, org, period and scheme conditions, and the status query above was not
        // limited by process.
        qBuilder.add("process", "in", bpIds);
        qBuilder.add("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_chkreport","chkformula.id, org.id,currency.id, process.id, cslscheme.id", qBuilder.toArray());
        if(!reports.isEmpty()) {
            List<Long> chkSettingIds = reports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());

            // Only settings with islink 0 are read. One row comes back per multitemplate entry, so
            // a formula linked to three templates puts three rows under its id in enableSetting.
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.id,status",
                    new QFBuilder("id", "in", chkSettingIds)
                            .add("islink", "=", "0")
                            .toArray());
            Multimap<Long, DynamicObject> enableSetting = ArrayListMultimap.create();
            chkSetting.stream().filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status"))).forEach(set -> enableSetting.put(set.getLong("id"), set));
            if(!enableSetting.isEmpty()) {
                List<DynamicObject> afterReports = reports.stream().filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id"))).collect(Collectors.toList());
                afterReports.forEach(rp -> {
                    Collection<DynamicObject> settings = enableSetting.get(rp.getLong("chkformula.id"));
                    for (DynamicObject setting : settings) {
                        String key;
                        // A report with no scheme or scheme 0 is keyed under the requested
                        // cslschemeId, so it reaches status keys built for that scheme.
                        if (StringUtils.isEmpty(rp.getString("cslscheme.id")) || "0".equals(rp.getString("cslscheme.id"))) {
                            key = cslschemeId + rp.getString("org.id") + setting.getString("multitemplate.fbasedataid.id") + rp.getString("currency.id");
                        } else {
                            key = rp.getString("cslscheme.id") + rp.getString("org.id") + setting.getString("multitemplate.fbasedataid.id") + rp.getString("currency.id");
                        }
                        // In this pass the prefix is chosen by process: reports of an Rpt process
                        // reach the "0"-prefixed keys.
                        if (rptPorcessIds.contains(rp.getLong("process.id"))) {
                            key = "0" + key;
                        }
                        // Only keys seeded from status rows change. A report with no matching
                        // status row adds no entry.
                        if (stsMap.containsKey(key) && ChkStatusEnum.UNPASS.getStatus() != stsMap.get(key).p1) {
                            stsMap.put(key, Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), ChkStatusEnum.UNPASS.getStatus()));

                        }
                    }
                });
            }
        }

        // Pairs whose p2 differs from p1 are set to (p1, p1), unless p2 is NOFORMULA. Example: a
        // row seeded as (PASS, X) for any other chkresult X ends as (PASS, PASS). A NOFORMULA row
        // stays (PASS, NOFORMULA) unless a report turned it into (UNPASS, UNPASS).
        stsMap.entrySet().forEach(e -> {
            //无公式无需处理
            if(e.getValue().p2 != ChkStatusEnum.NOFORMULA.getStatus() && !e.getValue().p1.equals(e.getValue().p2)) {
                e.setValue(Pair.onePair(e.getValue().p1, e.getValue().p1));
            }
        });
        return stsMap;
    }

    /**
     * Returns the map that getStatus reads. The key is scheme id + org id + template id + currency
     * id, with "0" put in front for rows whose process is not an ERpt member. The value is
     * (checkedstatus, chkresult), with checkedstatus used in place of a chkresult of 0. One row
     * without the NEW generate type hands the whole request to initStatusMap. No rows gives an
     * empty map. Example: scheme 5, org 10, template 7, currency 3 on an Rpt process gives the key
     * "051073".
     */
    @SDKMark
    public static Map<String, Pair<Integer, Integer>> getChkStatusMap(long model, Set<Long> orgs, long year, long scen, long period, Map<Long, Long> org_cur, long cslscheme){
            QFBuilder qBuilder = new QFBuilder();
            qBuilder.add("org", "in", orgs);
            qBuilder.add("period", "=", period);
            qBuilder.add("year", "=", year);
            qBuilder.add("model", "=", model);
            qBuilder.add("scenario", "=", scen);
            qBuilder.add("cslscheme", "in", Arrays.asList(cslscheme, 0L));

            List<Long> bpIds = new ArrayList<>(6);
            List<Long> erptPorcessIds = new ArrayList<>(3);
            String modelNum = MemberReader.findModelNumberById(model);
            ParamConstant.ERptProcess.forEach(p -> {
                Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
                bpIds.add(id);
                erptPorcessIds.add(id);
            });
            ParamConstant.RptProcess.forEach(p ->  bpIds.add(MemberReader.findProcessMemberByNum(modelNum, p).getId()));
            qBuilder.add("process", "in", bpIds);
            DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp.id,tmp.number,tmp.group,org.id,currency.id,process.id,process.number," +
                    "checkedstatus,chkresult,isnewgenerate,cslscheme.id,modifytime", qBuilder.toArray());

            // The loop stops at the first row that is not NEW-generated. An empty result keeps
            // isOld false.
            boolean isOld = false;
            if (!status.isEmpty()) {
                for (DynamicObject s : status) {
                    if (!ChkStatusGenEnum.NEW.getGenerateType().equals(s.getString("isnewgenerate"))) {
                        isOld = true;
                        break;
                    }
                }
            }
            if (isOld) {
                return initStatusMap(model, orgs, year, scen, period, org_cur, cslscheme);
            } else {
                Map<String, Pair<Integer, Integer>> stsMap = new HashMap<>(16);
                status.forEach(s -> {
                    String key = s.getString("cslscheme.id") + s.getString("org.id") + s.getString("tmp.id") + s.getString("currency.id");
                    if(!erptPorcessIds.contains(s.getLong("process.id"))) {
                        key = "0" + key;
                    }
                    // Once a key holds p1 UNPASS, it is not overwritten. Any other pair is
                    // replaced by the later row, so among non-UNPASS rows the last one read wins.
                    if(!stsMap.containsKey(key) || stsMap.get(key).p1 != ChkStatusEnum.UNPASS.getStatus()) {
                        //结果类型 通过 则是 pair1
                        stsMap.put(key, Pair.onePair(s.getInt("checkedstatus"), s.getInt("chkresult") == 0 ? s.getInt("checkedstatus") : s.getInt("chkresult")));
                    }
                });
                return stsMap;
            }
    }

    /**
     * Looks up a pair from getChkStatusMap or initStatusMap. The fallback key puts "0" in place of
     * the scheme, which matches rows saved with scheme 0. When isEcCurrency is false, both keys
     * get one more "0" in front. Example: scheme "5", org "10", tmp 7, ccy "3" with EC tries
     * "51073" and then "01073". Without EC it tries "051073" and then "001073". If neither key is
     * present, the result is (UNCHECK, UNCHECK).
     */
    public static Pair<Integer, Integer> getStatus(String cslScheme, String org, Long tmp, String ccy, Map<String, Pair<Integer, Integer>> stsMap, boolean isEcCurrency) {
        String key = cslScheme + org + tmp + ccy;
        String oldkey = "0" + org + tmp + ccy;
        if(!isEcCurrency) {
            key = "0" + key;
            oldkey = "0" + oldkey;
        }
        Pair<Integer, Integer> sts = stsMap.get(key);
        if(sts == null) {
            sts = stsMap.get(oldkey);
            if(sts == null) {
                return Pair.onePair(ChkStatusEnum.UNCHECK.getStatus(), ChkStatusEnum.UNCHECK.getStatus());
            }
        }
        return sts;
    }


    /**
     * Reads the context property org2TempNums, a map from org number to template numbers, and
     * returns at once when it is null or empty. For each org it removes status rows of the listed
     * templates and then removes reports of formulas that have no template left in status.
     */
    public static void resetCheckStatus(ICalContext ctx) {

        Map<String, List<String>> org2TempNums = (Map<String, List<String>>) ctx.getProperty("org2TempNums");
        if (MapUtils.isEmpty(org2TempNums)){
            return;
        }

        Map<String, String> orgCurrMap = new HashMap<>(16);
        // For EC or DC, each org's own currency is looked up by org number for the context year
        // and period. Any other currency uses the context currency id in the filter below.
        if ("EC".equals(ctx.getCurrency()) || "DC".equals(ctx.getCurrency())){ // 记账币种
            QFilter qFilter = new QFilter("model", "=", ctx.getModelId()).and(new QFilter("number", "in", org2TempNums.keySet()));
            DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgsCurrency(qFilter.toArray(), ctx.getYearId(), ctx.getPeriodId());
            orgCurrencys.forEach(c -> {
                orgCurrMap.put(c.getString("number"), c.getString("currency.number"));
            });
        }

        // 方案 对应操作模板
        QFilter chkFilter = new QFilter("model.number", "=", ctx.getCubeNumber());
        DynamicObjectCollection chkFormulaSettings = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.number", chkFilter.toArray());
        // Maps every formula of the cube to its template numbers. Formulas with no template number
        // drop out, so their reports are never deleted below.
        Map<Long, List<String>> chkFormulaId2TemplateNums = chkFormulaSettings.stream().filter(dy-> StringUtils.isNotEmpty(dy.getString("multitemplate.fbasedataid.number"))).collect(Collectors.groupingBy(dy -> dy.getLong("id"),
                Collectors.mapping(dy -> dy.getString("multitemplate.fbasedataid.number"), Collectors.toList())));


        // This check runs before any deletion, so a missing model, year, period, scenario or
        // currency aborts with no rows removed.
        if (ctx.getModelId() == null || ctx.getYearId() == null || ctx.getPeriodId() == null || ctx.getScenarioId() == null || ctx.getCurrency() == null){
            throw new KDBizException(ResManager.loadKDString("体系，情景，财年，期间，币种都不允许为空。", "ChkCheckServiceHelper_11", "fi-bcm-business"));
        }

        org2TempNums.forEach((org1, tempNums) -> {
            List<QFilter> fl = new ArrayList<>();
            fl.add(new QFilter("model", "=", ctx.getModelId()));
            fl.add(new QFilter("year", "=", ctx.getYearId()));
            fl.add(new QFilter("period", "=", ctx.getPeriodId()));
            fl.add(new QFilter("scenario", "=", ctx.getScenarioId()));

            // org过滤
            Long orgId = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org1).getId();
            // The org number is turned into a member id. Both currency branches below also accept
            // currency 0.
            fl.add(new QFilter("org", "=", orgId));
            if (orgCurrMap.containsKey(org1)){
                String currencyNum = orgCurrMap.get(org1);
                fl.add(new QFilter("currency", "in", Arrays.asList(MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currencyNum).getId(), 0L)));
            } else {
                fl.add(new QFilter("currency", "in", Arrays.asList(ctx.getCurrencyId(), 0L)));
            }

            // The filter is copied so the template condition limits only this delete. The query
            // after it must still see every template of the org.
            List<QFilter> bcmStatusFilters = new ArrayList<>(fl);
            bcmStatusFilters.add(new QFilter("tmp.number", "in", tempNums));
            DeleteServiceHelper.delete("bcm_status", bcmStatusFilters.toArray(new QFilter[0]));

            // The query runs after the delete, so existTempNums holds only templates still
            // present. Example: formula 9 is linked to templates A and B, A was just deleted, and
            // B never had a row. Then every report of formula 9 for this org and currency is
            // deleted.
            DynamicObjectCollection tmp = QueryServiceHelper.query("bcm_status", "tmp.number", fl.toArray(new QFilter[0]));

            List<String> existTempNums = tmp.stream().map(dy -> dy.getString("tmp.number")).collect(Collectors.toList());
            List<Long> delChkFormulaId = new ArrayList<>();
            // 所有ICU 对应的template 都不存在 状态表中,删除 校验报表
            chkFormulaId2TemplateNums.forEach((id, templates) -> {
                // Every formula of the cube is checked, including formulas whose templates were
                // not in tempNums for this org.
                if (CollectionUtils.isNotEmpty(templates) && CollectionUtils.isEmpty(ListUtils.intersection(existTempNums, templates))){
                    delChkFormulaId.add(id);
                }
            });

            if (CollectionUtils.isNotEmpty(delChkFormulaId)){
                List<QFilter> chkReportFilters = new ArrayList<>(fl);
                chkReportFilters.add(new QFilter("chkformula", "in", delChkFormulaId));
                // The delete reuses the model, year, period, scenario, org and currency filter, so
                // only this org's reports are removed.
                DeleteServiceHelper.delete("bcm_chkreport", chkReportFilters.toArray(new QFilter[0]));
            }
        });
    }

    /**
     * 校验报表变更后，处理机构的校验状态
     */
    public static void dealChkStsAfterChangeReport(long modelId, long senceId, long yearId, long periodId, long cslschemeId, DynamicObject[] reports) {
        // 全局状态为未通过的校验身份，若变更后所有校验公式都通过，则更新为通过
        List<Long> orgs = Arrays.stream(reports).map(r -> r.getLong("org.id")).collect(Collectors.toList());
        // Reads every unpassed report of the affected orgs for the period and the scheme (or
        // scheme 0), not only the changed ones, so the org-level decisions below see the full set.
        // orgs comes from the passed reports and may hold repeats.
        DynamicObjectCollection queryReports = QueryServiceHelper.query("bcm_chkreport",
                "id,chkresulttype,process.id,process.number,org.id,chkformula.id,chkformula.mulstage.fbasedataid,currency.number",
                new QFilter[]{
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())),
                        new QFilter("model", "=", modelId),
                        new QFilter("period", "=", periodId),
                        new QFilter("year", "=", yearId),
                        new QFilter("scenario", "=", senceId),
                        new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L)),
                        new QFilter("org", "in", orgs)});

        // Each unpassed report of an enabled formula adds one key per linked template, in the form
        // "org|template|process", for example "10|7|3". If no formula is enabled, afterReports
        // stays empty and each org is then handled as having no unpassed report.
        Set<String> reportSet = new HashSet<>();
        //所有未通过的模板校验结果
        List<DynamicObject> afterReports = new ArrayList<>(queryReports.size());
        if(!queryReports.isEmpty()) {
            List<Long> chkSettingIds = queryReports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());

            // There is no islink condition here, so linked formulas count too.
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,status,multitemplate.fbasedataid.id",
                    new QFBuilder("id", "in", chkSettingIds).toArray());

            ArrayListMultimap<Long, DynamicObject> enableSetting = ArrayListMultimap.create();
            chkSetting.stream().filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status"))).forEach(set -> enableSetting.put(set.getLong("id"), set));
            if (!enableSetting.isEmpty()) {
                afterReports = queryReports.stream().filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id"))).collect(Collectors.toList());
                for (DynamicObject rep : afterReports) {
                    List<DynamicObject> multi = enableSetting.get(rep.getLong("chkformula.id"));
                    for (DynamicObject set : multi) {
                        String key = rep.get("org.id") + "|" + set.get("multitemplate.fbasedataid.id") + "|" + rep.get("process.id");
                        reportSet.add(key);
                    }
                }
            }
        }

        // The rows are loaded rather than queried so they can be changed and saved back. Org-level
        // rows are those with template id 0, split by process number into the ERpt and Rpt lists.
        DynamicObject[] queryStatus = BusinessDataServiceHelper.load("bcm_status", "id,checkedstatus,chkresult,org.id,tmp.id,process.id,process.number,currency.id,currency.number,modifytime",
                new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("period", "=", periodId),
                        new QFilter("year", "=", yearId),
                        new QFilter("scenario", "=", senceId),
                        new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L)),
                        new QFilter("org", "in", orgs)
        }, null);
        List<DynamicObject> orgStatusList_EC = Arrays.stream(queryStatus).filter(s -> s.getLong("tmp.id") == 0 && "ERpt".equals(s.getString("process.number"))).collect(Collectors.toList());
        List<DynamicObject> orgStatusList_PC = Arrays.stream(queryStatus).filter(s -> s.getLong("tmp.id") == 0 && "Rpt".equals(s.getString("process.number"))).collect(Collectors.toList());

        List<DynamicObject> needUpdateSts = new ArrayList<>(10);
        // For each template of each changed report: with no unpassed key, an UNPASS status row
        // becomes PASS; with the key present, a PASS row becomes UNPASS. Rows in any other state,
        // and templates with no status row, stay as they are.
        for (DynamicObject rep : reports) {
            String orgid = rep.getString("org.id");
            String bpid = rep.getString("process.id");
            rep.getDynamicObjectCollection("chkformula.multitemplate").forEach(tmp -> {
                String key = orgid + "|" + tmp.get("fbasedataid.id") + "|" +
                        bpid;
                if (!reportSet.contains(key)) {
                    // findAny takes one row that matches org, template and process. Currency is
                    // not compared.
                    DynamicObject status = Arrays.stream(queryStatus).filter(sts -> orgid.equals(sts.getString("org.id")) && tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id")) && bpid.equals(sts.getString("process.id"))).findAny().orElse(null);
                    if(status != null) {
                        if (status.getInt("checkedstatus") == ChkStatusEnum.UNPASS.getStatus()) {
                            status.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                            status.set("chkresult", ChkStatusEnum.PASS.getStatus());
                            status.set("modifytime", TimeServiceHelper.now());
                            needUpdateSts.add(status);
                        }
                    }
                } else {
                    DynamicObject status = Arrays.stream(queryStatus).filter(sts -> orgid.equals(sts.getString("org.id")) && tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id")) && bpid.equals(sts.getString("process.id"))).findAny().orElse(null);
                    if(status != null) {
                        if (status.getInt("checkedstatus") == ChkStatusEnum.PASS.getStatus()) {
                            status.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                            status.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                            status.set("modifytime", TimeServiceHelper.now());
                            needUpdateSts.add(status);
                        }
                    }
                }
            });
        }
        // All template-level rows are saved in one call before the org-level pass reads orgStatus
        // rows.
        SaveServiceHelper.save(needUpdateSts.toArray(new DynamicObject[0]));
        // Grouped by org from the enabled unpassed reports. This map drives both the org-level
        // update and the stage handling.
        Map<Long, List<DynamicObject>> org2UnPassRepMap = afterReports.stream().collect(Collectors.groupingBy(d -> d.getLong("org.id")));
        // ERpt org rows are handled as the entity-currency side (isEC true), and Rpt org rows as
        // the other side.
        updateOrgAndMergeChkSts(modelId, senceId, yearId, periodId, org2UnPassRepMap, orgStatusList_EC, true);
        updateOrgAndMergeChkSts(modelId, senceId, yearId, periodId, org2UnPassRepMap, orgStatusList_PC, false);

        // 个性化功能 阶段管控:确认阶段对应实体是否启用
        List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, senceId);
        // 没有启用的阶段时无需处理
        if (stageList.isEmpty()){
            return;
        }

        // 获取所有受影响机构币种组合
        HashMap<Long, Set<String>> effectOrgCcy = new HashMap<>(orgs.size());
        // Currencies come from the changed reports only, so stage status is refreshed just for
        // these org and currency pairs.
        for (DynamicObject report : reports) {
            effectOrgCcy.computeIfAbsent(report.getLong("org.id"), k -> new HashSet<>(10)).add(report.getString("currency.number"));
        }

        for (Long orgId : orgs) {
            List<DynamicObject> reps = org2UnPassRepMap.get(orgId);
            // An org with no unpassed report gets every enabled stage set to true for each
            // affected currency.
            if (CollectionUtils.isEmpty(reps)){
                // 历史公式错误,过滤后没有错误的公式
                // 按阶段修改状态
                HashMap<Long, Boolean> stage2ChkStatus = new HashMap<>(stageList.size());
                for (Tuple<Long, String, String> stage : stageList){
                    stage2ChkStatus.put(stage.p1, true);
                }
                // 所有受影响的币种状态都要处理
                effectOrgCcy.get(orgId).forEach(ccy -> MergeStatusHelper.updateChkStatusByStage(modelId, senceId, yearId, periodId, orgId, ccy, stage2ChkStatus));
                continue;
            }

            // Reports are split by currency number so each affected currency is judged only by its
            // own unpassed reports.
            Map<String, List<DynamicObject>> ccy2Reps = reps.stream().collect(Collectors.groupingBy(d -> d.getString("currency.number")));

            effectOrgCcy.get(orgId).forEach(ccy -> {
                List<DynamicObject> rps = ccy2Reps.get(ccy);
                HashMap<Long, Boolean> stage2ChkStatus = new HashMap<>(stageList.size());
                if (rps != null){
                    for (Tuple<Long, String, String> stage : stageList){
                        // A stage passes for a currency only if none of that currency's unpassed
                        // reports has its formula assigned to the stage. Example: with stages 11
                        // and 12 and one report on stage 11, the map is {11: false, 12: true}. A
                        // currency with no unpassed report gets all true.
                        stage2ChkStatus.put(stage.p1, rps.stream().noneMatch(d->d.getLong("chkformula.mulstage.fbasedataid") == stage.p1));
                    }
                } else {
                    for (Tuple<Long, String, String> stage : stageList){
                        stage2ChkStatus.put(stage.p1, true);
                    }
                }
                MergeStatusHelper.updateChkStatusByStage(modelId, senceId, yearId, periodId, orgId, ccy, stage2ChkStatus);
            });
        }
    }

    /**
     * For each org-level row of one process group, sets PASS or UNPASS from the org's unpassed
     * reports. Each changed row is saved on its own, and the change is copied into merge status
     * through updateMergeChkStatus. Rows that need no change are neither saved nor copied.
     */
    private static void updateOrgAndMergeChkSts(long modelId, long senceId, long yearId, long periodId,
                                                Map<Long, List<DynamicObject>> org2UnPassRepMap, List<DynamicObject> orgStatusList, boolean isEC) {
        if (orgStatusList == null || orgStatusList.isEmpty()) return;
        for (DynamicObject orgStatus : orgStatusList) {
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"), orgStatus.getString("currency.number"));
            // continue skips only this row. When the merge check status is needed, this row stays
            // untouched and the remaining rows are still processed.
            if (mcStatus.getChkStatus().isNeeded()){
                continue;
            }
            int originalSts = orgStatus.getInt("checkedstatus");
            // ecNumber is the entity member's currency number. isCcyMatchBp compares it with a
            // row's currency to tell entity-currency rows from the others.
            String ecNumber = MemberReader.findEntityMemberById(modelId, orgStatus.getLong("org.id")).getCurrency();
            List<DynamicObject> unPassReps = org2UnPassRepMap.get(orgStatus.getLong("org.id"));
            if (unPassReps == null || unPassReps.isEmpty()){
                // 状态为 待检查 或者 通过 的单据无需处理结果
                if (!isCcyMatchBp(isEC, ecNumber, orgStatus) || (ChkStatusEnum.UNPASS.getStatus() != originalSts && !"U".equals(mcStatus.getChkStatus().getStatus()))){
                    continue;
                }
                orgStatus.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                orgStatus.set("chkresult", ChkStatusEnum.PASS.getStatus());
                orgStatus.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{orgStatus});
                updateMergeChkStatus(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"), orgStatus.getString("currency.number"), true);

                continue;
            }

            List<DynamicObject> unPassRepByBp;
            // Only unpassed reports on the same currency side and in the same process group count,
            // so a failure on the other side does not fail this row.
            if (isEC){
                unPassRepByBp = unPassReps.stream().filter(rep -> isCcyMatchBp(true, ecNumber, rep) && ParamConstant.ERptProcess.contains(rep.getString("process.number"))).collect(Collectors.toList());
            } else {
                unPassRepByBp = unPassReps.stream().filter(rep -> isCcyMatchBp(false, ecNumber, rep) && ParamConstant.RptProcess.contains(rep.getString("process.number"))).collect(Collectors.toList());
            }

            // An org with an unpassed report of the matching currency class and process
            // group becomes UNPASS, and the loop moves on to the next row.
            if (!unPassRepByBp.isEmpty()) {
                orgStatus.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                orgStatus.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                orgStatus.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{orgStatus});
                updateMergeChkStatus(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"), orgStatus.getString("currency.number"), false);
                continue;
            }

            // Reports exist for the org but none match this side and group, so the same PASS rule
            // as the no-report branch applies.
            if (isCcyMatchBp(isEC, ecNumber, orgStatus) && (ChkStatusEnum.UNPASS.getStatus() == originalSts || "U".equals(mcStatus.getChkStatus().getStatus()))){
                orgStatus.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                orgStatus.set("chkresult", ChkStatusEnum.PASS.getStatus());
                orgStatus.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{orgStatus});
                updateMergeChkStatus(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"), orgStatus.getString("currency.number"), true);
            }
        }
    }

    /**
     * Returns true when isEC is true and the row's currency equals the entity currency, or when
     * isEC is false and it differs. Example: entity currency CNY and row currency USD with isEC
     * false gives false == false, which is true.
     */
    private static boolean isCcyMatchBp(boolean isEC, String ecNumber, DynamicObject status) {
        // isEC : 待处理的是记账币种的单据, ecNumber 记账币种编码, status 状态记录
        return isEC == status.getString("currency.number").equals(ecNumber);
    }

    /**
     * Maps the pass flag to the success or failure update of the org's merge check status for one
     * currency.
     */
    private static void updateMergeChkStatus(long modelId, long sceneId, long yearId, long periodId, long orgId, String currency, boolean isPass) {
        if (isPass){
            MergeStatusHelper.updateChkStatusSuccess(modelId, sceneId, yearId, periodId, orgId, currency);
        } else {
            MergeStatusHelper.updateChkStatusFail(modelId, sceneId, yearId, periodId, orgId, currency);
        }
    }

    /**
     * 获取模板的核对状态
     * @param reportIds 计算结果实体主键
     * @return 返回状态
     */
    @SDKMark
    public static Map<String, Pair<ChkStatusEnum, ChkStatusEnum>> getTemplateChkStatus(List<Long> reportIds){
        // Model, org, period, year and scenario are read from the first report only. Every report
        // adds its template number.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_chkreport", "model,scenario,year,period,org,process,chkformula.multitemplate.fbasedataid.number", new QFilter[]{new QFilter("id", "in", reportIds)});

        // A list of ids that matches no report throws instead of returning an empty map.
        if (CollectionUtils.isEmpty(reports)){
            throw new KDBizException("cannot find any reports!");
        }

        Set<String> templateNumbers = new HashSet<>();
        reports.forEach(report -> templateNumbers.add(report.getString("chkformula.multitemplate.fbasedataid.number")));

        DynamicObject dynamicObject = reports.get(0);
        long modelId = dynamicObject.getLong("model");
        long orgId = dynamicObject.getLong("org");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
        // Status is collected over the org and its share nodes. For a shared node the base node's
        // share nodes are added, otherwise the node's own share nodes.
        if (entityNode.isShare()){
            entityNode.getBaseTreeNode().getShareNodes().forEach(node -> orgIds.add(node.getId()));
        } else {
            entityNode.getShareNodes().forEach(node -> orgIds.add(node.getId()));
        }

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("org", "in", orgIds);
        qFilter.and("period", "=", dynamicObject.getLong("period"));
        qFilter.and("year", "=", dynamicObject.getLong("year"));
        qFilter.and("scenario", "=", dynamicObject.getLong("scenario"));

        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Long> erptProcessIds = new ArrayList<>();
        List<Long> rptProcessIds = new ArrayList<>();
        ParamConstant.ERptProcess.forEach(bp -> erptProcessIds.add(MemberReader.findProcessMemberByNum(modelNumber, bp).getId()));
        ParamConstant.RptProcess.forEach(bp -> rptProcessIds.add(MemberReader.findProcessMemberByNum(modelNumber, bp).getId()));
        // Both process groups are queried together, and collectResult splits the rows apart again
        // by process id.
        qFilter.and("process", "in", CollectionUtils.union(erptProcessIds, rptProcessIds));
        qFilter.and("tmp.number", "in", templateNumbers);

        // Rows of every currency and every collected org are read, so the result merges them per
        // template number.
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp.number,process,chkresult,isnewgenerate,currency.number", new QFilter[]{qFilter});
        Map<String, Pair<ChkStatusEnum, ChkStatusEnum>> result = new HashMap<>();
        // No status rows for these templates gives an empty map, not a map of UNCHECK pairs.
        if (CollectionUtils.isEmpty(status)){
            return result;
        }
        Map<String, ChkStatusEnum> erptResult = new HashMap<>();
        Map<String, ChkStatusEnum> rptResult = new HashMap<>();
        for (DynamicObject s : status) {
            // A single row not generated the NEW way throws, and no partial result is returned.
            if (!ChkStatusGenEnum.NEW.getGenerateType().equals(s.getString("isnewgenerate"))) {
                throw new KDBizException(ResManager.loadKDString("存在旧版本数据，请先在报表重新进行勾稽检查。", "ChkCheckStatusHelper_1", "fi-bcm-business"));
            } else {
                collectResult(erptProcessIds, erptResult, s);
                collectResult(rptProcessIds, rptResult, s);
            }
        }

        // Keys are template numbers. A template seen on only one side gets UNCHECK for the other:
        // ERpt-only gives (erpt, UNCHECK), and Rpt-only gives (UNCHECK, rpt).
        erptResult.forEach((k, v) -> result.putIfAbsent(k, Pair.onePair(v, rptResult.containsKey(k) ? rptResult.get(k) : ChkStatusEnum.UNCHECK)));
        rptResult.forEach((k, v) -> result.putIfAbsent(k, Pair.onePair(ChkStatusEnum.UNCHECK, v)));

        return result;
    }

    /**
     * Merges one status row into the per-template map of one process group and ignores rows of
     * other processes. UNPASS is kept once set. PASS is replaced only by UNPASS. Any other held
     * value is replaced by the row's status. Example: rows PASS, UNCHECK and UNPASS in turn give
     * PASS, then stay PASS, then end as UNPASS.
     */
    private static void collectResult(List<Long> processIds, Map<String, ChkStatusEnum> result, DynamicObject s) {
        if (processIds.contains(s.getLong("process"))) {
            String templateNumber = s.getString("tmp.number");
            if (result.get(templateNumber) == ChkStatusEnum.UNPASS) {
                return;
            }
            int chkresult = s.getInt("chkresult");
            if (result.get(templateNumber) == ChkStatusEnum.PASS && chkresult != ChkStatusEnum.UNPASS.getStatus()) {
                return;
            }
            // A chkresult that getStatusEnum cannot map leaves the held value unchanged.
            ChkStatusEnum statusEnum = ChkStatusEnum.getStatusEnum(chkresult);
            if (statusEnum != null){
                result.put(templateNumber, statusEnum);
            }
        }
    }
}
