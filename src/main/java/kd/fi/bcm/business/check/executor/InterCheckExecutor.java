/*
 * Supplies AbstractCheckExecutor with the elimination type given at construction; the one-argument
 * constructor fixes it to EIT, and getElimType returns the stored value unchanged.
 */
package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 按抵消类型取模板的对账执行器；默认为内部交易抵消（EIT）。
 */
public class InterCheckExecutor extends AbstractCheckExecutor {

    private final ElimTypeEnum elimType;

    public InterCheckExecutor(ICheckContext ctx) {
        this(ctx, ElimTypeEnum.EIT);
    }

    public InterCheckExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
        super(ctx);
        this.elimType = elimType;
    }

    @Override
    protected ElimTypeEnum getElimType() {
        return elimType;
    }
}
