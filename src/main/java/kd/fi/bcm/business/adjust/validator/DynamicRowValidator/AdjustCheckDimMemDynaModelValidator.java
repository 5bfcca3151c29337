/*
 * Checks that each dimension member on an adjustment's rows may be used, adding a row-level error
 * for each failing dimension. Only local-currency rows accepted by needCheck are checked. For each
 * dimension, members that do not resolve are skipped, label members are rejected, entities are
 * checked against the DADJ/DEJE leaf rule, and other dimensions must be leaves. Entities, accounts
 * and MyCompany then get their own checks. A failed check moves on to the next dimension, so one
 * row can collect several errors. The static message helpers give the texts these checks use.
 */
package kd.fi.bcm.business.adjust.validator.DynamicRowValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * @Description 校验调整分录行的维度成员是否有效
 */
public class AdjustCheckDimMemDynaModelValidator extends AbstractDynamicRowValidator {

    /**
     * Turns the account validity check on or off; it is on by default and set through the fluent
     * setter.
     */
    private boolean checkAccountDimVal = true;

    @Override
    protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        String modelNum = _ctx().getModelNum();
        List<Dimension> dimensions = _ctx().getSctx().getDimensions();
        String process = adjust.getString("process");
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
        // Dimensions, process and its association flag are read once per adjustment and shared by
        // all rows.
        adjustDataList.forEach(rowData -> {
            //币别不是本币跳过
            if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
                for (Dimension dim : dimensions) {
                    long memberId = rowData.getBaseDataId(dim.getFieldmapped());
                    // A member is looked up by the id in the row field that the dimension maps to.
                    IDNumberTreeNode dimTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId);
                    // An unresolved member, for example from an empty field, gets no further
                    // checks.
                    if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                        continue;
                    }
                    // The label message takes the dimension name as its only placeholder.
                    if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                        addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
                        continue;
                    }
                    if ("Entity".equals(dim.getNumber())) {
                        // DADJ和DEJE业务类型下组织不能为明细成员
                        if (dimTree.isLeaf() && ("DADJ".equals(process) || "DEJE".equals(process))) {
                            addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustCheckDimMemValidator_5",
                                    "fi-bcm-business"));
                            continue;
                        }
                    } else {
                        //非组织维度必须为明细成员
                        if (!dimTree.isLeaf()) {
                            addRowErrorMsg(rowData, String.format(ResManager.loadKDString(
                                    "%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemValidator_6", "fi-bcm-business"
                            ), dim.getName(), dimTree.getName()));
                            continue;
                        }
                    }

                    if ("Entity".equals(dim.getNumber())) {
                        // 关联过程下校验组织是否属于合并节点
                        if (!relaProcess || adjust.getBoolean("ischeckolaporg")) {
                            continue;
                        }
                        Long mergeId = rowData.getBaseDataId("merge");
                        IDNumberTreeNode mergeTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), mergeId);
                        //若合并字段为空，不进行校验
                        if (mergeTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
                            continue;
                        }
                        //被合并节点的长编码必须包含合并节点
                        if (!dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
                            addRowErrorMsg(rowData, String.format(ResManager.loadKDString(
                                    "组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。",
                                    "AdjustCheckDimMemValidator_4", "fi-bcm-business"
                            ), rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
                        }
                    } else if ("Account".equals(dim.getNumber())) {
                        //科目为计算类:msg:分录中包含计算类科目。
                        if (Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false))) {
                            addRowErrorMsg(rowData, calAcctTextMessage());
                            continue;
                        }
                        //科目的数据类型是文本、日期、枚举；msg:%1$s是%2$s成员，不可进行操作。
                        DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                        // Text, date and enum accounts are rejected, and the message names the
                        // account number and its data type.
                        if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                            addRowErrorMsg(rowData, String.format(ResManager.loadKDString(
                                    "%1$s是%2$s成员，不可进行操作。", "AdjustCopyOperation_3", "fi-bcm-business"
                            ), dimTree.getNumber(), accountType.getName()));
                            continue;
                        }
                        //科目没有借贷方向：提示:请检查科目是否存在借贷算法。
                        if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                            addRowErrorMsg(rowData, acctDirectTextmessage());
                            continue;
                        }
                        // 科目生效性检查
                        if (isCheckAccountDimVal()) {
                            // Runs only after the account passed the calculated, data-type and
                            // direction checks.
                            checkAccountDimVal(dimTree.getId(), rowData);
                        }
                    } else if ("MyCompany".equals(dim.getNumber())) {
                        // A MyCompany member whose number is a dimension system variable is
                        // rejected.
                        if (SystemVarsEnum.isDimVars(dimTree.getNumber())) {
                            addRowErrorMsg(rowData, varTestMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns this so the setting can be chained where the validator is built.
     */
    public AdjustCheckDimMemDynaModelValidator setCheckAccountDimVal(boolean checkAccountDimVal) {
        this.checkAccountDimVal = checkAccountDimVal;
        return this;
    }

    public boolean isCheckAccountDimVal() {
        return checkAccountDimVal;
    }

    /**
     * Gets the account's validity settings, which map each restricted dimension number to allowed
     * member ids. It turns them into member numbers, then compares the row's member in each
     * restricted dimension. It returns false and adds one error naming the failing dimensions, or
     * returns true when there are no settings or all members match.
     */
    private boolean checkAccountDimVal(Long accId, IDynamicObjectModel rowData) {
        Map<String, Set<String>> accResult = new HashMap<>(16);
        Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, _ctx().getModelId());
        if (acc != null && !acc.isEmpty()) {
            acc.forEach((dimNum, ids) -> {
                accResult.put(dimNum, ids.stream()
                        .map(id -> BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, id).getNumber())
                        .collect(Collectors.toSet()));
            });
        }
        if (!accResult.isEmpty()) {
            Set<String> noCheckDimSet = new HashSet<>(16);
            // Maps each dimension number to the member id on this row, so each restricted
            // dimension can be looked up by number.
            Map<String, Long> dimMemMap = _ctx().getSctx().getDimensions().stream().collect(Collectors.toMap(Dimension::getNumber, dim -> {
                return rowData.getBaseDataId(dim.getFieldmapped());
            }));
            for (Map.Entry<String,Set<String>> enrty : accResult.entrySet()) {
                String dimNum = enrty.getKey();
                Long memId = dimMemMap.get(dimNum);
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, memId);
                // Example: settings allow {"C1","C2"} for a dimension whose row member is "C3", so
                // that dimension's name is added; a member that does not resolve is not checked.
                if (memNode != IDNumberTreeNode.NotFoundTreeNode && !enrty.getValue().contains(memNode.getNumber())) {
                    noCheckDimSet.add(_ctx().getSctx().getDimensionByNumber(dimNum).getName());
                }
            }
            if (!noCheckDimSet.isEmpty()){
                addRowErrorMsg(rowData,String.format(ResManager.loadKDString(
                        "%s下的维度成员不符合科目有效性设置，请检查。","AdjustCheckDimMemValidator_0","fi-bcm-business"),noCheckDimSet));
                noCheckDimSet.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * @Description 科目借贷方向提示
     */
    public static String acctDirectTextmessage() {
        return ResManager.loadKDString("请检查科目是否存在借贷算法。","AdjustCheckDimMemValidator_2","fi-bcm-business");
    }


    /**
     * @Description 分录中的科目不可有计算类提示
     */
    public static String calAcctTextMessage() {
        return ResManager.loadKDString("包含计算类科目，请检查。","AdjustCheckDimMemValidator_1","fi-bcm-business");
    }


    /**
     * @Description 维度里有标签提示
     */
    public static String labelTextMessage() {
        // The caller fills %s with the dimension name.
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员，请检查。","AdjustCheckDimMemValidator_3","fi-bcm-business");
    }

    /**
     * @Description 系统变量提示
     */
    public static String varTestMessage() {
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员，请检查。","AdjustCheckDimMemValidator_3","fi-bcm-business");
    }
}
