/*
 * Carries one consolidation or calculation request between services. It holds the model, org,
 * year, period and scenario items, run options such as the skip flags and merge mode, and a
 * free-form parameter map. toString serialises it to JSON with JSONUtils, and cast2Self parses
 * that text back through the @JsonCreator constructor. Dispatchers send the JSON string to remote
 * services and copy selected fields into per-org copies. errorMsg and customParams are created
 * lazily on first use.
 */
package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h1> 服务间调用传递实体对象</h1>
 *
 */
public class ExecuteContext implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 模型
     */
    private SimpleItem model;
    /**
     * 组织
     */
    private SimpleItem org;
    /**
     * 财年
     */
    private SimpleItem fy;
    /**
     * 期间
     */
    private SimpleItem period;
    /**
     * 场景
     */
    private SimpleItem scenario;
    /**
     * 是否强制执行 合并
     */
    private boolean isForceExec = false;
    /**
     * 是否集团触发合并
     */
    private boolean isCsl = false;
    /**
     * 是否是单体计算
     */
    private boolean isSingleCalc = false;
    /**
     * 是否是单体聚合
     */
    private boolean isCslInOne = false;

    /*
     * 是否是单体批量执行
     * */
    private boolean isBatchExec =  false;

    /**
     * When true, CslServiceDispatcher registers the progress id with its shutdown hook; the copies
     * it makes leave this false.
     */
    private boolean isEntryCtx = false;

    private boolean isFromRpt = false;


    private boolean isMergeSum = false;

    /*
     * 入口组织ID
     * */
    private Long entryOrgId;

    /**
     * tempids and tmpscope are handed on by reference to per-org copies, so those copies share
     * these collections.
     */
    private List<Long> tempids;

    private Map<String, Set<String>> tmpscope;

    private List<Pair<Long,String>> nowPaths;


    /**
     * Stays null until appendErrorMsg or getErrorMsg creates an empty set; being a set, a repeated
     * message is kept once.
     */
    private Set<String> errorMsg;

    /**
     * 输出日志
     */
    private boolean needOutputLog = true;

    /**
     * Free-form parameters reached through put and get, for example the orgs list read by the Mc
     * dispatchers; the map is created on first put.
     */
    private Map<Object, Object> customParams;

    private Long userId;

    private String templateNumber;
    
    private DynamicObject[] reports;
    /**
     * 是否包含不合并成员
     */
    private boolean isContainNotMergeMember = false;

    /**
     * A primitive, so it is 0 when unset; CslServiceDispatcher treats 0 as no progress record to
     * update. It also forms the first half of the business-rule log key.
     */
    private long progressId;

    /**
     * 是否跳过业务规则执行
     */
    private boolean isSkipEcRule = false;
    /**
     * 是否跳过调整处理逻辑
     */
    private boolean isSkipPcRule = false;
    /**
     * 是否跳过底稿分录的检查
     */
    private boolean isSkipCheck = false;
    /**
     * 是否跳过投资抵消
     */
    private boolean isSkipInvElim = false;
    /**
     * 是否跳过商誉底稿抵消
     */
    private boolean isSkipCommPaperElim = false;
    /**
     * 是否跳过内部交易底稿抵消
     */
    private boolean isSkipIntrElim = false;

    /**
     * 是否执行汇总合并,单体合并不执行
     */
    private boolean isMergeAll = true;

    /**
     * 汇报币种转换范围
     */
    private String cvtScope;

    /**
     * 指定币种编码
     */
    private String pcCurrencyNumber;

    /**
     * 是否保留组织维度，默认false
     */
    private boolean keepEntity = false;

    /**
     * Serves both as Jackson's creator and as the direct constructor. The JSON property for the
     * force flag is named forceExec, and this class has no setter for it, so it is fixed here.
     */
    @JsonCreator
    @SdkDeprecated
    public ExecuteContext(@JsonProperty("model") SimpleItem model,
                          @JsonProperty("org") SimpleItem org,
                          @JsonProperty("fy") SimpleItem fy,
                          @JsonProperty("period") SimpleItem period,
                          @JsonProperty("scenario") SimpleItem scenario,
                          @JsonProperty("forceExec") boolean isForceExec) {
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.model = model;
        this.isForceExec = isForceExec;
    }

    public boolean isNeedOutputLog() {
        return needOutputLog;
    }

    public void setNeedOutputLog(boolean needOutputLog) {
        this.needOutputLog = needOutputLog;
    }

    @SdkDeprecated
    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    @SdkDeprecated
    public SimpleItem getFy() {
        return fy;
    }

    @SdkDeprecated
    public SimpleItem getPeriod() {
        return period;
    }

    @SdkDeprecated
    public SimpleItem getScenario() {
        return scenario;
    }

    public void setScenario(SimpleItem scenario) {
        this.scenario = scenario;
    }

    @SdkDeprecated
    public SimpleItem getModel() {
        return model;
    }

    @SdkDeprecated
    public boolean isForceExec() {
        return isForceExec;
    }

    public boolean isCsl() {
        return isCsl;
    }

    /**
     * CslServiceDispatcher clears this flag before requesting a parent's aggregation.
     */
    public void setCsl(boolean isCsl) {
        this.isCsl = isCsl;
    }

    public boolean isSingleCalc() {
        return isSingleCalc;
    }

    /**
     * When true, CslServiceDispatcher handles the node alone instead of fanning out to its
     * children; the Mc dispatchers set it for each org they send.
     */
    public void setSingleCalc(boolean isSingleCalc) {
        this.isSingleCalc = isSingleCalc;
    }

    public boolean isCslInOne() {
        return isCslInOne;
    }

    @SdkDeprecated
    public void setCslInOne(boolean isCslInOne) {
        this.isCslInOne = isCslInOne;
    }

    public boolean isBatchExec() {
        return isBatchExec;
    }

    public void setBatchExec(boolean isBatchExec) {
        this.isBatchExec = isBatchExec;
    }

    public long getProgressId() {
        return progressId;
    }

    @SdkDeprecated
    public void setProgressId(long progressId) {
        this.progressId = progressId;
    }

    public boolean isSkipEcRule() {
        return isSkipEcRule;
    }

    @SdkDeprecated
    public void setSkipEcRule(boolean skipEcRule) {
        isSkipEcRule = skipEcRule;
    }

    public boolean isSkipPcRule() {
        return isSkipPcRule;
    }

    @SdkDeprecated
    public void setSkipPcRule(boolean skipPcRule) {
        isSkipPcRule = skipPcRule;
    }

    public boolean isSkipCheck() {
        return isSkipCheck;
    }

    @SdkDeprecated
    public void setSkipCheck(boolean skipCheck) {
        isSkipCheck = skipCheck;
    }

    public boolean isSkipInvElim() {
        return isSkipInvElim;
    }

    public boolean isEntryCtx() {
        return isEntryCtx;
    }

    @SdkDeprecated
    public void setEntryCtx(boolean entryCtx) {
        isEntryCtx = entryCtx;
    }

    public boolean isFromRpt() {
        return isFromRpt;
    }

    @SdkDeprecated
    public void setFromRpt(boolean fromRpt) {
        isFromRpt = fromRpt;
    }

    public boolean isMergeSum() {
        return isMergeSum;
    }

    public void setMergeSum(boolean mergeSum) {
        isMergeSum = mergeSum;
    }

    public List<Long> getTempids() {
        return tempids;
    }

    @SdkDeprecated
    public void setTempids(List<Long> tempids) {
        this.tempids = tempids;
    }

    public Map<String, Set<String>> getTmpscope() {
        return tmpscope;
    }

    @SdkDeprecated
    public void setTmpscope(Map<String, Set<String>> tmpscope) {
        this.tmpscope = tmpscope;
    }
    public void setSkipInvElim(boolean isSkipGenInvElim) {
        this.isSkipInvElim = isSkipGenInvElim;
    }

    /**
     * 是否跳过商誉抵消逻辑
     */
    public boolean isSkipCommPaperElim() {
        return isSkipCommPaperElim;
    }

    public void setSkipCommPaperElim(boolean skipCommPaperElim) {
        isSkipCommPaperElim = skipCommPaperElim;
    }

    /**
     * 是否跳过内部抵消逻辑
     */
    public boolean isSkipIntrElim() {
        return isSkipIntrElim;
    }

    /**
     * 设置是否跳过内部抵消逻辑
     * @param skipIntrElim
     */
    public void setSkipIntrElim(boolean skipIntrElim) {
        isSkipIntrElim = skipIntrElim;
    }

    public List<Pair<Long, String>> getNowPaths() {
        return nowPaths;
    }

    @SdkDeprecated
    public void setNowPaths(List<Pair<Long, String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    public boolean isMergeAll() {
        return isMergeAll;
    }

    /**
     * Defaults to true. When true, CslServiceDispatcher recurses into non-leaf children; when
     * false, it sends only the direct children.
     */
    public void setMergeAll(boolean mergeAll) {
        isMergeAll = mergeAll;
    }

    public boolean isContainNotMergeMember() {
        return isContainNotMergeMember;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember) {
        isContainNotMergeMember = containNotMergeMember;
    }

    /**
     * Adds every message in msg to the lazily created set; msg itself must not be null, since
     * addAll is called on it.
     */
    public void appendErrorMsg(Set<String> msg){
        if(errorMsg== null){
           errorMsg = new HashSet<>(4);
        }
         errorMsg.addAll(msg);
    }

    /**
     * Returns the live set and never null, so additions made by the caller stay in this context.
     */
    public Set<String> getErrorMsg(){
        if(errorMsg == null){
            errorMsg = new HashSet<>(4);
        }
        return errorMsg;
    }
    @JsonIgnore
    public String getBizRuleLogInfos() {

        return ScriptDebugLogInfoUtil.getCollectLogs(this.progressId + "|" + this.getOrg().number);
    }
    /**
     * Drops the logs stored under the same key that getBizRuleLogInfos builds, so the two key
     * formats must stay in step.
     */
    @JsonIgnore
    public void removeBizRuleLogInfos() {

        ScriptDebugLogInfoUtil.removeCollectLogs(this.progressId + "|" +this.getOrg().number);
    }
    /**
     * Produces the JSON text that dispatchers pass to remote services; a serialisation IOException
     * becomes a KDBizException with an empty error code.
     */
    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * Inverse of toString; malformed JSON raises a KDBizException in the same way.
     */
    public static ExecuteContext cast2Self(String json) {
        try {
           return JSONUtils.cast(json, ExecuteContext.class);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * Creates the map on first put; a later put with the same key replaces the value.
     */
    public <K,V> void put(K k, V v){
        if(customParams == null){
            customParams = new HashMap<>(16);
        }
        customParams.put(k,v);
    }

    /**
     * Returns null both when nothing was ever put and when the key is absent. The result is an
     * unchecked cast, so a wrong target type fails with ClassCastException at the caller's
     * assignment.
     */
    public <K,V> V get(K k){
        if(customParams == null){
            return null;
        }
        return (V) customParams.get(k);
    }

    public Long getEntryOrgId() {
        return entryOrgId;
    }

    public void setEntryOrgId(Long entryOrgId) {
        this.entryOrgId = entryOrgId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public DynamicObject[] getReports() {
        return reports;
    }

    public void setReports(DynamicObject[] reports) {
        this.reports = reports;
    }

    public String getCvtScope() {
        return cvtScope;
    }

    public void setCvtScope(String cvtScope) {
        this.cvtScope = cvtScope;
    }

    public String getPcCurrencyNumber() {
        return pcCurrencyNumber;
    }

    public void setPcCurrencyNumber(String pcCurrencyNumber) {
        this.pcCurrencyNumber = pcCurrencyNumber;
    }

    public boolean isKeepEntity() {
        return keepEntity;
    }

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }
}
