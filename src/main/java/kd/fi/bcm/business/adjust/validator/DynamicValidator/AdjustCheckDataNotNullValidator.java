/*
 * Checks each row of an adjustment for completeness. First every dimension of the scheme must have
 * a real member and the row must have a storing organization; only if that passes must the amounts
 * form a complete set. Failures are recorded per row through addRowErrorMsg. validateSingle needs
 * no state prepared beforehand, which is why beforeValidate is empty.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustCheckDataNotNullValidator extends AbstractValidator {

    @Override
    protected void beforeValidate() {

    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

        adjustDataList.forEach(rowData -> {

            // Row errors go to the shared buffer and are reported once per adjustment by
            // validate().
            if (!needCheck(rowData)) return;

            // 维度校验未通过时不再校验金额
            boolean dimentionPass = this.checkDimensionMemNotNull(rowData);
            if (dimentionPass) {
                this.checkBigDecimalValNotNull(adjust, rowData);
            }
        });
    }


    /**
     * 有效校验之一:数据金额是否合法
     *
     *  1. 非多币种/关闭多币种
     *  正常为借、贷，金额填两个，得出本位币数字
     *  2. 多币种下 得出汇率 ，外币借、外币贷、原币金额
     *  3. 多币种下， 得出本位币类型，外币借、外币贷、原币金额
     * @param adjust
     * @param rowData
     * @return
     */
    private boolean checkBigDecimalValNotNull(DynamicObject adjust, DynamicObject rowData) {
        //汇率差行数据无需做此校验
        if (StringUtils.equals(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()+"",rowData.getString("entryrowtype"))){
            // Rate-difference rows pass with no amount check. The row type is compared as text
            // against the enum value turned into a string.
            return true;
        }
        //是否多币种核算
        boolean isMutiCurrency = adjust.getBoolean("multiplecurrency");
        //借贷是否为空
        boolean isDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("debit"));
        boolean isCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("credit"));
        //本位币金额
        boolean isSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("summoney"));
        // 本位币进行赋值
        boolean isNotEmpty = isDValueEmpty ^ isCValueEmpty && !isSumValueEmpty;
        // ^ binds tighter than &&, so isNotEmpty means exactly one of debit and credit is set and
        // a local amount is set. E.g. debit 100, credit 0, summoney 100 gives true; debit 100,
        // credit 50 gives false; all three zero makes isAllEmpty true instead.
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;

        // true 表示通过校验
        boolean isUse = Boolean.TRUE;

        // 1. 基础校验 金额完整性,需要排除 0 的干扰
        if (isMutiCurrency) {
            // 汇率 为空性
            boolean isRateValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("rate"));
            boolean isCvtBefDValueEmpty =  AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforedebit"));
            boolean isCvtBefCValueEmpty =  AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforecredit"));
            boolean isCvtBefSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforesummoney"));
            boolean cvtBeforeNotEmpty = isCvtBefCValueEmpty ^ isCvtBefDValueEmpty && !isCvtBefSumValueEmpty;
            boolean cvtBeforeAllEmpty = isCvtBefCValueEmpty && isCvtBefDValueEmpty && isCvtBefSumValueEmpty;

            // 原币为空而本位币有值, 或原币与本位币有值而汇率为空, 均不通过
            isUse =  !(cvtBeforeAllEmpty && isNotEmpty) &&
                    !(cvtBeforeNotEmpty && isNotEmpty && isRateValueEmpty) ;
        } else {
            // 借贷同不为空 或者 都为空 才允许通过
            isUse =  isNotEmpty || isAllEmpty;
        }

        // Traces: single currency with debit 100 and credit 50 is neither isNotEmpty nor
        // isAllEmpty, so it fails. Multiple currency with all original amounts zero and debit 100,
        // summoney 100 fails the first clause. Original and local amounts set but rate 0 fails the
        // second clause. Every other mix passes.
        if (!isUse) {
            this.addRowErrorMsg(rowData, ResManager.loadKDString("金额数据不完整，请检查。",
                    "AdjustCheckDataNotNullValidator_0",
                    "fi-bcm-business",
                    new Object[0]
            ));
        }
        return isUse;
    }


    /**
     * 有效校验之一:维度是否填写完整.
     *
     * @param rowData 日记账分录实体
     * @return
     */
    private boolean checkDimensionMemNotNull(DynamicObject rowData) {
        //是否是默认币种
        //非默认币种(即原币),无需进行后续判断
        if (!rowData.getBoolean("isdefaultcurrency")) {
            // The dimension and organization checks apply only to default-currency rows. Returning
            // true lets the amount check still run for the other rows.
            return true;
        }
        // Collects dimension names so all empty ones are reported in a single message.
        Set<String> emptyDimensionSet = new HashSet<>(16);
        // Each dimension's member id is read from the row field named by its fieldmapped value and
        // looked up in the model's member tree by dimension number.
        for (Dimension dim : this.getCtx().getSctx().getDimensions()) {
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(this.getCtx().getModelNum(), dim.getNumber(), DynUtils.getBaseId(rowData, dim.getFieldmapped()));
            // A member without a parent counts as empty, the same as an id that was not found.
            if (IDNumberTreeNode.NotFoundTreeNode == memNode || memNode.getParent() == null) {
                // 当前维度为空, 加入异常列表统一提示
                emptyDimensionSet.add(dim.getName());
            }
        }
        // Returning false makes validateSingle skip the amount check for this row, so a row gets
        // at most one message from this class.
        if (!emptyDimensionSet.isEmpty()) {
            addRowErrorMsg(rowData, String.format(ResManager.loadKDString("请检查以下维度“%s”成员是否为空。", "AdjustCheckDataNotNullValidator_1","fi-bcm-business", new Object[0]), emptyDimensionSet));
            return false;
        }

        // 校验入库组织
        if (StringUtils.isEmpty(rowData.getString("olaporg"))) {
            // Reached only when every dimension has a member, so this message never comes together
            // with the dimension message.
            addRowErrorMsg(rowData, ResManager.loadKDString("入库组织不能为空。", "AdjustCheckDataNotNullValidator_1","fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }
}
