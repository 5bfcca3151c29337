/*
 * Turns the execution's imported rows into cube values. The constructor resolves the import and
 * convert tables. beforeExecute re-imports the source when running everything and clears the
 * execution's earlier convert and mapping rows. Each row then goes through toValueItem and
 * matchRow to get its target members, and addToCell sums the rows that land on one cell. execute
 * handles all rows in one pass, while dohand handles one offset window of the provider's streamed
 * DataSet and records that batch. Both hand the summed ValueList to the context and let the output
 * write it.
 */
package kd.fi.bcm.business.integration.di.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.di.ctx.DICompare;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRow;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowSrc;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowTar;
import kd.fi.bcm.business.integration.di.output.DIIOutput;
import kd.fi.bcm.business.integration.di.output.DIIntegrateOutPut;
import kd.fi.bcm.business.integration.di.provider.DIDataProvider;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.provider.IDIDataProvider;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.enums.integration.di.DiBatchEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * DI integration into the model cube. Each imported row of the execution is matched: every
 * target dimension takes the member of the first single mapping row whose source conditions the
 * row meets, else the dimension's default member; combined mapping rows fill the dimensions they
 * target; scenario, year and period come from the context. A row with an unresolved dimension is
 * not integrated. The value is the row's single-metric field; the output writes the values.
 */
public class DIIntegrationService extends AbstractDIIntegrateService {

    /**
     * A source condition or target value of * is a wildcard; empty source values are read as *
     * too.
     */
    private static final String ALL = "*";
    /**
     * A target member with this value drops the whole row.
     */
    private static final String IGNORE = "IGNORE";

    private final DIOperationEnum operation;
    private final String convertTable;
    /**
     * Counts the rows toValueItem dropped on this instance; execute publishes it as notMatchNum,
     * and dohand does not.
     */
    private int notMatched;

    public DIIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        // The year and period numbers pick the level table. p1 says whether it exists, and p2
        // holds the import table name and the convert table name.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1,
                _ctx.getFy().p2, _ctx.getPeriod().p2);
        if (!levelTable.p1) {
            throw new KDBizException(ResManager.loadKDString("不存在转换表", "DIIntegrationService_12", "fi-bcm-business"));
        }
        importTable = levelTable.p2.p1;
        convertTable = levelTable.p2.p2;
        // An existing convertTable custom parameter is kept; this instance still uses the table it
        // resolved itself.
        if (_ctx.getCustomParam("convertTable") == null) {
            _ctx.putCustomParam("convertTable", convertTable);
        }
        // Without an operation parameter, the run counts as execute-all, which re-imports the
        // source in beforeExecute.
        operation = _ctx.getCustomParam("operation") == null ? DIOperationEnum.OpExecuteAll : _ctx.getCustomParam("operation");
        // importTable and executeId are inherited fields; executeId ties the deletes and the
        // imported rows to this run.
        executeId = _ctx.getCustomParam("executeId");
    }

    @Override
    protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DIDataProvider(_ctx);
    }

    @Override
    protected DIIOutput getOutput() {
        return new DIIntegrateOutPut(_ctx);
    }

    @Override
    protected void beforeExecute() {
        super.beforeExecute();
        // Only execute-all refills the import table; other operations work on the rows already
        // imported for this execution.
        if (DIOperationEnum.OpExecuteAll == operation) {
            // The import service receives the service parameters, the call id and this execution's
            // id in otherParam.
            Map<String, Object> otherParam = new HashMap<>(4);
            otherParam.put("serviceParam", _ctx.getCustomParam("serviceParam"));
            otherParam.put("callid", _ctx.getCustomParam("callid"));
            otherParam.put("selfExeId", _ctx.getCustomParam("executeId"));
            Map<String, Object> result = DIImportDataFactory.getImportDataService(_ctx.getSrcProduct().getNumber())
                    .importData(_ctx.getSchema().p1, executeId, _ctx.getModel().p1, _ctx.getScene().p1,
                            _ctx.getFy().p1, _ctx.getPeriod().p1, _ctx.getCurrency().p1,
                            _ctx.getOrg().p1, otherParam);
            // The import result, with its success flag, counts and msg, goes to
            // writeFilterLog2Ctx.
            writeFilterLog2Ctx(result);
        }
        // Convert rows and mapping rows from an earlier run of this execution are removed before
        // matching, so a rerun does not add to them.
        deleteConvertDataByExeId(executeId, convertTable);
        deleteMappingDataByExeId(executeId);
    }

    @Override
    public void execute() {
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // beforeExecute runs first, because it refills and clears the execution's tables before
        // any row is loaded.
        beforeExecute();
        // Each stage label is passed to appendSpendTimeMessage together with the running stop
        // watch, in the order preprocessing, matching, writing.
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
        IDataSet<IRow> ds = _provider.loadData();
        Map<Map<String, Object>, ValueItem> cells = new LinkedHashMap<>(16);
        int size = 0;
        // Every loaded row counts toward size, including the rows that toValueItem drops.
        for (IRow row : ds) {
            size++;
            addToCell(cells, toValueItem(row));
        }
        logMsg.append(String.format(ResManager.loadKDString("查询数据条数为:%s。", "DIIntegrationService_20", "fi-bcm-business"), size));
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("匹配过程耗时:", "DIIntegrationService_13", "fi-bcm-business"));
        _ctx.setValueList(toValueList(cells));
        _output.output();
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("保存多维耗时:", "DIIntegrateOutPut_3", "fi-bcm-business"));
        sw.stop();
        _ctx.putCustomParam("notMatchNum", notMatched);
        // The output may leave its own spendTimeMessage in the context; that text is appended
        // after this method's stage times.
        String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : _ctx.getCustomParam("spendTimeMessage");
        _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
        afterExecute();
    }

    /**
     * Integrates the rows offset+1 to offset+insertSizeOnece of the execution as one batch of a
     * distributed run and records the batch's outcome.
     */
    public void dohand(int offset, String mark, int batchnumber) {
        // The counters start at zero and the status at success, so a batch that fails still
        // records what it reached.
        int batchSize = 0;
        long matchTime = 0;
        long writeTime = 0;
        String msg = "";
        String status = DiBatchEnum.SUCCESS.getCode();
        // Try-with-resources closes the streamed DataSet, on failure too.
        try (DataSet dataSet = _provider.loadDataSet()) {
            RowMeta rowMeta = dataSet.getRowMeta();
            Map<Map<String, Object>, ValueItem> cells = new LinkedHashMap<>(16);
            int loadSize = 0;
            // Rows are counted from 1. With offset 1000 and insertSizeOnece 500, rows 1001 to 1500
            // are matched, row 1501 is read and ends the loop, and rows up to 1000 are read and
            // skipped.
            int maxSize = offset + insertSizeOnece;
            // matchTime covers reading and matching, including the rows that are skipped.
            long start = System.currentTimeMillis();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                loadSize++;
                if (loadSize > maxSize) {
                    break;
                }
                if (loadSize > offset) {
                    batchSize++;
                    addToCell(cells, toValueItem(toStdMdRow(row, rowMeta)));
                }
            }
            matchTime = System.currentTimeMillis() - start;
            start = System.currentTimeMillis();
            _ctx.setValueList(toValueList(cells));
            _output.output();
            writeTime = System.currentTimeMillis() - start;
        } catch (Exception e) {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            // A message longer than 1910 characters is cut to its first 1900.
            if (msg.length() > 1910) {
                msg = msg.substring(0, 1900);
            }
            status = DiBatchEnum.FAIL.getCode();
        }
        // The batch outcome is written through updateBatSql whether the batch succeeded or failed.
        updateBatSql(mark, batchnumber, batchSize, matchTime, writeTime, msg, status);
    }

    /**
     * Adds the item's value to the cell of its target members, so that source rows mapped to one
     * cell give their sum (the output sets each cell once); the first item of a cell keeps its id.
     */
    private static void addToCell(Map<Map<String, Object>, ValueItem> cells, ValueItem item) {
        if (item == null) {
            return;
        }
        // The key is the item's members without idnew. idnew differs per item, so keeping it would
        // make every item its own cell. For example, two rows mapped to one cell with values 10
        // and 5 give one item of 15 that carries the first row's idnew.
        Map<String, Object> members = new HashMap<>(item.getProperties());
        members.remove("idnew");
        ValueItem cell = cells.putIfAbsent(members, item);
        if (cell != null) {
            cell.setValue(((BigDecimal) cell.getValue()).add((BigDecimal) item.getValue()));
        }
    }

    /**
     * Cells are passed on in the order the LinkedHashMap first saw them.
     */
    private static ValueList toValueList(Map<Map<String, Object>, ValueItem> cells) {
        ValueList valueList = new ValueList();
        cells.values().forEach(valueList::addValue);
        return valueList;
    }

    /**
     * Converts a streamed platform row for toValueItem. Each column goes in under its name without
     * the first character. Null or empty values are left out, so matchRow reads them as *.
     */
    private static StdMdRow toStdMdRow(Row row, RowMeta rowMeta) {
        StdMdRow mdRow = new StdMdRow();
        for (Field field : rowMeta.getFields()) {
            Object v = row.get(field.getName());
            if (v != null && !v.toString().isEmpty()) {
                mdRow.put(field.getName().substring(1), v);
            }
        }
        return mdRow;
    }

    /**
     * The value of the row with its target members, or null when a target dimension stays
     * unresolved, a mapping ignores the row, or the row has no value.
     */
    private ValueItem toValueItem(IRow row) {
        Map<String, Object> target = new HashMap<>(16);
        // Scenario, year and period are set first from the context, so no mapping and no default
        // changes them.
        target.put("Scenario", _ctx.getScene().p2);
        target.put("Year", _ctx.getFy().p2);
        target.put("Period", _ctx.getPeriod().p2);
        // Combined mappings are tried in order, and the first one that fills any target ends the
        // search; the later ones are not applied.
        for (DIMappedRow comb : _ctx.getCombineMapping()) {
            if (matchRow(row, comb, target)) {
                break;
            }
        }
        for (String dim : _ctx.getAllTarDim()) {
            // A dimension already set by a combined mapping or by the context skips the simple and
            // default mappings, even when a * target left it empty.
            if (target.containsKey(dim)) {
                continue;
            }
            List<DIMappedRow> rows = _ctx.getSimpleMappingByKey(dim);
            if (rows != null) {
                // The first simple mapping row that fills the dimension wins; matchRow returns
                // false for rows whose targets are all set already.
                for (DIMappedRow simple : rows) {
                    if (matchRow(row, simple, target)) {
                        break;
                    }
                }
            }
            // Only the first default member is used.
            if (!target.containsKey(dim)) {
                List<String> defs = _ctx.getDefMapping().get(dim);
                if (defs != null && !defs.isEmpty()) {
                    target.put(dim, defs.get(0));
                }
            }
        }
        String singleMetric = _ctx.getCustomParam("singlemetric");
        // The metric field is looked up by its lower-cased name; without a singlemetric parameter,
        // every row is dropped.
        Object raw = singleMetric == null ? null : row.get(singleMetric.toLowerCase(Locale.ENGLISH));
        // A dimension mapped to null or to an empty number counts as unresolved.
        boolean unresolved = _ctx.getAllTarDim().stream().anyMatch(d -> target.get(d) == null || "".equals(target.get(d)));
        // Dropped rows are counted in notMatched and return null, which addToCell ignores.
        if (unresolved || target.containsValue(IGNORE) || raw == null) {
            notMatched++;
            return null;
        }
        ValueItem item = new ValueItem();
        target.forEach(item::setProperty);
        // Each item gets a fresh global id under idnew.
        item.setProperty("idnew", GlobalIdUtil.genGlobalLongId());
        // Values that are not BigDecimal are parsed from their trimmed text; text that is not a
        // number throws NumberFormatException.
        item.setValue(raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString().trim()));
        return item;
    }

    /**
     * Fills the targets of a mapping row whose source conditions the row meets; an empty source
     * value only meets a "*" condition, and a "*" target takes the member with the number of the
     * last "*" source value.
     */
    private boolean matchRow(IRow row, DIMappedRow mappedRow, Map<String, Object> target) {
        // Holds the row's value from the last * condition whose value is not empty; stays empty
        // when there is none.
        String starValue = "";
        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            Object raw = row.get(src.getKey());
            String v = raw == null || raw.toString().isEmpty() ? ALL : raw.toString();
            boolean anySrc = ALL.equals(src.getValue().get(0));
            // A concrete condition fails on an empty row value and otherwise asks
            // DICompare.isMatch; one failing condition rejects the whole mapping row.
            if (!anySrc && (ALL.equals(v) || !DICompare.isMatch(src, v))) {
                return false;
            }
            // A * condition accepts any value, empty included, and remembers a non-empty one for
            // the * targets.
            if (anySrc && !ALL.equals(v)) {
                starValue = v;
            }
        }
        boolean filled = false;
        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            // Targets that are already set keep their value; a mapping row whose targets are all
            // set returns false, so the caller tries the next row.
            if (target.get(tar.getKey()) != null) {
                continue;
            }
            String value = tar.getValue();
            if (ALL.equals(value)) {
                // A * target takes the model member of that dimension whose number matches
                // starValue, ignoring case. For example, a source value abc gives the member ABC
                // when it exists; otherwise the number is empty, which later marks the row
                // unresolved.
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, tar.getKey(), starValue);
                value = m == null ? "" : m.getNumber();
            }
            target.put(tar.getKey(), value);
            filled = true;
        }
        return filled;
    }
}
