package kd.fi.bcm.business.bizrule.extendscript.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    /**
     * 校验保存值与扩展字段的数据类型是否匹配，必要时转换值：
     * 1. 枚举类型：值须在枚举值列表中，数值枚举转为BigDecimal，日期枚举的字符串转为Date
     * 2. 文本类型：String
     * 3. 日期类型：Date/String（String转为Date）
     * 4. 其他类型：Integer/Double/BigDecimal
     *
     * @param extModelNum 扩展模型编码
     * @param modelId     体系id
     * @param extField    扩展字段
     * @param value       保存值
     * @return 校验后的值
     */
    private Object checkInsertRowDataType(String extModelNum, long modelId, ExtField extField, Object value) {
        Object newObj = value;
        String dataType = extField.getDataType();
        String fieldNumber = extField.getNumber();
        if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            // 校验枚举是否存在
            if (extField.getEnumItemId() != 0L) {
                // The enum item is cached per thread by its id, so repeated saves in one run query
                // it once.
                DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
                    return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype",
                            new QFilter("id", "=", extField.getEnumItemId()).toArray());
                });
                // 查询枚举值
                QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                qf.and(new QFilter("model", "=", Long.valueOf(modelId)));
                // Enum values are cached per thread by model number and enum item id, matching the
                // model filter of the query.
                DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(Long.valueOf(modelId)) + "|" + extField.getEnumItemId(), () -> {
                    return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue"
                            , qf.toArray());
                });
                List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());
                // Enum datatype codes 1, 5 and 2 are compared as numbers and code 4 as a date. Any
                // other code is compared as plain text, where a blank or whitespace-only value is
                // allowed.
                if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5")
                        || object.getString("datatype").equals("2")) {
                    Optional<String> first = enumValues.stream().filter(val -> {
                        // A value numerically equal to zero passes this check even when zero is
                        // not in the enum list, so zero is accepted for every numeric enum field.
                        return new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0
                                || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0;
                    }).findFirst();
                    if (!first.isPresent()) {
                        throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                    }
                    newObj = new BigDecimal(value.toString());
                } else if (object.getString("datatype").equals("4")) {
                    try {
                        // A Date value is matched by calendar day, so its time of day is ignored,
                        // and it is saved unchanged.
                        if (value instanceof Date) {
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay((Date) value, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                            }
                        } else if (value instanceof String) {
                            // A string value is parsed first and then matched by calendar day. The
                            // parsed Date, not the string, is what gets saved.
                            Date tempDate = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                            } else {
                                newObj = tempDate;
                            }
                        } else {
                            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                        }
                    } catch (ParseException e) {
                        throw new KRuntimeException(String.format(ResManager.loadKDString(
                                "%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                                "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                    }
                } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                    throw new BizRuleException(String.format(ResManager.loadKDString(
                            "%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                            "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                }
            }
        } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
            if (!(value instanceof String)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
            }
        } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            // Date fields accept a Date or a parsable string; a string is replaced by the parsed
            // Date.
            if (value instanceof String) {
                try {
                    newObj = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                } catch (ParseException e) {
                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
            }

        } else if (!(value instanceof Integer)
                && !(value instanceof Double)
                && !(value instanceof BigDecimal)) {
            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, fieldNumber));
        }
        return newObj;
    }

    private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue, String extField) {
        return String.format(
                ResManager.loadKDString(
                        "%1$s模型的save方法，保存数据“%2$s”，与字段“%3$s”数据类型不匹配。",
                        "ScriptBuiltinExtHelper_23", "fi-bcm-business", new Object[0]),
                extModelNum, fielValue, extField);
    }

    public Date getDateByDateStr(String value, String description) throws ParseException {
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            // Chinese characters act as separators, so a string like yyyy年M月d日 splits into exactly
            // three numeric parts; the trailing empty part is dropped by split.
            String[] split = value.split("[\u4e00-\u9fa5]");
            if (split.length != 3) {
                throw new BizRuleException(description);
            }
            // 创建Calendar对象
            int year = Integer.parseInt(split[0]);
            // Calendar months run from 0 to 11, so a month of 5 is stored as 4.
            int month = Integer.parseInt(split[1]) - 1;//month 0-11
            int day = Integer.parseInt(split[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            tempDate = calendar.getTime();
        } else if (value.contains("/")) {
            // Slash-separated input must follow year/month/day order.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        } else {
            // A string containing "T" is taken as a UTC timestamp and turned into a plain date
            // string before parsing.
            if (value.contains("T")) { // convert utc to common date string
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    private List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        List<Object> values = new LinkedList<>();
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        for (EDColumn colMetaData : colMetaDatas) {
            // Column names missing from the map yield null, which an update later treats as
            // keeping the old value.
            Object value = valueMap.get(colMetaData.getMdName());
            if (value instanceof Number) {
                // Numbers are stored as BigDecimal so that buildSaveCommand's cast and its
                // zero-stripping key work for Integer and Double input as well.
                values.add(new BigDecimal(value.toString()));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * 创建保存命令：按唯一性字段匹配已有行，匹配到则更新，否则新增
     *
     * @return 是否为更新
     */
    private boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet, List<Object> values, SaveCommand saveCommand) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        String[] extSelects = queryCommand.getExtselects();
        String[] dimselects = queryCommand.getDimselects();
        saveCommand.setCols(extSelects);
        saveCommand.setDims(dimselects);
        saveCommand.setFixDim(queryCommand.getFixDims());
        saveCommand.setParentOrg(queryCommand.getParentOrg());
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        // 拼接唯一性身份串
        StringBuilder tarRow = new StringBuilder();
        for (EDColumn colMetaData : colMetaDatas) {
            Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
            int colIndex = colMetaData.getColIndex();
            // values must be in column-index order, as getNewValues builds them; the first
            // dimselects.length entries are the dimension values.
            Object tarValue = values.get(colIndex);
            if (isUnique) {
                if (tarValue == null) {
                    tarRow.append("null").append("|");
                } else {
                    // 数字类型的特殊处理：统一去零取数值
                    if (tarValue instanceof Number) {
                        // The cast holds for values from getNewValues, which turns every Number
                        // into a BigDecimal. stripTrailingZeros makes 1.50 and 1.5 give the same
                        // key "1.5".
                        tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                    } else {
                        tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                    }
                }
            }
        }
        boolean isUpdate = false;
        // An empty identity means no column is unique, so the row is always added and never
        // matched against existing rows.
        if (StringUtils.isEmpty(tarRow.toString())) {
            // 没有唯一性字段，直接新增
            List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
            List<Object> extValues = values.subList(dimselects.length, values.size());
            saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
        } else {
            EDRow[] rows = extendResultSet.getEdResultSet().getRows();
            // Keys are StringBuilder instances, which hash by identity, so rows with the same
            // identity string are not merged; the lookup below compares their text instead.
            Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
            for (EDRow row : rows) {
                StringBuilder temp = new StringBuilder();
                List<Object> rowValues = row.getValues();
                for (EDColumn colMetaData : colMetaDatas) {
                    Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
                    int colIndex = colMetaData.getColIndex();
                    Object tarValue = rowValues.get(colIndex);
                    if (isUnique) {
                        if (tarValue == null) {
                            temp.append("null").append("|");
                        } else {
                            // 数字类型的特殊处理：统一去零取数值
                            if (tarValue instanceof Number) {
                                temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                            } else {
                                temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                            }
                        }
                    }
                }
                srcRows.put(temp, row);
            }
            Optional<StringBuilder> first = srcRows.keySet().stream().filter(row -> row.toString().contentEquals(tarRow)).findFirst();
            isUpdate = first.isPresent();
            if (isUpdate != false) {
                EDRow edRow = srcRows.get(first.get());
                List<Object> finalValues = new LinkedList<>();
                List<Object> oldValues  = edRow.getValues();
                List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
                for (EDColumn col : cols) {
                    int colIndex = col.getColIndex();
                    Object oldValue = oldValues.get(colIndex);
                    Object newValue = values.get(colIndex);
                    // On update a null new value keeps the stored value, so a partial save never
                    // clears a column.
                    if (newValue == null) {
                        finalValues.add(oldValue);
                    } else {
                        finalValues.add(newValue);
                    }
                }
                List<String> dimValues = finalValues.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
                saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(), dimValues.toArray(new String[0]));
            } else {
                List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = values.subList(dimselects.length, values.size());
                saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
            }
        }
        return isUpdate;
    }

    @Override
    public SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values) {
        // 第一次插入数据时准备元数据
        ExtendResultSet extendResultSet = (ExtendResultSet) ThreadCache.get(outline.getModelNum() + "|" + datamodelNum + "|insertRow" + outline.toString(), () -> {
            return beforeInsertRow(outline, datamodelNum, colNumbers);
        });
        // 二维数组类型值传输
        if (values instanceof Object[][]) {
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, ((Object[][]) values)[0], extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                oldSaveCommand = saveCommand;
            }
            // 合并其余行
            for (int i = 1; i < values.length; i++) {
                SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, (Object[]) ((Object[][]) values)[i], extendResultSet, false, oldSaveCommand);
                oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand1.getValue());
            }
        } else {
            // A null row leaves the accumulated command unchanged.
            if (values == null) {
                return oldSaveCommand;
            }
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                return saveCommand;
            }
            oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
            oldSaveCommand.getValue().addAll(saveCommand.getValue());
        }
        return oldSaveCommand;
    }

    @Override
    public void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand) {
        String tarATMembrNumber;
        //解析目标审计线索
        if (!tarATCode.contains("@")) {
            IDNumberTreeNode findMemberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", tarATCode);
            if (findMemberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
                        "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0])
                );
            }
            tarATMembrNumber = tarATCode;
        } else {
            // With a limit of 2, only the text after the first "@" is the audit trail number; any
            // later "@" stays part of that number.
            String[] split = tarATCode.split("@", 2);
            IDNumberTreeNode findMemberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", split[1]);
            if (findMemberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
                        "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0])
                );
            }
            tarATMembrNumber = split[1];
        }
        // 核对维度组合，获取全部增量原始数据
        Map<String, String> srcDimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), ctxDimStr);
        HashMap<String, String> ctxDimMap = new HashMap<>(16);
        outline.getComputingContext().getScopeItems().forEach((k, v) -> {
            String s = ctxDimMap.put(k, v.p2);
        });
        ctxDimMap.put("AuditTrail", tarATMembrNumber);
        // When the source does not name an audit trail, it defaults to the target. In that case
        // another dimension must differ from the context, or the check below throws.
        srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
        // A true result means source and context are the same combination. Copying onto itself is
        // rejected.
        boolean b = isSameDimensions(srcDimMap, ctxDimMap);
        if (b) {
            throw new BizRuleException(ResManager.loadKDString(
                    "拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且至少有一个上下文维度成员与当前上下文维度成员不一致。",
                    "ScriptBuiltinExtHelper_48", "fi-bcm-business", new Object[0]
            ));
        }
        Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
        // 使用核对好的源数据维度组合
        srcDimMap.forEach((k, v) -> {
            ArrayList<Object> values = new ArrayList<>(1);
            values.add(v);
            XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, "in", values);
            xdmFilters.add(filter);
        });
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
        xdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        // 获取拼接删除源，用于删除原始数据
        // 使用目标审计线索
        Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
        // Deletion is scoped only by the target audit trail, not by the other context dimensions.
        xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", "in", Lists.newArrayList(new Object[]{tarATMembrNumber})));
        XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
        delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        // 1.获取source数据(构造所有列的值)
        ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[]{xdmScopeInfo}, 1, outline);
        // 2.若从来源维度组合取不到source数据,则将目标审计线索的数据删除(如果存在),退出逻辑
        if (xdmSet.getEdResultSet().getRows().length < 1) {
            delRows(outline, dataModelNum, delXdmScopeInfo, true);
            return;
        }
        // 3.构造colNumber字符串
        String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
        // 4.构造参数的二维数组
        Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(), tarATMembrNumber);
        // 5.删除原始数据，获取删除行
        Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
        // 6.调用save
        if (delParms != null) {
            SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
            if (saveCommand == null) {
                return;
            }
            // 7.覆写
            this.overwrite(outline, delParms, saveCommand);
        }
    }

    private String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        if (rows == null || rows.length < 1) {
            return "";
        }
        // 源数据中剔除维度列后的列编码
        return rows[0].getMetaData().getColMetaDatas()
                .stream().map(EDColumn::getMdName).filter(mdName -> !dimKeys.contains(mdName)).collect(Collectors.joining(","));
    }

    /**
     * @param xdmSet  source数据
     * @param dimKeys 维度列编码，这些列不添加到参数中
     * @param tarAT   目标审计线索，替换审计线索列的值
     * @return 参数二维数组
     */
    private Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
        // 源数据
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        ArrayList<Object[]> params = new ArrayList<>(rows.length);
        Set<Integer> indexSet = new HashSet<>(10);
        // 审计线索列下标
        int ATIndex = -1;
        int index = 0;
        // Column positions come from the first row only, so the rows must not be empty; copy
        // checks that before calling.
        for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
            if (dimKeys.contains(c.getMdName())) {
                indexSet.add(index);
            }
            // 根据审计线索的item获取index
            if (c.getMdName().equals("AuditTrail")) {
                ATIndex = index;
            }
            index++;
        }
        for (EDRow row : rows) {
            List<Object> values = row.getValues();
            ArrayList<Object> filterValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                if (!indexSet.contains(i)) {
                    // Dimension columns are skipped before this check, so AuditTrail is replaced
                    // only when it is not one of dimKeys. Example: columns [Entity, AuditTrail,
                    // amt] with dimKeys {Entity} turn row [E1, AT1, 5] into [tarAT, 5].
                    if (i == ATIndex) {
                        // 将审计线索换为目标参数维度
                        filterValues.add(tarAT);
                    } else {
                        filterValues.add(values.get(i));
                    }
                }
            }
            params.add(filterValues.toArray());
        }
        return params.toArray(new Object[0][]);
    }
}
