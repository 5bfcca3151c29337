/*
 * Imports member-mapping rows from an Excel workbook into the bcm_membermapentity entity, one
 * sheet per dimension mapping, with the sheet name matched against each mapping's markcode. For
 * each selected sheet, the two header rows are read to find which columns hold the target member
 * code and the source member code. Data rows are then turned into entity objects, checked for
 * blanks and duplicate target codes, and checked for target-member existence and source-code
 * format. Survivors replace all existing rows for that model and mapping. Every problem found is
 * added to one shared error list, which also decides whether a row or a sheet goes on.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 成员映射数据导入接口
 *
 */
public class MemberMappingImportImpl implements IDIImportService {
    /**
     * Shared by every sheet in a call and never cleared here; holds ImportFailData entries that
     * the per-sheet and per-row filters below search by sheet name and 1-based row number.
     */
    private final List<Object> errorMsgCollection = new ArrayList<>(16);
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MemberMappingImportImpl.class);
    /**
     * Running total of rows saved across all sheets of this instance.
     */
    private Integer successCount = 0;

    /**
     * Entry point: selectDimIds and allDimIds are dimension-mapping ids, not dimension ids. With
     * isManualSelect true, selected mappings missing from the file are reported at the end. With
     * it false, sheets that match no mapping are reported instead.
     */
    public void importData(String excelUrl, List<Long> selectDimIds, List<Long> allDimIds, Long modelId, boolean isManualSelect) {
        if(CollectionUtil.isEmpty(selectDimIds)) {
            return;
        }
        // A working copy: each handled mapping id is removed, so whatever remains after the sheet
        // loop was selected but had no sheet.
        Set<Long> selectDimIdSet = new HashSet<>(selectDimIds);
        // Mappings come back ordered by markcode; markcode must be unique among them, or the toMap
        // below throws IllegalStateException outside the try block.
        DynamicObject[] dimMappings = getDimMaps(allDimIds);
        if (dimMappings == null || dimMappings.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先维护维度映射。","MemberMappingImportImpl_0", "fi-bcm-business"));
        }
        // 标识=》对应的维度维护信息
        Map<String, DynamicObject> markcodeDimMap = Arrays.stream(dimMappings).collect(Collectors.toMap(d -> d.getString("markcode"), Function.identity()));
        // Resolved once, because the target-member lookups in checkTarDataMap need the model
        // number rather than the id.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The stream is closed by try-with-resources; the workbook is built fully in memory from
        // it.
        try (InputStream inputStream = service.getInputStream(excelUrl)) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            // 遍历sheet页 找到对应维度的sheet页处理
            for (int i = 0; i < xssfWorkbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = xssfWorkbook.getSheetAt(i);
                String sheetName = sheet.getSheetName();
                // A sheet is tied to a mapping only by an exact sheet-name match on markcode.
                DynamicObject dimMap = markcodeDimMap.get(sheetName);
                if (dimMap == null) {
                    if (!isManualSelect) {
                        addErrorMsg(sheetName, 0, ResManager.loadKDString("维度映射信息未找到。", "MemberMappingImportImpl_1", "fi-bcm-business"));
                    }
                    continue;
                } else if (!selectDimIdSet.contains(dimMap.getLong("id"))) {
                    // 不是选择要导入的维度，直接跳过
                    continue;
                }
                // 要导入的维度，从待处理的集合中移除
                selectDimIdSet.remove(dimMap.getLong("id"));
                // 处理对应Sheet页的数据
                // 先处理sheet页的头部，加载展示列和内容列，e.g. 2;targmembname
                Map<String, MemMapExportColProperty> colIndexPropertiesMap = getImportHeadPropertiesP(sheet, dimMap);
                // Any error already recorded for this sheet name, such as a missing header, skips
                // the whole sheet, so nothing for it is deleted or saved.
                if (CollectionUtil.isEmpty(getErrorMsgs(sheet))) {
                    // 加载并组装数据
                    // key 行号；value DynamicObject: 成员映射实体数据；
                    Map<String, DynamicObject> checkedDataMap = new LinkedHashMap<>(16);
                    // 记录成员映射的key值是第一个的行数以防重复
                    Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
                    int maxRow = sheet.getLastRowNum();
                    // Rows 0 and 1 are the group and header rows, so data starts at index 2;
                    // errors use rowIndex + 1, the row number Excel shows, e.g. index 2 is
                    // reported as row 3.
                    for (int rowIndex = 2; rowIndex <= maxRow; rowIndex++) {
                        XSSFRow row = sheet.getRow(rowIndex);
                        // 如果该行不是空行
                        if (!isEmptyRow(row)) {
                            // Each non-empty row becomes one new entity tagged with the model, the
                            // dimension behind the mapping and the mapping id itself, which the
                            // delete step later filters on.
                            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity");
                            object.set("creator", RequestContext.get().getUserId());
                            object.set("createdate", new Date());
                            object.set("formula", "acct,acctcf,acctage");
                            object.set("model", modelId);
                            object.set("bcmdim", dimMap.getLong("dimension.id"));
                            object.set("dimmapid", dimMap.getLong("id"));
                            // 用于判断重复-值拼接
                            StringBuilder sb = new StringBuilder(16);
                            // 将数据调整为每一行的具体数据
                            for (Map.Entry<String, MemMapExportColProperty> colPair : colIndexPropertiesMap.entrySet()) {
                                // 处理单元格
                                int colIndex = Integer.parseInt(colPair.getKey());
                                // Forcing the cell to STRING lets getStringCellValue work on
                                // numeric cells, so a code typed as 1001 is read as the text
                                // "1001".
                                XSSFCell cell = row.getCell(colIndex);
                                if (cell != null) {
                                    cell.setCellType(CellType.STRING);
                                }
                                // 目标系统的列
                                if (colPair.getValue().getFieldType() == 1) {
                                    // 如果不是成员名称列，给成员编码赋值
                                    if (!colPair.getValue().isNameCol()) {
                                        // 如果不是空，给成员编码赋值，并拼接用于判重
                                        if (null == cell || StringUtils.isEmpty(cell.getStringCellValue())) {
                                            addErrorMsg(sheetName, rowIndex + 1, ResManager.loadKDString("目标系统成员编码未维护。", "MemberMappingImportImpl_13", "fi-bcm-business"));
                                            // This continue moves to the next column only; the row
                                            // is still dropped below because the error recorded
                                            // here matches its row number.
                                            continue;
                                        }
                                        // Only target code columns feed the duplicate key; the
                                        // name column is read for its position but never stored.
                                        sb.append(cell.getStringCellValue());
                                        // 给目标成员赋值
                                        object.set("bcmmember", cell.getStringCellValue());
                                    }
                                } else if (colPair.getValue().getFieldType() == 2 && !colPair.getValue().isNameCol()){
                                    if (null == cell || StringUtils.isEmpty(cell.getStringCellValue())) {
                                        addErrorMsg(sheetName, rowIndex + 1, ResManager.loadKDString("源系统成员编码未维护。", "MemberMappingImportImpl_14", "fi-bcm-business"));
                                        continue;
                                    }
                                    // 给源成员字段赋值
                                    object.set("asstmember", cell.getStringCellValue());
                                }
                            }
                            // 处理判重，如果没错，再将该条数据放入集合中
                            if (getErrorMsgs(sheet, row).isEmpty()) {
                                // The key is the target member code, so two rows that map the same
                                // target code clash even when their source codes differ, e.g. rows
                                // 3 and 5 both with 1001 leave row 5 reported as a duplicate and
                                // only row 3 kept.
                                String key = sb.toString();
                                if (rowDataKeyRowIndexMap.containsKey(key)) {
                                    addErrorMsg(sheetName, rowIndex + 1, ResManager.loadKDString("映射重复","MemberMappingImportImpl_3", "fi-bcm-business"));
                                } else {
                                    rowDataKeyRowIndexMap.put(key, rowIndex);
                                    checkedDataMap.put(String.valueOf(rowIndex), object);
                                }
                            }
                        }
                    }
                    // 处理目标系统编码校验
                    checkedDataMap = checkTarDataMapP(checkedDataMap, sheetName, modelNumber, dimMap);
                    // 处理源系统编码校验
                    checkedDataMap = checkSorDataMapP(checkedDataMap, sheetName , dimMap);
                    // 保存
                    saveMembMap(modelId, checkedDataMap, dimMap);
                    successCount += checkedDataMap.size();
                }
            }
            // 选择的维度在导入文件中未找到时报错
            if(!CollectionUtil.isEmpty(selectDimIdSet) && isManualSelect) {
                String notFoundMarkCodes = selectDimIdSet.stream().map(dimId -> {
                    // The id-to-mapping map is rebuilt for each leftover id; ids with no mapping
                    // contribute an empty string to the joined list.
                    Map<Long, DynamicObject> dimIdMap = Arrays.stream(dimMappings).collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
                    DynamicObject dynamicObject = dimIdMap.get(dimId);
                    if (dynamicObject != null) {
                        return dynamicObject.getString("markcode");
                    }
                    return "";
                }).collect(Collectors.joining(","));
                if (StringUtils.isNotEmpty(notFoundMarkCodes)) {
                    // 输出导入文件中未找到的错误
                    addErrorMsg(notFoundMarkCodes, 0, ResManager.loadKDString("导入文件未找到。", "MemberMappingImportImpl_15", "fi-bcm-business"));
                }
            }
        } catch (IOException e) {
            // Any IOException from reading the file or parsing the workbook surfaces as a generic
            // open failure.
            logger.error("写入文件失败", e);
            throw new KDBizException(ResManager.loadKDString("Excel打开失败。", "DIMemberMapImportImp2", "fi-bcm-business"));
        } catch (Exception e) {
            // Every other exception is logged and rethrown with the template-format message,
            // including the KDBizException raised by saveMembMap.
            logger.error("导入失败", e);
            throw new KDBizException(ResManager.loadKDString("导入失败,请检查模板格式。", "DIMemberMapImportImp3", "fi-bcm-business"));
        }
    }

    /**
     * 保存公式取数成员映射
     * @param modelId               模型id
     * @param checkedDataMap        {@link Map<String, DynamicObject>}    检查后的公式取数成员映射数据
     * @param dimMap                {@link DynamicObject}    维度映射对象
     */
    private void saveMembMap(Long modelId, Map<String, DynamicObject> checkedDataMap, DynamicObject dimMap) {
        // Copies the values in the map's iteration order, which after the checks is the HashMap
        // order, not row order.
        List<DynamicObject> needSaveDatas = new ArrayList<>(checkedDataMap.values());
        // 开启新事务
        try (TXHandle tx = TX.requiresNew()) {
            // 保存公式成员数据
            try {
                // 先根据该模型下该维度删除数据
                deleteMembMapByDimMapId(modelId, dimMap.getLong("id"));
                // Saves the new rows after the old ones for this model and mapping were removed
                // inside the same transaction.
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_membermapentity"), needSaveDatas.toArray());
            } catch (Exception e) {
                // Rollback undoes the delete as well, so a failed save leaves the previous mapping
                // rows in place.
                tx.markRollback();
                logger.error("公式取数成员映射导入保存失败");
                // 获取导入失败原因
                String errorMsg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
                // The message is built from the exception's cause chain, the 30 being passed to
                // that helper.
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * 删除该模型下该维度的成员映射数据
     * @param modelId       模型id
     * @param dimMappingId  维度映射id
     */
    private void deleteMembMapByDimMapId(Long modelId, long dimMappingId) {
        // Both model and mapping id are matched, so other models sharing the mapping id keep their
        // rows.
        final QFilter qf = new QFilter("dimmapid", "=", dimMappingId);
        qf.and("model", "=", modelId);
        DeleteServiceHelper.delete("bcm_membermapentity", qf.toArray());
    }

    /**
     * Public pass-through to the private source-code check.
     */
    public Map<String, DynamicObject> checkSorDataMapP(Map<String, DynamicObject> checkedDataMap, String sheetName , DynamicObject dimMap) {
        return checkSorDataMap(checkedDataMap, sheetName, dimMap);
    }

    /**
     * 源系统成员编码校验
     * @param checkedDataMap    {@link Map<String, DynamicObject>}    公式取数成员映射实体缓存
     * @param sheetName         {@link String}                      表格名称
     * @param dimMap         {@link DynamicObject}                       维度映射
     */
    private Map<String, DynamicObject> checkSorDataMap(Map<String, DynamicObject> checkedDataMap, String sheetName , DynamicObject dimMap) {
        // Returns only the entries that pass; failing rows are reported here with their 1-based
        // row number and left out.
        Map<String, DynamicObject> resMap = new HashMap<>(16);
        // The dimension of the target side decides which rule applies to the source code.
        String tarDimNum = MemberReader.getDimensionNumById(dimMap.getLong("dimension.id"));
        for (Map.Entry<String, DynamicObject> map: checkedDataMap.entrySet()) {
            // 先获取源系统成员的value值
            String asstmember = map.getValue().getString("asstmember");
            // For the Period dimension the code may hold no CJK ideograph, space, or any character
            // above 0xFF, so full-width and other non-Latin-1 characters fail.
            if (tarDimNum.equals(SysDimensionEnum.Period.getNumber())) {
                // 对于期间维度是系统维度，源系统成员编码不允许为中文、空格、中文状态、制表符
                Pattern pattern = Pattern.compile("[\u4e00-\u9fa5 ]|[^\\x00-\\xff]");
                if (pattern.matcher(asstmember).find()) {
                    // 累加错误信息
                    addErrorMsg(sheetName, Integer.parseInt(map.getKey()) + 1, String.format(ResManager.loadKDString("第%s行，成员“编码”不允许输入全角字符、中文、空格、制表符。", "MemberMappingImportImpl_4", "fi-bcm-business"), Integer.parseInt(map.getKey()) + 1));
                    continue;
                }
            } else {
                // 不允许有","
                if (asstmember.contains(",")) {
                    // 累加错误信息
                    addErrorMsg(sheetName, Integer.parseInt(map.getKey()) + 1, String.format(ResManager.loadKDString("第%s行，成员“编码”不允许输入范围映射。", "MemberMappingImportImpl_5", "fi-bcm-business"), Integer.parseInt(map.getKey()) + 1));
                    continue;
                }
            }
            // The same entity instance is passed on; later steps see fields set earlier.
            resMap.put(map.getKey(), map.getValue());
        }
        return resMap;
    }

    /**
     * Public pass-through to the private target-code check.
     */
    public Map<String, DynamicObject> checkTarDataMapP(Map<String, DynamicObject> checkedDataMap, String sheetName, String modelNumber, DynamicObject dimMap) {
        return checkTarDataMap(checkedDataMap, sheetName, modelNumber, dimMap);
    }

    /**
     * 目标系统成员编码校验
     * @param checkedDataMap    {@link Map<String, DynamicObject>}    公式取数成员映射实体缓存
     * @param sheetName         {@link String}                      表格名称
     * @param modelNumber       {@link String}                        模型编码
     * @param dimMap         {@link DynamicObject}                       维度映射
     */
    private Map<String, DynamicObject> checkTarDataMap(Map<String, DynamicObject> checkedDataMap, String sheetName, String modelNumber, DynamicObject dimMap) {
        // Builds a new map of rows whose target code exists; order is not kept, since the result
        // is a HashMap.
        Map<String, DynamicObject> resMap = new HashMap<>(16);
        String tarDimNum = MemberReader.getDimensionNumById(dimMap.getLong("dimension.id"));
        for (Map.Entry<String, DynamicObject> map: checkedDataMap.entrySet()) {
            DynamicObject dynamicObject = map.getValue();
            // 先获取目标系统成员的value值
            String targmembnumber = dynamicObject.getString("bcmmember");
            // 根据模型和维度编码获取维度是否存在该成员
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, tarDimNum, targmembnumber);
            // The reader signals a miss with its NotFoundTreeNode constant rather than null, so
            // the check compares against that.
            if (IDNumberTreeNode.NotFoundTreeNode.equals(member)) {
                // 累加错误信息
                addErrorMsg(sheetName, Integer.parseInt(map.getKey())+ 1, ResManager.loadKDString("目标系统成员编码不存在。", "MemberMappingImportImpl_2", "fi-bcm-business"));
                continue;
            }
            // 给目标成员增加assttype字段
            dynamicObject.set("assttype", member.getName());
            resMap.put(map.getKey(), dynamicObject);
        }
        return resMap;
    }



    /**
     * 获取维度映射数据
     * @param dimMapIds 维度映射Id
     */
    private DynamicObject[] getDimMaps(List<Long> dimMapIds) {
        // Builds an id-in filter from the given list; sorting by markcode fixes the order of the
        // returned array.
        QFBuilder builder = new QFBuilder("id", "in", dimMapIds);
        return BusinessDataServiceHelper.load("bcm_dimensionmapnew",
                "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber",
                builder.toArray(), "markcode");
    }

    /**
     * 报错信息
     * @param sheetName
     * @param rowNumber
     * @param msg
     */
    private void addErrorMsg(String sheetName, Integer rowNumber, String msg) {
        // Every error, from header to save, goes through here into the one shared list.
        errorMsgCollection.add(new ImportFailData(sheetName, rowNumber, msg));
    }

    /**
     * 获取各个列的属性 key：列的index String，value：列对应的属性
     * @param sheet
     * @return
     */
    public Map<String, MemMapExportColProperty> getImportHeadPropertiesP(XSSFSheet sheet, DynamicObject dimMap) {
        // Public pass-through to the header parser.
        return getImportHeadProperties(sheet, dimMap);
    }

    /**
     * 获取各个列的属性 key：列的index String，value：列对应的属性
     * @param sheet
     * @return
     */
    private Map<String, MemMapExportColProperty> getImportHeadProperties(XSSFSheet sheet, DynamicObject dimMap) {
        // Key is the column index as a string, value the property that column supplies; an empty
        // result plus an error means the sheet will be skipped.
        Map<String, MemMapExportColProperty> colIndexPropertiesMap = new HashMap<>(16);
        XSSFRow groupRow = sheet.getRow(0);
        XSSFRow headRow = sheet.getRow(1);
        // The loop bound is the count of physical cells in the header row, used as a column index
        // limit.
        int maxColNum = headRow.getPhysicalNumberOfCells();
        // 头部信息的列的index集合map，k头的名称 v，各个列的index的集合
        Map<String, List<Integer>> headNameIndexMap = new HashMap<>(16);
        // 头部分组信息map，k分组名称，v分组各个列的index
        Map<String, List<Integer>> groupNameIndexMap = new HashMap<>(16);
        for (int colIndex = 0; colIndex < maxColNum; colIndex++) {
            // 组装groupNameIndexMap；
            XSSFCell groupCell = groupRow.getCell(colIndex);
            // Each cell inside a merged region takes the value of the region's top-left cell, so a
            // group label merged over several columns is listed under each of them.
            CellRangeAddress mergeGroupCellAddress = getMergeRange(sheet, groupRow.getRowNum(), colIndex);
            if (null != mergeGroupCellAddress) {
                groupCell = sheet.getRow(mergeGroupCellAddress.getFirstRow()).getCell(mergeGroupCellAddress.getFirstColumn());
            }
            if(null != groupCell){
                // Example: group row with "目标系统" merged over columns 0-1 and "源系统" in column 2
                // gives {目标系统:[0,1], 源系统:[2]}.
                groupNameIndexMap.computeIfAbsent(groupCell.getStringCellValue(), k -> new ArrayList<>(16)).add(colIndex);
            }

            // 组装headNameIndexMap；
            XSSFCell headCell = headRow.getCell(colIndex);
            CellRangeAddress mergeHeadCellAddress = getMergeRange(sheet, headRow.getRowNum(), colIndex);
            if (null != mergeHeadCellAddress) {
                headCell = sheet.getRow(mergeHeadCellAddress.getFirstRow()).getCell(mergeHeadCellAddress.getFirstColumn());
            }
            if(null != headCell){
                // Header names may repeat, e.g. the member-code header in columns 0 and 2 gives
                // [0,2], so groups tell the repeats apart.
                if (headNameIndexMap.containsKey(headCell.getStringCellValue())) {
                    headNameIndexMap.get(headCell.getStringCellValue()).add(colIndex);
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    headNameIndexMap.put(headCell.getStringCellValue(), indexs);
                }
            }
        }
        // 获取目标系统、源系统分组所在的列
        List<Integer> tarCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("目标系统","MemberMappingImportImpl_6", "fi-bcm-business"));
        List<Integer> srcCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("源系统","MemberMappingImportImpl_7", "fi-bcm-business"));
        // Both group labels must be present, matched against the localized strings, otherwise the
        // template is rejected at row 1.
        if (null ==  tarCellIndexs || null == srcCellIndexs) {
            // 模板格式错误
            addErrorMsg(sheet.getSheetName(), 1, ResManager.loadKDString("模板格式错误", "DIMemberMapImportImp1", "fi-bcm-business"));
            return colIndexPropertiesMap;
        }
        Pair<List<MemMapExportColProperty>, Map<String, Long>> headPropertiesPair = getColHeadNamePropertyMap(dimMap);
        List<MemMapExportColProperty> headProperties = headPropertiesPair.p1;
        // Each expected header must exist; a missing one is reported at row 2, the header row, and
        // that property gets no column.
        for (MemMapExportColProperty colProperty : headProperties) {
            // 如果没有这个头部
            if (!headNameIndexMap.containsKey(colProperty.getName())) {
                // 累加错误信息
                addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板缺失列头“%1$s”。", "MemberMappingImportImpl_8", "fi-bcm-business"), colProperty.getName()));
                continue;
            }
            List<Integer> indexs = headNameIndexMap.get(colProperty.getName());
            // 这个头部所在的列，跟目标系统那个组的列交集求出来
            if (colProperty.getFieldType() == 1) {
                // Intersecting the header's columns with the group's columns picks the right copy;
                // with the example above, the target code gets [0,2]∩[0,1] = [0], so key "0".
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, tarCellIndexs);
                if (intersectIndex.isEmpty()) {
                    // 累加错误信息
                    addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板“目标系统”中缺失列头“%1$s”。", "MemberMappingImportImpl_9", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                // If several columns match, only the first of the intersection is used.
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString() , colProperty);
            } else if (colProperty.getFieldType() == 2) {
                // Same for source: [0,2]∩[2] = [2], so the source code is read from column 2.
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, srcCellIndexs);
                if (intersectIndex.isEmpty()) {
                    // 累加错误信息
                    addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板“源系统”中缺失列头“%1$s”。", "MemberMappingImportImpl_10", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString() , colProperty);
            }
        }
        return colIndexPropertiesMap;
    }

    /**
     * 获取某Cell的合并region
     *
     * @param rowIndex
     * @param colIndex
     * @return
     */
    private CellRangeAddress getMergeRange(XSSFSheet sheet, int rowIndex, int colIndex) {
        // Scans every merged region of the sheet and returns the first that contains the cell, or
        // null when the cell is not merged.
        Optional<CellRangeAddress> mergeOpt = sheet.getMergedRegions().stream()
                .filter(x -> x.getFirstRow() <= rowIndex && x.getLastRow() >= rowIndex
                        && x.getFirstColumn() <= colIndex && x.getLastColumn() >= colIndex).findFirst();
        if (mergeOpt.isPresent()) {
            return mergeOpt.get();
        }
        return null;
    }

    /**
     * 获取页头-属性实体映射关系
     * @return
     */
    private Pair<List<MemMapExportColProperty>, Map<String, Long>> getColHeadNamePropertyMap(DynamicObject dimMapping) {
        // Lists the three expected columns: target code, target name (flagged as a name column)
        // and source code, plus a map of their dimension ids under "tar" and "src".
        List<MemMapExportColProperty> colHeadList = new ArrayList<>(16);
        Map<String, Long> dimenMap = new HashMap<>(16);
        DynamicObject dimension = dimMapping.getDynamicObject("dimension");
        // The target side uses the mapping's dimension id; the source side uses the mapping's
        // refid.
        long dimensionId = dimension.getLong("id");
        // 目标系统成员编码
        colHeadList.add(new MemMapExportColProperty("targmembnumber" , ResManager.loadKDString("成员编码","MemberMappingImportImpl_11", "fi-bcm-business") , 1 , dimensionId,false , 0));
        // 目标系统成员名称
        colHeadList.add(new MemMapExportColProperty("targmembname" , ResManager.loadKDString("成员名称","MemberMappingImportImpl_12", "fi-bcm-business") , 1 , dimensionId,true , 1));
        dimenMap.put("tar", dimensionId);

        Long refId = dimMapping.getLong("refid");
        // 源系统成员编码
        colHeadList.add(new MemMapExportColProperty("srcmembnumber" , ResManager.loadKDString("成员编码","MemberMappingImportImpl_11", "fi-bcm-business") , 2 , refId,false , 2));
        dimenMap.put("src", refId);
        // Only the list is read by the header parser; the id map is returned alongside it.
        return Pair.onePair(colHeadList, dimenMap);
    }

    /**
     * 判断此行数据是否为 空行
     * @param row
     * @return
     */
    private boolean isEmptyRow(XSSFRow row) {
        // A missing row counts as empty, so gaps in the sheet are skipped instead of failing.
        if (null == row) {
            return true;
        }
        boolean isEmpty = true;
        int maxCol = row.getLastCellNum();
        // A row is empty when every cell up to getLastCellNum is null or prints as an empty
        // string; one non-blank cell makes it a data row.
        for (int i = 0; i < maxCol; i++) {
            if (null != row.getCell(i) && StringUtils.isNotEmpty(row.getCell(i).toString())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    @Override
    public List<Object> getErrorMsgs() {
        // Returns the live shared list, so callers see errors from every sheet processed so far.
        return errorMsgCollection;
    }

    @Override
    public List<Object> getErrorMsgs(XSSFSheet sheet) {
        // Matches on sheet name only, so any earlier error logged under the same name counts.
        return errorMsgCollection.stream().filter(x -> ((ImportFailData) x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    @Override
    public Integer getSuccessCount() {
        // Only rows that reached a successful save are counted.
        return successCount;
    }

    private List<Object> getErrorMsgs(XSSFSheet sheet, XSSFRow row) {
        // Matches on both sheet name and the 1-based row number, so header errors at rows 1 and 2
        // never match data rows, which start at row 3.
        return errorMsgCollection.stream()
                .filter(x -> ((ImportFailData) x).getRowNum() == (row.getRowNum() + 1)
                        && ((ImportFailData) x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }
}
