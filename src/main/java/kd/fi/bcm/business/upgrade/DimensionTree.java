/*
 * Generic tree node with a key, a payload, a parent link and an ordered child list, plus a builder
 * that turns a flat array of DynamicObject rows into a tree by id and parent id. The builder links
 * nodes through addChild, which fills both the child list and the parent pointer; nodes linked by
 * adding to getChildren() directly get no parent pointer. The pre-order, post-order, indexed and
 * breadth-first walks all run over getChildren(). The cycle check walks the same lists while
 * holding the current path in a set, so it can report a loop that those walks would follow
 * forever.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

@SdkDeprecated
public class DimensionTree<K, V> {

    private K key;
    private V data;
    private DimensionTree<K, V> parent;
    private List<DimensionTree<K, V>> children;


    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
        // Each node starts with an empty, non-null child list. The walks iterate it without a null
        // check, so setChildren(null) would make them throw NullPointerException.
        this.children = new ArrayList<>(4);
    }

    @SdkDeprecated
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return null;
        }

        // The first row's type decides the parent column for all rows: if the parent property is a
        // BasedataProp, the id is read from parent_id, otherwise the parent field holds the id
        // itself.
        boolean isBaseData = objs[0].getDataEntityType().getProperties().get("parent") instanceof BasedataProp; // 基础资料树还是冗余树
        String parentIdField = isBaseData ? "parent_id" : "parent";

        DimensionTree<String, DynamicObject> result = null;
        // Insertion order makes children appear in array order and decides which node becomes the
        // root in the second pass; a repeated id replaces the earlier node.
        Map<Long, DimensionTree<String, DynamicObject>> idTreeMap = new LinkedHashMap<>(16);//保证遍历的是插入顺序
        for (DynamicObject obj : objs) {
            long id = obj.getLong("id");// id
            String number = obj.getString("number");// 编码
            DimensionTree<String, DynamicObject> member = new DimensionTree<>(number, obj);
            idTreeMap.put(id, member);
        }

        // 建立父子关系
        for (DimensionTree<String, DynamicObject> value : idTreeMap.values()) {
            DynamicObject obj = value.getData();
            long pid = obj.getLong(parentIdField);// 维度树的parentId
            // A parent id of 0 marks a root. If several rows have 0, the last one in array order
            // is returned and the earlier ones are not linked under it.
            if (pid == 0) {//找到根节点
                result = value;
                continue;
            }
            
            DimensionTree<String, DynamicObject> parent = idTreeMap.get(pid);
            // A row whose parent id is not in the array becomes the root if none has been seen
            // yet, else it goes under the current root. For example, with rows A(pid 0) then B(pid
            // 99), B becomes A's child; with B first, B is the result until A replaces it, and B
            // stays unattached.
            if (parent == null) {//找不到父节点,能挂在根上
                if (result == null) {// 还没有根节点
                    result = value;
                } else {//挂在根上
                    addChild(result, value);
                }
            }
            if (parent != null) { //正常的加父节点
                addChild(parent, value);
            }
        }

        return result;
    }

    /**
     * Links both directions: it appends to the parent's child list, creating one if it is null,
     * and then sets the child's parent pointer.
     */
    private static <K, V> void addChild(DimensionTree<K, V> parent, DimensionTree<K, V> child) {
        List<DimensionTree<K, V>> children = parent.getChildren();
        if (children == null) {//预防children为空
            children = new ArrayList<>(10);
            children.add(child);
            parent.setChildren(children);
        } else {
            children.add(child);
        }

        child.setParent(parent);
    }

    /**
     * Builds 1→2→{3,4} and then 4→1, a loop that dfsPreOrder would follow without end but
     * checkCircle reports. The links are made through getChildren(), so no parent pointers are
     * set.
     */
    public static void main(String[] args) {
        DimensionTree<String, Integer> tree1 = new DimensionTree<>("1", 1);
        DimensionTree<String, Integer> tree2 = new DimensionTree<>("2", 2);
        DimensionTree<String, Integer> tree3 = new DimensionTree<>("3", 3);
        DimensionTree<String, Integer> tree4 = new DimensionTree<>("4", 4);

        tree1.getChildren().add(tree2);
        List<DimensionTree<String, Integer>> children = tree2.getChildren();
        children.add(tree3);
        children.add(tree4);

        // 弄成环
        tree4.getChildren().add(tree1);
    }

    /**
     * 检查树中是否有成环
     *
     * @param buildCircleNodeFunc 构造解决成环判断用的Key
     * @return true=有环;false=无环
     */
    public boolean checkCircle(Function<DimensionTree, DimensionCircleNode> buildCircleNodeFunc) {
        Set<DimensionCircleNode> visited = new LinkedHashSet<>(10);
        // Only presence matters here; the partial path left in visited is discarded.
        return this._checkCircle(visited, buildCircleNodeFunc).isPresent();
    }

    /**
     * 检查树中是否有成环，并返回成环路径
     *
     * @param buildCircleNodeFunc 构造解决成环判断用的Key
     * @return 成环路径;无环时为空列表
     */
    public List<DimensionCircleNode> checkCircleWithPath(Function<DimensionTree, DimensionCircleNode> buildCircleNodeFunc) {
        Set<DimensionCircleNode> visited = new LinkedHashSet<>(10);
        Optional<DimensionCircleNode> keyNode = this._checkCircle(visited, buildCircleNodeFunc);
        if (keyNode.isPresent()) {
            // On a loop, visited still holds the path from this node to the repeated one, because
            // _checkCircle returns without removing it, and appending the repeated key closes the
            // loop. In the tree built by main, the keys for 1, 2 and 4 are on the path when 1
            // comes again, giving [1,2,4,1]; 3 was removed on backtrack.
            List<DimensionCircleNode> circlePath = new ArrayList<>(visited);
            circlePath.add(keyNode.get());
            return circlePath;
        }
        return Collections.emptyList();
    }

    /**
     * Depth-first search in which visited is the current root-to-node path, not every node seen.
     * Keys are compared by DimensionCircleNode's own equality, and a key counts as a loop only if
     * it is already on this path.
     */
    private Optional<DimensionCircleNode> _checkCircle(Set<DimensionCircleNode> visited, Function<DimensionTree, DimensionCircleNode> buildCircleNodeFunc) {

        DimensionCircleNode curNode = buildCircleNodeFunc.apply(this);
        if (visited.contains(curNode)) { // 成环了
            return Optional.of(curNode);
        }
        visited.add(curNode);// 要注意remove

        for (DimensionTree<K, V> child : this.getChildren()) {
            Optional<DimensionCircleNode> keyNode = child._checkCircle(visited, buildCircleNodeFunc);
            if (keyNode.isPresent()) {
                return keyNode;
            }
        }

        //树枝遍历不成环，把横向的已访问的删掉，以免影响其他分支的判断
        visited.remove(curNode);
        return Optional.empty();
    }

    @SdkDeprecated
    public void dfs(Consumer<DimensionTree<K, V>> consumer) {
        this.dfsPreOrder(consumer);
    }

    /**
     * 前序遍历
     *
     * @param consumer
     */
    public void dfsPreOrder(Consumer<DimensionTree<K, V>> consumer) {
        consumer.accept(this);
        for (DimensionTree<K, V> child : this.getChildren()) {
            child.dfsPreOrder(consumer);
        }
    }

    /**
     * 后序遍历
     *
     * @param consumer
     */
    public void dfsPostTravel(Consumer<DimensionTree<K, V>> consumer) {
        for (DimensionTree<K, V> child : this.getChildren()) {
            child.dfsPostTravel(consumer);
        }
        consumer.accept(this);
    }

    public void dfsWithoutRoot(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {
        // A one-element array is a counter shared by all recursive calls, so numbering runs on
        // across sibling subtrees. The root gets no number and its first child gets startRow:
        // startRow 5 on 1→2→{3,4} numbers 2, 3 and 4 as 5, 6 and 7. A null startRow throws on
        // unboxing.
        int[] row = {startRow};
        for (DimensionTree<K, V> child : this.getChildren()) {
            child._dfsWithIdx(consumer, row);
        }
    }

    public void dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {
        int[] row = {startRow};
        this._dfsWithIdx(consumer, row);
    }

    private void _dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, int[] idx) {
        // Post-increment hands the current value to the consumer and advances the shared counter
        // before the children run, which gives pre-order numbering.
        consumer.accept(this, idx[0]++);
        for (DimensionTree<K, V> child : this.getChildren()) {
            child._dfsWithIdx(consumer, idx);
        }
    }


    public void bfs(Consumer<DimensionTree<K, V>> consumer) {

        // The root is passed to the consumer before the loop and each child when it is enqueued,
        // so in a tree without loops every node is visited once, level by level, in child-list
        // order.
        consumer.accept(this);

        LinkedList<DimensionTree<K, V>> list = new LinkedList<>();
        list.addLast(this);
        while (list.size() > 0) {
            DimensionTree<K, V> next = list.removeFirst();
            for (DimensionTree<K, V> child : next.getChildren()) {
                consumer.accept(child);
                list.addLast(child);
            }
        }

    }

    public int count() {
        int[] count = {0};
        // Counts the nodes reached by the pre-order walk; a tree with a loop never returns.
        this.dfs(c -> count[0]++);
        return count[0];
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    @SdkDeprecated
    public V getData() {
        return data;
    }

    public void setData(V data) {
        this.data = data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public void setParent(DimensionTree<K, V> parent) {
        this.parent = parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void setChildren(List<DimensionTree<K, V>> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        // Shows the payload only, not the key.
        return data == null ? "null" : data.toString();
    }

    /**
     * Sorts each child list in place by the payload's dseq, with null counting as 0, then recurses
     * into the children. List.sort is stable, so children with equal dseq keep their order. Nodes
     * with a null or empty child list end the recursion.
     */
    public static void sort(DimensionTree<String, DimensionNode> node) {
        if (node != null && CollectionUtils.isNotEmpty(node.getChildren())) {
            node.getChildren().sort(Comparator.comparingInt(t -> t.getData().getDseq() == null ? 0 : t.getData().getDseq()));
            node.getChildren().forEach(c -> sort(c));
        }
    }
}
