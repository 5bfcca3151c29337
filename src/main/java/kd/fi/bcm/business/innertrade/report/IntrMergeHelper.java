/*
 * Produces inner-trade working-paper data and reports. generateData and caculateData each build an
 * IntrMergeContext from the parameters and hand it to IntrMergeService, either to generate data or
 * to calculate over supplied rows. Any Throwable becomes a failed IntrMergeResult instead of
 * propagating. generate4SmartMerge selects the templates that apply to a non-leaf entity through a
 * chain of filters. It processes each template in its own transaction handle: non-manual reports
 * are regenerated, saved, passed through business rules and marked reported, while manual reports
 * are only marked reported. All timing and error output goes through the static log.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.PaperTemplateRuleHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

public class IntrMergeHelper {

    /**
     * Shared by every static method here. startWatch is called at the start of each run, and the
     * later info/infoEnd messages report elapsed time for each stage.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,IntrMergeHelper.class);
    /**
     * 编制底稿获取合并数据
     */
    public static IntrMergeResult generateData(IntrMergeParam param) {
        try {
            log.startWatch();

            IntrMergeContext ctx = new IntrMergeContext(param);
            log.info(String.format("组织：%s，初始化context耗时",param.getEntity()));
            IntrMergeResult result = new IntrMergeService(ctx).generate();
            log.info(String.format("组织：%s，生成底稿数据merge方法耗时",param.getEntity()));
            log.infoEnd(String.format("组织：%s，生成底稿数据总耗时",param.getEntity()));
            return result;
        }catch (Throwable t){
            // The default message is the full throwable text. For a KDBizException only its own
            // message is shown, so business errors reach the user without a stack trace.
            String displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，生成底稿数据发生错误。",param.getEntity()),t);
            if(t instanceof KDBizException){
                displayMessage = t.getMessage();
            }
            return IntrMergeResult.fail(displayMessage);
        }
    }

    /**
     * 智能合并生成报告
     */
    public static void generate4SmartMerge(Long userId, SimpleItem modelItem, SimpleItem sceneItem, SimpleItem yearItem,
                                                 SimpleItem periodItem, SimpleItem entityItem) {

        Long modelId = (Long) modelItem.getId();
        String modelNum = modelItem.getNumber();
        Long entityId = (Long) entityItem.getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, entityId);

        // Leaf entities have nothing to consolidate, so the method returns without touching any
        // template or report.
        if (orgNode.isLeaf()) {
            return;
        }

        String modelShowlNum = MemberReader.findModelSNumberById(modelId);
        Pair<Long, String> model = Pair.onePair(modelId, modelShowlNum);
        Pair<Long, String> scene = SimpleItem.toPair(sceneItem);
        Pair<Long, String> year = SimpleItem.toPair(yearItem);
        Pair<Long, String> period = SimpleItem.toPair(periodItem);
        Pair<Long, String> entity = Pair.onePair(entityId, entityItem.getNumber());
        // The report currency comes from the org node's currency number. This pair is used for the
        // report lookup, the merge parameters, the rule dimensions and the saved report alike.
        Long ecId = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency()).getId();
        Pair<Long, String> currency = Pair.onePair(ecId, orgNode.getCurrency());


        // 条件筛选：组织、版本、场景、年、期间、状态
        PaperTmplChainFilter filter = new PaperTmplChainFilter(model.p1, PaperTemplateTypeEnum.INNERTRADE, true);
        filter.addFilter(new OrgAssignFilter(Sets.newHashSet(entity.p1)))
                .addFilter(new VersionFilter(year.p1, period.p1))
                .addFilter(new SceneFilter(scene.p1))
                .addFilter(new YearPeriodFilter(year.p1, period.p1))
                .addFilter(new StatusFilter(true))
                .addFilter(new IntrRecordAddition(null, Sets.newHashSet(entity.p1),
                        scene.p1, year.p1, period.p1));
        QFilter qf = new QFilter("model", "=", model.p1);
        // doFilter(null) returns the template ids that pass every filter in the chain. The query
        // then restricts them to this model and reads only the fields used below.
        qf.and(new QFilter("id", "in", filter.doFilter(null)));
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate", "id,number,name,usage",
                new QFilter[]{qf});

        // No applicable template means nothing is generated and nothing is logged.
        if (tmpls == null || tmpls.isEmpty()) {
            return;
        }
        Tuple<Long, String, String> orgTupl = Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber());

        String beginLog = "组织“%s”运行智能合并，需要运算的模板数量：%s";
        log.info(String.format(beginLog, orgTupl.p2, tmpls.size()));

        //模板依次合并
        for (DynamicObject tmpl : tmpls) {

            // Each template gets its own handle. In the catch block the handle is marked for
            // rollback and the exception is rethrown, so templates after a failing one are not
            // processed.
            TXHandle tx = TX.required();
            try {
                DynamicObject report = IntrReportHelper.getReportInfo(model.p1, tmpl.getLong("id"), entity.p1,
                        scene.p1, year.p1, period.p1, currency.p1);

                // Missing reports and reports not generated manually are rebuilt. A manual report
                // is never regenerated, and it is only changed in the else branch when it is not
                // yet reported.
                if (report == null || !IntrRptGenTypeEnum.MANUAL.value.equals(report.getString("gentype"))) {
                    //非手工生成的底稿，重新生成

                    if (report != null && IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))) {
                        String logMsg = "组织“%s”运行智能合并，由于模板“%s”的底稿状态已提交，自动执行打回底稿。";
                        log.info(String.format(logMsg, orgTupl.p2, tmpl.getString("number")));
                        // A submitted report is first set to REJECTED so it can be regenerated. It
                        // is set back to REPORTED at the end of this branch.
                        IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REJECTED.value, "0");
                    }
                    //构造合并参数
                    IntrMergeParam param =
                            new IntrMergeParam(model, tmpl.getLong("id"), orgTupl, scene, year, period, currency);
                    param.setModelNumber(modelNum);
                    param.setSmartMerge(Boolean.TRUE);
                    IntrMergeResult result = null;

                    // For usage "1", the open-time business rules run first with the ADJ process
                    // member. Data is then calculated from rows queried for the same parameters,
                    // and the resulting table replaces the output of generateData. Every other
                    // usage goes through generateData.
                    if ("1".equals(tmpl.getString("usage"))) {

                        //先执行 抵消前业务规则
                        Map<String, Long> dimValueMap = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, entityId,
                                PresetConstant.SCENE_DIM, scene.p1,
                                PresetConstant.FY_DIM, year.p1,
                                PresetConstant.PERIOD_DIM, period.p1,
                                PresetConstant.CURRENCY_DIM, currency.p1,
                                PresetConstant.PROCESS_DIM, MemberReader.findProcessMemberByNum(modelNum, "ADJ").getId());
                        PaperTemplateRuleHelper.execBizRule(modelId, tmpl.getLong("id"), dimValueMap, PaperTemplateRuleTypeEnum.EXECWHENOPEN, BizRuleExecuteTypeEnum.INTR_ONLY, null);

                        //计算数据源
                        result = caculateData(param, QueryIntrDataHelper.queryIntrDataByParam(param).getRows());
                    } else {
                        //生成底稿数据
                        result = generateData(param);
                    }

                    // Both helpers report failure through the result rather than by throwing.
                    // Throwing here turns that failure into a rollback through the catch block.
                    if (!result.isSuccess()) {
                        //执行失败，
                        String logMsg = "组织“%s”运行智能合并，模板“%s“运行出错，错误信息：%s";
                        log.error(String.format(logMsg, orgTupl.p2, tmpl.getString("number"), result.getMessage()));
                        throw new KDBizException(result.getMessage());
                    }

                    // The saved report carries the merged table and is typed AUTO. Its return
                    // value is the id used when no earlier report existed.
                    IntrReportData rptData = new IntrReportData(userId,
                            tmpl.getLong("id"), model, orgTupl, scene, year, period, currency, " ", " ",
                            result.getTable());
                    rptData.setType(IntrRptGenTypeEnum.AUTO);
                    Long rptId = IntrReportHelper.saveReport(rptData);

                    //后执行业务规则
                    Map<String, Long> dimValueMap = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, entityId,
                            PresetConstant.SCENE_DIM, scene.p1,
                            PresetConstant.FY_DIM, year.p1,
                            PresetConstant.PERIOD_DIM, period.p1,
                            PresetConstant.CURRENCY_DIM, currency.p1,
                            PresetConstant.PROCESS_DIM, MemberReader.findProcessMemberByNum(modelNum, "ADJ").getId());
                    // MANUAL-type rules run only after the report is saved, so they work on the
                    // regenerated data.
                    PaperTemplateRuleHelper.execBizRule(modelId, tmpl.getLong("id"), dimValueMap, PaperTemplateRuleTypeEnum.MANUAL, BizRuleExecuteTypeEnum.INTR_ONLY, null);
                    // When no report existed before this run, the freshly saved one is loaded by
                    // its new id so its status can be updated.
                    if (report == null) {
                        report = BusinessDataServiceHelper.loadSingleFromCache(rptId, "bcm_intrreportentity", "id,reportstatus,currency.id");
                    }
                    // The status is always set to REPORTED after a successful regeneration,
                    // whatever the previous status was.
                    IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value, "0");
                } else if (!IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))) {
                    //手工生成的底稿不重新生成，未提交时直接置为已提交
                    IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value, "0");
                }
            } catch (Exception e) {
                tx.markRollback();

                log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错。", orgTupl.p2, tmpl.getString("number")), e);
                throw e;
            } finally {
                // Runs on both success and failure, so each handle is closed before the next
                // template starts.
                tx.close();
            }
        }
    }


    /**
     * 根据数据源计算报表
     */
    public static IntrMergeResult caculateData(IntrMergeParam param, List<IntrRow> allRowData) {
        try {
            log.startWatch();

            IntrMergeContext ctx = new IntrMergeContext(param);
            // A null or empty row list skips IntrMergeService entirely. It returns success with a
            // table built from the merge field list and the given rows.
            if(CollectionUtils.isEmpty(allRowData))  {
                return IntrMergeResult.success(new IntrTable(ctx.getMergeFieldList(),allRowData));
            }
            log.info(String.format("组织：%s，初始化context耗时",param.getEntity()));
            IntrMergeService service = new IntrMergeService(ctx);
            // The table must be set before caculate4CslReport, which calculates over these rows
            // instead of generating new data.
            service.setMergeTable(new IntrTable(ctx.getMergeFieldList(), allRowData));
            IntrMergeResult result = service.caculate4CslReport();
            log.info(String.format("组织：%s，底稿录入的公式计算耗时",param.getEntity()));
            log.infoEnd(String.format("组织：%s，底稿录入的公式计算总耗时",param.getEntity()));
            return result;
        }catch (Throwable t){
            String displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，底稿录入的公式计算发生错误。",param.getEntity()),t);
            if(t instanceof KDBizException){
                displayMessage = t.getMessage();
            }
            return IntrMergeResult.fail(displayMessage);
        }
    }

}
