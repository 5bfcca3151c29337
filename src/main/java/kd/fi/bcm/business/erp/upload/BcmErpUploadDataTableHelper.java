/*
 * Manages the per-batch ERP upload snapshot table: one physical table named from the batch id,
 * created from the scheme's dimension configuration, and later emptied, dropped, or filled from an
 * OLAP query over the sub model. createTable must run before genSnapshotData, which refuses to
 * write when the table is absent. Filling runs genInsertSql once, then genRowData for each result
 * row, then batchInsertData every 2000 rows. The insert column list and each row's value list are
 * built in the same order from the same LinkedHashMap, which is what lines values up with columns.
 */
package kd.fi.bcm.business.erp.upload;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class BcmErpUploadDataTableHelper {

    protected static final Log logger = LogFactory.getLog(BcmErpUploadDataTableHelper.class);

    /**
     * 表名前缀
     */
    public static final String ERP_DATA_TABLE_PRE = "t_bcm_erp";

    /**
     * 生成表名
     *
     * @param schemeBean 上报方案信息
     * @return 表名
     */
    public static String genTableName(McRptSchemeBean schemeBean) {
        // For example, batch id 123 gives t_bcm_erp123, and a null batch id gives t_bcm_erpnull.
        return ERP_DATA_TABLE_PRE + schemeBean.getBatchId();
    }

    /**
     * 生成表名
     *
     * @param batchId 批次ID
     * @return 表名
     */
    public static String genTableNameByBatchId(Long batchId) {
        return ERP_DATA_TABLE_PRE + batchId;
    }

    /**
     * 根据批次创建快照表，表已存在时清空数据
     * 表名为 t_bcm_erp[BATCH_ID]，包含子模型和主模型配置中所有维度对应的字段
     */
    public static void createTable(Long batchId, String config) {
        logger.info("BCM createTable start");
        String tableName = genTableNameByBatchId(batchId);
        // 如果表已存在则清空数据
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            truncateTable(tableName);
        } else {
            ErpUploadSchemeConfigBean configBean = ErpUploadSchemeConfigHelper.getConfigBean(config);
            ErpUploadModelDimensionInfoBean subDimensionInfo = configBean.getModelDimensionInfo();
            ErpUploadModelDimensionInfoBean masterDimensionInfo = configBean.getMasterModelDimensionInfo();
            LinkedHashMap<String, String> subFiledNames = subDimensionInfo == null ? new LinkedHashMap<>() :
                    subDimensionInfo.getDimNumberToTableFiledNameMap();
            LinkedHashMap<String, String> masterFiledNames = masterDimensionInfo == null ? new LinkedHashMap<>() :
                    masterDimensionInfo.getDimNumberToTableFiledNameMap();
            // Both models must contribute at least one dimension column; a null dimension info
            // counts as empty.
            if (subFiledNames.isEmpty() || masterFiledNames.isEmpty()) {
                logger.error("BCM createTable subFiledNames: {}" + subFiledNames);
                logger.error("BCM createTable masterFiledNames: {}" + masterFiledNames);
                throw new KDBizException(ResManager.loadKDString("动态创建表失败，体系维度不存在。",
                        "BcmErpUploadDataTableHelper_1", "fi-bcm-business"));
            }
            // 动态创建新表
            StringBuilder createTableSql = new StringBuilder();
            // Fixed columns come first. fsrcid, fstatus and fmessage are not written by
            // genSnapshotData, so inserted rows keep their defaults of 0, '0' and a blank.
            createTableSql.append("create table ").append(tableName).append(" (")
                    .append("fid bigint not null default 0, ")
                    .append("fbatchid bigint not null default 0, ")
                    .append("fsrcid bigint not null default 0, ")
                    .append("fstatus char(1) not null default '0', ")
                    .append("fmoney nvarchar(500) not null default ' ', ")
                    .append("fmessage nvarchar(1000) not null default ' ', ");
            // Adds one nvarchar(100) column per configured field name, sub model first, then
            // master model. Each appended clause ends with a comma, which the constraint clause
            // that follows relies on.
            subFiledNames.forEach((key, value) -> createTableSql.append(value).append(" nvarchar(100) not null default ' ', "));
            masterFiledNames.forEach((key, value) -> createTableSql.append(value).append(" nvarchar(100) not null default ' ', "));
            createTableSql.append(" constraint pk_bcm_erp").append(batchId).append(" primary key (fid))");
            DB.execute(BCMConstant.DBROUTE, createTableSql.toString());

            // 建索引
            DB.execute(BCMConstant.DBROUTE, "create index idx_bcm_un" + batchId + " ON " + tableName + " (fbatchid,fsrcid)");
        }
        logger.info("BCM createTable end");
    }

    /**
     * 删除表
     */
    public static void dropTable(McRptSchemeBean schemeBean) {
        String tableName = genTableName(schemeBean);
        // Both drop methods check existence first, so dropping a missing table does nothing.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
        }
    }

    /**
     * 是否存在表
     */
    public static boolean existTable(Long batchId) {
        String tableName = genTableNameByBatchId(batchId);
        return DB.exitsTable(BCMConstant.DBROUTE, tableName);
    }

    /**
     * 删除表
     */
    public static void dropTableByBatchId(Long batchId) {
        String tableName = genTableNameByBatchId(batchId);
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
        }
    }

    /**
     * truncate表
     */
    public static void truncateTable(String tableName) {
        // Does nothing when the table is absent.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "truncate table " + tableName);
        }
    }

    /**
     * 写入ERP上报快照数据
     *
     * @param schemeBean 方案实体
     */
    public static EpbsOperationResult<Integer> genSnapshotData(McRptSchemeBean schemeBean) {
        logger.info("BCM genSnapshotData start");
        EpbsOperationResult<Integer> result = new EpbsOperationResult<>();
        // Starts at 0, so the absent-table branch also reports zero rows.
        result.setData(0);
        // 1、获取快照表
        String tableName = genTableName(schemeBean);
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            // 2、方案配置
            ErpUploadSchemeConfigBean configBean = ErpUploadSchemeConfigHelper.getConfigBean(schemeBean.getConfig());
            Long modelId = configBean.getModelId();
            Long batchId = schemeBean.getBatchId();
            ErpUploadModelDimensionInfoBean subModelDimensionInfo = configBean.getModelDimensionInfo();
            ErpUploadModelDimensionInfoBean masterModelDimensionInfo = configBean.getMasterModelDimensionInfo();
            LinkedHashMap<String, String> subDimToFiledNameMap = subModelDimensionInfo.getDimNumberToTableFiledNameMap();
            LinkedHashMap<String, String> masterDimToFiledNameMap = masterModelDimensionInfo.getDimNumberToTableFiledNameMap();
            // Query columns are the sub model's dimension numbers in configuration order;
            // genRowData reads them in this same order.
            List<String> dimNumbers = new ArrayList<>(subDimToFiledNameMap.keySet());

            // 获取模型编码
            String modelNumber = MemberReader.findModelNumberById(modelId);
            Map<String, Set<String>> dimensionFilterMap = ErpUploadSchemeConfigHelper.getDimensionFilterMap(configBean);
            SQLBuilder sql = new SQLBuilder(modelNumber);
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            sql.setIncludeNull(true);
            sql.setExcludeDynaData(true);
            sql.addSelectField(dimNumbers.toArray(new String[0]));
            // Each configured dimension becomes a member-number filter on the query.
            dimensionFilterMap.forEach((dim, values) -> {
                sql.addFilter(dim, values.toArray(new String[0]));
            });
            // 维度到主模型维度的映射
            Map<String, String> dimNumberMap = new HashMap<>(16);
            // 缓存维度和对应的成员编码
            Map<String, Map<String, String>> dimMemberMap = new HashMap<>(16);
            // 3、遍历获取数据
            int count = 0;
            String insertSql = genInsertSql(tableName, subDimToFiledNameMap, masterDimToFiledNameMap, dimNumberMap);
            try (MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql)) {
                List<List<Object>> rowList = new ArrayList<>(2000);
                // Rows are buffered and flushed every 2000. For example, 4500 rows give inserts of
                // 2000, 2000 and a final 500, with count 4500.
                while (resultSet.next()) {
                    List<Object> row = genRowData(batchId, dimNumbers, resultSet, dimMemberMap);
                    // 4、批量插入数据
                    rowList.add(row);
                    if (rowList.size() == 2000) {
                        count += 2000;
                        batchInsertData(insertSql, rowList);
                        // Cleared only after the insert, because batchInsertData has already
                        // appended an id to each row list in place.
                        rowList.clear();
                    }
                }
                if (rowList.size() > 0) {
                    count += rowList.size();
                    batchInsertData(insertSql, rowList);
                }
            } catch (Throwable e) {
                // Any failure, including an insert error, marks the result failed and truncates
                // the table so no partial snapshot remains. The reader has already been closed by
                // try-with-resources when this block runs.
                logger.error("BCM genSnapshotData error", e);
                result.setSuccess(false);
                result.setMsg(e.getMessage());
                truncateTable(tableName);
            }
            result.setData(count);
        } else {
            result.setSuccess(false);
            result.setMsg(String.format(ResManager.loadKDString("快照表 %s 不存在，无法写入上报数据。",
                    "BcmErpUploadDataTableHelper_2", "fi-bcm-business"), tableName));
        }
        logger.info("BCM genSnapshotData end");
        return result;
    }

    /**
     * 获取插入语句
     *
     * @param tableName             表名
     * @param subDimToFiledNameMap  子模型维度到字段名映射关系
     * @param masterDimToFiledNameMap 主模型维度到字段名映射关系
     * @param dimMapping            维度到主模型维度的映射集合
     * @return 插入语句
     */
    private static String genInsertSql(String tableName, LinkedHashMap<String, String> subDimToFiledNameMap,
                                       LinkedHashMap<String, String> masterDimToFiledNameMap,
                                       Map<String, String> dimMapping) {
        // Columns are fbatchid, fmoney, then a sub field and a master field for each sub
        // dimension, then fid. For example, sub {Entity=fentity, Account=facct} and master
        // {Entity=fmentity, Account=fmacct} give
        // (fbatchid,fmoney,fentity,fmentity,facct,fmacct,fid) with seven placeholders. Every sub
        // dimension number, after mapping, must be a key of the master map.
        List<String> insertFileList = new ArrayList<>(subDimToFiledNameMap.size() + masterDimToFiledNameMap.size() + 2);
        insertFileList.add("fbatchid");
        insertFileList.add("fmoney");
        for (Map.Entry<String, String> entry : subDimToFiledNameMap.entrySet()) {
            String dim = entry.getKey();
            String filedName = entry.getValue();
            insertFileList.add(filedName);
            String mappingDimNumber = dimMapping.getOrDefault(dim, dim);
            insertFileList.add(masterDimToFiledNameMap.get(mappingDimNumber));
        }
        insertFileList.add("fid");
        StringBuilder values = new StringBuilder();
        int size = insertFileList.size();
        for (int i = 0; i < size; i++) {
            // There is one ? per column, with the comma left off after the last one.
            String conCont = i == size - 1 ? "" : ",";
            values.append("?").append(conCont);
        }
        return "insert into " + tableName + "(" + String.join(",", insertFileList) + ") values (" + values + ")";
    }

    /**
     * Produces the batch id, the money text, then for each dimension its member number and its
     * mapped number, matching genInsertSql's column order. fid is added later by batchInsertData.
     */
    private static List<Object> genRowData(Long batchId, List<String> dimNumbers,
                                           MDResultSetReader resultSet, Map<String, Map<String, String>> dimMemberMapping) {
        List<Object> row = new ArrayList<>(40);
        row.add(batchId);
        // 获取金额字段
        Object originalValue = resultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
        String moneyValue;
        // Money is stored as text. BigDecimal uses toPlainString, so 1E+3 is written as 1000
        // rather than in exponent form, and null becomes an empty string.
        if (originalValue instanceof Long) {
            moneyValue = originalValue.toString();
        } else if (originalValue instanceof BigDecimal) {
            moneyValue = ((BigDecimal) originalValue).toPlainString();
        } else if (originalValue instanceof Number) {
            moneyValue = originalValue.toString();
        } else if (originalValue instanceof String) {
            moneyValue = (String) originalValue;
        } else {
            moneyValue = originalValue == null ? "" : originalValue.toString();
        }
        row.add(moneyValue);
        dimNumbers.forEach(dim -> {
            String number = resultSet.getString(dim);
            row.add(number);
            // Unmapped dimensions and members fall back to the member number itself.
            Map<String, String> memberMapping = dimMemberMapping.getOrDefault(dim, new HashMap<>());
            row.add(memberMapping.getOrDefault(number, number));
        });
        return row;
    }

    private static void batchInsertData(String insertSql, List<List<Object>> rowList) {
        List<Object[]> params = new ArrayList<>(rowList.size());
        // Generates one id per row in a single call. Each id is appended as the row's last value
        // to match the trailing fid column, which also changes the caller's row lists.
        long[] longIds = GlobalIdUtil.genGlobalLongIds(rowList.size());
        for (int i = 0; i < rowList.size(); i++) {
            List<Object> values = rowList.get(i);
            values.add(longIds[i]);
            params.add(values.toArray());
        }
        // All rows go to the database in one batch call.
        DB.executeBatch(BCMConstant.DBROUTE, insertSql, params);
    }

}
