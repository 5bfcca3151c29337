/*
 * Picks the check executor for a template's elimination type.
 */
package kd.fi.bcm.business.check.executor;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 按抵消类型创建对账执行器
 */
public class CheckExecutorFactory {

    private CheckExecutorFactory() {
    }

    /**
     * A null type throws KDBizException; every other type gets an InterCheckExecutor that carries
     * that type.
     */
    public static ICheckExecutor getExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
        if (elimType == null) {
            throw new KDBizException("unknown elimination type of check template");
        }
        return new InterCheckExecutor(ctx, elimType);
    }
}
