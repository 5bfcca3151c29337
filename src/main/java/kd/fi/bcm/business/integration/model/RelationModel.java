/*
 * Immutable triple of dimension, relation kind and source member numbers. The member list is kept
 * exactly as passed in, and how many members it holds is left to the code that builds it.
 */
package kd.fi.bcm.business.integration.model;

import java.util.List;

import kd.fi.bcm.common.enums.integration.RelationEnum;

/**
 * A conversion relation of one dimension: how (equal, in, between, like) it selects the listed
 * source members.
 */
public class RelationModel {

    private final String dim;
    private final RelationEnum relation;
    private final List<String> srcMembers;

    public RelationModel(String dim, RelationEnum relation, List<String> srcMembers) {
        this.dim = dim;
        this.relation = relation;
        // The list is not copied, so later changes by the caller show through getSrcMembers.
        this.srcMembers = srcMembers;
    }

    public String getDim() {
        return dim;
    }

    public RelationEnum getRelation() {
        return relation;
    }

    public List<String> getSrcMembers() {
        return srcMembers;
    }
}
