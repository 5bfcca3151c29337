/*
 * Base flow for one data-integration run, plus the helpers its subclasses use to write results and
 * split the work across a cluster. The context-only constructor pulls the provider, output and
 * global switches from configuration. execute then runs check, loads the data set, passes each row
 * to match and finally calls output. For distributed runs, batchDistribute saves one
 * di_batchstatus record per extra batch and publishes a queue message for each. Workers report
 * back through updateBatSql, and getDataResArr polls those records until none is still START,
 * summing the results. executeId, importTable and dataSize are shared state that the counting,
 * distribution and status helpers all rely on.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.output.DIIOutput;
import kd.fi.bcm.business.integration.di.provider.IDIDataProvider;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.integration.di.DiBatchEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public abstract class AbstractDIIntegrateService {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractDIIntegrateService.class);
    protected IDIDataProvider<IDataSet<IRow>> _provider;

    protected DIIOutput _output;
    protected DIIIntegrateContext _ctx;

    protected boolean isNotUseIndexCode = false;

    protected String importTable;

    protected Long executeId;

    /**
     * Total row count used by batchDistribute to work out how many batches to publish.
     */
    protected Integer dataSize = 0;

    /**
     * Default of 50000, replaced in the context constructor by the configured IntegrationMaxSize
     * when that value is present and not negative.
     */
    protected int insertSizeOnece = 50000; //批量插入的期望,保证临时表比较大时候可以相对平均的分发

    protected boolean isBatchDistribute = false; //是否集群分批分发，默认false

    protected List<Object[]> obParamsMappingTable = new ArrayList<>(100);

    protected List<Object[]> obParamsCheckTable = new ArrayList<>(100);

    /**
     * This constructor does not set the provider or output, so setDataProvider and setOutput must
     * be called before execute, or check throws.
     */
    public AbstractDIIntegrateService(Long executeId, final DIIIntegrateContext ctx) {
        this.executeId = executeId;
        _ctx = ctx;
    }

    public AbstractDIIntegrateService(final DIIIntegrateContext ctx) {
        _ctx = ctx;
        _provider = getDataProvider();
        _output = getOutput();

        isNotUseIndexCode = ConfigServiceHelper.getGlobalBoolParam("IntegrationUserIndexcode");

        // Must run after field initialization so that the default 50000 is available as the
        // fallback inside getInsertSize.
        insertSizeOnece = getInsertSize();

        isBatchDistribute = ConfigServiceHelper.getGlobalBoolParam("IsBatchDistribute");
    }

    protected void beforeExecute() {
        check();
    }

    public void execute() {
        beforeExecute();

        // All rows pass through match before the output step runs, so output sees whatever match
        // has collected.
        IDataSet<IRow> ds = _provider.loadData();
        ds.forEach(row -> match(row));
        _output.output();

        afterExecute();
    }

    protected void afterExecute() {}

    /**
     * override me.
     */
    protected void match(IRow row) {
    }

    public void setDataProvider(final IDIDataProvider<IDataSet<IRow>> provider) {
        _provider = provider;
    }

    public void setOutput(final DIIOutput output) {
        _output = output;
    }

    protected abstract IDIDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract DIIOutput getOutput();

    protected void check() {
        if (_provider == null) {
            throw new InValidateParamIntegrateException("integrate provider is null");
        }
        if (_output == null) {
            throw new InValidateParamIntegrateException("integrate output is null");
        }
    }

    /**
     * The stopwatch must already be running. It is reset and restarted after each split, so every
     * appended time covers only the span since the previous call.
     */
    public void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }


    /**
     * Builds one t_di_mappingtrace row per input row that has a mappingid. The mapping ids are
     * joined with ";" and the mappingid entry is removed from the row. Rows without a mappingid
     * are skipped and do not consume a generated id. matchdataid comes from "idnew", so setIDnew
     * is expected to have run on these rows first. Year and period come from the second value of
     * the context's fiscal-year and period pairs.
     */
    public void writeMappingTable(final List<Map<String, Object>> rows, final Long executeId) {
        long[] ids = GlobalIdUtil.genGlobalLongIds(rows.size());
        List<String> fields = Arrays.asList("id", "exeid", "matchdataid", "mappingid", "yearnum", "periodnum");
        List<Object[]> obParams = new ArrayList<>(rows.size());
        Recorder<Integer> index = new Recorder<>(0);
        rows.forEach(row -> {
            StringBuilder sbMappingId = new StringBuilder();
            if (row.get("mappingid") == null) {
                return;
            }
            ((Iterable<?>) row.remove("mappingid")).forEach(mappingId -> sbMappingId.append(mappingId.toString()).append(";"));
            List<Object> rowParams = new ArrayList<>(fields.size());
            rowParams.add(ids[index.getRecord()]);
            rowParams.add(executeId);
            rowParams.add(row.get("idnew"));
            // Drops the trailing ";" left by the join loop.
            rowParams.add(sbMappingId.substring(0, sbMappingId.length() - 1));
            rowParams.add(_ctx.getFy().p2);
            rowParams.add(_ctx.getPeriod().p2);

            obParams.add(rowParams.toArray());
            index.setRecord(index.getRecord() + 1);
        });

        List<String> insertFields = new ArrayList<>(fields.size());
        // Field names get an "f" prefix to form the column names, for example "exeid" becomes
        // "fexeid".
        fields.forEach(f -> insertFields.add("f" + f));
        insertData(obParams, insertFields, "t_di_mappingtrace");
    }

    /**
     * The result map must carry a boolean "success". On failure its "msg" is thrown as a business
     * error. On success it is stored in the context under spendTimeMessage.
     */
    protected void writeFilterLog2Ctx(final Map<String, Object> result) {
        //校验过滤条件的有效性,并写入日志
        boolean success = (boolean) result.get("success");
        if (!success) {
            String log = "import failed" + result.get("msg") + '\n';
            throw new KDBizException(log);
        }
        String log = String.format(ResManager.loadKDString("过滤条件为：%s\n", "AbstractDIIntegrateService_0", "fi-bcm-business"), result.get("msg"));
        _ctx.putCustomParam("spendTimeMessage", log);
    }

    public void deleteConvertDataByExeId(Long executeId, String convertTable) {
        // The existence check means that a convert table that was never created is skipped instead
        // of failing the delete.
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), convertTable);
        if(flag) {
            String deleteSql = "delete from " + convertTable + " where fexecuteid = " + executeId;
            DB.execute(new DBRoute("bcm"), deleteSql);
            log.info("转换表集成执行记录" + executeId + "相关数据清除成功! DBRoute:bcm table:" + convertTable);
        }
    }

    public void deleteMappingDataByExeId(Long executeId){
        String deleteSql = "delete from t_di_mappingtrace where fexeid = " + executeId;
        DB.execute(new DBRoute("bcm"), deleteSql);
        log.info("映射表集成执行记录" + executeId + "相关数据清除成功! DBRoute:bcm table: t_di_mappingtrace");
    }

    /**
     * An empty parameter list returns at once, so no SQL is run. One "?" placeholder is built per
     * field, and rows are sent to the database in batches of up to 50000.
     */
    public void insertData(List<Object[]> obParams, List<String> fieldList, String table) {
        if(obParams.isEmpty()){
            return;
        }
        String fields = StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();

        for(int i=0; i<size; i++) {
            String commaCont = (i == size - 1) ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }

        String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";
        BatchProcessHelper.batchConsume(obParams, 50000, dataFromTempList -> DB.executeBatch(DBRoute.of("bcm"), insertSql, dataFromTempList));
    }

    /**
     * Assigns each row a new global id under "idnew". writeMappingTable later reads this key as
     * matchdataid.
     */
    public void setIDnew(List<Map<String, Object>> rows) {
        long[] ids = GlobalIdUtil.genGlobalLongIds(rows.size());
        for(int i=0; i<rows.size(); i++){
            rows.get(i).put("idnew", ids[i]);
        }
    }

    /**
     * Counts this run's rows in importTable. It returns the first row's count when that count is
     * not negative, and 0 when the query returns no rows.
     */
    protected Integer getDataCount() {
        String sqlCount = "select count(*) as c1 from " + importTable + " where fexecuteid = " + executeId;
        return DB.query(BCMConstant.DBROUTE, sqlCount, rs -> {
            while (rs.next()) {
                if (rs.getInt("C1") > -1) {
                    return rs.getInt("C1");
                }
            }
            return 0;
        });
    }

    /**
     * An empty or negative IntegrationMaxSize keeps the current insertSizeOnece.
     */
    private int getInsertSize() {
        String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationMaxSize");
        if (!StringUtils.isEmpty(configSize) && Integer.parseInt(configSize) >= 0) {
            return Integer.parseInt(configSize);
        }
        return insertSizeOnece;
    }

    /**
     * Publishes batches 1 to dataSize / insertSizeOnece, and batch 0 is never published here. For
     * example, with dataSize 120000 and size 50000, times is 3, so batches 1 and 2 go out with
     * offsets 50000 and 100000. Status records are saved before any message is published, so each
     * START record already exists when workers begin.
     */
    protected void batchDistribute(String mark, int fromType) {
        int times = dataSize / insertSizeOnece + 1;
        List<Map<String, Map<String, Object>>> mqMapList = new ArrayList<>(times);
        List<DynamicObject> batStatusList = new ArrayList<>(times);
        for (int i = 1; i < times; i++) {
            Map<String, Map<String, Object>> mqMap = new HashMap<>(3);
            Map<String, Object> contentMap = getContentMap();
            Map<String, Object> paramMap = getParamMap(i, mark, fromType);
            mqMap.put("paramMap", paramMap);
            mqMap.put("contentMap", contentMap);
            mqMapList.add(mqMap);

            DynamicObject batstatus = getBatStatus(mark, i);
            batStatusList.add(batstatus);
        }
        if (batStatusList.size() > 0) {
            SaveServiceHelper.save(batStatusList.toArray(new DynamicObject[0]));
        }
        if (mqMapList.size() > 0) {
            for (Map<String, Map<String, Object>> mqMap: mqMapList) {
                MQCommonPublisher.publishDIDataIntegrationBat(ObjectSerialUtil.toByteSerialized(mqMap));
            }
        }
    }

    private DynamicObject getBatStatus(String mark, int batNumber) {
        DynamicObject batstatus = BusinessDataServiceHelper.newDynamicObject("di_batchstatus");
        batstatus.set("executeid", executeId);
        batstatus.set("mark", mark);
        batstatus.set("batchnumber", batNumber);
        batstatus.set("createtime", new Date());
        batstatus.set("id", GlobalIdUtil.genGlobalLongId());
        batstatus.set("status", DiBatchEnum.START.getCode());
        return batstatus;
    }

    /**
     * The offset is the batch number times the batch size, which gives each worker the start of
     * its slice.
     */
    private Map<String, Object> getParamMap(int index, String mark, int fromType) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("singlemetric", _ctx.getCustomParam("singlemetric"));
        paramMap.put("textfield", _ctx.getCustomParam("textfield"));
        paramMap.put("executeId", _ctx.getCustomParam("executeId"));
        paramMap.put("offset", index  * insertSizeOnece);
        paramMap.put("batchNumber", index);
        paramMap.put("mark", mark);
        paramMap.put("fromType", fromType);

        return paramMap;
    }

    private Map<String, Object> getContentMap() {
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("modelId", _ctx.getModel().p1);
        contentMap.put("modelName", _ctx.getModel().p2);
        contentMap.put("schemeId", _ctx.getSchema().p1);
        contentMap.put("schemeName", _ctx.getSchema().p2);
        contentMap.put("currencyId", _ctx.getCurrency().p1);
        contentMap.put("currencyName", _ctx.getCurrency().p2);
        contentMap.put("sceneId", _ctx.getScene().p1);
        contentMap.put("sceneName", _ctx.getScene().p2);
        contentMap.put("fyId", _ctx.getFy().p1);
        contentMap.put("fyName", _ctx.getFy().p2);
        contentMap.put("periodId", _ctx.getPeriod().p1);
        contentMap.put("periodName", _ctx.getPeriod().p2);
        contentMap.put("orgId", _ctx.getOrg().p1);
        contentMap.put("orgName", _ctx.getOrg().p2);

        return contentMap;
    }

    /**
     * Re-queries every 5 seconds until no batch of this run and mark is still START. The totals
     * are rebuilt on each pass, so partial sums from an unfinished pass are discarded. SUCCESS
     * batches add their data size, match time and save time to slots 0, 1 and 2. The first FAIL
     * batch seen ends the wait with that batch's message. Records with any other status are
     * ignored.
     */
    protected Integer[] getDataResArr(String mark) {
        QFilter[] filters = {new QFilter("executeid", "=", executeId), new QFilter("mark", "=", mark)};
        Integer[] res = {0,0,0};
        while (true) {
            DynamicObjectCollection data = QueryServiceHelper.query("di_batchstatus", "datasize,matchtime,savetime,status,msg", filters);
            boolean isComplete = true;
            res = new Integer[] {0,0,0};
            for (DynamicObject obj : data) {
                String status = obj.getString("status");
                if (DiBatchEnum.START.getCode().equals(status)) {
                    isComplete = false;
                    break;
                } else if (DiBatchEnum.SUCCESS.getCode().equals(status)) {
                    res[0] += obj.getInt("datasize");
                    res[1] += obj.getInt("matchtime");
                    res[2] += obj.getInt("savetime");
                } else if (DiBatchEnum.FAIL.getCode().equals(status)) {
                    throw new KDBizException(obj.getString("msg"));
                }
            }
            if (isComplete) {
                break;
            } else {
                try {
                    Thread.sleep(5000);//休眠5s
                } catch (InterruptedException e) {
                    log.error("DIIntegrationService InterruptedException", e);
                    throw new KDBizException("Thread  InterruptedException");
                }
            }
        }
        return res;
    }

    /**
     * Parameter order follows the placeholders: the five set values first, then executeId, mark
     * and batch number as the key of the row.
     */
    protected void updateBatSql(String mark, int batchnumber, Integer dataSize, long matchTime, long writeTime, String msg, String status) {
        StringBuilder sb = new StringBuilder();
        sb.append("update t_di_batchstatus set fdatasize = ?");
        sb.append(", fmatchtime = ?");
        sb.append(", fsavetime = ?");
        sb.append(", fstatus = ?");
        sb.append(", fmsg = ?");
        sb.append(" where fexecuteid = ?");
        sb.append(" and fmark = ?");
        sb.append(" and fbatchnumber = ?");

        DB.execute(BCMConstant.DBROUTE, sb.toString(),
                new Object[] {dataSize, matchTime, writeTime, status, msg, executeId, mark, batchnumber});
    }

    /**
     * Splits a comma-separated id list into chunks of 2000 ids each. A list of fewer than 2000 ids
     * is returned unchanged as a single entry. For example, 4500 ids give chunks of 2000, 2000 and
     * 500.
     */
    protected List<String> getGroupidsList(String groupids) {
        List<String> groupidsList = new ArrayList<>(16);
        String[] groupidsAttr = groupids.split(",");
        if (groupidsAttr.length < 2000) {
            groupidsList.add(groupids);
            return groupidsList;
        }
        StringBuilder sb = new StringBuilder(2000);
        for (int i=0; i< groupidsAttr.length; i++) {
            if (i % 2000 == 0) {
                if (sb.length() > 0) {
                    // Removes the trailing comma before the finished chunk is stored. The same
                    // step after the loop handles the last chunk.
                    sb.setLength(sb.length() - 1);
                    groupidsList.add(sb.toString());
                }
                sb = new StringBuilder(2000);
            }
            sb.append(groupidsAttr[i]).append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
            groupidsList.add(sb.toString());
        }
        return groupidsList;
    }

}
