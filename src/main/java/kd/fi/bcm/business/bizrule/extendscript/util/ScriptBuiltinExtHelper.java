/*
 * Holds one check shared by the extension data rule functions.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 拓展数据规则函数的公共判断
 */
public class ScriptBuiltinExtHelper {

    private ScriptBuiltinExtHelper() {
    }

    /**
     * 是否内部交易查询规则（只用于内部交易的执行方式）
     */
    public static boolean isIntrOnlyExectype(IOutline outline) {
        // The executeType argument is compared by identity with the enum constant, so a missing
        // builtin, a missing argument or any other value gives false.
        return outline != null && outline.getBuiltin() != null
                && BizRuleExecuteTypeEnum.INTR_ONLY == outline.getBuiltin().getArgs().get("executeType");
    }
}
