/*
 * Imports an Excel workbook of member mappings into bcm_issinglemap records. Each sheet is matched
 * by its name to a public mapping entry. The sheet's two header rows are checked against the
 * target and source columns that the mapping expects, and every later row becomes a candidate
 * record. A candidate must pass per-row checks, a check for duplicates within the sheet, and a
 * target check and a source check against member or attribute data, chosen by fromType. Rows that
 * pass all checks are saved by replacing or appending, given a sequence number, and the mapping's
 * cached JSON is then blanked. Error messages and the success count are instance fields, so they
 * build up across every sheet and every call made on the same object.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel 数据转为维度映射bcm_issinglemap
 */
public class PubMemberMapImportImp implements IDIImportService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(PubMemberMapImportImp.class);
    /**
     * Adds the number of rows that passed validation for each imported sheet; nothing in this
     * class resets it.
     */
    protected Integer successCount = 0;
    /**
     * Holds only ImportFailData entries; the getErrorMsgs filters cast every element to
     * ImportFailData, so adding any other type would break them.
     */
    protected List<Object> errorMsgCollection  = new ArrayList<>(16);
    private static final String ALL = "*";


    /**
     * An empty id list returns quietly. A sheet whose name matches no mapping's cusname is
     * recorded as an error at row 0 and skipped. An IOException becomes an "Excel open failed"
     * error, and any other exception is logged and rethrown as a generic template-format failure.
     */
    @SuppressWarnings("deprecation")
    public void importData(String excelUrl, List<Long> dimMapIds, boolean deleteBeforeSave, Long modelId, String fromType) {

        if(dimMapIds.size() == 0){
            return;
        }
        // getDimMaps returns null when no bdmapping is loaded; the check below turns a missing
        // mapping into a business error before any file is read.
        List<DynamicObject> dimMappings = getDimMaps(dimMapIds);

        if (CollectionUtil.isEmpty(dimMappings)) {
            throw new KDBizException(ResManager.loadKDString("请先维护公共映射。", "DIMemberMapImportImp10", "fi-bcm-business"));
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        FileService service = FileServiceFactory.getAttachmentFileService();

        // The try-with-resources closes the attachment stream whether the import succeeds or
        // fails.
        try (InputStream inputStream = service.getInputStream(excelUrl)) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            for (int i = 0;i< xssfWorkbook.getNumberOfSheets();i++) {
                // Keyed by zero-based row index as a string. Each sheet gets a fresh map, so
                // results never mix across sheets.
                Map<String, DynamicObject> checkedDataMap = new LinkedHashMap<>(16);
                XSSFSheet sheet = xssfWorkbook.getSheetAt(i);
                String mapName = sheet.getSheetName();
                DynamicObject dimMap = getMappingObj(dimMappings, mapName);
                if(dimMap == null){
                    addErrorMsg(mapName, 0, ResManager.loadKDString("公共映射信息未找到。", "PUBDimMemImpAndExpService_0", "fi-bcm-business"));
                    continue;
                }

                // Header parsing records template errors into errorMsgCollection as it goes. p1
                // maps a column index to its expected property; p2 carries the "tar" and "src"
                // entity numbers.
                Pair<Map<String, MemMapExportColProperty>, Map<String, String>> colIndexPropertiesPair = getImportHeadProperties(sheet, dimMap);
                Map<String, MemMapExportColProperty> colIndexPropertiesMap = colIndexPropertiesPair.p1;

                // Any message already recorded under this sheet name, such as a header error from
                // the call above, skips the whole sheet. Because the sheet is only processed when
                // no header error exists, p2 is non-null when it is read later.
                List<Object> errors = getErrorMsgs(sheet);
                if (errors.size() > 0) {
                    continue;
                }
                //行数据的key-Value,可唯一标识这一行
                Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
                // getLastRowNum is zero-based, which is why the loop below runs up to and
                // including it.
                int maxRow = sheet.getLastRowNum();
                // 前两行为表头，从第3行开始取值
                for (int rowIndex = 2; rowIndex <= maxRow; rowIndex++) {
                    // getRow returns null for rows that were never written; isEmptyRow treats
                    // those as empty.
                    XSSFRow row = sheet.getRow(rowIndex);
                    if (isEmptyRow(row)) {
                        continue;
                    }
                    DynamicObject singlemap = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
                    // The new record is attached to its mapping through pubattrid in attribute
                    // mode and through pubmappingid otherwise; later queries and deletes use the
                    // same field choice.
                    if (isFromAttr(fromType)){
                        singlemap.set("pubattrid", dimMap.getLong("id"));
                    }else{
                        singlemap.set("pubmappingid", dimMap.getLong("id"));
                    }
                    singlemap.set("creator", RequestContext.get().getUserId());
                    singlemap.set("createtime", new Date());

                    StringBuilder sb = new StringBuilder(16);
                    String srcmembnumber = "";
                    Long srcDimId = 0L;
                    // Only columns found in the header are visited. The key is built by appending
                    // the code-column values in the map's iteration order.
                    for (Map.Entry<String, MemMapExportColProperty> colPair : colIndexPropertiesMap.entrySet()) {
                        Integer colIndex = Integer.parseInt(colPair.getKey());
                        XSSFCell cell = row.getCell(colIndex);
                        if (cell != null) {
                            // Forcing string type lets getStringCellValue read cells that hold
                            // numbers. This deprecated call is the reason for the SuppressWarnings
                            // on the method.
                            cell.setCellType(CellType.STRING);
                        }
                        // Field type 1 marks the target columns and 2 the source columns, as built
                        // in getColHeadNamePropertyMap.
                        if (colPair.getValue().getFieldType() == 1) {
                            // 目标系统
                            if (!colPair.getValue().isNameCol()) {
                                // Name columns may be blank, but code columns may not. A blank
                                // code records an error for this one-based row number; the
                                // continue only skips this column, and the row is dropped later by
                                // the rowErrors check.
                                if (null == cell || StringUtils.isEmpty(cell.getStringCellValue())) {
                                    addErrorMsg(mapName, rowIndex + 1, String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), colPair.getValue().getName()));
                                    continue;
                                }
                                sb.append(cell.getStringCellValue());
                            }
                            // The value is stored under the property's field name, such as
                            // targmembnumber. A missing cell is stored as an empty string.
                            singlemap.set(colPair.getValue().getNumber(),cell == null? "" :  cell.getStringCellValue());
                        } else if (colPair.getValue().getFieldType() == 2) {
                            // 源系统
                            if (!colPair.getValue().isNameCol()) {
                                if (null == cell || StringUtils.isEmpty(cell.getStringCellValue())) {
                                    addErrorMsg(mapName, rowIndex + 1, String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), colPair.getValue().getName()));
                                    continue;
                                }
                                srcmembnumber = cell.getStringCellValue();
                                sb.append(srcmembnumber);
                                // The source dimension id comes from the mapping's config id and
                                // is copied into the entry row below.
                                srcDimId = colPair.getValue().getDimId();
                            }
                            singlemap.set(colPair.getValue().getNumber(),cell == null? "" : cell.getStringCellValue());
                        }
                    }
                    singlemap.set("scope","1");

                    // Each record gets exactly one entry row, holding the source dimension, the
                    // source member code and sequence 0.
                    DynamicObjectCollection issinglemapentry = singlemap.getDynamicObjectCollection("issinglemapentry");
                    DynamicObject singleEntry = issinglemapentry.addNew();
                    singleEntry.set("srcdim",srcDimId);
                    singleEntry.set("srcmemnumber",srcmembnumber);
                    singleEntry.set("seq",0);

                    // The record is fully built before this check. If any error was recorded for
                    // this row number, including a blank code found above, the record is thrown
                    // away.
                    List<Object> rowErrors = getErrorMsgs(sheet, row);
                    if (rowErrors.size() > 0) {
                        continue;
                    }
                    // 表格内不能有重复数据
                    String key = sb.toString();
                    // Example: if rows 3 and 7 have the same target and source codes, row 7 is
                    // rejected as a duplicate of row 3. The row shown comes from the stored
                    // zero-based index plus one.
                    if (rowDataKeyRowIndexMap.containsKey(key)) {
                        addErrorMsg(mapName, rowIndex + 1, String.format(ResManager.loadKDString("与第%1$s行重复。", "DIDimMemImpAndExpService7", "fi-bcm-business"), rowDataKeyRowIndexMap.get(key) + 1));
                        continue;
                    }

                    rowDataKeyRowIndexMap.put(key, rowIndex);
                    checkedDataMap.put(String.valueOf(rowIndex), singlemap);
                }

                // Target validation runs first, then source validation runs on its survivors. Each
                // step returns a new HashMap, so row order is not kept from here on.
                checkedDataMap = checkTarDataMap(fromType, checkedDataMap,mapName,colIndexPropertiesPair.p2.get("tar"),modelNumber,dimMap);
                checkedDataMap = checkSrcDataMap(fromType, checkedDataMap,mapName,colIndexPropertiesPair.p2.get("src"),dimMap);
                // The sheet is saved even when every row was rejected. In replace mode that still
                // deletes the existing records.
                saveMembMap(checkedDataMap,dimMap,fromType, deleteBeforeSave);
                // Clears the cached spread data so the mapping view does not keep showing what it
                // held before the import.
                clearMapJson(dimMap.getLong("id"));
                // Counts the rows that passed validation. In append mode this includes rows that
                // saveMembMap skips because they already exist.
                this.successCount += checkedDataMap.size();
            }
        } catch (IOException e) {
            logger.error("写入文件失败", e);
            throw new KDBizException(ResManager.loadKDString("Excel打开失败。", "DIMemberMapImportImp2", "fi-bcm-business"));
        } catch (Exception e) {
            logger.error("导入失败", e);
            throw new KDBizException(ResManager.loadKDString("导入失败,请检查模板格式。", "DIMemberMapImportImp3", "fi-bcm-business"));
        }
    }

    /**
     * Sends the source check to the attribute check or the member check according to fromType; src
     * is used only by the member check.
     */
    private Map<String, DynamicObject> checkSrcDataMap(String fromType,Map<String, DynamicObject> checkedDataMap, String sheetName, String src,DynamicObject dimMap) {
        Map<String, DynamicObject>  resMap = new HashMap<>(16);
        if(isFromAttr(fromType)){
            resMap = checkSrcDataMapAttr(checkedDataMap,sheetName,dimMap);
        }else{
            resMap = checkSrcDataMapMemb(checkedDataMap,sheetName,src);
        }

        return resMap;
    }

    private Map<String, DynamicObject> checkSrcDataMapAttr(Map<String, DynamicObject> checkedDataMap, String sheetName, DynamicObject dimMap) {
        Map<String, DynamicObject> resMap = new HashMap<>(16);
        // In attribute mode, a source code is valid when it is a key of the attribute map for the
        // config's entity number.
        String srcNumber = dimMap.getDynamicObject("config").getString("number");
        Map<String, String> attrMap = IntegrationUtil.getAttrMapByEntityNumber(srcNumber);
        for (Map.Entry<String, DynamicObject> map : checkedDataMap.entrySet()) {
            String srcmembnumber = map.getValue().getString("srcmembnumber");
            if(attrMap.containsKey(srcmembnumber)   )
            {
                resMap.put(map.getKey(),map.getValue());
                continue;
            } else {
                addErrorMsg(sheetName, Integer.parseInt(map.getKey()) + 1,
                        String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), srcmembnumber));
            }
        }
        return resMap;
    }

    private Map<String, DynamicObject> checkSrcDataMapMemb(Map<String, DynamicObject> checkedDataMap, String sheetName, String src) {
        Map<String, DynamicObject> resMap = new HashMap<>(16);
        // All source codes on the sheet are checked with a single "in" query rather than one query
        // per row. The set below absorbs codes that appear on several rows.
        List<String> numbers = checkedDataMap.values().stream().map(e -> e.getString("srcmembnumber")).collect(Collectors.toList());
        // src is the config entity number taken from getColHeadNamePropertyMap's "src" entry.
        DynamicObjectCollection dyns = QueryServiceHelper.query(src,"number",new QFilter[]{new QFilter("number", "in", numbers)});

        Set<String> numberSet = dyns.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        for (Map.Entry<String, DynamicObject> map : checkedDataMap.entrySet()) {
            String srcmembnumber = map.getValue().getString("srcmembnumber");
            if(numberSet.contains(srcmembnumber)  )
            {
                resMap.put(map.getKey(),map.getValue());
                continue;
            }else{
                // The map key is the zero-based row index, so one is added to report the sheet's
                // row number.
                addErrorMsg(sheetName, Integer.parseInt(map.getKey()) + 1, String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), srcmembnumber));
            }

        }

        return resMap;
    }

    /**
     * Sends the target check to the attribute check or the member check according to fromType; tar
     * is the dimension number used only by the member check.
     */
    private Map<String, DynamicObject> checkTarDataMap(String fromType,Map<String, DynamicObject> checkedDataMap, String sheetName,String tar, String modelNumber, DynamicObject dim) {
        Map<String, DynamicObject>  resMap = new HashMap<>(16);
        if(isFromAttr(fromType)){
            resMap =  checkTarDataMapAttr(checkedDataMap,sheetName,modelNumber,dim);
        }else{
            resMap =  checkTarDataMapMemb(checkedDataMap,sheetName,tar,modelNumber);

        }
        return resMap;
    }

    private Map<String, DynamicObject> checkTarDataMapAttr(Map<String, DynamicObject> checkedDataMap, String sheetName, String modelNumber,DynamicObject dim) {
        Map<String, DynamicObject> resMap = new HashMap<>(16);
        // The mapping's dimension number is turned into an entity number through MemberReader;
        // valid target codes are the keys of that entity's attribute map.
        String tarNumber = dim.getDynamicObject("dimension").getString("number");
        String dimensionNum = MemberReader.getEntityNumberByDim(modelNumber, tarNumber);
        Map<String, String> attrMap = IntegrationUtil.getAttrMapByEntityNumber(dimensionNum);
        for (Map.Entry<String, DynamicObject> map : checkedDataMap.entrySet()) {
            String targmembnumber = map.getValue().getString("targmembnumber");
            if(!attrMap.containsKey(targmembnumber)   )
            {
                addErrorMsg(sheetName, Integer.parseInt(map.getKey()) + 1,
                        String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), targmembnumber));
            } else {
                // Attribute targets have no member record, so targmembid is set to 0.
                map.getValue().set("targmembid", 0);
                resMap.put(map.getKey(),map.getValue());
            }
        }
        return resMap;
    }

    /**
     * Looks up each target code in the model's member cache for dimension tar, one lookup per row.
     */
    private Map<String, DynamicObject> checkTarDataMapMemb(Map<String, DynamicObject> checkedDataMap, String sheetName, String tar, String modelNumber) {
        Map<String, DynamicObject> resMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> map : checkedDataMap.entrySet()) {
            String targmembnumber = map.getValue().getString("targmembnumber");
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, tar, targmembnumber);
            // MemberReader returns the NotFoundTreeNode sentinel instead of null for unknown
            // codes, so an equality test is used.
            if(((Object) IDNumberTreeNode.NotFoundTreeNode).equals(member))
            {
                addErrorMsg(sheetName, Integer.parseInt(map.getKey()) + 1,
                        String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), targmembnumber));
                continue;
            }
            // Stores the resolved member id so the saved record points at the member as well as
            // carrying its code.
            map.getValue().set("targmembid", member.getBaseTreeNode().getId());
            resMap.put(map.getKey(),map.getValue());
        }
        return resMap;
    }

    /**
     * Returns the first entry whose cusname exactly equals the sheet name, matched
     * case-sensitively; returns null when none match.
     */
    private DynamicObject getMappingObj(List<DynamicObject> dimMappings, String mapName) {
        for (DynamicObject obj : dimMappings) {
            if(mapName.equals(obj.getString("cusname"))){
                return obj;
            }
        }
        return null;
    }

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgCollection;
    }

    @Override
    public List<Object> getErrorMsgs(XSSFSheet sheet) {
        return errorMsgCollection.stream().filter(x -> ((ImportFailData)x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    /**
     * Stored row numbers are one-based, while POI's getRowNum is zero-based, hence the plus one.
     */
    protected List<Object> getErrorMsgs(XSSFSheet sheet, XSSFRow row) {
        return errorMsgCollection.stream().filter(x -> ((ImportFailData)x).getRowNum() == row.getRowNum() + 1 && ((ImportFailData)x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    /**
     * Same as the row overload, but takes a zero-based index and a sheet name instead of POI
     * objects.
     */
    protected List<Object> getErrorMsgs(String sheetName, int rowIndex) {
        return errorMsgCollection.stream().filter(x -> ((ImportFailData)x).getRowNum() == rowIndex + 1 && ((ImportFailData)x).getSheetName().equals(sheetName)).collect(Collectors.toList());
    }

    @Override
    public Integer getSuccessCount() {
        return this.successCount;
    }

    /**
     * A row counts as empty when it is null, has no cells, or every cell is null or prints as
     * empty text. getLastCellNum is one past the last cell and is -1 for a row with no cells, so
     * the loop then does not run.
     */
    protected boolean isEmptyRow(XSSFRow row) {
	        if (null == row) {
	            return true;
	        }
	        boolean isEmpty = true;
	        int maxCol = row.getLastCellNum();
	        for (int i = 0; i < maxCol; i++) {
	            if (null != row.getCell(i) && StringUtils.isNotEmpty(row.getCell(i).toString())) {
	                isEmpty = false;
	                break;
	            }
	        }
	        return isEmpty;
    }

    /**
     * 保存数据，保存时填入序号
     * @param checkedDataMap
     * @param dimMap
     * @param fromType
     * @param deleteBeforeSave
     */
    protected int saveMembMap(Map<String, DynamicObject> checkedDataMap, DynamicObject dimMap, String fromType, boolean deleteBeforeSave) {
        List<DynamicObject> needSaveDatas = new ArrayList<>();

        if (deleteBeforeSave) {
            //如果删除原有数据，则直接使用保存的数据，并填入Seq
            deleteMembMapByDimMapId(dimMap.getLong("id"),fromType);
            needSaveDatas = checkedDataMap.values().stream().collect(Collectors.toList());
        } else {
            //追加时只保存映射中还没有的行
            QFilter qf = new QFilter(isFromAttr(fromType) ? "pubattrid" : "pubmappingid", "=", dimMap.getLong("id"));
            Set<String> savedKeys = QueryServiceHelper.query("bcm_issinglemap", "targmembnumber,srcmembnumber", qf.toArray())
                    .stream().map(this::getMemberMapRowKey).collect(Collectors.toSet());
            needSaveDatas = checkedDataMap.values().stream().filter(d -> !savedKeys.contains(getMemberMapRowKey(d))).collect(Collectors.toList());
        }

        //填入Seq
        fillDimMappingSeq(dimMap.getLong("id"), needSaveDatas,fromType);

        // Sequence numbers are filled first so every saved object carries a dseq.
        Object[] result = SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_issinglemap"), needSaveDatas.toArray());

        return result.length;
    }

    /**
     * New objects have dseq 0, so they are numbered on from the current maximum in list order. For
     * example, with a maximum of 5 and three new rows, they get 6, 7 and 8.
     */
    private void fillDimMappingSeq(Long dimMapId, List<DynamicObject> needSaveDatas, String fromType) {
        Integer maxSeq = getMemberMappingMaxSeq(dimMapId,fromType);
        for (DynamicObject obj : needSaveDatas) {
            int dseq = obj.getInt("dseq");
            if (dseq == 0) {
                maxSeq = maxSeq + 1;
                obj.set("dseq", maxSeq);
            }
        }
    }

    /**
     * Runs a max(dseq) aggregate over the records of one mapping, choosing pubattrid or
     * pubmappingid by fromType, the same way the delete does.
     */
    private Integer getMemberMappingMaxSeq(Long dimMapId,String fromType) {
        String dataSelectField = "max(dseq)";
        QFilter qf = new QFilter("pubmappingid","=",dimMapId);
        if (isFromAttr(fromType)){
            qf = new QFilter("pubattrid","=",dimMapId);
        }
        DynamicObject object = QueryServiceHelper.queryOne("bcm_issinglemap", dataSelectField, qf.toArray());
        return object.getInt("max(dseq)");
    }

    /**
     * 删除某个公共映射下的数据
     * @param dimMappingId
     * @param fromType
     */
    protected void deleteMembMapByDimMapId(long dimMappingId,String fromType) {
        QFilter qf = new QFilter("pubmappingid","=",dimMappingId);
        if (isFromAttr(fromType)){
            qf = new QFilter("pubattrid","=",dimMappingId);
        }
        // Deletes every bcm_issinglemap row under this mapping in one call, before the new rows
        // are saved.
        DeleteServiceHelper.delete("bcm_issinglemap", qf.toArray());
    }
    
    /**
     * Only the exact string "attr" selects attribute mode; any other value, null included, means
     * member mode.
     */
    private boolean isFromAttr(String fromType){
        return "attr".equals(fromType);
    }

    /**
     * 获取导入数据模板中的列头与列的对应关系。同时验证列头是否正确。
     * @param sheet 需要验证的sheet页
     * @param dimMap 公共映射
     * @return
     */
    private Pair<Map<String, MemMapExportColProperty>,Map<String, String>> getImportHeadProperties(XSSFSheet sheet, DynamicObject dimMap) {
        Map<String, MemMapExportColProperty> colIndexPropertiesMap = new HashMap<>(16);

        XSSFRow groupRow = sheet.getRow(0);
        XSSFRow headRow = sheet.getRow(1);

        // The column count comes from the number of header cells that exist. Columns past that
        // count are never scanned, even when the header row has gaps.
        int maxColNum = headRow.getPhysicalNumberOfCells();
        Map<String, List<Integer>> headNameIndexMap = new HashMap<>(16);
        Map<String, List<Integer>> groupNameIndexMap = new HashMap<>(16);

        // 1、取出分组和列头的key-value
        for (int colIndex = 0; colIndex < maxColNum; colIndex++) {

            //处理目标系统/源系统
            XSSFCell groupCell = groupRow.getCell(colIndex);
            // Inside a merged region only the top-left cell has a value, so the anchor cell is
            // used for every column the region covers.
            CellRangeAddress mergeGroupCellAddress = getMergeRange(sheet, groupRow.getRowNum(), colIndex);
            if (null != mergeGroupCellAddress){
                groupCell = sheet.getRow(mergeGroupCellAddress.getFirstRow()).getCell(mergeGroupCellAddress.getFirstColumn());
            }
            if (null != groupCell){
                if (groupNameIndexMap.containsKey(groupCell.getStringCellValue())){
                    groupNameIndexMap.get(groupCell.getStringCellValue()).add(colIndex);
                }else{
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    groupNameIndexMap.put(groupCell.getStringCellValue(), indexs);
                }
            }

            //处理列头
            XSSFCell headCell = headRow.getCell(colIndex);
            CellRangeAddress mergeHeadCellAddress = getMergeRange(sheet, headRow.getRowNum(), colIndex);
            if (null != mergeHeadCellAddress){
                headCell = sheet.getRow(mergeHeadCellAddress.getFirstRow()).getCell(mergeHeadCellAddress.getFirstColumn());
            }
            if (null != headCell){
                if (headNameIndexMap.containsKey(headCell.getStringCellValue())){
                    headNameIndexMap.get(headCell.getStringCellValue()).add(colIndex);
                }else{
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    headNameIndexMap.put(headCell.getStringCellValue(), indexs);
                }
            }
        }

        //处理目标系统/源系统为空
        List<Integer> tarCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("目标系统", "DIDimMemImpAndExpService2", "fi-bcm-business"));
        List<Integer> srcCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("源系统", "DIDimMemImpAndExpService8", "fi-bcm-business"));
        // Without both group labels, the columns cannot be assigned to target or source. The error
        // is recorded against row 1 and p2 is null, and importData then skips the sheet because of
        // that error.
        if (null == tarCellIndexs || null == srcCellIndexs) {
            addErrorMsg(sheet.getSheetName(), 1, ResManager.loadKDString("模板格式错误", "DIMemberMapImportImp1", "fi-bcm-business"));
            return Pair.onePair(colIndexPropertiesMap, null);
        }

        // 2、判断列头是否都存在且对应对
        Pair<List<MemMapExportColProperty>,Map<String, String>> headPropertiesPair = getColHeadNamePropertyMap(dimMap);
        List<MemMapExportColProperty> headProperties = headPropertiesPair.p1;
        for (MemMapExportColProperty colProperty : headProperties) {
            // Every missing header is recorded against row 2 and checking continues, so one pass
            // reports all missing headers.
            if (!headNameIndexMap.containsKey(colProperty.getName())) {
                addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板缺失列头“%1$s”。", "DIDimMemImpAndExpService3", "fi-bcm-business"), colProperty.getName()));
                continue;
            }

            List<Integer> indexs = headNameIndexMap.get(colProperty.getName());
            if (colProperty.getFieldType() == 1) {
                // 目标系统
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, tarCellIndexs);
                if (intersectIndex.size() == 0) {
                    addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板“目标系统”中缺失列头“%1$s”。", "DIDimMemImpAndExpService4", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            } else if (colProperty.getFieldType() == 2) {
                // 源系统
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, srcCellIndexs);
                if (intersectIndex.size() == 0) {
                    addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板“源系统”中缺失列头“%1$s”。", "DIDimMemImpAndExpService5", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            }
        }

        return Pair.onePair(colIndexPropertiesMap, headPropertiesPair.p2);
    }

    /**
     * Key format is "target;source", such as "A01;1001"; the append-mode comparison in saveMembMap
     * uses it.
     */
    protected String getMemberMapRowKey(DynamicObject dimMemberMapRow) {
        String targmembnumber = dimMemberMapRow.getString("targmembnumber");
        String srcmembnumber = dimMemberMapRow.getString("srcmembnumber");
        return targmembnumber + ';' + srcmembnumber;
    }

    /**
     * 获取带表头信息及其属性的导入模板表头和属性，包括目标系统和源系统的列头
     * @param dimMapping 公共映射对象
     * @return
     */
    protected Pair<List<MemMapExportColProperty>,Map<String, String>> getColHeadNamePropertyMap(DynamicObject dimMapping) {
        List<MemMapExportColProperty> colHeadList = new ArrayList<>(16);
        Map<String, String> dimenMap = new HashMap<>(16);
        // 目标系统
        DynamicObject dimension = dimMapping.getDynamicObject("dimension");
        String tarName = dimension.getString("name");
        Long tarDimId = dimension.getLong("id");
        // Header text is the dimension name followed by the localized "member code" or "member
        // name" suffix. Sheets must use exactly this text for the columns to be found.
        colHeadList.add(new MemMapExportColProperty("targmembnumber", String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), tarName), 1, tarDimId, false,0));
        colHeadList.add(new MemMapExportColProperty("targmembname", String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), tarName), 1, tarDimId,true,1));

        dimenMap.put("tar",dimension.getString("number"));

        // 源系统
        DynamicObject config = dimMapping.getDynamicObject("config");
        String srcName = config.getString("name");
        Long srcDimId = config.getLong("id");
        colHeadList.add(new MemMapExportColProperty("srcmembnumber", String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), srcName), 2, srcDimId, false,2));
        colHeadList.add(new MemMapExportColProperty("srcmembname", String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), srcName), 2, srcDimId,true,3));
        dimenMap.put("src",config.getString("number"));

        return Pair.onePair(colHeadList,dimenMap);
    }

    /**
     * 获取合并单元格地址。
     * @param sheet 单元格所处sheet页
     * @param rowIndex 单元格行号
     * @param colIndex 单元格列号
     * @return 合并单元格。这里只获取一个，即假设一个合并单元格只可能合并同一个sheet页中单元格因此直接获取；如果没有合并，则为null。
     */
    protected CellRangeAddress getMergeRange(XSSFSheet sheet, int rowIndex, int colIndex) {
        // Returns the first merged region containing the cell, whether or not the cell exists. A
        // cell is assumed to belong to at most one region.
        Optional<CellRangeAddress> mergeOpt = sheet.getMergedRegions().stream().filter(x ->
                                x.getFirstRow() <= rowIndex && x.getLastRow() >= rowIndex
                                        && x.getFirstColumn() <= colIndex && x.getLastColumn() >= colIndex
                            ).findFirst();
        // The first region that covers the cell is returned, so overlapping regions are not told
        // apart.
        if (mergeOpt.isPresent()) {
            return mergeOpt.get();
        }
        return null;
    }

    /**
     * rowNumber is one-based for data rows; 0 marks a sheet-level problem and 1 or 2 mark header
     * rows.
     */
    protected void addErrorMsg(String sheetName, Integer rowNumber, String msg) {
        errorMsgCollection.add(new ImportFailData(sheetName, rowNumber, msg));
    }


    /**
     * Loads one bcm_bdmapping through its entry ids and keeps only the entries whose id was
     * requested. Returns null when no parent is loaded and an empty list when none of its entries
     * match.
     */
    protected List<DynamicObject> getDimMaps(List<Long> dimMapIds) {
        QFilter filters = new QFilter("entryentity.id", "in", dimMapIds);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
        if(dyn == null){
            return null;
        }
        List<DynamicObject> dys = new ArrayList<>(16);
        for (DynamicObject dy : dyn.getDynamicObjectCollection("entryentity")) {
            if(dimMapIds.contains(dy.getLong("id"))){
                dys.add(dy);
            }
        }
        return dys;
    }

    /**
     * 清空映射详细数据缓存
     *
     * @param dimMapId
     *            清空维度映射表Id
     */
    protected void clearMapJson(Long dimMapId) {
        String searchText = "id,dimmapid,type,spreadjson,data";
        QFilter qf = new QFilter("dimmapid", "=", dimMapId);
        DynamicObject[] mapJsonObjs = BusinessDataServiceHelper.load("bcm_ismapjson", searchText, new QFilter[] { qf });
        if (mapJsonObjs.length == 0)
            return;

        DynamicObject mapJsonObj = mapJsonObjs[0];
        mapJsonObj.set("data", "");
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_ismapjson"), new DynamicObject[] { mapJsonObj });
    }
}
