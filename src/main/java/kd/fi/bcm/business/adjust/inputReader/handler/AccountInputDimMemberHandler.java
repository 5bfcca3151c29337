/*
 * Resolves account-dimension input through the base handler's search and, for each member found,
 * copies three properties from the member node onto the result node.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Account members; a found account carries what entries need of it: its debit/credit direction,
 * its data type and how it is converted.
 */
public class AccountInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public AccountInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, PresetConstant.ACCOUNT_DIM);
    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        // The keys match the member node's property names, so readers of the result node use the
        // same names as on the member.
        node.addProperty("drcrdirect", memNode.getProperty("drcrdirect"));
        node.addProperty("datatype", memNode.getProperty("datatype"));
        node.addProperty("exchange", memNode.getProperty("exchange"));
    }
}
