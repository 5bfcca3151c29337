/*
 * A business rule catalog tree node that adds nothing to the base node beyond fixing its data type
 * to Object.
 */
package kd.fi.bcm.business.tree.bizrule;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 业务规则目录树节点，数据为目录编码
 */
public class BizRuleCatalogTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    public BizRuleCatalogTreeNode(String id, String name) {
        super(id, name);
    }
}
