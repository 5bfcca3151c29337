/*
 * Builds OrgNode trees for one model, scenario, year and period from the cached entity member
 * tree. The factory loads the merge data source per org and the merge structure flags once, and
 * every node built afterwards reads them. One builder therefore serves a whole tree, but another
 * period needs a new builder. Callers make a root node by org id, then expand its direct or all
 * children.
 */
package kd.fi.bcm.business.allinone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * 按模型、情景、年、期间构建合并执行的组织节点（含合并方式与合并结构信息）
 */
public class OrgBuilder {

    private final long modelId;
    private final Map<Long, String> mergeDsMap;
    private final Map<String, Boolean> structInfo;

    /**
     * The ids are primitive here, so the boxed ids passed to build must not be null.
     */
    private OrgBuilder(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.mergeDsMap = MergeControlHelper.geAllMergeDs(modelId, scenarioId, yearId, periodId);
        this.structInfo = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
    }

    public static OrgBuilder build(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        return new OrgBuilder(modelId, scenarioId, yearId, periodId);
    }

    public OrgNode genOrgNode(Long orgId) {
        return genOrgNode(MemberReader.findEntityMemberById(modelId, orgId));
    }

    /**
     * 展开直接下级
     */
    public void extendDirectChildren(OrgNode node) {
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, node.getId());
        List<OrgNode> children = new ArrayList<>(10);
        for (IDNumberTreeNode child : treeNode.getChildren()) {
            children.add(genOrgNode(child));
        }
        node.setChildren(children);
    }

    /**
     * 展开全部下级
     */
    public void extendAllChildren(OrgNode node) {
        // Depth first: the direct level is set, then each child is expanded in turn, reading the
        // member tree again for every node.
        extendDirectChildren(node);
        for (OrgNode child : node.getChildren()) {
            extendAllChildren(child);
        }
    }

    private OrgNode genOrgNode(IDNumberTreeNode treeNode) {
        OrgNode node = new OrgNode();
        node.setId(treeNode.getId());
        node.setNumber(treeNode.getNumber());
        node.setLevel(treeNode.getLevel());
        node.setLeaf(treeNode.isLeaf());
        node.setEC(treeNode.getCurrency());
        node.setSkipAggOprt(AggOprtEnum.SKIP.name.equals(treeNode.getAggOprt()));
        IDNumberTreeNode parent = treeNode.getParent();
        if (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode) {
            node.setParent(parent.getNumber());
            node.setPC(parent.getCurrency());
            // The key is parent number, '!', child number. Only an explicit FALSE marks the node
            // as skipped, so a missing entry keeps it merged.
            node.setSkipMerge(Boolean.FALSE.equals(structInfo.get(parent.getNumber() + "!" + treeNode.getNumber())));
        }
        if (!treeNode.isLeaf()) {
            // Leaves keep the default merge type. A parent takes the enum whose index equals the
            // data source found under its base tree node id, and keeps the default when none
            // matches.
            String ds = mergeDsMap.get(treeNode.getBaseTreeNode().getId());
            for (MergeDataSourceEnum e : MergeDataSourceEnum.values()) {
                if (e.getIndex().equals(ds)) {
                    node.setMergeType(e);
                }
            }
        }
        return node;
    }
}
