/*
 * Per-operation state for adjustment processing: the model, scenario, year and period ids passed
 * to the superclass, plus lazily loaded pieces (scheme context, current user, the entry-source
 * filter) and a timestamp fixed at construction. A directed reference graph, fed by
 * addExrToRefPosPool, detects cyclic references between positions. Positions found in a cycle stay
 * flagged until clear() or clone() resets the graph. A multimap of extra objects serves as a
 * per-context cache through getProperty and getUserObject with a loader. Loss-carry schemes stay
 * empty until initLossCarrySchemes runs.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @describe: AdjustOperationContext
 */
public class AdjustOperationContext extends AbstractContext implements Cloneable {

    /**
     * Built on first getSctx call from the model id; clone resets it to null so the copy loads its
     * own.
     */
    private SchemeContext sctx = null;

    /**
     * 面板保存 参数
     */
    private AdjustDataSaveParam dataSaveParam;

    /**
     * Filled on first getUser call and reused after that.
     */
    private DynamicObject user;

    private Long cslId;

    /**
     * 当前时间
     */
    private final Date now = TimeServiceHelper.now();


    // 是否来自Emp客户端
    private boolean isFromEmpClient;
    // 是否来自Emp检查接口
    private boolean isFromEmpCheckAPI;

    /**
     * 操作类型
     */
    private AdjustOperTypeEnum operTypeEnum;

    /**
     * 依次保存引用路径,
     * 在引用之前先添加路径,如果引用路径形成闭环,则添加不成功
     */
    private HashMultimap<String, String> refPathParserPool = HashMultimap.create();

    /**
     * 用以存储调整中的调整引用,在取值时,首先检查该pos正常循环引用,再进行之后的流程
     */
    private Set<String> circularRefSet = new HashSet<>();

    /**
     * 存储额外的数据
     */
    private final HashMultimap<String, Object> userObject = HashMultimap.create();


    /**
     * 亏损结转方案
     */
    private List<LossCarryScheme> lossCarrySchemes;

    /**
     * Entry sources that may not be operated on, built once by checkCanOperAutoElim and kept for
     * the life of this context.
     */
    private List<Integer> entrySourceList;

    /**
     * 调整操作上下文
     *
     * @param modelId
     */
    public AdjustOperationContext(Long modelId) {
        // Scenario, year and period are passed as zero, so only the model id is set.
        super(modelId, 0L, 0L, 0L);
    }


    /**
     * 调整操作上下文
     *
     * @param modelId
     * @param scenarioId
     * @param fyId
     * @param periodId
     */
    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = SchemeContext.getInstance(getModelId());
        }
        return sctx;
    }

    /**
     * 添加到路径池
     * 当 存在闭环引用的时候将其添加到 circularRefSet 中
     *
     * @param srcPos 取值元素
     * @param tarPos 当前操作元素
     * @return
     */
    public boolean addExrToRefPosPool(String srcPos, String tarPos) {
        // The edge is stored even when the call then reports a cycle, so it stays in the graph
        // until clear().
        refPathParserPool.put(srcPos, tarPos);
        List<String> pahList = new ArrayList<>(16);
        // The search starts at srcPos with an empty path; a cycle is found when the walk reaches a
        // position already on the path. Example: after (A,B) and then (B,A), the walk from B goes
        // to A and back to B, so A and B are flagged and false is returned.
        if (checkCircularReference(srcPos, pahList)) {
            circularRefSet.add(srcPos);
            return false;
        }
        return true;
    }

    /**
     * Depth-first walk over the stored edges. Any position already in circularRefSet counts as a
     * cycle at once, so once a node is flagged, every later path that reaches it also reports a
     * cycle.
     */
    private boolean checkCircularReference(String tarPos, List<String> pahList) {
        if (circularRefSet.contains(tarPos)) {
            return true;
        }
        Set<String> refPosSet = refPathParserPool.get(tarPos);
        if (CollectionUtils.isEmpty(refPosSet)) {
            return false;
        }

        for (String refPos : refPosSet) {
            // Revisiting a position on the current path closes a loop; a self-reference (A,A) is
            // caught on the second visit to A.
            if (pahList.contains(refPos)) {
                circularRefSet.add(refPos);
                return true;
            }
            pahList.add(refPos);
            if (checkCircularReference(refPos, pahList)) {
                circularRefSet.add(refPos);
                // Each position is removed from the path when its branch is left, so sibling
                // branches are not mistaken for cycles.
                pahList.remove(pahList.size() - 1);
                return true;
            }
            pahList.remove(pahList.size() - 1);
        }
        return false;
    }

    public void clear() {
        circularRefSet.clear();
        refPathParserPool.clear();
    }

    public void addUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }

    public HashMultimap<String, Object> getUserObject() {
        return userObject;
    }

    public Set<Object> getUserObject(String key) {
        return getUserObject().get(key);
    }

    /**
     * 获取对应用户对象
     *
     * @param key 唯一标识
     * @param <T> 用户对象
     * @return
     */
    @Override
    public <T> T getProperty(String key) {
        // A key can hold several values; iteration order of the backing hash set is not insertion
        // order, so with more than one value the one returned is not fixed.
        return (T) (getUserObject(key) == null || getUserObject(key).isEmpty() ? null : getUserObject(key).iterator().next());
    }

    public <T> T getUserObject(String key, CacheLoader<T> loader) {
        T value = getProperty(key);
        if (value == null) {
            // A null result is not stored, so the loader runs again on the next call for the same
            // key.
            value = loader.load();
            if (value != null) {
                addUserObject(key, value);
            }
        }
        return value;
    }

    public <T> T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // The result is cached per thread under the plain key. If the thread has a
        // cache_node_prefix, the value also goes through the shared cache under prefix + "_" +
        // key; for example, prefix p1 and key k give p1_k.
        return ThreadCache.get(key, () -> {
            String processId = (String) ThreadCache.get("cache_node_prefix");
            if (StringUtils.isEmpty(processId)) {
                return loader.load();
            } else {
                return GlobalCacheServiceHelper.getCommonCache().getOrLoad(processId.concat("_").concat(key), loader);
            }
        });
    }

    public DynamicObject getUser() {
        if (user == null) {
            // The user object is built in memory with only its id set from the current request.
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", RequestContext.get().getUserId());
        }
        return user;
    }

    public void initLossCarrySchemes() {
        lossCarrySchemes = AdjustmentServiceHelper.getLossCarrySchemes(getSctx());
        // Only schemes that report isOpen are kept.
        lossCarrySchemes.removeIf(lossCarryScheme -> !lossCarryScheme.isOpen());
    }

    public List<LossCarryScheme> getLossCarrySchemes() {
        // Returns an empty list if initLossCarrySchemes has not run.
        if (lossCarrySchemes == null) {
            lossCarrySchemes = new ArrayList<>();
        }
        return lossCarrySchemes;
    }

    /**
     * 标题: 判断是否操作自动 抵消分录
     * 描述：判断是否操作自动 抵消分录
     * @param entrysource
     * @return boolean
     */
    public boolean checkCanOperAutoElim(int entrysource) {
        // Each CM003 child setting that is off adds its auto-created entry sources to the blocked
        // list. Rule-created entries are always blocked. Example: if only the INVAUTOCREATE
        // setting is on, the list holds AUTOCREATE, CHECKAUTOCREATE, CHECKLINKAGECREATE and
        // RULECREATE, so an INVAUTOCREATE entry returns true.
        if (entrySourceList == null) {
            entrySourceList = new ArrayList<>(4);
            //判断是否设置了 看成一个整体
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
                entrySourceList.add(EntrySourceEnum.INVAUTOCREATE.getValue());
                entrySourceList.add(EntrySourceEnum.INVLINKAGECREATE.getValue());
            }
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INTEGRATIONAUTOCREATE.getBusinesstypevalue())) {
                entrySourceList.add(EntrySourceEnum.AUTOCREATE.getValue());
            }
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.CHECKAUTOCREATE.getBusinesstypevalue())) {
                entrySourceList.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
                entrySourceList.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
            }
            entrySourceList.add(EntrySourceEnum.RULECREATE.getValue());
        }
        // Config changes made after the first call are not seen, because the list is built only
        // once.
        return !entrySourceList.contains(entrysource);
    }

    public Date getNowTime() {
        // Same instant for every call, taken when this context was created.
        return now;
    }

    public Long getCslId() {
        return cslId;
    }

    public void setCslId(Long cslId) {
        this.cslId = cslId;
    }

    public AdjustDataSaveParam getDataSaveParam() {
        return dataSaveParam;
    }

    public void setDataSaveParam(AdjustDataSaveParam dataSaveParam) {
        this.dataSaveParam = dataSaveParam;
    }

    @Override
    public Object clone() {
        try {
            AdjustOperationContext adjustOperationContext = (AdjustOperationContext) super.clone();
            // The copy gets a fresh reference graph and scheme context, so its cycle checks start
            // empty and do not touch this instance's graph.
            adjustOperationContext.sctx = null;
            adjustOperationContext.refPathParserPool = HashMultimap.create();
            adjustOperationContext.circularRefSet = new HashSet<>();
            adjustOperationContext.clear();
            return adjustOperationContext;
        } catch (CloneNotSupportedException e) {
            // If cloning fails, a new context with model id 0 is returned instead of throwing.
            return new AdjustOperationContext(0L);
        }
    }

    public boolean isFromEmpClient() {
        return isFromEmpClient;
    }

    public void setFromEmpClient(boolean fromEmpClient) {
        isFromEmpClient = fromEmpClient;
    }

    public void setFromEmpCheckAPI(boolean fromEmpCheckAPI) {
        isFromEmpCheckAPI = fromEmpCheckAPI;
    }

    public boolean isFromEmpCheckAPI() {
        return isFromEmpCheckAPI;
    }
}
