/*
 * A dimension member node that adds a storage type and an optional redirected member to
 * SimpleDimMemberNode. Handlers fill it from a cached tree node, setting leaf, storage type and
 * display flags. getRedirectMemberNode can later supply the member returned by the parent-redirect
 * helper, copying the display flags across.
 */
package kd.fi.bcm.business.adjust.inputReader;

import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.sdk.epm.cm.adjust.model.node.SimpleDimMemberNode;

/**
 * 维度成员节点
 *
 */
public class DimMemberNode extends SimpleDimMemberNode {


    /**
     * Shared sentinel for a member id that was not found; callers compare against it by identity
     * and filter it out.
     */
    public static final DimMemberNode notFoundNode = new DimMemberNode();

    public DimMemberNode() {
    }


    public DimMemberNode(Long memId, String name, String number) {
        super(memId, name, number);
    }

    /**
     * 存储类型
     */
    private StorageTypeEnum storageTypeEnum;

    private DimMemberNode redirectMemberNode;


    /**
     * 获取存储类型枚举
     *
     * @return
     */
    public StorageTypeEnum getStorageType() {
        return storageTypeEnum;
    }

    public void setStorageType(StorageTypeEnum storageTypeEnum) {
        this.storageTypeEnum = storageTypeEnum;
        // Keeps the superclass index in step with the enum; a null argument throws here on the
        // field access.
        setStorageTypeIndex(storageTypeEnum.index);
    }

    /**
     * 将元组转换为具体配置
     *
     * @param showPair
     */
    public void setShowStyleType(Pair<Boolean, Boolean> showPair) {
        if (showPair != null) {
            // The pair is built as (show number, show name), so the show-name flag is passed first
            // and the show-number flag second; a null pair, for a dimension with no style row,
            // leaves the flags untouched.
            this.setShowStyleType(showPair.p2, showPair.p1);
        }
    }


    /**
     * 返回重定向成员
     *
     * @return
     */
    public DimMemberNode getRedirectMemberNode(long modelId, String dimNum) {
        // Asks the redirect helper for the member that applies to this member id, under the given
        // model and the dimension's member entity.
        IDNumberTreeNode memNode = AdjustDimRedirectHelper.getParentRedirectChildMember(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), this.getMemId());
        // A new redirect node is built only when the helper returns a different id; when the ids
        // match, any redirect set earlier is kept.
        if (this.getId() != null && !this.getId().equals(memNode.getId())) {
            this.redirectMemberNode = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
            this.redirectMemberNode.setLeaf(memNode.isLeaf());
            this.redirectMemberNode.setStorageType(memNode.getStorageType());
            this.redirectMemberNode.isShowName = isShowName;
            this.redirectMemberNode.isShowNumber = isShowNumber;
        }
        // Falls back to this node when no redirect was built or set.
        return this.redirectMemberNode == null ? this : this.redirectMemberNode;
    }


    public void setRedirectMemberNode(DimMemberNode redirectMemberNode) {
        this.redirectMemberNode = redirectMemberNode;
    }
}
