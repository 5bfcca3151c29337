package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    @Override
    public void xCopy(IOutline outline, Object[] args) {
        if (args.length < 5) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "xCopy", 5);
        }

        //目标审计线索
        String atCode = args[0] == null ? "" : args[0].toString();
        if (atCode.contains("@")) {
            // Only the part after the first "@" is kept, so "x@y@z" becomes "y@z".
            atCode = atCode.split("@", 2)[1];
        }
        IDNumberTreeNode atNode = MemberReader.findMemberByNumber(outline.getModelNum(),
                DimTypesEnum.AUDITTRIAL.getNumber(), atCode);
        // The target audit trail must exist and have the storage type STORAGE.
        if (atNode == IDNumberTreeNode.NotFoundTreeNode
                || atNode.getStorageType() != StorageTypeEnum.STORAGE) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标审计线索。", "ScriptBuiltinExtHelper_48", "fi-bcm-computing")));
        }

        //目标数据模型
        String tarCode = args[1] == null ? "" : args[1].toString();
        ExtendsModel tarExtendModel = ExtendService.existExtendModel(tarCode, outline.getModelNum());
        // The model must exist and its enable flag must be "1". The source model is checked the
        // same way below.
        if (tarExtendModel == null || !"1".equals(tarExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标拓展数据模型。", "ScriptBuiltinExtHelper_49", "fi-bcm-computing")));
        }

        // Equity group models are rejected for both target and source.
        if (ExtendDimGroupType.getEnumByIndex(tarExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型。", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
        }

        //目标字段
        String tarColStr = (args[2] == null ? "" : args[2].toString());
        // The text is split on commas without trimming, so "a, b" yields " b", and that name must
        // exist as written.
        List<String> tarCols = new ArrayList<>(Arrays.asList(tarColStr.split(",")));
        tarCols.stream().filter(col -> tarExtendModel.getFieldEntryByNumber(col) == null)
                .findFirst()
                .ifPresent(col -> {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段。", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
                });

        List<String> tarUniqueCols = tarExtendModel.getFieldEntry()
                .stream()
                .filter(FieldEntry::getUniqueCheck).map(DynaEntityObject::getNumber)
                .collect(Collectors.toList());
        // After removal, any unique-check field that is not listed as a target column is left
        // behind and causes the error.
        tarUniqueCols.removeAll(tarCols);
        if (tarUniqueCols.size() > 0) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段。", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
        }

        //源数据模型
        String srcCode = (args[3] == null ? "" : args[3].toString());
        // A blank source model code means copying within the target model.
        if (srcCode.trim().length() == 0) {
            srcCode = tarCode;
        }
        ExtendsModel srcExtendModel = ExtendService.existExtendModel(srcCode, outline.getModelNum());
        if (srcExtendModel == null || !"1".equals(srcExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的来源拓展数据模型。", "ScriptBuiltinExtHelper_51", "fi-bcm-computing")));
        }

        if (ExtendDimGroupType.getEnumByIndex(srcExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型。", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
        }

        //来源字段
        String srcColStr = (args[4] == null ? "" : args[4].toString());
        // Blank source columns default to the same column names as the target.
        if (srcColStr.trim().length() == 0) {
            srcColStr = tarColStr;
        }
        List<String> srcCols = new ArrayList<>(Arrays.asList(srcColStr.split(",")));
        srcCols.stream().filter(col -> srcExtendModel.getFieldEntryByNumber(col) == null)
                .findFirst()
                .ifPresent(col -> {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("指定了无效的来源拓展字段。", "ScriptBuiltinExtHelper_52", "fi-bcm-computing")));
                });

        // Columns pair by position: the source column at index i is copied into the target column
        // at index i.
        if (srcCols.size() != tarCols.size()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("源和目标拓展字段数量不一致。", "ScriptBuiltinExtHelper_56", "fi-bcm-computing")));
        }

        IntStream.range(0, srcCols.size()).forEach(ind -> {
            FieldEntry srcFieldEntry = srcExtendModel.getFieldEntryByNumber(srcCols.get(ind));
            FieldEntry tarFieldEntry = tarExtendModel.getFieldEntryByNumber(tarCols.get(ind));
            if (FieldTypeEnum.EXT_FIELD.getType() == srcFieldEntry.getFieldType()
                    && FieldTypeEnum.EXT_FIELD.getType() == tarFieldEntry.getFieldType()) {
                String srcMapped = srcFieldEntry.getExtField().getMapped();
                String tarMapped = tarFieldEntry.getExtField().getMapped();
                // The type check runs only when both fields are extension fields. For example, a
                // source mapping containing "numext" paired with a target mapping without it is
                // rejected.
                if ((srcMapped.contains("dateext") && !tarMapped.contains("dateext"))
                        || (srcMapped.contains("numext") && !tarMapped.contains("numext"))
                        || (srcMapped.contains("textext") && !tarMapped.contains("textext"))) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"), ResManager.loadKDString("源和目标拓展字段类型不一致。", "ScriptBuiltinExtHelper_57", "fi-bcm-computing")));
                }
            }
        });


        List<WhenFilterItem> filterItems = new ArrayList<>(10);
        // With exactly five arguments, the only source condition is audit trail equal to the
        // target code.
        if (args.length == 5) {
            WhenFilterItem whenFilterItem = new WhenFilterItem();
            NormalFilterItem filterItem = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
            filterItem.setValue(atCode);
            whenFilterItem.addNormal(filterItem);
            filterItems.add(whenFilterItem);
        }

        for (int i = 5; i < args.length; i++) {
            if (!(args[i] instanceof WhenFilterItem)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing")
                        , ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。", "ScriptBuiltinExtHelper_53", "fi-bcm-computing")));
            }
            WhenFilterItem whenFilterItem = (WhenFilterItem) args[i];
            Optional<NormalFilterItem> first = whenFilterItem.getNormals().stream()
                    .filter(normal -> SysDimensionEnum.AuditTrail.getNumber().equals(normal.getCol())
                            || SysDimensionEnum.AuditTrail.getShortnumber().equals(normal.getCol())).findFirst();
            if (!first.isPresent()) {
                // A caller condition without an audit trail restriction is limited to the target
                // audit trail. The passed filter item itself is modified.
                whenFilterItem.addATNormal(atCode);
            }
            filterItems.add(whenFilterItem);
        }

        // The returned dimension members are all queried with the "in" operator.
        Map<String, Set<String>> ctxDimMap = checkDimFilter(outline, filterItems, srcExtendModel, tarExtendModel);
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : ctxDimMap.entrySet()) {
            dimNumMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
            dimQcpMap.put(entry.getKey(), "in");
        }

        QFilter qf = null;

        boolean existSpecial = false;
        // Normal conditions from all items are joined with OR into one source filter. Items with
        // no normal conditions add nothing to it.
        for (WhenFilterItem filterItem : filterItems) {
            if (filterItem.getNormals().size() > 0) {
                QFilter otherFilter = getQFilterByWhenFilterItem(filterItem, srcExtendModel);
                if (otherFilter != null) {
                    if (qf == null) {
                        qf = otherFilter;
                    } else {
                        qf.or(otherFilter);
                    }
                }
            }
            if (!existSpecial) {
                existSpecial = filterItem.getSpecials().size() > 0;
            }
        }

        // This is called right before the source query is built.
        BizRuleUtil.setMethodNeed(srcExtendModel.getNumber());
        //获取源数据扩展源数据查询体
        QueryCommand srcQueryCommand = getQueryCommand(outline, srcExtendModel, qf, "", "", dimNumMap, dimQcpMap);
        EDResultSet srcResultSet = ExtDataServiceHelper.queryData(srcQueryCommand);
        //获取目标数据模型
        ExtendResultSet tarResultSet = getExtendModel(tarCode, outline, new XDMScopeInfo(), atCode);
        // When the target query needs summing, the method returns without copying and without
        // raising an error.
        if (tarResultSet.getQueryCommand().isNeedSum()) {
            return;
        }
        List<List<Object>> ins = new ArrayList<>();
        if (existSpecial) {
            List<List<Pair<String, String>>> pairList = new ArrayList<>();
            for (WhenFilterItem filterItem : filterItems) {
                if (filterItem.getSpecials().size() > 0) {
                    List<Pair<String, String>> itemlist = new ArrayList<>(10);
                    for (SpecialFilterItem special : filterItem.getSpecials()) {
                        String srcCol = special.getSrcCol();
                        String tarCol = special.getTarCol();
                        itemlist.add(Pair.onePair(srcCol, tarCol));
                    }
                    pairList.add(itemlist);
                }
            }
            Map<Long, Map<String, Object>> updateRows = new HashMap<>();
            Set<Long> srcIds = new HashSet<>();
            int tarSize = 0;
            // Every source row is compared with every target row, so the cost grows as source
            // count times target count.
            for (EDRow src : srcResultSet.getRows()) {
                for (EDRow tar : tarResultSet) {
                    List<Boolean> exists = new ArrayList<>(10);
                    for (List<Pair<String, String>> pairs : pairList) {
                        boolean exist = true;
                        for (Pair<String, String> pair : pairs) {
                            // Once a pair fails, the remaining pairs of this condition are not
                            // compared.
                            if (exist) {
                                String srcCol = pair.p1;
                                String tarCol = pair.p2;
                                Object srcValue = src.getOriginalValue(srcCol);
                                Object tarValue = tar.getOriginalValue(tarCol);
                                // BigDecimal compareTo ignores scale, so 1.0 and 1.00 match.
                                // Strings match after trimming. Values of any other type match
                                // only when both sides are null.
                                if (srcValue instanceof BigDecimal) {
                                    exist = ((BigDecimal) srcValue).compareTo((BigDecimal) tarValue) == 0;
                                } else if (srcValue instanceof Date) {
                                    exist = ((Date) srcValue).compareTo((Date) tarValue) == 0;
                                } else if (srcValue instanceof String) {
                                    exist = srcValue.toString().trim().equals(tarValue.toString().trim());
                                } else {
                                    exist = srcValue == null && tarValue == null;
                                }
                            }
                        }
                        exists.add(exist);
                    }


                    // Pairs inside one condition must all match, and any one matching condition is
                    // enough, so the conditions combine as OR of ANDs.
                    if (exists.contains(Boolean.TRUE)) {
                        srcIds.add(src.getPkId());
                        // A target row takes its values from the first source row that matches it;
                        // later matches for the same target row are ignored.
                        if (!updateRows.containsKey(tar.getPkId())) {
                            Map<String, Object> valueMap = new HashMap<>(8);
                            IntStream.range(0, tarCols.size()).forEach(index -> {
                                valueMap.put(tarCols.get(index), src.getOriginalValue(srcCols.get(index)));
                            });
                            updateRows.put(tar.getPkId(), valueMap);
                        }
                    }
                }
            }

            // Each target row must be matched by a distinct source row. For example, three target
            // rows matched by only two different source rows abort the copy before anything is
            // saved.
            if (srcIds.size() != tarResultSet.getEdResultSet().getRows().length) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
                        ResManager.loadKDString("筛选条件下源和目标数量不一致无法复制。", "ScriptBuiltinExtHelper_58", "fi-bcm-computing")));
            }

            tarResultSet.setUpdateValues(updateRows);
            tarResultSet.save();
        } else {
            // atCode is reassigned above, so the lambda needs this effectively final copy.
            String finalAtCode = atCode;
            srcResultSet.iteratorRows(row -> {
                tarResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                List<Object> values = new ArrayList<>(tarCols.size());
                for (String col : srcCols) {
                    int ind = row.getMetaData().getColIndex(col);
                    // A source column missing from the row metadata contributes no value to that
                    // row.
                    if (ind >= 0) {
                        values.add(row.getOriginalValue(col));
                    }
                }
                values.add(finalAtCode);
                ins.add(values);
            });

            SaveCommand old = null;
            int ind = 0;
            // The audit trail column is appended so that the code added as the last value of each
            // insert row lines up with it.
            String newTarColStr = tarColStr + "," + SysDimensionEnum.AuditTrail.getNumber();
            for (List<Object> in : ins) {
                SaveCommand saveCommand = getSaveCommand(outline, newTarColStr, in.toArray(), tarResultSet, false, old);
                // The first command collects the update values and value lists of all later rows,
                // so a single save writes every inserted row.
                if (ind == 0) {
                    old = saveCommand;
                } else {
                    SaveCommand saveCommand1 = getSaveCommand(outline, newTarColStr, in.toArray(), tarResultSet, false, old);
                    if (old != null) {
                        old.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                        old.getValue().addAll(saveCommand1.getValue());
                    }
                }
                ind++;
            }

            // With no source rows nothing is saved.
            if (ins.size() > 0) {
                save(outline, old);
            }
        }
    }
}
