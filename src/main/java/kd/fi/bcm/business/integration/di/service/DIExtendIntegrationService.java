/*
 * Runs a data-integration job whose target is an extension model. Source rows are mapped onto
 * target dimension members, and their extension field values are copied and converted, then
 * written to a conversion (check) table and passed on to the output. execute picks one of two
 * paths. efficiencyFirst holds all rows in memory and merges duplicates in Java through
 * handleSums(List,...). resourcesFirst streams rows in batches of insertSizeOnece, merges
 * duplicates in SQL through handleSums(), then calls clearData and outputData in that order. Both
 * paths share match, matchRow and getCheckTableField's column order. A row is output only when
 * olapstatus is "1" and traceid equals its own idnew.
 */
package kd.fi.bcm.business.integration.di.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.integration.di.ctx.DICompare;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRow;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowSrc;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowTar;
import kd.fi.bcm.business.integration.di.output.DIExtendIntegrateOutPut;
import kd.fi.bcm.business.integration.di.output.DIIOutput;
import kd.fi.bcm.business.integration.di.provider.DIExtendDataProvider;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.provider.IDIDataProvider;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.enums.integration.di.DiBatchEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 拓展模型数据集成
 */
public class DIExtendIntegrationService extends AbstractDIIntegrateService {

    /**
     * Shared watch logger; efficiencyFirst and resourcesFirst call startWatch on it before logging
     * their stage timings.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,DIExtendIntegrationService.class);
    /**
     * Context key for the list of target maps collected by match with type 1; releaseSpace sets it
     * back to null.
     */
    private static final String DATA_SET = "databaseset";
    /**
     * Wildcard in mapping rows: as a source condition it accepts any value, and as a target value
     * it means the member whose number equals the source value. matchRow also turns empty source
     * values into it.
     */
    private static final String ALL = "*";

    /**
     * A target value equal to this, in any letter case, keeps a row's olapstatus at "0", just as
     * an empty value does.
     */
    private static final String IGNORE = "IGNORE";
    /**
     * Conversion table column suffixes: "_s" holds the raw source values, "_t" the mapped target
     * dimension members, and "_sum" the extension field values, which are summed when numeric.
     */
    private static final String S_SUFFIX = "_s";
    private static final String T_SUFFIX = "_t";
    private static final String FILED_SUM = "_sum";
    /**
     * Scenario, year and period never go through mapping rows; match reserves their keys and
     * repairTarget fills them from the context.
     */
    private static final List<String> notNeedMatch = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.YEAR.getNumber(), DimEntityNumEnum.PERIOD.getNumber());
    /**
     * Defaults to OpExecuteAll. With OpExport, efficiencyFirst runs exportOnly instead. Only
     * OpExecuteAll imports source data in beforeExecute and sends the in-memory results to the
     * output.
     */
    private DIOperationEnum operation;
    /**
     * Conversion table taken from the level table in the constructor; every insert, sum query and
     * update here targets it.
     */
    private String convertTable;
    /**
     * Name of the source column that identifies a row; match stores its value as impid, and dsMap
     * is keyed by it.
     */
    private String primaryKey;
    List<String> allDim;
    /**
     * Source rows of the in-memory path keyed by primary key value; writeCheckTable(List) reads
     * each row's source columns from here and then removes the entry.
     */
    Map<Object, IRow> dsMap;
    private Set<String> allTarFields;
    /**
     * Lowercased target fields in the context's order. This order fixes the column order of the
     * built SQL and the grouping keys that getSumDataSet and setGroupids compare.
     */
    private Set<String> allTarDimLow;
    /**
     * Target fields that are model dimensions, in model dimension order; all other target fields
     * go to extendFields and are stored in _sum columns.
     */
    private List<String> handleDims;
    private List<String> extendFields;
    /**
     * Maps each extension field to the source column that feeds it; source columns used as values
     * here are left out of the _s copy columns.
     */
    private Map<String, String> singleDimMapExtend;

    /**
     * Numeric extension fields, converted to BigDecimal in match and summed when rows merge;
     * isDateValue holds the date-typed ones.
     */
    private Set<String> isNumericalValue;
    private Set<String> isDateValue;
    /**
     * Dimensions whose target values scope the removal of old data; setGroupids finds their
     * columns through getLowMap.
     */
    private Set<String> fixDims ;
    /**
     * Key is the comma-joined fixed dimension values of a row; the value pairs a
     * dimension-to-value map with the idnew of every row sharing that combination.
     */
    private Map<String, Pair<Map<String, String>, List<String>>> fixDimMap = new HashMap<>(16);

    private ExtendsModel extendsModel;
    /**
     * Upper bound of ids per IN list when repairSumRows queries the import table.
     */
    private static final int MAX_BATCH_QUERYNUMS = 10_000;

    public DIExtendIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        // getLevelTable returns a found flag and the import/convert table pair for the scheme,
        // year and period; without that pair nothing can run, so construction fails.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(
                _ctx.getSchema().p1, _ctx.getFy().p2, _ctx.getPeriod().p2);
        if (levelTable.p1) {
            importTable = (String) ((Pair) levelTable.p2).p1;
            convertTable = (String) ((Pair) levelTable.p2).p2;
            // A convertTable already in the context is kept; only a missing one is set.
            if (_ctx.getCustomParam("convertTable") == null) {
                _ctx.putCustomParam("convertTable", convertTable);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("不存在转换表", "DIIntegrationService_12", "fi-bcm-business"));
        }

        this.operation = _ctx.getCustomParam("operation") == null ? DIOperationEnum.OpExecuteAll
                : (DIOperationEnum) _ctx.getCustomParam("operation");

        // executeId is read as a Long from the context; beforeExecute uses it to delete earlier
        // rows of the same execution, and every SQL here filters on it.
        this.executeId = (Long) _ctx.getCustomParam("executeId");
        this.allDim = DimensionServiceHelper.getAllDim(_ctx.getModel().p1);
        this.allTarFields = _ctx.getAllTarDim();
        this.allTarDimLow = getAllTarDimLow();
        this.singleDimMapExtend = _ctx.getSingleDimMapExtend();
        //收集已规划的维度,其余皆为扩展维度
        this.handleDims = allDim.stream().filter(allTarFields::contains).collect(Collectors.toList());
        this.extendFields = allTarFields.stream().filter(f -> !handleDims.contains(f)).collect(Collectors.toList());
        // Reads the extension model id from the scheme record; ExtendsModel supplies the field
        // entries used by the required and unique checks in handleSums.
        Long extendModelId = BusinessDataServiceHelper.loadSingle(ctx.getSchema().p1, "bcm_isscheme", "extendsmodel.id").getLong("extendsmodel.id");
        this.extendsModel = new ExtendsModel(extendModelId);
        _ctx.putCustomParam("extendModel", extendsModel);
        // p1 holds numeric field numbers and p2 date ones; the numeric set is also shared through
        // the context.
        Pair<Set<String>, Set<String>> attrType = DIIntegrationUtil.getIsNumericalValue(extendModelId, _ctx.getModel().p1);
        this.isNumericalValue = attrType.p1;
        this.isDateValue = attrType.p2;
        _ctx.putCustomParam("isNumericalValue", isNumericalValue);
        // Names keep their original case because dimMap in setGroupids and clearData look them up
        // that way, e.g. "Currency".
        this.fixDims = new HashSet<>(Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"));
    }

    /**
     * FIRST_TYPE picks the path: 1 streams rows, 2 or absent keeps them in memory, and any other
     * value lets the row count decide. In that last case preprocessing runs here once, so both
     * paths get needImport false. For example, if insertSizeOnece is 5000, 5000 rows stream and
     * 4999 stay in memory.
     */
    @Override
    public void execute() {
        Integer firstType = _ctx.getCustomParam(DIContextParam.FIRST_TYPE) == null ? 2
                : (Integer) _ctx.getCustomParam(DIContextParam.FIRST_TYPE);
        if (1 == firstType) {
            dataSize = getDataCount();
            resourcesFirst(true);
        } else if (2 == firstType) {
            efficiencyFirst(true);
        } else {
            StringBuilder logMsg = new StringBuilder();
            StopWatch sw = new StopWatch();
            sw.start();
            beforeExecute();
            this.dataSize = this.getDataCount();
            appendSpendTimeMessage(sw, logMsg,
                    ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
            sw.stop();
            // New timings are placed in front of any timing text already in the context.
            String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? ""
                    : (String) _ctx.getCustomParam("spendTimeMessage");
            _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
            if (this.dataSize >= insertSizeOnece) {
                resourcesFirst(false);
            } else {
                efficiencyFirst(false);
            }
        }
    }

    /**
     * Streaming path: lock check, optional import, match and buffer each row, flush, then merge
     * duplicates in SQL, clear old data and output from the conversion table. With batch
     * distribution this instance handles only the first insertSizeOnece rows; dohand handles a
     * later slice given its offset and mark.
     */
    private void resourcesFirst(boolean needImport) {
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // The lock check runs before beforeExecute, so a locked extension model stops the run
        // before any import or deletion.
        checkExtModelLockStatus();
        if (needImport) {
            beforeExecute();
            appendSpendTimeMessage(sw, logMsg,
                    ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
        }
        // The mark ties this run to the batches it distributes; getDataResArr reads their results
        // by it.
        String mark = UUID.randomUUID().toString();
        // 分发批次
        if (isBatchDistribute) {
            batchDistribute(mark, 2);
        }
        // Read before matching because match stores each row's key value as impid.
        this.primaryKey = (String) _ctx.getCustomParam("primaryKey");
        // 加载源数据
        DataSet dataSet = _provider.loadDataSet();

        appendSpendTimeMessage(sw, logMsg,
                ResManager.loadKDString("查询数据耗时:", "DIIntegrationService_6", "fi-bcm-business"));

        RowMeta rowMeta = dataSet.getRowMeta();
        StdMdRow mdRow = null;
        Row row = null;
        int loadSize = 0;
        long matchTime = 0;
        long writeTime = 0;
        // 批量执行
        while (dataSet.hasNext()) {
            // loadSize is raised before the check, so a break undoes it. With insertSizeOnece
            // 1000, the 1001st row is not read and loadSize stays 1000.
            loadSize++;
            if (isBatchDistribute && loadSize > insertSizeOnece) {
                loadSize--;
                break;
            }
            row = dataSet.next();
            long startTime = System.currentTimeMillis();
            // Type 2 only returns the target map and does not add it to the context list, keeping
            // memory flat while streaming.
            mdRow = getStdMdRow(row, rowMeta);
            Map<String, Object> matchData = match(mdRow, 2);
            matchTime += System.currentTimeMillis() - startTime;

            startTime = System.currentTimeMillis();
            writeTables(matchData, mdRow);
            writeTime += System.currentTimeMillis() - startTime;

        }
        long startTime = System.currentTimeMillis();
        // Flushes the partial last batch that writeTables leaves buffered below insertSizeOnece.
        writeTablesFinal();
        writeTime += System.currentTimeMillis() - startTime;

        // Holds the other batches' row count, match time and write time; without distribution all
        // three stay zero.
        Integer[] dataRes = new Integer[] { 0, 0, 0 };
        // 等待其他批次,返回最终结果
        if (isBatchDistribute) {
            dataRes = getDataResArr(mark);
        }
        logMsg.append(String.format(
                ResManager.loadKDString("查询数据条数为:%s。", "DIIntegrationService_20", "fi-bcm-business"), loadSize + dataRes[0]));
        // 分发执行时的处理
        if (isBatchDistribute) {
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("匹配,写入校验表共耗时:",
                    "DIIntegrationService_19", "fi-bcm-business"));
        } else {
            String matchTimeText = matchTime + dataRes[1] + "ms";
            logMsg.append(
                    String.format(ResManager.loadKDString("匹配成功，匹配过程耗时:%s。", "DIIntegrationService_13", "fi-bcm-business"), matchTimeText));
            String writeTimeText = writeTime + dataRes[2] + "ms";
            logMsg.append(
                    String.format(ResManager.loadKDString("校验表写入耗时：%s。", "DIIntegrationService_14", "fi-bcm-business"), writeTimeText));
        }
        sw.stop();
        startTime = System.currentTimeMillis();
        // Runs after all check rows are written and before clearData and outputData. It sets
        // ftraceid for merged rows, which buildSaveSql filters on, and fills fixDimMap, which
        // clearData reads.
        handleSums();
        long sumTime = System.currentTimeMillis() - startTime;
        logMsg.append(String.format(ResManager.loadKDString("数据汇总耗时:%s;", "DIIntegrationService_15", "fi-bcm-business"), sumTime + "ms"));

        // 清除旧数据
        startTime = System.currentTimeMillis();
        clearData();
        long clearTime = System.currentTimeMillis() - startTime;
        logMsg.append(String.format(ResManager.loadKDString("清数耗时:%s;", "DIIntegrateOutPut_4", "fi-bcm-business"), clearTime + "ms"));

        startTime = System.currentTimeMillis();
        outputData();
        long outTime = System.currentTimeMillis() - startTime;
        logMsg.append(String.format(ResManager.loadKDString("保存多维耗时：%s。", "DIIntegrateOutPut_3", "fi-bcm-business"), outTime + "ms"));

        afterExecute();
        String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? ""
                : (String) _ctx.getCustomParam("spendTimeMessage");
        _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
    }

    private void outputData() {
        String saveSql = buildSaveSql();
        prapara4Output(saveSql);
    }

    private String buildSaveSql() {
        // Selects matched, olap-ready rows of this execution whose fidnew equals ftraceid. Single
        // rows and the surviving row of each merged group pass, while rows whose ftraceid was set
        // to their group's max fidnew drop out. Extension fields are read from _sum columns,
        // dimensions from _t columns.
        StringBuilder sb = new StringBuilder();
        Set<String> extendFieldsLow = getExtendFieldsLow(extendFields);
        sb.append("select");
        for (String str : allTarDimLow) {
            if(extendFieldsLow.contains(str)) {
                sb.append(" f").append(str).append(FILED_SUM).append(",");
            }else {
                sb.append(" f").append(str).append(T_SUFFIX).append(",");
            }
        }
        sb.append(" fidnew");
        sb.append(" from ").append(convertTable);
        sb.append(" where fexecuteid = ").append(executeId);
        sb.append(" and fmatchingstatus = '1' and folapstatus = '1'");
        sb.append(" and fidnew = ftraceid");
        return sb.toString().toLowerCase();
    }

    private void prapara4Output(String saveSql) {
        // Reuses the context's ValueList, emptied first, and flushes it to the output every
        // insertSizeOnece rows. NOT_NEED_CLEARDATA is set on each flush because clearData has
        // already removed old data; the last flush runs even when no row is left.
        ValueList valueList = _ctx.getValueList();
        valueList.getValueList().clear();
        try(DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, saveSql);){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                valueList.addValue(getValueItem(row));
                if(valueList.getValueList().size() >= insertSizeOnece) {
                    _ctx.setValueList(valueList);
                    _ctx.putCustomParam(DIContextParam.NOT_NEED_CLEARDATA, true);
                    _output.output();
                    valueList.getValueList().clear();
                }
            }
        }
        _ctx.setValueList(valueList);
        _ctx.putCustomParam(DIContextParam.NOT_NEED_CLEARDATA, true);
        _output.output();
        valueList.getValueList().clear();
    }

    /**
     * Runs one distributed batch: loads the full source set, skips the first offset rows and
     * matches and buffers the next insertSizeOnece. For example, offset 2000 with insertSizeOnece
     * 1000 handles rows 2001 to 3000 and stops on row 3001. Failures are not thrown but recorded
     * with the batch through updateBatSql.
     */
    public void dohand(int offset, String mark, int batchnumber) {
        this.primaryKey = (String) _ctx.getCustomParam("primaryKey");
        int loadSize = 0;
        int theDataSize = 0;
        long matchTime = 0;
        long writeTime = 0;
        String msg = "";
        String status = DiBatchEnum.SUCCESS.getCode();
        try {
            DataSet dataSet = _provider.loadDataSet();
            RowMeta rowMeta = dataSet.getRowMeta();
            StdMdRow mdRow = null;
            Row row = null;
            int maxSize = offset + insertSizeOnece;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                loadSize++;
                if (loadSize > offset && loadSize <= maxSize) {
                    theDataSize++;
                    // match and write
                    long startTime = System.currentTimeMillis();
                    mdRow = getStdMdRow(row, rowMeta);
                    Map<String, Object> matchData = match(mdRow, 2);
                    matchTime += System.currentTimeMillis() - startTime;

                    startTime = System.currentTimeMillis();
                    writeTables(matchData, mdRow);
                    writeTime += System.currentTimeMillis() - startTime;
                } else if (loadSize > maxSize) {
                    break;
                }
            }
            long startTime = System.currentTimeMillis();
            writeTablesFinal();
            writeTime += System.currentTimeMillis() - startTime;
        } catch (Exception e) {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            // Messages longer than 1910 characters are cut to their first 1900.
            if (msg.length() > 1910) {
                msg = msg.substring(0, 1900);
            }
            status = DiBatchEnum.FAIL.getCode();
        }

        // 更新批次表
        updateBatSql(mark, batchnumber, theDataSize, matchTime, writeTime, msg, status);
    }

    private IValueItem getValueItem(Row row) {
        // Property names keep the target fields' original case while column names are lowercased
        // to match the row; idnew is added so output values can be related back to check rows.
        ValueItem valueItem = new ValueItem();
        for (String str : allTarFields) {
            String field = "f" + str + T_SUFFIX;
            if(extendFields.contains(str)) {
                field = "f" + str + FILED_SUM;
            }
            valueItem.setProperty(str, row.get(field.toLowerCase()));
        }
        valueItem.setProperty("idnew", row.get("fidnew"));
        return valueItem;
    }

    private void clearData() {
        // Old data is removed only when the output is not in merge mode, once per fixed-dimension
        // combination collected by setGroupids.
        _output.getTrgDefValuesByOut();
        if (!_output.isMerge()) {
            for (Pair<Map<String, String>, List<String>> fixDimPair : fixDimMap.values()) {
                Map<String, String> fixDim = fixDimPair.p1;
                List<String> idNews = fixDimPair.p2;
                // For EC or DC, the currency of the group's Entity replaces the placeholder.
                // If that currency is one of the entity's automatically converted currencies, no
                // old data is removed, and the row ids are handed to the output instead.
                if ("EC".equals(fixDim.get("Currency")) || "DC".equals(fixDim.get("Currency"))) {
                    String value = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, fixDim.get("Entity")).getCurrency();
                    Set<String> autoCvts = getAutoCvts(fixDim.get("Entity"), fixDim.get("Scenario"), fixDim.get("Year"), fixDim.get("Period"));
                    if (autoCvts.contains(value)) {
                        _output.getIdNews().addAll(idNews);
                        continue;
                    } else {
                        fixDim.put("Currency", value);

                    }
                }
                // The output's target default values are added last and overwrite any same-named
                // fixed dimension value.
                fixDim.putAll(_output.getTrgDefValuesByOut());
                Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
                _output.removeOldData(null, userDefDim2Mapped, null, fixDim, null);
            }
        }

    }

    // orgNum-->autoCvts
    private Set<String> getAutoCvts(String orgNum, String scenarioNum, String yearNum, String periodNum) {
        // Cached per thread under entity|scenario|year|period, e.g. "E1|S|Y|P". The entity's own
        // currency is removed from the set, so an EC or DC that resolves to it is still cleared in
        // clearData.
        return ThreadCache.get(orgNum + "|" + scenarioNum + "|" + yearNum + "|" + periodNum, () -> {
            Set<String> currencys = ConvertServiceHelper.getAutoPCByOrgNum(_ctx.getModel().p2, orgNum, scenarioNum, yearNum, periodNum);
            String orgEC = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, orgNum).getCurrency();
            currencys.remove(orgEC);
            return currencys;
        });
    }

    private void handleSums() {
        String sumSql = buildSumSql();
         getSumDataSet(sumSql);
    }

    private void getSumDataSet(String sumSql) {
        // Reads each group from the sum query, keys it by its non-numeric target values, and pairs
        // the sums with the detail rows via setGroupids, in chunks. sumMap holds each numeric sum
        // under its lowercased column name, e.g. famount_sum, plus maxfid.
        Map<String, Map<String,Object>> sumDataSet = new HashMap<>();
        Set<String> isNumericalValueLow = getExtendFieldsLow(isNumericalValue);
        Map<String, String> fixMimLowMap = getLowMap(fixDims);
        try(DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, sumSql);){
            StringBuilder sb = new StringBuilder();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> tempSumMap = new HashMap<>();
                Map<String,Object> sumMap = new HashMap<>();
                for (Field field : dataSet.getRowMeta().getFields()) {
                    String name = field.getName();
                    String nameLow = name.toLowerCase();
                    // A _sum column holds either a numeric sum, which is kept, or a grouped
                    // non-numeric extension value, which goes into the key. substring(1, length -
                    // 4) drops the leading f and the _sum suffix, so famount_sum gives amount.
                    if(nameLow.endsWith(FILED_SUM) && nameLow.length() > 4) {
                        String colName = nameLow.substring(1, nameLow.length() - 4);
                        if(isNumericalValueLow.contains(colName)) {
                            sumMap.put(nameLow, row.get(name));
                        }else if(allTarDimLow.contains(colName)){
                            tempSumMap.put(colName, (String) row.get(name));
                        }
                    }
                    else if("maxfid".equalsIgnoreCase(name)) {
                        sumMap.put("maxfid", row.get(name));
                    }else {
                        // For the remaining columns the leading f and the two-character suffix are
                        // dropped, so fentity_t gives entity; names not in allTarDimLow are
                        // ignored.
                        String fieldName = name.substring(1, name.length() - 2).toLowerCase();
                        if(allTarDimLow.contains(fieldName)){
                            tempSumMap.put(fieldName, (String) row.get(name));
                        }
                    }
                }
                // The key is built from the non-numeric target values in allTarDimLow order, each
                // followed by a comma. setGroupids builds the same key from the detail rows, so both
                // loops must skip the same columns in the same order.
                for (String dim : allTarDimLow) {
                    if(isNumericalValueLow.contains(dim)) {
                        continue;
                    }
                    sb.append(tempSumMap.get(dim)).append(",");
                }
                sumDataSet.put(sb.toString(), sumMap);
                sb.setLength(0);
                // 达到批量大小时处理一次
                if (sumDataSet.size() > insertSizeOnece) {
                    String dataSql = buildDataSql();
                    setGroupids(sumDataSet, dataSql, fixMimLowMap);
                    updateSumData(sumDataSet);
                    sumDataSet.clear();
                }
            }
        }
        // fixDimMap is empty until the first flush, so this branch runs at least once per job even
        // when there are no groups.
        if(sumDataSet.size() > 0 || fixDimMap.isEmpty()) {
            String dataSql = buildDataSql();
            setGroupids(sumDataSet, dataSql, fixMimLowMap);
            updateSumData(sumDataSet);
            sumDataSet.clear();
        }
    }


    private void updateSumData(Map<String, Map<String, Object>> dataSet) {
        // Runs each group's statements in turn and removes the group as it goes, leaving the
        // caller's map empty.
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataSet.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            Map<String, Object> value = next.getValue();
            List<String> updateSql = buildUpdateSql(value);
            for (String sql : updateSql) {
                DB.execute(BCMConstant.DBROUTE, sql);
            }
            iterator.remove();
        }
    }

    private List<String> buildUpdateSql(Map<String, Object> value) {
        // For a group with maxfid 9 and groupids "3,5,9", each statement sets ftraceid = 9 and
        // every numeric sum on the listed rows. Rows 3 and 5 then fail fidnew = ftraceid and only
        // row 9 is output. One statement is built per list that getGroupidsList returns.
        Long maxfid = (Long) value.get("maxfid");
        String groupids = (String) value.get("groupids");
        List<String> groupidsList = getGroupidsList(groupids);
        List<String> sqlList = new ArrayList<>(16);
        for (String groupid : groupidsList) {
            StringBuilder sb = new StringBuilder();
            sb.append("update ").append(convertTable);
            sb.append(" set ftraceid").append(" = ").append(maxfid);
            for (Map.Entry<String, Object> map : value.entrySet()) {
                String key = map.getKey();
                // Only the _sum entries become assignments; toPlainString writes the sums without
                // exponent notation.
                if ("maxfid".equals(key) || "groupids".equals(key) || !key.endsWith(FILED_SUM)) {
                    continue;
                }
                BigDecimal summoney = (BigDecimal) map.getValue();
                sb.append(",").append(key).append(" = ").append(summoney.toPlainString());
            }
            sb.append(" where fidnew in (").append(groupid).append(");");
            sqlList.add(sb.toString());
        }
        return sqlList;
    }

    private void setGroupids(Map<String, Map<String, Object>> dataMap, String dataSql,Map<String, String> fixMimLowMap) {
        // Reads every matched, olap-ready detail row of the execution and builds two keys for it:
        // the same grouping key as getSumDataSet, and a key of its fixed-dimension values. A row
        // whose grouping key is in dataMap has its fidnew appended to that group's comma-separated
        // groupids.
        Set<String> isNumericalValueLow = getExtendFieldsLow(isNumericalValue);
        try(DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, dataSql);){
            StringBuilder sb = new StringBuilder();
            StringBuilder dimsb = new StringBuilder();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> tempSumMap = new HashMap<>();
                Long idnew = 0L;
                for (Field field : dataSet.getRowMeta().getFields()) {
                    String name = field.getName();
                    String nameLow = name.toLowerCase();
                    if("fidnew".equalsIgnoreCase(name)) {
                        idnew = (Long) row.get(name);
                    }else if(nameLow.endsWith(FILED_SUM) && nameLow.length() > 4){
                        // Uses the same slicing as getSumDataSet so the two grouping keys line up.
                        String fieldName = nameLow.substring(1, name.length() - 4);
                        if(allTarDimLow.contains(fieldName)){
                            tempSumMap.put(fieldName, (String) row.get(name));
                        }
                    }else {
                        String fieldName = nameLow.substring(1, name.length() - 2);
                        if(allTarDimLow.contains(fieldName)){
                            tempSumMap.put(fieldName, (String) row.get(name));
                        }
                    }
                }
                // dimMap keys use the original case from fixDims, e.g. Currency, which clearData
                // and removeOldData read.
                Map<String, String> dimMap = new HashMap<>(16);
                for (String dim : allTarDimLow) {
                    if(isNumericalValueLow.contains(dim)) {
                        continue;
                    }
                    String dimValue = tempSumMap.get(dim);
                    sb.append(dimValue).append(",");
                    if(fixMimLowMap.containsKey(dim)) {
                        dimMap.put(fixMimLowMap.get(dim), dimValue);
                        dimsb.append(dimValue).append(",");
                    }
                }
                String key = sb.toString();
                sb.setLength(0);
                String dimStr = dimsb.toString();
                // fixDimMap is keyed by the fixDims column values, each followed by a comma. Per
                // combination it collects the idnew of every matched row, and clearData uses it to
                // scope removal of old data. It is filled only here, and getSumDataSet runs this
                // also when the sum query returned no group.
                if(fixDimMap.containsKey(dimStr)) {
                    fixDimMap.get(dimStr).p2.add(""+idnew);
                }else {
                    List<String> idNews = new ArrayList<>(16);
                    idNews.add("" + idnew);
                    fixDimMap.put(dimStr,Pair.onePair(dimMap, idNews));
                }
                dimsb.setLength(0);
                if(dataMap.containsKey(key)) {
                    dataMap.get(key).put("groupids"
                            , dataMap.get(key).get("groupids") == null ? ""+idnew
                                    : dataMap.get(key).get("groupids") + "," + idnew);
                }
            }
        }
    }

    private Map<String, String> getLowMap(Set<String> fixDims) {
        // Maps each lowercased dimension to its original case, e.g. audittrail to AuditTrail.
        Map<String, String> dimLowMap = new HashMap<>(16);
        for (String dim : fixDims) {
            dimLowMap.put(dim.toLowerCase(), dim);
        }
        return dimLowMap;
    }

    private String buildDataSql() {
        // Lists every non-numeric target column plus fidnew for matched, olap-ready rows. Unlike
        // buildSumSql it neither excludes rows with a message nor groups, so rows that have fmsg
        // still get into fixDimMap.
        Set<String> extendFieldsLow = getExtendFieldsLow(extendFields);
        Set<String> isNumericalValueLow = getExtendFieldsLow(isNumericalValue);
        StringBuilder sb = new StringBuilder();
        sb.append("select");
        for (String str : allTarDimLow) {
            if(isNumericalValueLow.contains(str)) {
                continue;
            }
            if(extendFieldsLow.contains(str)) {
                sb.append(" f").append(str).append(FILED_SUM).append(",");
            }else {
                sb.append(" f").append(str).append(T_SUFFIX).append(",");
            }
        }
        sb.append(" fidnew");
        sb.append(" from ").append(convertTable);
        sb.append(" where fexecuteid = ").append(executeId);
        sb.append(" and fmatchingstatus = '1' and folapstatus = '1'");
        return sb.toString().toLowerCase();
    }

    private Set<String> getAllTarDimLow() {
        // LinkedHashSet keeps the context's order, which the generated SQL and the grouping keys
        // follow.
        Set<String> allTarDim = new LinkedHashSet<>(16);
        for (String str : _ctx.getAllTarDim()) {
            allTarDim.add(str.toLowerCase());
        }
        return allTarDim;
    }

    private String buildSumSql() {
        // Groups matched, olap-ready rows without a message by every non-numeric target column and
        // sums the numeric extension fields. For targets entity, account and numeric amount it
        // gives: select max(fidnew) as maxfid, fentity_t, faccount_t, sum(famount_sum) as
        // famount_sum, count(*) ... group by fentity_t, faccount_t having count(*) > 1. Single
        // rows keep the ftraceid = fidnew they were inserted with.
        StringBuilder sb = new StringBuilder();
        sb.append("select max(fidnew) as maxfid,");
        Set<String> extendFieldsLow = getExtendFieldsLow(extendFields);
        Set<String> isNumericalValueLow = getExtendFieldsLow(isNumericalValue);
        for (String str : allTarDimLow) {
            if(extendFieldsLow.contains(str)) {
                if(isNumericalValueLow.contains(str)) {
                    sb.append(" sum(").append("f").append(str).append(FILED_SUM).append(") as f").append(str).append(FILED_SUM).append(",");
                }else {
                    sb.append(" f").append(str).append(FILED_SUM).append(",");
                }
            }else {
                sb.append(" f").append(str).append(T_SUFFIX).append(",");
            }
        }
        sb.append(" count(*)");
        sb.append(" from ").append(convertTable);
        sb.append(" where fexecuteid = ").append(executeId);
        sb.append(" and fmatchingstatus = '1' and folapstatus = '1'");
        sb.append(" and fmsg is null ");
        sb.append(" group by ");
        // index counts every column, skipped ones too, so the comma is left off only when the last
        // column itself is grouped; a trailing comma left by a skipped last column is cut below.
        int index = 0;
        for (String str : allTarDimLow) {
            index++;
            if(isNumericalValueLow.contains(str)) {
                continue;
            }
            String lastStr = T_SUFFIX;
            if(extendFieldsLow.contains(str)) {
                lastStr = FILED_SUM;
            }
            if (index == allTarDimLow.size()) {
                sb.append(" f").append(str).append(lastStr);
            } else {
                sb.append(" f").append(str).append(lastStr).append(",");
            }
        }
        if(sb.toString().endsWith(",")) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(" having count(*) > 1");//去掉只有一条数据的 不需要更新汇总值
        return sb.toString().toLowerCase();
    }

    private Set<String> getExtendFieldsLow(Collection<String> extendFields) {
        // Used for any collection of field names, not only extension fields.
        Set<String> toLowSet = new HashSet<>(16);
        for (String str : extendFields) {
            toLowSet.add(str.toLowerCase());
        }
        return toLowSet;
    }

    /**
     * 写入剩余未满批的映射表和校验表数据.
     */
    private void writeTablesFinal() {
        // The mapping trace is skipped whenever the global di_notWriteMappingTrace parameter is
        // on; the check table is always flushed.
        if(!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")){
            writeMappingTableFinal();
        }
        writeCheckTableFinal();
    }

    private void writeCheckTableFinal() {
        if(obParamsCheckTable.size() <= 0) {
            return;
        }
        // Rebuilds the same column list as writeCheckTable, with the _s source columns after
        // olapstatus, so the buffered arrays line up with the columns.
        List<String> fields = getCheckTableField();
        List<String> allSrcFields = new ArrayList<>(_ctx.getAllSrcDim());
        List<String> allSrcDims4Table = allSrcFields.stream().filter(d -> !singleDimMapExtend.containsValue(d)).map(String::toLowerCase).collect(Collectors.toList());
        fields.addAll(allSrcDims4Table.stream().map(dim -> dim + DIExtendIntegrationService.S_SUFFIX).collect(Collectors.toList()));
        List<String> insertFields = new ArrayList<>(fields.size());
        fields.forEach(f -> insertFields.add("f" + f));
        insertData(obParamsCheckTable, insertFields, convertTable);
        obParamsCheckTable.clear();
    }

    private void writeMappingTableFinal() {
        if (obParamsMappingTable.size() <= 0) {
            return;
        }
        // Column order matches the arrays built in writeMappingTable.
        List<String> insertFields = Arrays.asList("fid", "fexeid",
                "fmatchdataid", "fmappingid",
                "fyearnum", "fperiodnum");
        insertData(obParamsMappingTable, insertFields, "t_di_mappingtrace");
        obParamsMappingTable.clear();
    }

    private void writeTables(Map<String, Object> matchData, StdMdRow mdRow) {
        // A fresh global id becomes idnew before either write, so the trace's matchdataid and the
        // check row's fidnew and ftraceid carry the same value.
        matchData.put("idnew", GlobalIdUtil.genGlobalLongId());
        if(!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")){
            writeMappingTable(matchData, executeId);
        }
        writeCheckTable(matchData, mdRow);
    }

    /**
     * 按行在内存中写 校验表到数据库, 分发执行不需要重新计算汇总字段
     */
    private void writeCheckTable(Map<String, Object> matchData, StdMdRow mdRow) {
        // Builds one array in getCheckTableField order followed by the source values, buffers it,
        // and inserts once insertSizeOnece arrays are held. traceid starts equal to idnew.
        // olapstatus is "1" only when every _t value is non-empty and not IGNORE and
        // matchingstatus is true; a row whose entity_t is "" gets "0".
        List<String> fields = getCheckTableField();
        // olapstatus is the last field, so its index is size - 1; the _s columns are appended
        // after it and do not shift it.
        int idx_olap = fields.size() - 1;
        List<String> allSrcFields = new ArrayList<>(_ctx.getAllSrcDim());
        List<String> allSrcDims4Table = allSrcFields.stream().filter(d -> !singleDimMapExtend.containsValue(d)).map(String::toLowerCase).collect(Collectors.toList());
        Recorder<Boolean> need = new Recorder<>(true);
        matchData.put("executeid", executeId);
        List<Object> l = new ArrayList<>(fields.size() * 2);
        fields.forEach(f -> {
            if (f.equalsIgnoreCase("olapstatus")) {
                l.add(null);
            } else if (f.equalsIgnoreCase("traceid")) {
                l.add(matchData.get("idnew"));
            } else if (f.endsWith(FILED_SUM)) {
                l.add(matchData.get(f));
            } else {
                Object obj = matchData.get(f);
                if (((ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase(obj.toString())) && f.endsWith(T_SUFFIX)) || ("matchingstatus".equals(f) && !(Boolean) obj)) {
                    need.setRecord(false);
                }
                l.add(obj);
            }
        });
        if (need.getRecord()) {
            l.set(idx_olap, "1");
        } else {
            l.set(idx_olap, "0");
            need.setRecord(true);
        }
        // Source values are read from the streamed row by lowercased name; getStdMdRow left out
        // the empty ones.
        allSrcDims4Table.forEach(f -> l.add(mdRow.get(f)));
        obParamsCheckTable.add(l.toArray());
        if(obParamsCheckTable.size() < insertSizeOnece) {
            return;
        }
        // The _s names are added only when flushing, because getCheckTableField returns a new list
        // on each call.
        fields.addAll(allSrcDims4Table.stream().map(dim -> dim + S_SUFFIX).collect(Collectors.toList()));
        List<String> insertFields = new ArrayList<>(fields.size());
        fields.forEach(f -> insertFields.add("f" + f));
        insertData(obParamsCheckTable,insertFields,convertTable);
        obParamsCheckTable.clear();
    }

    private List<String> getCheckTableField() {
        // This order fixes the layout of every check-table array: target _t columns, extension
        // _sum columns, then the fixed columns with olapstatus last. writeCheckTable and
        // writeCheckTableFinal rely on that last position.
        List<String> fields = new ArrayList<>(20);
        handleDims.forEach(dim -> fields.add(dim.toLowerCase() + T_SUFFIX));
        extendFields.forEach(f -> fields.add(f.toLowerCase() + FILED_SUM));
        fields.add("idnew");
        fields.add("impid");
        fields.add("matchingstatus");
        fields.add("msg");
        fields.add("executeid");
        fields.add("traceid");
        fields.add("olapstatus");
        return fields;
    }

    /**
     * 按行在内存中写 映射表数据，满批时写入数据库
     */
    private void writeMappingTable(Map<String, Object> matchData, Long executeId) {
        // Only matched rows that a mapping row filled leave a mapping trace.
        if (!(Boolean) matchData.get("matchingstatus") || matchData.get("mappingid") == null) {
            return;
        }
        // mappingid is removed from the target map and its ids are joined with ";", so ids 11 and
        // 12 give "11;12" in set iteration order. The trace stores the execution, the row's idnew
        // and the context's year and period numbers.
        long id = GlobalIdUtil.genGlobalLongId();
        List<String> fields = Arrays.asList("id", "exeid",
                "matchdataid", "mappingid",
                "yearnum", "periodnum");
        StringBuilder sbMappingId = new StringBuilder();
        ((Iterable<Long>) matchData.remove("mappingid")).forEach(mappingId -> sbMappingId.append(mappingId.toString()).append(";"));
        List<Object> l = new ArrayList<>(fields.size());
        l.add(id);
        l.add(executeId);
        l.add(matchData.get("idnew"));
        l.add(sbMappingId.substring(0, sbMappingId.length() - 1));
        l.add(_ctx.getFy().p2);
        l.add(_ctx.getPeriod().p2);
        obParamsMappingTable.add(l.toArray());
        if(obParamsMappingTable.size() < insertSizeOnece) {
            return;
        }
        List<String> insertFields = new ArrayList<>(fields.size());
        fields.forEach(f -> insertFields.add("f" + f));
        insertData(obParamsMappingTable, insertFields, "t_di_mappingtrace");
        obParamsMappingTable.clear();

    }

    private StdMdRow getStdMdRow(Row row, RowMeta rowMeta) {
        // Column names lose their first character, the leading f, so faccount becomes account.
        // Null and empty values are left out, so matchRow sees them as missing.
        StdMdRow mdRow;
        mdRow = new StdMdRow();
        for (Field field : rowMeta.getFields()) {
            Object v = row.get(field.getName());
            if (v != null && StringUtils.isNotEmpty(v.toString())) {
                mdRow.put(field.getName().substring(1), v);
            }
        }
        return mdRow;
    }

    private void efficiencyFirst(boolean needImport) {
        // In-memory path. Export only runs exportOnly and returns. Otherwise every source row is
        // loaded and matched with type 1, so each target map is collected in the context, and all
        // of them are written in one transaction. Only OpExecuteAll sends the value list to the
        // output.
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();

        checkExtModelLockStatus();
        // 导出逻辑
        if (this.operation == DIOperationEnum.OpExport) {
            exportOnly();
            log.info(String.format(
                    ResManager.loadKDString("集成方案[%s]导出耗时", "DIIntegrationService_0", "fi-bcm-business"), _ctx.getSchema().p2));
            appendSpendTimeMessage(sw, logMsg,
                    ResManager.loadKDString("导出耗时:", "DIIntegrationService_1", "fi-bcm-business"));
            sw.stop();
            return;
        }
        if (needImport) {
            beforeExecute();
            log.info(String.format(
                    ResManager.loadKDString("集成方案[%s]预处理耗时", "DIIntegrationService_2", "fi-bcm-business"), _ctx.getSchema().p2));
            appendSpendTimeMessage(sw, logMsg,
                    ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
        }
        // 加载源数据
        IDataSet<IRow> ds = _provider.loadData();
        this.primaryKey = (String) _ctx.getCustomParam("primaryKey");
        log.info(String.format(ResManager.loadKDString("集成方案[%1$s]查询数据耗时,源数据条数为%2$s", "DIIntegrationService_4",
                "fi-bcm-business"), _ctx.getSchema().p2, ((StdMdDataSet) ds).getSize()));
        logMsg.append(String.format(ResManager.loadKDString("查询数据条数为:%s", "DIIntegrationService_5", "fi-bcm-business"),
                ((StdMdDataSet) ds).getSize()));
        appendSpendTimeMessage(sw, logMsg,
                ResManager.loadKDString("查询数据耗时:", "DIIntegrationService_6", "fi-bcm-business"));

        // Collectors.toMap fails with IllegalStateException when two rows share a primary key
        // value, so key values must be unique. ds is then nulled, leaving the map as the only
        // holder of the rows.
        dsMap = ((StdMdDataSet) ds).getRows().stream().collect(Collectors.toMap(r -> r.get(this.primaryKey), r -> r));
        ds = null;

        // Type 1 appends each target map to the databaseset list that writeTables() reads.
        dsMap.forEach((k, row) -> match(row, 1));
        log.info(String.format("DIExtendIntegrationService.countNotMatchNum: %s",
                _ctx.getCustomParam("countNotMatchNum") == null ? "0" : _ctx.getCustomParam("countNotMatchNum").toString()));

        log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "DIIntegrationService_7", "fi-bcm-business"),
                _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, logMsg,
                ResManager.loadKDString("匹配过程耗时:", "DIIntegrationService_8", "fi-bcm-business"));

        writeTables(); // 正式的集成逻辑走这儿
        log.info(String.format(ResManager.loadKDString("集成方案[%s]写入反差表耗时", "DIIntegrationService_9", "fi-bcm-business"),
                _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, logMsg,
                ResManager.loadKDString("写入校验表耗时:", "DIIntegrationService_10", "fi-bcm-business"));

        // 输出到多维DB
        if (this.operation == DIOperationEnum.OpExecuteAll) {
            _output.output();
        }
        log.info(String.format(ResManager.loadKDString("集成方案[%s]输出olap耗时", "DIIntegrationService_11", "fi-bcm-business"),
                _ctx.getSchema().p2));

        afterExecute();
        sw.stop();
        String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? ""
                : (String) _ctx.getCustomParam("spendTimeMessage");
        _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
    }

    private void writeTables() {
        // Nothing is written for export or when no row was collected. Otherwise idnew assignment,
        // mapping trace and check table run in one required transaction. Any failure rolls it back
        // and surfaces as a KDBizException carrying the first cause message.
        if (this.operation == DIOperationEnum.OpExport) {
            return;
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) _ctx.getCustomParam("databaseset");
        if (ObjectUtils.isEmpty(rows)) {
            return;
        }
        TXHandle tx = TX.required();
        try {
            setIDnew(rows);
            if(!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")){
                writeMappingTable(rows, this.executeId);
            }
            writeCheckTable(rows);
        } catch (Throwable t) {
            tx.markRollback();
            log.error("--doExecute--:\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
        } finally {
            tx.close();
        }
    }

    /**
     * Maps one source row to a target map with lowercased keys: each dimension as name plus _t,
     * each extension field as name plus _sum, plus matchingstatus, impid and possibly msg and
     * mappingid. Simple mappings run first, then default mappings fill any dimension still absent.
     * A dimension with neither sets matchingstatus false. Type 1 also stores the map in the
     * context; type 2 only returns it.
     */
    public Map<String, Object> match(IRow row, int type) {
        Map<String, Object> targetMap = new HashMap<>(16);
        targetMap.put("matchingstatus", true);
        //1.获取映射成功的 不需要重复匹配
        for (String dim : this.handleDims) {
            // Putting null reserves the key, so the containsKey check below skips these
            // dimensions.
            if(notNeedMatch.contains(dim)){
                //场景、年、期间不参与匹配，由repairTarget统一赋值
                targetMap.put(dim.toLowerCase() + T_SUFFIX, null);
            }
            // A mapping row can fill several target dimensions at once, so a key filled earlier is
            // not matched again.
            if (targetMap.containsKey(dim.toLowerCase() + T_SUFFIX))
                continue;
            if (_ctx.getSimpleMappingByKey(dim) != null) {
                // When index codes are used and getConbineIdSet returns p1 true, only mapping rows
                // whose id is in p2 are tried; otherwise all are tried in order. The first mapping
                // row whose source conditions hold ends the search for this dimension.
                Pair<Boolean, Set<Long>> idSetRes = isNotUseIndexCode ? null : DIIntegrationUtil.getConbineIdSet(_ctx, row, dim);
                for (DIMappedRow simpleRow : _ctx.getSimpleMappingByKey(dim)) {
                    if (isNotUseIndexCode || idSetRes == null || !idSetRes.p1
                            || idSetRes.p2.contains(simpleRow.getId())) {
                        if(matchRow(row, simpleRow, targetMap)) {
                            break;
                        }
                    }
                }
            }
        }
        //2.默认维度兜底匹配
        for (String dim : this.handleDims) {
            if (targetMap.containsKey(dim.toLowerCase() + T_SUFFIX))
                continue;
            if (ObjectUtils.isEmpty(this._ctx.getDefMapping().get(dim))) {
                targetMap.put("matchingstatus", false);
                continue;
            }
            String tarMem = this._ctx.getDefMapping().get(dim).get(0);
            // A default of "Process" itself is resolved from the entity already in the map: a leaf
            // entity gets EIRpt and any other gets CSTE, so the entity target must be set by then.
            if (dim.equals(DimTypesEnum.PROCESS.getNumber()) && DimTypesEnum.PROCESS.getNumber().equals(tarMem)) {
                String orgNum = (String) targetMap.get(DimTypesEnum.ENTITY.getNumber().toLowerCase() + T_SUFFIX);
                tarMem = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, orgNum).isLeaf() ? "EIRpt"
                        : "CSTE";
            }
            targetMap.put(dim.toLowerCase() + T_SUFFIX, tarMem);
        }

        // Runs after both passes, so mapping rows can never change scenario, year or period.
        this.repairTarget(targetMap);
        // Extension values come from the mapped source column. Numeric ones become BigDecimal,
        // with null as 0; date ones must already be a Date; all others pass through unchanged.
        extendFields.forEach(f -> {
            if(isNumericalValue.contains(f)) {
                targetMap.put(f.toLowerCase() + FILED_SUM, getNumericalValue(f, row.get(singleDimMapExtend.get(f))));
            }else if(isDateValue.contains(f)){
                targetMap.put(f.toLowerCase() + FILED_SUM, getDateValue(f, row.get(singleDimMapExtend.get(f))));
            }else {
                targetMap.put(f.toLowerCase() + FILED_SUM, row.get(singleDimMapExtend.get(f)));
            }
        });
        targetMap.put("impid", row.get(this.primaryKey));

        if (type == 1) {
            this.setDataSet4Check(targetMap);
        }
        //记录匹配失败的数量
        if(!(boolean)targetMap.get("matchingstatus")){
            countNotMatchNum();
        }
        return targetMap;
    }

    private Date getDateValue(String fieldNumber, Object fieldVaule) {
        // A non-Date value fails the cast with ClassCastException, which is reported as a
        // KDBizException naming the field.
        if (fieldVaule == null) {
            return null;
        }
        try {
            return (Date) fieldVaule;
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "集成源字段“%s”的值不是日期类型，请与拓展成员的数据类型一致，或者修改拓展成员的数据类型。", "XExtendOutPut_1", "fi-bcm-business"),
                    fieldNumber));
        }
    }

    private void repairTarget(Map<String, Object> targetMap) {
        targetMap.put(SysDimensionEnum.Scenario.getNumber().toLowerCase() + T_SUFFIX,
                _ctx.getScene().p2);
        targetMap.put(SysDimensionEnum.Year.getNumber().toLowerCase() + T_SUFFIX, _ctx.getFy().p2);
        targetMap.put(SysDimensionEnum.Period.getNumber().toLowerCase() + T_SUFFIX,
                _ctx.getPeriod().p2);
    }

    private boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {
        // Every source condition must hold. An empty source value counts as "*": a concrete
        // condition then fails, while a "*" condition accepts any value and keeps it in starTar,
        // the last one winning. Each target column still null is then filled, with "*" meaning the
        // member numbered starTar. Returns true whenever the conditions hold, even if no column
        // was filled.
        String starTar = "";
        // 对源列匹配
        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            String srcKey = src.getKey();
            String v = r.get(srcKey) == null ? "" : r.get(srcKey).toString();
            if (StringUtils.isEmpty(v))
                v = ALL;
            if (!ALL.equals(src.getValue().get(0)) && !ALL.equals(v)) {
                if (!DICompare.isMatch(src, v))
                    return false;
            } else if (!ALL.equals(src.getValue().get(0)) && ALL.equals(v))
                return false;
            else
                starTar = ALL.equals(v) ? "" : v;
        }
        // 源列匹配成功后，对目标列赋值
        Long mappingId = 0L;
        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            String dimNum = tar.getKey();
            String tarLowerNum = dimNum.toLowerCase() + T_SUFFIX;
            if (targetMap.get(tarLowerNum) != null)
                continue;
            mappingId = mappedRow.getId();
            String value = tar.getValue();
            // Example: a "*" source condition with value "acc01" and a "*" target store the
            // member's stored number, such as "ACC01", found ignoring case. With no such member
            // the value is "" and a message is appended, capped at 2000 characters.
            if(ALL.equals(value)){
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dimNum, starTar);
                targetMap.put(tarLowerNum, m == null ? "" : m.getNumber());
                if (m == null) {
                    String msg = (String) targetMap.getOrDefault("msg", "");
                    msg += String.format(ResManager.loadKDString("目标维度“%1$s”不存在编码为“%2$s”的成员。", "DIIntegrationService_16", "fi-bcm-business"), dimNum, starTar);
                    targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                }
            }else {
                targetMap.put(tarLowerNum, value);
            }
        }
        // The mapping row id is recorded only if the row filled at least one column, so only
        // contributing rows are traced.
        if (mappingId != 0) {
            Set<Long> mid = (Set<Long>) targetMap.getOrDefault("mappingid", new HashSet<>());
            mid.add(mappingId);
            targetMap.put("mappingid", mid);
        }
        return true;
    }

    private void setDataSet4Check(Map<String, Object> targetMap) {
        // Creates the list on the first call and puts it back into the context each time.
        List<Map<String, Object>> rows = (_ctx.getCustomParam("databaseset") == null ? new ArrayList<>(10)
                : (List<Map<String, Object>>) _ctx.getCustomParam("databaseset"));
        rows.add(targetMap);
        _ctx.putCustomParam("databaseset", rows);
    }

    @Override
    protected void beforeExecute() {
        // Only OpExecuteAll imports source data, through the service chosen by the source product,
        // and writes its filter log to the context. This execution's earlier conversion and
        // mapping rows are then deleted, so a rerun starts from empty tables.
        super.beforeExecute();
        if (DIOperationEnum.OpExecuteAll == this.operation) {
            Map<String, Object> otherParam = new HashMap<>(16);
            otherParam.put("serviceParam", _ctx.getCustomParam(DIContextParam.SERVICE_PARAM));
            otherParam.put("callid", _ctx.getCustomParam("callid"));
            otherParam.put("selfExeId", _ctx.getCustomParam("executeId"));
            Map<String, Object> result = DIImportDataFactory.getImportDataService(_ctx.getSrcProduct().getNumber())
                    .importData(_ctx.getSchema().p1, executeId, _ctx.getModel().p1,
                            _ctx.getScene().p1, _ctx.getFy().p1, _ctx.getPeriod().p1,
                            _ctx.getCurrency().p1, _ctx.getOrg().p1, otherParam);
            writeFilterLog2Ctx(result);
        }
        //清除上一次集成数据
        deleteConvertDataByExeId(executeId, convertTable);
        deleteMappingDataByExeId(executeId);
    }

    @Override
    protected void afterExecute() {
        releaseSpace();
    }

    private void checkExtModelLockStatus() {
        // The lock scope is the context's single entity, scenario, year and period. Currency 0
        // leaves the currency set empty; DC or EC is replaced by the entity's own currency id, and
        // any other currency is used as is. Any locked record stops the run.
        Set<Long> org = Sets.newHashSet(_ctx.getOrg().p1);
        Set<Long> scenario = Sets.newHashSet(_ctx.getScene().p1);
        Set<Long> fy = Sets.newHashSet(_ctx.getFy().p1);
        Set<Long> period = Sets.newHashSet(_ctx.getPeriod().p1);
        Set<Long> currency = new HashSet<>(16);
        if (_ctx.getCurrency().p1.longValue() != 0L) {
            IDNumberTreeNode node = MemberReader.findCurrencyMemberById(_ctx.getModel().p2, (Long)_ctx.getCurrency().p1);
            switch(node.getNumber()) {
                case "DC":
                case "EC":
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(_ctx.getModel().p2, (Long)_ctx.getOrg().p1);
                    String currencyNum = orgNode.getCurrency();
                    IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(_ctx.getModel().p2, currencyNum);
                    currency.add(currencyNode.getId());
                    break;
                default:
                    currency.add(_ctx.getCurrency().p1);
            }
        }

        DynamicObjectCollection lockedData = ExtDataLockServiceHelper.isLocked(_ctx.getModel().p1,
                this.extendsModel.getId(), org, scenario, fy, period, currency);
        if (lockedData.isEmpty()) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("拓展模型已被锁定，不能执行集成。", "DIIntegrationService_21", "fi-bcm-business"));
    }

    private void releaseSpace() {
        // Drops the in-memory rows, extension model, mappings and value list held in the context
        // once a run ends.
        _ctx.putCustomParam(DATA_SET, null);
        _ctx.putCustomParam("extendModel", null);
        _ctx.clearAllMapping();
        _ctx.setValueList(null);
    }

    private void writeCheckTable(List<Map<String, Object>> rows) {
        // Batch form of the streaming writeCheckTable. traceid is left null here because
        // handleSums sets it. The shared Recorder is reset after each failing row, so rows are
        // judged independently. handleSums runs only for OpExecuteAll with at least one row, and
        // then all rows are inserted at once.
        List<String> fields = this.getCheckTableField();
        int idx_olap = fields.size() - 1;
        List<String> allSrcFields = new ArrayList<>(_ctx.getAllSrcDim());
        List<String> allSrcDims4Table = allSrcFields.stream().filter(d -> !singleDimMapExtend.containsValue(d)).map(String::toLowerCase).collect(Collectors.toList());
        List<Object[]> obParams = new ArrayList<>(rows.size());

        Recorder<Boolean> need = new Recorder<>(true);
        rows.forEach(r -> {
            r.put("executeid", this.executeId);
            List<Object> l = new ArrayList<>(fields.size() * 2);
            fields.forEach(f -> {
                if (f.equalsIgnoreCase("traceid") || f.equalsIgnoreCase("olapstatus")) {
                    l.add(null);
                } else if (f.endsWith(FILED_SUM)) {
                    l.add(r.get(f));
                } else {
                    Object obj = r.get(f);
                    if (((ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase(obj.toString())) && f.endsWith(T_SUFFIX)) || "matchingstatus".equals(f) && !(Boolean) obj) {
                        need.setRecord(false);
                    }
                    l.add(obj);
                }
            });
            if (need.getRecord()) {
                l.set(idx_olap, "1");
            } else {
                l.set(idx_olap, "0");
                need.setRecord(true);
            }
            // Source values are taken from dsMap by impid, and the entry is removed afterwards to
            // release memory.
            allSrcDims4Table.forEach(f -> l.add(this.dsMap.get(r.get("impid")).get(f)));
            this.dsMap.remove(r.get("impid"));
            obParams.add(l.toArray());
        });
        // Appended after idx_olap was computed, so olapstatus keeps its index.
        fields.addAll(allSrcDims4Table.stream().map(dim -> dim + S_SUFFIX).collect(Collectors.toList()));
        if(obParams.size() > 0 && this.operation == DIOperationEnum.OpExecuteAll) {
            handleSums(obParams, fields, idx_olap);
        }
        List<String> insertFields = new ArrayList<>(fields.size());
        fields.forEach(f -> insertFields.add("f" + f));
        insertData(obParams,insertFields,convertTable);
    }

    /**
     * 导出功能
     */
    private void exportOnly() {
        // Re-processes the rows already in the conversion table for this execution with olapstatus
        // '1'. The field order differs from getCheckTableField: traceid comes before impid, impid
        // is second to last and olapstatus last.
        List<String> fields = new ArrayList<>(20);
        handleDims.forEach(dim -> fields.add(dim.toLowerCase() + T_SUFFIX));
        extendFields.forEach(f -> fields.add(f.toLowerCase() + FILED_SUM));
        fields.add("idnew");
        fields.add("traceid");
        fields.add("impid");
        fields.add("olapstatus");
        int idx_olap = fields.size() - 1;
        int idx_impid = fields.size() - 2;
        String sql = getSql4OnlyExport(fields, this.executeId);
        IDataSet<IRow> ds = queryCheckTable4Export(convertTable, sql);
        List<Object[]> obParams = new ArrayList<>(10);
        List<Object[]> obParamsSum = new ArrayList<>(10);
        List<Object> impids = new ArrayList<>(10);
        ds.forEach(r -> {
            List<Object> l = new ArrayList<>(fields.size());
            // Rows whose idnew equals traceid were never merged or survived a merge. Their _sum
            // values and traceid are cleared so that the original values can be reloaded from the
            // import table. Other rows keep their values but lose traceid, so handleSums assigns
            // it again.
            if (r.get("idnew").equals(r.get("traceid"))) {
                fields.forEach(f -> {
                    if (f.endsWith(FILED_SUM) || f.equals("traceid")) {
                        l.add(null);
                    } else {
                        l.add(r.get(f));
                    }
                });
                impids.add(r.get("impid"));
                obParamsSum.add(l.toArray());
            } else {
                fields.forEach(f -> l.add(f.equals("traceid")? null : r.get(f)));
                obParams.add(l.toArray());
            }
        });
        if(impids.size() > 0) {
            repairSumRows(obParams, obParamsSum, impids, fields, idx_impid);
        }
        TXHandle tx = TX.required();
        try {
            handleSums(obParams, fields, idx_olap);

            Pair<List<Object[]>, List<String>> updateParamsPair = handleUpdateParams(obParams, fields);
            updateData(updateParamsPair.p1, updateParamsPair.p2, convertTable);
        } catch (Throwable e1) {
            // 兼容插件下发的complete
            if ("complete".equals(_ctx.getCustomParam("complete"))) {
                throw new KDBizException(e1.getMessage());
            }
            tx.markRollback();
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 30));
        } finally {
            tx.close();
        }
        // Runs after the transaction is closed, using the value list that handleSums built.
        _output.output();
    }

    /**
     * 汇总行的拓展字段值需从导入表重新取数
     * @param obParams obParams
     * @param obParamsSum obParamsSum
     * @param impids impids
     * @param fields fields
     * @param idx_impid idx_impid
     */
    private void repairSumRows(List<Object[]> obParams, List<Object[]> obParamsSum, List<Object> impids, List<String> fields, int idx_impid) {
        // Uses the import table's first primary key column other than fexecuteid; pkField drops
        // its f to match the StdMdRow keys. impids are queried in slices of 10000, so 25000 ids
        // take three queries. Each sum row's extension values are replaced by the raw import
        // values, and these rows are then appended after the others.
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, importTable);
        primaryKeys.remove("fexecuteid");
        String pk = primaryKeys.get(0);
        String pkField = pk.substring(1);
        //每1W条查询一次
        List<List<Object>> partition = Lists.partition(impids, MAX_BATCH_QUERYNUMS);
        StdMdDataSet rowSet = new StdMdDataSet();
        partition.forEach(list -> {
            String sql4Impid = getSql4Impid(pk, list);
            IDataSet<IRow> ds = queryCheckTable4Export(importTable, sql4Impid);
            rowSet.addAll(ds.getRows());
        });
        Map<Object, IRow> collect = rowSet.getRows().stream().collect(Collectors.toMap(r -> r.get(pkField), r -> r));
        Map<String, Integer> metricIndex = new HashMap<>(10);
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            if (f.endsWith(FILED_SUM)) {
                metricIndex.put(f.replace(FILED_SUM, ""), i);
            }
        }
        obParamsSum.forEach(params -> {
            IRow iRow = collect.get(params[idx_impid]);
            extendFields.forEach(f -> params[metricIndex.get(f.toLowerCase())] = iRow.get(singleDimMapExtend.get(f)));
        });
        obParams.addAll(obParamsSum);
    }

    private String getSql4Impid(String pk, List<Object> ids) {
        // Selects every source column mapped to an extension field plus the key, for this
        // execution and the given ids; the ids are written unquoted via String.valueOf.
        StringBuilder sql = new StringBuilder();
        StringBuilder selector = new StringBuilder();
        singleDimMapExtend.values().forEach(d -> selector.append("f").append(d).append(","));
        selector.append(pk);
        sql.append("SELECT ").append(selector);
        sql.append(" FROM ").append(importTable);
        sql.append(" WHERE ").append("fexecuteid").append(" = ").append(this.executeId);
        sql.append(" AND ").append(pk).append(" in (").append(ids.stream().map(String::valueOf).collect(Collectors.joining(","))).append(")").append(";");
        return sql.toString();
    }

    private String getSql4OnlyExport(List<String> fields, Long executeId) {
        // Each field gets the f prefix, and the trailing comma of the column list is cut.
        StringBuilder sql = new StringBuilder();
        StringBuilder selector = new StringBuilder();
        fields.forEach(d -> selector.append("f").append(d).append(","));
        sql.append("SELECT ").append(selector.substring(0, selector.length()-1));
        sql.append(" FROM ").append(convertTable);
        sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId)
                .append(" AND ").append("folapstatus = '1' ");
        sql.append(";");
        return sql.toString();
    }

    private StdMdDataSet queryCheckTable4Export(String table, String sql) {
        // Works like getStdMdRow over a query result: keys lose the leading f and empty values are
        // left out.
        StdMdRow mdRow;
        StdMdDataSet rowSet = new StdMdDataSet();
        try (DataSet dataSet = DB.queryDataSet(table, BCMConstant.DBROUTE, sql);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                mdRow = new StdMdRow();
                for (Field field : dataSet.getRowMeta().getFields()) {
                    Object v = row.get(field.getName());
                    if (v != null && kd.bos.util.StringUtils.isNotEmpty(v.toString())) {
                        mdRow.put(field.getName().substring(1), v);
                    }
                }
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;
    }

    private Pair<List<Object[]>, List<String>> handleUpdateParams(List<Object[]> obParams, List<String> fields) {
        // Projects each row onto the columns updated by export: extension _sum columns, then
        // traceid, olapstatus and idnew last, the order updateData expects.
        List<String> reFields = new ArrayList<>(10);
        extendFields.forEach(f -> reFields.add(f.toLowerCase() + FILED_SUM));
        reFields.add("traceid");
        reFields.add("olapstatus");
        reFields.add("idnew");
        List<Object[]> reParams = new ArrayList<>(10);
        obParams.forEach(params -> {
            List<Object> l = new ArrayList<>(reFields.size());
            reFields.forEach(ref -> {
                for (int i = 0; i < fields.size(); i++) {
                    if (ref.equals(fields.get(i))) {
                        l.add(params[i]);
                    }
                }
            });
            reParams.add(l.toArray());
        });
        reFields.forEach(f -> f = "f" + f);
        return Pair.onePair(reParams, reFields);
    }

    /**
     * 按idnew批量更新指定字段
     *
     * @param obParams  obParams
     * @param fieldList 字段集合
     * @param table     表名称
     */
    private void updateData(List<Object[]> obParams, List<String> fieldList, String table) {
        // Writes col=? for each field and turns the idnew entry into the where clause by cutting
        // the trailing comma, so idnew must come last. For fields amount_sum, traceid, olapstatus,
        // idnew it gives: update t set famount_sum=?,ftraceid=?,folapstatus=? where fidnew=?. Runs
        // as one batch on the bcm route.
        if (obParams.isEmpty()) {
            return;
        }
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ").append(table).append(" set ");
        StringBuilder sqlParam = new StringBuilder();
        fieldList.forEach(f -> {
            if (!("f" + f).equalsIgnoreCase("fidnew")) {
                sqlParam.append("f").append(f).append("=").append("?").append(",");
            } else {
                sqlParam.delete(sqlParam.length() - 1, sqlParam.length()).append(" where ").append("f").append(f)
                        .append("=").append("?");
            }
        });
        updateSql.append(sqlParam);
        DB.executeBatch(DBRoute.of("bcm"), updateSql.toString(), obParams);
    }

    /**
     * 记录匹配失败的数量
     */
    private void countNotMatchNum() {
        // Starts at 1 when the counter is absent; efficiencyFirst logs the total.
        _ctx.putCustomParam("countNotMatchNum",
                _ctx.getCustomParam("countNotMatchNum") == null ? 1 : (int)_ctx.getCustomParam("countNotMatchNum") + 1 );
    }


    @Override
    protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DIExtendDataProvider(_ctx);
    }
    @Override
    protected DIIOutput getOutput() {
        return new DIExtendIntegrateOutPut(_ctx);
    }

    /**
     * 校验必填字段，按唯一性设置跟踪id并汇总数值字段，生成输出值列表
     * @param obParams obParams
     * @param fields fields
     * @param idx_olap idx_olap
     */
    private void handleSums(List<Object[]> obParams, List<String> fields, int idx_olap) {
        // Index maps come from the field names: lowercased _t columns by dimension, lowercased
        // _sum columns by extension field, and the idnew and traceid positions. allTarIndex keys
        // keep the original case, in handleDims then extendFields order, to match the field entry
        // numbers. Required fields are checked first. Rows are then merged by unique key if any
        // entry has a unique check; otherwise every ready row traces itself.
        Map<String,Integer> metricIndex = new HashMap<>(10);
        Map<String,Integer> tarDimIndex = new HashMap<>(10);
        Map<String,Integer> otherIndex = new HashMap<>(10);
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            if (f.endsWith(T_SUFFIX)) {
                tarDimIndex.put(f.replace(T_SUFFIX, ""), i);
            } else if (f.equalsIgnoreCase("idnew") || f.equalsIgnoreCase("traceid")) {
                otherIndex.put(f, i);
            } else if (f.endsWith(FILED_SUM)) {
                metricIndex.put(f.replace(FILED_SUM, ""), i);
            }
        }
        Map<String, Integer> allTarIndex = new LinkedHashMap<>(10);
        Map<String, Integer> trueMetricIndex = new HashMap<>(metricIndex.size());
        this.handleDims.forEach(t -> allTarIndex.put(t, tarDimIndex.get(t.toLowerCase())));
        this.extendFields.forEach(e -> {
            allTarIndex.put(e, metricIndex.get(e.toLowerCase()));
            trueMetricIndex.put(e, metricIndex.get(e.toLowerCase()));
        });
        Map<String, Boolean> field2IsNecessary = new HashMap<>(2);
        Boolean isUnique = checkUnique(field2IsNecessary);
        resetDatasStatusByExtend(obParams, allTarIndex, idx_olap, field2IsNecessary);
        if(isUnique) {
            getUniQueDatas(obParams, allTarIndex, trueMetricIndex, otherIndex, idx_olap);
        }else {
            setTraceId(obParams, otherIndex, idx_olap);
        }
        buildValueList(obParams, allTarIndex, otherIndex, idx_olap);
    }

    private void buildValueList(List<Object[]> obParams, Map<String, Integer> allTarIndex, Map<String, Integer> otherIndex, int idx_olap) {
        // Adds only ready rows that trace themselves. The == test compares references: for
        // surviving rows, setTraceId and getUniQueDatas copy the idnew object itself into traceid,
        // while merged rows hold another row's id.
        ValueList values = _ctx.getValueList();
        obParams.forEach(params -> {
            if(params[idx_olap].equals("1")
                    && params[otherIndex.get("traceid")] == params[otherIndex.get("idnew")] ) {
                ValueItem valueItem = new ValueItem();
                allTarIndex.forEach((k,v)-> {
                    valueItem.setProperty(k, params[v]);
                });
                valueItem.setProperty("idnew", params[otherIndex.get("idnew")]);
                values.addValue(valueItem);
                _ctx.setValueList(values);
            }
        });
    }

    private void setTraceId(List<Object[]> obParams, Map<String, Integer> otherIndex, int idx_olap) {
        // Without unique checks no rows merge; rows whose olapstatus is not "1" keep a null
        // traceid and are skipped by buildValueList.
        obParams.forEach(params -> {
            if(!params[idx_olap].equals("1")) {
                return;
            }
            params[otherIndex.get("traceid")] = params[otherIndex.get("idnew")];
        });
    }

    private Boolean checkUnique(Map<String,Boolean> field2IsNecessary) {
        // Records for each field entry whether it is required, and returns true if any entry has a
        // unique check.
        Boolean isUnique = Boolean.FALSE;
        for (FieldEntry entry : extendsModel.getFieldEntry()) {
            field2IsNecessary.put(entry.getNumber(), entry.getIsNecessary());
            if(entry.getUniqueCheck()) {
                isUnique = Boolean.TRUE;
            }
        }
        return isUnique;
    }

    private void resetDatasStatusByExtend(List<Object[]> obParams, Map<String, Integer> allTarIndex, int idx_olap,
                                          Map<String, Boolean> field2IsNecessary) {
        // Sets olapstatus to "0" for a ready row when any required field is null or blank;
        // optional fields are skipped. For example, a required field holding "  " marks the row
        // "0", and the remaining fields are not checked.
        obParams.forEach(params -> {
            if(!params[idx_olap].equals("1")) {
                return;
            }
            for (Map.Entry<String, Boolean> entry : field2IsNecessary.entrySet()) {
                String fieldNumber = entry.getKey();
                if(!entry.getValue() && allTarIndex.get(fieldNumber) == null) {
                    continue;
                }
                int index = allTarIndex.get(fieldNumber);
                Object fieldVaule = params[index];
                if(!entry.getValue() || (fieldVaule != null && !kd.fi.bcm.fel.common.StringUtils.isBlank(fieldVaule.toString()))){
                    continue;
                }else {
                    params[idx_olap] = "0";
                    break;
                }
            }

        });
    }

    private BigDecimal getNumericalValue(String fieldNumber, Object fieldVaule) {
        // Null becomes 0; any other value is parsed from its text, so "12.50" gives 12.50, while
        // "abc" raises a KDBizException naming the field.
        if (fieldVaule == null) {
            return new BigDecimal(0);
        }
        try {
            return new BigDecimal(fieldVaule.toString());
        } catch (Exception e) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("集成源字段“%s”的值不是数值类型，请与拓展成员的数据类型保持一致，或修改拓展成员的数据类型。",
                            "XExtendOutPut_0", "fi-bcm-business"), fieldNumber));
        }
    }

    private void getUniQueDatas(List<Object[]> obParams, Map<String, Integer> allTarIndex, Map<String, Integer> metricIndex,
                                Map<String, Integer> otherIndex, int idx_olap) {
        // Numeric extension fields without a unique check are the summed ones; every other target
        // value, in allTarIndex order, forms the key. The first ready row with a key survives with
        // traceid = idnew. Each later row adds its numeric values into the survivor's array and
        // takes its traceid. Two rows with amounts 10 and 5 leave 15 on the first, and the second
        // is left out of the value list.
        Map<String,Object[]> uniqueKey2Value = new HashMap<>(4);
        Set<String> numericalFields = new HashSet<>(isNumericalValue.size());
        for (ExtFieldEntry entry : extendsModel.getExtFieldEntry()) {
            if(isNumericalValue.contains(entry.getExtField().getNumber()) && !entry.getUniqueCheck()){
                numericalFields.add(entry.getExtField().getNumber());
            }
        }

        obParams.forEach(params -> {
            if(!params[idx_olap].equals("1")) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            allTarIndex.forEach((tar,idx) -> {
                if(!numericalFields.contains(tar)) {
                    sb.append(params[idx]).append(",");
                }
            });
            String uniqueKey = sb.toString();
            if(uniqueKey2Value.containsKey(uniqueKey)) {
                Object[] sumRow = uniqueKey2Value.get(uniqueKey);
                metricIndex.forEach((tar,idx) -> {
                    if (numericalFields.contains(tar)) {
                        // Both values must be BigDecimal, as getNumericalValue produces them in
                        // match.
                        sumRow[idx] = ((BigDecimal)sumRow[idx]).add((BigDecimal)params[idx]);
                    }
                });
                // 累计数据的traceid为源数据的traceid
                params[otherIndex.get("traceid")] = sumRow[otherIndex.get("traceid")];
            }else {
                params[otherIndex.get("traceid")] = params[otherIndex.get("idnew")];
                uniqueKey2Value.put(uniqueKey, params);
            }
        });



    }

}
