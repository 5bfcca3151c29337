/*
 * Sets up the data-source catalog tree and the two preset general-ledger data sources, and reads
 * back the field columns of an enabled data source. init creates any missing catalog rows, then,
 * if the GL catalog holds no data source yet, builds gl_balance and gl_voucher data sources whose
 * entry rows describe fields picked from fixed lists and typed from the platform's entity
 * metadata, and finally moves every data source still tied to a model into the custom catalog.
 * getColumns loads one data source by catalog and number, turns its entry rows into
 * DatasouceColumn objects and, for fast-report catalogs, marks columns that the linked report
 * entity declares as required.
 */
package kd.fi.bcm.business.datasource;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.datasource.DatasouceColumn;
import kd.fi.bcm.common.enums.datasource.DatasourceCatalogEnum;

import org.apache.commons.collections.CollectionUtils;

public class DatasourceHelper {

    /**
     * Field numbers copied into the gl_balance data source; a number the entity metadata does not
     * know is skipped rather than failing.
     */
    private static final List<String> balanceNumberSet = Lists.newArrayList("org", "booktype", "period", "accounttable", "account", "currency", "assgrp",
            "beginfor", "debitfor", "creditfor", "endfor",
            "beginlocal", "debitlocal", "creditlocal", "endlocal",
            "yeardebitfor", "yeardebitlocal", "yearcreditfor", "yearcreditlocal",
            "beginqty", "debitqty", "creditqty", "endqty",
            "yeardebitqty", "yearcreditqty");
    /**
     * Header fields of gl_voucher; voucherEntryNumberSet below holds its entry fields, which are
     * stored with an "entries." prefix.
     */
    private static final List<String> voucherNumberSet = Lists.newArrayList("billno", "billstatus", "creator", "modifier", "auditor", "auditdate", "modifytime", "createtime",
            "org", "vouchertype", "period", "bizdate", "bookeddate", "booktype", "book",
            "sourcetype", "poster", "cashier", "sourcesys", "ispost", "posttime", "submitter", "debitlocamount", "creditlocamount");
    private static final List<String> voucherEntryNumberSet = Lists.newArrayList("account", "localrate", "edescription", "currency", "measureunit", "quantity",
            "assgrp", "debitori", "debitlocal", "creditlocal", "creditori", "cgs_textfield");


    /**
     * 初始化catalog的数据，总账表的列以及已有数据
     */
    public static void init() {
        // 初始化目录
        initCatalog();
        // Catalogs are created first so that the GL and custom catalog ids written by the next two
        // steps refer to existing catalog rows.
        initGlColumn();
        initData();
    }

    /**
     * 初始化数据
     * 将关联了模型的数据源清空模型并归入自定义目录
     */
    private static void initData() {
        // Only data sources linked to a model are loaded; since each is reset to model 0, a later
        // run finds only sources linked since then.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdatasource", "id,model,catalog", new QFilter[]{new QFilter("model", "!=", 0)});
        if (Objects.isNull(load)) {
            return;
        }
        for (DynamicObject dy : load) {
            dy.set("model", 0);
            dy.set("catalog", Long.valueOf(DatasourceCatalogEnum.CUSTOM.getId()));
        }
        SaveServiceHelper.save(load);
    }

    private static void initGlColumn() {
        // The check is for any data source in the GL catalog, so if one of the two preset sources
        // exists the other is not recreated.
        boolean exist = QueryServiceHelper.exists("bcm_isdatasource", new QFilter[]{new QFilter("catalog", "=", Long.valueOf(DatasourceCatalogEnum.GL.getId()))});
        if (exist) {
            return;
        }
        // Both objects are filled in memory and saved in a single call at the end.
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(2);
        addDys("gl_balance", dys);
        addDys("gl_voucher", dys);
        SaveServiceHelper.save(dys.toArray(new DynamicObject[]{}));
    }


    /**
     * 获取已启用数据源的字段列
     */
    public static List<DatasouceColumn> getColumns(String catalogEnumNumber, String number) {
        // The like pattern matches catalogs whose long number starts with the given number
        // followed by "!", e.g. "X" matches "X!" and "X!sub"; non-root catalogs get number plus
        // "!" as long number in initCatalog.
        QFilter catalogFilter = new QFilter("catalog.longnumber", "like", catalogEnumNumber + "!%");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_isdatasource", new QFilter[]{catalogFilter, numberFilter, statusFilter});
        // A missing, disabled or unmatched data source is an error, while a found source with no
        // entry rows gives an empty list and skips the catalog handling.
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("未获取到字段信息,请检查数据源字段是否同步。", "DatasourceHelper_3", "fi-bcm-business", new Object[0]));
        }
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return Collections.emptyList();
        }
        List<DatasouceColumn> result = Lists.newArrayListWithExpectedSize(entryentity.size());
        for (DynamicObject dy : entryentity) {
            String type = dy.getString("datatype");
            DatasouceColumn datasouceColumn = new DatasouceColumn();
            datasouceColumn.setNumber(dy.getString("field"));
            datasouceColumn.setName(dy.getString("itemname"));
            // Entries typed "DynamicObject" in any letter case count as base data; the raw
            // datatype text is also kept as the type.
            datasouceColumn.setBasicData(type.equalsIgnoreCase("DynamicObject"));
            datasouceColumn.setFromId(dy.getString("simpcode"));
            datasouceColumn.setMoney(dy.getBoolean("measure"));
            datasouceColumn.setType(dy.getString("datatype"));
            result.add(datasouceColumn);
        }
        // Runs after all columns exist because it flags them in place through the same objects
        // held in result.
        handlerByCatalog(dynamicObject, result);
        return result;
    }

    private static void handlerByCatalog(DynamicObject dy, List<DatasouceColumn> result) {
        String longnumber = dy.getString("catalog.longnumber");
        // Only catalogs under the fast-report catalog get required-field flags; all others keep
        // the default.
        if (!longnumber.startsWith(DatasourceCatalogEnum.FAST_REPORT.getNumber())) {
            return;
        }
        DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle("scmc_report_conf", new QFilter[]{
                new QFilter("number", "=", dy.getString("number")).and(new QFilter("status", "=", "1"))});
        if (Objects.isNull(iscSchema)) {
            return;
        }
        // Columns are indexed by number for lookup; Collectors.toMap throws IllegalStateException
        // if two columns share a number.
        Map<String, DatasouceColumn> numberMap = result.stream().collect(Collectors.toMap(DatasouceColumn::getNumber, Function.identity()));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(iscSchema.getDynamicObject("report").getString("number"));
        // Walks every field of the report entity named by the config's report; fields with no
        // matching column are ignored, and flags are only set to true here, never cleared.
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getAllFields().entrySet()) {
            String number = propertyEntry.getKey();
            if(!numberMap.containsKey(number)){
                continue;
            }
            IDataEntityProperty value = propertyEntry.getValue();
            if ((value instanceof FieldProp) && ((FieldProp) value).isMustInput()) {
                numberMap.get(number).setMustInput(true);
            }
            if ((value instanceof BasedataProp) && ((BasedataProp) value).isMustInput()) {
                numberMap.get(number).setMustInput(true);
            }
        }


    }

    /**
     * 创建子实体
     */
    private static void buildEntryEntity(DynamicObjectCollection entryEntity, Map<String, IDataEntityProperty> allFields, List<String> fields, boolean isAssgrp) {
        // seq counts only rows actually added and restarts at 1 on each call, so voucher entry
        // fields get seq 1, 2, ... again after the header fields.
        int index = 1;
        for (String field : fields) {
            IDataEntityProperty property = allFields.get(field);
            if (Objects.isNull(property)) {
                continue;
            }
            DynamicObject entryDy = entryEntity.addNew();
            // Base-data fields are typed REF and point, through subitem, at the
            // isc_metadata_schema row whose number is the field's base entity id; subitem stays
            // unset when no such row exists.
            boolean isBaseData = (property instanceof BasedataProp);
            entryDy.set("field", (isAssgrp ? "entries." : "") + field);
            entryDy.set("simpcode", (isAssgrp ? "entries." : "") + field);
            entryDy.set("itemname", property.getDisplayName().getLocaleValue());
            entryDy.set("subitemtype", isBaseData ? "isc_metadata_schema" : "");
            entryDy.set("basedata", 0);
            entryDy.set("preset", 1);
            entryDy.set("seq", index);
            if (isBaseData) {
                DynamicObject baseData = QueryServiceHelper.queryOne("isc_metadata_schema", "id", new QFilter[]{new QFilter("number", "=", ((BasedataProp) property).getBaseEntityId())});
                if (Objects.nonNull(baseData)) {
                    entryDy.set("subitem", baseData.getLong("id"));
                }
                entryDy.set("datatype", "REF");
            } else {
                entryDy.set("datatype", getPropertyType(property));
            }
            // Amount fields are flagged as measures with 1, all others with 0.
            entryDy.set("measure", (property instanceof AmountProp) ? 1 : 0);
            index++;
        }
    }

    public static String getPropertyType(IDataEntityProperty field) {
        // Keeps the text after the last dot, e.g. "class java.math.BigDecimal" becomes
        // "BigDecimal"; with no dot, lastIndexOf gives -1 and the whole text is returned.
        String type = field.getPropertyType().toString();
        type = type.substring(type.lastIndexOf(".") + 1);
        return type;
    }

    private static void buildEntryEntity(String entityName, DynamicObject dy) {
        DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Any entity other than gl_balance is filled with the voucher header fields and then the
        // prefixed entry fields.
        boolean isBalance = "gl_balance".equals(entityName);
        if (isBalance) {
            buildEntryEntity(entryEntity, allFields, balanceNumberSet, false);
        } else {
            buildEntryEntity(entryEntity, allFields, voucherNumberSet, false);
            buildEntryEntity(entryEntity, allFields, voucherEntryNumberSet, true);
        }

    }

    private static void addDys(String entityName, List<DynamicObject> dys) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_isdatasource");
        dy.set("type", "1");
        //总账表
        dy.set("catalog", Long.valueOf(DatasourceCatalogEnum.GL.getId()));
        dy.set("number", entityName);
        dy.set("name", entityName);
        // The table name is the upper-cased entity name with "@FI" appended, e.g. gl_balance gives
        // GL_BALANCE@FI.
        dy.set("tablename", entityName.toUpperCase() + "@FI");
        dy.set("synstatus", "2");
        dy.set("enable", 1);
        // The object is added before its entries are built; the list holds the same object, so the
        // entries are in it when the list is saved.
        dys.add(dy);
        buildEntryEntity(entityName, dy);
    }

    private static void initCatalog() {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_datasourcecatalog", "id", new QFilter[]{
                new QFilter("id", "in", DatasourceCatalogEnum.getIdList())
        });
        // Keys are the catalog ids read as strings; a catalog found here is neither recreated nor
        // changed.
        Map<String, DynamicObject> idMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(query)) {
            idMap = query.stream().collect(Collectors.toMap(dy -> dy.getString("id"), Function.identity()));
        }

        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(DatasourceCatalogEnum.values().length);
        for (DatasourceCatalogEnum value : DatasourceCatalogEnum.values()) {
            if (idMap.containsKey(value.getId())) {
                continue;
            }
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_datasourcecatalog");
            dy.set("id", Long.valueOf(value.getId()));
            dy.set("name", value.getBridge().getLocaleString());
            dy.set("number", value.getNumber());
            dy.set("enable", 1);
            // The root gets parent 0, status C and no long number; every other catalog hangs
            // directly under the root with status A, its own id as masterid and its number plus
            // "!" as long number.
            if (value == DatasourceCatalogEnum.ROOT) {
                dy.set("status", "C");
                dy.set("parent", 0);
            } else {
                dy.set("parent", Long.valueOf(DatasourceCatalogEnum.ROOT.getId()));
                dy.set("status", "A");
                dy.set("masterid", Long.valueOf(value.getId()));
                dy.set("longnumber", value.getNumber() + "!");
            }
            dys.add(dy);
        }
        // Nothing is saved when every catalog already exists.
        if (CollectionUtils.isNotEmpty(dys)) {
            SaveServiceHelper.save(dys.toArray(new DynamicObject[]{}));
        }
    }
}
