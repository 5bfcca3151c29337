/*
 * Wraps a tree of ITreeNode objects, adding an id-to-node dictionary for fast lookup, search
 * helpers and rendering into a platform TreeView. The dictionary is filled lazily by a recursive
 * walk from the root the first time a search or build method needs it, and isBuiltDict then stops
 * further walks, so nodes added later are not indexed. The render methods copy model nodes into
 * TreeNode objects: either the whole tree, the tree down to a level limit, or only the children of
 * a chosen set of opened ids. The model and its dictionary key set can be serialized into a page
 * cache and read back through ThreadCache; clearCache removes both entries from both caches.
 */
package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 树工具类。把数据以字典形式缓存。可以快速查找节点
 */
public class TreeModel<E extends ITreeNode<?>> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final String CACHE_KEY = "key_treemodel";
	private static final String CACHE_DICT_KEY = "key_dickeyset";
	private E root;
	/**
	 * Filled by cycleIterateNode with ids as keys; if two nodes share an id, the one visited later
	 * replaces the earlier one.
	 */
	private Map<String, ITreeNode<?>> dict = new HashMap<>();
	private boolean isBuiltDict  = false;
	
	
	public TreeModel(E root) {
		Objects.requireNonNull(root);
		this.root = root;
	}
	
	public E getRoot(){
		return root;
	}
	
	public E searchByNodeId(String nodeId){
		if(!isBuiltDict) {
			buildNodeDictionary();
		}
		// Returns null for an unknown id; the public seek methods turn that into an exception
		// through checkNode.
		return (E)dict.get(nodeId);
	}
	
	@SuppressWarnings("rawtypes")
	public E searchByNodeAttribute(Predicate test) {
		if(!isBuiltDict) {
			buildNodeDictionary();
		}
		@SuppressWarnings("unchecked")
		Optional<ITreeNode<?>> op = dict.values().stream().filter(tree ->test.test(tree)).findFirst();
		return op.isPresent() ? (E) op.get():null;
	}
	
	private void buildNodeDictionary(){
		cycleIterateNode(root);
		isBuiltDict = true;
	}
	
	private void cycleIterateNode(ITreeNode<?> node){
		// Pre-order walk: each node is stored before its children.
		dict.put(node.getId(), node);
		for(ITreeNode<?> n : node.getChildren()){
			cycleIterateNode(n);
		}
	}
	 
	 @SuppressWarnings({ "rawtypes", "unchecked" })
    public E seekChildIf(String pNodeId, Predicate<E> p){
		 ITreeNode<?> node = searchByNodeId(pNodeId);
		 //先按逻辑检查
		 checkNode(node,pNodeId);
		 // The recorder starts empty, so the result is null when no descendant matches.
		 Recorder<ITreeNode<?>> r = new Recorder(null);
		 cycleSeekNode(node, p, r);
		 return (E)r.getRecord();
	 }
	 
	 @SuppressWarnings({ "rawtypes", "unchecked" })
    private boolean cycleSeekNode(ITreeNode<?> node, Predicate<E> p, Recorder<ITreeNode<?>> r){
		// Depth-first, and anyMatch stops at the first hit. The start node itself is never tested.
		// Among its descendants, the first match in pre-order is recorded.
		return node.getChildren().stream().anyMatch(t -> {
					if(p.test((E)t)){
						r.setRecord((ITreeNode<?>)t);
	                    return true;
					}else{
						return cycleSeekNode((ITreeNode<?>)t,p,r);
					}
				});
	 }
	 
	 @SuppressWarnings({ "rawtypes", "unchecked" })
    public List<E> seekChildrenIf(String pNodeId, boolean isIncludeSelf, Predicate<E> p){
		 E node = searchByNodeId(pNodeId);
		 //先按逻辑检查
		 checkNode(node,pNodeId);
		 // When isIncludeSelf is true, the start node is added before any test, whether or not it
		 // satisfies the predicate.
		 Recorder<List<E>> r  = new Recorder(new ArrayList<>());
		 if(isIncludeSelf){
			 ((List)r.getRecord()).add(node);
		 }
		 cycleSeekNodes(node, p, r);
		 return (List)r.getRecord();
	 }
	 @SuppressWarnings({ "rawtypes", "unchecked" })
    private void cycleSeekNodes(ITreeNode<?> node, Predicate<E> p, Recorder<List<E>> r){
		 // Only the direct children are tested here; there is no recursion, unlike
		 // cycleSeekAllNodes.
		 node.getChildren().forEach(t -> {
			 if(p.test((E)t))
				 ((List)r.getRecord()).add(t);
		 });
	 }
	 
	 public List<E> seekAllChildren(String pNodeId, Predicate<E> p){
		 ITreeNode<?> node = searchByNodeId(pNodeId);
		 //先按逻辑检查
		 checkNode(node,pNodeId);
		 Recorder<List<E>> r = new Recorder<>(new ArrayList<>());
		 // The start node is tested first, so it can head the list. The body is the same as
		 // seekAllChildrenIf.
		 if(p.test((E) node)){
			 r.getRecord().add((E)node);
		 }
		 cycleSeekAllNodes(node, p, r);
		 return r.getRecord();
	 }
	 
	 public List<E> seekAllChildrenIf(String pNodeId, Predicate<E> p) {
	        ITreeNode<?> node = searchByNodeId(pNodeId);
	        // 先按逻辑检查
	        checkNode(node, pNodeId);
	        Recorder<List<E>> r = new Recorder<>(new ArrayList<>());
	        if (p.test((E) node)) {
	            r.getRecord().add((E) node);
	        }
	        cycleSeekAllNodes(node, p, r);
	        return r.getRecord();
	    }
	 
	 private void cycleSeekAllNodes(ITreeNode<?> node, Predicate<E> p, Recorder<List<E>> r) {
	        node.getChildren().forEach(t -> {
	            if (p.test((E) t))
	                r.getRecord().add((E) t);
	            // Recursion continues under every child, matching or not, so descendants of a
	            // non-matching node are still tested.
	            cycleSeekAllNodes((ITreeNode)t, p, r);
	        });
	    }
	 
	 public List<E> seekChildrenByGivenNode(String pNodeId, boolean isIncludeSelf) {
		 List<E> children = new ArrayList<>();
		 E pnode = searchByNodeId(pNodeId);
		 //先按逻辑检查
		 checkNode(pnode,pNodeId);
		 if(isIncludeSelf){
			 children.add(pnode);
		 }
		 // Collects every descendant in pre-order, whatever the node type; the start node comes
		 // first only when isIncludeSelf is true.
		 cycleNode(pnode, (ITreeNode<?> c) -> children.add((E)c));
		 return children;
	 }
	 
	 private void cycleNode(ITreeNode<?> pNode, Consumer<ITreeNode<?>> cs){
			pNode.getChildren().forEach(c -> {
					cs.accept(c);
					cycleNode(c,cs);
			  });
	 }

	 private void checkNode(ITreeNode<?> node,String nodeId){
		 if(node == null){
			 // Raised with the unknown id in a localized message whenever a seek method is given
			 // an id missing from the dictionary.
			 throw new KDBizException(String.format(ResManager.loadKDString("传入的节点ID：%s在树中不存在。", "TreeModel_0", "fi-bcm-business"), nodeId));
		 }
	 }
	 
	 /**
	  * 依据传入的控件树对象创建出相应的控件树，把有效维度成员呈现在树控件
	  * 
	  * @param tree 机构维树控件。
	  * @return TreeNode 树控件的根节点
	  */
	 public TreeNode buildEntryTreeLimitLevel(TreeView tree, int limitLevel){
	     
         if (!isBuiltDict) {
             buildNodeDictionary();
         }
         tree.deleteAllNodes();
         TreeNode troot = new TreeNode();
         // The root counts as level 1, so limitLevel 2 renders the root and its direct children,
         // and limitLevel 0 renders nothing below the blank root.
         cloneTreeNode(true, troot, root, 1, limitLevel );
         tree.addNode(troot);
         return troot;
	 }
	    
    private void cloneTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode, int level, int limitLevel) {
        
        // For example, with limitLevel 2 a grandchild reaches level 3 and is dropped together with
        // its whole subtree.
        if (level > limitLevel) {
            return;
        }
        TreeNode pNode = parentNode;
        if (isRoot) {
            //构建根节点
            parentNode.setId(currNode.getId());
            parentNode.setText(currNode.getName());
            parentNode.setIsOpened(currNode.isOpened());
            if (!currNode.isLeaf()) {
                parentNode.setChildren(new ArrayList<>());
            }
        } else {
            //构建非根节点
            TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
            child.setIsOpened(currNode.isOpened()); // tree打开用
            parentNode.addChild(child);    
            pNode = child;
        }
        
        for (ITreeNode<?> c : currNode.getChildren()) {
            cloneTreeNode(false, pNode, c, level+1, limitLevel);
        }
    }
    
    public TreeNode fillAndExpandChildren(TreeView treeView, String expandNodeId) {
	    ITreeNode<?> expandNode = searchByNodeId(expandNodeId);
        if (expandNode == null) {
            return null;
        }
        TreeNode fillNode = new TreeNode();
        // The model node is marked opened first, so the copy made below carries the opened flag.
        expandNode.SetIsOpened(true);
        // 仅克隆展开节点及其下一层子节点
        cloneTreeNode(false, fillNode, expandNode, 1, 2);

        if (CollectionUtil.isEmpty(fillNode.getChildren())) {
            return null;
        }
        // The first child of fillNode is the copy of the expanded node itself, now holding its
        // children.
        TreeNode childNode = fillNode.getChildren().get(0);
        treeView.updateNode(childNode);
        treeView.expand(childNode.getId());
        return childNode;
	}
    
    
    public void expandSelectNode(TreeView treeView, String selectId, TreeNode treeNode, int level) {
        // Ancestors are pushed from the parent upward, so the root ends on top of the stack and
        // popping walks back down toward the selected node.
        Stack<String> nodeIdStack = new Stack<>();
        ITreeNode<?> tempNode = searchByNodeId(selectId);
        // 取出从根节点到指定节点的父节点ID
        while (tempNode != null && tempNode.getParent() != null) {
            tempNode = tempNode.getParent();
            nodeIdStack.push(tempNode.getId());
        }
        // 弹出多出级数的节点ID
        for (int i = 0; i < level; i++) {
            if (nodeIdStack.isEmpty()) {
                return;
            }
            nodeIdStack.pop();
        }
        // 刷新父节点
        while (!nodeIdStack.isEmpty()) {
            TreeNode expandNode = fillAndExpandChildren(treeView, nodeIdStack.pop());
            // The freshly built children are also copied into the matching node of the caller's
            // TreeNode copy, so that copy stays in step with the control.
            treeNode.getTreeNode(expandNode.getId()).setChildren(expandNode.getChildren());
        }
    }

    public void expandNodeByTreeModel(TreeView treeView, String selectId) {
        Stack<String> nodeIdStack = new Stack<>();
        ITreeNode<?> tempNode = searchByNodeId(selectId);
        // 取出从根节点到指定节点的父节点ID
        while (tempNode != null && tempNode.getParent() != null) {
            tempNode = tempNode.getParent();
            nodeIdStack.push(tempNode.getId());
        }
        // 刷新父节点
        while (!nodeIdStack.isEmpty()) {
            // Same walk as expandSelectNode, but no levels are skipped and no caller-held TreeNode
            // is updated.
            fillAndExpandChildren(treeView, nodeIdStack.pop());
        }
    }
	 
	 /**
     * 依据传入的控件树对象创建出相应的控件树，把有效维度成员呈现在树控件
     * 
     * @param tree 机构维树控件。
     * @return TreeNode 树控件的根节点
     */
    public TreeNode buildEntryTree(TreeView tree) {

        if (!isBuiltDict) {
            buildNodeDictionary();
        }
        tree.deleteAllNodes();
        TreeNode troot = new TreeNode();
        // Full copy without a level limit; every node is rendered.
        cloneTreeNode(true, troot, root);
        tree.addNode(troot);
        return troot;
    }
    
    private void cloneTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode) {
        TreeNode pNode = parentNode;
        if (isRoot) {
            //构建根节点
            parentNode.setId(currNode.getId());
            parentNode.setText(currNode.getName());
            parentNode.setIsOpened(currNode.isOpened());
            if (!currNode.isLeaf()) {
                parentNode.setChildren(new ArrayList<>());
            }
        } else {
            //构建非根节点
            TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
            child.setIsOpened(currNode.isOpened()); // tree打开用
            parentNode.addChild(child);    
            pNode = child;
        }
        
        for (ITreeNode<?> c : currNode.getChildren()) {
            cloneTreeNode(false, pNode, c);
        }
    }
	 
    /**
     * 
     * cache object to page cache
     * 
     * @param cache
     */
    public void cache2page(IPageCache cache){

        //缓存treemodel对象
        cache.putBigObject(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
        //缓存字典中的节点ID集合
        if(isBuiltDict) {
        	// The key set is copied into a HashSet before it is serialized.
        	cache.putBigObject(CACHE_DICT_KEY, ObjectSerialUtil.toByteSerialized(new HashSet<>(dict.keySet())));
        }
        //清理当前线程的缓存
        ThreadCache.remove(CACHE_KEY);
        // The thread-level copies are dropped so that the next read in this thread deserializes
        // the state just stored.
        ThreadCache.remove(CACHE_DICT_KEY);
    }
    
    
    public void ache2page(IPageCache cache, String pagecachekey) {
        // The model is stored under the caller's key, but the dictionary key set still goes under
        // the shared CACHE_DICT_KEY.
        cache.putBigObject(pagecachekey, ObjectSerialUtil.toByteSerialized(this));
        if (isBuiltDict) {
            cache.putBigObject(CACHE_DICT_KEY, ObjectSerialUtil.toByteSerialized(new HashSet<>(dict.keySet())));
        }
        ThreadCache.remove(pagecachekey);
        ThreadCache.remove(CACHE_KEY);
        ThreadCache.remove(CACHE_DICT_KEY);
    }
    /**
     * 
     * get tree model by cache
     * 
     * @param cache
     * @return
     */
    public static TreeModel<?>  toTreeModel(IPageCache cache,String pagecachekey){
        // Per thread, the deserialized model is reused under pagecachekey; it is null when the
        // page cache holds nothing for that key.
        return (TreeModel<?>) ThreadCache.get(pagecachekey,() -> {
            //thread level singleton
            String serial = cache.getBigObject(pagecachekey);
            if(StringUtils.isNotEmpty(serial)){
                return (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(serial);
            }
            return null;
        });
    } 
      
    /**
     * 
     * get dictionary set by cache
     * 
     * @param cache
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Set<String>  getDictNodeSet(IPageCache cache){
        // Reads the id set written by cache2page or ache2page; it is null when the dictionary had
        // not been built when the model was cached.
        return (Set<String>) ThreadCache.get(CACHE_DICT_KEY, () -> {
            //thread level singleton
            String serial = cache.getBigObject(CACHE_DICT_KEY);
            if(StringUtils.isNotEmpty(serial)){
                return (Set<String>) ObjectSerialUtil.deSerializedBytes(serial);
            }
            return null;
        });
    }  
    
    /**
     * 
     * get tree model by cache
     * 
     * @param cache
     * @return
     */
    public static TreeModel<?>  toTreeModel(IPageCache cache){
        return (TreeModel<?>) ThreadCache.get(CACHE_KEY, () -> {
            //thread level singleton
            String serial = cache.getBigObject(CACHE_KEY);
            if(StringUtils.isNotEmpty(serial)){
                return (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(serial);
            }
            return null;
        });
    }
    
    /**
     * Recursive pre-order search that does not use the dictionary. It returns the root itself if
     * it matches, otherwise the first descendant with the id, or null when none matches.
     */
    public static AbstractTreeNode<Object> QueryTreeNodeById(AbstractTreeNode<Object> root,String selectedNodeId) {
    	AbstractTreeNode<Object> theNode = null;
    	if(!root.getId().equals(selectedNodeId)) {
    		List<ITreeNode<Object>> children = root.getChildren();
    		for(ITreeNode<Object> node:children) {
    			if(node.getId().equals(selectedNodeId)) {
    				theNode = (AbstractTreeNode<Object>)node;
    				break;
    			}
    			else {
    				theNode = QueryTreeNodeById((AbstractTreeNode<Object>)node,selectedNodeId);
    				// 在子树中已找到则不再继续查找
    				if(theNode != null) {
    					break;
    				}
    			}
    		}
    	}
    	else {
    		theNode = root;
    	}
    	return theNode;
    }
    
    
	public Map<String, ITreeNode<?>> getDict() {
		// Returns the live map, which stays empty until a search or build call has filled it.
		return dict;
	}

	/**
	 * 
	 * @param tree----节点对应的树控件
	 * @param nodeId:需要展开到指定节点的名款
	 */
	public Pair<TreeNode, Set<String>> loadtoNode(TreeView tree, String nodeId) {
		if(!isBuiltDict) {
			buildNodeDictionary();
		}
	    //将被展开的树及其父节点都加入一个set集合中
		List<String> selectedNodeId = tree.getTreeState().getCheckedNodeIds();
		tree.deleteAllNodes();
		TreeNode troot = new TreeNode();
		ITreeNode<?> find = dict.get(nodeId);
		Set<String> openedNodeIdSets = new HashSet<String>();
		ITreeNode<?> parent = find.getParent();
		while(parent != null){
				openedNodeIdSets.add(parent.getId());
				parent = parent.getParent();
		}
		// A non-leaf target is also opened, so its own children get loaded.
		if(!find.isLeaf()){
			openedNodeIdSets.add(find.getId());
		}
		//预处理base树打开节点集合
		if(!selectedNodeId.isEmpty()) {
			for(String s:selectedNodeId) {
				 // For each checked node not already open, its ancestors are added until one
				 // already in the set is reached, since everything above that one is already
				 // present.
				 if(!openedNodeIdSets.contains(s)) {
	                    find = dict.get(s);
	                    parent = find.getParent();
	                    while(parent!= null && !openedNodeIdSets.contains(parent.getId())){
	                            openedNodeIdSets.add(parent.getId());
	                            parent = parent.getParent();
	                    }
				 }
			}
		}
		
		loadOpenedTreeNode(true, troot, root, openedNodeIdSets);
		
		TreeNode focusNode = new TreeNode();
        focusNode.setId(nodeId);
        tree.addNode(troot);
        // Each opened id is expanded in the control after the rebuilt root has been added.
        openedNodeIdSets.forEach(e -> tree.expand(e));
        tree.focusNode(focusNode);
        for(String s:selectedNodeId) {
        	TreeNode selectNode = new TreeNode();
        	selectNode.setId(s);
        	tree.checkNode(selectNode);
        }
        
        return Pair.of(troot, openedNodeIdSets);
	}
	
	private void loadOpenedTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode,Set<String> openedNodeIdSets) {
        TreeNode pNode = parentNode;
        if (isRoot) {
            //构建根节点
            parentNode.setId(currNode.getId());
            parentNode.setText(currNode.getName());
            parentNode.setIsOpened(currNode.isOpened());
            if (!currNode.isLeaf()) {
                parentNode.setChildren(new ArrayList<>());
            }
        } else {
            //构建非根节点
            TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
            parentNode.addChild(child);    
            pNode = child;
        }
        // Children are loaded only under opened ids. For example, with the set {root, A}, the
        // children of root and of A appear, and every other node shows without children.
        if(openedNodeIdSets.contains(currNode.getId())) {
	        for (ITreeNode<?> c : currNode.getChildren()) {
	        	loadOpenedTreeNode(false, pNode, c,openedNodeIdSets);
	        }
        }
        
    }

	public static void clearCache(IPageCache pageCache) {
	    // Removes the entries stored under the shared keys from both the page cache and the thread
	    // cache; keys passed to ache2page are not touched.
	    pageCache.removeBigObject(CACHE_KEY);
	    pageCache.removeBigObject(CACHE_DICT_KEY);
        ThreadCache.remove(CACHE_KEY);
        ThreadCache.remove(CACHE_DICT_KEY);
    }

    public TreeNode getRootTreeNode() {
        // Builds the full TreeNode copy without touching any TreeView and without building the
        // dictionary.
        TreeNode troot = new TreeNode();
        cloneTreeNode(true, troot, root);
        return troot;
    }
}
