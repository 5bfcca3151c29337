/*
 * Works out the lock status of each cell in a report query and builds the text shown for a lock.
 * queryStatus and queryExtStatus share one pipeline. They get the access services from
 * BizStatusAccessFactory and let each prepare its data. They run beforeCheckSingle over every
 * cross-dimension combination, then checkSingle after the currency member is rewritten. Last, they
 * turn each access's matched keys into StatusResult entries. getLockMsg maps one status code to a
 * localized message, querying members, configuration or lock scopes for some codes, and falls back
 * to getDefinedLockMsg on any exception.
 */
package kd.fi.bcm.business.bizstatus;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.AbstractBizStatusAccess;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.bizstatus.access.IBizStatusAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.bizstatus.utils.BizStatusUtil;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BizStatusServer {

    /**
     * Prefix of the thread-cache key under which getDataStageStatus stores a multi-dimension lock
     * scope.
     */
    private static final String DATASTAGESTATUSACCESS = "DATASTAGESTATUSACCESS";
    /**
     * Each phase of the status queries calls startWatch before it and info after it, so the log
     * shows the time spent per phase.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BizStatusServer.class);

    /**
     * 此处代表和兄弟组“有效集团”有关的权限控制 保持一致
     */
    public final static List<Integer> hasRedirectMember = new ArrayList<>(16);

    static {
        // These four codes are the ones whose result is removed when the redirect-member access
        // also matched the same key.
        hasRedirectMember.add(StatusCodeEnum.NoPermControl.getCode());
        hasRedirectMember.add(StatusCodeEnum.ValidCrossControl.getCode());
        hasRedirectMember.add(StatusCodeEnum.MemberSelfControl.getCode());
        hasRedirectMember.add(StatusCodeEnum.ValidCalAccControl.getCode());
    }

    /**
     * Returns a map from packed cell key to its status result. It returns an empty map when there
     * is no command info, or when cross dimensions exist without a fixed-member cross.
     */
    public static Map<String, StatusResult> queryStatus(BizStatusContext ct) {

        Map<String, StatusResult> results = new HashMap<>(16);

        // Without command info there are no combinations to check, so the empty map is returned.
        if (ct.getQueryCommandInfo() == null) {
            return results;
        }
        QueryStatusCommandInfo commandInfo = ct.getQueryCommandInfo();
        // 如果是明细的横纵展开 暂时不处理权限红绿灯
        if (!commandInfo.getCrossDimensions().isEmpty() && !commandInfo.isExitFixMemCross()) {
            return results;
        }
        // status code and color
        Map<Integer, String> statusAndColorInfo = BizStatusUtil.getStatusAndColorInfo();

        // 构造access服务
        List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ct);
        // Every access is first given the whole list, then prepares its data unless checkStatus
        // cuts it off by the stop code.
        acclist.forEach(e -> {
            log.startWatch();
            // 添加其他access,用于遇到短路识别正确
            e.addOtherAccess(acclist);
            // 检查过滤数据条件
            if (!checkStatus(ct, e)) {
                e.perPareData();// 数据预处理
            }
            log.info(String.format("status perPareData -->%s", e.getClass().getName()));
        });

        log.startWatch();
        // First pass over the combinations. The inner loop stops at the first access that
        // checkStatus cuts off, so accesses after it in the list get no beforeCheckSingle call for
        // that combination.
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            for (IBizStatusAccess access : acclist) {
                // 检查过滤数据条件
                if (checkStatus(ct, access)) {
                    break;
                }
                access.beforeCheckSingle(comb);
            }
        });
        log.info("access status beforeCheckSingle -->spantime");

        log.startWatch();
        Map<String, String> keyMap = new HashMap<>(16);
        String modelNumber = ct.getQueryCommandInfo().getModelNumber();
        // The model id keys the thread cache, so the CM043 configuration is read once per thread
        // and model.
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        // 当前组织是否在配置的兄弟组组织范围内
        Pair<Object, Set<String>> isOpen2ExtOrgs = (Pair<Object, Set<String>>) ThreadCache.get("isOpen2ExtOrgs" + modelId, () -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
        // Recorder is a mutable holder that the later lambda can read. isextorg becomes true only
        // when CM043 is enabled, the query has an Entity common dimension, and that entity's real
        // number is in the configured org set.
        Recorder<Boolean> isextorg = new Recorder<>(false);
        if(ConfigServiceHelper.resolverConfigParam(isOpen2ExtOrgs.p1) && commandInfo.getCommonDims()!= null && commandInfo.getCommonDims().containsKey(DimTypesEnum.ENTITY.getNumber())){
            //判断是否包括Entity成员
            String par_sonNum = (String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
            // Element 1 of the Entity common-dimension array is the member number. Its number as
            // stored in the member tree is cached per thread under "on" plus that number.
            String orgRealNum = (String) ThreadCache.get("on" + par_sonNum, () -> MemberReader.findMemberByNumber(modelNumber,DimTypesEnum.ENTITY.getNumber(),par_sonNum).getNumber());
            if(isOpen2ExtOrgs.p2.contains(orgRealNum)){
                isextorg.setRecord(true);
            }
        }
        boolean commonDimInPV = ct.getQueryCommandInfo().isCommonDimInPV();
        // When the common dimensions sit in the page view, the currency is converted once on the
        // fixed dimension. Every combination then gets that currency instead of being converted on
        // its own.
        Recorder<String> cyNum = new Recorder<>("");
        if (commonDimInPV) {
            cyNum.setRecord(convertEcOrDc(ct.getQueryCommandInfo().getFixDimension(), ct.getQueryCommandInfo().getModelNumber()));
        }
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            // key1 is packed before the currency rewrite and key2 after it. For example, Currency
            // "DC" resolved to a member X gives a key2 holding X. keyMap then maps key2 back to
            // key1, so results are stored under the key the caller asked with as well.
            String key1 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);

            if (!commonDimInPV) {
                convertEcOrDc(comb, modelNumber);
            } else if (StringUtils.isNotEmpty(cyNum.getRecord())) {
                comb.put(DimTypesEnum.CURRENCY.getNumber(), cyNum.getRecord());
            }
            String key2 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);

            if (!key1.equals(key2)) {
                keyMap.put(key2, key1);
            }
            // Accesses are checked in list order. A non-redirect access whose checkSingle is true
            // stops the loop, so later accesses are not checked for that combination. The
            // redirect-member access never stops the loop, and it is skipped entirely when
            // isextorg is true.
            for (IBizStatusAccess access : acclist) {
                /* 兄弟组有效实体， 优先级要最低，
                 * 即在非普通成员情况下禁止查询其他权限管控项*/
                boolean isNoCheckRedictAccess = StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode();
                // 例外：数据采集界面并且配置了支持兄弟组 为true 的情况
                // 提供了单独配置控制
                if (isNoCheckRedictAccess || !isextorg.getRecord()) {
                    if (access.checkSingle(comb)) {
                        if (isNoCheckRedictAccess) {
                            //直接跳出循环，不更新后续状态
                            break;
                        }
                    }
                }
            }
        });
        log.info("access status checkSingle -->spantime");
        log.startWatch();
        Map<String, StatusResult> redirectResults = new HashMap<>(16);
        //先处理 权限管控 ，最后处理和兄弟组一致的权限
        acclist.forEach(access -> {
            access.getMatchKey().forEach(key -> {
                StatusResult sr = new StatusResult(key, access.getStatusCode());
                // The per-key special color wins over the code's color from the status table, and
                // an empty table color leaves the result's default.
                String color = BizStatusUtil.getColorByStatusCode(statusAndColorInfo, access.getStatusCode());
                if (access.getSpecialColor().containsKey(key)) {
                    sr.setColor(access.getSpecialColor().get(key));
                } else if (StringUtils.isNotEmpty(color)) {
                    sr.setColor(color);
                }
                //对兄弟组有效集团保持和兄弟组有效集团 权限管控 一致
                if (StatusCodeEnum.RedirectMemberAccess.getCode() == access.getStatusCode()) {
                    //禁用制单中 判断为错时 同样也能是红灯
                    AbstractBizStatusAccess bizaccess = (AbstractBizStatusAccess) access;
                    //如果匹配上 禁用制单 判断为错的情况，可以着红灯，其他情况 均不报红
                    if (!bizaccess.getTwiceMatchKey().contains(key)) {
                        // The cast requires the redirect access to extend AbstractBizStatusAccess.
                        // Keys it also matched a second time are left out, so only the remaining
                        // keys can cancel other results below.
                        redirectResults.put(key, sr);
                    }
                } else {
                    // Non-redirect results are stored under the converted key and, through keyMap,
                    // under the key before conversion.
                    results.put(key, sr);
                    if (keyMap.get(key) != null) {
                        results.put(keyMap.get(key), sr);
                    }
                }
            });
        });
        // A key matched by the redirect access loses its result when that result's code is one of
        // hasRedirectMember. The redirect result itself is never added, so such a key ends with no
        // entry at all.
        for (String key : redirectResults.keySet()) {
            //在获取的管控结果中 匹配到管控 禁用制单的情况下 不再查看兄弟组有效集团的权限
            if (results.get(key) != null && hasRedirectMember.contains(results.get(key).getStatusCode())) {
                results.remove(key);
            }
        }
        log.info("access status StatusResult -->spantime");
        return results;
    }

    /**
     * Same pipeline as queryStatus without addOtherAccess, the CM043 org check, colors or the
     * second-match exclusion. Here the redirect-member access is always checked.
     */
    public static Map<String, StatusResult> queryExtStatus(BizStatusContext ct) {

        Map<String, StatusResult> results = new HashMap<>(16);

        if (ct.getQueryCommandInfo() == null) {
            return results;
        }

        // 构造access服务
        List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ct);
        // Unlike queryStatus, accesses are not told about each other before preparing data.
        acclist.forEach(e -> {
            log.startWatch();
            // 检查过滤数据条件
            if (!checkStatus(ct, e)) {
                e.perPareData();// 数据预处理
            }
            log.info(String.format("status perPareData -->%s", e.getClass().getName()));
        });

        log.startWatch();
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            for (IBizStatusAccess access : acclist) {
                // 检查过滤数据条件
                if (checkStatus(ct, access)) {
                    break;
                }
                access.beforeCheckSingle(comb);
            }
        });

        log.info("access status beforeCheckSingle -->spantime");
        log.startWatch();

        // 折算货币 ECOrDC
        boolean commonDimInPV = ct.getQueryCommandInfo().isCommonDimInPV();
        Recorder<String> cyNum = new Recorder<>("");
        if (commonDimInPV) {
            // The conversion writes the resolved currency into the fixed-dimension map itself and
            // returns it. An empty result leaves each combination's currency as it is.
            cyNum.setRecord(convertEcOrDc(ct.getQueryCommandInfo().getFixDimension(), ct.getQueryCommandInfo().getModelNumber()));
        }

        Map<String, String> keyMap = new HashMap<>(16);
        // key1 and key2 follow the same rule as in queryStatus: the converted key maps back to the
        // original one.
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            String key1 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);

            // 折算货币
            if (!commonDimInPV) {
                convertEcOrDc(comb, ct.getQueryCommandInfo().getModelNumber());
            } else if (StringUtils.isNotEmpty(cyNum.getRecord())) {
                comb.put(DimTypesEnum.CURRENCY.getNumber(), cyNum.getRecord());
            }
            String key2 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);

            if (!key1.equals(key2)) {
                keyMap.put(key2, key1);
            }
            for (IBizStatusAccess access : acclist) {
                // A true check stops the loop only for non-redirect accesses. The redirect access
                // is always checked and never ends the loop.
                if (access.checkSingle(comb) && StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode()) {
                    break;
                }
            }
        });
        log.info("access status checkSingle -->spantime");
        log.startWatch();
        // 兄弟组有效集团的结果
        Map<String, StatusResult> redirectResults = new HashMap<>(16);
        // Same merge as queryStatus but with no color. Every redirect match goes into
        // redirectResults and can cancel a hasRedirectMember result for that key.
        acclist.forEach(access -> {
            access.getMatchKey().forEach(key -> {
                StatusResult sr = new StatusResult(key, access.getStatusCode());
                if (StatusCodeEnum.RedirectMemberAccess.getCode() == access.getStatusCode()) {
                    redirectResults.put(key, sr);
                } else {
                    results.put(key, sr);
                    if (keyMap.get(key) != null) {
                        results.put(keyMap.get(key), sr);
                    }
                }
            });
        });
        for (String key : redirectResults.keySet()) {
            if (results.get(key) != null && hasRedirectMember.contains(results.get(key).getStatusCode())){
                results.remove(key);
            }
        }
        log.info("access status StatusResult -->spantime");
        return results;
    }

    /**
     * Returns true when the stop flag is set and the access's code comes after the stop code in
     * the query-type list. For example, with types [3, 7, 9] and stop code 7, access 9 (index 2 >
     * 1) is cut off and access 3 is not. An access code missing from the list gives -1 and is
     * never cut off. A stop code missing from the list gives -1, so every listed access is cut
     * off.
     */
    private static boolean checkStatus(BizStatusContext ct, IBizStatusAccess e) {
        return ct.isStopPreData() && ct.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(e.getStatusCode())
                > ct.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(ct.getStopBizCode());
    }

    /**
     * Resolves a "DC" currency member to a concrete currency through the org's translation
     * settings. It writes the result back into the given map and returns it; any other value is
     * returned unchanged.
     */
    private static String convertEcOrDc(Map<String, String> dimAndmem, String modelNumber) {
        //未勾选至少一个维度时，直接返回
        if (dimAndmem.containsKey(PresetConstant.ENTITY_DIM) && PresetConstant.ENTITY_DIM.equals(dimAndmem.get(PresetConstant.ENTITY_DIM))) {
            // An Entity entry whose value is the Entity dimension number itself means no org
            // member is set, so no lookup is done.
            return dimAndmem.get(DimTypesEnum.CURRENCY.getNumber());
        }
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        for (Map.Entry<String, String> m : dimAndmem.entrySet()) {
            String currency = null;
            // Only a Currency entry equal to "DC" triggers the lookup. It uses the Entity member's
            // id and the Process and Currency entries of the same map.
            if (DimTypesEnum.CURRENCY.getNumber().equals(m.getKey()) && "DC".equals(m.getValue())) {
                Long orgId = MemberReader.findMemberByNumber(modelNumber, "Entity", dimAndmem.get("Entity")).getId();
                currency = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, dimAndmem.get("Process"), dimAndmem.get("Currency"), 0L, 0L).p2;
            }
            // A null p2 leaves the entry as it is and the scan goes on. The first non-null
            // currency is written into the map and returned at once.
            if (currency != null) {
                m.setValue(currency);
                return currency;
            }
        }
        return dimAndmem.get(DimTypesEnum.CURRENCY.getNumber());
    }


    /**
     * Builds the message for status code code against the query's first combination or its fixed
     * dimension. Codes not handled by the switch give an empty string. Any exception is logged and
     * the message from getDefinedLockMsg is used instead.
     */
    public static String getLockMsg(BizStatusContext _ctx, int code) {

        String lockMsg = "";

        try {

            String modelNumber = _ctx.getQueryCommandInfo().getModelNumber();
            long modelId = MemberReader.findModelIdByNum(modelNumber);
            Map<String, String> dimNum2Names = MemberReader.getDimNumberMapNameById(modelId);
            StatusCodeEnum bizcode = StatusCodeEnum.of(code);
            switch (bizcode) {

                case RootEntity:

                    lockMsg = ResManager.loadKDString("组织根节点不能编辑。", "BizStatusServer_1", "fi-bcm-business");
                    break;
                case ValidEntityControl:
                case ValidCrossControl:

                    lockMsg = ResManager.loadKDString("有效组合已锁定。", "BizStatusServer_2", "fi-bcm-business");
                    break;
                case NoPermControl:

                    lockMsg = ResManager.loadKDString("当前用户无权限。", "BizStatusServer_3", "fi-bcm-business");
                    break;
                case MemberSelfControl: {

                    // An exchange-rate org gets its own message first. Otherwise the first
                    // combination is scanned for the member that caused the lock.
                    String orgNumber = _ctx.getQueryCommandInfo().getCompCrossMembs(0).get(DimTypesEnum.ENTITY.getNumber());
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and(new QFilter("number", "=", orgNumber));
                    DynamicObject org = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "isexchangerate", new QFilter[]{qFilter});
                    if (org != null && org.getBoolean("isexchangerate")) {
                        lockMsg = ResManager.loadKDString("汇率组织无法修改数据。", "BizStatusServer_4", "fi-bcm-business");
                        break;
                    }
                    Table<String, String, String> assoMembs = HashBasedTable.create();
                    if(_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())){
                        String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
                        String orgRealNum = (String) ThreadCache.get("on" + par_sonNum, () -> MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(),DimTypesEnum.ENTITY.getNumber(),par_sonNum).getNumber());
                        // For audit trail CWP with process ERAdj, all associated members of the
                        // model are used. Otherwise the associated members exclude the real org.
                        // Each table is cached per thread under its own key.
                        boolean isCWP = "CWP".equals(_ctx.getQueryCommandInfo().getFixDimension().get(DimTypesEnum.AUDITTRIAL.getNumber())) && "ERAdj".equals(_ctx.getQueryCommandInfo().getFixDimension().get(DimTypesEnum.PROCESS.getNumber()));
                        if(isCWP){
                            assoMembs = (Table)ThreadCache.get("assoMembInModel" + modelId, () -> {
                                return AssoStorageMemUtil.getAllAssoMembers(_ctx.getQueryCommandInfo().getModelNumber());
                            });
                        }else{
                            assoMembs = (Table)ThreadCache.get("assoMembInModelExOrg" + modelId + "_" + orgRealNum, () -> {
                                return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),orgRealNum);
                            });
                        }
                    }
                    lockMsg = ResManager.loadKDString("%1$s %2$s非明细或标签类等本身属性控制锁定。", "BizStatusServer_5", "fi-bcm-business");
                    // Each member is first swapped for its associated member if the table maps it.
                    // Leaf members that are not labels are skipped. The first non-leaf or label
                    // member fills the dimension name and member number, and if none is found the
                    // template is returned with its placeholders unfilled.
                    for (Map.Entry<String, String> entry : _ctx.getQueryCommandInfo().getCompCrossMembs(0).entrySet()) {

                        String dim = entry.getKey();
                        String memNum = entry.getValue();
                        if(assoMembs.contains(dim,memNum)){
                            memNum = assoMembs.get(entry.getKey(),entry.getValue());
                        }
                        IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), dim, memNum);
                        if (member.isLeaf() && StorageTypeEnum.LABEL != member.getStorageType()) {

                            continue;
                        }
                        lockMsg = String.format(lockMsg, dimNum2Names.get(dim), memNum);
                        break;
                    }
                    break;
                }
                case ValidCalAccControl:

                    lockMsg = ResManager.loadKDString("科目计算属性锁定", "BizStatusServer_6", "fi-bcm-business");
                    break;
                case InnerLogicGenerate:

                    lockMsg = ResManager.loadKDString("倒挤逻辑控制锁定。", "BizStatusServer_7", "fi-bcm-business");
                    break;
                case PCControl: {
                    // Fixed dimensions are used when there are no cross dimensions, otherwise the
                    // first combination, as in ContextFilterData.
                    Map<String, String> dimMenNumMap;
                    if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty()) {
                        dimMenNumMap = _ctx.getQueryCommandInfo().getFixDimension();
                    } else {
                        dimMenNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
                    }
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.ENTITY.getNumber()));
                    IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.SCENARIO.getNumber()));
                    IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.YEAR.getNumber()));
                    IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.PERIOD.getNumber()));
                    lockMsg = ResManager.loadKDString("折算币锁定。", "BizStatusServer_8", "fi-bcm-business");
                    BaseData baseData = new BaseData(modelId, sceneNode, yearNode, periodNode);
                    // The translated-currency message stands only when the org auto-converts for
                    // this scenario, year and period. Otherwise the cell is reported as not
                    // enterable.
                    if (!ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(orgNode))) {
                        lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_9", "fi-bcm-business");
                    }
                    break;
                }
                case BLFYControl:

                    lockMsg = ResManager.loadKDString("年初数结转不可修改控制锁定。", "BizStatusServer_10", "fi-bcm-business");
                    // When the CM001 boolean parameter of the model is on, the carry-forward
                    // message is replaced by the generic not-enterable one.
                    boolean bPerationControl = ConfigServiceHelper.getBoolParam(modelId, "CM001");
                    if (bPerationControl) {
                        lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_9", "fi-bcm-business");
                    }
                    break;
                case InitPeriodControl:

                    lockMsg = ResManager.loadKDString("期间初始化期初数控制锁定。", "BizStatusServer_11", "fi-bcm-business");
                    break;
                case PeriodManageControl:

                    lockMsg = ResManager.loadKDString("当前期间未开启或已关闭，无法修改数据。", "BizStatusServer_12", "fi-bcm-business");
                    break;
                case AdjustPeriodControl: {
                    // The message names the adjustment period and fiscal year taken from the first
                    // combination.
                    Map<String, String> dimMemNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
                    lockMsg = String.format(ResManager.loadKDString("调整期%1$s在财年%2$s未启用，不允许录入或保存数据。", "BizStatusServer_19", "fi-bcm-business")
                            , dimMemNumMap.get(DimTypesEnum.PERIOD.getNumber()), dimMemNumMap.get(DimTypesEnum.YEAR.getNumber()));
                    break;
                }
                case DataFlowControl: {
                    // The checks run in order: archive, then a submitted default-currency flow
                    // only when isDC is true, then a submitted translated-currency flow. If none
                    // holds, the message stays empty.
                    ContextFilterData filterData = ContextFilterData.getContextFilterData(_ctx);
                    McStatus mcStatus = DataFlowControlStatusAccess.getMcStatus(filterData.model.id, filterData.org.id, filterData.scene.id, filterData.year.id,
                            filterData.period.id);
                    if (mcStatus.getArchive().isArchive()) {
                        lockMsg = String.format(ResManager.loadKDString("该组织的智能合并默认币流程已归档，数据不可编辑。", "BizStatusServer_25", "fi-bcm-business"));
                    } else if (mcStatus.getFlow().isSubmit() && isDC(_ctx)) {
                        lockMsg = String.format(ResManager.loadKDString(
                                "该组织的智能合并默认币流程已锁定，数据不可编辑。", "BizStatusServer_14",
                                "fi-bcm-business"));
                    } else if (mcStatus.getPcFlow().isSubmit()) {
                        lockMsg = String.format(ResManager.loadKDString(
                                "该组织的智能合并折算币流程已锁定，数据不可编辑。", "BizStatusServer_24",
                                "fi-bcm-business"));
                    }
                    break;
                }
                case DataStageArchiveAccess: {
                    lockMsg = String.format(ResManager.loadKDString("当前情景财年期间已归档，数据不可编辑。",
                            "BizStatusServer_21", "fi-bcm-business"));
                    break;
                }
                case DataStageStatusAccess: {
                    if (isDC(_ctx)) {
                        // Both branches read the same lock status and take p1 of its first stage
                        // entry as the stage name. Only the default-currency or
                        // translated-currency wording differs.
                        Pair<Boolean, List<Pair<String, String>>> lock = getDataStageStatus(_ctx, modelId);
                        lockMsg = String.format(ResManager.loadKDString(
                                "当前组织的智能合并默认币流程%s阶段已锁定，数据不可编辑。", "BizStatusServer_22",
                                "fi-bcm-business"), lock.p2.get(0).p1);
                    } else {
                        Pair<Boolean, List<Pair<String, String>>> lock = getDataStageStatus(_ctx, modelId);
                        lockMsg = String.format(
                                ResManager.loadKDString("当前组织的智能合并折算币流程%s阶段已锁定，数据不可编辑。", "BizStatusServer_23", "fi-bcm-business"),
                                lock.p2.get(0).p1);
                    }
                    break;
                }
                case ReportStatusControl:

                    lockMsg = ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business");
                    break;
                case InputMemberControl:

                    lockMsg = ResManager.loadKDString("当前审计线索或者过程不能直接录数。", "BizStatusServer_13", "fi-bcm-business");
                    break;
                case OnlyReadTemplate:

                    lockMsg = ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business");
                    break;

                case LockInTemplateStyle:
                    lockMsg = ResManager.loadKDString("模板内设置锁定。", "BizStatusServer_17", "fi-bcm-business");
                    break;

                case PermissionControl:
                    lockMsg = ResManager.loadKDString("成员权限只读控制锁定。", "BizStatusServer_18", "fi-bcm-business");
                    break;

                case ICVersionControlAccess:
                    lockMsg = ResManager.loadKDString("当前期间该成员在此往来组织浮动范围内不生效。", "BizStatusServer_20", "fi-bcm-business");

                    break;
                default:
                    break;
            }

        } catch (Exception e) {

            log.error(e);
            lockMsg = getDefinedLockMsg(code);
        }

        return lockMsg;
    }

    /**
     * Creates each defined access class through its no-arg constructor and returns the message of
     * the first whose status code equals code. A class that fails to construct is logged and
     * skipped, and an empty string is returned when nothing matches.
     */
    public static String getDefinedLockMsg(int code) {

        for (Class<? extends IBizStatusAccess> accesss : QueryStatusCommandInfo.getDefinedAccess()) {
            try {
                Constructor<? extends IBizStatusAccess> cons = accesss.getConstructor();
                IBizStatusAccess instance = (IBizStatusAccess) cons.newInstance();
                if (instance.getStatusCode() != code) {

                    continue;
                }
                return instance.getMessage();

            } catch (Exception e) {

                log.error(e);
            }
        }

        return "";
    }

    /**
     * Holds the model, org, scenario, year and period of the queried cell as SimpleVo values. The
     * constructor leaves model null, and getContextFilterData sets it.
     */
    public static class ContextFilterData {

        public SimpleVo model, org, scene, year, period;

        public ContextFilterData(SimpleVo org, SimpleVo scene, SimpleVo year, SimpleVo period) {

            this.org = org;
            this.scene = scene;
            this.year = year;
            this.period = period;
        }

        /**
         * Members come from the fixed dimension when there are no cross dimensions, otherwise from
         * the first cross combination. Each member number is resolved through its dimension's
         * tree.
         */
        public static ContextFilterData getContextFilterData(BizStatusContext _ctx) {

            String modelNumber = _ctx.getQueryCommandInfo().getModelNumber();
            long modelId = MemberReader.findModelIdByNum(modelNumber);
            Map<String, String> dimMenNumMap;
            if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty()) {
                dimMenNumMap = _ctx.getQueryCommandInfo().getFixDimension();
            } else {
                dimMenNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
            }
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.ENTITY.getNumber()));
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.SCENARIO.getNumber()));
            IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.YEAR.getNumber()));
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.PERIOD.getNumber()));
            ContextFilterData filterData = new ContextFilterData(SimpleVo.newOne(orgNode), SimpleVo.newOne(sceneNode), SimpleVo.newOne(yearNode), SimpleVo.newOne(periodNode));
            filterData.model = SimpleVo.newOne(modelNumber, modelId);
            return filterData;
        }
    }

    /**
     * @return <是否锁定，锁定阶段描述>
     */
    private static Pair<Boolean, List<Pair<String, String>>> getDataStageStatus(BizStatusContext _ctx, long modelId) {
        Map<String, String> comb;
        if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty()) {
            comb = _ctx.getQueryCommandInfo().getFixDimension();
        } else {
            comb = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
        }
        String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
        String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
        String orgNum = comb.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode orgTreeNode = BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(),
                DimTypesEnum.ENTITY.getNumber(), orgNum);
        String cyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
        String bpNum = comb.get(DimTypesEnum.PROCESS.getNumber());
        cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgTreeNode.getId(), bpNum, cyNum, 0L, 0L).p2;
        String finalCyNum = cyNum;
        // The scope is cached per thread under a key of its org, scenario, year, period and currency.
        MultiDimLockScope multiLockScope = (MultiDimLockScope) ThreadCache.get(DATASTAGESTATUSACCESS + "|" + modelId + "|" + orgTreeNode.getNumber()
                + "|" + sceneNum + "|" + yearNum + "|" + periodNum + "|" + finalCyNum, ()->{
            return MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(modelId, orgTreeNode.getNumber(), sceneNum, yearNum, periodNum, finalCyNum);
        });
        if (_ctx.getExtendInfo() != null) {
            Set<Long> stageIds = ExtDataLockServiceHelper.getDataLockStageIds(modelId, _ctx.getExtendInfo());
            return multiLockScope.isLockedForExtendDim(null, stageIds);
        }
        // The Entity entry is replaced by the number read from the member tree before the lock
        // check. This changes the command info's own map.
        comb.put(DimTypesEnum.ENTITY.getNumber(), orgTreeNode.getNumber());
        return multiLockScope.isLocked(comb);
    }

    /**
     * @param _ctx
     * @return true 默认币，false 折算币
     */
    public static boolean isDC(BizStatusContext _ctx) {
        Map<String, String> comb;
        if (_ctx.getQueryCommandInfo().getCrossDimensions().isEmpty()) {
            comb = _ctx.getQueryCommandInfo().getFixDimension();
        } else {
            comb = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
        }
        String orgNum = comb.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode orgTreeNode = BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(),
                DimTypesEnum.ENTITY.getNumber(), orgNum);
        String currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
        String orgCurrencyNum = null;
        // The org's own currency is read only when the member was found. For a missing org only
        // "DC" or "EC" can return true.
        if (!IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(orgTreeNode.getNumber())) {
            orgCurrencyNum = orgTreeNode.getCurrency();
        }
        // For example, with an org whose currency is CNY, a cell currency of CNY returns true and
        // USD returns false.
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
            return true;
        }
        return false;
    }
}
