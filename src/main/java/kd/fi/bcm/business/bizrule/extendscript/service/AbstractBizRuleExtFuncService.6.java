package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;

import org.apache.commons.collections.CollectionUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    /**
     * check that every source dimension exists in the context with the same value
     *
     */
    private boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
        // Extra context dimensions are ignored, and an empty source map matches any context.
        for (Map.Entry<String, String> map : srcDimMap.entrySet()) {
            if (!ctxDimMap.containsKey(map.getKey()) || !ctxDimMap.get(map.getKey()).equals(map.getValue())) {
                return false;
            }
        }
        return true;
    }



    /**
     * save data
     * overWrite judge before save
     * @param outline outline
     * @param saveCommand saveCommand
     */
    private void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
    }

    @Override
    public void save(IOutline outline, SaveCommand saveCommand) {
        // check can mergeUnit
        BizRuleUtil.validCanMergeOrgEditData(outline, saveCommand);
        // save must define data method
        ExtDataServiceHelper.saveData(saveCommand);
        // Clears the thread-cached insertRow state for this model, data model and outline. The key
        // must be built exactly as where it is stored, or the stale entry survives.
        ThreadCache.remove(outline.getModelNum() + "|" + saveCommand.getDatamodel() + "|insertRow" + outline);
    }

    @Override
    public void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
    }

    @Override
    public void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId,
        String colNumbers, Object[] values, int count) {
        // 获取要插入的行，并检查必输
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);
        SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);
        List<Object[]> value = saveCommand.getValue();
        // Every appended entry is the same array instance as the first row, so changing one
        // changes all. With count 3 and one built row, four entries are saved. When the list is
        // empty, nothing is duplicated.
        if (!value.isEmpty()) {
            Object[] one = value.get(0);
            for (int i = 0; i < count; i++) {
                value.add(one);
            }
        }
        ExtDataServiceHelper.saveData(saveCommand);
    }

    private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
        ExtendResultSet extendResultSet, boolean isBatch, SaveCommand oldSaveCommand) {
        Map<String, Object> valueMap = new HashMap<>(8);
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();

        String[] split = colNumbers.split(",");
        // Each column needs exactly one value: "a,b" with three values throws.
        if (split.length != values.length) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。",
                            "ScriptBuiltinExtHelper_25", "fi-bcm-business"),
                            extendResultSet.getExtendsModel().getNumber()));
        }
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        for (int i = 0; i < split.length; i++) {
            String dimNumber = split[i].trim();
            Object dimValue = values[i];
            // Short dimension numbers are replaced by full numbers before any lookup.
            if (shortNums.containsKey(dimNumber)) {
                dimNumber = shortNums.get(dimNumber);
            }
            // valueMap 用来校验必输项
            if (shortNums.containsValue(dimNumber)) {
                valueMap.put(dimNumber, dimValue);
                if (dimValue == null) {
                    continue;
                }
                if (!(dimValue instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。","ScriptBuiltinExtHelper_26", "fi-bcm-business"));
                }
                IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber,
                    dimValue.toString());
                if (member == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员不存在。","ScriptBuiltinExtHelper_27", "fi-bcm-business"));
                }
                // An AuditTrail member of LABEL or DYNAMIC storage returns a command built only
                // from the model numbers. The remaining columns and every check below are skipped.
                if (member.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber())
                        && (member.getStorageType() == StorageTypeEnum.LABEL
                        || member.getStorageType() == StorageTypeEnum.DYNAMIC)) {
                    return new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
                            extendsModel.getNumber());
                }
            } else {
                valueMap.put(dimNumber, dimValue);
            }
        }

        Set<String> contextDims =
                outline.getComputingContext().getScopeItems().keySet();
        // Context dimensions cannot be set by the caller, except where isEntityDimAndIntrOnly
        // accepts the key.
        for (String dimKey : valueMap.keySet()) {
            if (contextDims.contains(dimKey) && !isEntityDimAndIntrOnly(dimKey)) {
                throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。",
                        "ScriptBuiltinExtHelper_28", "fi-bcm-business"));
            }
        }
        Map<String, Boolean> uniqueMap = new HashMap<>(16);
        List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
        // Every supplied key must be a field of the model, except the audit trail dimension and
        // keys accepted by isEntityDimAndIntrOnly.
        valueMap.forEach((field, dimValue) -> {
            Optional<FieldEntry> optional = fieldEntry.stream().filter(entry -> entry.getNumber().equals(field)).findFirst();
            if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())
                    && !isEntityDimAndIntrOnly(field)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。","ScriptBuiltinExtHelper_37", "fi-bcm-computing"), field));
            }
        });

        for (FieldEntry entry : fieldEntry) {
            //进行必填检测
            if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("%s模型的insertRow方法中指定的字段缺失必录字段。",
                                "ScriptBuiltinExtHelper_29", "fi-bcm-business"),
                                extendResultSet.getExtendsModel().getNumber()));
            }
            if (valueMap.containsKey(entry.getNumber())) {
                Object value = valueMap.get(entry.getNumber());
                // Ext field values are replaced by their checked and converted form, which is what
                // gets saved.
                if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && value != null) {
                    // check data type
                    Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(),
                            entry.getExtField(), value);
                    // set number value
                    valueMap.put(entry.getNumber(), newValue);
                }
            }
            uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
        }
        // 若有唯一性字段，那么audittrial和entity也需唯一性判断
        boolean think = uniqueMap.containsValue(Boolean.TRUE);
        uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
        uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);

        // Defaults apply only when the caller did not supply these keys.
        valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        String entity = (String) ((Pair) outline.getComputingContext().getScopeItems()
                .get(DimTypesEnum.ENTITY.getNumber())).p2;
        // Takes the part after the first underscore of the context entity: "P_E1" gives "E1",
        // "a_b_c" gives "b". The scope items must hold the entity dimension with a String value.
        valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entity.contains("_") ? entity.split("_")[1] : entity);
        // Batch inserts reject any unique flag. This includes audit trail and entity, which are
        // unique whenever any field is.
        if (isBatch) {
            for (Boolean isUnique : uniqueMap.values()) {
                if (isUnique) {
                    throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。","ScriptBuiltinExtHelper_30", "fi-bcm-computing"));
                }
            }
        }
        SaveCommand saveCommand = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
            extendsModel.getNumber());
        // Intr-only execution marks the command for intra-trade, keeps the entity, and takes the
        // paper template id from the builtin args.
        if (isIntrOnlyExectype()) {
            saveCommand.setBizRule2InTrade(true);
            saveCommand.setKeepEntity(true);
            saveCommand.setPaperTemplateId((Long) outline.getBuiltin().getArgs().get("paperTemplateId"));
        }
        List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
        // The duplicate check against the old command runs only when one is passed and
        // buildSaveCommand reports no update.
        boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand);
        if (oldSaveCommand != null && !isUpdate) {
            doubleCheckUnique(oldSaveCommand, uniqueMap, saveCommand);
        }
        return saveCommand;
    }

    /**
     * Drops rows from the pending old command whose unique-field values match a row of the new
     * command. The new row then replaces the earlier one instead of both being saved.
     */
    private void doubleCheckUnique(SaveCommand oldSaveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand) {
        String[] commandCols = oldSaveCommand.getCols();
        String[] commandDims = oldSaveCommand.getDims();
        List<Integer> uniqueIndex = new ArrayList<>();
        // Unique columns are indexed first and unique dimensions after them, offset by the column
        // count. With cols [a,b] and dims [Entity], where b and Entity are unique, the indices are
        // 1 and 2, and row ["x","y","E1"] has the key "y|E1".
        for (int i = 0; i < commandCols.length; i++) {
            String commandCol = commandCols[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandCol))) {
                uniqueIndex.add(i);
            }
        }
        for (int i = 0; i < commandDims.length; i++) {
            String commandDim = commandDims[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandDim))) {
                uniqueIndex.add(i+ commandCols.length);
            }
        }
        if (CollectionUtils.isEmpty(uniqueIndex)) {
            return;
        }
        Set<String> uniqueRowValue = new HashSet<>();
        saveCommand.getValue().forEach(row -> {
            // Rows shorter than cols plus dims are left out of the comparison. Both keys join with
            // "|" and print null as "null", so the two sides compare alike.
            if (row.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner = new StringJoiner("|");
                uniqueIndex.forEach(index -> stringJoiner.add(String.valueOf(row[index])));
                uniqueRowValue.add(stringJoiner.toString());
            }
        });
        Iterator<Object[]> iterator = oldSaveCommand.getValue().iterator();
        while (iterator.hasNext()) {
            Object[] cols = iterator.next();
            if (cols.length >= commandCols.length + commandDims.length) {
                StringBuilder sb = new StringBuilder();
                for (int index : uniqueIndex) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(cols[index]);
                }
                if (uniqueRowValue.contains(sb.toString())) {
                    iterator.remove();
                }
            }
        }
    }

    private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
        ExtendResultSet extendResultSet, boolean isBatch) {
        return getSaveCommand(outline, colNumbers, values, extendResultSet, isBatch, null);
    }

    /**
     * get rows need to insert
     * @param outline outline
     * @param dataModelNum dataModelNumber
     * @param colNumbers colNumbers
     * @return extResultSet
     */
    private ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
        // Column codes must be non-empty and contain no Chinese characters.
        if (StringUtils.isEmpty(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("字段编码不能为空。","ScriptBuiltinExtHelper_31", "fi-bcm-business"));
        }
        // check colNumbers
        if (ExpCommonValidateUtil.isContainChinese(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("表达式中包含中文字符。","ScriptBuiltinExtHelper_24", "fi-bcm-business"));
        }

        // get ext result set
        ExtendResultSet extendResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "ATTotal");
        // check ext model enable
        checkEnable(extendResultSet);
        return extendResultSet;
    }

    /**
     * delete rows
     *
     * @param outline     outline
     * @param datamodelNum dataModel Number
     * @param xdmScopeInfo xdmScopeInfo
     */
    @Override
    public void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // A null scope or missing edit permission does nothing here, while the private overload
        // throws on a null scope.
        if (xdmScopeInfo != null) {
            if (BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
                delRows(outline, datamodelNum, xdmScopeInfo, true);
            }
        }
    }

    private Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean isRealTime) {
        if (xdmScopeInfo == null) {
            throw new BizRuleException(ResManager.loadKDString("“模型范围”不能为空。","ScriptBuiltinExtHelper_32", "fi-bcm-business"));
        }
        // check user permission
        if (BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            // check context dim member could not define.
            Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
            // Scope filters may not name dimensions already fixed by the context.
            for (XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
                if (outLineDims.contains(xdmFilter.getName())) {
                    throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。","ScriptBuiltinExtHelper_33", "fi-bcm-business"));
                }
            }
            // get ext result set
            ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
            // check ext model enable
            checkEnable(extendResultSet);

            // nothing is deleted when the query needs a sum
            if (extendResultSet.getQueryCommand().isNeedSum()) {
                // Also returned when permission is missing, so callers must handle null.
                return null;
            }
            QueryCommand queryCommand = extendResultSet.getQueryCommand();
            String entity = (String) ((Pair) outline.getComputingContext().getScopeItems()
                    .get(PresetConstant.ENTITY_DIM)).p2;
            // The split is limited to two parts, so "a_b_c" gives "b_c".
            String ctxEntity = entity.contains("_") ? entity.split("_", 2)[1] : entity;
            List<Long> deleteIds;
            // Intr-only execution deletes every returned row. Otherwise only rows whose original
            // entity equals the context entity are deleted.
            if (isIntrOnlyExectype()) {
                deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows()).map(EDRow::getPkId).collect(Collectors.toList());
            } else {
                deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows())
                        .filter(row -> ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM))).map(EDRow::getPkId)
                        .collect(Collectors.toList());
            }
            SaveCommand clearCommand = null;
            // With no ids, the clear command stays null and the returned pair carries an empty
            // list.
            if (CollectionUtils.isNotEmpty(deleteIds)) {
                clearCommand = new SaveCommand(
                        queryCommand.getShowNumber(),
                        queryCommand.getExtGroup(),
                        queryCommand.getDatamodel()
                );
                clearCommand.setFixDim(queryCommand.getFixDims());
                clearCommand.setParentOrg(queryCommand.getParentOrg());
                clearCommand.setDims(queryCommand.getDimselects());
                clearCommand.setCols(queryCommand.getExtselects());
            }
            // With isRealTime false, nothing is deleted here; the ids and command are only
            // returned.
            if (isRealTime && clearCommand != null) {
                ExtendService.deleteDataBySaveInfo(deleteIds, clearCommand);
            }
            return Pair.onePair(deleteIds, clearCommand);
        }
        return null;
    }

    /**
     * get field num value sum
     *
     * @param outline outline
     * @param number  colNumber
     * @param dataModelNum dataModelNum
     * @param xdmScopeInfo xdmScopeInfo
     * @return Retrieves the sum of the values for the specified column
     */
    @Override
    public BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getColSum函数参数中指定的拓展数据模型编码无效。","AbstractBizRuleExtFuncService_2", "fi-bcm-business"));
        }

        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);

        // check get colSum must be numeric type
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(number);
        ExtField extField = fieldEntry.getExtField();
        // Only fields mapped to a numeric ext column can be summed.
        if (!extField.getMapped().contains("numext")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段“%s”为非数据类型，无法获取合计数。","ScriptBuiltinExtHelper_34", "fi-bcm-business"), number));
        }
        // Filters on dimensions returned by getBigMembersInData are removed from the caller's
        // scope object itself. Those members are then matched in memory by getSumResult instead of
        // in the query.
        Map<String, Set<String>> bigMembersInData = getBigMembersInData(xdmScopeInfo);
        if (!bigMembersInData.isEmpty()) {
            xdmScopeInfo.getXdmFilters().removeIf(filter -> bigMembersInData.containsKey(filter.getName()));
        }
        // Checked after the big-member filters are removed, so only the remaining filters count.
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
        }
        // get fields and all dims
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");

        // get col sum
        return getSumResult(outline, number, bigMembersInData, extendResultSet);
    }

    private BigDecimal getSumResult(IOutline outline, String number, Map<String, Set<String>> bigMembersInData,
        ExtendResultSet extendResultSet) {
        // retrieves the data and counts the data within the range
        BigDecimal sum = BigDecimal.ZERO;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        for (EDRow row : rows) {
            List<Object> values = row.getValues();
            boolean eachBigMemberInData = true;
            for (Map.Entry<String, Set<String>> entry : bigMembersInData.entrySet()) {
                String key = entry.getKey();
                Set<String> valueSet = entry.getValue();
                int colIndex = metaData.getColIndex(key);
                // A dimension missing from the result columns does not exclude the row.
                if (colIndex >= 0 && !valueSet.contains(values.get(colIndex).toString())) {
                    eachBigMemberInData = false;
                    break;
                }
            }
            if (!eachBigMemberInData) {
                continue;
            }
            // The column must hold BigDecimal values; a null cell makes add throw.
            sum = sum.add((BigDecimal) values.get(metaData.getColIndex(number)));
        }
        return sum;
    }

}
