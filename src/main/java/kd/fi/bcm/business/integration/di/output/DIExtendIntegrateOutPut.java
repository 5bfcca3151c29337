/*
 * Writes integration result rows into extended-model data, in the "bcm_extenddata" entity or, for
 * transaction-type groups, "bcm_extenddata_bus". beforeOutput loads per-run state once: the
 * extended model, merge mode, model number, numeric columns and the default target members.
 * doOutput then takes one of two paths. With no rows, it clears old data for the fixed dimensions
 * parsed from a no-data key. Otherwise, inside a new transaction, it groups rows by six fixed
 * dimensions and, per group, deletes old data through removeOldData and saves through saveEDInfo.
 * Ids of unsaved rows gather in idNews and are marked failed in the convert table, and rows
 * rejected by the save also land in errorValues. Data trace rows are cleared and written only when
 * isOpenTrace is set.
 */
package kd.fi.bcm.business.integration.di.output;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromExService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 拓展模型数据的集成输出
 */
public class DIExtendIntegrateOutPut extends AbstractDIOutput {

    /**
     * Target entity for deletes and lock queries; beforeOutput switches it to the transaction
     * entity when the model's group type is TRANSACTION.
     */
    private String extendDataEntity = "bcm_extenddata";

    private ExtendsModel extendsModel;

    /**
     * The order matters: groupDataWithFixDim builds group keys in this order, and saveData reads
     * values by index (0 Entity, 1 Scenario, 2 Year, 3 Period, 4 Currency, 5 Process).
     */
    private List<String> fixDims;

    /**
     * 是否合并导入
     */
    private boolean isMerge = false;
    /**
     * Rows rejected by the extended-data save, gathered by collectErrorValues; when non-empty,
     * doOutput throws after the save without marking rollback.
     */
    private List<Object[]> errorValues;
    /**
     * Values of "idnew" for source rows that were not saved, either skipped by auto-conversion or
     * matched to an error row; saveData joins them straight into an SQL IN list.
     */
    private List<String> idNews;
    private String modelNumber;

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExtendIntegrateOutPut.class);
    /**
     * Column numbers whose missing values are traced as "0" instead of an empty string.
     */
    private Set<String> isNumericalValue;
    /**
     * Also serves as the init flag: non-null means beforeOutput has already run.
     */
    private Map<String, String> trgDefValues;


    public DIExtendIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        // getTrgDefValuesByOut can run beforeOutput early, so a later call returns here without
        // reloading state or clearing errorValues and idNews.
        if (trgDefValues != null) {
            return ;
        }
        super.beforeOutput();

        // The "extendModel" custom param must be present, since its group type is read at once.
        extendsModel = ((ExtendsModel) _ctx.getCustomParam("extendModel"));
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        fixDims = Lists.newArrayList(
                "Entity",
                "Scenario",
                "Year",
                "Period",
                "Currency",
                "Process");
        isMerge = checkMerge();
        errorValues = new ArrayList<>(10);
        idNews = new ArrayList<>(10);
        modelNumber = MemberReader.findModelSNumberById(_ctx.getModel().p1);
        isNumericalValue = (Set<String>) _ctx.getCustomParam("isNumericalValue");
        trgDefValues = getTrgDefValues();
    }


    /**
     * Groups rows by their six fixed-dimension values joined with "|". For example, two rows with
     * Entity E1, Scenario S, Year Y, Period P1, Currency C and Process R share the key
     * "E1|S|Y|P1|C|R" and end up in one pair. p1 holds the values in fixDims order and p2 holds
     * each row's property map.
     */
    private Collection<Pair<List<String>, List<Map<String, Object>>>> groupDataWithFixDim(ValueList valueList) {
        Map<String, Pair<List<String>, List<Map<String, Object>>>> data = new HashMap<>(16);
        for (IValueItem valueItem : valueList.getValueList()) {
            List<String> collect = fixDims.stream().map(e -> (String) valueItem.getProperty(e)).collect(Collectors.toList());
            String key = String.join("|", collect);
            data.computeIfAbsent(key, k -> Pair.onePair(collect, new ArrayList<>(10)))
                    .p2.add(((ValueItem) valueItem).getProperties());
        }
        return data.values();
    }

    @Override
    protected void doOutput() {
        ValueList valueList = _ctx.getValueList();
        if (valueList == null || valueList.isEmpty()) {
            // A null set means no no-data strategy is configured, so nothing is cleared.
            Set<String> specialKeys = DIIntegrationUtil.getSpecialKeyNodata(_ctx);
            //为null则表示没有无数据处理策略
            if (specialKeys == null) {
                return;
            }
            deleteDataTrace();
            Set<String> uniqueKeySet = checkUnique();
            Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
            Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(entry -> entry.getExtField().getNumber(), entry -> entry.getExtField().getMapped()));
            List<Map<String, Object>> datalist = new ArrayList<>(16);
            // Null when the key has fewer than six parts; the empty datalist means that even in
            // merge mode no unique-field conditions narrow the delete.
            Map<String, String> fixDim = getFixDim(specialKeys);
            if (fixDim == null) {
                return;
            }
            removeOldData(uniqueKeySet, userDefDim2Mapped, extField2Mapped, fixDim, datalist);
            return;
        }
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // Saving runs in its own transaction; any exception marks it for rollback and is rethrown
        // as a business exception built from the first cause.
        try (final TXHandle tx = TX.requiresNew()) {
            try {

                deleteDataTrace();

                saveData(sw, logMsg, valueList);
                // The step timings for this output are placed before any timing text already
                // stored in the context.
                String outputSpend = ((_ctx.getCustomParam("spendTimeMessage") == null) ? "" : (String) _ctx.getCustomParam("spendTimeMessage"));
                _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
            } catch (final Exception ex) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
            // Checked outside the inner try, so rejected rows do not roll back the rows that were
            // saved; "complete" is set before the error listing the rejected rows as JSON is
            // thrown.
            if (!errorValues.isEmpty()) {
                _ctx.putCustomParam("complete", "complete");
                throw new KDBizException(String.format(ResManager.loadKDString("采集成功，存在错误数据：%s。", "DIExtendIntegrateOutPut_1", "fi-bcm-business", new Object[0]), JSON.toJSONString(errorValues)));
            }
        }
        sw.stop();
    }

    /**
     * Only the first key the set yields is read, and an empty set makes get() throw. Its
     * comma-separated parts map in order to Scenario, Year, Period, Entity, Currency and Process.
     * For example, "S1,Y1,P1,E1,C1,R1" gives Entity E1 and Process R1, and parts after the sixth
     * are ignored. AuditTrail comes from the target defaults.
     */
    private Map<String, String> getFixDim(Set<String> specialKeys) {
        String keys = specialKeys.stream().findFirst().get();
        String[] split = keys.split(",");
        if (split.length < 6) {
            return null;
        }
        Map<String, String> fixDim = new HashMap<>(8);
        fixDim.put("Scenario", split[0]);
        fixDim.put("Year", split[1]);
        fixDim.put("Period", split[2]);
        fixDim.put("Entity", split[3]);
        fixDim.put("Currency", split[4]);
        fixDim.put("Process", split[5]);
        fixDim.put("AuditTrail", trgDefValues.get("AuditTrail"));
        return fixDim;
    }

    /**
     * Removes trace rows stored for this execution id, year and period before new trace rows are
     * written.
     */
    private void deleteDataTrace() {
        if (isOpenTrace) {
            Long executeId = (Long) _ctx.getCustomParam("executeId");
            String year = _ctx.getFy().p2;
            String period = _ctx.getPeriod().p2;
            SqlBuilder sqlb = new SqlBuilder();
            sqlb.append("delete from t_bcm_isdatatracefromex where fexeid = ? and fyearnumber = ? and fperiodnumber = ?", new Object[]{executeId, year, period});
            DB.execute(BCMConstant.DBROUTE, sqlb);
        }
    }

    /**
     * Keeps only the first mapped member of AuditTrail and Scenario, so each listed member list
     * must be non-empty; saveData lays these over each group's fixed dimensions.
     */
    private Map<String, String> getTrgDefValues() {
        Map<String, String> trgDefValues = new HashMap<>(3);
        _ctx.getDefMapping().forEach((dimNumber, members) -> {
            if ("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)) {
                trgDefValues.put(dimNumber, members.get(0));
            }
        });
        return trgDefValues;
    }

    @SuppressWarnings("unchecked")
    private void saveData(StopWatch sw, StringBuilder logMsg, ValueList resultSet) {
        // Unique fields are resolved once and reused for every group's delete.
        final Set<String> uniqueKeySet = checkUnique();
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("输出预处理耗时:", "DIExtendIntegrateOutPut_2", "fi-bcm-business", new Object[0]));
        log.info(String.format("XExtendOutPut-[%s] processed data size:%s", _ctx.getSchema().p2, resultSet.getValueList().size()));
        Collection<Pair<List<String>, List<Map<String, Object>>>> datas = groupDataWithFixDim(resultSet);
        //  用户自定义维度字段对应
        Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
        Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));
        // Each group is handled independently: its fixed-dimension map is rebuilt, old data is
        // cleared, then its rows are saved.
        outer:
        for (Pair<List<String>, List<Map<String, Object>>> pair : datas) {
            Map<String, String> fixDim = new HashMap<>(8);
            List<Map<String, Object>> datalist = pair.p2;
            for (int i = 0; i < fixDims.size(); i++) {
                String value = pair.p1.get(i);
                //币种为本位币时特殊处理。数据自动转换。
                if ("Currency".equals(fixDims.get(i)) && ("EC".equals(value) || "DC".equals(value))) {
                    // EC and DC resolve to the currency of the group's Entity.
                    value = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, pair.p1.get(0)).getCurrency();
                    //该币种在自动折算范围内时整组不保存，只记录数据id
                    Set<String> autoCvts = getAutoCvts(pair.p1.get(0), pair.p1.get(1), pair.p1.get(2), pair.p1.get(3));
                    // A skipped group is neither cleared nor saved; its ids are marked failed in
                    // the convert table at the end of this method.
                    if (autoCvts.contains(value)) {
                        datalist.forEach(e -> idNews.add(e.get("idnew").toString()));
                        continue outer;
                    }
                }
                fixDim.put(fixDims.get(i), value);
            }
            // This overwrites the row's Scenario with the target default and adds AuditTrail,
            // whereas getAutoCvts above was given the row's own Scenario.
            fixDim.putAll(trgDefValues);
            // Old data for the group is removed before its rows are saved, and each step's elapsed
            // time is appended right after it.
            removeOldData(uniqueKeySet, userDefDim2Mapped, extField2Mapped, fixDim, datalist);
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("清数耗时[%s]:", "DIExtendIntegrateOutPut_3", "fi-bcm-business", new Object[]{fixDim.toString()}));
            saveEDInfo(fixDim, datalist, extField2Mapped);
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("保存拓展数据耗时[%s]:", "DIExtendIntegrateOutPut_4", "fi-bcm-business", new Object[]{fixDim.toString()}));
        }

        // Covers ids from auto-conversion skips and from rejected rows; each is set to status "0"
        // with the EXTEND_UNIQUE index as its message.
        if (!idNews.isEmpty()) {
            //将table_convert的错误信息状态改为失败。
            String sql = String.format("update %s set folapstatus=?,fmsg=? where fidnew in(%s)", _ctx.getCustomParam("convertTable").toString(), String.join(",", idNews));
            DB.execute(DBRoute.of("bcm"), sql, new Object[]{"0", DIOlapDescEnum.EXTEND_UNIQUE.getIndex()});
        }
    }

    /**
     * Builds one save request per group. Each stored value row is the extension-field values in
     * cols order, followed by the dimension members in dims order. collectErrorValues reads
     * rejected rows in that same layout.
     */
    private void saveEDInfo(Map<String, String> fixDim, List<Map<String, Object>> datalist, Map<String, String> extField2Mapped) {
        EDSaveComInfo eci = new EDSaveComInfo(modelNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        eci.setIgnoreuniquevalue(true);
        eci.setFixDim(fixDim);
        // The column order comes from a hash map's key set, but the same list feeds both setCols
        // and each row's values, so they stay aligned.
        List<String> cols = extField2Mapped.keySet().stream().collect(Collectors.toList());
        eci.setCols(cols.toArray(new String[0]));

        DataTrace2FromExService dataTraceService = new DataTrace2FromExService(extendsModel.getModelId(), extendsModel.getId());
        // The per-row dimensions are the target dimensions that are neither fixed dimensions nor
        // extension fields.
        List<String> dims = _ctx.getAllTarDim().stream().filter(key -> !fixDim.containsKey(key) && !extField2Mapped.containsKey(key)).collect(Collectors.toList());
        eci.setDims(dims.toArray(new String[0]));

        for (Map<String, Object> data : datalist) {
            String[] dimDatas = dims.stream().map(data::get).toArray(String[]::new);

            //检查数据锁
            Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromDiCtx(_ctx);
            String lockDim = (String) _ctx.getCustomParam("lockDim");
            boolean islock = IntegrationUtil.checkLock(eci.getDims(), dimDatas, lockDim, warnRpt, _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2, _ctx.getFy().p2, _ctx.getPeriod().p2, fixDim.get(DimTypesEnum.CURRENCY.getNumber()));
            if (!islock) {
                Object[] extDatas = cols.stream().map(data::get).toArray();
                eci.addValue(extDatas, dimDatas);
                Pair<Map<String, String>, DataTraceFrom> pair = buildDataTraceInfo(data, fixDim, dims, cols);
                dataTraceService.saveCellDataTemp(pair);
            }
        }
        // Trace rows are made permanent before the extended data itself is saved.
        dataTraceService.saveCellDataPremanent("fromType_bus");
        ExtDataServiceHelper.saveData(eci);

        log.info(String.format("DIExtendIntegrateOutPut.scheme %s ,save:\n%s", _ctx.getSchema().p2, fixDim.toString()));
        collectErrorValues(eci, datalist);

        // Accumulates across groups and outputs the number of rows added to the save request,
        // which excludes locked rows.
        Integer count = (Integer) _ctx.getCustomParam("InsertOlapCount");
        _ctx.putCustomParam("InsertOlapCount", (count == null ? 0 : count) + eci.getValue().size());
    }

    /**
     * Returns null when tracing is off. Otherwise it flattens the row into strings keyed by
     * dimension and column. Every dims entry must have a value, since toString is called on it. A
     * missing column becomes "0" for numeric columns, else "". A Date is cut to whole seconds and
     * written as epoch milliseconds, so 12:00:00.750 is stored as the millis for 12:00:00.000. A
     * BigDecimal is normalised, so 10.500 becomes "10.5" and 1.00E+2 becomes "100".
     */
    private Pair<Map<String, String>, DataTraceFrom> buildDataTraceInfo(Map<String, Object> data, Map<String, String> fixDim, List<String> dims, List<String> cols) {
        if (!isOpenTrace) {
            return null;
        }
        Map<String, String> fixDimSave = new HashMap<>(fixDim);
        for (String dim : dims) {
            fixDimSave.put(dim, data.get(dim).toString());
        }
        for (String col : cols) {
            Object value = data.get(col);
            if (value == null) {
                if (isNumericalValue.contains(col)) {
                    fixDimSave.put(col, "0");
                } else {
                    fixDimSave.put(col, "");
                }
                continue;
            }
            if (value instanceof Date) {
                Date date = (Date) value;
                Instant truncatedInstant = date.toInstant().truncatedTo(ChronoUnit.SECONDS);
                date = Date.from(truncatedInstant);
                fixDimSave.put(col, date.getTime() + "");
                continue;
            }
            if (value instanceof BigDecimal) {
                fixDimSave.put(col, ((BigDecimal) value).stripTrailingZeros().toPlainString());
                continue;
            }
            fixDimSave.put(col, value.toString());
        }
        // The trace source records the DI extended-output code, the execution id, and JSON
        // pointing back to the source row id, convert table, scheme, currency and execution.
        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        dataTraceFrom.setM("");
        dataTraceFrom.setF(DataTraceSourceEnum.DI_EX_OUTPUT.getCode());
        dataTraceFrom.setE((Long) _ctx.getCustomParam("executeId"));
        JSONObject objJson = new JSONObject();
        objJson.put("id", (data.get("idnew")));
        objJson.put("table", _ctx.getCustomParam("convertTable"));
        objJson.put("scheme", _ctx.getSchema().p1);
        objJson.put("currency", _ctx.getCurrency().p1);
        objJson.put("executeId", _ctx.getCustomParam("executeId"));
        dataTraceFrom.setD(objJson.toString());
        return Pair.onePair(fixDimSave, dataTraceFrom);
    }

    /**
     * For each rejected row, scans the group's rows and records the idnew of the first one whose
     * column values, then dimension values, all match. At most one id is taken per rejected row,
     * and a rejected row with no match is still kept in errorValues.
     */
    private void collectErrorValues(EDSaveComInfo eci, List<Map<String, Object>> datalist) {
        if (!eci.getErrorvalues().isEmpty()) {
            eci.getErrorvalues().stream().forEach(errorRow -> {
                errorValues.add(errorRow);
                con:  for (Map<String, Object> data : datalist) {
                    for (int i = 0; i < eci.getCols().length; i++) {
                        if (!ismatch(errorRow[i], data.get(eci.getCols()[i]))) {
                            continue con;
                        }
                    }
                    for (int i = 0; i < eci.getDims().length; i++) {
                        if (!ismatch(errorRow[i + eci.getCols().length], data.get(eci.getDims()[i]))) {
                            continue con;
                        }
                    }
                    idNews.add(data.get("idnew").toString());
                    break;
                }
            });
        }
    }

    /**
     * Same reference, including both null, matches, and a single null does not. BigDecimals
     * compare by value, so 1.0 matches 1.00; anything else compares by its string form.
     */
    private boolean ismatch(Object errorValue, Object dataValue) {
        if (errorValue == dataValue) {
            return true;
        }
        if (errorValue == null || dataValue == null) {
            return false;
        }
        if (errorValue instanceof BigDecimal) {
            return ((BigDecimal) errorValue).compareTo((BigDecimal) dataValue) == 0;
        }
        return errorValue.toString().equals(dataValue.toString());
    }

    @Override
    public void removeOldData(Set<String> uniqueKeySet, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped, Map<String, String> fixDim, List<Map<String, Object>> datas) {
        // Clearing is skipped only outside merge mode, and only when the context explicitly flags
        // that no clearing is needed.
        if (!isMerge && _ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA) != null && (Boolean) _ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA)) {
            return;
        }
        QFilter qf = new QFilter("modelnumber", "=", this.modelNumber);
        qf.and("datamodel", "=", extendsModel.getNumber());
        // Each fixed dimension becomes an equality on its lower-cased field name. Process EIRpt is
        // matched as IRpt, and Entity also constrains org.
        fixDim.forEach((dimNum, dimValue) -> {
            if ("Process".equals(dimNum) && "EIRpt".equals(dimValue)) {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "=", "IRpt");
            } else {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "=", dimValue);
                if ("Entity".equals(dimNum)) {
                    qf.and("org", "=", dimValue);
                }
            }
        });

        // In merge mode, each unique field gets its own IN condition over the incoming values, so
        // only stored rows that share those values are deleted.
        if (isMerge) {
            getUniqueAttrMap(uniqueKeySet, datas).forEach((fieldNumber, values) ->
                    qf.and(turnAttr(fieldNumber, userDefDim2Mapped, extField2Mapped), "in", values)
            );
        }
        // Locked rows are found with the filter as built so far, and are then excluded by id so
        // the delete leaves them in place.
        List<Long> cantDeleteIds = getCantDeleteIds(qf, fixDim.get(DimTypesEnum.CURRENCY.getNumber()));
        if (!CollectionUtil.isEmpty(cantDeleteIds)) {
            qf.and("id", "not in", cantDeleteIds);
        }
        DeleteServiceHelper.delete(extendDataEntity, new QFilter[]{qf});
        // Each call appends its filter as ",[filter]". The first call starts the text with the
        // localised scope label, so the context collects every delete scope of the run.
        String clearDataScope = (String) _ctx.getCustomParam("clearDataScope");
        String clearDataScopePre = ResManager.loadKDString("清数范围：", "DIExtendIntegrateOutPut_5", "fi-bcm-business", new Object[0]);
        if (StringUtils.isEmpty(clearDataScope)) {
            clearDataScope = clearDataScopePre + ",[" + qf.toString() + "]";
        } else {
            clearDataScope = clearDataScope + ",[" + qf.toString() + "]";
        }
        _ctx.putCustomParam("clearDataScope", clearDataScope);
    }

    @Override
    public boolean isMerge() {
        return isMerge;
    }

    @Override
    public List<String> getIdNews() {
        return idNews;
    }

    /**
     * Lets callers get the target defaults before output starts, running beforeOutput on first
     * use.
     */
    @Override
    public Map<String, String> getTrgDefValuesByOut() {
        if (trgDefValues == null){
            beforeOutput();
        }
        return trgDefValues;
    }


    /**
     * Returns an empty list without querying when the model has no lock-dimension field mappings.
     * Otherwise it reads id plus every lock field for the rows matching the filter, and keeps the
     * ids of the locked rows.
     */
    private List<Long> getCantDeleteIds(QFilter qf, String currency) {
        List<Long> cantDeleteIds = new ArrayList<>(16);
        Map<String, String> lockDim2Fileds = DataLockHelper.getLockDimNumber2FiledMappings(_ctx.getModel().p1);
        if (!lockDim2Fileds.isEmpty()) {
            String selectField = "id," + String.join(",", lockDim2Fileds.values());
            try (DataSet load = QueryServiceHelper.queryDataSet("getCantDeleteIds", extendDataEntity, selectField, qf.toArray(), null)) {
                while (load.hasNext()) {
                    Row row = load.next();
                    getCantDeleteIds(lockDim2Fileds, cantDeleteIds, row, currency);
                }
            }
        }
        return cantDeleteIds;
    }

    /**
     * Builds a lock-dimension-to-member map from the row's mapped fields and asks the shared lock
     * check whether that combination is locked for this run's context and currency.
     */
    private void getCantDeleteIds(Map<String, String> lockDim2Fileds, List<Long> cantDeleteIds, Row row, String currency) {
        Map<String, String> lockDimMems = new HashMap<>(16);
        for (Map.Entry<String, String> entry : lockDim2Fileds.entrySet()) {
            lockDimMems.put(entry.getKey(), row.getString(entry.getValue()));
        }
        Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromDiCtx(_ctx);
        boolean isLock = IntegrationUtil.checkLock(
                lockDimMems, warnRpt, _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2, _ctx.getFy().p2, _ctx.getPeriod().p2, currency, true);
        if (isLock) {
            cantDeleteIds.add(row.getLong("id"));
        }
    }

    /**
     * Uses the user-defined mapping, or else the lower-cased dimension name. For example, an
     * unmapped "Entity" yields ("entity,id,", "entity").
     */
    private Pair<String, String> getAddField(String lockDim, Map<String, String> userDefDim2Mapped) {
        String tableField = (userDefDim2Mapped.get(lockDim) == null) ? lockDim.toLowerCase() : userDefDim2Mapped.get(lockDim);
        String addField = tableField + ",id,";
        return Pair.onePair(addField, tableField);
    }

    /**
     * Resolves a field to its stored column in this order: user-defined dimension mapping, then
     * extension-field mapping, then the lower-cased name. For example, an unmapped "Scenario"
     * gives "scenario".
     */
    private String turnAttr(String fieldNumber, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
        if (userDefDim2Mapped.containsKey(fieldNumber)) {
            return userDefDim2Mapped.get(fieldNumber);
        }
        if (extField2Mapped.containsKey(fieldNumber)) {
            return extField2Mapped.get(fieldNumber);
        }
        //其它字段的名称就是维度number 转化为小写
        return fieldNumber.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The scheme row must exist, since its import mode is read without a null check.
     */
    private boolean checkMerge() {
        //判断方案的导入方式是否为合并导入
        QFilter qf = new QFilter("id", "=", _ctx.getSchema().p1);
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid.importmode", qf.toArray());
        return ISImpModeEnum.MERGEIMPORT.getCode().equals(importModeObj.getString("importmodeid.importmode"));
    }

    /**
     * Collects, for each unique field, one value per incoming row in row order, keeping duplicates
     * and nulls. For example, rows with code A and B give {code=[A, B]}.
     */
    private Map<String, List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet, Collection<Map<String, Object>> datas) {
        Map<String, List<Object>> uniqueAttrMap = new HashMap<>();
        for (Map<String, Object> map : datas) {
            uniqueKeySet.forEach((unique) ->
                    uniqueAttrMap.computeIfAbsent(unique, e -> new ArrayList<>()).add(map.get(unique))
            );
        }
        return uniqueAttrMap;
    }

    /**
     * Only fields flagged for unique checking that are also target dimensions count, so an empty
     * set means merge mode adds no narrowing conditions.
     */
    private Set<String> checkUnique() {
        Set<String> uniqueKeySet = new HashSet<>();
        // 收集标记了uniquecheck且在目标维度中的字段，可以是多个
        for (FieldEntry entry : extendsModel.getFieldEntry()) {
            if (entry.getUniqueCheck() && _ctx.getAllTarDim().contains(entry.getNumber())) {
                uniqueKeySet.add(entry.getNumber());
            }
        }
        return uniqueKeySet;
    }

    /**
     * Splits, records the time since the last restart, then resets and restarts, so each message
     * times only the step since the previous call.
     */
    private void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }
}
