/*
 * Writes the context's value list into the multidimensional cube. Each row has EC/DC resolved to
 * its entity's currency. Rows whose currency is an auto-converted currency for that org and period
 * are skipped, and their idnew is recorded. Other rows are placed by dimension index into a cell
 * set unless the lock check says the cell is locked. Each row also adds a clear key and a buffered
 * trace entry. One transaction then clears by import mode, saves, persists the trace and marks
 * skipped rows in the level table, and any failure rolls it all back. An empty value list still
 * clears by keys taken from the context.
 */
package kd.fi.bcm.business.integration.di.output;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.time.StopWatch;

public class DIIntegrateOutPut extends AbstractDIOutput {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIIntegrateOutPut.class);
    /**
     * Made per instance with a fresh global id. Entries are buffered by saveCellDataTemp and
     * written by saveCellDataPremanent inside the save transaction.
     */
    private DataTrace2FromService dataTraceService;

    /**
     * These six dimensions' members make up a clear key. getSpecialKey joins them in this order
     * and getSpecialDimMembers splits them in the same order, so the two must agree.
     */
    private static final List<String> specialDim4Clear = Arrays.asList(
            DimEntityNumEnum.SCENARIO.getNumber(),
            DimEntityNumEnum.YEAR.getNumber(),
            DimEntityNumEnum.PERIOD.getNumber(),
            DimEntityNumEnum.ENTITY.getNumber(),
            DimEntityNumEnum.CURRENCY.getNumber(),
            DimEntityNumEnum.PROCESS.getNumber());

    public DIIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
        this.dataTraceService = new DataTrace2FromService(ctx.getModel().p1, GlobalIdUtil.genGlobalLongId());
    }

    @Override
    public void doOutput() {
        ValueList valueList = _ctx.getValueList();

        boolean needSave = true;
        log.startWatch();
        // Adds to the timing text left by earlier steps, or starts empty when there is none.
        String message = (String) _ctx.getCustomParam("spendTimeMessage");
        StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
        StopWatch sw = new StopWatch();
        sw.start();

        if (valueList != null && !valueList.isEmpty()) {
            // cellset：仅维度+测量；维度值：维度简写-维度值
            String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
            CellSet cellSets = new CellSet(dimNumbers.toArray(new String[0]), new String[]{measure});
            SaveCommandInfo info = new SaveCommandInfo();// 测量
            info.setMeasures(new String[]{measure});
            OlapCommandUtil.addSourceMeasure(_ctx.getModel().p2, info, OlapSourceEnum.I1);
            info.setDimensions(dimNumbers);

            // Per-call cache keyed "org|scenario|year|period", so rows sharing a key look up
            // auto-convert currencies only once.
            Map<String, Set<String>> convertCurrMap = new HashMap<>(16);
            Set<String> specialKeys = new HashSet<>(16);
            List<String> unSaveIds = new ArrayList<>(10);

            valueList.getValueList().forEach(valueItem -> {
                String[] allDims = new String[dimNumbers.size()];
                Map<String, Object> properties = ((ValueItem) valueItem).getProperties();
                String org = (String) properties.get("Entity");
                String scenario = (String) properties.get("Scenario");
                String year = (String) properties.get("Year");
                String period = (String) properties.get("Period");
                String currency = (String) properties.get("Currency");
                String myCompany = (String) properties.get("MyCompany");
                // Removing idnew leaves only dimension values in properties. It must be present as
                // a long, or the unboxing throws.
                long idnew = (long) properties.remove("idnew");// idnew不作为维度保存

                // EC and DC resolve to the currency of the row's Entity.
                if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
                    currency = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, org).getCurrency();
                    // Written back so the cell, the lock check and the trace all use the resolved
                    // currency code.
                    properties.put("Currency", currency);
                }

                String key = org + "|" + scenario + "|" + year + "|" + period;
                Set<String> currencys;
                if (convertCurrMap.containsKey(key)) {
                    currencys = convertCurrMap.get(key);
                } else {
                    // Example: an entity in CNY with auto-conversion to USD and CNY yields {USD}
                    // after the removal. A row in USD is then skipped and its idnew goes to
                    // unSaveIds.
                    currencys = ConvertServiceHelper.getAutoPCByOrgNum(_ctx.getModel().p2, org, scenario, year, period);
                    String orgDC = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, org).getCurrency();
                    currencys.remove(orgDC);
                    convertCurrMap.put(key, currencys);
                }

                if (currencys.contains(currency)) {
                    unSaveIds.add(String.valueOf(idnew));
                    // Leaves only this row's lambda. The row gets no cell, no clear key and no
                    // trace.
                    return;
                }

                // The "$ECur" placeholder is replaced by the row's own entity number.
                if ("$ECur".equals(myCompany)) {
                    properties.put("MyCompany", org);
                }

                Map<String, String> dimensions = new HashMap<>(properties.size());// 仅作为数据溯源数据
                // Every remaining key must be a model dimension number, or getDimIndex throws.
                // Dimensions missing from the row stay null in allDims.
                properties.forEach((k, v) -> {
                    int index = getDimIndex(k);
                    allDims[index] = (String) v;
                    dimensions.put(k, (String) v);
                });
                // The clear key is recorded before the lock check, so a locked row's slice is
                // still cleared.
                getSpecialKey(allDims, specialKeys);

                // 检查锁定信息
                Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromDiCtx(_ctx);
                String lockDim = (String) _ctx.getCustomParam(LOCK_DIM);
                // Locked cells are left out of the cell set but are still traced below.
                boolean islock = IntegrationUtil.checkLock(info,dimNumbers,allDims,lockDim,warnRpt,
                        _ctx.getModel().p1,_ctx.getScene().p2,_ctx.getOrg().p2,
                        _ctx.getFy().p2,_ctx.getPeriod().p2,
                        _ctx.getCurrency().p2);
                if (!islock) {
                    cellSets.set(allDims, measure, valueItem.getValue());
                }
                buildDataTraceInfo(idnew, dimensions, valueItem.getValue());
            });

            int insertOlapCount = 0;
            // The clear, the cube save, the trace write and the status update share this
            // transaction.
            try (TXHandle tx = TX.required()) { // 多维、数据溯源同一事务
                try {
                    // Counts the cells actually set: skipped and locked rows are not included, and
                    // rows with identical dimensions collapse into one cell.
                    insertOlapCount = cellSets.getCount();
                    // 提前清数
                    clearDataByImportMode(sw, logMsg, specialKeys);

                    OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, true, needSave);

                    // Same condition as in clearDataByImportMode, so the save timing is appended
                    // only when a clear ran.
                    if (_ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA) == null || !(Boolean) _ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA)) {
                        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("保存多维耗时:", "DIIntegrateOutPut_2", "fi-bcm-business"));
                    }
                    sw.stop();

                    if (isOpenTrace) {
                        dataTraceService.saveCellDataPremanent("fromType_bus");
                    }
                    _ctx.putCustomParam("spendTimeMessage", logMsg.toString());
                    if (!unSaveIds.isEmpty()) {
                        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2, _ctx.getPeriod().p2);
                        // The update runs only when the first element of the result is true, and
                        // it uses the table name held in p2.p2.
                        if (levelTable.p1) {
                            // Marks every skipped row with folapstatus '0' and the convert-error
                            // index as fmsg. The ids are numeric strings joined by commas.
                            String sql = String.format("update %1$s set folapstatus = '0',fmsg ='%2$s' where fidnew in (%3$s)", levelTable.p2.p2, DIOlapDescEnum.CONVERT_ERROR.getIndex(), String.join(",", unSaveIds));
                            DB.execute(BCMConstant.DBROUTE, sql);
                        }
                    }
                } catch (Exception e) {
                    // Rolls back the clear and the save as well, then rethrows the cause as a
                    // business exception.
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
            try {
                log.info(String.format("Debug Info - cellSets:\n%s", cellSets.toString()));
                // Accumulates across calls on the same context. For example, an earlier 100 plus
                // 40 now gives 140.
                _ctx.putCustomParam("InsertOlapCount", _ctx.getCustomParam("InsertOlapCount") == null ? insertOlapCount : (int) _ctx.getCustomParam("InsertOlapCount") + insertOlapCount);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.systemError, e);
            }

        } else {// 源表数据为空时仍按导入模式清数
            // With no rows, the clear keys come from the context, and null means nothing is
            // cleared.
            Set<String> specialKeys = DIIntegrationUtil.getSpecialKeyNodata(_ctx);
            if (specialKeys != null) {
                clearDataByImportMode(sw, logMsg, specialKeys);
            }
        }
    }

    /**
     * Skipped when NOT_NEED_CLEARDATA is Boolean true. Otherwise it clears every slice given by
     * the keys and stores the resulting scope text under "clearDataScope".
     */
    private void clearDataByImportMode(StopWatch sw, StringBuilder logMsg, Set<String> specialKeys) {
        if (_ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA) == null || !(Boolean) _ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA)) {
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("输出预处理耗时:", "DIIntegrateOutPut_0", "fi-bcm-business"));
            List<Map<String, String>> specialDimMembers = getSpecialDimMembers(specialKeys);
            String clearDataScope = DIIntegrationUtil.clearDataByImportMode(_ctx.getModel(), _ctx.getSchema(), specialDimMembers);
            _ctx.putCustomParam("clearDataScope", clearDataScope);
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("清数耗时:", "DIIntegrateOutPut_1", "fi-bcm-business"));
            log.info(String.format("scheme %s ,clearDataScope:\n%s", _ctx.getSchema().p2, clearDataScope));
        }
    }

    /**
     * Split, append, reset and restart, so each label reports only the time since the previous
     * mark, written as "label+time;".
     */
    private void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }

    /**
     * Example: members Actual, FY, M01, E1, CNY and EIRpt give "Actual,FY,M01,E1,CNY,EIRpt". The
     * trailing comma is cut, and the Set drops duplicates across rows.
     */
    private void getSpecialKey(String[] allDims, Set<String> specialKeys) {
        StringBuilder sb = new StringBuilder();
        specialDim4Clear.forEach(dim -> sb.append(allDims[getDimIndex(dim)]).append(","));
        specialKeys.add(sb.substring(0, sb.length() - 1));
    }

    /**
     * Inverse of getSpecialKey: it splits each key on commas and pairs each piece with the
     * dimension at the same position in specialDim4Clear.
     */
    private List<Map<String, String>> getSpecialDimMembers(Set<String> specialKeys) {
        List<Map<String, String>> specialDimMembers = new ArrayList<>(10);
        specialKeys.forEach(s -> {
            Map<String, String> oneMap = new HashMap<>(16);
            String[] members = s.split(",");
            for (int i = 0; i < specialDim4Clear.size(); i++) {
                oneMap.put(specialDim4Clear.get(i), members[i]);
            }
            specialDimMembers.add(oneMap);
        });
        return specialDimMembers;
    }

    /**
     * Does nothing when tracing is off or the value is null. A BigDecimal uses its plain form, so
     * 1E+3 is stored as "1000".
     */
    private void buildDataTraceInfo(long id, Map<String, String> dimension, Object value) {
        if (!isOpenTrace || value == null) {
            return;
        }

        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        String m = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        dataTraceFrom.setM(m);
        dataTraceFrom.setF(DataTraceSourceEnum.DI_OUTPUT.getCode());
        JSONObject objJson = new JSONObject();
        objJson.put("id", id);
        objJson.put("table",_ctx.getCustomParam("convertTable"));
        objJson.put("scheme",_ctx.getSchema().p1);
        objJson.put("currency",(_ctx.getCurrency().p1));
        objJson.put("executeId",_ctx.getCustomParam("executeId"));
        dataTraceFrom.setD(objJson.toString());

        //处理结果写入本地缓存，待saveCellDataPremanent落库
        dataTraceService.saveCellDataTemp(dimension, dataTraceFrom, 1);
    }

    /**
     * Output through the cube keeps no merge state: removeOldData does nothing, isMerge is false,
     * and the id and default-value getters return null.
     */
    @Override
    public void removeOldData(Set<String> uniqueKeySet, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped, Map<String, String> fixDim, List<Map<String, Object>> valueList) {
        //do nothing
    }

    @Override
    public boolean isMerge() {
        return false;
    }

    @Override
    public List<String> getIdNews() {
        return null;
    }

    @Override
    public Map<String, String> getTrgDefValuesByOut() {
        return null;
    }
}
