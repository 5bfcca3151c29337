/*
 * Builds a DimensionScope from a Pair of dimension number and comma-separated member text. An
 * input that is already a DimensionScope is returned unchanged, and null is returned when the
 * dimension or value is missing.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.util.Arrays;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 维度范围处理器
 */
public class DimensionScopeHandler implements IInputHandler<DimensionScope> {

    private final AdjustOperationContext _ctx;

    public DimensionScopeHandler(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public DimensionScope resolveInputValue(Object input) {
        // Input that is not a Pair gives null.
        if (input instanceof Pair) {
            String dimNum = (String) ((Pair) input).p1;
            Object inputValue = ((Pair) input).p2;
            //如果已是维度范围对象,则直接返回
            if (inputValue instanceof DimensionScope) return (DimensionScope) inputValue;
            Dimension dimension = _ctx.getSctx().getDimensionByNumber(dimNum);
            // Null when the scheme context has no such dimension or the value is null.
            if (dimension == null || inputValue == null) return null;
            DimensionScope dimensionScope = new DimensionScope(Long.toString(_ctx.getModelId()), dimension);
            // Each comma-separated entry is cut at its first @ and the part before it is added
            // with the VALUE_90 range, so "A@x,B" adds members A and B.
            Arrays.stream(inputValue.toString().split(",")).forEach(memNum -> dimensionScope.addDimeMemRange(memNum.split("@")[0], RangeEnum.VALUE_90.getValue()));
            return dimensionScope;
        }
        return null;
    }
}
