/*
 * Converts rows of an external business data model into consolidation adjustment entries, and then
 * into bcm_rptadjust head records and bcm_rptadjustdata detail records. buildCtx resolves the
 * model, scenario, year and period numbers into a context map. createIntegrateAdjustEntry reads
 * rows sorted by organization, check template, elimination id and number, folds each run of rows
 * that share the first three keys into one header map whose "adjustdatas" list holds its entries,
 * and hands the headers to a callback in batches. convertNumMapForDynamic checks each header map
 * and entry map against the model's members, builds the records, and returns the heads together
 * with their bodies keyed by head id. updatePushStatus reports the outcome of a push to the epml
 * check service on a pool thread.
 */
package kd.fi.bcm.business.adjust.api;

import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_BELONGORG;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_CREDIT;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_DEBIT;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_DESCRIPTION;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_FCHECKTMPLID;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_FELIMID;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_MAINRECORD;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_NAME;
import static kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum.ENTRY_FIELD_NUMBER;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.api.QueryMemberDTO;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.IntegrateEntryModelFieldEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * bcm-提供分录对象
 */
public class AdjustDynParserForAPI {


    /**
     * Shared by every method here; errors caught in buildCtx and in the background task of
     * updatePushStatus are logged through it.
     */
    public static WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustDynParserForAPI.class);

    /**
     * Returns at once because the work is queued on ThreadPoolService, so the caller never sees
     * its result or its failures. Nothing is queued when IDUtils.isNotNull rejects sceneId. The
     * two steps sit in separate try blocks, so a failed remote call still lets the deletion run,
     * and each Throwable is only logged.
     */
    public static void updatePushStatus(Long sceneId, Object extendfrom, Set<Long> success, Set<Long> error, boolean isPush) {
        if (IDUtils.isNotNull(sceneId)) {
            ThreadPoolService.runInThread(() -> {
                try {
                    // The scene, both id sets, the push flag and the batch number travel in one
                    // map, which is passed as the single argument of the remote updatePushStatus
                    // call.
                    Map<String, Object> arg = new HashMap<>(16);
                    arg.put("checkscene", sceneId);
                    arg.put("successIds", success);
                    arg.put("errorIds", error);
                    arg.put("ispush", isPush);
                    arg.put("fbatchno", extendfrom);
                    DispatchServiceHelper.invokeBizService("epm", "epml", "EpmlCheckMsService", "updatePushStatus", new Object[]{arg});
                } catch (Throwable t) {
                    log.error(t);
                }
                try {
                    // Only a non-push outcome removes the link mapping rows whose linkid is in the
                    // success set; a push leaves those rows in place.
                    if (!isPush) {
                        DeleteServiceHelper.delete("bcm_linkmapping_new", new QFBuilder("linkid", "in", success).toArray());
                    }
                } catch (Throwable t) {
                    log.error(t);
                }
            });
        }
    }

    /**
     * Reads the parameters "table", "link", "dbroute", the optional "groupkeys" and "fbatchno".
     * _ctx must come from buildCtx, because headers and entries read its "model", "fyNum",
     * "periodNum", "modelNum", "sceneNum" and "process". The callback receives the same list
     * object every time, and that list is cleared right after the call returns, so the callback
     * must finish with it or copy it before returning. When the query yields no rows, the callback
     * is never called.
     */
    public static void createIntegrateAdjustEntry(Map<String, Object> parameters, Map<String, Object> _ctx, int i, Consumer<List<Map<String, Object>>> callback) {
        String table = (String) parameters.get("table");
        String link = (String) parameters.get("link");
        String dbroute = (String) parameters.get("dbroute");

        // The always-true 1 = 1 condition keeps the filter list non-empty when no "groupkeys" is
        // given, so the query then covers the whole table.
        QFBuilder fBuilder = new QFBuilder("1", "=", 1);
        if (parameters.containsKey("groupkeys")) {
            fBuilder.add(IntegrateEntryModelFieldEnum.ENTRY_FIELD_NUMBER.getTarField(), "in", parameters.get("groupkeys"));
        }
        List<Map<String, Object>> adjusts = new ArrayList<>(16);
        // The sort is what makes grouping work. A group ends as soon as any of the three keys
        // differs from the previous row, so rows of one group must be adjacent; unsorted input
        // would split one group into several headers. The data set is closed by
        // try-with-resources.
        try (DataSet dataSet = queryMainModelDataSet(table, link, dbroute,
                null, fBuilder.toList(), null, null)
                .orderBy(new String[]{ENTRY_FIELD_BELONGORG.getTarField(), ENTRY_FIELD_FCHECKTMPLID.getTarField(), ENTRY_FIELD_FELIMID.getTarField(), ENTRY_FIELD_NUMBER.getTarField()})) {
            // The previous-row keys start at 0 and "". The null header forces a new group on the
            // first row even if its keys happen to match these starting values.
            long ocheckT = 0;
            long oElimId = 0;
            String ooid = "";
            Map<String, Object> adjust = null;
            boolean exeNewA0CoA = false;
            // dseqAto numbers the entries within one header from 1 and is reset for each header.
            // switchBatch counts the rows added since the last flush and is reset only when a
            // batch is handed over.
            AtomicInteger dseqAto = new AtomicInteger(0);
            AtomicInteger switchBatch = new AtomicInteger(0);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long checkTid = row.getLong(ENTRY_FIELD_FCHECKTMPLID.getTarField());
                boolean exeNewBCOL = ocheckT != checkTid;
                long elimId = row.getLong(ENTRY_FIELD_FELIMID.getTarField());
                boolean exeNewCCul = oElimId != elimId;
                String chekcOrgId = row.getString(ENTRY_FIELD_BELONGORG.getTarField());
                exeNewA0CoA = !StringUtils.equals(chekcOrgId, ooid);
                //代表新的一组分录(ENTRY_FIELD_FCHECKTMPLID,ENTRY_FIELD_FELIMID,ENTRY_FIELD_BELONGORG)不一样了
                if (exeNewBCOL || exeNewCCul || exeNewA0CoA || adjust == null) {
                    //判断传入进来的批次是否已经满了
                    if (adjust != null) {
                        adjusts.add(adjust);
                        // A batch is flushed only at a group boundary, so one header's entries are
                        // never split across calls. It is handed over when it holds i headers or
                        // 5000 rows. For example, with i = 100 and groups of 60 rows, 83 groups
                        // hold 4980 rows, the 84th brings the count to 5040, and 84 headers are
                        // handed over. A batch can therefore exceed 5000 rows by up to one group,
                        // and with i at 0 or below every header is flushed on its own.
                        if (adjusts.size() >= i || switchBatch.get() >= 5000) {
                            switchBatch.set(0);
                            //并且满了开始进行下一批次的提交
                            callback.accept(adjusts);
                            // Clearing reuses the list for the next batch, which is why the
                            // callback must not keep a reference to it.
                            adjusts.clear();
                        }
                    }
                    dseqAto.set(0);
                    // The header takes its name, organization, process, elimination id and
                    // description from the first row of the group. Its "extendfrom", which
                    // buildAdjustHeader sets to a fixed source text, is then replaced by the
                    // caller's batch number.
                    adjust = buildAdjustHeader(_ctx, row);
                    //提供调用参数的批次号到单据中
                    adjust.put("extendfrom", parameters.get("fbatchno"));
                }
                //开始记录最后的分录标志
                ocheckT = checkTid;
                oElimId = elimId;
                ooid = chekcOrgId;
                // Counted per row, not per header, so the 5000 limit caps entries rather than
                // headers.
                switchBatch.incrementAndGet();
                ((List) adjust.computeIfAbsent("adjustdatas", a -> Lists.newArrayList()))
                        .add(buildAdjustEntry(_ctx, row, dseqAto.incrementAndGet()));
            }
            // Hands over the last open group together with any headers still waiting in the list.
            if (adjust != null) {
                adjusts.add(adjust);
                //开始进行收尾提交
                callback.accept(adjusts);
                adjusts.clear();
            }
        }
    }

    /**
     * Copies one row into an entry map. Every model dimension is stored under its mapped field
     * name, read from the column that IntegrateEntryModelFieldEnum maps the dimension number to;
     * this is how createAdjustBodyByNumMap later finds keys such as "account" or "currency". The
     * dimensions come from the thread-cached SchemeContext of the Long in mainCtx "model". dseq is
     * the 1-based position of the entry within its header. Debit and credit are read as BigDecimal
     * and are only checked later.
     */
    private static Map<String, Object> buildAdjustEntry(Map<String, Object> mainCtx, Row row, int dseq) {

        Map<String, Object> entryDataMap = new HashMap<>(16);
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(((Long) mainCtx.get("model")));
        schemeContext.getDimensions().forEach(dim -> {
            entryDataMap.put(dim.getFieldmapped(), row.getString(IntegrateEntryModelFieldEnum.getTarField(dim.getNumber())));
        });
        entryDataMap.put("dseq", dseq);
        //主键关联
        entryDataMap.put("check_link", row.getLong(ENTRY_FIELD_MAINRECORD.getTarField()));
        entryDataMap.put("description", row.getString(ENTRY_FIELD_DESCRIPTION.getTarField()));
        entryDataMap.put("groupnum", row.getString(ENTRY_FIELD_NUMBER.getTarField()));
        entryDataMap.put("debit", row.getBigDecimal(ENTRY_FIELD_DEBIT.getTarField()));
        entryDataMap.put("credit", row.getBigDecimal(ENTRY_FIELD_CREDIT.getTarField()));
        return entryDataMap;
    }

    /**
     * Builds the context shared by header building and conversion. A JSON "queryMemberDTO" string,
     * when present, overrides the loose "model", "scene", "year" and "period" parameters. Numbers
     * are resolved to ids through MemberReader and stored beside the numbers, since later code
     * needs both. Any Throwable along the way is logged with its cause and replaced by a
     * KDBizException that carries only a generic message.
     */
    public static Map<String, Object> buildCtx(Map<String, Object> parameters) {
        try {
            String model;
            String scene;
            String year;
            String period;
            String queryMemberObj = (String) parameters.get("queryMemberDTO");
            QueryMemberDTO queryMemberDTO = StringUtils.isEmpty(queryMemberObj) ? null : JSONUtils.cast(queryMemberObj, QueryMemberDTO.class);
            if (queryMemberDTO == null) {
                model = (String) parameters.get("model");
                scene = (String) parameters.get("scene");
                year = (String) parameters.get("year");
                period = (String) parameters.get("period");
            } else {
                model = queryMemberDTO.getModelNum();
                scene = queryMemberDTO.getScenarioNum();
                year = queryMemberDTO.getYearNum();
                period = queryMemberDTO.getPeriodNum();
            }

            long mid = MemberReader.findModelIdByNum(model);
            long sid = MemberReader.findScenaMemberByNum(model, scene).getId();
            long yid = MemberReader.findFyMemberByNum(model, year).getId();
            long pid = MemberReader.findPeriodMemberByNum(model, period).getId();
            Map<String, Object> _ctx = new HashMap<>(6);
            _ctx.put("model", mid);
            _ctx.put("modelNum", model);
            _ctx.put("scenario", sid);
            _ctx.put("sceneNum", scene);
            _ctx.put("year", yid);
            _ctx.put("fyNum", year);
            _ctx.put("period", pid);
            _ctx.put("periodNum", period);
            // "process" is passed through as given and may be null; in that case buildAdjustHeader
            // falls back to the row's own process column.
            _ctx.put("process", parameters.get("process"));
            _ctx.put("isSysToMDD", true);
            _ctx.put("isGenNum", true);
            return _ctx;
        } catch (Throwable t) {
            // Reached only through the catch, and the throw after the block is what callers see
            // for any failure.
            log.error(ResManager.loadKDString("合并上下文解析异常，请检查日志。", "AdjustDynParserForAPI_2", "fi-bcm-business"), t);
        }
        throw new KDBizException(ResManager.loadKDString("合并上下文解析异常，请检查日志。", "AdjustDynParserForAPI_2", "fi-bcm-business"));
    }

    /**
     * Header fields come from the first row of a group. The name joins the row name with the year
     * and period numbers; for example, row name "A", year "Y1" and period "P1" give "A_Y1_P1". The
     * organization number is resolved to an id in the Entity dimension and used for both belongorg
     * and entity. The status is preset to audited and the creation type to automatic.
     */
    private static Map<String, Object> buildAdjustHeader(Map<String, Object> _ctx, Row row) {
        Map<String, Object> header = new HashMap<>(16);
        header.put("name", String.format("%s_%s_%s", row.getString(ENTRY_FIELD_NAME.getTarField()), _ctx.get("fyNum"), _ctx.get("periodNum")));
        header.put("belongorg", BcmThreadCache.findMemberByNum((String) _ctx.get("modelNum"), "Entity", row.getString(ENTRY_FIELD_BELONGORG.getTarField())).getId());
        header.put("entity", header.get("belongorg"));
        header.put("status", RptAdjustStatusEnum.AUDIT.status());
        // A process in the context wins over the row's process column. It must be set before
        // buildDefaultCombEntry runs, because that method reads it back from the header for the
        // Process common dimension.
        header.put("process", _ctx.get("process") == null ? row.getString(IntegrateEntryModelFieldEnum.getTarField("process")) : _ctx.get("process"));
        //生成方式
        header.put("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        // "extend" keeps the row's elimination id, which is one of the keys the rows are grouped
        // by.
        header.put("extend", row.getLong(IntegrateEntryModelFieldEnum.getTarField("felimid")));
        //来源
        header.put("extendfrom", ResManager.loadKDString("凭证对账生成", "AdjustDynParserForAPI_1", "fi-bcm-business"));
        // Stored as a string, matching the string default that createAdjustHeadByNumMap uses for
        // "sourcetype".
        header.put("sourcetype", Integer.toString(ElimRptAdjSourceTypeEnum.AUTO_INTEGRATE.getValue()));
        header.put("description", row.getString(IntegrateEntryModelFieldEnum.ENTRY_FIELD_HEAD_DESC.getTarField()));
        header.put("commembentry", buildDefaultCombEntry(_ctx, header));
        header.put("spreadmembentry", buildDefaultSpreadEntry(_ctx));
        return header;
    }

    //构建扩散维度
    private static List<Map<String, Object>> buildDefaultSpreadEntry(Map<String, Object> _ctx) {
        // Lists every model dimension except the five that are placed in the common entry, each
        // with its own dimension seq and no member. These seqs are only defaults:
        // createAdjustHeadByNumMap recomputes the spread order and renumbers it.
        List<Map<String, Object>> spreadEntries = new ArrayList<>();
        SchemeContext.getInstanceThreadCahce(((Long) _ctx.get("model"))).getDimensions().forEach(dim -> {
            if (!DimTypesEnum.SCENARIO.getNumber().equals(dim.getNumber())
                    && !DimTypesEnum.YEAR.getNumber().equals(dim.getNumber())
                    && !DimTypesEnum.PERIOD.getNumber().equals(dim.getNumber())
                    && !DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber())
                    && !DimTypesEnum.CURRENCY.getNumber().equals(dim.getNumber())
            ) {
                spreadEntries.add(MapInitHelper.ofMap("dimensionnum", dim.getNumber(), "seq", dim.getSeq()));
            }
        });
        return spreadEntries;
    }

    //默认公共维度
    private static List<Map<String, Object>> buildDefaultCombEntry(Map<String, Object> _ctx, Map<String, Object> header) {
        // Fixes five common dimensions with seq 0 to 4. Scenario, year and period come from the
        // context numbers, process comes from the header, and currency is always "EC".
        List<Map<String, Object>> commonEntries = new ArrayList<>(4);
        commonEntries.add(MapInitHelper.ofMap("dimensionnum", "Scenario", "membnum", _ctx.get("sceneNum"), "seq", 0));
        commonEntries.add(MapInitHelper.ofMap("dimensionnum", "Year", "membnum", _ctx.get("fyNum"), "seq", 1));
        commonEntries.add(MapInitHelper.ofMap("dimensionnum", "Period", "membnum", _ctx.get("periodNum"), "seq", 2));
        commonEntries.add(MapInitHelper.ofMap("dimensionnum", "Process", "membnum", header.get("process"), "seq", 3));
        commonEntries.add(MapInitHelper.ofMap("dimensionnum", "Currency", "membnum", "EC", "seq", 4));
        return commonEntries;
    }

    /**
     * Builds one request to the business data model service. alias defaults to "epm.epdm" when
     * empty, a null selectFields sets no field list, and groupBy and orderBy are passed as given,
     * even when null. The page size is Integer.MAX_VALUE, so the whole result comes back in one
     * page. A failed response becomes a KDBizException carrying its message; otherwise the data is
     * cast to BizResultDataSet, which the caller must close.
     */
    public static BizResultDataSet queryMainModelDataSet(String table, String link, String alias,
                                                         Set<String> selectFields, List<QFilter> filters,
                                                         String groupBy, String orderBy) {
        BizTableRequest bizTableRequest = new BizTableRequest(table, StringUtils.isEmpty(alias) ? "epm.epdm" : alias, link);
        bizTableRequest.setFilters(filters);
        if (selectFields != null) {
            bizTableRequest.buildSelectField(selectFields, true);
        }
        bizTableRequest.setGroup(groupBy);
        bizTableRequest.setOrderBy(orderBy);
        bizTableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        BizDataModelResponse bizDataModelResponse = BizModelQueryServiceHelper.queryStream(bizTableRequest);
        if (!bizDataModelResponse.isSuccess()) {
            throw new KDBizException(bizDataModelResponse.getMessage());
        } else {
            return ((BizResultDataSet) bizDataModelResponse.getData());
        }
    }

    /**
     * Behaves like the three-argument form, without a per-entry collector.
     */
    public static Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> convertNumMapForDynamic(
            Map<String, Object> ctx, List<Map<String, Object>> adjusts
    ) {
        return convertNumMapForDynamic(ctx, adjusts, null);
    }

    /**
     * ctx must hold non-null Long ids for "model", "scenario", "year" and "period", as buildCtx
     * provides; otherwise the conversion stops before any record is built. Headers are numbered
     * from 1 in input order, and that number, together with the entry's own 1-based number,
     * appears in every validation message. Any invalid header or entry throws, and no partial
     * result is returned. The result pairs the heads in input order with a map from each head id
     * to its bodies; if two heads share a client-supplied id, the map keeps only the later head's
     * bodies.
     */
    public static Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> convertNumMapForDynamic(
            Map<String, Object> ctx, List<Map<String, Object>> adjusts,
            BiConsumer<Pair<Map<String, Object>, DynamicObject>, Pair<Map<String, Object>, DynamicObject>> collector
    ) {
        if (ctx.get("model") == null || ctx.get("scenario") == null || ctx.get("year") == null || ctx.get("period") == null) {
            throw new KDBizException(ResManager.loadKDString("上下文缺少必要参数。", "AdjustModelParserForAPI_6", "fi-bcm-business"));
        }
        AdjustOperationContext _ctx = new AdjustOperationContext(
                (Long) ctx.getOrDefault("model", 0L),
                (Long) ctx.getOrDefault("scenario", 0L),
                (Long) ctx.getOrDefault("year", 0L),
                (Long) ctx.getOrDefault("period", 0L)
        );
        // When the key is present, its value must be a non-null Boolean. A value of true lets
        // createAdjustHeadByNumMap keep ids supplied by the client.
        if (ctx.containsKey("isFromEpmClient") && (Boolean) ctx.get("isFromEpmClient")) {
            _ctx.setFromEmpClient(true);
        }
        List<DynamicObject> headList = new ArrayList<>(adjusts.size());
        Map<Long, List<DynamicObject>> dataMaps = new HashMap<>(adjusts.size());
        for (int i = 0; i < adjusts.size(); i++) {
            //分录头表
            DynamicObject adjustDy = createAdjustHeadByNumMap(_ctx, adjusts.get(i), i + 1);
            List<Map<String, Object>> adjustDatas = (List<Map<String, Object>>) adjusts.get(i).get("adjustdatas");
            // A header without entries is rejected, so every id in the result map has at least one
            // body.
            if (adjustDatas == null || adjustDatas.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据adjustdatas填写错误。", "AdjustModelParserForAPI_9", "fi-bcm-business"), i + 1));
            }
            List<DynamicObject> bodys = new ArrayList<>(adjustDatas.size());
            for (int i1 = 0; i1 < adjustDatas.size(); i1++) {
                Map<String, Object> rowMetaData = adjustDatas.get(i1);
                //分录明细表
                DynamicObject bodydy = createAdjustBodyByNumMap(_ctx, adjustDy, rowMetaData, i + 1, i1 + 1);
                // The collector sees each header map with its finished head and each entry map
                // with its body, in the order the bodies are built.
                if (collector != null) {
                    collector.accept(Pair.onePair(adjusts.get(i), adjustDy), Pair.onePair(rowMetaData, bodydy));
                }
                bodys.add(bodydy);
            }
            headList.add(adjustDy);
            dataMaps.put(adjustDy.getLong("id"), bodys);
        }
        return Pair.onePair(headList, dataMaps);
    }

    /**
     * Builds one head from a header map, with row as the 1-based header number used in messages.
     * Optional keys fall back to defaults: status SAVE, journal type NORMAL, balance type BALANCE,
     * link type COMMONADJUST, source type AUTO and a fixed description. Creator and modifier both
     * take "creator" or the current user, and both timestamps are the same now. Process, entity,
     * catalog, permission, currency and common-dimension members must resolve; otherwise a
     * KDBizException names the header number and the bad value.
     */
    private static DynamicObject createAdjustHeadByNumMap(AdjustOperationContext _ctx, Map<String, Object> headMap, int row) {
        Date now = TimeServiceHelper.now();
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        //从客户端传入的参数，优先使用客户端传入的单据id
        if (_ctx.isFromEmpClient()) {
            // A client id is used only when it is present and non-zero, and it must be a Long for
            // the cast. Otherwise a new global id is generated, which is also what always happens
            // for callers that are not from the client.
            if (headMap.containsKey("id") && (long) headMap.get("id") != 0) {
                elimInfo.set("id", headMap.get("id"));
            } else {
                elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
            }
        } else {
            elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        }
        elimInfo.set("name", headMap.getOrDefault("name", ""));
        elimInfo.set("number", headMap.getOrDefault("number", ""));
        elimInfo.set("model", _ctx.getModelId());
        elimInfo.set("scenario", _ctx.getScenarioId());
        elimInfo.set("year", _ctx.getFyId());
        elimInfo.set("period", _ctx.getPeriodId());
        elimInfo.set("modifier", headMap.getOrDefault("creator", userId));
        elimInfo.set("modifytime", now);
        elimInfo.set("creator", headMap.getOrDefault("creator", userId));
        elimInfo.set("createtime", now);
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        String processNum = (String) headMap.getOrDefault("process", "");

        // The process is checked by number but stored as the number itself.
        // createAdjustBodyByNumMap resolves it to a member id for each body, and the business type
        // is derived from it.
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(_ctx.getSctx().getModelNumber(), processNum);
        if (processNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据过程编码%2$s填写错误。", "AdjustModelParserForAPI_0", "fi-bcm-business"), row, processNum));
        }
        elimInfo.set("process", processNum);
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(processNum));
        elimInfo.set("status", headMap.getOrDefault("status", RptAdjustStatusEnum.SAVE.status()));
        elimInfo.set("journaltype", headMap.getOrDefault("journaltype", JournalTypeEnum.NORMAL.getKey()));
        elimInfo.set("balancetype", headMap.getOrDefault("balancetype", BalanceTypeEnum.BALANCE.index));
        elimInfo.set("linkcreatetype", headMap.getOrDefault("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus()));
        String desc = (String) headMap.getOrDefault("description",
                ResManager.loadKDString("API接口生成", "AdjustModelParserForAPI_1", "fi-bcm-business"));
        elimInfo.set("description", desc);
        //校验有效的抵销组织
        IDNumberTreeNode entityNode =
                MemberReader.findEntityMemberById(_ctx.getModelId(), (Long) headMap.getOrDefault("entity", 0L));
        // "entity" must be a Long member id, not a number; a missing key looks up id 0.
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据组织id %2$s 填写错误。", "AdjustModelParserForAPI_2", "fi-bcm-business"), row, headMap.get("entity")));
        }
        // Both entity and belongorg take the resolved id, and bodies read the head's "entity" as
        // their merge organization.
        elimInfo.set("entity", entityNode.getId());
        elimInfo.set("belongorg", entityNode.getId());

        //抵销来源，如果外部有传入，则优先使用外部传入的数据
        if (headMap.containsKey("extend")) {
            elimInfo.set("extend", headMap.get("extend"));
        }
        // Copied only when the key exists; otherwise the record keeps its own default.
        if (headMap.containsKey("extendfrom")) {
            elimInfo.set("extendfrom", headMap.get("extendfrom"));
        }
        // An empty or absent catalog number leaves templatecatalog unset. A given number must be
        // found, since a result of 0 from getAdjustCatalogId means not found.
        String adjustCatalogNum = (String) headMap.getOrDefault("adjustcatalognum", "");
        if (StringUtils.isNotEmpty(adjustCatalogNum)) {
            Long adjustCatalogId = getAdjustCatalogId(_ctx.getModelId(), adjustCatalogNum);
            if (adjustCatalogId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据分录分类编码 %2$s 填写错误。", "AdjustModelParserForAPI_3", "fi-bcm-business"), row, headMap.get("adjustcatalognum")));
            }
            elimInfo.set("templatecatalog", adjustCatalogId);
        }
        //币种
        elimInfo.set("multiplecurrency", headMap.getOrDefault("multiplecurrency", "0"));
        // The stored flag defaults to "0", but this check reads the map itself, so only an
        // explicit "1" requires and resolves the pre-conversion currency number.
        if ("1".equals(headMap.get("multiplecurrency"))) {
            String cvtBeforeCurNum = ((String) headMap.getOrDefault("cvtbeforecurrencynum", ""));
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberByNum(_ctx.getSctx().getModelNumber(), cvtBeforeCurNum);
            if (curNode == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据分输入币编码“%2$s”填写错误。", "AdjustModelParserForAPI_4", "fi-bcm-business"), row, headMap.get("cvtbeforecurrencynum")));
            }
            elimInfo.set("cvtbeforecurrency", curNode.getId());
        }
        elimInfo.set("sourcetype", headMap.getOrDefault("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue() + ""));
        // Follows the same rule as the catalog: the permission class is optional, but a given
        // number must resolve to a non-zero id.
        String permNum = (String) headMap.getOrDefault("permissionnum", "");
        if (StringUtils.isNotEmpty(permNum)) {
            Long permId = getAdjustPermId(_ctx.getModelId(), permNum);
            if (permId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据权限类编码 %2$s 填写错误。", "AdjustModelParserForAPI_5", "fi-bcm-business"), row, headMap.get("permissionnum")));
            }
            elimInfo.set("permission", permId);
        }
        elimInfo.set("entrysource", "0");
        elimInfo.set("linkagelinksource", 0);
        //公共维度和扩散维度
        Set<String> comDimNums = new HashSet<>(16);
        List<Map<String, Object>> commembparam = (List<Map<String, Object>>) headMap.get("commembentry");
        // commembentry is mandatory, and buildAdjustHeader always supplies the five default
        // entries.
        if (commembparam == null || commembparam.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据通用维commembentry填写错误。", "AdjustModelParserForAPI_7", "fi-bcm-business"), row));
        }
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        DynamicObjectType type = commembentry.getDynamicObjectType();
        for (Map<String, Object> commembmap : commembparam) {
            // Each dimension number and member number must exist in the model. seq defaults to 0
            // and must be an Integer. The dimension numbers are remembered so they can be left out
            // of the spread list.
            Dimension dimension = _ctx.getSctx().getDimensionByNumber((String) commembmap.getOrDefault("dimensionnum", ""));
            if (dimension == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据通用维维度编码%2$s填写错误。", "AdjustModelParserForAPI_8", "fi-bcm-business"), row, commembmap.getOrDefault("dimensionnum", "")));
            }
            IDNumberTreeNode membNode = MemberReader.findMemberByNumber(_ctx.getSctx().getModelNumber(), dimension.getNumber(), (String) commembmap.getOrDefault("membnum", ""));
            if (membNode == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数据通用维%2$s成员编码%3$s填写错误。", "AdjustModelParserForAPI_12", "fi-bcm-business"), row, dimension.getNumber(), commembmap.getOrDefault("membnum", "")));
            }
            commembentry.add(getCommonDimDynamicObject(type, dimension.getId(), membNode.getId(), (int) commembmap.getOrDefault("seq", 0)));
            comDimNums.add(dimension.getNumber());
        }


        // Every dimension that is not used as a common dimension becomes a spread dimension, with
        // the dimension's own seq as its starting order key.
        Map<String, Integer> spreadMembOrder = _ctx.getSctx().getDimensions()
                .stream().filter(e -> !comDimNums.contains(e.getNumber()))
                .collect(Collectors.toMap(e -> e.getNumber(), e -> e.getSeq()));
        List<Map<String, Object>> spreadmembparam = (List<Map<String, Object>>) headMap.get("spreadmembentry");
        if (spreadmembparam != null && !spreadmembparam.isEmpty()) {
            spreadmembparam.forEach(map -> {
                Dimension dim = _ctx.getSctx().getDimensionByNumber((String) map.getOrDefault("dimensionnum", ""));
                // Input seqs only reorder dimensions already in the spread list. Unknown
                // dimensions, common dimensions and entries without "seq" are ignored, so no
                // dimension can be added or dropped this way.
                if (dim != null && spreadMembOrder.containsKey(dim.getNumber()) && map.containsKey("seq")) {
                    spreadMembOrder.put(dim.getNumber(), (int) map.getOrDefault("seq", 0));
                }
            });
        }

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        AtomicInteger i = new AtomicInteger();
        // Sorted by order key and renumbered from 0, so the stored seqs are consecutive whatever
        // values were given. For example, X with seq 7 overridden to 1 and Y keeping 3 are stored
        // as X 0 and Y 1. Dimensions with equal keys come out in no defined order, because they
        // come from a HashMap. Spread entries carry no member.
        spreadMembOrder.entrySet().stream().sorted(Comparator.comparingInt(Map.Entry::getValue))
                .forEach(e ->
                        spreadmembentry.add(getSpreadDimDynamicObject(typespread, _ctx.getSctx().getDimensionByNumber(e.getKey()).getId(),
                                null, i.getAndIncrement()))
                );
        return elimInfo;
    }

    /**
     * Fills one common-dimension row of the head, storing seq exactly as given.
     */
    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Fills one spread-dimension row; createAdjustHeadByNumMap always passes a null member.
     */
    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Loads every permission class of the model once into a number-to-id map kept in ThreadCache
     * under a key that includes the model id, so later lookups within the same thread cache reuse
     * it. An unknown number gives 0L, which callers treat as not found. Collectors.toMap throws if
     * two rows share a number.
     */
    private static Long getAdjustPermId(Long mId, String permNum) {
        Map<String, Long> permMap = (Map<String, Long>) ThreadCache.get("getAdjustPermId" + mId, () -> {
            return QueryServiceHelper.query("bcm_permissionclass", "id,number",
                    new QFilter[]{new QFilter("model.id", "=", mId)}).stream()
                    .collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        });
        return permMap.getOrDefault(permNum, 0L);
    }

    /**
     * Uses the same caching as getAdjustPermId, for the model's template catalogs that are either
     * adjustment catalogs or have parent id 0. QFilter.or joins those two conditions, and the
     * array ANDs the result with the model condition. Unknown numbers give 0L.
     */
    private static Long getAdjustCatalogId(Long mId, String number) {
        Map<String, Long> adjustCatalogMap = (Map<String, Long>) ThreadCache.get("getAdjustCatalogId" + mId, () -> {
            return QueryServiceHelper.query("bcm_templatecatalog",
                    "id,number",
                    new QFilter[]{new QFilter("model", "=", mId),
                            new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0)})
                    .stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id")));
        });
        return adjustCatalogMap.getOrDefault(number, 0L);
    }

    //明细维度单成员字段
    private static final List<String> dimFields = Arrays.asList("audittrail", "mycompany", "internalcompany", "account",
            "changetype", "currency", "multigaap", "datasort", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");


    /**
     * Builds one body under head, with i and i1 as the 1-based header and entry numbers used in
     * messages. Exactly one of debit and credit must be non-zero: debit 100 with credit 0 passes,
     * while 0 and 0, or 100 and 50, are rejected. Missing amounts count as zero.
     */
    private static DynamicObject createAdjustBodyByNumMap(AdjustOperationContext _ctx, DynamicObject head, Map<String, Object> entryDataMap, int i, int i1) {
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        BigDecimal debit = InvestUtils.convertToBigDecimal(entryDataMap.getOrDefault("debit", BigDecimal.ZERO));
        BigDecimal credit = InvestUtils.convertToBigDecimal(entryDataMap.getOrDefault("credit", BigDecimal.ZERO));
        if ((debit.compareTo(BigDecimal.ZERO) == 0 && credit.compareTo(BigDecimal.ZERO) == 0)
                || (debit.compareTo(BigDecimal.ZERO) != 0 && credit.compareTo(BigDecimal.ZERO) != 0)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数第%2$s条明细数据借贷方金额填写错误。", "AdjustModelParserForAPI_10", "fi-bcm-business"), i, i1));
        }
        dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
        dynaObj.set("adjust", head);
        // The head's entity is the merge organization. The entry's "entity" number must name an
        // organization that queryEffectiveOrg finds effective for this model, scenario, year,
        // period and merge organization; otherwise it returns 0 and the entry is rejected.
        dynaObj.set("merge", head.get("entity"));
        Long entityId = InvestServiceHelper.queryEffectiveOrg(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), head.getLong("entity"), (String) entryDataMap.getOrDefault("entity", ""));
        if (entityId == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s条分录数第%2$s条明细数据未找到有效并参与合并组织%3$s。", "AdjustModelParserForAPI_11", "fi-bcm-business"), i, i1, entryDataMap.get("entity")));
        }
        dynaObj.set("entity", entityId);
        dynaObj.set("model", _ctx.getModelId());
        dynaObj.set("scenario", _ctx.getScenarioId());
        dynaObj.set("year", _ctx.getFyId());
        dynaObj.set("period", _ctx.getPeriodId());
        dynaObj.set("process", getMemberIdByNum(_ctx, "process", head.getString("process")));
        // For a process that OrgRelaProcessMembPool treats as related, the currency is derived
        // from the merge and detail organizations and written into entryDataMap itself, which
        // changes the caller's map. This step must come before the dimension loop, because that
        // loop reads "currency" from the map.
        if (OrgRelaProcessMembPool.isRelaProcess(head.getString("process"))) {
            IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(_ctx.getModelNum(), "Entity", dynaObj.getLong("merge"));
            IDNumberTreeNode detailOrgNode = BcmThreadCache.findNodeById(_ctx.getModelNum(), "Entity", entityId);
            //关联过程按上下级组织确定币种
            entryDataMap.put("currency", InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode,
                    head.getString("process"), "DC"));
        }
        // Each listed field is resolved from member number to id. A missing number, a field with
        // no mapped dimension or an unknown member stores 0L instead of failing.
        dimFields.forEach(f -> {
            dynaObj.set(f, getMemberIdByNum(_ctx, f, (String) entryDataMap.get(f)));
        });
        dynaObj.set("description", entryDataMap.get("description"));
        // entrysource defaults to "10" here, while the head always stores "0".
        dynaObj.set("entrysource", entryDataMap.getOrDefault("entrysource", "10"));
        dynaObj.set("groupnum", entryDataMap.get("groupnum"));
        dynaObj.set("debit", debit);

        dynaObj.set("credit", credit);
        // summoney is derived by AdjustOperationUtils from the already validated debit and credit.
        dynaObj.set("summoney", AdjustOperationUtils.handleSummoney(debit, credit));
        dynaObj.set("isdefaultcurrency", "1");
        dynaObj.set("dseq", entryDataMap.getOrDefault("dseq", 0));
        // showseq falls back to dseq, and both fall back to 0.
        dynaObj.set("showseq", entryDataMap.getOrDefault("showseq", entryDataMap.getOrDefault("dseq", 0)));
        // Runs after every other field of the body has been set.
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx.getModelNum(), head.getString("process"), dynaObj);
        return dynaObj;
    }

    /**
     * Finds the dimension whose mapped field equals the lowercased key, then looks up the member
     * with that number in it. Returns 0L when the key or number is empty, no dimension maps to the
     * key, or the member is not found, so 0L stands for "no member" in every body field.
     */
    private static Long getMemberIdByNum(AdjustOperationContext _ctx, String fieldKey, String membNum) {
        if (StringUtils.isNotEmpty(fieldKey) && StringUtils.isNotEmpty(membNum)) {
            Dimension dimension = _ctx.getSctx().getDimensionByField(fieldKey.toLowerCase(Locale.ENGLISH));
            if (dimension != null) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getModelNum(), dimension.getNumber(), membNum);
                if (member != IDNumberTreeNode.NotFoundTreeNode) {
                    return member.getId();
                }
            }
        }
        return 0L;
    }
}
