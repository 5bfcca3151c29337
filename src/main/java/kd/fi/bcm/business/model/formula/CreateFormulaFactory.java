/*
 * Chooses the FormulaModel subclass for a formula from the function name before its first '(',
 * compared case-insensitively with or without a leading '='. The text must be non-empty and
 * contain a '(' that comes before the first ')', otherwise a KDBizException is thrown. The same
 * rules back getFormulaType, while getFormulaByType maps an AcctTypeEnum index to a model with an
 * empty formula.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * @apiNote 公式解析工厂，实现对公式的解析并通过FORMULA的子类返回
 */
public class CreateFormulaFactory {

    /**
     * For example, "=ACCT(1001)" has the header "=ACCT" and yields an AcctFormulaModel, while
     * "sum(x)" and "a)(b" both throw.
     */
    public static FormulaModel getFormula(String formulaStr) {
        if (StringUtils.isEmpty(formulaStr)) {
            throw new KDBizException(
                    ResManager.loadKDString("公式不能为空。", "CreateFormulaFactory_0", "fi-bcm-business", new Object[0]));
        }
        int index1 = formulaStr.indexOf('(');
        int index2 = formulaStr.indexOf(')');
        if ((index1 < 0) || (index2 < 0) || (index1 > index2)) {
            throw new KDBizException(
                    ResManager.loadKDString("公式错误。", "CreateFormulaFactory_1", "fi-bcm-business", new Object[0]));
        }
        String header = formulaStr.substring(0, index1);
        if (header.equalsIgnoreCase("acctCF") || header.equalsIgnoreCase("=acctCF")) {
            return new AcctCFFormulaModel(formulaStr);
        }
        if (header.equalsIgnoreCase("acct") || header.equalsIgnoreCase("=acct")) {
            return new AcctFormulaModel(formulaStr);
        }
        if (header.equalsIgnoreCase("abs") || header.equalsIgnoreCase("=abs")) {
            return new FunctionFormulaModel(formulaStr);
        }
        throw new KDBizException(
                ResManager.loadKDString("公式错误。", "CreateFormulaFactory_1", "fi-bcm-business", new Object[0]));
    }
    
    /**
     * Same checks as getFormula, but abs is not accepted: "abs(x)" throws here, although
     * getFormula returns a FunctionFormulaModel for it.
     */
    public static AcctTypeEnum getFormulaType(String formulaStr) {
        if (StringUtils.isEmpty(formulaStr)) {
            throw new KDBizException(
                    ResManager.loadKDString("公式不能为空。", "CreateFormulaFactory_0", "fi-bcm-business", new Object[0]));
        }
        int index1 = formulaStr.indexOf('(');
        int index2 = formulaStr.indexOf(')');
        if ((index1 < 0) || (index2 < 0) || (index1 > index2)) {
            throw new KDBizException(
                    ResManager.loadKDString("公式错误。", "CreateFormulaFactory_1", "fi-bcm-business", new Object[0]));
        }
        String header = formulaStr.substring(0, index1);
        if (header.equalsIgnoreCase("acctCF") || header.equalsIgnoreCase("=acctCF")) {
            return AcctTypeEnum.ACCTCF;
        }
        if (header.equalsIgnoreCase("acct") || header.equalsIgnoreCase("=acct")) {
            return AcctTypeEnum.ACCT;
        }
        throw new KDBizException(
                ResManager.loadKDString("公式错误。", "CreateFormulaFactory_1", "fi-bcm-business", new Object[0]));
    }

    /**
     * Builds the model as getFormula does, so bad text throws before any parameters are attached.
     */
    public static FormulaModel getFormulaWithParam(String formulaStr, Map<String, Object> inParams) {
        FormulaModel result = getFormula(formulaStr);
        if (result != null) {
            result.setParams(inParams);
        }
        return result;
    }

    /**
     * type is compared with the enum index strings, so it must be non-null; the returned model
     * holds an empty formula text.
     */
    public static FormulaModel getFormulaByType(String type) {
        if (type.equals(AcctTypeEnum.ACCTCF.index)) {
            return new AcctCFFormulaModel("");
        }

        if (type.equals(AcctTypeEnum.ACCT.index)) {
            return new AcctFormulaModel("");
        }

        throw new KDBizException(
                ResManager.loadKDString("类型错误。", "CreateFormulaFactory_2", "fi-bcm-business", new Object[0]));

    }

}
