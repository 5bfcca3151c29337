/*
 * Builds an in-memory member tree from a flat list of records and keeps it indexed by id and by
 * name. The constructor groups records by parent id, grows one candidate tree per root record,
 * keeps the largest, and then indexes that tree's nodes. The lookup methods read those indexes.
 * syncShareStructure walks a source subtree alongside every shared copy with the same number and
 * clones members for any source node the copy lacks. It grafts the clones into the indexes so that
 * later nodes in the same walk can hang under them, and returns the clones unsaved.
 */
package kd.fi.bcm.business.dimension.struct;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * A simple raw data tree structure
 *
 */
public class BareTree {

    /**
     * Written to only when the parent of a missing shared copy cannot be found.
     */
    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(BareTree.class);

    /**
     * Holds every input record by id, including records in candidate trees that lose to the chosen
     * root. New shared clones are added here too.
     */
    private Map<String, DynamicObject>             idIndex;
    /**
     * Maps a parent id to its child ids in input order, which is the order in which buildChild
     * attaches children.
     */
    private Map<String, List<String>>              pChildMap;
    /**
     * Holds only nodes reachable from the chosen root, plus clones added during a sync.
     */
    private Map<String, ITreeNode<DynamicObject>> idNodeIndex;
    /**
     * Keyed by node name, which is the record's number. One name can map to several nodes, such as
     * a member and its shared copies.
     */
    private Map<String, List<ITreeNode<DynamicObject>>> aliasNodeIndex  = new HashMap<>(16);
    /**
     * Makes each id enter the built trees at most once, so repeated child links and parent cycles
     * cannot loop or duplicate a node.
     */
    private Set<String>                            _usedIds  = new HashSet<>(16);
    private BareTreeNode                           root;

    public BareTree(List<DynamicObject> members) {
        Objects.requireNonNull(members, "parameter members is null");

        this.idIndex = new HashMap<>(members.size());
        this.pChildMap = new HashMap<>(16);

        List<String> possibleTreeRoots = new ArrayList<>(2);
        members.stream().forEach(x -> {
            String id = extractIdF.apply(x);
            this.idIndex.put(id, x);

            String parentId = extractParentIdF.apply(x);
            // An absent parent, an empty parent id, or the id "0" marks a candidate root.
            if (StringUtils.isEmpty(parentId) || "0".equals(parentId)) {
                possibleTreeRoots.add(id);
            } else {
                pChildMap.computeIfAbsent(parentId, k -> new ArrayList<>(16)).add(id);
            }
        });

        // Input with no root record fails fast, since every member would then point at some
        // parent.
        if (possibleTreeRoots.isEmpty()) {
            throw new IllegalStateException("can not find the root member from given members.");
        }

        List<BareTreeNode> possibleTrees = possibleTreeRoots.stream().map(rootId -> {
            DynamicObject rootValue = this.idIndex.get(rootId);
            BareTreeNode rootNode = new BareTreeNode(rootId, extractNameF.apply(rootValue), rootValue);

            // Marks the root as used before building its children, so a record listing the root as
            // its child cannot attach it again.
            _usedIds.add(rootId);
            buildChild(rootNode);

            return rootNode;
        }).collect(Collectors.toList());

        // With one root candidate, no node counting is needed.
        if (possibleTreeRoots.size() == 1) {
            root = possibleTrees.get(0);
        } else {
            List<Integer> subTreeCoverNodeCnts = possibleTrees.stream().map(x -> {
                AtomicInteger nodeCnt = new AtomicInteger(0);
                this.preTravel(x, n -> nodeCnt.incrementAndGet());
                return nodeCnt.get();
            }).collect(Collectors.toList());

            int maxNodeCnt = Collections.max(subTreeCoverNodeCnts);
            // Ties go to the last candidate, because each match overwrites root. For roots of 5
            // and 5 nodes the second one wins, while 5 against 3 keeps the first.
            for (int i = 0; i < possibleTrees.size(); i++) {
                if (subTreeCoverNodeCnts.get(i) == maxNodeCnt) {
                    this.root = possibleTrees.get(i);
                }
            }
        }

        // Indexes only the chosen tree in pre-order. Nodes of the losing candidates stay reachable
        // through idIndex alone.
        idNodeIndex = new HashMap<>(idIndex.size());
        preTravelByConsumer(x -> {
            idNodeIndex.put(x.getId(), x);

            String alias = x.getName();
            if (Objects.isNull(aliasNodeIndex.get(alias))) {
                aliasNodeIndex.put(alias, new ArrayList<>(2));
            }
            aliasNodeIndex.get(alias).add(x);
        });
    }

    private void preTravelByConsumer(Consumer<ITreeNode<DynamicObject>> consumer) {
        this.preTravel(consumer);
    }

    /**
     * 前序遍历
     *
     * @param consumer 遍历回调
     */
    public void preTravel(Consumer<ITreeNode<DynamicObject>> consumer) {
        preTravel(root, consumer);
    }

    /**
     * Visits a node before its children. It alternates with preTravel2, and both give the same
     * pre-order result.
     */
    public void preTravel(ITreeNode<DynamicObject> node, Consumer<ITreeNode<DynamicObject>> consumer) {
        consumer.accept(node);
        for (ITreeNode<DynamicObject> child : node.getChildren()) {
            preTravel2(child, consumer);
        }
    }

    public void preTravel2(ITreeNode<DynamicObject> node, Consumer<ITreeNode<DynamicObject>> consumer) {
        consumer.accept(node);
        for (ITreeNode<DynamicObject> child : node.getChildren()) {
            preTravel(child, consumer);
        }
    }

    /**
     * 根据ID取得To-Many树结构中的对应节点
     *
     * @param id 节点ID
     * @return 若对应节点则为对应节点, 否则空
     * */
    public Optional<ITreeNode<DynamicObject>> getNodeById(String id) {
        return Optional.ofNullable(idNodeIndex.get(id));
    }

    /**
     * 获取结构树中的所有名称匹配的节点
     *
     * @param alias 树节点名称, 一般对应的是编码
     * @return 此名称匹配到的所有节点
     * */
    public List<ITreeNode<DynamicObject>> getNodeByAlias(String alias) {
        // Returns the live stored list when the name is known, so nodes added later show up in it.
        return aliasNodeIndex.getOrDefault(alias, Collections.EMPTY_LIST);
    }

    private void buildChild(BareTreeNode parentNode) {
        List<String> childIds = pChildMap.getOrDefault(parentNode.getId(), Collections.EMPTY_LIST);

        for (String cid : childIds) {
            // A child id already placed elsewhere is skipped, together with its whole subtree
            // under this parent.
            if (_usedIds.add(cid)) {
                DynamicObject nodeValue = idIndex.get(cid);
                BareTreeNode node = new BareTreeNode(cid, extractNameF.apply(nodeValue), nodeValue);
                parentNode.addChild(node);
                buildChild(node);
            }
        }
    }

    /**
     * The node must already have a parent set. Only the four lookup maps are updated here, and
     * _usedIds is left unchanged.
     */
    private void buildIndexForNewNode(ITreeNode<DynamicObject> newNode) {
        Objects.requireNonNull(newNode);
        String nodeId = newNode.getId();
        String parentNodeId = newNode.getParent().getId();
        idIndex.put(nodeId, newNode.getData());

        if (!pChildMap.containsKey(parentNodeId)) {
            pChildMap.put(parentNodeId, new ArrayList<>(8 ));
        }
        pChildMap.get(parentNodeId).add(nodeId);

        String nodeName = newNode.getName();
        if (!aliasNodeIndex.containsKey(nodeName)) {
            aliasNodeIndex.put(nodeName, new ArrayList<>(8));
        }
        aliasNodeIndex.get(nodeName).add(newNode);

        idNodeIndex.put(nodeId, newNode);
    }

    /**
     * 查询指定树节点名称的所有节点
     * 获取结构树中的所有名称匹配, 且{@code storagetype}为{@link kd.fi.bcm.common.enums.StorageTypeEnum#SHARE}的节点
     *
     * @param specificAlias 树节点名称, 一般对应的是编码
     * @return 存储结构中的共享结构节点
     * */
    public List<ITreeNode<DynamicObject>> listSharedNodesByAlias(String specificAlias) {
        return getNodeByAlias(specificAlias).stream()
                .filter(x -> StructHelper.isShareType(x.getData()))
                .collect(Collectors.toList());
    }

    /**
     * 同步结构树中的共享数据结构树
     *
     * @param entityName 树实体数据名称
     * @param sourceTreeNode 源树节点, 树结构同步的参考高级树
     * @return 指定结构中需要添加的结构树对象
     * */
    public List<DynamicObject> syncShareStructure(String entityName, ITreeNode<DynamicObject> sourceTreeNode) {
        // Uses the source record's number, which is the same value extractNameF stores as the node
        // name, so the alias lookup finds its copies.
        String sourceAlias = sourceTreeNode.getData().getString("number");
        List<ITreeNode<DynamicObject>> mirrorSharedNodes = listSharedNodesByAlias(sourceAlias);
        if (CollectionUtils.isEmpty(mirrorSharedNodes)) {
            return Collections.EMPTY_LIST;
        }

        // One cache for all copies in this call. A clone created earlier can then serve as a
        // parent without being looked up in the database, where it does not exist yet.
        Map<String, DynamicObject> cacheNewNode = new HashMap<>(16);
        List<DynamicObject> combineSyncResult = new ArrayList<>(16);
        mirrorSharedNodes.stream().forEach(sharedMirrorNode ->
                combineSyncResult.addAll(syncShareStructure(entityName, sourceTreeNode, sharedMirrorNode, cacheNewNode)));
        return combineSyncResult;
    }

    /**
     * 对旧的高级树的树结构数据进行同步
     *
     * @param entityName 尝试同步的树实体名称
     * @param sourceNode 源树节点, 树结构同步的参考高级树
     * @param sharedNode 需要同步的共享树节点
     * @param cacheNewNode 生成的新成员
     * @return 本次同步的树结构成员节点
     * */
    private List<DynamicObject> syncShareStructure(String entityName, ITreeNode<DynamicObject> sourceNode,
            ITreeNode<DynamicObject> sharedNode, Map<String, DynamicObject> cacheNewNode) {

        Preconditions.checkState(Objects.nonNull(sourceNode) && !StructHelper.isShareType(sourceNode.getData()),
                "the source node must be not null and not be shared type.");
        Preconditions.checkState(Objects.nonNull(sharedNode) && StructHelper.isShareType(sharedNode.getData()),
                "the mirror node must be not null and be shared type.");

        List<DynamicObject> structSyncResult = new ArrayList<>(16);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityName);
        if (sourceNode == null || sharedNode == null) {
            return structSyncResult;
        }

        // The copy must carry the same number as the source node, or its subtree would be matched
        // against the wrong branch.
        Preconditions.checkState(StructHelper.getNumber(sourceNode.getData()).equals(StructHelper.getNumber(sharedNode.getData())),
                "the mirror node must be the same number with source node");

        // First pass: for each source id, collect the shared nodes under the copy that point to
        // it, including the copy root itself.
        Map<String, Set<String>> sourceToMirrorId = new HashMap<>(16);
        preTravel( sharedNode, sNode -> {
            if (!StructHelper.isShareType(sNode.getData())) {
                return;
            }
            String sourceId = StructHelper.getSourceId(sNode.getData());
            sourceToMirrorId.computeIfAbsent(sourceId, k -> new HashSet<>(16))
                    .add(sNode.getData().getString("id"));
        });

        // Pairs each source-subtree node id with its counterpart under the copy, starting from the
        // two subtree roots.
        BiMap<String, String> definedSourceToMirrorId = HashBiMap.create();
        definedSourceToMirrorId.put(sourceNode.getId(), sharedNode.getId());
        // Pre-order guarantees a node's parent has been paired before the node itself is reached.
        // Only a skipped parent breaks this.
        preTravel(sourceNode, sNode -> {
            if (sourceNode == sNode) {
                return;
            }

            // Compares nodes by their underlying source, so a shared node inside the source
            // subtree matches a copy of its original.
            String sourceId = !StructHelper.isShareType(sNode.getData()) ? sNode.getId() :
                    StructHelper.getSourceId(sNode.getData());
            ITreeNode<DynamicObject> parentNode = sNode.getParent();
            String sourceParentId = !StructHelper.isShareType(parentNode.getData()) ? parentNode.getId() :
                    StructHelper.getSourceId(parentNode.getData());

            Set<String> possibleMirrorIds = sourceToMirrorId.getOrDefault(sourceId, Collections.EMPTY_SET);
            Function<String, String> mirrorParentMatchFunc = mirrorId -> {
                ITreeNode<DynamicObject> possibleMirrorNode = idNodeIndex.get(mirrorId);
                ITreeNode<DynamicObject> _mirrorParent = possibleMirrorNode.getParent();
                return !StructHelper.isShareType(_mirrorParent.getData()) ? _mirrorParent.getId() :
                        StructHelper.getSourceId(_mirrorParent.getData());
            };

            // A candidate copy counts only if its parent resolves to the same source as this
            // node's parent. This tells apart the same member placed under two different parents.
            Optional<String> mirrorNodeId = possibleMirrorIds.stream().filter(id ->
                    sourceParentId.equals(mirrorParentMatchFunc.apply(id))).findFirst();
            if (!mirrorNodeId.isPresent()) {
                // Finds the counterpart of this node's parent, which the walk has already
                // recorded.
                String mirrorParentId = definedSourceToMirrorId.get(parentNode.getId());
                Long newId = DBServiceHelper.genGlobalLongId();
                DynamicObject mirrorParent;
                if (cacheNewNode.containsKey(mirrorParentId)) {
                    mirrorParent = cacheNewNode.get(mirrorParentId);
                } else {
                    if (!QueryServiceHelper.exists(entityName, new QFilter("id", "=", LongUtil.toLong(mirrorParentId)).toArray())) {
                        LOG.error("parent is not exists. mirrorParentId:" + mirrorParentId);
                        // Returning only leaves this lambda call. The walk still visits the node's
                        // children, which then find no paired parent.
                        return;
                    }
                    mirrorParent = BusinessDataServiceHelper.loadSingle(mirrorParentId, dynamicObjectType);
                }

                // The clone is made from the stored record, so a source node that is not in the
                // database is skipped.
                if (!QueryServiceHelper.exists(entityName, sNode.getId())) {
                    return;
                }
                DynamicObject sourceMember = BusinessDataServiceHelper.loadSingle(sNode.getId(), dynamicObjectType);
                DynamicObject newMember = (DynamicObject)OrmUtils.clone(sourceMember, dynamicObjectType,true, true);

                newMember.set("id", newId);
                // The clone is a shared entry whose copyfrom points at the resolved source id, not
                // necessarily at sNode's own id.
                newMember.set("storagetype", StorageTypeEnum.SHARE.index);
                newMember.set("parent", mirrorParent);

                DynamicObject sDyn = BusinessDataServiceHelper.newDynamicObject(entityName);
                sDyn.set("id", sourceId);
                newMember.set("copyfrom", sDyn);

                // The level is one below the mirror parent. A parent at level 2 gives 3.
                newMember.set("level", mirrorParent.getInt("level") + 1);
                newMember.set("createtime", new Date());
                newMember.set("modifytime", new Date());

                // The long number extends the parent's path. A parent with "A!B" and a node
                // numbered "C" gives "A!B!C".
                newMember.set("longnumber", mirrorParent.getString("longnumber") + "!"
                        + sNode.getData().getString("number"));
                newMember.set("isleaf", sNode.getData().getBoolean("isleaf"));

                if ("bcm_entitymembertree".equals(entityName)) {
                    newMember.set("cslscheme", mirrorParent.get("cslscheme"));
                }

                structSyncResult.add(newMember);

                // Keyed by the new id, which is the same key a child of this clone will look up as
                // its mirror parent.
                cacheNewNode.put(newMember.getString("id"), newMember);
                BareTreeNode newNode = new BareTreeNode(newId.toString(), extractNameF.apply(newMember), newMember,
                        getNodeById(mirrorParentId).get());
                // The clone is indexed right away, so getNodeById finds it when its own children
                // are reached later in the walk.
                buildIndexForNewNode(newNode);
                sourceToMirrorId.computeIfAbsent(sourceId, k -> new HashSet<>(16)).add(String.valueOf(newId));
                definedSourceToMirrorId.put(sNode.getId(), String.valueOf(newId));
            } else {
                sourceToMirrorId.computeIfAbsent(sourceId, k -> new HashSet<>(16)).add(mirrorNodeId.get());
                // forcePut is needed because a BiMap refuses a value already held by another key.
                // It drops any earlier key that claimed this copy.
                definedSourceToMirrorId.forcePut(sNode.getId(), mirrorNodeId.get());
            }
        });

        return structSyncResult;
    }

    public ITreeNode<DynamicObject> getRootNode() {
        return root;
    }

    /**
     * Field initializers run before the constructor body, so these functions are set when the
     * constructor calls them, even though they are declared below it.
     */
    private volatile Function<DynamicObject, String> extractIdF = x -> x.getString("id");
    private volatile Function<DynamicObject, String> extractNameF = x -> x.getString("number");
    /**
     * The parent field may be null (giving ""), a Long, or a record whose id is read.
     */
    private volatile Function<DynamicObject, String> extractParentIdF = x ->
    {
        return Objects.isNull(x.get("parent")) ? "" :
                x.get("parent") instanceof Long ? x.getString("parent")
                        : x.getDynamicObject("parent").getString("id");
    };

}
