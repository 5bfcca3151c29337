/*
 * Validates the dimension members on each default-currency adjustment entry and adds a row error
 * for each member it rejects. For every dimension in the model it resolves the entry's member from
 * the thread cache and skips members that cannot be found. It rejects label-type members, and
 * non-leaf members outside the Entity dimension. For Entity it rejects leaf organizations under
 * DADJ and DEJE, and checks that the entity sits under the entry's merge node. It rejects
 * calculated, text, date and enumeration accounts and accounts with no debit/credit direction, and
 * it rejects MyCompany members that are system variables.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * <p>校验调整分录的维度成员：标签类成员、计算类科目、非明细成员、借贷设置为"无"的科目等</p>
 */
public class AdjustCheckDimMemValidator extends AbstractValidator {

    @Override
    protected void beforeValidate() {

    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

        /** 校验维度成员：
         * 1.标签类成员
         * 2.公式计算类科目
         * 3.维度包含非明细节点
         * 4.包含借贷设置为"无"科目
         * 5.校验DADJ和DEJE业务类型，组织明细成员
         */
        String modelNum = getModelNum();
        List<Dimension> dimensions = getCtx().getSctx().getDimensions();

        // relaProcess decides whether the entity must be checked against the merge node further
        // down.
        String process = (String) DynUtils.getProperty(adjust, "process");
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
        for (DynamicObject rowData : adjustDataList) {
            if (!rowData.getBoolean("isdefaultcurrency")) {//非默认币种分录
                continue;
            }
            // needCheck is applied after the currency filter, so rows it skips get no dimension
            // errors at all.
            if (!needCheck(rowData)) {
                continue;
            }
            // Each continue below only ends the checks for the current dimension. One row can
            // therefore collect errors from several dimensions, but at most one from the ordered
            // checks of a single dimension.
            for (Dimension dim : dimensions) {
                Long memberId = AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped());
                IDNumberTreeNode dimTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId);

                //条件1.标签类成员校验
                if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                    continue;
                } else if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                    addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
                    continue;
                }

                // Entity escapes the non-leaf rule. Instead, leaf organizations are rejected for
                // DADJ and DEJE, so those processes accept only parent organizations.
                if ("Entity".equals(dim.getNumber())) {//组织维度不需要校验非明细成员
                    //条件5.校验DADJ和DEJE业务类型，组织明细成员
                    if (dimTree.isLeaf() && ("DADJ".equals(process) || "DEJE".equals(process))) {
                        addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。",
                                "AdjustCheckDimMemValidator_5", "fi-bcm-business"));
                        continue;
                    }
                } else if (!dimTree.isLeaf()) {
                    //条件3.维度包含非明细节点校验
                    addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s",
                            "AdjustCheckDimMemValidator_6", "fi-bcm-business"), dim.getName(), dimTree.getName()));
                    continue;
                }


                if ("Entity".equals(dim.getNumber())) {
                    //校验下组织与合并的一致性
                    if (relaProcess && !adjust.getBoolean("ischeckolaporg")) {
                        Long mergeId = DynUtils.getBaseId(rowData, "merge");
                        IDNumberTreeNode mergeTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), mergeId);
                        if (mergeTree != null && !IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)
                                && !dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
                            addRowErrorMsg(rowData, String.format(ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。",
                                    "AdjustCheckDimMemValidator_4", "fi-bcm-business"), rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
                        }
                    }
                } else if ("Account".equals(dim.getNumber())) {
                    //条件2.公式计算类科目校验
                    if (Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false))) {
                        addRowErrorMsg(rowData, calAcctTextMessage());
                        continue;
                    }

                    // The datatype property is mapped through DataTypeEnum. Text, date and
                    // enumeration accounts are rejected with the enum's display name in the
                    // message.
                    DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                    if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                        addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。",
                                "AdjustCopyOperation_3", "fi-bcm-business"), dimTree.getNumber(), accountType.getName()));
                        continue;
                    }

                    //条件4.包含借贷设置为"无"科目校验
                    if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                        addRowErrorMsg(rowData, acctDirectTextmessage());
                        continue;
                    }
                } else if ("MyCompany".equals(dim.getNumber())) {
                    //校验变量
                    if (SystemVarsEnum.isDimVars(dimTree.getNumber())) {
                        addRowErrorMsg(rowData, varTestMessage());
                        continue;
                    }
                }
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemValidator";
    }

    public static String acctDirectTextmessage() {
        return ResManager.loadKDString("请检查科目是否存在借贷算法。", "AdjustCheckDimMemValidator_2", "fi-bcm-business");
    }

    public static String calAcctTextMessage() {
        return ResManager.loadKDString("包含计算类科目，请检查。", "AdjustCheckDimMemValidator_1", "fi-bcm-business");
    }

    /**
     * The %s placeholder is filled with the dimension name through String.format at the call site.
     */
    public static String labelTextMessage() {
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员，请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business");
    }

    public static String varTestMessage() {
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员，请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business");
    }
}
