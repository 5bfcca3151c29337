/*
 * Static lookup of the member that holds a parent's data.
 */
package kd.fi.bcm.business.adjust.util;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Where entries entered on a parent member are kept: a parent with a single child keeps its data
 * on that child (followed down while there is only one child); other members keep their own.
 */
public class AdjustDimRedirectHelper {

    private AdjustDimRedirectHelper() {
    }

    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String memberEntity, Long memberId) {
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, memberEntity, memberId);
        // The walk stops at a leaf, at a member with no or several children, or when the member is
        // not found, which is returned as NotFoundTreeNode. Example: A whose only child is B, and
        // B has C and D, gives B.
        while (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf() && node.getChildren() != null
                && node.getChildren().size() == 1) {
            node = node.getChildren().get(0);
        }
        return node;
    }
}
