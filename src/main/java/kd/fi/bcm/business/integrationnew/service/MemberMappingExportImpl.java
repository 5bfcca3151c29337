/*
 * Builds Apache POI workbooks of member mappings, one sheet per dimension mapping named by its
 * markcode. exportTemplate writes only the two header rows, while exportData also writes one row
 * per member mapping loaded for the given dimension mapping ids. Header and data share the column
 * layout from getColHeadMap: column 0 holds the target member number, column 1 the target member
 * name, and column 2 the source member number. The target member name has no stored field, so it
 * is looked up through MemberReader from the model, dimension and member number. getDimMaps
 * filters by model, data source and ids, and drops mappings whose isfloat maps to COMMON.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 成员映射导出服务实现
 */
public class MemberMappingExportImpl implements IDIExportService {

    /**
     * 导出过程中的错误信息集合
     */
    private final List<String> errorMsgCollection = new ArrayList<>(16);

    /**
     * 导出数据
     */
    public XSSFWorkbook exportData(Long modelId, List<Long> dimMapIds) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        List<DynamicObject> dimMappings = getDimMaps(dimMapIds);
        List<DynamicObject> memberMappings = getMemberMappings(dimMapIds);
        // Grouping keeps the createdate order of the loaded list within each group. A dimension
        // mapping with no members gets null from the map, which the isNotEmpty check below
        // handles.
        Map<Long, List<DynamicObject>> dimMapIdMembersMap = memberMappings.stream().collect(Collectors.groupingBy(m -> m.getLong("dimmapid")));
        for (DynamicObject dimMapping : dimMappings) {
            String sheetName = dimMapping.getString("markcode");
            XSSFSheet sheet = workBook.createSheet(sheetName);
            Map<String, MemMapExportColProperty> colProperties = getColHeadMap(dimMapping);
            renderHead(colProperties, sheet);    // 渲染表头
            // Widths are sized from the header names in row 1 only, because this runs before any
            // data row exists.
            setAutoSizeColumn(sheet, 1);                // 调整列宽
            // Rows 0 and 1 hold the two-level header, so data starts at row 2.
            int dataStartIndex = 2;
            List<DynamicObject> mappings = dimMapIdMembersMap.get(dimMapping.getLong("id"));
            if (CollectionUtil.isNotEmpty(mappings)) {
                // The model number is resolved once per sheet and reused for every member name
                // lookup on it.
                String modelNum = MemberReader.findModelNumberById(modelId);
                for (DynamicObject row : mappings) {
                    // 渲染导出数据
                    long dimensionid = row.getLong("bcmdim.id");
                    String dimNum = MemberReader.getDimensionNumById(dimensionid);
                    XSSFRow currentRow = sheet.createRow(dataStartIndex++);
                    // Each key is a column index in text form, and each property number is a field
                    // name read straight from the loaded row: "bcmmember" goes to column 0 and
                    // "asstmember" to column 2.
                    for (Map.Entry<String, MemMapExportColProperty> colProperty : colProperties.entrySet()) {
                        String number = colProperty.getValue().getNumber();
                        if ("bcmmembername".equals(number)) {
                            // 成员名称没有对应字段，在下面单独处理
                            continue;
                        }
                        XSSFCell cell = currentRow.createCell(Integer.parseInt(colProperty.getKey()));
                        cell.setCellType(CellType.STRING);
                        cell.setCellValue(row.getString(number));
                    }
                    // 设置目标系统成员名称（名称需要根据成员编码获取）
                    XSSFCell cell = currentRow.createCell(1);
                    cell.setCellType(CellType.STRING);
                    // 根据成员编码获取成员名称
                    String memberNumber = row.getString("bcmmember");
                    // The name lookup uses the model number, the dimension number of the row's
                    // bcmdim and the target member number.
                    IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, dimNum, memberNumber);
                    cell.setCellValue(memberByNumber.getName());
                }
            }
        }
        return workBook;
    }

    /**
     * 查询获取成员映射
     */
    private List<DynamicObject> getMemberMappings(List<Long> dimMapIds) {
        // Only the fields the sheet needs are loaded. Sorting by createdate puts rows in creation
        // order within each sheet.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_membermapentity",
                "bcmdim.id,bcmmember,asstmember,dimmapid",
                new QFilter[]{
                        new QFilter("dimmapid", "in", dimMapIds)
                },
                "createdate"
                );

        return dynamicObjects == null ?
                Collections.emptyList() : Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    /**
     * 根据指定的模板参数生成模板
     */
    @Override
    public XSSFWorkbook exportTemplate(Long modelId) {
        // A null data source adds no isfloat condition, so the template covers every non-common
        // mapping of the model.
        return exportTemplate(modelId, null);
    }

    @Override
    public XSSFWorkbook exportTemplate(Long modelId, String dataSouce) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        List<DynamicObject> dimMappings = getDimMaps(modelId, dataSouce);
        for (DynamicObject dimMapping : dimMappings) {
            XSSFSheet sheet = workBook.createSheet(dimMapping.getString("markcode"));
            Map<String, MemMapExportColProperty> colProperties = getColHeadMap(dimMapping);
            renderHead(colProperties, sheet);    // 渲染表头
            setAutoSizeColumn(sheet, 1);                // 调整列宽
        }
        return workBook;
    }

    /**
     * 导出表头渲染
     */
    private void renderHead(Map<String, MemMapExportColProperty> colProperties, XSSFSheet sheet) {
        // Row 0 carries the group captions and row 1 the column names. Both rows get a cell in
        // every column so the style covers the whole header.
        XSSFRow headRowMerge = sheet.createRow(0);
        XSSFRow headRow = sheet.createRow(1);
        CellStyle cellStyle = createHeaderCellStyle(sheet.getWorkbook());
        for (Map.Entry<String, MemMapExportColProperty> entry : colProperties.entrySet()) {
            int colIndex = Integer.parseInt(entry.getKey());
            XSSFCell mergeCell = headRowMerge.createCell(colIndex);
            mergeCell.setCellStyle(cellStyle);
            XSSFCell cell = headRow.createCell(colIndex);
            cell.setCellStyle(cellStyle);
            cell.setCellValue(entry.getValue().getName());
            // Each column receives its own new, empty default style, distinct from the grey header
            // style.
            CellStyle cellDataStyle = sheet.getWorkbook().createCellStyle();
            sheet.setDefaultColumnStyle(colIndex, cellDataStyle);
        }
        // Row 0 merges columns 0–1 under the target-system caption, while column 2 stands alone
        // under the source-system caption. Both cells exist because the loop above created them.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        headRowMerge.getCell(0).setCellValue(ResManager.loadKDString("目标系统", "MemberMappingExportImpl_0", "fi-bcm-business", new Object[0]));
        headRowMerge.getCell(2).setCellValue(ResManager.loadKDString("源系统", "MemberMappingExportImpl_1", "fi-bcm-business", new Object[0]));


    }

    /**
     * 导出数据表头处理
     */
    private Map<String, MemMapExportColProperty> getColHeadMap(DynamicObject dimMapping) {
        // Keys "0", "1" and "2" are column indexes. Callers parse them, so the HashMap's iteration
        // order does not affect placement.
        Map<String, MemMapExportColProperty> colHeadMap = new HashMap<>(3);
        DynamicObject dimension = dimMapping.getDynamicObject("dimension");
        long dimensionId = dimension.getLong("id");
        long refId = dimMapping.getLong("refid");

        // The two target columns take the dimension id, while the source column takes the
        // mapping's refid.
        colHeadMap.put(Integer.toString(0), new MemMapExportColProperty(
                "bcmmember",
                ResManager.loadKDString("成员编码", "MemberMappingExportImpl_2", "fi-bcm-business", new Object[0]), 1, dimensionId,false));
        colHeadMap.put(Integer.toString(1), new MemMapExportColProperty(
                "bcmmembername",
                ResManager.loadKDString("成员名称", "MemberMappingExportImpl_3", "fi-bcm-business", new Object[0]), 1, dimensionId,true));
        colHeadMap.put(Integer.toString(2), new MemMapExportColProperty(
                "asstmember",
                ResManager.loadKDString("成员编码", "MemberMappingExportImpl_2", "fi-bcm-business", new Object[0]), 2, refId,false));
        return colHeadMap;
    }

    /**
     * 生成表头样式
     */
    private CellStyle createHeaderCellStyle(XSSFWorkbook workBook) {
        CellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setLocked(true);
        return headerStyle;
    }

    /**
     * 自动调整列宽
     */
    private void setAutoSizeColumn(XSSFSheet sheet, int headRowIndex) {
        // getLastCellNum is one past the last cell index, so the final pass finds no cell and is
        // skipped.
        int lastCellNum = sheet.getRow(headRowIndex).getLastCellNum();
        for (int i = 0; i <= lastCellNum; i++) {
            int maxColSize = sheet.getColumnWidth(i);
            XSSFCell cell = sheet.getRow(headRowIndex).getCell(i);
            if (cell == null) {
                continue;
            }
            // Widths are in 1/256 of a character. Under UTF-8, "成员编码" is 12 bytes, giving
            // 12*256+512 = 3584. The existing width is kept if it is wider.
            int colSize = cell.getStringCellValue().getBytes().length * 256 + 512;
            if (colSize > maxColSize) {
                maxColSize = colSize;
            }
            // The width is capped at 255 characters, the largest column width Excel accepts.
            if (maxColSize > 255 * 256) {
                maxColSize = 255 * 256;
            }
            sheet.setColumnWidth(i, maxColSize);
        }
    }

    /**
     * 根据条件筛选
     *
     * @param modelId        体系id
     * @param dataSource     数据来源
     */
    private List<DynamicObject> getDimMaps(Long modelId, String dataSource) {
        return getDimMaps(modelId, dataSource, null);
    }

    /**
     *  根据维度映射id查找映射
     */
    private List<DynamicObject> getDimMaps(List<Long> dimMapIds) {
        // A null or empty id list adds no condition, so no mappings are returned and exportData
        // creates no sheets.
        return getDimMaps(null, null, dimMapIds);
    }

    /**
     * 按体系、数据来源和维度映射id查询维度映射，排除普通映射；无任何条件时返回空
     */
    private List<DynamicObject> getDimMaps(Long modelId, String dataSource, List<Long> dimMapIds) {
        QFBuilder builder = new QFBuilder();
        // A model id of 0 is treated the same as no model.
        if (modelId != null && modelId != 0) {
            builder.add("model", "=", modelId);
        }
        if (StringUtils.isNotEmpty(dataSource)) {
            // A data source of "1" selects isfloat values 0, 1 and 2. Any other non-empty value
            // selects only 3.
            if (StringUtil.equals(dataSource, "1")) {
                //动态标记
                builder.add(new QFilter("isfloat", "in", new String[]{"0", "1", "2"}));
            } else {
                builder.add(new QFilter("isfloat", "in", new String[]{"3"}));
            }
        }
        if (CollectionUtil.isNotEmpty(dimMapIds)) {
            builder.add("id", "in", dimMapIds);
        }
        if (builder.size() == 0) {
            return Collections.emptyList();
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load("bcm_dimensionmapnew",
                        "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber",
                        builder.toArray(),
                        "markcode");
        // isfloat is trimmed before it is mapped to the enum, and mappings that map to COMMON are
        // left out of both export and template.
        return dynamicObjects == null ?
                Collections.emptyList() :
                Arrays.stream(dynamicObjects)
                        .filter(dimensionMember ->
                                DimmensionMappingEnum.COMMON != DimmensionMappingEnum
                                        .getDescByIndex(((String) dimensionMember.get("isfloat")).trim()))
                        .collect(Collectors.toList());
    }

    /**
     * The list itself is returned, not a copy, so a caller sees any later additions.
     */
    public List<String> getErrors() {
        return errorMsgCollection;
    }
}
