/*
 * Turns fact rows into company-pair check records and settles them. Rows are filtered, valued in
 * transaction, entity and original currency, grouped by currency, company pair and check template,
 * and expanded into records per template. Each record's difference is then balanced, difference
 * entries get member IDs, entries are sorted and numbered, and zero entries and empty records are
 * dropped. The context supplies templates, field mapping, dimensions, the common-parent map and
 * check parameters. Subclasses pick the templates through getElimType, and grouping fails unless
 * they override it.
 */
package kd.fi.bcm.business.check.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.diff.DiffHandler;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Every step reads the shared check context kept in ctx; a subclass only has to supply getElimType
 * to select its templates.
 */
public abstract class AbstractCheckExecutor implements ICheckExecutor {

    protected ICheckContext ctx;

    public AbstractCheckExecutor(ICheckContext ctx) {
        super();
        this.ctx = ctx;
    }

    /**
     * Rechecks existing records: diffPair, when given, replaces each record's own diff mode and
     * method for balancing, and the same list is trimmed in place and returned.
     */
    @Override
    public List<CheckRecord> check(List<CheckRecord> recs, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        doDiff(recs, diffPair);
        doRemoveZero(recs);
        return recs;
    }

    /**
     * The result set must be an MDResultSet. When doGroup finds no templates or no usable rows it
     * returns null, which doDiff and doRemoveZero pass through, so callers can get null back. A
     * null pair means each record balances with its own stored mode and method.
     */
    @Override
    public List<CheckRecord> check(IMDResultSet rs) {
        List<CheckRecord> recs = doGroup((MDResultSet) rs);
        doDiff(recs, null);
        doRemoveZero(recs);
        return recs;
    }

    /**
     * Runs four passes whose order matters: balancing may add difference entries, which then need
     * member IDs, and sorting must finish before sequence numbers are assigned so that seq follows
     * sorted order.
     */
    protected void doDiff(List<CheckRecord> recs, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        if (recs == null || recs.size() == 0) {
            return;
        }
        recs.stream().forEach(e -> {
            int diffMode = e.getDiffMode();
            int diffMethod = e.getDiffMethod();
            if (diffPair != null) {
                diffMode = diffPair.p1.getValue();
                diffMethod = diffPair.p2.getValue();
            }
            DiffHandler.balance(e, diffMode, diffMethod);
        });
        recs.forEach(r -> {
            r.getEntries().forEach(e -> {
                // 差额分录按编码补齐成员ID
                if (e.isDi()) {
                    e.setEntryorg(CheckUtil.getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, e.getEntryorgnumber()));
                    if (ctx.isSpptMyCompany()) {
                        e.setEntrymycompany(
                                CheckUtil.getMembIdFromCache(ctx, PresetConstant.MYCOMPANY_DIM, e.getEntrymycompanynumber()));
                    }
                    // The internal company ID is filled only when it is missing (null or 0) and a
                    // number exists, so an ID already set on the entry is kept.
                    if ((e.getEntrycompany() == null || e.getEntrycompany().longValue() == 0L) && e.getEntrycompanynumber() != null) {
                        e.setEntrycompany(
                                CheckUtil.getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM,e.getEntrycompanynumber()));
                    }
                }
            });
        });
        // Each record's entry list is sorted on its own, so records can be sorted in parallel.
        recs.parallelStream().forEach(r -> r.getEntries().sort(CheckRecord.Entry::compareTo));
        recs.forEach(r -> {
            // Numbering restarts at 0 for each record; three sorted entries get 0, 1 and 2.
            int i = 0;
            for (CheckRecord.Entry e : r.getEntries()) {
                e.setSeq(i++);
            }
        });
    }

    /**
     * Removes entries whose value equals zero by compareTo, so 0 and 0.00 both go, then drops any
     * record left without entries, including one that had none. Removals are collected first and
     * applied after the loops so no list is changed while it is being iterated.
     */
    protected void doRemoveZero(List<CheckRecord> recs) {
        if (recs == null || recs.size() == 0) {
            return;
        }
        List<CheckRecord> needRemoveRec = new ArrayList<>(10);
        for (CheckRecord rec : recs) {
            List<CheckRecord.Entry> entries = rec.getEntries();
            if (entries.size() > 0) {
                List<CheckRecord.Entry> needRemoveEntry = new ArrayList<>(10);
                for (CheckRecord.Entry entry : entries) {
                    if (entry.getValue().compareTo(BigDecimal.ZERO) == 0) {
                        needRemoveEntry.add(entry);
                    }
                }
                if (needRemoveEntry.size() > 0) {
                    entries.removeAll(needRemoveEntry);
                }
            }
            if (entries.size() == 0) {
                needRemoveRec.add(rec);
            }
        }
        recs.removeAll(needRemoveRec);
    }

    protected List<CheckRecord> doGroup(MDResultSet rs) {
        // Returns null, not an empty list, when the context has no templates for this executor's
        // elimination type.
        List<CheckTmpl> tmpls = getTmplList(ctx);
        if (tmpls == null || tmpls.isEmpty()) {
            return null;
        }
        List<ReportData> datas = new ArrayList<>(rs.getFetchSize());
        // 重置指针到结果集开头
        rs.beforeFirst();
        // 处理记录本位币ec和原币oc
        Map<String, Row> ecDataMap = new HashMap<>(), ocDataMap = new HashMap<>();
        // A row that passes checkRow can land in several places: when tc and ec are the same
        // currency it is both report data and its own EC value. A later EC or OC row with the same
        // key overwrites an earlier one.
        while (rs.next()) {
            Row row = rs.getRow();
            if (checkRow(row)) {
                String tc = CheckUtil.getTc(ctx, row);
                String ec = CheckUtil.getEc(ctx, row);
                String currency = row.getString(PresetConstant.CURRENCY_DIM);
                if (currency.equals(tc)) {
                    datas.add(buildReportData(row, ctx.getFieldMapped()));
                }
                if (currency.equals(ec)) {
                    ecDataMap.put(genDataKey(ctx, row), row);
                }
                if (currency.equals("OC")) {
                    ocDataMap.put(genDataKey(ctx, row), row);
                }
            }
        }
        // 当校验包含调整数据时,放入调整的金额，覆盖原值
        boolean isChangeProcess = false;
        // Adjustment data replaces EC values only when the context includes adjustments, the model
        // parameter isSupportCheckADJRule is on, and a rptdata result set was supplied; its rows
        // overwrite ecDataMap entries with equal keys.
        if (ctx.isIncludeADJ()
                && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")
                && ctx.getProperty("rptdata") != null) {
            isChangeProcess = true;
            MDResultSet rptdata = (MDResultSet) ctx.getProperty("rptdata");
            rptdata.beforeFirst();
            while (rptdata.next()) {
                Row rptRow = rptdata.getRow();
                ecDataMap.put(genDataKey(ctx, rptRow), rptRow);
            }
        }
        for (ReportData data : datas) {
            String tc = CheckUtil.getTc(ctx, data.getRow());
            String ec = CheckUtil.getEc(ctx, data.getRow());
            data.setEc(ec);
            data.setTc(tc);
            String entity = data.getRow().getString(PresetConstant.ENTITY_DIM);
            // The EC and OC lookups reuse the TC row's key with only the currency segment swapped;
            // the replacement matches that segment together with its surrounding '&' separators.
            String tcKey = genDataKey(ctx, data.getRow());
            // 保证ecKey和tcKey只有币种差别,其他维度成员和顺序都相同
            String ecKey = tcKey.replace("&" + PresetConstant.CURRENCY_DIM + tc + "&", "&" + PresetConstant.CURRENCY_DIM + ec + "&");
            // With adjustment data the key is rewritten to match adjustment rows: process ARPT
            // becomes Rpt, and an entity containing an underscore keeps the part after the first
            // underscore, so entity A_B is looked up as B.
            if (isChangeProcess) {
                String realEntity = entity;
                // ARPT替换为Rpt
                ecKey = ecKey.replace("&" + PresetConstant.PROCESS_DIM + "ARPT" + "&", "&" + PresetConstant.PROCESS_DIM + "Rpt"
                        + "&");
                if (entity.contains("_")) {
                    realEntity = entity.split("_")[1];
                }
                ecKey = ecKey.replace(PresetConstant.ENTITY_DIM + entity + "&",PresetConstant.ENTITY_DIM + realEntity + "&");
            }
            // A missing EC row gives zero instead of null, and the same holds for OC below.
            Row ecRow = ecDataMap.get(ecKey);
            if (ecRow != null) {
                data.setEcValue(ecRow.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            } else {
                data.setEcValue(BigDecimal.ZERO);
            }
            // 对应数据的原币数据不存在时，默认为0
            String ocKey = genDataKey(ctx, data.getRow()).replace("&" + PresetConstant.CURRENCY_DIM + tc + "&", "&" + PresetConstant.CURRENCY_DIM + "OC" + "&");
            Row ocRow = ocDataMap.get(ocKey);
            if (ocRow != null) {
                data.setOcValue(ocRow.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            } else {
                data.setOcValue(BigDecimal.ZERO);
            }
        }
        // No rows in the transaction currency means no records, and null is returned.
        if (datas.size() == 0) {
            return null;
        }
        /*
         * rows[Currency: Map[EntityKey: Map[CheckTmpl: List<ReportData>]]]
         */
        Map<String, Map<EntityKey, Map<CheckTmpl, List<ReportData>>>> rows = datas.parallelStream()
                .collect(Collectors.groupingBy(ReportData::getCurrency, ConcurrentHashMap::new,
                        Collectors.groupingBy(ReportData::genEntityKey, ConcurrentHashMap::new, Collectors
                                .groupingBy(e -> e.genCheckTmplKey(tmpls), ConcurrentHashMap::new, Collectors.toList()))));
        // Groups by currency, then company pair, then the template key from genCheckTmplKey, into
        // concurrent maps, and expands those groups into records.
        return doConvert(rows);
    }

    /**
     * be used by {@link #getTmplList(ICheckContext ctx)}
     *
     * @return
     */
    protected ElimTypeEnum getElimType() {
        throw new KDBizException(ResManager.loadKDString("子类必须重写getElimType方法", "AbstractCheckExecutor_1",
                "fi-bcm-business", new Object[0]));
    }

    /**
     * Templates are keyed by the elimination type's number; a missing key gives null, which
     * doGroup treats as having no templates.
     */
    private List<CheckTmpl> getTmplList(ICheckContext ctx) {
        return ctx.getCheckTmplMap().get(getElimType().getNumber());
    }

    private ReportData buildReportData(Row row, Map<String, String> fieldMapped) {
        ReportData data = new ReportData(row, fieldMapped);
        // The money amount is rounded to the scale configured for the model ID, scenario, currency
        // and account before it becomes the data's value.
        BigDecimal scaleValue = dealScale(ctx.getModel(), data.getScenario(), data.getCurrency(), data.getAccount(),
                row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
        data.setValue(scaleValue);
        return data;
    }

    protected BigDecimal dealScale(Pair<Long, String> model, String scenario, String currency, String account,
            BigDecimal value) {
        // Null stays null so a missing amount differs from zero; doConvert later skips data whose
        // value is null.
        if (value == null) {
            return null;
        }
        Integer scale = CurrencyScaleHandler.getNewCurrencyScale(model.p1, scenario, currency, account);
        return CurrencyScaleHandler.handleByScaleEnum(value, scale);
    }

    private boolean checkRow(Row row) {
        // The pair key uses converted names for the entity and my company, while the internal
        // company is used as stored.
        String entity = CheckUtil.convertToRealEntity(row.getString(PresetConstant.ENTITY_DIM));
        String iccompany = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
        String mycompany = CheckUtil
                .convertToRealEntity(ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : entity);
        // Rows whose money is zero, or cannot be read as when it is null, are rejected before any
        // company filter runs.
        try {
            BigDecimal value = row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (BigDecimal.ZERO.compareTo(value) == 0) {
                return false;
            }
        } catch (Throwable t) {
            // 值为null
            return false;
        }
        boolean isPass = true;
        // With my company dimension support, a pair whose common parent is the row's own entity is
        // left out.
        if (ctx.isSpptMyCompany()) {
            // 共同上级即为当前实体时不参与校验
            Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mycompany, iccompany));
            if (parent != null) {
                if (Objects.equals(parent.p2, entity)) {
                    isPass = false;
                }
            }
        }
        boolean isPassUpdateParam = true;
        // When an update parameter exists, only pairs listed in its entity keys pass.
        if (ctx.getCheckParam().getCheckUpdateParam() != null) {
            isPassUpdateParam = ctx.getCheckParam().getCheckUpdateParam().getEntityKeys()
                    .contains(EntityKey.genKey(mycompany, iccompany));
        }
        // At company level, either side of the pair must equal the operating company's number.
        if (ctx.isCompany()) {
            // 如果是公司级，仅生成包含操作公司的校验记录
            return isPass && (mycompany.equals(ctx.getCheckParam().getEntity().p2)
                                  || iccompany.equals(ctx.getCheckParam().getEntity().p2)) && isPassUpdateParam;
        }
        return isPass && isPassUpdateParam;
    }

    /**
     * 根据指定公司类型过滤生成对应的校验记录
     *
     * @param rows
     * @return
     */
    private List<CheckRecord> doConvert(Map<String, Map<EntityKey, Map<CheckTmpl, List<ReportData>>>> rows) {
        // The common-parent map is required; without it the check stops with an error.
        Map<EntityKey, Pair<Long, String>> parentMap = ctx.getParentMap();
        if (parentMap == null) {
            throw new KDBizException(ResManager.loadKDString("未初始化两两公司的共同上级", "AbstractCheckExecutor_2",
                    "fi-bcm-business", new Object[0]));
        }
        List<CheckRecord> recList = new ArrayList<>(rows.size());
        rows.forEach((currency, entityMap) -> {
            entityMap.forEach((entityKey, tmplMap) -> {
                // Skips pairs whose common parent is 'Entity' and pairs in which a company would
                // be checked against itself.
                if ("Entity".equals(parentMap.get(entityKey).p2)
                        || entityKey.getMycompany().equals(entityKey.getCompany())) {
                    return;
                }
                tmplMap.forEach((tmpl, dataList) -> {
                    // Template keys with no number or with ID 0 produce no records.
                    if (tmpl.getNumber() == null || tmpl.getId() == 0L) {
                        return;
                    }

                    List<Pair<ReportData, CheckTmpl.Entry>> dataPairs = new ArrayList<>(16);
                    dataList.forEach(data -> {
                        // Each data row is paired with the first template entry it matches; rows
                        // matching none, or with a null value, are dropped.
                        Optional<CheckTmpl.Entry> opt = tmpl.getEntries().stream().filter(
                                te -> CheckRecordHelper.matchReportDataAndCheckTmplEntry(data, te)).findFirst();
                        if (opt.isPresent() && data.getValue() != null) {
                            // 过滤值为空的数据
                            dataPairs.add(Pair.onePair(data, opt.get()));
                        }
                    });
                    // Entry entrymyop '0' asks for one combined record, while '1' or '2' asks for
                    // separate records for my company and for the counterparty; one group can need
                    // both kinds.
                    if (dataPairs.size() > 0) {
                        // 判断是否包含我司、交易对手字段的科目数据
                        boolean isContainsMyop = dataPairs.stream()
                                .anyMatch(p -> "0".equals(p.p2.getEntrymyop()));
                        boolean isContainsMyOrOp = dataPairs.stream()
                                .anyMatch(p -> "1".equals(p.p2.getEntrymyop())
                                        || "2".equals(p.p2.getEntrymyop()));
                        // The boolean argument true builds the debit-credit offset form;
                        // newCheckRecord may return null, and a null result is not added.
                        if (isContainsMyop) {
                            // 生成借贷相抵的记录
                            CheckRecord rec1Myop = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, true, "0");
                            if (rec1Myop != null) {
                                recList.add(rec1Myop);
                            }
                        }
                        // 校验数据包含我司或交易对手字段
                        if (isContainsMyOrOp) {
                            // 生成借贷相抵的记录(我司)
                            CheckRecord rec1My = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, true, "1");
                            if (rec1My != null) {
                                recList.add(rec1My);
                            }
                            // 生成借贷相抵的记录(交易对手)
                            CheckRecord rec1Op = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, true, "2");
                            if (rec1Op != null) {
                                recList.add(rec1Op);
                            }
                        }
                        // Templates that are not groupDC also get the debit-positive,
                        // credit-negative form, so one group yields at most six records: three
                        // offset and three not.
                        if (!tmpl.isGroupDC()) {
                            if (isContainsMyop) {
                                // 生成借方为正贷方为负的记录 (NOT借贷相抵)
                                CheckRecord rec2Myop = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, false, "0");
                                if (rec2Myop != null) {
                                    recList.add(rec2Myop);
                                }
                            }
                            // 校验数据包含我司或交易对手字段
                            if (isContainsMyOrOp) {
                                // 生成借方为正贷方为负的记录 (NOT借贷相抵)
                                CheckRecord rec2My = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, false, "1");
                                if (rec2My != null) {
                                    recList.add(rec2My);
                                }
                                // 生成借方为正贷方为负的记录 (NOT借贷相抵)
                                CheckRecord rec2Op = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, false, "2");
                                if (rec2Op != null) {
                                    recList.add(rec2Op);
                                }
                            }
                        }
                    }
                });
            });
        });
        return recList;
    }

    /**
     * Builds the lookup key from every context dimension in order, as name plus value plus '&',
     * then drops the final '&'; dimensions d1 and d2 with values a and b give d1a&d2b. Preset
     * dimensions are written and read under their mapped field names.
     */
    private String genDataKey(ICheckContext ctx, Row row) {
        StringBuilder sb = new StringBuilder();
        for (String dim : ctx.getAllDims()) {
            // 预置维度使用映射后的实际字段
            if (CheckConstant.PRESET_DIMFIELDS.contains(dim)) {
                dim = ctx.getFieldMapped().get(dim);
            }
            sb.append(dim);
            sb.append(row.getString(dim));
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
