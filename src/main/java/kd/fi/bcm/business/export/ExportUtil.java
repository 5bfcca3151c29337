/*
 * Turns platform records into .xlsx exports and returns the URL of the file stored in the
 * temporary file cache. Each export fetches a column layout (ExportWriterFormat) from the metadata
 * service and adjusts it for the form and model. It then writes the header from that layout,
 * serializes the records to JSON, trims their decimals and writes them one by one from row index
 * 4. All layout changes must happen before ExportWriter.writeHeader, because the header is drawn
 * from the format's fields and properties; these changes drop change-type and audit-trail columns,
 * expand defined-property and enum columns, and fill rate drop-downs. Helpers build dated file
 * names, map range codes to member functions, compute Excel column letters and zip cached files
 * into one archive.
 */
package kd.fi.bcm.business.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * description: 导出工具
 */
@SdkDeprecated
public class ExportUtil {

    /**
     * Row window passed to SXSSFWorkbook: at most this many rows stay in memory, and older rows
     * are flushed to temporary files, so large exports do not hold the whole sheet on the heap.
     */
    private static final int ROW_SIZE = 50000;

    public static final String EMPTY = "";
    public static final String TEMPLATETYPE = "templatetype";
    public static final String COLUMN_DEFINED_PROPERTY = "definedpropertyvalue";
    public static final String ENUM_FIELD = "enumitem";
    public static final String EXCHANGE_ATT = "exchange";
    public static final String ENTRYRATE_ATT = "entryrate";
    /**
     * Fallback archive name used by zipFile when the caller passes an empty name; ".zip" is
     * appended to it.
     */
    private static final String zipFileName = "unname";
    /**
     * Timeout argument for the zip archive saved in the temporary file cache: 6 * 60 * 60 = 21600,
     * far longer than the 10000 used for single workbooks in writeFile.
     */
    private static final int timeOut = 6 * 60 * 60;
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExportUtil.class);
    /**
     * Member-tree forms whose enum column gets an extra "enum item (name)" flex column in
     * getExportWriterFormatAndWriteHeadCustomized; any other form keeps the enum column as the
     * metadata service sent it.
     */
    public static final Set<String> ENUM_NEED_SWITCH;

    /**
     * Matches column titles built by buildDefinedPropertyColumnName and captures the property
     * number after "definedpropertyvalue", whitespace, "-", whitespace as the named group "key".
     */
    private static final Pattern PATTERN_DEFINED_PROP;

    static {
        ENUM_NEED_SWITCH = Sets.newHashSet("bcm_accountmembertree", "bcm_changetypemembertree", "bcm_scenemembertree");
        // The leading ".*" lets the prefix appear anywhere, and matches() in
        // isValueDefinedPropertyColumnName still requires the whole title to fit; for example
        // "definedpropertyvalue - P01" gives key "P01".
        PATTERN_DEFINED_PROP = Pattern.compile(".*definedpropertyvalue\\s+-\\s+(?<key>.*)");
    }

    // Z=26
    private static final String[] SOURCES = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I",
        "J", "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    /**
     * Convenience overload with a consumer that does nothing, so the layout is used exactly as the
     * metadata service returns it.
     */
    public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName) throws IOException {
        return export(arrDimMapping, template, routeAppId, formId, fileName, format -> {
        });
    }

    /**
     * Main single-pass export. The layout is built, passed to the consumer, cleared of unused
     * dimensions and written as the header; then the form-specific property and data fixes run,
     * and each record becomes one or more rows. A null layout still produces a file, holding just
     * the empty "sheet1".
     */
    public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Consumer<ExportWriterFormat> consumer) throws IOException {
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        // Asks SXSSF to gzip its row temp files; this saves disk space for large exports at some
        // CPU cost.
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // formId is passed both as the form and as the extendData argument of the metadata call.
        // The model id used for clearing change-type and audit-trail columns is read from the
        // first record only.
        ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId, arrDimMapping, consumer);
        if (format != null) {
            // Must run after the header is written and before any data row: it rewrites DataKey
            // arrays that ExportWriter.writeData later reads to pick values out of each record.
            handlerProperties(format, formId);
            // Records are turned into fastjson objects through the platform serializer, so nested
            // base data appears as JSONObjects (for example "model" with an "id") that
            // handlerBillDatas and writeData can walk.
            String json = SerializationUtils.toJsonString(arrDimMapping);
            JSONArray billArr = JSON.parseArray(json);
            handlerBillDatas(billArr, formId);
            // Data writing starts at row index 4; rows above it are left to writeHeader.
            int rowIndex = 4;
            try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                for (int i = 0; i < billArr.size(); i++) {
                    JSONObject bill = billArr.getJSONObject(i);
                    if (bill != null) {
                        // 解决精度问题
                        billFormatConfig(bill);
                        // writeData returns how many rows the record used, which can be more than
                        // one when the record has entry rows.
                        int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                        // Advances by at least one row even if writeData reports 0, so the next
                        // record never overwrites this one; for example offsets 3, 0, 1 move
                        // rowIndex 4 → 7 → 8 → 9.
                        rowIndex += Math.max(offset, 1);
                    }
                }

            }
        }
        // Always called, even when the layout was null, so the workbook is written out and its
        // SXSSF temp files are disposed.
        return writeFile(wb, fileName);
    }

    /**
     * Patches the JSON of two forms before the rows are written. For checking-formula settings,
     * each linked template gets the name of the latest version with its number. For checking
     * reports, the stage list is flattened to a comma-separated string of stage numbers.
     */
    private static void handlerBillDatas(JSONArray billArr, String formId) {
        if ("bcm_chkformulasetting".equals(formId)) {
            // The model id is taken from the first record and applied to every record, so all
            // records in one call are expected to belong to the same model.
            Object modelId = billArr.getJSONObject(0).getJSONObject("model").get("id");
            // Cached per thread under a key that combines form and model id, so repeated exports
            // in the same thread reuse the number → name map instead of querying again.
            Map<String, String> number2LastName = (Map<String, String>) ThreadCache.get(formId + "import--->" + modelId, () -> {
                HashMap<String, String> map = new HashMap<>(16);
                QFilter modelFilter = new QFilter("model", "=", billArr.getJSONObject(0).getJSONObject("model").get("id"));
                // Only fixed and dynamic templates whose status is "1" are considered; the enum
                // types are compared as strings because templatetype is queried as text.
                QFilter tempFilter = new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())))
                        .and(new QFilter("status", "=", "1"));
                // Sorted by versionnumber descending so that the first row seen for each template
                // number is its newest version.
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] { modelFilter, tempFilter }, "versionnumber desc");
                // putIfAbsent keeps that first, newest name; for example versions 3 and 2 of
                // number "T01" named "B" and "A" leave T01 → "B".
                doc.forEach(d -> map.putIfAbsent(d.getString("number"), d.getString("name")));
                return map;
            });
            for (int i = 0; i < billArr.size(); i++) {
                JSONArray multitemplate = billArr.getJSONObject(i).getJSONArray("multitemplate");
                for(int j = 0; j < multitemplate.size(); j++){
                    JSONObject fbasedataid = multitemplate.getJSONObject(j).getJSONObject("fbasedataid");
                    // A template number with no matching row puts a null name into fbasedataid.
                    fbasedataid.put("name", number2LastName.get(fbasedataid.getString("number")));
                }
            }
        } else if ("bcm_chkreport".equals(formId)) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject chkformula = billArr.getJSONObject(i).getJSONObject("chkformula");
                JSONArray mulstage = chkformula.getJSONArray("mulstage");
                // Example: mulstage entries with fbasedataid numbers "S1" and "S2" become the
                // single string "S1,S2"; an empty array becomes "".
                StringJoiner sj = new StringJoiner(",");
                for (Object s : mulstage) {
                    sj.add(((JSONObject) s).getJSONObject("fbasedataid").getString("number"));
                }
                // The array is replaced by a plain string, so the stage column is written as one
                // text cell per report.
                chkformula.put("mulstage", sj.toString());
            }
        }
    }

    /**
     * Rewrites DataKey arrays in the layout, which are the paths writeData uses to read a
     * property. The model reference is shown as number then name, and some forms switch to the
     * localized name of the referenced base data.
     */
    private static void handlerProperties(ExportWriterFormat format, String formId) {
        if (format.properties.get("model") != null) {
            Object dkobj = ((Map) format.properties.get("model")).get("DataKey");
            if (dkobj instanceof JSONArray) {
                JSONArray dkarr = (JSONArray) dkobj;
                if (dkarr.size() > 1) {
                    Object v1 = dkarr.get(0);
                    Object v2 = dkarr.get(1);
                    // Swaps only when the order is exactly ["name", "shownumber", ...]; any other
                    // order or a shorter array is left unchanged. For example
                    // ["name","shownumber"] becomes ["shownumber","name"].
                    if ("name".equals(v1) && "shownumber".equals(v2)) {
                        dkarr.set(0, v2);
                        dkarr.set(1, v1);
                    }
                }
            }
        }

        // For investment relations, the second DataKey of the elimination template column is
        // pointed at the name in the current language.
        if ("bcm_invrelation".equals(formId)) {
            JSONArray dkarr = (JSONArray) ((Map) format.properties.get("invelimtemplate")).get("DataKey");
            // Lang tags use "-" while localized property paths use "_"; for example "zh-CN"
            // becomes "zh_CN", giving "fbasedataid.name.zh_CN".
            String langtag = Lang.get().getLangTag().replace("-", "_");
            dkarr.set(1, "fbasedataid.name." + langtag);
        }
        // 校验公式配置的特殊处理
        if ("bcm_chkformulasetting".equals(formId)) {
            // The scheme and stage columns read localized names the same way, and the org column's
            // third DataKey reads the consolidation scheme number.
            JSONArray dkarr = (JSONArray) ((Map) format.properties.get("mulcslscheme")).get("DataKey");
            String langtag = Lang.get().getLangTag().replace("-", "_");
            dkarr.set(1, "fbasedataid.name." + langtag);
            JSONArray csl = (JSONArray) ((Map) format.properties.get("org")).get("DataKey");
            csl.set(2, "cslscheme.number");
            JSONArray stage = (JSONArray) ((Map) format.properties.get("mulstage")).get("DataKey");
            stage.set(1, "fbasedataid.name." + langtag);
        }
    }

    /**
     * Applies the same model DataKey swap as handlerProperties, then merges caller-supplied
     * settings into the layout. fleds maps a column key to property settings that overwrite or add
     * entries in that column's property map.
     */
    private static void adjustFormat(ExportWriterFormat format, Map<String, Map> fleds) {
        if (format != null) {
            if (format.properties.get("model") != null) {
                Object dkobj = ((Map) format.properties.get("model")).get("DataKey");
                if (dkobj instanceof JSONArray) {
                    JSONArray dkarr = (JSONArray) dkobj;
                    if (dkarr.size() > 1) {
                        Object v1 = dkarr.get(0);
                        Object v2 = dkarr.get(1);
                        if ("name".equals(v1) && "shownumber".equals(v2)) {
                            dkarr.set(0, v2);
                            dkarr.set(1, v1);
                        }
                    }
                }
            }
            for (Map.Entry<String, Map> key : fleds.entrySet()) {
                // A key that is not a column of this layout is skipped silently rather than
                // creating a new column.
                if (format.properties.get(key.getKey()) == null) {
                    continue;
                }
                Map<String, Object> params = format.properties.get(key.getKey());
                Map<String, Object> fled = (Map<String, Object>) key.getValue();
                // Settings are copied one by one, so existing entries not named in the override
                // stay as they were; for example overriding only "DisplayName" keeps the column's
                // DataKey.
                for (Map.Entry<String, Object> param : fled.entrySet()) {
                    params.put(param.getKey(), param.getValue());
                }
            }
        }
    }

    /**
     * Same output as the main export, but the records are serialized to JSON batchSize at a time
     * to limit peak memory. This path does not run handlerProperties or handlerBillDatas.
     * batchSize must be positive, because j only advances by batchSize.
     */
    public static String batchExport(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, int batchSize, Consumer<ExportWriterFormat> consumer)
            throws IOException {
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId, arrDimMapping, consumer);
        if (format != null) {
            int rowIndex = 4;
            for (int j = 0; j < arrDimMapping.length; j += batchSize) {
                // Example: 250 records with batchSize 100 are serialized as the slices [0,100),
                // [100,200) and [200,250); Math.min caps the last slice at the array length.
                String json = SerializationUtils
                        .toJsonString(Arrays.copyOfRange(arrDimMapping, j, Math.min((j + batchSize), arrDimMapping.length)));
                JSONArray billArr = JSON.parseArray(json);
                // rowIndex lives outside the batch loop, so rows from consecutive batches follow
                // on without gaps or overlap.
                try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                    for (int i = 0; i < billArr.size(); i++) {
                        JSONObject bill = billArr.getJSONObject(i);
                        if (bill != null) {
                            // 解决精度问题
                            billFormatConfig(bill);
                            int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                            rowIndex += Math.max(offset, 1);
                        }
                    }
                }
            }
        }
        return writeFile(wb, fileName);
    }

    /**
     * Exports JSON that the caller already built, so no serialization or form-specific data fixes
     * happen here; adjustfleds overrides column settings before the header is written.
     */
    public static String export(JSONArray billArr, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds) throws IOException {
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Unlike the DynamicObject overloads, no model-based column clearing happens on this path.
        ExportWriterFormat format = getExportWriterFormat(template, routeAppId, formId, adjustfleds, wb, sheet, styles);
        int rowIndex = 4;
        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                if (bill != null) {
                    // 解决精度问题
                    billFormatConfig(bill);
                    int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                    rowIndex += Math.max(offset, 1);
                }
            }
        }
        return writeFile(wb, fileName);
    }

    /**
     * Builds the layout, merges the overrides, then writes the header. This order is needed
     * because writeHeader renders the already-adjusted fields and properties.
     */
    private static ExportWriterFormat getExportWriterFormat(Object template, String routeAppId, String formId, Map<String, Map> adjustfleds, SXSSFWorkbook wb, SXSSFSheet sheet,
                                                            ExportSheetStyle styles) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, formId);
        adjustFormat(format, adjustfleds);
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * Exports records with caller overrides applied to the layout; the overrides are merged after
     * the header has been written.
     */
    public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds) throws IOException {

        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, formId);
        // Because the header already exists at this point, overrides here only affect how
        // writeData reads and formats values, not the titles already in the sheet.
        adjustFormat(format, adjustfleds);
        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSON.parseArray(json);
        int rowIndex = 4;
        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                if (bill != null) {
                    // 解决精度问题
                    billFormatConfig(bill);
                    int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                    rowIndex += Math.max(offset, 1);
                }
            }

        }
        return writeFile(wb, fileName);
    }

    /**
     * Strips trailing zeros from every top-level BigDecimal value so that exported numbers carry
     * no padding scale, for example 12.3400 becomes 12.34. Nested objects and entry rows are not
     * visited.
     */
    public static void billFormatConfig(JSONObject bill) {
        for (Map.Entry<String, Object> billEntry : bill.entrySet()) {
            // Only values of existing keys are replaced; no key is added or removed while the
            // entry set is being iterated.
            if (billEntry.getValue() instanceof BigDecimal && bill.containsKey(billEntry.getKey())) {
                bill.put(billEntry.getKey(), ((BigDecimal) billEntry.getValue()).stripTrailingZeros());
            }
        }
    }

    /**
     * Returns the id of the form's import template; getImportTemplate throws when none is
     * configured.
     */
    public static Object getImportTemplateId(String formId) {
        DynamicObject templateData = getImportTemplate(formId);
        return templateData.get("id");
    }

    /**
     * Finds the import template bound to the form: its business object number must equal formId,
     * and its type must be "IMPT" or unset.
     */
    public static DynamicObject getImportTemplate(String formId) {
        QFilter[] filters = { new QFilter("bizobject.number", "=", formId),
                new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)) };
        // queryOne returns a single row even when several templates match.
        DynamicObject templateData = QueryServiceHelper.queryOne("bos_importtemplate", "id,name", filters);
        if (templateData == null) {
            // Failing fast with a localized message asks the user to configure an import/export
            // template, since no layout can be built without one.
            throw new RuntimeException(ResManager.loadKDString("配置导入导出模板。", "ExportUtil_0", "fi-bcm-business"));
        }
        return templateData;
    }

    /**
     * Looks up the form's import template and uses its name, dated, as the file name, then runs
     * the main export with that template.
     */
    public static String export(DynamicObject[] arrDimMapping, String routeAppId, String formId) throws Exception {
        DynamicObject templateData = getImportTemplate(formId);
        String fileName = genFullFileName(templateData.getString("name"), "");
        return export(arrDimMapping, templateData.get("id"), routeAppId, formId, fileName);
    }

    public static String export(DynamicObject[] arrDimMapping, String routeAppId, String formId, Consumer<ExportWriterFormat> consumer) throws Exception {
        DynamicObject templateData = getImportTemplate(formId);
        String fileName = genFullFileName(templateData.getString("name"), "");
        return export(arrDimMapping, templateData.get("id"), routeAppId, formId, fileName, consumer);
    }

    /**
     * Builds prefix + template name + "_" + year + month + day + ".xlsx". Month and day are
     * zero-padded, so prefix "" with template "Rates", month 3 and day 5 ends in "03" + "05" +
     * ".xlsx".
     */
    public static String genFullFileName(String templateName, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(templateName);
        LocalDate now = LocalDate.now();
        // %4d pads the year with spaces, not zeros, which makes no difference for four-digit
        // years.
        sb.append(String.format("_%4d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()));
        sb.append(".xlsx");
        return sb.toString();
    }

    @SdkDeprecated
    public static String genFullFileName(Long template, String billFormId, String fileNamePrefix) {
        return genFileName(template, billFormId, fileNamePrefix) + ".xlsx";
    }

    /**
     * Builds a dated file name without extension: the import template's name when template is a
     * positive id that loads, otherwise the display name of the form's entity type.
     */
    public static String genFileName(Long template, String billFormId, String fileNamePrefix) {
        StringBuilder fileName = new StringBuilder(fileNamePrefix);
        DynamicObject templateData = null;
        // Ids of zero or less skip the database load and fall through to the entity display name.
        if (template > 0) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }
        if (templateData != null) {
            fileName.append(templateData.get("name"));
        } else {
            // The entity type is resolved through the form configuration's entity type id and cast
            // to BillEntityType for its display name.
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache
                    .getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName.append(listEntityType.getDisplayName());
        }
        LocalDate now = LocalDate.now();
        fileName.append(String.format("_%4d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()));
        return fileName.toString();
    }

    public static String export(QFBuilder filterParam, Object template, String routeAppId, String formId, String fileName) throws IOException {
        // Loads matching records through the cache-backed loader; the resulting array follows the
        // iteration order of the returned map.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values().toArray(new DynamicObject[0]);
        return export(arrDimMapping, template, routeAppId, formId, fileName);
    }

    /**
     * Writes the whole workbook into memory, stores the bytes in the temporary file cache and
     * returns the download URL, with 10000 as the cache timeout argument.
     */
    @SdkDeprecated
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            // dispose deletes the SXSSF temp files for flushed rows; it runs in finally so they
            // are removed even when writing or saving fails, and the workbook cannot be reused
            // afterwards.
            wb.dispose();
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Same as the SXSSF variant for legacy .xls workbooks, which keep everything in memory and
     * have no temp files, so nothing needs disposing.
     */
    public static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Builds the layout and writes the header unchanged; callers that want changes must make them
     * on the returned format afterwards, and those changes will not show in the header.
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template,
                                                                       Object extendData) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * Builds the layout and removes change-type and audit-trail columns before the header is
     * written, so the header and later rows share the same reduced column set; a null or 0 modelId
     * keeps every column.
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template,
                                                                                      Object extendData, Long modelId) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
        clearChangeTypeAndAuditTrail(modelId, format);
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * Runs the caller's consumer first, then the model-based clearing. Columns the consumer adds
     * with a changetype or audit trail key are therefore still removed when the model lacks that
     * dimension.
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template,
                                                                                      Object extendData, DynamicObject[] exportData, Consumer<ExportWriterFormat> consumer) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
        if (consumer != null) {
            consumer.accept(format);
        }
        // With no records there is no model to inspect, so all columns are kept.
        if (exportData.length > 0) {
            clearChangeTypeAndAuditTrail(exportData[0], format);
        }
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * Header builder for member exports. It expands the defined-property column into one column
     * per property defined for the model and dimension, adds an enum name column for the forms in
     * ENUM_NEED_SWITCH, and fills rate columns with drop-down choices, all before the header is
     * written.
     */
    @SdkDeprecated
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadCustomized(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template,
                                                                                 Object extendData, long modelId, long dimensionId) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
        // 成员表导出时追加定义成员列
        if (null != format && format.fields.contains(COLUMN_DEFINED_PROPERTY)) {
            // Defined properties are read in id order, which fixes the order of the generated
            // columns.
            DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty", "number,propertyn",
                    new QFilter[] { new QFilter("model", "=", modelId),new QFilter("dimension", "=", dimensionId) }, "id");

            List<String> definedPropNames = defineProps.stream().map(x -> x.getString("number")).collect(Collectors.toList());
            if (!definedPropNames.isEmpty()) {
                // The column list is split around the placeholder so the new columns take its
                // place: with fields [number, name, definedpropertyvalue, remark] and properties
                // P1 and P2, the result is [number, name, "definedpropertyvalue - P1",
                // "definedpropertyvalue - P2", remark].
                int colIndexOfDefinedProp = format.fields.indexOf(COLUMN_DEFINED_PROPERTY);
                // The tail is copied before fields is replaced, because subList is only a view of
                // the old list.
                List<String> tailPart = new ArrayList<>(format.fields.subList(colIndexOfDefinedProp + 1, format.fields.size()));
                format.fields = new ArrayList<>(format.fields.subList(0, colIndexOfDefinedProp));
                // The placeholder's settings serve as the template for every generated column, and
                // the placeholder itself leaves the layout.
                Map<String, Object> originPropValue = format.properties.remove(COLUMN_DEFINED_PROPERTY);
                for (String oneDefinedProp : definedPropNames) {
                    String newColumnTitle = buildDefinedPropertyColumnName(oneDefinedProp);
                    format.fields.add(newColumnTitle);
                    Map<String, Object> propValueConfig = new HashMap<>(8);
                    // Each new column copies all settings, with DisplayName suffixed by the
                    // property number and propName set to the new title, so import can map the
                    // title back with extractDefinedPropertyName.
                    originPropValue.entrySet().forEach(x -> {
                        Object newValue = x.getValue();
                        if ("DisplayName".equals(x.getKey())) {
                            newValue = newValue.toString() + oneDefinedProp;
                        } else if ("propName".equals(x.getKey())) {
                            newValue = newColumnTitle;
                        }
                        propValueConfig.put(x.getKey(), newValue);
                    });
                    format.properties.put(newColumnTitle, propValueConfig);
                }
                format.fields.addAll(tailPart);
            } else {
                // With no defined properties the placeholder column is dropped entirely instead of
                // being exported empty.
                format.fields.removeIf(field -> COLUMN_DEFINED_PROPERTY.equals(field));
                format.properties.remove(COLUMN_DEFINED_PROPERTY);
            }
        }

        // 成员表导出时枚举项name处理
        if (format != null && ENUM_NEED_SWITCH.contains(extendData) && format.fields.contains(ENUM_FIELD)) {
            // 枚举项name
            List<String> flexEnumItem = new ArrayList<>();
            flexEnumItem.add("enumitem.name");
            format.flexColumn.put(ENUM_FIELD, flexEnumItem);

            //列头名称
            List<String> flexDisplayEnumItem = new ArrayList<>();
            flexDisplayEnumItem.add(ResManager.loadKDString("枚举项(名称)", "ExportUtil_1", "fi-bcm-business"));
            format.flexColumnDisplay.put(ENUM_FIELD, flexDisplayEnumItem);

            // Appends "name" to the enum column's DataKey, creating the array when missing, so the
            // added flex column can read the enum item's name.
            JSONArray jsonArray = (JSONArray) format.properties.get(ENUM_FIELD).getOrDefault("DataKey", new JSONArray());
            jsonArray.add("name");
            format.properties.get(ENUM_FIELD).put("DataKey", jsonArray);
        }

        //成员导出的时候 科目汇率  设置为下拉选项
        if (null != format && (format.fields.contains(EXCHANGE_ATT) || format.fields.contains(ENTRYRATE_ATT))) {
            // Extended-dimension imports that have an exchange column get the extended rate list;
            // every other case, including extended imports with only an entry-rate column, gets
            // account-based choices.
            if ("bcm_extmemberimp".equals(format.name) && format.fields.contains(EXCHANGE_ATT)) {
                setExtendsOfRateCombs(modelId, format);
            } else {
                setAccountRateCombs(modelId, format);
            }
        }

        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * Replaces the exchange column's drop-down with the extended-dimension rate choices; when the
     * model has none of those rate members, the metadata's original choices stay.
     */
    private static void setExtendsOfRateCombs(long modelId, ExportWriterFormat format) {
        DynamicObjectCollection accMems = getAllRatesOfExtend(modelId);
        if (CollectionUtils.isNotEmpty(accMems)) {
            //汇率
            List<String> combsOfRate = createCombsOfRate(accMems);
            // The InputType array is cleared and refilled in place, so the layout that writeHeader
            // reads sees the new list.
            JSONArray inputArrType = (JSONArray) format.properties.get(EXCHANGE_ATT).get("InputType");
            inputArrType.clear();
            inputArrType.addAll(combsOfRate);
        }
    }

    /**
     * Fills exchange and entry-rate drop-downs from the model's rate members, each shown as "name
     * # code". When the model has no such members, both columns keep their original choices.
     */
    private static void setAccountRateCombs(long modelId, ExportWriterFormat format) {
        DynamicObjectCollection accMems = getAllRates(modelId);

        Map<String, String> name2Index = createMappingOfAccount();
        if (null != accMems && accMems.size() > 0) {
            List<String> accounts = new ArrayList<>(10);
            accMems.forEach(x -> {
                StringBuilder sb2 = new StringBuilder(16);
                sb2.append(x.getString("name")).append(" # ");
                String number = name2Index.get(x.getString("number"));
                // Standard rates use their exchange-type index as code, and other members keep
                // their own number; for example a member numbered "UserdefinedRate01" gets "name #
                // UserdefinedRate01".
                sb2.append(StringUtils.isEmpty(number) ? x.getString("number") : number);
                accounts.add(sb2.toString());
            });

            if (format.fields.contains(EXCHANGE_ATT)) {
                //汇率
                JSONArray inputArrType = (JSONArray) format.properties.get(EXCHANGE_ATT).get("InputType");
                inputArrType.clear();
                inputArrType.addAll(accounts);
                StringBuilder sb1 = new StringBuilder(16);
                sb1.append(ExchangeEnum.ONE.getName()).append(" # ").append(ExchangeEnum.ONE.index);
                StringBuilder sb = new StringBuilder(16);
                sb.append(ExchangeEnum.NONE.getName()).append(" # ").append(ExchangeEnum.NONE.index);
                // Only the exchange column gets the extra "one" and "none" choices after the
                // account rates; the entry-rate column lists accounts only.
                inputArrType.add(sb1);
                inputArrType.add(sb);
            }

            if (format.fields.contains(ENTRYRATE_ATT)) {
                //入账汇率
                JSONArray inputArrType = (JSONArray) format.properties.get(ENTRYRATE_ATT).get("InputType");
                inputArrType.clear();
                inputArrType.addAll(accounts);
            }
        }
    }

    /**
     * 汇率科目编码与汇率类型索引的映射
     */
    public static Map<String, String> createMappingOfAccount() {
        // Maps the three standard rate member numbers to the exchange-type index shown after " # "
        // in drop-down choices; other numbers have no entry and are shown as they are.
        Map<String, String> map = new HashMap<>(16);
        map.put("ClosingRate", ExchangeEnum.TERMINAL.index);
        map.put("AverageRate", ExchangeEnum.AVERAGE.index);
        map.put("UserdefinedRate", ExchangeEnum.UserdefinedRate.index);
        return map;
    }

    /**
     * Builds a generated column title such as "definedpropertyvalue - P01"; PATTERN_DEFINED_PROP
     * parses titles in this form back.
     */
    @SdkDeprecated
    public static final String buildDefinedPropertyColumnName(String definedProp) {
        return COLUMN_DEFINED_PROPERTY + " - " + definedProp;
    }

    /**
     * Returns true only when the whole title matches the pattern and the captured key is not
     * blank. "definedpropertyvalue - P01" passes; "definedpropertyvalue - " fails because the key
     * is empty; null or empty input returns false.
     */
    public static final boolean isValueDefinedPropertyColumnName(String definedPropColumnName) {
        String key;
        if (StringUtils.isNotEmpty(definedPropColumnName)) {
            Matcher matcher = PATTERN_DEFINED_PROP.matcher(definedPropColumnName);
            if (matcher.matches()) {
                key = matcher.group("key");
                return !StringUtils.isBlank(key);
            }
        }
        return false;
    }

    /**
     * Extracts the trimmed property number from a generated title, e.g. "definedpropertyvalue -
     * P01 " gives "P01". Callers should check the title with isValueDefinedPropertyColumnName
     * first, since without a match group() throws IllegalStateException.
     */
    public static final String extractDefinedPropertyName(String definedPropColumnName) {
        Matcher matcher = PATTERN_DEFINED_PROP.matcher(definedPropColumnName);
        // find() is used, so unlike matches() it accepts the pattern anywhere in the text; the
        // leading ".*" still makes the key start after the last " - " separator it can match.
        matcher.find();
        return matcher.group("key").trim();
    }

    /**
     * Calls the routed application's MetadataService.getExportWriter with formId, template, an
     * empty string and extendData. An array reply yields its first layout and any other reply is
     * parsed as a single object, so callers must handle a null result.
     */
    public static ExportWriterFormat buildWriterFormat(String routeAppId, Object formId, Object template, Object extendData) {
        ExportWriterFormat format = null;
        String exportJson = (String) DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", "getExportWriter", new Object[] { formId, template, "", extendData });
        // Only the first layout of an array reply is kept; extra layouts in the reply are ignored
        // here.
        if (!StringUtils.isEmpty(exportJson) && exportJson.startsWith("[")) {
            List<ExportWriterFormat> formatArr = JSON.parseArray(exportJson, ExportWriterFormat.class);
            if (formatArr != null && !formatArr.isEmpty()) {
                format = formatArr.get(0);
            }
        } else {
            format = JSON.parseObject(exportJson, ExportWriterFormat.class);
        }
        return format;
    }

    /**
     * Finds the model of one record and clears the columns of dimensions that model does not have.
     */
    public static void clearChangeTypeAndAuditTrail(DynamicObject exportData, ExportWriterFormat format) {
        Long modelId = getModelId(exportData);
        clearChangeTypeAndAuditTrail(modelId, format);
    }

    /**
     * Removes change-type columns when the model has no change-type dimension and audit-trail
     * columns when it has no audit-trail dimension, each checked independently through
     * MemberReader.
     */
    public static void clearChangeTypeAndAuditTrail(Long modelId, ExportWriterFormat format) {
        // A missing model id (null or 0) leaves the layout untouched rather than guessing which
        // dimensions exist.
        if (modelId == null || modelId == 0L) {
            return;
        }
        if (!MemberReader.isExistChangeTypeDimension(modelId)) {
            clearChangeType(format);
        }
        if (!MemberReader.isExistAuditTrailDimension(modelId)) {
            clearAuditTrail(format);
        }
    }

    /**
     * Returns the model id from the record's "model" property, or from "modelid" when that is
     * absent. A DynamicObject gives its id and a Long is used directly; any other value type or a
     * missing property gives null.
     */
    private static Long getModelId(DynamicObject dot) {
        DataEntityPropertyCollection props = dot.getDataEntityType().getProperties();
        String key = null;
        if (props.containsKey("model")) {
            key = "model";
        } else if (props.containsKey("modelid")) {
            key = "modelid";
        }
        if (key == null) {
            return null;
        }
        Object model = dot.get(key);
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        } else if (model instanceof Long) {
            return LongUtil.toLong(model);
        }
        return null;
    }

    /**
     * Removes every key starting with "changetype" from the layout's flex columns, their display
     * titles and descriptions, fields and properties, and does the same on each format in next, so
     * no part of the sheet still refers to the column.
     */
    public static void clearChangeType(ExportWriterFormat format) {
        if (format != null) {
            format.flexColumn.keySet().removeIf(e -> e.startsWith("changetype"));
            format.flexColumnDisplay.keySet().removeIf(e -> e.startsWith("changetype"));
            format.flexColumnDesc.keySet().removeIf(e -> e.startsWith("changetype"));
            format.fields.removeIf(e -> e.startsWith("changetype"));
            format.properties.keySet().removeIf(e -> e.startsWith("changetype"));
            if (!format.next.isEmpty()) {
                format.next.forEach(f -> {
                    f.flexColumn.keySet().removeIf(e -> e.startsWith("changetype"));
                    f.flexColumnDisplay.keySet().removeIf(e -> e.startsWith("changetype"));
                    f.flexColumnDesc.keySet().removeIf(e -> e.startsWith("changetype"));
                    f.fields.removeIf(e -> e.startsWith("changetype"));
                    f.properties.keySet().removeIf(e -> e.startsWith("changetype"));
                });
            }
        }
    }

    /**
     * Same removal as clearChangeType, matching keys that contain either audit-trail spelling,
     * applied to the main layout and each format in next.
     */
    public static void clearAuditTrail(ExportWriterFormat format) {
        if (format != null) {
            // 用contains兼容audittrail和audittrial两种写法
            format.flexColumn.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.flexColumnDisplay.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.flexColumnDesc.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.fields.removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.properties.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            if (!format.next.isEmpty()) {
                format.next.forEach(f -> {
                    f.flexColumn.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.flexColumnDisplay.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.flexColumnDesc.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.fields.removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.properties.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                });
            }
        }
    }

    /**
     * Parses "key:value;key:value" into a map, for example "a:1;b:2" gives {a=1, b=2}. A repeated
     * key keeps its last value, and empty input returns an immutable empty map.
     */
    @SdkDeprecated
    public static Map<String, String> convertMultiKeyValuePairString(String valueString) {
        if (StringUtils.isEmpty(valueString)) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>(8);
        String[] items = StringUtils.split(valueString, true, ';');
        for (String item : items) {
            String[] keyValuePair = StringUtils.split(item, true, ':');
            // Any item without exactly one ':' separator fails with IllegalStateException naming
            // that item, so "a:1:2" or "a" aborts the whole parse.
            Preconditions.checkState(keyValuePair.length == 2, "'" + item + "' is not the key:seq:value style");
            result.put(keyValuePair[0], keyValuePair[1]);
        }
        return result;
    }

    /**
     * Flushes the rows still buffered in memory, then records the used range in the sheet's
     * dimension element.
     */
    @SdkDeprecated
    public static void postWriteSheet(SXSSFWorkbook wb, SXSSFSheet sheet) {
        try {
            // An IOException from flushing the temp file is rethrown as a KDBizException so
            // callers see a business error instead of a checked exception.
            sheet.flushRows(); // flush all remaining rows.
        } catch (IOException e) {
            throw new KDBizException("export error");
        }

        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        // getColumnLabel(1) is "A", so the range always spans column A from row 1 to the physical
        // row count, e.g. "A1:A120" for 120 rows.
        ctSheet.getDimension().setRef("A1:" + getColumnLabel(1) + (sheet.getPhysicalNumberOfRows()));
    }

    /**
     * Converts a 1-based column number to Excel letters. 1 → "A", 26 → "Z", 27 → "AA", 52 → "AZ",
     * 53 → "BA".
     */
    public static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);
        // The lowest letter comes first: remainder 0 means "Z", and 26 is subtracted so that the
        // next step divides evenly; this is why there is no zero digit.
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append("Z");
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder - 1]);
        }
        // Each later step works 0-based, hence index remainder instead of remainder - 1. Tracing
        // 53: the first letter is "A", then (53 - 1) / 26 - 1 = 1 gives "B", then (1 - 1) / 26 - 1
        // = -1 stops the loop.
        while ((columnNo = ((columnNo - remainder) / 26) - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }
        // Letters were appended lowest first, so reversing gives the usual reading order.
        return sb.reverse().toString();
    }

    /**
     * Builds the layout for an authorization export. It renames the level columns listed in
     * showSteptypeNameMap and removes every other column whose key starts with "level". The header
     * is written only when a layout was returned, and null is returned otherwise.
     */
    public static ExportWriterFormat getAuthExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style, String routeAppId, String formId, long importTemplateId,
            String entityName, LinkedHashMap<String, String> showSteptypeNameMap) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, importTemplateId, entityName);
        // 修改层级的 名称
        Iterator<Map.Entry<String, String>> iterator = showSteptypeNameMap.entrySet().iterator();
        List<String> stayFieldList = new ArrayList<>(10);
        List<String> removeFieldList = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String fieldName = next.getKey();
            Object showName = next.getValue();
            // Every listed field is kept, even one the layout lacks, so the map decides which
            // level columns survive.
            stayFieldList.add(fieldName);
            if (format != null) {
                Map<String, Object> propertiesMap = format.properties.get(fieldName);
                if (Objects.nonNull(propertiesMap)) {
                    propertiesMap.put("DisplayName", showName);
                }
            }
        }
        if (format != null) {
            // 移除多余的
            Map<String, Map<String, Object>> properties = format.properties;
            Iterator<Map.Entry<String, Map<String, Object>>> propIterator = properties.entrySet().iterator();
            while (propIterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = propIterator.next();
                String key = next.getKey();
                // Example: with map keys level1 and level2 and a layout holding level1 to level5,
                // level3, level4 and level5 are removed; keys not starting with "level" are never
                // removed here.
                if (key.startsWith("level") && !stayFieldList.contains(key)) {
                    removeFieldList.add(key);
                }
            }
            // Removal is collected first and done after the loop, so the properties map is not
            // changed while its iterator is in use.
            for (String removeField : removeFieldList) {
                // 移除属性
                properties.remove(removeField);
                // 移除字段
                format.fields.remove(removeField);
            }
            ExportWriter.writeHeader(wb, sheet, style, format);
        }
        return format;
    }

    /**
     * Returns the model's user-defined rate members under ExchangeRate, sorted by number; the base
     * "UserdefinedRate" member itself is left out.
     */
    public static DynamicObjectCollection getAllDefinedRates(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("parent.number", "=", "ExchangeRate");
        qf.and("number", "like", "UserdefinedRate%");
        List<String> notInNumber = Lists.newArrayList("UserdefinedRate", "BOYUserdefinedRate");
        qf.and("number", "not in", notInNumber);
        return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "number");
    }

    /**
     * Returns the model's standard and user-defined rate members under ExchangeRate, used for the
     * account-rate drop-downs.
     */
    public static DynamicObjectCollection getAllRates(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("parent.number", "=", "ExchangeRate");
        qf.and(new QFilter("number", "in", Arrays.asList("ClosingRate", "AverageRate", "UserdefinedRate")).or("number", "like", "UserdefinedRate%"));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "number");
        // Sorting by number places AverageRate before ClosingRate, and swapping the first two rows
        // moves ClosingRate to the front when both exist; the swap is positional and happens
        // whenever there are at least two rows.
        if (CollectionUtils.isNotEmpty(results) && results.size() > 1) {
            Collections.swap(results, 0, 1);
        }
        return results;
    }

    /**
     * 成员导出时枚举项单独处理
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadOfEnum(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template,
            Object extendData) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;

    }

    /*获取扩展维度所有汇率*/
    public static DynamicObjectCollection getAllRatesOfExtend(Long modelId) {
        // Reads the three beginning-of-year rate members of the model in dseq order, with no
        // filter on their parent.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("number", "in", Arrays.asList("BOYRate", "BOYAverageRate", "BOYUserdefinedRate")));
        return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "dseq");
    }

    /**
     * 组装扩展维度汇率下拉选项，格式为：汇率名称 # 编码
     */
    public static List<String> createCombsOfRate(List<DynamicObject> accMems) {
        //汇率
        List<String> accountComs = new ArrayList<>(10);
        // The list order is fixed: closing, average and user-defined rate entries, then one "name
        // # number" entry per member given, then the "one" and "none" entries last.
        StringBuilder sbTerm = new StringBuilder(16);
        sbTerm.append(ExchangeEnum.TERMINAL.getName()).append(" # ").append(ExchangeEnum.TERMINAL.index);
        accountComs.add(sbTerm.toString());
        StringBuilder sbAve = new StringBuilder(16);
        sbAve.append(ExchangeEnum.AVERAGE.getName()).append(" # ").append(ExchangeEnum.AVERAGE.index);
        accountComs.add(sbAve.toString());
        StringBuilder sbDef = new StringBuilder(16);
        sbDef.append(ExchangeEnum.UserdefinedRate.getName()).append(" # ").append(ExchangeEnum.UserdefinedRate.index);
        accountComs.add(sbDef.toString());
        // Members keep their own number as code, unlike setAccountRateCombs, which maps standard
        // numbers to exchange indexes.
        accMems.forEach(x -> {
            StringBuilder sb = new StringBuilder(16);
            sb.append(x.getString("name")).append(" # ").append(x.getString("number"));
            accountComs.add(sb.toString());
        });
        StringBuilder sbOne = new StringBuilder(16);
        sbOne.append(ExchangeEnum.ONE.getName()).append(" # ").append(ExchangeEnum.ONE.index);
        accountComs.add(sbOne.toString());
        StringBuilder sbNone = new StringBuilder(16);
        sbNone.append(ExchangeEnum.NONE.getName()).append(" # ").append(ExchangeEnum.NONE.index);
        accountComs.add(sbNone.toString());
        return accountComs;
    }

    /**
     * 修改范围列 关键字展现
     */
    public static StringBuilder creatRangeStr(String value, String range) {
        // Wraps a member value in the function named by a range code, ending with ";". For example
        // value "A01" with range "20" gives "Child(A01);", and "10" gives "A01;" without any
        // wrapper.
        StringBuilder result = new StringBuilder();
        // An empty value or range gives an empty builder instead of a bare ";".
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(range)) {
            return result;
        }
        switch (range) {
            case "10": {
                result.append(value).append(";");
                break;
            }
            case "20": {
                result.append("Child(").append(value).append(");");
                break;
            }
            case "30": {
                result.append("Ichild(").append(value).append(");");
                break;
            }
            case "40": {
                result.append("Descendant(").append(value).append(");");
                break;
            }
            case "50": {
                result.append("Hierarchy(").append(value).append(");");
                break;
            }
            case "60": {
                result.append("Sibling(").append(value).append(");");
                break;
            }
            case "70": {
                result.append("Isibling(").append(value).append(");");
                break;
            }
            case "90": {
                result.append("Base(").append(value).append(");");
                break;
            }
            // Codes not listed here, such as "80", leave the builder empty, so such ranges add
            // nothing to the concatenated text.
            default:
                break;
        }
        return result;
    }

    /*刷新剩余行并设置sheet的数据范围*/
    public static void postDataToSheet(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // Identical to postWriteSheet: flush the remaining rows, then set the used range to column
        // A from row 1 to the physical row count.
        try {
            sheet.flushRows(); // flush all remaining rows.
        } catch (IOException e) {
            throw new KDBizException("export error");
        }

        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        ctSheet.getDimension().setRef("A1:" + getColumnLabel(1) + (sheet.getPhysicalNumberOfRows()));
    }

    /*设置sheet的数据范围*/
    public static void setDimensionName(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // Sets the same "A1:A<rows>" range without flushing first, so it suits sheets whose rows
        // are already flushed or kept in memory.
        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        ctSheet.getDimension().setRef("A1:" + getColumnLabel(1) + (sheet.getPhysicalNumberOfRows()));
    }

    /**
     * @param fileName       : zip文件名
     * @param fileNameUrlMap : 需要被压缩的文件名和对应的url
     * @return 返回zip文件的url
     * <p>
     * 将文件名的文件内容压缩到zip文件
     */
    public static String zipFile(String fileName, HashMap<String, String> fileNameUrlMap) {
        // Packs the cached files named in fileNameUrlMap (entry name → cache URL) into one zip
        // archive, stores it in the temporary file cache and returns its URL. It returns null when
        // no listed file is still present in the cache.
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(fileName)) {
            fileName = zipFileName;
        }
        // Files are copied through a 512-byte buffer, so no source file has to fit in memory at
        // once; the archive itself is built in memory.
        byte[] buffer = new byte[512];
        int readLength = 0;
        int exists = 0;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!fileNameUrlMap.isEmpty()) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(outStream)) {
                for (Map.Entry<String, String> entry : fileNameUrlMap.entrySet()) {
                    // Entries whose cache URL has expired are skipped, and exists counts only the
                    // files actually added to the archive.
                    if (cache.exists(entry.getValue())) { // 说明还没有过期
                        exists++;
                        // The map key becomes the entry name inside the archive, so it should
                        // carry the file's extension.
                        ZipEntry z = new ZipEntry(entry.getKey());
                        zipOutputStream.putNextEntry(z);
                        inputStream = cache.getInputStream(entry.getValue());
                        while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                            zipOutputStream.write(buffer, 0, readLength);
                        }
                        // Each source stream is closed right after copying, and closeEntry
                        // finishes the entry before the next one starts.
                        inputStream.close();
                        zipOutputStream.closeEntry();
                    }
                }
            } catch (IOException e) {
                // An I/O failure is only logged; files added before the failure stay in the
                // archive, which is still saved when at least one was added.
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect on its contents, so
                    // toByteArray below still returns the written archive.
                    outStream.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        // try-with-resources has already closed the zip stream, which writes the archive's central
        // directory, before these bytes are read and saved with the longer six-hour timeout value.
        if (exists > 0) {
            return cache.saveAsUrl(fileName + ".zip", outStream.toByteArray(), timeOut);
        } else {
            return null;
        }
    }
}
