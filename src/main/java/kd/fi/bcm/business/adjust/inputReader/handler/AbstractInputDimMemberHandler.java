/*
 * Base for handlers that turn one input value into a set of member nodes of a single dimension.
 * resolveInputValue maps the input to member ids: a Long is used as is, and text is looked up by
 * number, then, in fuzzy mode, by name. convertDimMemberNodeSet turns those ids into nodes and
 * drops ids that are not found. Number, name and id lookups are memoised in per-handler maps. The
 * name dictionary is built from the dimension's non-shared members, only on the first name lookup.
 * Subclasses can override the search methods and dealDimMemberNode.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 维度成员处理抽象类
 *
 * @see IInputHandler
 */

public abstract class AbstractInputDimMemberHandler implements IInputHandler<Set<DimMemberNode>> {

    protected AdjustOperationContext ctx;

    /**
     * 维度编码
     */
    protected final String dimNum;
    /**
     * 实体编码
     */
    protected final String entitysign;


    /**
     * 是否初始化成员名称词典
     */
    private boolean isInit = false;
    /**
     * 成员名称词典
     */
    private final Map<String, Set<Long>> nameDictionaries = new ConcurrentHashMap<>();

    /**
     * Keyed by member id; an id that missed stores notFoundNode, so it is not looked up again by
     * this handler.
     */
    private final Map<Long, DimMemberNode> id2MemberCache = new HashMap<>(50);

    /**
     * Misses are cached as empty sets here too, so a failed number or name lookup is not repeated.
     */
    protected final Map<String, Set<Long>> number2IdCache = new HashMap<>(16);
    protected final Map<String, Set<Long>> name2IdCache = new HashMap<>(16);


    AbstractInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        this.dimNum = dimNum;
        this.ctx = ctx;
        // Member entity number derived once from the dimension number.
        this.entitysign = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }


    @Override
    public Set<DimMemberNode> resolveInputValue(Object inputValue) {
        // Null input, or input whose text is empty, returns an empty set without any lookup.
        if (inputValue == null || StringUtil.isEmptyString(inputValue.toString())) return Collections.emptySet();
        final Set<Long> resIds = new HashSet<>(6);
        // A Long is taken as a member id directly and bypasses the number and name caches.
        if (inputValue instanceof Long) {
            resIds.add(((Long) inputValue));
        } else if (isNeedFuzzyQuery()) {
            final String input = inputValue.toString();
            // For text with a bar not at the end, the second bar-separated segment is looked up as
            // the number, so "X|1001" searches 1001; "X|" falls to the plain branch.
            if (input.contains("|") && !input.endsWith("|")) {
                final String searchNumber = input.split("\\|")[1];
                resIds.addAll(number2IdCache.computeIfAbsent(searchNumber, key -> searchDimMemberByNum(searchNumber)));
            } else {
                resIds.addAll(number2IdCache.computeIfAbsent(input, key -> searchDimMemberByNum(input)));
                // Drops id 0 so that such a number match counts as none and the name lookup below
                // still runs.
                resIds.remove(0L);
                // The name lookup runs only when the number gave nothing, and every member holding
                // that name is returned.
                if (CollectionUtil.isEmpty(resIds)) resIds.addAll(name2IdCache.computeIfAbsent(input, key -> searchDimMemberByName(input)));
            }
        } else {
            // Without fuzzy mode, only the number lookup is tried and id 0 is not removed.
            resIds.addAll(number2IdCache.computeIfAbsent(inputValue.toString(), key -> searchDimMemberByNum(inputValue.toString())));
        }
        return convertDimMemberNodeSet(resIds);
    }


    protected Set<DimMemberNode> convertDimMemberNodeSet(Set<Long> resIds) {
        // Unknown ids map to notFoundNode, which the identity filter drops, so the result can be
        // smaller than resIds.
        return resIds.stream().map(resId -> id2MemberCache.computeIfAbsent(resId, r -> searchDimMemberById(resId))).filter(node -> node != DimMemberNode.notFoundNode).collect(Collectors.toSet());
    }

    protected boolean isNeedFuzzyQuery() {
        // Fuzzy mode is on unless the context property is exactly Boolean.FALSE; a missing
        // property counts as on.
        return !Boolean.FALSE.equals(ctx.getProperty("isNeedFuzzyQuery"));
    }


    /**
     * 根据维度成员编码获取维度成员节点
     *
     * @param number 编码
     * @return 成员节点
     */
    protected Set<Long> searchDimMemberByNum(String number) {
        // The number is trimmed for the lookup, while the cache key in resolveInputValue is the
        // untrimmed text.
        IDNumberTreeNode dimMemNode = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), dimNum, number.trim());
        if (dimMemNode == IDNumberTreeNode.NotFoundTreeNode) {
            return Collections.emptySet();
        }
        return Collections.singleton(dimMemNode.getId());
    }


    /**
     * 根据维度成员名称获取维度成员节点
     *
     * @param name 名称
     * @return 成员节点
     */
    protected Set<Long> searchDimMemberByName(String name) {
        return searchDictionaryByName(name);
    }


    /**
     * 初始化缓存字典(仅仅在需要进行名称查询时初始化)
     */
    public void initInputHandler() {
        if (!isInit()) {
            // Shared members are left out of the dictionary; isInit is set only after the loop
            // finishes.
            MemberReader.getAllNodeByDimNum(dimNum, ctx.getModelNum()).stream().filter(node -> !node.isShare()).forEach(node -> addNameDictionary(node.getId(), node.getName()));
            this.setInit(true);
        }
    }


    /**
     * 根据维度成员ID获取维度成员节点
     *
     * @param memId 成员ID
     * @return 成员节点
     */
    protected DimMemberNode searchDimMemberById(Long memId) {
        IDNumberTreeNode memNode = BcmThreadCache.findNodeById(ctx.getModelNum(), dimNum, memId);
        if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
            DimMemberNode node = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
            node.setLeaf(memNode.isLeaf());
            node.setStorageType(memNode.getStorageType());
            // Display flags come from the model's spread style for this dimension; with no style
            // row the map gives null and the flags stay unset.
            node.setShowStyleType(getDimShowTypeMap().get(dimNum));
            // Subclass hook, called after the common fields are filled.
            dealDimMemberNode(node, memNode);
            return node;
        }
        return DimMemberNode.notFoundNode;
    }

    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {

    }

    /**
     * 获取上下文
     *
     * @return
     */
    public AdjustOperationContext getCtx() {
        return ctx;
    }


    /**
     * 获取维度显示样式
     *
     * @return
     */
    private Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap() {
        // Built once and cached in ThreadCache under "<modelNum>_adjustShowtype", so every handler
        // of the model reuses it; each pair is (show number, show name).
        return (Map) ThreadCache.get(getCtx().getModelNum().concat("_").concat("adjustShowtype"), () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname",
                    new QFilter("model", "=", ctx.getModelId()).toArray());
            for (DynamicObject spreadStyle : spreadStyles) {
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname")));
            }
            return styleMap;
        });

    }


    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isInit() {
        return isInit;
    }


    protected void addNameDictionary(long pkId, String name) {
        if (StringUtil.isEmptyString(name)) return;
        // Names are trimmed before storing, and one name can collect several ids.
        nameDictionaries.computeIfAbsent(name.trim(), key -> new ConcurrentHashSet<>(2)).add(pkId);
    }


    protected Set<Long> searchDictionaryByName(String name) {
        if (StringUtil.isEmptyString(name)) return Collections.emptySet();
        //按名称查询时,初始化缓存字典
        initInputHandler();
        // The query name is trimmed the same way, so " Cash " finds ids stored under "Cash".
        return nameDictionaries.getOrDefault(name.trim(), Collections.emptySet());
    }
}
