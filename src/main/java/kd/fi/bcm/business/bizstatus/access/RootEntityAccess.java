/*
 * Marks a combination when its entity number is not found in the model, or when it resolves to the
 * member whose number equals the entity dimension's own number.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * No data is entered on the root of the entity dimension (the member "Entity"), nor on an entity
 * the model does not have.
 */
public class RootEntityAccess extends AbstractBizStatusAccess {

    public RootEntityAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String entity = comb.get(DimTypesEnum.ENTITY.getNumber());
        // A combination without an entity is never marked.
        if (entity == null) {
            return false;
        }
        IDNumberTreeNode node = getMember(DimTypesEnum.ENTITY.getNumber(), entity);
        // The not-found check comes first, so getNumber is never read from the marker node.
        return node == IDNumberTreeNode.NotFoundTreeNode || DimTypesEnum.ENTITY.getNumber().equals(node.getNumber());
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode();
    }
}
