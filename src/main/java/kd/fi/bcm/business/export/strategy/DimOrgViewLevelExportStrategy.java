/*
 * Writes an organization scheme as a level-indented xlsx sheet. Each member gets its own row, in
 * the column for its depth. Header row 0 shows each level's label and member count. The scheme
 * root is chosen among the Entity dimension's top children by cslscheme.id. Members are limited to
 * those effective for the given scene, year and period, or to all descendants when any of these is
 * missing. The rows are written by a depth-first walk that also fills the per-level counts in
 * rowNumMap, and the counts are read only after the walk, to build the header.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ImportAndExportUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DimOrgViewLevelExportStrategy implements IExport {

    public String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0",
            "fi-bcm-business", new Object[0]);

    /**
     * Counts written members per tree level in ascending level order. It is an instance field that
     * is only ever added to, so its counts build up across exports on the same instance.
     */
    private final Map<Integer, AtomicInteger> rowNumMap = new TreeMap<>(Comparator.comparingInt(key -> key));

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        Long modelId = (Long) outputParams.get("modelId");
        Long sceneId = (Long) outputParams.get("sceneId");
        Long yearId = (Long) outputParams.get("yearId");
        Long periodId = (Long) outputParams.get("periodId");
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long dimId = (Long) outputParams.get("dimId");
        String schemeId = outputParams.get("schemeId") == null ? null : outputParams.get("schemeId").toString();
        boolean isOpenDimView = DimensionUtils.isOpenDimView(dimId);
        // With the dimension view on, a real scheme id is required, and a missing value or "0"
        // throws.
        if (isOpenDimView && (StringUtils.isEmpty(schemeId) || "0".equals(schemeId))) {
            throw new KDBizException("the isOpenDimView is true and the schemeId is null");
        }

        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle borderStyle = workBook.createCellStyle();
            borderStyle.setAlignment(HorizontalAlignment.LEFT);
            borderStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            // 边框
            borderStyle.setBorderTop(BorderStyle.THIN);
            borderStyle.setBorderRight(BorderStyle.THIN);
            borderStyle.setBorderBottom(BorderStyle.THIN);
            borderStyle.setBorderLeft(BorderStyle.THIN);
            // 样式
            final short value = 0;
            borderStyle.setFillForegroundColor(value);
            borderStyle.setBottomBorderColor(value);
            borderStyle.setLocked(true);


            XSSFSheet xssfSheet = workBook.createSheet();
            int rowNum = 0;
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            // Picks the first top-level Entity child whose cslscheme.id, as text, equals schemeId;
            // with no match, the sheet gets no member rows.
            IDNumberTreeNode root = MemberReader.findEntityMemberByNum(modelNum, "Entity").getChildren()
                    .stream()
                    .filter(node -> StringUtil.equals("" + node.getProperty("cslscheme.id"), schemeId))
                    .findFirst()
                    .orElse(null);
            if (root != null) {
                Set<Long> memberIds = new HashSet<>(root.getAllChildrenIds());
                memberIds.add(root.getId());
                Map<Long, String> effectiveOrgMap;
                // If any of scene, year or period is unset, every descendant plus the root counts
                // as effective under its own name; otherwise the merge structure decides, and its
                // map values give the written names.
                if (IDUtils.isNull(sceneId) || IDUtils.isNull(yearId) || IDUtils.isNull(periodId)) {
                    effectiveOrgMap = root.getAllChildren().stream().collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getName));
                    effectiveOrgMap.put(root.getId(), root.getName());
                } else {
                    //根据合并架构过滤
                    FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearId, periodId);
                    effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, memberIds);
                }
                // 构建树状列表
                int maxRowCount = buildRowData(0, root, xssfSheet,effectiveOrgMap);
                rowNumMap.forEach((level, count1) -> {
                    // Level L goes in column L-2 and its label shows L-1, so level-2 members, the
                    // scheme root, sit in column 0 labeled as the first level.
                    Cell headerCell = headerRow1.createCell(level - 2);
                    headerCell.setCellValue(String.format(ResManager.loadKDString("%1$s级企业(%2$s户)", "DimOrgViewLevelExportStrategy_1",
                            "fi-bcm-business", new Object[0]), level - 1 ,count1.get()));
                });
                // 设置样式、列宽
                for (int col : rowNumMap.keySet()) {
                    // Turns the level key into the same column index that writeRowData used.
                    col -= 2;
                    // Rows 0 through maxRowCount all exist, because each member row is created one
                    // after another. Missing cells are created so that the whole column gets a
                    // border.
                    for(int rowIndex2 = 0 ; rowIndex2 <= maxRowCount ; rowIndex2 ++){
                        XSSFCell cell = xssfSheet.getRow(rowIndex2).getCell(col);
                        if(cell == null){
                            cell = xssfSheet.getRow(rowIndex2).createCell(col);
                        }
                        cell.setCellStyle(borderStyle);
                    }
                    // POI measures width in 1/256 of a character, so 5 * 1024 = 5120 gives about
                    // 20 characters.
                    xssfSheet.setColumnWidth(col, 5 * 1024);
                }
            }
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
            IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
            // The scene, year and period names are added to the file-name prefix, and the workbook
            // is closed by try-with-resources after it is written.
            return ImportAndExportUtil.writeFile(workBook, ExportUtil.genFullFileName(Long.valueOf(importTemplateId), entityName, exportPrefix + sceneNode.getName() + fyNode.getName() + periodNode.getName() + "_")
            );
        } catch (IOException e) {
            // IO failures are rethrown unchecked as a system-error KDException.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Depth-first pre-order walk that returns the last row number used. Siblings are visited in
     * ascending dSeq order, and each child starts right after its previous sibling's subtree.
     */
    private int buildRowData(int startRow, IDNumberTreeNode root, XSSFSheet xssfSheet, Map<Long, String> effectiveOrgMap) {
        AtomicInteger startRowCount = new AtomicInteger(startRow);
        // 生效数据过滤
        if(!effectiveOrgMap.containsKey(root.getId())){
            // A member that is not effective ends the walk for its whole subtree, even when some
            // of its descendants are effective.
            return startRowCount.get();
        }
        // The row number is raised before writing, so a walk started at 0 writes its first member
        // on row 1.
        writeRowData(startRowCount.incrementAndGet(), root, xssfSheet, effectiveOrgMap);
        // The AtomicInteger carries the running row number through the lambda, where a local int
        // can't be reassigned.
        root.getChildren().stream().sorted(Comparator.comparingInt(IDNumberTreeNode::getdSeq)).forEach(child ->
                startRowCount.set(buildRowData(startRowCount.get(), child,xssfSheet, effectiveOrgMap)));
        return startRowCount.get();
    }

    private void writeRowData(int rowNum, IDNumberTreeNode root, XSSFSheet xssfSheet, Map<Long, String> effectiveOrgMap) {
        Cell cell;
        XSSFRow xssfRow = xssfSheet.createRow(rowNum);
        // Places the member name in column level-2, so deeper members indent one column per level.
        cell = xssfRow.createCell(root.getLevel() - 2);
        cell.setCellValue(effectiveOrgMap.get(root.getId()));
        // Adds one to the level's count, and header row 0 shows that count.
        rowNumMap.computeIfAbsent(root.getLevel(), k -> new AtomicInteger(0)).getAndIncrement();
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // This overload does nothing and returns an empty string.
        return "";
    }
}
