package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Sums an extended data model column by dimension combination, and writes a single column value
 * after type and enum checks.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {


    @Override
    public ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo,
                                              ExtendsModel extendsModel, QFilter specialFilter) {

        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        // The same two map instances are passed on to getExtendDataModel, so whatever the scope
        // filter step records in them reaches the data query.
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        if (specialFilter != null) {
            qf.and(specialFilter);
        }

        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // With model parameter CM060 on, internal-company members reported invalid for the current
        // scenario, year and period are excluded. The scope must then hold a Pair with a Long id
        // for each of these three dimensions.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1;
            long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1;
            long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1;
            Set<String> invalidNumbers = ICVersionServiceHelper.getInvalidNumbers(new VersionParam(modelId, scenarioId, yearId, periodId));
            if (CollectionUtils.isNotEmpty(invalidNumbers)) {
                qf.and(SysDimensionEnum.InternalCompany.getSign(), "not in", invalidNumbers);
            }
        }

        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        List<String> dimSets = getDimSetsByXdmId(extendsModel);

        // Rows with equal values across dimSets collapse into one group. The order of the summed
        // rows follows the grouping map, not the query order.
        Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows())
                .collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));

        EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
        // The array holds exactly one slot per group, and each group fills one slot.
        ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
        int count = 0;
        // 遍历按维度组合分组后的map，每组汇总为一行
        for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            List<Long> pkIds = new ArrayList<>(10);
            List<String> moneys = new ArrayList<>(10);

            for (EDRow extendRow : entry.getValue()) {
                List<Object> values = extendRow.getValues();
                BigDecimal value = (BigDecimal) values.get(extendRow.getMetaData().getColIndex(number));
                sum = sum.add(value);
                pkIds.add(extendRow.getPkId());
                // The stripped plain string keeps the amount readable. For example, 100.00 is
                // stored as "100" and not "1E+2", and 1.50 is stored as "1.5".
                moneys.add(value.stripTrailingZeros().toPlainString());
            }

            ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
            newExtendRow.setPkIds(pkIds);
            newExtendRow.setMoneys(moneys);
            fillNewExtendRow(newExtendRow, sum, entry.getValue(), number, dimSets);
            rows[count] = newExtendRow;
            count = count + 1;
        }

        extendResultSet.getEdResultSet().setRows(rows);
        extendResultSet.setColSumSetNumber(number);
        return extendResultSet;
    }

    private List<String> getDimSetsByXdmId(ExtendsModel extendsModel) {
        List<String> list = new ArrayList<>(10);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            list.add(fieldEntry.getDimension().getNumber());
        }
        // Audit trail and entity are always grouping dimensions, so rows from different entities
        // or audit trails are never summed together.
        list.add(DimTypesEnum.AUDITTRIAL.getNumber());
        list.add(DimTypesEnum.ENTITY.getNumber());
        return list;
    }

    /**
     * The summed column gets the group total, and grouping dimensions are copied from the first
     * row, since they are equal across the group. Other numbers become zero, dates null, and
     * everything else an empty string. Columns with an empty name get no value.
     */
    private void fillNewExtendRow(ExtendRow newExtendRow, BigDecimal sum, List<EDRow> extendRowList, String number, List<String> dimSets) {
        if (!extendRowList.isEmpty()) {
            EDRow edRow = extendRowList.get(0);
            List<EDColumn> colMetaDatas = edRow.getMetaData().getColMetaDatas();
            for (EDColumn colMetaData : colMetaDatas) {
                int colIndex = colMetaData.getColIndex();
                String col = colMetaData.getMdName();
                Object value = edRow.getValue(colIndex);
                if (StringUtils.isNotEmpty(col)) {
                    if (number.equals(col)) {
                        newExtendRow.addValue(sum);
                    } else if (dimSets.contains(col)) {
                        newExtendRow.addValue(value);
                    } else if (value instanceof BigDecimal) {
                        newExtendRow.addValue(BigDecimal.ZERO);
                    } else if (value instanceof Date) {
                        newExtendRow.addValue(null);
                    } else {
                        newExtendRow.addValue("");
                    }
                }
            }
        }
    }


    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
            String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19", "fi-bcm-business", new Object[0]), colNumber));
        }
        // Without edit rights the call returns silently. An unknown column is still reported
        // first, because the node check comes before this.
        if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            return;
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        ExtendResultSet extendResultSet = this.getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        this.checkEnable(extendResultSet);
        // A result that needs summing is not written back, and no error is raised.
        if (extendResultSet.getQueryCommand().isNeedSum()) {
            return;
        }
        BizRuleUtil.validCanMergeOrgEditData(outline, extendResultSet.getEdResultSet(), extendResultSet.getQueryCommand());
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            if (extField.getId() == node.getId()) {
                if (value != null) {
                    String dataType = extField.getDataType();
                    if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                        // An enum field with enumItemId 0 gets no validation, and the value is
                        // written as given.
                        if (extField.getEnumItemId() != 0) {
                            Object finalValue = value;
                            // The enum item is cached per thread by id, and its values by model
                            // number and id. Repeated calls in one thread therefore query each
                            // only once.
                            DynamicObject object = (DynamicObject) ThreadCache.get(("enumitemid-" + extField.getEnumItemId()),
                                    () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                            QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                            qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                            DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get(("enumvalue|" + outline.getModelNum() + "|" + extField.getEnumItemId()),
                                    () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
                            List<String> enumValues = (List<String>) dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());
                            if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5")
                                    || object.getString("datatype").equals("2")) {
                                Optional<String> first = enumValues.stream().filter(val -> {
                                    // Numeric enum values are compared with compareTo, not equals,
                                    // so 1.0 matches an enum value of "1". After a match, the
                                    // stored value is normalised to a BigDecimal.
                                    return new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0;
                                }).findFirst();
                                if (!first.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                }
                                value = new BigDecimal(value.toString());
                            } else if (object.getString("datatype").equals("4")) {
                                try {
                                    if (value instanceof Date) {
                                        Optional<String> optional = enumValues.stream().filter(val -> {
                                            try {
                                                // Date enums match on the calendar day only, so the
                                                // time of day is ignored. A Date value is stored
                                                // unchanged, time included.
                                                return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                            } catch (ParseException e) {
                                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                            }
                                        }).findFirst();
                                        if (!optional.isPresent()) {
                                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                        }
                                    } else if (value instanceof String) {
                                        Date tempDate = this.getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                        Optional<String> optional = enumValues.stream().filter(val -> {
                                            try {
                                                return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                            } catch (ParseException e) {
                                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                            }
                                        }).findFirst();
                                        if (!optional.isPresent()) {
                                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                        }
                                        // A string date is stored as its parsed Date, not as the
                                        // original text.
                                        value = tempDate;
                                    } else {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                                    }
                                } catch (ParseException e) {
                                    throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business", new Object[0]), value, colNumber));
                                }
                            } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                                throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business", new Object[0]), value, colNumber));
                            }
                        }
                    } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                        // Text fields accept only String values, and numbers are not converted.
                        if (!
                                (value instanceof String)) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                    } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                        if (value instanceof String) {
                            try {
                                value = this.getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                            } catch (ParseException e) {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                            }
                        } else if (!(value instanceof Date)) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                    } else if (DataTypeEnum.PROPORTION.getOIndex().equals(dataType) && value instanceof String) {
                        if (!((String) value).matches("\\d+(\\.\\d+)?%")) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                        // 百分比转BigDecimal number类型
                        value = new BigDecimal((((String) value).replace("%", ""))).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
                    } else {
                        if (!
                                (value instanceof Number)) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        }
                        // Any other field type must be given a Number. Going through toString
                        // means a Double 0.1 becomes 0.1, not the binary expansion that new
                        // BigDecimal(double) would give.
                        value = new BigDecimal(value.toString());
                    }
                } else {
                    // A null value leaves the loop unchanged. Whether null is allowed is decided
                    // afterwards by checkMustInputAndSame, from the field's necessary flag.
                    break;
                }
            }
        }
        checkMustInputAndSame(extendResultSet, value, node.getId(), colNumber);
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        // Every row in the scoped result set gets the same value. Rows sharing a pkId share one
        // update map, keyed by column number.
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colNumber);
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colNumber, value);
            }
        }
        extendResultSet.setUpdateValues(updateValues);
        extendResultSet.save();
    }

    /**
     * Rejects null only for fields flagged as necessary. Non-null values pass without further
     * checks here.
     */
    private void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId && extField.getIsNecessary()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_51", "fi-bcm-business", new Object[0]), colNum));
                }
            }
        }
    }

    /**
     * Only an enable value of exactly "1" counts as enabled. Null or any other value is rejected.
     */
    protected void checkEnable(ExtendResultSet extendResultSet) {
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
        }
    }

    protected void checkEnable(ExtendsModel extendsModel) {
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
        }
    }


}
