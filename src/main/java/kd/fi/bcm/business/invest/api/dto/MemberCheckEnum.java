/*
 * Each constant holds a BiPredicate that callers get through getPredicate and test with the model
 * id and the field value. For ENTITY_EXISTS, a null model id or value fails before any lookup.
 * Otherwise the value is converted with LongUtil and compared against the NotFoundTreeNode
 * sentinel by identity.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.util.function.BiPredicate;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Checks of a member id passed to the investment API, tested with the model id and the field value.
 */
public enum MemberCheckEnum {

    /** the value is the id of an entity member of the model */
    ENTITY_EXISTS((modelId, value) -> modelId != null && value != null
            && MemberReader.findEntityMemberById(modelId, LongUtil.toLong(value)) != IDNumberTreeNode.NotFoundTreeNode);

    private final BiPredicate<Long, Object> predicate;

    MemberCheckEnum(BiPredicate<Long, Object> predicate) {
        this.predicate = predicate;
    }

    public BiPredicate<Long, Object> getPredicate() {
        return predicate;
    }
}
