/*
 * Turns a stored adjustment template record into a model whose spreadsheet rows become
 * CommonTemplateEntry objects. loadDynaObj2Model reads the base fields and the execute order,
 * builds a SpreadManager from the record's JSON, parses the serialized sheet into entries, and
 * then clears the raw spread data and timestamps. Parsing maps each header column in row 0 to a
 * dimension number or to a sign such as debit, credit or floatscope. It then walks the data rows,
 * skips empty ones, and keeps only rows that carry at least one dimension member. Org scope and
 * merge node are plain values that callers set and read.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class CommonAdjustTemplateModel extends RptAdjustTemplateModel implements Serializable {

    private static final long serialVersionUID=1L;
    private IDNumberTreeNode mergeNode;

    private Set<Long> orgScope;

    private List<CommonTemplateEntry> entries;

    /**
     * Built from the record's JSON data field in loadDynaObj2Model; it is a separate object from
     * the SpreadManager that collectSpreadDataFromTemplate deserializes from getData().
     */
    private SpreadManager spreadManager;

    public static final String EXECUTEORDER = "executeorder";

    /**
     * A record whose executeorder is null yields 99999 rather than null.
     */
    public BigDecimal getExecuteOreder() {
        return get(EXECUTEORDER) == null ? new BigDecimal("99999") : (BigDecimal) get(EXECUTEORDER);
    }

    public void setExecuteOrder(BigDecimal order) {
        put(EXECUTEORDER, order);
    }

    @Override
    public long getCvtBeforeCurrencyId() {
        // The stored pre-conversion currency counts only for a process that
        // OrgRelaProcessMembPool.isRelaProcess accepts; any other process gets 0 even when a value
        // is stored.
        if (OrgRelaProcessMembPool.isRelaProcess(getProcess())) {
            return  get("cvtbeforecurrency", 0L);
        }
        return 0L;
    }


    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);
        setExecuteOrder(dyna.getBigDecimal(EXECUTEORDER));
        spreadManager = JsonSerializerUtil.toSpreadManager((String) dyna.get("data"));
        // Must run before setData(null) below, because it parses the sheet from the serialized
        // bytes that getData() returns.
        collectSpreadDataFromTemplate();
        setSpreadJson(null);
        setData(null);
        setModifyTime(null);
        setCreateTime(null);
    }

    /**
     * Rebuilds entries from sheet 0 and replaces any earlier list: header row 0 gives the column
     * map, and each later row becomes an entry only if it passes the emptiness test and holds a
     * dimension member.
     */
    private void collectSpreadDataFromTemplate() {
        entries  = new ArrayList<>();
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
        SpreadManager spreadManager = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(getData());
        Sheet sheet = spreadManager.getBook().getSheet(0);
        Map<String, Integer> map = createOrGetIndexMap(sheet);
        // values is a live view of map, so removing the Entity column index also removes the
        // Entity key from map; that column is then neither tested for emptiness nor copied into
        // any entry.
        Collection<Integer> values = map.values();
        if (map.containsKey("Entity")) {
            values.remove(map.get("Entity"));
        }
        // Null when the header has no floatscope column; every row's float scope is then empty and
        // no dimension is treated as floating.
        Integer floatScopeIndex = map.get("floatscope");
        int maxRow = sheet.getMaxRowCount();
        boolean isHasDimData = Boolean.FALSE;
        // Row 0 is the header, so data rows run from 1 through maxRow inclusive.
        for(int i = 1; i <= maxRow; i++ ) {
            isHasDimData = Boolean.FALSE;
            if (isEmptRow(sheet, i, values))
                continue;
            CommonTemplateEntry commonTemplateEntry = new CommonTemplateEntry();
            commonTemplateEntry.setRow(i);
            // The floatscope cell holds a map keyed by dimension number; its values become the
            // entry's float scope set, and its keys decide below which dimension columns become
            // ranges instead of fixed members.
            Map<String, Long> floatScope =floatScopeIndex == null ? Collections.emptyMap() : (Map<String, Long>)sheet.getCell(i, floatScopeIndex).getUserObject("floatscope", new HashMap());
            commonTemplateEntry.setFloatScopeSet(new HashSet<>(floatScope.values()));
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                Cell cell = sheet.getCell(i, entry.getValue());
                // A debit cell with a value or formula sets BORROW_PLUS_lOAN_MINUS and a credit
                // cell sets BORROW_MINUS_lOAN_PLUS; a formula is kept as text, otherwise the value
                // is converted to BigDecimal.
                if ("debit".equals(entry.getKey()) || "credit".equals(entry.getKey())) {
                    if (cell != null && (cell.getValue() != null || cell.hasFormula())) {
                        commonTemplateEntry.setDc("debit".equals(entry.getKey()) ? DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS : DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS);
                        commonTemplateEntry.setBalanceLine("1".equals(cell.getUserObject("isBlanceLine")));
                        commonTemplateEntry.setHasFormula(cell.hasFormula());
                        if (commonTemplateEntry.isHasFormula()) {
                            commonTemplateEntry.setOrginFormula(cell.getFormula());
                        } else {
                            commonTemplateEntry.setValue(InvestUtils.convertToBigDecimal(cell.getValue()));
                        }
                    }
                } else {
                    // Dimension columns are those whose cell entitysign starts with bcm_.
                    if (cell != null && cell.getUserObject("entitysign", "").startsWith("bcm_")) {
                        // For a floating dimension, each member-to-range pair in the cell's
                        // dimscope map goes into one DimensionScope, added to a package created on
                        // first use for this row; a fixed dimension stores its member id under the
                        // column key.
                        if (floatScope.containsKey(cell.getUserObject("dimNum"))) {
                            if(Objects.isNull(commonTemplateEntry.getDimFloatScopePackage() )) {
                                commonTemplateEntry.setDimFloatScopePackage(new DimFloatScopePackage());
                            }
                            Dimension dimension = schemeContext.getDimensionByNumber((String)cell.getUserObject("dimNum"));
                            Map<String, Integer> dimScope = (Map<String, Integer>) cell.getUserObject("dimscope");
                            if (dimScope != null) {
                                DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dimension);
                                dimScope.forEach((t, u) -> {
                                    dimensionScope.addDimeMemRange(t, u);
                                });
                                commonTemplateEntry.getDimFloatScopePackage().addDimensionScope(dimension, dimensionScope);
                            }
                        } else {
                            commonTemplateEntry.getRowData().put(entry.getKey(), cell.getUserObject("membid"));
                        }
                        // Set for floating and fixed dimension cells alike, so rows carrying only
                        // amounts or plain text are dropped.
                        isHasDimData = Boolean.TRUE;
                    } else if (cell != null) {
                        // Remaining non-dimension columns keep the raw cell value under their
                        // header key.
                        commonTemplateEntry.getRowData().put(entry.getKey(), cell.getValue());
                    }
                }
            }
            if (isHasDimData) {
                entries.add(commonTemplateEntry);
            }
        }
    }

    /**
     * A row is empty only when every listed column is: a blank cell counts as empty unless it
     * carries a member or a formula, and a non-blank cell counts as empty when its text contains =
     * or --. For example, a row whose only filled cell shows -- is skipped.
     */
    private static boolean isEmptRow(Sheet sheet, Integer row, Collection<Integer> cols) {
        return cols.stream().allMatch(col -> {
                    Cell cell = sheet.getCell(row, col);
                    if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                        if (cell.getMemberFromUserObject() != null) {
                            return false;
                        }
                        if (cell.hasFormula()) {
                            return false;
                        }
                        return true;
                    }
                    if (cell.getValue() != null && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
                        return true;
                    }
                    return false;
                }
        );
    }

    /**
     * Builds a new map on every call: a column whose entitysign starts with bcm_, other than
     * bcm_mergenode, is keyed by its first dimension's number, any other signed column by the sign
     * itself, and unsigned columns are left out. When two columns yield the same key, the later
     * column wins.
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        Map<String, Integer> indexMap = new HashMap<>(16);
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell != null && cell.getUserObject("entitysign") != null) {
                String sign = (String) cell.getUserObject("entitysign");

                if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
                    indexMap.put(cell.getDimension(0).getNumber(), i);

                } else {
                    indexMap.put(sign, i);
                }
            }
        }
        return indexMap;
    }

    public Set<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(Set<Long> orgScope) {
        this.orgScope = orgScope;
    }

    public List<CommonTemplateEntry> getEntries() {
        return entries;
    }

    @Override
    public String getProcess() {
        return super.getProcess();
    }

    public void setMergeNode(IDNumberTreeNode mergeNode) {
        this.mergeNode = mergeNode;
    }

    public IDNumberTreeNode getMergeNode() {
        return mergeNode;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }
}
