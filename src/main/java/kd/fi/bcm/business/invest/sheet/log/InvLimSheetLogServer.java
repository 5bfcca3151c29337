/*
 * Collects change records for investment elimination sheet data during one operation and stores
 * them as bcm_invlimsheetlog rows. A static factory returns a shared do-nothing logger when the
 * global isInvLimSheetLog parameter is off. Otherwise it returns an instance bound to one model,
 * scenario, year, period and owning org, plus an operation type. Callers record removes, copies
 * and saves into two in-memory sets. They then call successLogAsync to insert every record, or
 * failLogAsync to delete stored rows whose trace ids match the recorded ones; both run as
 * BCMFuture background tasks over the same sets.
 */
package kd.fi.bcm.business.invest.sheet.log;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logorm.LogORM;
import kd.fi.bcm.business.allinone.service.thread.BCMFuture;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;

/**
 * @title: InvLimSheetLogServer
 * @description: 投资日志服务实现类
 */
public class InvLimSheetLogServer implements IInvLimSheetLogServer {

    private final InvLimSheetLogConstant.Operation operationType;
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long belongOrgId;
    /**
     * Both sets use Log.equals, which compares only data model and unique key, so a later record
     * with the same pair is dropped and the earlier one kept.
     */
    private final Set<Log> sheetDataRemoveLogs = new HashSet<>(16);
    private final Set<Log> generateLogs = new HashSet<>(16);

    /**
     * The switch is read on each call; when it is off, every record and finish call on the
     * returned object does nothing, so callers need no flag of their own.
     */
    public static IInvLimSheetLogServer buildInvLimSheetLogServer(long modelId, long scenarioId, long fyId, long periodId, long belongOrgId, InvLimSheetLogConstant.Operation operationType) {
        if (!ConfigServiceHelper.getGlobalBoolParam("isInvLimSheetLog")) {
            return COMMON_NULL_LOG;
        }
        return new InvLimSheetLogServer(modelId, scenarioId, fyId, periodId, belongOrgId, operationType);
    }

    private InvLimSheetLogServer(long modelId, long scenarioId, long fyId, long periodId, long belongOrgId, InvLimSheetLogConstant.Operation operationType) {
        this.operationType = operationType;
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.belongOrgId = belongOrgId;
    }

    @Override
    public void logSheetDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {
        // No value is set, so the value column of this row stays null.
        Log log = new Log(dataModel, uniqueKey, InvLimSheetLogConstant.ChangeType.SHEET_REMOVE);
        log.setTempNumber(templateNumber);
        generateLogs.add(log);
    }

    @Override
    public void logPageDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {
        Log log = new Log(dataModel, uniqueKey, InvLimSheetLogConstant.ChangeType.PAGE_REMOVE);
        log.setTempNumber(templateNumber);
        sheetDataRemoveLogs.add(log);
    }

    @Override
    public void logSheetDataCopy(DynamicObject data) {
        // The key parts come from the stored row's fields. The value field is chosen from datatype
        // by InvExtDataSaveService.getValueField, converted to BigDecimal and formatted by
        // InvestUtils before it is stored as text.
        String dataModel = data.getString("datamodel");
        String belongOrg = data.getString("org");
        String merge = data.getString("merge");
        String acc = data.getString("account");
        String tempNumber = data.getString("templatenumber");
        String shareholderNumber = data.getString("internalcompany");
        String investedCompanyNumber = data.getString("entity");
        String categorized = data.getString("categorized");
        String relationType = data.getString("relationtype");
        String dataType = data.getString("datatype");
        String field = InvExtDataSaveService.getValueField(dataType);
        Log log = new Log(dataModel, new ExtendExtUniqueKey(
                acc, belongOrg, merge, shareholderNumber, investedCompanyNumber, relationType, categorized
                ), InvLimSheetLogConstant.ChangeType.SHEET_COPY);
        log.setValue(InvestUtils.stripTrailingZerosPlantString(InvestUtils.convertToBigDecimal(data.get(field))));
        log.setTempNumber(tempNumber);
        generateLogs.add(log);
    }

    @Override
    public void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell) {
        // Only an unchanged cell during a SAVE operation is skipped. A null cell, a changed cell,
        // or an unchanged cell under any other operation type is still recorded.
        if (cell != null && !cell.isChangeVal() && operationType == InvLimSheetLogConstant.Operation.SAVE) {
            return;
        }
        String dataModel = edSaveComInfo.getDatamodel();
        String acc = saveComInfo.getMdName();
        String templateNumber = edSaveComInfo.getTemplateNumber();
        String shareholderNumber = edSaveComInfo.getSharehold();
        String investedCompanyNumber = edSaveComInfo.getInvestOrg();
        String categorized = edSaveComInfo.getCategorized();
        String relationType = edSaveComInfo.getRelationType();
        Object value = saveComInfo.getValue();
        Log log = new Log(dataModel, new ExtendExtUniqueKey(
                acc, edSaveComInfo.getBelongOrg(), edSaveComInfo.getMerge(), shareholderNumber, investedCompanyNumber, relationType, categorized
                ), InvLimSheetLogConstant.ChangeType.SHEET_SAVE);
        // BigDecimal values are formatted by InvestUtils; any other value becomes text by string
        // concatenation, so a null value is stored as the string "null".
        log.setValue(saveComInfo.getValue() instanceof BigDecimal ? InvestUtils.stripTrailingZerosPlantString((BigDecimal) value) : saveComInfo.getValue() + "");
        log.setTempNumber(templateNumber);
        generateLogs.add(log);
    }

    @Override
    public void successLogAsync() {
        // Returns before the insert runs; the background task reads both sets and clears them once
        // the rows are written.
        BCMFuture.runAsync(this::successLog);
    }

    private void successLog() {
        // Member numbers are resolved once from the ids bound at construction and are shared by
        // every row of the batch.
        String modelNumber = MemberReader.findDMModelSNumberById(modelId);
        IDNumberTreeNode scenaMember = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, fyId);
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, belongOrgId);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bcm_invlimsheetlog");
        // HashSet.addAll keeps an element that is already present, so a page-remove record wins
        // over a sheet record with the same data model and key. For example, a page remove and a
        // sheet save on one key yield a single PAGE_REMOVE row.
        sheetDataRemoveLogs.addAll(generateLogs);
        // Each row combines batch-wide columns (operation code and model, scenario, year, period
        // and org numbers) with per-record columns. The parallel stream only builds objects, which
        // are gathered into one list and written by a single insert.
        List<DynamicObject> collect = sheetDataRemoveLogs.parallelStream().map(log -> {
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("username", log.getUsername());
            dynamicObject.set("opdate", log.getOperationDate());
            dynamicObject.set("operation", operationType.getCode());
            dynamicObject.set("model", modelNumber);
            dynamicObject.set("scenario", scenaMember.getNumber());
            dynamicObject.set("year", fyMember.getNumber());
            dynamicObject.set("period", periodMember.getNumber());
            dynamicObject.set("orgunit", entityMember.getNumber());
            dynamicObject.set("merge", log.getMergeNum());
            dynamicObject.set("datamodel", log.getDataModel());
            dynamicObject.set("categorized", log.getCategorized());
            dynamicObject.set("relationtype", log.getRelationType());
            dynamicObject.set("shareholder", log.getShareholderNumber());
            dynamicObject.set("investeecompany", log.getInvestedCompanyNumber());
            dynamicObject.set("account", log.getAcc());
            dynamicObject.set("templatenumber", log.getTempNumber());
            dynamicObject.set("changetype", log.getChangeType().getCode());
            dynamicObject.set("value", log.getValue());
            dynamicObject.set("traceid", log.getTraceId());
            return dynamicObject;
        }).collect(Collectors.toList());
        LogORM logORM = LogORM.create();
        logORM.insert(collect);
        // Clearing after the insert keeps a later finish call on this instance from writing the
        // same records again.
        sheetDataRemoveLogs.clear();
        generateLogs.clear();
    }

    @Override
    public void failLogAsync() {
        BCMFuture.runAsync(this::failLog);
    }

    private void failLog() {
        sheetDataRemoveLogs.addAll(generateLogs);
        // The delete matches only on traceid, so it removes every stored bcm_invlimsheetlog row
        // carrying any of these ids, not just rows built from this batch.
        Set<String> traceIds = sheetDataRemoveLogs.parallelStream().map(Log::getTraceId).collect(Collectors.toSet());
        QFBuilder qfBuilder = new QFBuilder("traceid", "in", traceIds);
        LogORM logORM = LogORM.create();
        logORM.delete("bcm_invlimsheetlog", qfBuilder.toArray());
    }



    /**
     * One recorded change. Identity is data model plus unique key only, so template number, value,
     * change type, user and time do not affect set membership.
     */
    static class Log {
        private final String dataModel;
        private final ExtendExtUniqueKey uniqueKey;
        private final String traceId;
        private final String username;
        private final Date operationDate;
        private final InvLimSheetLogConstant.ChangeType changeType;
        private String tempNumber;
        private String value;

        public Log(String dataModel, ExtendExtUniqueKey uniqueKey, InvLimSheetLogConstant.ChangeType changeType) {
            this.dataModel = dataModel;
            this.uniqueKey = uniqueKey;
            this.operationDate = new Date();
            // Trace id, user name and time are taken at construction on the caller's thread, not
            // on the background task that later writes the rows.
            this.traceId = RequestContext.getOrCreate().getTraceId();
            this.username = RequestContext.getOrCreate().getUserName();
            this.changeType = changeType;
        }

        public String getDataModel() {
            return dataModel;
        }

        /**
         * The getters expose the unique key's parts; the row's org column uses the bound
         * belongOrgId instead of the key's own belong org.
         */
        public String getAcc() {
            return uniqueKey.getExtendsNumber();
        }

        public String getShareholderNumber() {
            return uniqueKey.getHoldCompanyNum();
        }

        public String getInvestedCompanyNumber() {
            return uniqueKey.getInvCompanyNum();
        }

        public String getCategorized() {
            return uniqueKey.getCategorized();
        }

        public String getUsername() {
            return username;
        }

        public InvLimSheetLogConstant.ChangeType getChangeType() {
            return changeType;
        }

        public String getRelationType() {
            return uniqueKey.getRelationType();
        }

        public String getTempNumber() {
            return tempNumber;
        }

        public String getValue() {
            return value;
        }

        public String getTraceId() {
            return traceId;
        }

        public Date getOperationDate() {
            return operationDate;
        }

        public void setTempNumber(String tempNumber) {
            this.tempNumber = tempNumber;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getMergeNum() {
            return uniqueKey.getMergeOrg();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Log log = (Log) o;
            return Objects.equals(dataModel, log.dataModel) &&
                    Objects.equals(uniqueKey, log.uniqueKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataModel, uniqueKey);
        }
    }

    /**
     * Returned when logging is switched off; every method ignores its arguments and the finish
     * calls start no background task.
     */
    private static final IInvLimSheetLogServer COMMON_NULL_LOG = new IInvLimSheetLogServer() {
        @Override
        public void logSheetDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {}
        @Override
        public void logPageDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey) {}
        @Override
        public void logSheetDataCopy(DynamicObject dynamicObject) {}
        @Override
        public void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell) {}
        @Override
        public void successLogAsync() {}
        @Override
        public void failLogAsync() {}
    };



}
