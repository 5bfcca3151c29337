/*
 * Looks up one dimension member through MemberReader and copies it into a new BCMMemberTreeNode,
 * together with its direct parent and direct children. The public lookup calls the private
 * converter with both flags set. The converter then recurses exactly one level with both flags
 * off, so the copied parent and children carry no parent or children of their own.
 */
package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.disclosure.model.BCMMemberTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class BCMMemberHelper {

    /**
     * 查询成员信息，包含父与子成员
     *
     * @param modelNum  模型编码
     * @param dimNum    维度编码
     * @param number    成员编码
     */
    public static BCMMemberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        // The NotFoundTreeNode sentinel is treated the same as null, so an unknown member gives
        // the caller null and never a placeholder node.
        if (treeNode != null && treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            return convertTo(treeNode, true, true);
        }
        return null;
    }

    private static BCMMemberTreeNode convertTo(IDNumberTreeNode treeNode, boolean parent, boolean children) {
        if (treeNode != null && treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            BCMMemberTreeNode newBcmMember = new BCMMemberTreeNode();
            newBcmMember.setId(treeNode.getId());
            newBcmMember.setNumber(treeNode.getNumber());
            newBcmMember.setName(treeNode.getName());
            newBcmMember.setLongNumber(treeNode.getLongNumber());
            newBcmMember.setdSeq(treeNode.getdSeq());
            newBcmMember.setLevel(treeNode.getLevel());
            newBcmMember.setLeaf(treeNode.isLeaf());
            newBcmMember.setShare(treeNode.isShare());
            if (parent) {
                // Passing false for both flags stops the recursion here. A root member, whose
                // parent converts to null, simply keeps no parent.
                BCMMemberTreeNode parentMember = convertTo(treeNode.getParent(), false, false);
                if (parentMember != null) {
                    newBcmMember.setParent(parentMember);
                }
            }
            if (children) {
                // When children are requested, a list is always set, even an empty one. Children
                // that convert to null are dropped rather than stored.
                List<BCMMemberTreeNode> childList = new ArrayList<>(treeNode.getChildren().size());
                for (IDNumberTreeNode child : treeNode.getChildren()) {
                    BCMMemberTreeNode childMember = convertTo(child, false, false);
                    if (childMember != null) {
                        childList.add(childMember);
                    }
                }
                newBcmMember.setChildren(childList);
            }
            return newBcmMember;
        }
        return null;
    }

}
