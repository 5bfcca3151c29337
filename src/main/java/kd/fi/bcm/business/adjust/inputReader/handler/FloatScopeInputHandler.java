/*
 * Turns a floating-scope input into a MutiDimensionNode of dimensions taken from the context's
 * SchemeContext. List selected rows supply dimension IDs through their primary keys. A single Long
 * is one dimension ID. Any other object is read through its string form as comma-separated
 * dimension numbers. Null, an empty collection, an invalid ID or an empty string each return
 * MutiDimensionNode.getEmptyNode().
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.fi.bcm.business.adjust.inputReader.MutiDimensionNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 浮动参考范围维度解析
 */
public class FloatScopeInputHandler implements IInputHandler<MutiDimensionNode> {

    protected AdjustOperationContext _ctx;

    public FloatScopeInputHandler(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public MutiDimensionNode resolveInputValue(Object input) {
        if (input == null) {
            return MutiDimensionNode.getEmptyNode();
        }
        SchemeContext schemeContext = _ctx.getSctx();
        if (input instanceof ListSelectedRowCollection) {
            if (((ListSelectedRowCollection) input).isEmpty()) {
                return MutiDimensionNode.getEmptyNode();
            }
            MutiDimensionNode mutiDimensionNode = new MutiDimensionNode();
            for (ListSelectedRow listSelectedRow : (ListSelectedRowCollection) input) {
                // Each row's primary key is converted to a long and used as a dimension ID.
                mutiDimensionNode.addDimension(schemeContext.getDimensionById(LongUtil.toLong(listSelectedRow.getPrimaryKeyValue())));
            }
            return mutiDimensionNode;
        }
        if (input instanceof Long) {
            // IDs that LongUtil does not accept as valid yield the empty node instead of a lookup.
            if (!LongUtil.isvalidLong(input)) {
                return MutiDimensionNode.getEmptyNode();
            }
            MutiDimensionNode mutiDimensionNode = new MutiDimensionNode();
            mutiDimensionNode.addDimension(schemeContext.getDimensionById((Long) input));
            return mutiDimensionNode;
        }
        String inputStr = input.toString();
        if (StringUtils.isEmpty(inputStr)) {
            return MutiDimensionNode.getEmptyNode();
        }
        MutiDimensionNode mutiDimensionNode = new MutiDimensionNode();
        // Parts are not trimmed, so "A, B" looks up "A" and " B".
        for (String dimNumStr : inputStr.split(",")) {
            mutiDimensionNode.addDimension(schemeContext.getDimensionByNumber(dimNumStr));
        }
        return mutiDimensionNode;
    }
}
