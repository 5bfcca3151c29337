/*
 * Resolves intercompany-dimension input by exact number only, replacing the base search, and for
 * each member found looks up the org of the same number so the result node carries that org's
 * currency.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.util.Collections;
import java.util.Set;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Intercompany members: searched by number; an intercompany partner is also an org, so a found
 * member carries the currency of the org of the same number.
 */
public class ICInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public ICInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, PresetConstant.INTERNALCOMPANY_DIM);
    }

    @Override
    protected Set<Long> searchDimMemberByNum(String number) {
        // Surrounding spaces are trimmed; a miss gives an empty set and a hit exactly one id, and
        // a null number throws NullPointerException.
        IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), dimNum, number.trim());
        return node == IDNumberTreeNode.NotFoundTreeNode ? Collections.emptySet() : Collections.singleton(node.getId());
    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        IDNumberTreeNode org = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), PresetConstant.ENTITY_DIM, memNode.getNumber());
        // A partner with no org of the same number gets no currency property at all.
        if (org != IDNumberTreeNode.NotFoundTreeNode) {
            node.addProperty(PresetConstant.CURRENCY_DIM, org.getCurrency());
        }
    }
}
