/*
 * Builds the staging tables of a data-integration scheme and supplies the helpers that subclasses
 * use for their DDL. createPlan loads the scheme and resolves the model, year and period numbers.
 * Under a per-scheme distributed lock it asks DIIntegrationUtil whether the level tables exist,
 * and only when they do not does it hand their name pair to the subclass's doCreate. The DDL
 * builders append one "name type," fragment per column and then turn the trailing comma into ')'.
 * Primary-key and index statements are guarded by a lookup in ksql_indexes. The mapping methods
 * collect source and target dimension sets, and getMappingDimEx also fills extendMembers, which
 * getCopyTableDdlEx reads, so it must run first; impTablePkType and dataLengthMap are not assigned
 * in this class and must be set before the builders run.
 */
package kd.fi.bcm.business.integration.di.service;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 *  数据集成公用服务
 *
 */
public abstract class DIAbstractDataHandleService implements IDIDataHandleService {

    /**
     * One static logger for this class and its subclasses, used where errors are logged and
     * swallowed instead of rethrown.
     */
    protected static final Log log = LogFactory.getLog(DIAbstractDataHandleService.class);

    /**
     * Column names are formed as "f" + name + suffix: "_s" marks a source column, "_t" a target
     * column and "_sum" a summary column, so dimension "entity" becomes "fentity_s" or
     * "fentity_t".
     */
    protected static final String FILED_SOURCE = "_s";
    protected static final String FILED_TARGET = "_t";
    protected static final String FILED_SUM = "_sum";
    /**
     * Column type literals written straight into the generated DDL.
     */
    protected static final String VARCHAR_100 = "varchar(100)";
    protected static final String   VARCHAR_200 = "varchar(200)";
    protected static final String VARCHAR_1800 = "varchar(1800)";
    protected static final String NVARCHAR_2000 = "nvarchar(2000)";
    protected static final String BIGINT = "bigint";
    protected static final String DATETIME = "datetime";
    protected static final String DECIMAL = "decimal(34,15)";
    protected static final String INT = "int8";
    protected static final String TIMESTAMP = "timestamp";
    protected static final String CHAR = "char(1)";
    public static final String  METRIC = "$metric$";
    /**
     * Loaded by createPlan; getCopyTableDdlEx reads its model.id and extendsmodel.id, so it must
     * be set before that builder runs.
     */
    protected DynamicObject scheme;
    protected String modelNum;
    /**
     * Numbers of mapping targets that are not among the model's dimension numbers, treated as
     * extended attributes. Entries are only added here, never cleared, so repeated calls on one
     * instance accumulate them.
     */
    protected Set<String> extendMembers = new HashSet<>(16);
    /**
     * Column type used for fimpid in both copy-table builders.
     */
    protected String impTablePkType;
    /**
     * Source dimension number mapped to a column length held as text, which
     * getSrcFieldLength(String) parses.
     */
    protected Map<String, String> dataLengthMap = new HashMap<>(16);


    @Override
    public void createPlan(long schemeId, long yearId, long periodId) {
        scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        long modelId = scheme.getLong("model.id");
        modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // The lock name carries the scheme id, so concurrent creations for the same scheme run one
        // at a time; try-with-resources closes the lock on exit.
        try (DLock lock = DLock.create("createPlan." + schemeId)) {
            try {
                lock.lock();
                // p1 tells whether the level tables already exist, and p2 is the table-name pair
                // passed to doCreate.
                Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
                // 已经存在的情况，不进行创建
                if (!levelTable.p1) {
                    doCreate(levelTable.p2, scheme, yearNum, periodNum);
                }
                lock.unlock();
            } catch (Exception ex) {
                // Before rethrowing, records the failure under the model with the scheme number,
                // year and period prepended to the message; the KDBizException carries only the
                // message text.
                ErrorLogServiceHelper.saveErrorLog(modelId, "createPlan", scheme.getString("number") + "|" + yearNum + periodNum + ex.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("创建表失败：%s", "DIDataHandleService_15", "fi-bcm-business", new Object[0]), ex.getMessage()));
            } finally {
                lock.unlock();
            }
        }
    }


    /**
     * Receives the table-name pair from getLevelTable, together with the loaded scheme and the
     * year and period numbers.
     */
    protected abstract void doCreate(Pair<String, String> p2, DynamicObject scheme
                                     , String yearNum, String periodNum);

    /**
     * Adds the key only when no index named pk_<table> exists yet; for table t_a and key fidnew it
     * creates constraint pk_t_a.
     */
    protected String buildPkSql(String table, String pk) {
        return "if not exists (select 1 from ksql_indexes where ksql_indname = 'pk_" + table
                + "') alter  table " + table +" add constraint pk_" + table + " primary key(" +pk+ ");";
    }

    protected void appendCreate(StringBuilder sb, String tableName) {
        sb.append(" create table ").append(tableName).append(" (");
    }

    /**
     * Skips empty names, and also "f_s" and "f_sum_s", which come from an empty metric or text
     * field: "f" + "" + "_s" gives "f_s". Every column ends in a comma, and the caller replaces
     * the last one.
     */
    protected void buildSql(StringBuilder sb, String filed, String filedType) {
        if (!StringUtils.isEmpty(filed) && !"f_s".equals(filed) && !"f_sum_s".equals(filed)) {
            sb.append(" ").append(filed).append(" ").append(filedType).append(",");
        }
    }
    /**
     * Delegates the drop to DIIntegrationUtil.
     */
    protected void dropTable(String tableName) {
        DIIntegrationUtil.dropTable(tableName);
    }

    /**
     * Creates three indexes, each only if no index of that name exists: fexecuteid on both tables
     * as idx_<table>, and ftraceid on the compare table as idx_<table>traceid.
     */
    protected void createIndex(String importTable, String compareTable){
        String importIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"  +importTable
                + "') create index idx_" + importTable + " on " + importTable + " (fexecuteid)";
        String compareIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"  +compareTable
                + "') create index idx_" + compareTable + " on " + compareTable + " (fexecuteid)";

        String compareIndexDdl2 = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"  +compareTable
                + "traceid') create index idx_" + compareTable + "traceid on " + compareTable + " (ftraceid)";
        DB.execute(BCMConstant.DBROUTE, importIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl2);
    }

    /**
     * Reads the index requests configured for the scheme: tabletype 1 targets the import table and
     * 2 the compare table. Each request becomes an index named idx_<table>_<i>, where i is the
     * row's position in the query result. indexfields is inserted verbatim as the column list.
     */
    protected void createIndexByApply(Long schemeId, String importTable, String compareTable){
        try{
            QFilter schemeQf = new QFilter("scheme","=" ,schemeId);
            QFilter typeQf = new QFilter("tabletype","in" ,new String[]{"1","2"});
            DynamicObjectCollection query = QueryServiceHelper.query("di_tableindexapply", "tabletype, indexfields"
                    , new QFilter[]{schemeQf, typeQf});
            for(int i = 0 ; i < query.size() ; i++){
                String tableName = importTable;
                String indexfields = query.get(i).getString("indexfields");
                if("2".equals(query.get(i).getString("tabletype"))){
                    tableName = compareTable;
                }
                String indexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"  +tableName + "_" + i
                        + "') create index idx_" + tableName + "_" + i + " on " + tableName + " (" + indexfields + ")";
                DB.execute(BCMConstant.DBROUTE, indexDdl);
            }
        }catch (Throwable e){
            log.error("createIndexByApply error:" + schemeId + "," + importTable + "," + compareTable, e);
        }


    }

    /**
     * 对应关系
     * datasoure            this
     * varchar(?)           varchar(dataLength) / varchar(200)
     * character varying    varchar(dataLength) / varchar(200)
     * decimal(?)           decimal(34,15) / bigint (scale 0)
     * numeric              decimal(34,15)
     * int8                 bigint
     * bigint               bigint
     * date                 datetime
     * datetime             timestamp
     * @param dataType
     * @param dataLength
     */
    protected String transformFileType(String dataType, long dataLength){
        // Checks run top-down and the first match wins, so the exact-name tests come before the
        // looser prefix and substring tests. A type that matches nothing is returned unchanged.
        if (StringUtils.containsIgnoreCase(dataType, "varchar")){
            dataType = this.getVarcharLength(dataLength);
        }else if(StringUtils.equalsIgnoreCase(dataType, "date")){
            dataType = DATETIME;
        }else if(StringUtils.equalsIgnoreCase(dataType, "decimal")){
            dataType = DECIMAL;
        }else if(StringUtils.equalsIgnoreCase(dataType, "numeric")){
            dataType = DECIMAL;
        }else if(StringUtils.equalsIgnoreCase(dataType, "character varying")){
            dataType = this.getVarcharLength(dataLength);
        }else if (StringUtils.equalsIgnoreCase(dataType, "timestamp without time zone")){
            dataType = TIMESTAMP;
        }else if (StringUtils.startsWithIgnoreCase(dataType, "int")){
            dataType = BIGINT;
        }else if(dataType.toLowerCase(Locale.ENGLISH).startsWith("decimal")){
            // The scale is the part after the comma, for example "decimal(18,0)" gives "0)", then
            // "0", so the column becomes bigint, while "decimal(18,2)" becomes decimal(34,15).
            // "decimal(18)" has no comma and is returned unchanged.
            String[] split = dataType.split(",");
            if (split.length > 1){
                String replace = split[1].replace(")", "");
                    if("0".equals(replace.trim())){
                        dataType = BIGINT;
                    }else {
                        dataType = DECIMAL;
                    }
            }
        }else if(StringUtils.containsIgnoreCase(dataType, "long")){
            dataType = BIGINT;
        }else if(StringUtils.containsIgnoreCase(dataType, "time")){
            dataType = TIMESTAMP;
        }else if(StringUtils.containsIgnoreCase(dataType, "date")){
            dataType = TIMESTAMP;
        }else if(StringUtils.containsIgnoreCase(dataType, "char")){
            dataType = this.getVarcharLength(dataLength);
        }else if(StringUtils.containsIgnoreCase(dataType, "int")){
            dataType = BIGINT;
        }else if(StringUtils.containsIgnoreCase(dataType, "decimal")){
            dataType = DECIMAL;
        }
        return dataType;
    }

    /**
     * A length of zero or less is treated as unknown and falls back to varchar(200); 50 gives
     * varchar(50).
     */
    private String getVarcharLength(long dataLength){
        if (dataLength > 0) {
            return "varchar(" + dataLength + ")";
        }
        return VARCHAR_200;
    }

    /**
     * Only builds a di_tablelabel row with a new global id and appends it to the caller's list;
     * nothing is saved here. The label defaults to the property name when null, and creator and
     * modifier are both the current user.
     */
    protected void addTableLabelObj(List<DynamicObject> objectList, Long schemeId, String tableName
            , String propName, String propLabel) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("di_tablelabel");
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("tablename", tableName);
        dc.set("attrname", propName);
        dc.set("attrlabel", propLabel == null ? propName : propLabel);
        dc.set("scheme",schemeId);
        dc.set("creator",RequestContext.get().getCurrUserId());
        dc.set("createtime",new Date());
        dc.set("modifier",RequestContext.get().getCurrUserId());
        dc.set("modifytime",new Date());
        objectList.add(dc);
    }

    /**
     * Column order is fidnew, source dimensions, target dimensions, the metric and text values,
     * their "_sum" copies, then tracking columns. With singlemetric "amount" it creates famount_s
     * and famount_sum_s. It returns the CREATE TABLE statement and the primary-key statement on
     * fidnew.
     */
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric
            , String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", BIGINT);
        // 源维度
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, "f" + srcDim + FILED_SOURCE, getSrcFieldLength(srcDim));
        }
        // 目标维度
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + FILED_TARGET, VARCHAR_100);
        }
        // 数值
        buildSql(sbCompare, "f" + singlemetric + FILED_SOURCE , metricType);
        // 文本
        if(StringUtils.isNotEmpty(textfield)){
            buildSql(sbCompare, "f" + textfield + FILED_SOURCE, textType);
        }
        buildSql(sbCompare, "f" + singlemetric + FILED_SUM + FILED_SOURCE , metricType);
        if(StringUtils.isNotEmpty(textfield)){
            buildSql(sbCompare, "f" + textfield + FILED_SUM + FILED_SOURCE, textType);
        }

        buildSql(sbCompare, "ftraceid", BIGINT);
        buildSql(sbCompare, "fexecuteid", BIGINT);
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", NVARCHAR_2000);
        buildSql(sbCompare, "fmatchingstatus", CHAR);
        buildSql(sbCompare, "folapstatus", CHAR);
        // fidnew is always appended first, so there is always a trailing comma to replace.
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");
        String pkSql = buildPkSql(tableName, "fidnew");
        return Pair.onePair(sbCompare.toString(),pkSql);
    }

    /**
     * Parses the configured length for a source dimension. A missing, non-positive or unparsable
     * value gives varchar(100), so a bad entry never stops the DDL.
     */
    private String getSrcFieldLength(String srcDim) {
        try {
            if(dataLengthMap.get(srcDim) == null){
                return VARCHAR_100;
            }
            Long length = Long.parseLong(dataLengthMap.get(srcDim));
            if (length <= 0) {
                return VARCHAR_100;
            }
            return "varchar(" + length + ")";
        }catch (Throwable e){
            log.error("getSrcFieldLength is error", e);
            return VARCHAR_100;
        }
    }

    /**
     * Same layout as getCopyTableDdl, but instead of metric and text columns it adds one "_sum"
     * column per extended attribute listed in extendMembers, typed by the attribute's data type.
     */
    protected Pair<String, String> getCopyTableDdlEx(String tableName, Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", BIGINT);
        // 源维度
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, "f" + srcDim + FILED_SOURCE, getSrcFieldLength(srcDim));
        }
        // 目标维度
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + FILED_TARGET, VARCHAR_100);
        }
        // 附加属性
        DIExtendDim4SchemeService service = new DIExtendDim4SchemeService(scheme);
        // Maps each attribute number to the extension-data columns it is stored in, reads the
        // extension table that matches the extend model's group type, and loads that table's
        // column lengths once for all attributes.
        Map<String, Set<String>> dimNumber2Field = getDimNumber2Field(scheme.getLong("model.id"));
        String table = getExtTable(scheme.getLong("extendsmodel.id"));
        // 先获取整个附加维度表字段长度
        Map<String, Long> fieldLengthMap = getFieldLengthMap(table);
        Map<String, Tuple<String, String, Long>> fieldNumber2Name_DT_ID = service.getFieldNumber2Name_DT_ID();
        for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
            String fileId = entry.getKey();
            if (extendMembers.contains(fileId)) {
                String dataType = entry.getValue().p2;
                // Text attributes take the longest mapped column length. Currency, non-currency,
                // proportion and default types become decimal, dates become datetime, and any
                // other type gets no column.
                if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                    // The number is lowercased because both lookup maps are keyed in lower case.
                    buildSql(sbCompare, "f" + fileId + FILED_SUM, getSrcFieldLength(fileId.toLowerCase(), dimNumber2Field, fieldLengthMap));
                } else if (dataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                        || dataType.equals(DataTypeEnum.PROPORTION.getOIndex()) || dataType.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    buildSql(sbCompare, "f" + fileId + FILED_SUM, DECIMAL);
                } else if (dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                    buildSql(sbCompare, "f" + fileId + FILED_SUM, DATETIME);
                }
            }
        }
        buildSql(sbCompare, "ftraceid", BIGINT);
        buildSql(sbCompare, "fexecuteid", BIGINT);
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", NVARCHAR_2000);
        buildSql(sbCompare, "fmatchingstatus", CHAR);
        buildSql(sbCompare, "folapstatus", CHAR);
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");
        String pkSql = buildPkSql(tableName, "fidnew");
        return Pair.onePair(sbCompare.toString(),pkSql);
    }

    /**
     * 多个字段对应同一附加属性，取最大长度的字段值
     */
    protected String getSrcFieldLength(String dimNum, Map<String, Set<String>> dimNumber2Field, Map<String, Long> fieldLengthMap) {
        // When several columns hold the same attribute, the longest wins: fields text1 and text2
        // with lengths 100 and 255 give varchar(255). With no known field, or only zero lengths,
        // it returns varchar(200).
        Set<String> fieldSet = dimNumber2Field.get(dimNum);
        Long finalLength = 0l;
        if (fieldSet != null) {
            for (String field : fieldSet) {
                try {
                    if(fieldLengthMap.get("f" + field) != null){
                        Long length = fieldLengthMap.get("f" + field);
                        if (length > finalLength) {
                            finalLength = length;
                        }
                    }

                } catch (Throwable e) {
                    log.error("getSrcFieldLength is error", e);
                }
            }
        }
        if (finalLength > 0) {
            return "varchar(" + finalLength + ")";
        }
        return VARCHAR_200;
    }

    /**
     * Keys are lowercased column names. A length that cannot be read is stored as 0, which
     * getSrcFieldLength treats as unknown.
     */
    protected Map<String, Long> getFieldLengthMap(String table){
        Map<String, Long> fieldLength = new HashMap<>(16);
        List<FieldInfo> fieldInfo = DB.getFieldInfo(BCMConstant.DBROUTE, table);
        for (FieldInfo field : fieldInfo) {
            fieldLength.put(field.getFieldName().toLowerCase(), getDateLength(field));
        }
        return fieldLength;
    }

    /**
     * Transaction-type extension groups keep their data in t_bcm_extenddata_bus; all other groups
     * use t_bcm_extenddata.
     */
    protected String getExtTable(long extId) {
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel"
                , "extendsgroup.grouptype", new QFilter("id", "=", extId).toArray());
        String grouptype = extModel.getString("extendsgroup.grouptype");
        String table = "t_bcm_extenddata";
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(grouptype)) {
            table = "t_bcm_extenddata_bus";
        }
        return table;

    }

    /**
     * Several structure rows with the same number merge into one set, and both keys and fields are
     * lowercased.
     */
    protected Map<String, Set<String>> getDimNumber2Field(long model ){
        DynamicObjectCollection extMembers = QueryServiceHelper.query("bcm_structofextend",
                "number, fieldmapped", new QFilter("model","=",model).toArray());
        Map<String, Set<String>> dimNumber2Field = new HashMap<>(16);
        for(DynamicObject obj : extMembers){
            Set<String> fields = dimNumber2Field.computeIfAbsent(obj.getString("number").toLowerCase(), k -> new HashSet<>());
            fields.add(obj.getString("fieldmapped").toLowerCase());
        }
        return dimNumber2Field;
    }

    @Override
    public Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {

        QFilter schemeQf = new QFilter("scheme","=" ,id);
        QFilter typeQf = new QFilter("mappedtype","in" ,new String[]{DimMappTypeEnum.COMBO.getCode(), DimMappTypeEnum.SIMPLE.getCode(), DimMappTypeEnum.SPECIAL.getCode()});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
                new QFilter[]{schemeQf,typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        for (DynamicObject dynamicObject : load) {
            if (DimMappTypeEnum.SIMPLE.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getString("number"), srcDim);
            } else if (DimMappTypeEnum.COMBO.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            } else if (DimMappTypeEnum.SPECIAL.getCode().equals(dynamicObject.getString("mappedtype")) && DIIntegrationUtil.getSpecialMappingStatus(id)) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            }
        }
        // The target side is every dimension number of the model, not just the mapped ones.
        Map<String, String> dimMap = MemberReader.
                getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        return Pair.onePair(srcDim, dimMap.values());
    }

    /**
     * Loads mapping rows of types "5" and "2" and classifies each one by the TARGET_DEFAULT and
     * SIMPLE codes; rows matching neither code are ignored. As a side effect, targets that are not
     * model dimensions go into extendMembers instead of targetDim.
     */
    protected Pair<Set<String>, Collection<String>> getMappingDimEx(long id, long modelId) {

        QFilter schemeQf = new QFilter("scheme","=" ,id);
        QFilter typeQf = new QFilter("mappedtype","in" ,new String[]{"5", "2"});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
                new QFilter[]{schemeQf, typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        Set<String> targetDim = new HashSet<>(16);
        Map<String, String> dimNumMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        for(DynamicObject obj : load) {
            if(DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(obj.getString("mappedtype"))){
                String target = obj.getString("number");
                if(dimNumMap.containsValue(target)){
                    targetDim.add(target);
                }else {
                    extendMembers.add(target);
                }
            } else if(DimMappTypeEnum.SIMPLE.getCode().equals(obj.getString("mappedtype"))){
                // 简单映射判断是否为附加属性
                fillDimMap(obj.getString("number"), srcDim, targetDim, dimNumMap);
            }
        }

        return Pair.onePair(srcDim,targetDim);
    }

    /**
     * Collects the source-dimension ids of a mapping's entries, resolves them to base records and
     * adds their lowercased numbers; the set removes duplicates.
     */
    private void fillDimMap(DynamicObjectCollection isdimmapsrcentry, Set<String> srcDim) {
        Set<Long> srcdimensionIdSet = new HashSet<Long>();
        for (DynamicObject targentry : isdimmapsrcentry) {
            srcdimensionIdSet.add(targentry.getLong("srcdimension_id"));
        }

        List<DynamicObject> bases = DIIntegrationUtil.getBaseEntListByBaseId(srcdimensionIdSet, false);
        for (DynamicObject dim : bases) {
            srcDim.add(dim.getString("number").toLowerCase());
        }
    }

    /**
     * The mapping number has the form "<target>-<src1>,<src2>", so "entity-org,dept" adds "org"
     * and "dept". A number without '-' throws ArrayIndexOutOfBoundsException at numbers[1].
     */
    private void fillDimMap(String number, Set<String> srcDim) {
        String[] numbers = number.split("-");
        String[] srcNumbers = numbers[1].split(",");
        for (String srcNumber : srcNumbers) {
            srcDim.add(srcNumber.toLowerCase());
        }

    }


    /**
     * Uses the same number format. If the target is a model dimension number, the lowercased
     * sources go to srcDim and the target, unchanged, to targetDim. Otherwise only the target is
     * recorded in extendMembers and its sources are dropped.
     */
    protected void fillDimMap(String number, Set<String> srcDim, Set<String> targetDim, Map<String, String> dimNumMap) {
        String[] numbers = number.split("-");
        String target = numbers[0];
        if (dimNumMap.containsValue(target)) {
            String[] srcNumbers = numbers[1].split(",");
            for (String srcNumber : srcNumbers) {
                srcDim.add(srcNumber.toLowerCase());
            }
            targetDim.add(target);
        } else {
            extendMembers.add(target);
        }
    }

    /**
     * Calls FieldInfo.getDataLength through reflection; any failure is logged and the result is 0,
     * which the length helpers treat as unknown.
     */
    protected Long getDateLength(FieldInfo fieldInfo){
        Long length = 0l;
        try{
            Class clazz = Class.forName("kd.bos.db.FieldInfo");
            Method getDataLength = clazz.getDeclaredMethod("getDataLength");
            length = (Long) getDataLength.invoke(fieldInfo);
        }catch(Throwable e){
            log.error("getDateLength error", e);
        }
        return length;
    }
}
