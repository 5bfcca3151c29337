/*
 * Links a paper's value cells to rows of bcm_extenddata_inv through ExtendExtUniqueKey: account,
 * belonging org, merge org, shareholder, invested company, relation type and category.
 * collectExtDataUniqueKey walks the first sheet's value cells with InvPaperSheetIteratorService.
 * saveSpreadManagerExtData matches those keys against the rows stored for the same model,
 * scenario, year, period, org, template and data model. Deletes and saves are collected first,
 * then written with at most one call each, deletes first.
 */
package kd.fi.bcm.business.invest.extdim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKeyTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.InvSheetDeleteInfo;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Reads and writes the extension data of an investment paper: each value cell of a relation and
 * an account is one row of bcm_extenddata_inv.
 */
public class InvExtDataSpreadServiceHelper {

    private static final String ENTITY = "bcm_extenddata_inv";
    private static final String NUMBER = "number";

    private InvExtDataSpreadServiceHelper() {
    }

    /**
     * The spread type written into the paper, else the template's.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        // A spreadtype user object on the sheet overrides the template, which is queried only when
        // that object is missing.
        Object type = sheet.getUserObject("spreadtype");
        if (type != null) {
            return type.toString();
        }
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "spreadtype",
                new QFilter("id", "=", templateId).toArray());
        // Null when no template row exists.
        return template == null ? null : template.getString("spreadtype");
    }

    /**
     * The keys of the paper's value cells that pass the filter (all when it is null), with their
     * values. Cells without account, shareholder or invested company are left out; a relation
     * without a type takes the template's default.
     */
    public static ExtendExtUniqueKeyTable collectExtDataUniqueKey(long templateId, String orgNumber,
            SpreadManager spreadManager, Predicate<Cell> valueFilter) {
        ExtendExtUniqueKeyTable table = new ExtendExtUniqueKeyTable();
        // Only the first sheet is read.
        Sheet sheet = spreadManager.getBook().getSheet(0);
        // Looked up once before iterating, for every relation cell that has no type.
        String defaultRelationType = PaperTemplateService.getDefaultRelationTypeNumber(templateId);
        new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId)).iterationValueCellAxis(
                (rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                    // The filter sees the value cell only; null keeps every cell.
                    if (valueFilter != null && !valueFilter.test(valueCell)) {
                        return;
                    }
                    String account = (String) accCell.getUserObject(NUMBER);
                    String shareholder = (String) shareholderCell.getUserObject(NUMBER);
                    String invested = (String) investedCell.getUserObject(NUMBER);
                    // Skipped cells never reach the table, so on save they neither update nor
                    // create rows.
                    if (account == null || shareholder == null || invested == null) {
                        return;
                    }
                    String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                    // orgNumber becomes the belonging org of every key; the merge org comes from
                    // the org cell and may be null.
                    ExtendExtUniqueKey key = new ExtendExtUniqueKey(account, orgNumber,
                            (String) orgCell.getUserObject(NUMBER), shareholder, invested,
                            relationType == null ? defaultRelationType : relationType,
                            InvElimSpreadGenerateService.getCategorized(rltCell));
                    table.put(key, valueCell.getValue());
                });
        return table;
    }

    /**
     * Selects all rows of one paper: model, scenario, year, period, org and template number.
     */
    private static QFilter paperFilter(String modelShowNumber, String sceneNum, String fyNum, String periodNum,
            String orgNum, String templateNumber) {
        return new QFilter("modelnumber", "=", modelShowNumber).and("scenario", "=", sceneNum)
                .and("year", "=", fyNum).and("period", "=", periodNum).and("org", "=", orgNum)
                .and("templatenumber", "=", templateNumber);
    }

    /**
     * Fields in the same order as collectExtDataUniqueKey builds them, so a stored row and a cell
     * of the same address give equal keys.
     */
    private static ExtendExtUniqueKey keyOf(DynamicObject row) {
        return new ExtendExtUniqueKey(row.getString("account"), row.getString("org"), row.getString("merge"),
                row.getString("internalcompany"), row.getString("entity"), row.getString("relationtype"),
                row.getString("categorized"));
    }

    /**
     * Saves the values of the paper: existing rows of a key are updated, new keys are added, and the
     * cells of the delete info lose their rows. Every saved and removed value is logged.
     */
    public static void saveSpreadManagerExtData(long modelId, String sceneNum, String fyNum, String periodNum,
            String orgNum, DynamicObject tmp, SpreadManager spreadManager, InvSheetDeleteInfo deleteInfo,
            IInvLimSheetLogServer logServer) {
        long templateId = tmp.getLong("id");
        String templateNumber = tmp.getString(NUMBER);
        // The template's extdimid names the extension model; without one nothing is saved or
        // deleted.
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.number",
                new QFilter("id", "=", tmp.getLong("extdimid")).toArray());
        if (extModel == null) {
            return;
        }
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        // The extension model's number is the data model stamped on every row.
        String dataModel = extModel.getString(NUMBER);
        QFilter filter = paperFilter(modelShowNumber, sceneNum, fyNum, periodNum, orgNum, templateNumber)
                .and("datamodel", "=", dataModel);
        // If two stored rows share a key, the one loaded later is kept.
        Map<ExtendExtUniqueKey, DynamicObject> existing = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY,
                "id,account,org,merge,internalcompany,entity,relationtype,categorized,datatype,numvalue,textvalue",
                filter.toArray())) {
            existing.put(keyOf(row), row);
        }
        // These keys are skipped on save even when clearing is off, so their cells are never
        // written.
        Set<ExtendExtUniqueKey> deleteKeys = new HashSet<>(deleteInfo.getDeleteCells());
        List<Object> deleteIds = new ArrayList<>();
        // A row is removed only when clearing is on and a stored row exists for the key; each
        // removal is logged.
        if (deleteInfo.isClearExtData()) {
            for (ExtendExtUniqueKey key : deleteKeys) {
                DynamicObject old = existing.get(key);
                if (old != null) {
                    deleteIds.add(old.getPkValue());
                    logServer.logSheetDataRemove(templateNumber, dataModel, key);
                }
            }
        }
        // All cells, unfiltered.
        ExtendExtUniqueKeyTable cells = collectExtDataUniqueKey(templateId, orgNum, spreadManager, null);
        List<DynamicObject> saves = new ArrayList<>();
        for (ExtendExtUniqueKey key : cells) {
            if (deleteKeys.contains(key)) {
                continue;
            }
            Object value = cells.getValue(key);
            DynamicObject row = existing.get(key);
            // A new row gets every key and paper field; an existing row keeps them and only its
            // type and value change.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("modelnumber", modelShowNumber);
                row.set("scenario", sceneNum);
                row.set("year", fyNum);
                row.set("period", periodNum);
                row.set("org", key.getBelongOrg());
                row.set("merge", key.getMergeOrg());
                row.set("internalcompany", key.getHoldCompanyNum());
                row.set("entity", key.getInvCompanyNum());
                row.set("account", key.getExtendsNumber());
                row.set("relationtype", key.getRelationType());
                row.set("categorized", key.getCategorized());
                row.set("datamodel", dataModel);
                row.set("templatenumber", templateNumber);
            }
            // Null or numeric values are stored as currency in numvalue, anything else as text in
            // textvalue; e.g. 12.5 sets numvalue 12.5, "abc" sets textvalue abc. The other column
            // is left as loaded.
            boolean isNumber = value == null || value instanceof Number;
            row.set("datatype", isNumber ? DataTypeEnum.CURRENCY.getOIndex() : DataTypeEnum.TXT.getOIndex());
            if (isNumber) {
                // Going through toString accepts any Number type, e.g. Integer 5 or Double 1.5.
                row.set(InvExtDataSaveService.NUM_VALUE, value == null ? null : new BigDecimal(value.toString()));
            } else {
                row.set(InvExtDataSaveService.TEXT_VALUE, value.toString());
            }
            saves.add(row);
            // One save log entry per cell, made before the batch is written.
            InvEDSaveComInfo saveInfo = new InvEDSaveComInfo(modelShowNumber, extModel.getString("extendsgroup.number"),
                    dataModel);
            saveInfo.setTemplateNumber(templateNumber);
            saveInfo.setBelongOrg(key.getBelongOrg());
            saveInfo.setMerge(key.getMergeOrg());
            saveInfo.setSharehold(key.getHoldCompanyNum());
            saveInfo.setInvestOrg(key.getInvCompanyNum());
            saveInfo.setRelationType(key.getRelationType());
            saveInfo.setCategorized(key.getCategorized());
            logServer.logSheetDataSave(saveInfo, new EDColumn(key.getExtendsNumber(), 0), null);
        }
        // Stale rows are deleted by id in one call before the save.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", deleteIds).toArray());
        }
        if (!saves.isEmpty()) {
            // New and changed rows are saved together in one call.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }
}
