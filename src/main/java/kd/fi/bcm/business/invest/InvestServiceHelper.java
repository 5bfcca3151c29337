/*
 * Supports the investment and equity parts of consolidation: checks whether an organization may be
 * edited, resolves effective organizations under a consolidation node, queries share relations and
 * change entries, copies consolidation settings from one period to another, and records the
 * results of business-rule runs. Period copy runs from periodCopy to copyMergeInfo, which collects
 * the selected consolidation nodes and drops targets that are ineffective, closed, lack write
 * permission or are submitted. It then hands a parameter map to copyMergerStruct or
 * copyMergerModule and turns the collected reasons into text with buildResult. Merge-structure
 * settings and change-type models use a two-level cache: a thread cache first, then a
 * Base64-serialized application cache, keyed by packMergeCacheKey. Code that writes
 * bcm_mergestructinfo must then call clearMergeStructInfoSettingCache for that model, scenario,
 * year and period, or later reads in other threads keep the old table.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.changecase.InvChangeDataCaseScheme;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless static helper; all shared state lives in the thread cache and the application cache,
 * reached through the key prefixes below.
 */
public class InvestServiceHelper {

    // 缓存 key 前缀
    private static final String CACHEKEY_INVCHANGETYPEMODEL = "InvChangetypeModelCache";
    /**
     * Prefix of the merge-structure cache key; packMergeCacheKey appends model, scenario, year and
     * period ids, so each period has its own cached table.
     */
    private static final String CACHEKEY_MERGESTRUCTINFOSETTING = "MergeStructInfoSettingCache";
    /**
     * Shared watch logger; the copy methods log a failure here before rethrowing it as a business
     * exception.
     */
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvestServiceHelper.class);
    /**
     * Select list for bcm_invchangeentry used by both queryInvChangeEntry overloads; it holds the
     * base change amount plus five groups of conversion currency, rate and converted amount.
     */
    public static final String INVCHANGEENTRY = "shareholder,holderec,changedate,changetype,changeamount,account," +
            "remark,cvt1currenyid,rate1id,change1amount,cvt2currenyid,rate2id,change2amount,cvt3currenyid,rate3id," +
            "change3amount,cvt4currenyid,rate4id,change4amount,cvt5currenyid,rate5id,change5amount";
    /**
     * Reduced select list for bcm_invsharerela used by queryInvShareRela(long), which has no
     * share-case filter.
     */
    public static final String INVSHARERELA = "shareholder,changetype,invchangetype,sharescale,investdate," +
            "isout,investamount,holderec,remark,changescale,iscontrol";
    /**
     * Fuller select list for bcm_invsharerela that adds ids, investee, currency, audit fields,
     * model and share case to the reduced list.
     */
    public static final String INVSHARERELAFIELD = "id,shareholder,investeecompany,changescale,sharescale,investdate," +
            "isout,investamount,holderec,invcompanycurrency,remark,creatorid,createtime,modifierid,modifytime,model," +
            "sharecase,changetype,iscontrol,invchangetype";

    /**
     * Modules that periodCopy processes, in this order: merge node, merge structure, investment
     * relation, dynamic share-type relation; COPY_ALL_STRUCT is not a module but a flag read while
     * the merge-structure module runs.
     */
    private static final String[] copyModuleName = {
            InvCopyModuleEnum.MERGE_NODE.type(),
            InvCopyModuleEnum.MERGE_STRUCT.type(), InvCopyModuleEnum.INVEST_REF.type(),
            InvCopyModuleEnum.DYNAMICTYPE_REF.type()
    };

    /**
     * 检查功能初始化服务
     */
    public static void checkInitUpgradeService(String upgradeField, Class<? extends BcmUpgradeService> upgradeServiceClass) {
        // Every property of the status config entity is selected, so the object saved after an
        // upgrade carries all its columns.
        String selectProperties = String.join(",", DynUtils.getDynamicTypeProperties("bcm_invupstatusconfig"));
        // The filter 1 = 1 loads the one config row if it exists; null means no upgrade has ever
        // been recorded.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(
                "bcm_invupstatusconfig",
                selectProperties,
                new QFBuilder("1", "=", 1)
                        .toArray()
        );
        // 已升级 直接返回
        if (config != null && config.getBoolean(upgradeField)) {
            return;
        }

        // 初始化历史数据
        PlatUtil.tryDLock("checkInitUpgradeService", "checkInitUpgradeService", false, 600_000, dc -> {
            DynamicObject configCopy = BusinessDataServiceHelper.loadSingle(
                    "bcm_invupstatusconfig",
                    selectProperties,
                    new QFBuilder("1", "=", 1)
                            .toArray()
            );
            // On first use there is no config row, so a new one is created and saved once the
            // upgrade succeeds.
            if (configCopy == null) {
                configCopy = BusinessDataServiceHelper.newDynamicObject("bcm_invupstatusconfig");
            }
            if (!configCopy.getBoolean(upgradeField)) {
                try {
                    // The upgrade class is built through its no-argument constructor, and the flag
                    // is set only after upgrade() returns; a failing upgrade leaves the flag false
                    // so the next call tries again, with the cause wrapped in a RuntimeException.
                    upgradeServiceClass.newInstance().upgrade();
                    configCopy.set(upgradeField, "1");
                    SaveServiceHelper.save(new DynamicObject[]{configCopy});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * 检查组织是否能操作
     */
    public static void checkOrgAccessible(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        // 体系 情景 财年 期间 组织 非空校验
        checkParamIsNull(modelId, sceneId, yearId, periodId, orgId);

        // 组织 维度 节点
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The root member "Entity" and an unknown id are both rejected, so a concrete organization
        // must be chosen before any later check runs.
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode
                || "Entity".equals(orgNode.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "InvestServiceHelper_29", "fi-bcm-business"));
        }

        // 情景 维度 节点
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
        // 财年 维度 节点
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        // 期间 维度 节点
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);

        // 归档状态不做拦截
        if (LockScopeServiceHelper.isExistArchiving(modelId, sceneNode.getNumber(),
                fyNode.getNumber(), periodNode.getNumber())) {
        }

        // 验证组织是否具有操作权限
        if (!PermissionServiceImpl.getInstance(modelId).hasWritePerm(orgNode.getDimId(), orgNode.getId())) {
            // Checks run in a fixed order (write permission, open data period, quote lock, report
            // status), and the first that fails throws, so only one reason is reported per call.
            throw new KDBizException(String.format(ResManager.loadKDString("当前组织%s无写入权限。", "InvestServiceHelper_33", "fi-bcm-business"), orgNode.getNumber()));
        }

        // 验证组织是否允许操作数据(通过检测其数据期间是否打开实现)
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012")
                && !PeriodSettingHelper.checkPeriodStatus(modelId, orgNode.getNumber(), sceneId, yearId, periodId, "datastatus")) {
            // Reached only when model parameter CM012 is on and the organization's "datastatus"
            // period status for this scenario, year and period is not open.
            throw new KDBizException(String.format(ResManager.loadKDString("当前组织%s数据期间已关闭或未开启，无法进行操作。", "InvestServiceHelper_30", "fi-bcm-business"), orgNode.getNumber()));
        }

        // 验证组织是否被引用
        if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId, orgId)) {
            // Rejects the organization when MergeControlHelper reports it quote-locked for the
            // given period.
            throw new KDBizException(String.format(ResManager.loadKDString("当前组织%s未开启版本化。", "InvestServiceHelper_31", "fi-bcm-business"), orgNode.getNumber()));
        }

        // 验证组织默认币种报表是否报表状态为已提交或已归档
        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, sceneId, yearId, periodId, orgId);
        // Submission is read from the flow status of the organization's McStatus for this period;
        // a submitted default-currency report blocks the operation.
        if (mcStatus.getFlow().isSubmit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前组织%s默认币报表状态为“已提交”或者“已归档”，无法进行操作。", "InvestServiceHelper_32", "fi-bcm-business"), orgNode.getNumber()));
        }
    }

    /**
     * 对传入的参数进行非空检查。
     */
    public static void checkParamIsNull(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        // Zero stands for "not chosen". Model, scenario, year, period and organization are checked
        // in that order, so with model 5 and scenario 0 the scenario message is thrown.
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("体系不可为空", "InvestServiceHelper_24", "fi-bcm-business"));
        }

        if (sceneId == 0) {
            throw new KDBizException(ResManager.loadKDString("情景不可为空", "InvestServiceHelper_25", "fi-bcm-business"));
        }

        if (yearId == 0) {
            throw new KDBizException(ResManager.loadKDString("财年不可为空", "InvestServiceHelper_26", "fi-bcm-business"));
        }

        if (periodId == 0) {
            throw new KDBizException(ResManager.loadKDString("期间不可为空", "InvestServiceHelper_27", "fi-bcm-business"));
        }

        if (orgId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织", "InvestServiceHelper_28", "fi-bcm-business"));
        }
    }

    /**
     * 查询变动数据方案
     */
    public static Map<Long, InvChangeDataCaseScheme> queryInvChangeDataCaseSchemes(long modelId, Collection<?> caseIds) {
        // Loads the case headers by id; an id with no row is simply absent from the result map.
        DynamicObject[] caseDyns = BusinessDataServiceHelper.load(
                caseIds.toArray(),
                EntityMetadataCache.getDataEntityType("bcm_invchangecaseentity")
        );

        // All entries for every requested case come back in one query ordered by "sort" and are
        // grouped by parent case id; each list keeps the sort order of the query.
        QFBuilder qfBuilder = new QFBuilder("invchangecase.id", "in", caseIds);
        Map<Long, List<DynamicObject>> case2Entries = Arrays.stream(
                        BusinessDataServiceHelper.load("bcm_invchangecaseentry",
                                "number,name,invchangecase,computetype,sort,issinglemapentry,issinglemapentry.membid,issinglemapentry.dimid,issinglemapentry.dimnumber,issinglemapentry.memnumber,issinglemapentry.issrc,dimscope.dimesnion,dimscope.memberid,dimscope.scope",
                                qfBuilder.toArray(), "sort")
                ).collect(Collectors.groupingBy(caseEntry -> caseEntry.getLong("invchangecase.id")));

        // A case without entries gets an empty list, so InvChangeDataCaseScheme never receives
        // null entries.
        Map<Long, InvChangeDataCaseScheme> pk2schemes = new HashMap<>(caseDyns.length);
        for (DynamicObject caseDyn : caseDyns) {
            pk2schemes.put(caseDyn.getLong("id"),
                    new InvChangeDataCaseScheme(modelId, caseDyn, case2Entries.getOrDefault(caseDyn.getLong("id"), Collections.emptyList()))
            );
        }

        return pk2schemes;
    }

    /**
     * 转换期间和财年
     *
     * @return 1.yearNum, 2. periodNum
     */
    public static Pair<String, String> cvtPeriodAndYear(long modelId, long scenarioId, long yearId, long periodId,
                                                        String yearNum, String periodNum) {
        // Offsets stay 0 unless the keyword "LastYear" or "LastPeriod" is given, and any non-zero
        // offset switches to the offset branch below.
        int periodOffset = 0;
        int yearOffset = 0;
        // The model number is cached per thread under the model id, so repeated conversions skip
        // the lookup.
        String modelNum = ThreadCache.get(modelId, () -> MemberReader.findModelNumberById(modelId));
        if ("LastYear".equals(yearNum)) {
            yearOffset = -1;

        }
        if ("LastPeriod".equals(periodNum)) {
            periodOffset = -1;
        }

        // With no offset, an empty value or a "Current…" keyword becomes the number of the passed
        // id, and an explicit number is returned unchanged; e.g. yearNum "" with yearId 7 gives
        // the number of member 7.
        if (periodOffset == 0 && yearOffset == 0) {
            // 1. 当期转换
            // 当期必定有值。
            if (StringUtils.isEmpty(yearNum) || "CurrentYear".equals(yearNum)) {
                yearNum = BcmThreadCache.findNodeById(modelNum, "Year", yearId).getNumber();
            }

            if (StringUtils.isEmpty(periodNum) || "CurrentPeriod".equals(periodNum)) {
                periodNum = BcmThreadCache.findNodeById(modelNum, "Period", periodId).getNumber();
            }
        } else {
            // 2. 上期、上年转换
            if (!StringUtils.isEmpty(yearNum) && !"CurrentYear".equals(yearNum)
                    && !"LastYear".equals(yearNum)) {
                // An explicit number overrides the passed id before the offset is applied. E.g.
                // yearNum "LastYear" and periodNum "M03": periodId becomes the id of M03,
                // yearOffset is -1 and periodOffset 0, so the result is M03 of the previous year.
                yearId = BcmThreadCache.findMemberByNum(modelNum, "Year", yearNum).getId();
            }
            if (!StringUtils.isEmpty(periodNum) && !"CurrentPeriod".equals(periodNum)
                    && !"LastPeriod".equals(periodNum)) {
                periodId = BcmThreadCache.findMemberByNum(modelNum, "Period", periodNum).getId();
            }
            // The scenario's member number picks the ScenarioMemberEnum that PeriodUtils uses to
            // step the year and period by the offsets.
            String sceneNum = BcmThreadCache.findNodeById(modelNum, "Scenario", scenarioId).getNumber();
            Tuple<Long, Long> yearAndPeriod = PeriodUtils.getPeriodByOffset(modelId,
                    ScenarioMemberEnum.getMemberByNumber(sceneNum), yearId, periodId, yearOffset, periodOffset);
            yearNum = BcmThreadCache.findNodeById(modelNum, "Year", yearAndPeriod.item1).getNumber();
            periodNum = BcmThreadCache.findNodeById(modelNum, "Period", yearAndPeriod.item2).getNumber();
        }
        // The pair holds the year number first and the period number second.
        return Pair.onePair(yearNum, periodNum);
    }

    /**
     * 查询关联视图下的控股主体
     */
    public static String searchCtrlHoldingCompany(long modelId, long cslId, long sceneId, long fyId,
                                                  long period, String ctrlOrg) {
        // Builds a holding-company scheme for the given view and period, and lets it resolve the
        // controlling holder of ctrlOrg.
        return new CtrlHoldingCompanyScheme(modelId, cslId, sceneId,
                fyId, period)
                .searchCtrlHoldingCompany(ctrlOrg);
    }

    /**
     * 搜索两个同类之间的公共父级
     *
     * @param entityNum 目标组织
     */
    public static String searchNewCommonParent(Long modelId, Long scenarioId, Long yearId, Long periodId, long unitId, String entityNum) {
        // The result is the direct child of the consolidation unit on the path down to the
        // effective node of entityNum, found from the unit number and the node's long number.
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 当前合并节点
        IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
        IDNumberTreeNode entityNode = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId, entityNum);
        // A null or NotFound node means entityNum is not effective under this unit in the period,
        // so the unit number is named in the error.
        if (entityNode == null || entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34", "fi-bcm-business"), entityNum, unitNode.getNumber()));
        }
        return AdjustCheckServiceHelper.getParentDirectChild(unitNode.getNumber(), entityNode.getLongNumber());
    }

    /**
     * 搜索两个同类之间的公共父级
     */
    public static String searchOldCommonParent(Long modelId, Long scenarioId, Long yearId, Long periodId, long unitId, String holder, String invest, String entityNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 当前合并节点下的目标组织
        IDNumberTreeNode rightNode = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId, entityNum);
        // The other party of the pair: when entityNum is the holder, the investee is used,
        // otherwise the holder.
        String leftNodeNum = StringUtil.equals(holder, entityNum) ? invest : holder;
        IDNumberTreeNode leftNode = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId, leftNodeNum);
        if (rightNode == IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34", "fi-bcm-business"), entityNum, unitNode.getNumber()));
        }
        if (leftNode == IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34", "fi-bcm-business"), leftNodeNum, unitNode.getNumber()));
        }
        // Long numbers are "!"-joined paths from the root; an empty common prefix, or one equal to
        // the root "Entity", means the two organizations share no usable ancestor.
        String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(leftNode.getLongNumber(), rightNode.getLongNumber());
        if (StringUtils.isEmpty(theSameParentLongNum) || "Entity".equals(theSameParentLongNum)) {
            throw new KDBizException(ResManager.loadKDString("无法找到共同父级。", "InvestServiceHelper_13", "fi-bcm-business"));
        }
        // Keeps only the last path segment, e.g. "Entity!G!G1" gives "G1", and then takes that
        // ancestor's direct child on the way down to the target organization.
        theSameParentLongNum = theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1);
        theSameParentLongNum = AdjustCheckServiceHelper.getParentDirectChild(theSameParentLongNum, rightNode.getLongNumber());
        if (StringUtils.isEmpty(theSameParentLongNum) || "Entity".equals(theSameParentLongNum)) {
            throw new KDBizException(ResManager.loadKDString("无法找到合适的父_子编码。", "InvestServiceHelper_14", "fi-bcm-business"));
        }
        return theSameParentLongNum;
    }

    /**
     * 搜索目标直接上级
     */
    public static String searchDirectParent(Long modelId, Long scenarioId, Long yearId, Long periodId, long unitId, String entityNum, List<Long> relaCslConfigPks) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 当前合并节点
        IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(modelNum, "Entity", unitId);
        // The unit is searched first, then the related views in the given order; the error text
        // depends on whether related views were passed.
        Pair<Long, IDNumberTreeNode> entityNodePair = queryEffectiveOrgNodeWithRelaCsls(modelId, scenarioId, yearId, periodId, unitId, entityNum, relaCslConfigPks);
        if (entityNodePair.p2 == IDNumberTreeNode.NotFoundTreeNode) {
            if (CollectionUtil.isEmpty(relaCslConfigPks)) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s在合并节点%2$s下无法找到，请检查配置。", "InvestServiceHelper_34", "fi-bcm-business"), entityNum, unitNode.getNumber()));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("关联视图无法找到组织%1$s，请检查配置。", "InvestServiceHelper_35", "fi-bcm-business"), entityNum));
            }
        }
        // Returns the parent-son number of the found node, which carries its direct parent.
        return entityNodePair.p2.getParent_SonNumber();
    }

    /**
     * Returns (view id, node). The view id is 0 when the node was found under the unit, or when
     * nothing was found, in which case the node is NotFound. Otherwise it is the id of the first
     * related view whose root holds an effective organization with this number.
     */
    public static Pair<Long, IDNumberTreeNode> queryEffectiveOrgNodeWithRelaCsls(Long modelId, Long scenarioId, Long yearId, Long periodId, Long unitId, String entityNum, List<Long> relaCslConfigPks) {
        IDNumberTreeNode entityNode = queryEffectiveOrgNode(modelId, scenarioId, yearId, periodId, unitId, entityNum);
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode && !CollectionUtil.isEmpty(relaCslConfigPks)) {
            String modelNum = ThreadCache.get(modelId, () -> MemberReader.findModelNumberById(modelId));
            // 合并视图 id => 视图根节点
            Map<Long, IDNumberTreeNode> csl2Node = BcmThreadCache.findMemberByNum(modelNum, "Entity", "Entity")
                    .getChildren()
                    .stream()
                    .collect(Collectors.toMap(child -> (Long) child.getProperty("cslscheme.id"), child -> child, (c1, c2) -> c1));
            // Root children of "Entity" are keyed by their cslscheme.id; if two roots share a view
            // id, the first is kept. Ids missing from the map are skipped.
            for (long cslId : relaCslConfigPks) {
                IDNumberTreeNode root;
                if ((root = csl2Node.get(cslId)) != null) {
                    // Uses the NoMerge map, which does not drop members marked as not merged in
                    // the merge structure, so related views are searched more broadly.
                    Set<Long> orgList = queryEffectiveOrgMapCacheNoMerge(modelId, scenarioId, yearId, periodId, root.getId())
                            .get(entityNum);
                    if (!CollectionUtil.isEmpty(orgList)) {
                        return Pair.onePair(cslId, BcmThreadCache.findNodeById(modelNum, "Entity", orgList.iterator().next()));
                    }
                }
            }
        }
        return Pair.onePair(0L, entityNode);
    }

    /**
     * Resolves the first effective id through the thread-cached entity tree; when no id matches,
     * the lookup is made with id 0.
     */
    public static IDNumberTreeNode queryEffectiveOrgNode(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        return BcmThreadCache.findNodeById(modelNum, "Entity", queryEffectiveOrg(modelId, scene, fyId, period, pId, number));
    }

    /**
     * 慎用，只返回第一个有效组织，建议改用 queryEffectiveOrgList
     *
     * @see InvestServiceHelper#queryEffectiveOrgList(Long, Long, Long, Long, Long, String)
     */
    @SdkDeprecated
    public static Long queryEffectiveOrg(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        // The set comes from a map lookup, so "first" follows the set's iteration order; when the
        // number is absent or its set is empty, 0 is returned.
        Set<Long> effOrgList = queryEffectiveOrgList(modelId, scene, fyId, period, pId, number);
        return CollectionUtil.isEmpty(effOrgList) ? Long.valueOf(0L) : effOrgList.iterator().next();
    }

    /**
     * 同一编码可能对应多个有效组织 id
     */
    public static Set<Long> queryEffectiveOrgList(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        // One number can map to several ids (for example shared copies); the map lookup yields
        // null for a number with no entry.
        return queryEffectiveOrgMapCache(modelId, scene, fyId, period, pId).get(number);
    }

    public static Map<String, Set<Long>> queryEffectiveOrgMapCache(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        // Cached in the thread cache under scene, year, period and parent id, so one request
        // reuses the computed map.
        return BcmThreadCache.get("queryEffectiveOrg", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            // 组织维度父节点
            IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, pId);

            // Child deletion is turned off in the filter parameters, which are also passed to
            // sortOrgByChangeType for their effective-record dictionary.
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scene, fyId, period).setAutoDelChild(false);
            // The (parent number, child number) to ismerge table comes from the two-level cache,
            // so a stale table changes the result here.
            Table<String, String, Boolean> mergeStructTable = getMergeStructInfoSetting(modelId, scene, fyId, period);
            Set<Long> children = parentNode.getAllChildrenIds();
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children).keySet();
            // Removes an organization only when its row under its direct parent is explicitly
            // false. E.g. (G, A) = false removes A, while (G, B) with no row keeps B.
            effectiveOrgIds.removeIf(orgId -> {
                IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
                // 数值为null 不做处理，返回false，表示不删除
                return (isMergeStruct != null && !isMergeStruct);
            });

            EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);
            // Groups the remaining effective ids by organization number, with the parent's number
            // as context.
            Map<String, Set<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, parentNode.getNumber(), effectiveOrgIds, orgParam.getEffRecordDictionary());
            // Any ids grouped under the parent's own number are dropped and replaced by exactly
            // pId, so looking up the parent number gives {pId}.
            resultMap.remove(parentNode.getNumber());
            resultMap.computeIfAbsent(parentNode.getNumber(), key -> Sets.newHashSet()).add(pId);
            return resultMap;
        });
    }

    public static Map<String, Set<Long>> queryEffectiveOrgMapCacheNoMerge(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        // Has its own thread-cache key and, unlike queryEffectiveOrgMapCache, neither applies
        // merge-structure flags nor removes ids already grouped under the parent's number; pId is
        // added to them.
        return BcmThreadCache.get("queryEffectiveOrg.NoMerge", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            // 组织维度父节点
            IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, pId);
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scene, fyId, period);
            Set<Long> children = parentNode.getAllChildrenIds();
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children).keySet();
            Map<String, Set<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, parentNode.getNumber(), effectiveOrgIds, orgParam.getEffRecordDictionary());
            resultMap.computeIfAbsent(parentNode.getNumber(), key -> Sets.newHashSet()).add(pId);
            return resultMap;
        });
    }

    /**
     * Every change entry of the investee, unsorted.
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray());
    }

    /**
     * 按被投资单位和科目查询股权变动分录
     *
     * @param invOrgId  投资单位 id
     * @param accountId 科目 id
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        // Same select list narrowed to one account and ordered by change date ascending, so the
        // entries come back in time order.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add(new QFilter("account", "=", accountId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray(), "changedate");
    }

    /**
     * All properties of the share relations of one investee in one share case.
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId, long shareCaseId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add("sharecase", "=", shareCaseId);
        return QueryServiceHelper.query(
                "bcm_invsharerela",
                String.join(",", DynUtils.getDynamicTypeProperties("bcm_invsharerela")),
                qfBuilder.toArray()
        );
    }

    /**
     * All share cases of the investee, with the reduced INVSHARERELA field list.
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query(
                "bcm_invsharerela",
                INVSHARERELA,
                qfBuilder.toArray()
        );
    }

    /**
     * 查询体系下指定方案的股比关系
     */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId) {
        // The filter comes from InvShareRelaService for this model and share case; rows come back
        // ordered by investment date.
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId, shareCaseId);
        return QueryServiceHelper.query(
                "bcm_invsharerela",
                String.join(",", DynUtils.getDynamicTypeProperties("bcm_invsharerela")),
                qfBuilder.toArray(),
                "investdate"
        );
    }

    /**
     * 查询持股币种
     *
     * @return bcm_invsharerela
     */
    public static DynamicObjectCollection queryInvShareRelaECByModel(long modelId) {
        // Only holder currency and investee currency for every share relation of the model.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        return QueryServiceHelper.query(
                "bcm_invsharerela",
                "holderec,invcompanycurrency",
                qfBuilder.toArray()
        );
    }

    /**
     * The accounts configured for equity-change entries of the model, with id, number and name.
     */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        return QueryServiceHelper.query(
                "bcm_invchangeacct",
                "account.id,account.number,account.name",
                new QFilter[]{
                        new QFilter("model", "=", modelId)
                });
    }

    /**
     * 将股权变动公式翻译为科目、变动类型等描述文本
     *
     * @param formula     股权变动公式
     * @param modelid     当前体系
     * @return 描述文本
     */
    public static String translateInvformla(String formula, long modelid) throws Exception {
        // Only the parameters of the first parsed function are read, and each "dim.value"
        // parameter is split at its first dot.
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();

        Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);

        String aNumber = "";
        String atNumber = "";
        String isFloat = "";
        // Dimensions A, CT and ISFLOAT are matched case-insensitively, and a later parameter
        // overwrites an earlier one; a parameter with no dot, or a leading dot, is ignored. E.g.
        // "A.1001", "CT.C01", "ISFLOAT.1" give "<account name>|<change type name>" plus the
        // floating suffix.
        for (ParamItem paramItem : pair.p2.get(0).getParamList()) {
            final int index = paramItem.toString().indexOf('.');
            if (index > 0) {
                String dimNumber = paramItem.toString().substring(0, index);
                if (dimNumber.equalsIgnoreCase("A")) {
                    aNumber = paramItem.toString().substring(index + 1);
                    continue;
                }
                if (dimNumber.equalsIgnoreCase("CT")) {
                    atNumber = paramItem.toString().substring(index + 1);
                    continue;
                }
                if (dimNumber.equalsIgnoreCase("ISFLOAT")) {
                    isFloat = paramItem.toString().substring(index + 1);
                    continue;
                }
            }
        }
        String modelNum = MemberReader.findModelNumberById(modelid);
        IDNumberTreeNode accNode = MemberReader.findMemberByNumber(modelNum, "Account", aNumber);
        // An unknown or empty account number falls back to a generic label in place of the member
        // name.
        String result = accNode == IDNumberTreeNode.NotFoundTreeNode ?
                ResManager.loadKDString("科目", "InvestServiceHelper_36", "fi-bcm-business") : accNode.getName();

        // The change-type segment is added only when the model has that dimension; otherwise CT
        // values are ignored.
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            IDNumberTreeNode typeNode = MemberReader.findMemberByNumber(modelNum, "ChangeType", atNumber);
            result += "|" + (typeNode == IDNumberTreeNode.NotFoundTreeNode ? ResManager.loadKDString("变动类型", "InvestServiceHelper_39", "fi-bcm-business") : typeNode.getName());
        }

        // The suffix is added only for the exact value "1".
        if ("1".equals(isFloat)) {
            result += ResManager.loadKDString("|（跟随浮动）", "InvestServiceHelper_38", "fi-bcm-business");
        }

        return result;
    }

    /**
     * 在公式中增加维度成员条件
     *
     * @deprecated 慎用
     */
    @SdkDeprecated
    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        // Empty or null input is returned as is.
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        // Starts as an empty pair; parse errors are swallowed, so the pair then keeps null parts.
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception ignored) {
        }

        List<String> formulas = new ArrayList<>(pair.p2.size());
        for (IFormula f : pair.p2) {
            // A new "shortnumber.dimmem" parameter is appended to each function except Inv, Esp
            // and Bn, which keep their parameters.
            ParamItem pi = new ParamItem(shortnumber + "." + dimmem);
            if (!f.getName().equals(FormulaEnum.Inv.name()) && !f.getName().equals(FormulaEnum.Esp.name()) &&
                    !f.getName().equals(FormulaEnum.Bn.name())) {
                f.getParamList().add(pi);
            }
            formulas.add(f.toString());
        }
        // Puts the rewritten function texts back into the expression skeleton p1 returned by the
        // parser.
        formula = ChkCheckServiceHelper.fixFormulaIntoLetter(formulas, pair.p1);

        return formula;
    }


    /**
     * 股权复制后 更新合并节点的合并数据来源
     */
    private static Object[] mergeNodeUpdate(List<DynamicObject> moduleList, Map<Long, String> numbers,
                                            Long mode, Long scenario, Long year, Long period) {
        // Collects the merge data source for organizations that are copy targets and neither
        // submitted nor archived in the target period.
        Map<Long, String> data = new HashMap<>(16);
        // A copy of the key set is passed, so the caller's map is not affected by the status
        // query.
        Map<Long, McStatus> submitNode = filterSubmitNode(mode, scenario, year, period, new HashSet<>(numbers.keySet()));
        moduleList.forEach(e -> {
            Long orgId = e.getLong("org.id");
            if (numbers.containsKey(orgId) && !submitNode.containsKey(orgId)) {
                data.put(orgId, e.getString("mergedatasource"));
            }
        });
        // Saves the collected data sources for the target period and returns what
        // MergeControlHelper reports.
        return MergeControlHelper.saveMergeDataSet(mode, scenario, year, period, data);

    }

    /**
     * 查看组织是否提交或者归档
     */
    public static Map<Long, McStatus> filterSubmitNode(Long model, Long scenario, Long year, Long period, Set<Long> orgIds) {
        // Keeps organizations that are archived or submitted in the period and drops the rest, so
        // an empty result means none is locked.
        Map<Long, McStatus> batchMcStatus = McStatus.batchGetMcStatus(model, orgIds, scenario, year, period);
        return batchMcStatus.entrySet().stream()
                // 存在归档
                .filter(status -> status.getValue().getArchive().isArchive()
                        || status.getValue().getFlow().isSubmit())
                .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
    }


    /**
     * Returns (exception text, header, detail text). messageColl maps organization number and
     * module to the reasons that organization was skipped.
     */
    public static kd.fi.bcm.common.Tuple<String, String, String> periodCopy(Map returnData, DynamicObject selectedNode, Long mode, Long scenario, Long year, Long period) {
        Table<String, InvCopyModuleEnum, Collection<String>> messageColl = HashBasedTable.create();
        List<String> exMsg = new ArrayList<>(16);
        // Each module runs in its own try, so one failure does not stop the rest; the failure
        // becomes a generic message for that module, and any skip reasons it had collected are
        // lost.
        Arrays.stream(copyModuleName).forEach(module -> {
            InvCopyModuleEnum moduleEnum = InvCopyModuleEnum.getModuleEnumBy(module);
            try {
                Boolean moduleFlag = (Boolean) returnData.get(module);
                Map<String, Set<String>> result = new HashMap<>(16);
                // Merge structure runs when either its own flag or the copy-all flag is set; both
                // values are unboxed, and the cache is cleared afterwards so later reads see the
                // new rows.
                if (InvCopyModuleEnum.MERGE_STRUCT == moduleEnum) {
                    Boolean copyAllStructflag = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
                    if (moduleFlag || copyAllStructflag) {
                        result = copyMergeInfo(returnData, selectedNode, module, mode, scenario, year, period, map -> copyMergerStruct(map));
                        // 清理缓存
                        clearMergeStructInfoSettingCache(mode, scenario, year, period);
                    }
                } else {
                    // Other modules run only for an explicit TRUE, so a missing flag skips the
                    // module.
                    if (Boolean.TRUE.equals(moduleFlag)) {
                        result = copyMergeInfo(returnData, selectedNode, module, mode, scenario, year, period, map -> copyMergerModule(map));
                    }
                }
                // Files each organization's reasons under the current module, so buildResult can
                // report failures per module.
                result.forEach((k, v) -> {
                    messageColl.put(k, moduleEnum, v);
                });
            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("股权复制%s异常。",
                        "InvestServiceHelper_23", "fi-bcm-business"), moduleEnum.text());
                exMsg.add(msg);
            }

        });
        return buildResult(messageColl, exMsg);
    }

    /**
     * 期间不打开 提示语句
     */
    private static void periodNotOpenTip(List<String> periodNotOpen, Map<String, Set<String>> resultMap) {
        // Reasons go into a set per organization number, so repeated notes are merged, while one
        // organization can collect several different reasons.
        for (String orgNumber : periodNotOpen) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(ResManager.loadKDString("期间未开启",
                    "InvestServiceHelper_16", "fi-bcm-business"));
        }
    }

    /**
     * 无权限 提示语句
     */
    private static void noPermTip(List<String> noPermMergeList, Map<String, Set<String>> resultMap) {
        // Adds the no-write-permission reason for each listed organization number.
        for (String orgNumber : noPermMergeList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(ResManager.loadKDString("无写入权限",
                    "InvestServiceHelper_19", "fi-bcm-business"));
        }
    }


    /**
     * 已提交 提示语句
     */
    private static void submitTip(List<String> submitStatusList, Map<String, Set<String>> resultMap) {
        // Adds the submitted-or-archived reason for each listed organization number.
        for (String orgNumber : submitStatusList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(ResManager.loadKDString("合并节点已提交或已归档。",
                    "InvestServiceHelper_20", "fi-bcm-business"));
        }
    }


    /**
     * 构造返回值
     */
    private static kd.fi.bcm.common.Tuple<String, String, String> buildResult(Table<String, InvCopyModuleEnum, Collection<String>> messageColl, List<String> exceptionMsg) {
        // With no failed organizations, only the joined exception messages are returned and the
        // header and detail are empty strings.
        Set<String> failOrg;
        if (messageColl.isEmpty() || CollectionUtil.isEmpty(failOrg = messageColl.rowKeySet())) {
            return new kd.fi.bcm.common.Tuple<>(String.join("\n\n", exceptionMsg), "", "");
        }

        // 复制失败组织 x 个；
        String header = String.format(ResManager.loadKDString("%1$s 个组织复制失败。",
                "InvestServiceHelper_17", "fi-bcm-business"), failOrg.size());

        // 模块失败
        InvCopyModuleEnum[] copyModuleEnums = InvCopyModuleEnum.values();
        // One block per failed organization, separated by a blank line, e.g. "G1:<module> failed
        // (period not open,no permission);<module2> failed (…)".
        StringJoiner detailMsg = new StringJoiner("\n\n");

        for (String org : failOrg) {
            StringJoiner moduleMsg = new StringJoiner(";");
            // Iterating the enum values fixes the order of module texts inside an organization's
            // line.
            for (InvCopyModuleEnum copyModuleEnum : copyModuleEnums) {
                Collection<String> failDetails = messageColl.get(org, copyModuleEnum);
                if (!CollectionUtil.isEmpty(failDetails)) {
                    final String text = copyModuleEnum.text();
                    final String details = ResManager.loadKDString("%1$s复制失败（%2$s）",
                            "InvestServiceHelper_18", "fi-bcm-business");
                    String message = String.format(details, text, String.join(",", failDetails));
                    moduleMsg.add(message);
                }
            }
            detailMsg.add(org + ":" + moduleMsg);
        }
        return new kd.fi.bcm.common.Tuple<>(String.join("\n\n", exceptionMsg), header, detailMsg.toString());
    }

    /**
     * 复制合并信息的入口：校验目标合并节点后交给 consumer 执行复制
     */
    private static Map<String, Set<String>> copyMergeInfo(Map<?, ?> returnData
            , DynamicObject selectedNode
            , String module
            , Long modelId
            , Long tarScenario
            , Long tarYear
            , Long tarPeriod
            , Consumer<Map<String, Object>> consumer) {
        // Copy way decides both which consolidation nodes are collected and whether the consumer
        // fills allChildren with direct children (NODE_ONLY) or with all descendants.
        String copyWay = (String) returnData.get("copyway");
        // 选中节点收集
        Set<Long> allChildren = new HashSet<>(16);
        // 收集被复制的合并节点 校验通过之后做复制
        Map<Long, String> mergeNodeId2Number =
                collectMergeNode(selectedNode, modelId, copyWay,
                        // 收集选中节点的子级
                        root -> {
                            if (InvCopyWayEnum.NODE_ONLY.type().equals(copyWay)) {
                                allChildren.addAll(root.getChildrenIds());
                            } else {
                                allChildren.addAll(root.getAllChildren().stream().map(IDNumberTreeNode::getId)
                                        .collect(Collectors.toSet()));
                            }
                        });

        // 目标合并-筛选组织是否有效
        Set<Long> tarEffectiveMerge = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, true),
                new ArrayList<>(mergeNodeId2Number.keySet())).keySet();
        // 目标合并-查询期间是否打开
        Set<String> periodOpenNumber = InvRelationSearchService.batchSelectPeriodStatusOpen(modelId, Sets.newHashSet(mergeNodeId2Number.values()),
                tarScenario, tarYear, tarPeriod, "datastatus");
        // 目标合并-查询期间未打开的组织
        Set<Long> periodNotOpenMerge = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodOpenNumber.contains(entry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        // A node counts as "period not open" only when it is effective in the target period and
        // its number is not among the open ones; nodes that are not effective get no message at
        // all.
        List<String> periodNotOpen = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> periodNotOpenMerge.contains(entry.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        // 当前用户有权限的组织
        Set<Long> havePermMerge = InvRelationSearchService.dealNoPermOrg(Sets.newHashSet(mergeNodeId2Number.keySet())
                , modelId);
        // 目标合并-无写入权限的组织
        List<Long> noPermMerge = mergeNodeId2Number.keySet().stream()
                .filter(tarEffectiveMerge::contains)
                .filter(id -> !(havePermMerge.contains(id)))
                .collect(Collectors.toList());

        // No-permission nodes are likewise limited to ones effective in the target, then turned
        // into numbers for the messages.
        List<String> noPermMergeList = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> noPermMerge.contains(entry.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());

        // 目标合并-合并节点已提交或已归档
        // 投资关联、动态股比关系不校验提交状态；合并结构在参数开启时不校验
        List<String> submitStatusList = new ArrayList<>(16);
        // 已提交的合并节点 id
        List<Long> finalSubmitStatus = new ArrayList<>(16);
        // When this model parameter is on, the merge-structure module skips the submission check.
        boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(modelId, "isStructNotCheckSubmitStatus");
        // Submission is checked for every module except investment relations and dynamic share
        // types; e.g. MERGE_STRUCT with the parameter on skips it, while MERGE_NODE always checks.
        if (!InvCopyModuleEnum.INVEST_REF.type().equals(module)
                && !InvCopyModuleEnum.DYNAMICTYPE_REF.type().equals(module)
                && (!InvCopyModuleEnum.MERGE_STRUCT.type().equals(module) || !structNotCheckSubmitStatus)) {
            // 目标合并-查询合并节点的在指定期间的状态
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId,
                    Sets.newHashSet(mergeNodeId2Number.keySet()), tarScenario,
                    tarYear, tarPeriod
            );
            // 查看合并节点是否是提交
            List<Long> submitStatus = mergeNodeId2Number.keySet().stream()
                    .filter(tarEffectiveMerge::contains)
                    .filter(id -> mcStatusMap.get(id).getFlow().isSubmit())
                    .collect(Collectors.toList());
            // Turns submitted node ids into numbers for the messages; finalSubmitStatus keeps the
            // ids for the copy filter.
            submitStatusList = mergeNodeId2Number.entrySet().stream()
                    .filter(entry -> submitStatus.contains(entry.getKey()))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
            // Reports keyed by node id are looked up directly; an effective node missing from the
            // batch status map throws on this lookup.
            finalSubmitStatus.addAll(submitStatus);
        }

        // 需要复制的组织
        Map<Long, String> copyMerge = mergeNodeId2Number.entrySet().stream()
                .filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodNotOpenMerge.contains(entry.getKey()))
                .filter(entry -> !noPermMerge.contains(entry.getKey()))
                .filter(entry -> !finalSubmitStatus.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // copyMerge holds effective targets minus closed, no-permission and submitted ones. The
        // keys put below are read by copyMergerStruct and copyMergerModule through casts, so a
        // renamed key or changed type must be matched there.
        Map<String, Object> tempParamMap = new HashMap<>(16);
        tempParamMap.put("returnData", returnData);
        tempParamMap.put("allChildren", allChildren);
        tempParamMap.put("tarEffectiveMerge", tarEffectiveMerge);
        tempParamMap.put("periodNotOpenMerge", periodNotOpenMerge);
        tempParamMap.put("noPermMerge", noPermMerge);
        tempParamMap.put("submitStatus", finalSubmitStatus);
        tempParamMap.put("copyMerge", copyMerge);
        tempParamMap.put("modelId", modelId);
        tempParamMap.put("tarScenario", tarScenario);
        tempParamMap.put("tarYear", tarYear);
        tempParamMap.put("tarPeriod", tarPeriod);
        tempParamMap.put("module", module);

        // Skip reasons are built before the copy runs; if the consumer throws, periodCopy catches
        // it and these reasons are discarded.
        Map<String, Set<String>> multimap = new HashMap<>(16);
        // 期间不打开的组织
        periodNotOpenTip(periodNotOpen, multimap);
        // 无权限的组织
        noPermTip(noPermMergeList, multimap);
        // 已提交或归档的组织
        submitTip(submitStatusList, multimap);
        // Runs the module-specific copy with the filtered targets; its exceptions propagate to
        // periodCopy.
        consumer.accept(tempParamMap);
        return multimap;
    }

    /**
     * 复制合并结构主入口
     */
    private static void copyMergerStruct(Map<String, Object> paramMap) {
        // Every failure, including bad casts of the map values, is logged and rethrown as a
        // business exception carrying the error text.
        try {
            // 选中的直接子节点和子孙节点
            Set<Long> allChildren = (Set<Long>) paramMap.get("allChildren");
            // 正确的目标合并节点
            Set<Long> tarEffectiveMerge = (Set<Long>) paramMap.get("tarEffectiveMerge");
            // 期间不打开的合并节点
            Set<Long> periodNotOpenMerge = (Set<Long>) paramMap.get("periodNotOpenMerge");
            // 无权限的合并节点
            List<Long> noPermMerge = (List<Long>) paramMap.get("noPermMerge");
            // 提交状态的合并节点
            List<Long> submitStatus = (List<Long>) paramMap.get("submitStatus");
            //  需要复制的组织
            Map<Long, String> copyMerge = (Map<Long, String>) paramMap.get("copyMerge");
            // Target coordinates come from the parameter map; source coordinates come from the
            // user input below.
            Long modelId = (Long) paramMap.get("modelId");
            Long tarScenario = (Long) paramMap.get("tarScenario");
            Long tarYear = (Long) paramMap.get("tarYear");
            Long tarPeriod = (Long) paramMap.get("tarPeriod");

            // 前端输入的复制参数
            Map<?, ?> returnData = (Map<?, ?>) paramMap.get("returnData");
            // The source scenario, year and period come from the copy dialog values in returnData.
            Long fromSceneId = (Long) returnData.get("sceneId");
            Long fromYearId = (Long) returnData.get("yearId");
            Long fromPeriodId = (Long) returnData.get("periodId");
            // A missing copy-all flag counts as false, meaning only direct child relations are
            // copied.
            Boolean copyAllStruct = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
            // 是否复制整个结构，true 复制 ；false 代表复制子级关系（直接子级）
            copyAllStruct = Objects.isNull(copyAllStruct) ? Boolean.FALSE : copyAllStruct;

            // 1. 查询原合并结构 Table orgpnumber::orgnumber::合并结构
            Table<String, String, DynamicObject> srcMergeStrSetting = queryMergeStructInfoSetting(modelId,
                    fromSceneId, fromYearId, fromPeriodId, copyMerge.values());

            // 2. 查询原 和 目标 正确的组织
            Set<Long> srcEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                    new FilterOrgStructParam(modelId, fromSceneId, fromYearId, fromPeriodId, false, false),
                    new ArrayList<>(allChildren)).keySet();
            // Effectiveness of every collected child is computed for both source and target
            // period; the decision table below uses both.
            Set<Long> tarEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                    new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, false),
                    new ArrayList<>(allChildren)).keySet();
            // 3. 正确的组织重新复制
            List<DynamicObject> resultDyList = new ArrayList<>(allChildren.size());
            // 合并节点id => 新生成的合并结构
            Map<Long, List<DynamicObject>> orgpnumberMap = new HashMap<>(16);
            // Each collected child is placed under its current tree parent, and only children
            // whose parent passed all target checks produce a row.
            for (Long child : allChildren) {
                // 组织id => 组织
                IDNumberTreeNode childNode = MemberReader.findEntityMemberById(modelId, child);
                IDNumberTreeNode parent = childNode.getParent();
                Long parentId = parent.getId();
                // 目标合并位置有效 && 目标合并位置打开期间 && 有权限 && 组织的状态是未提交
                if (tarEffectiveMerge.contains(parentId)
                        && !(periodNotOpenMerge.contains(parentId))
                        && !(noPermMerge.contains(parentId))
                        && !(submitStatus.contains(parentId))) {

                    // New target row keyed by parent number and child number; its flags are set
                    // only in branches that do not skip it.
                    DynamicObject newMergeStructDy = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo");
                    newMergeStructDy.set("model", modelId);
                    newMergeStructDy.set("scenario", tarScenario);
                    newMergeStructDy.set("year", tarYear);
                    newMergeStructDy.set("period", tarPeriod);
                    newMergeStructDy.set("orgpnumber", parent.getNumber());
                    newMergeStructDy.set("orgnumber", childNode.getNumber());
                    // The source table only holds rows whose parent is in copyMerge, so other
                    // parents always find no source row here.
                    DynamicObject oldMergeStructDy = srcMergeStrSetting.get(parent.getNumber(), childNode.getNumber());
                    // 选中整个结构复制 或者 选中本级节点复制
                    boolean isMergeInfoStruct = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct") ? copyAllStruct : false;
                    // Without a source row: under copy-all, a child effective in the source is
                    // written merged and one effective only in the target is written not merged;
                    // otherwise it is skipped. With a source row: its settings are copied under
                    // copy-all, or when the child is effective in the target.
                    if (oldMergeStructDy == null) {
                        // 源合并关系不存在：仅在复制整个结构时按组织有效性生成
                        if (isMergeInfoStruct) {
                            if (srcEffectiveOrg.contains(child)) {
                                // 源期间有效则标记为合并
                                newMergeStructDy.set("ismerge", true);
                            } else {
                                if (tarEffectiveOrg.contains(child)) {
                                    newMergeStructDy.set("ismerge", false);
                                } else {
                                    // 源、目标期间均无效,不做处理
                                    continue;
                                }
                            }
                        } else {
                            continue;
                        }
                    } else {
                        // 沿用源合并关系的设置
                        if (isMergeInfoStruct || tarEffectiveOrg.contains(child)) {
                            newMergeStructDy.set("ismerge", oldMergeStructDy.get("ismerge"));
                            newMergeStructDy.set("mergemethod", oldMergeStructDy.get("mergemethod"));
                            newMergeStructDy.set("userdefined1", oldMergeStructDy.get("userdefined1"));
                            newMergeStructDy.set("userdefined2", oldMergeStructDy.get("userdefined2"));
                            newMergeStructDy.set("userdefined3", oldMergeStructDy.get("userdefined3"));
                        } else {
                            // 跳过该组织
                            continue;
                        }
                    }
                    // Rows are grouped by parent id so each parent's new structure can be compared
                    // with its current one.
                    resultDyList.add(newMergeStructDy);
                    orgpnumberMap.computeIfAbsent(parentId, e -> new ArrayList<>(16))
                            .add(newMergeStructDy);
                }
            }
            // 遍历合并单元，结构有变化时收集其自身及上级组织用于重算
            Set<Long> parentIdsTotal = new HashSet<>(16);
            // Compared before the delete below, so the check sees the target period's current
            // cached structure.
            orgpnumberMap.entrySet().stream().forEach(entry -> {
                boolean changed = checkMergeStructChanged(modelId, tarScenario, tarYear, tarPeriod, entry.getKey(), entry.getValue());
                if (changed) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entry.getKey());
                    // A changed parent adds itself and all its ancestors to the set whose
                    // calculation status is reset.
                    DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
                    Set<Long> parentIds = orgParents.stream()
                            .map(o -> o.getLong("id"))
                            .collect(Collectors.toSet());
                    parentIds.add(entry.getKey());
                    parentIdsTotal.addAll(parentIds);
                }
            });
            // 删除多余的合并组织对应的合并关系
            // 4. 复制的目标组织全部清理 并 解析重新生成
            PlatUtil.executeWithTX(tx -> {
                // Inside one transaction, every target row under the copied parents is deleted
                // first, so a parent that produced no new rows ends up with none.
                QFBuilder baseQf = new QFBuilder("model", "=", modelId);
                baseQf.add("scenario", "=", tarScenario);
                baseQf.add("year", "=", tarYear);
                baseQf.add("period", "=", tarPeriod);
                baseQf.add("orgpnumber", "in", copyMerge.values());
                DeleteServiceHelper.delete(
                        "bcm_mergestructinfo",
                        baseQf.toArray()
                );
                // The cache is cleared only when rows were saved; periodCopy clears it again after
                // this method returns.
                if (!resultDyList.isEmpty()) {
                    SaveServiceHelper.save(resultDyList.toArray(new DynamicObject[0]));
                    // 清理缓存
                    clearMergeStructInfoSettingCache(modelId, tarScenario, tarYear, tarPeriod);
                }
                // 重算
                if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                    // Marks the changed parents and their ancestors for recalculation in the
                    // target period.
                    MergeStatusHelper.batchUpdateCalcStatus(modelId, tarScenario, tarYear, tarPeriod, parentIdsTotal);
                }
            });
        } catch (Exception e) {
            // Wraps the cause text into the message that periodCopy's caller never sees, because
            // periodCopy replaces it with a generic module message.
            String msg = String.format(ResManager.loadKDString("股权复制合并架构信息异常：%s。",
                    "InvestServiceHelper_21", "fi-bcm-business"), ThrowableHelper.printError(e));
            log.error(msg);
            throw new KDBizException(msg);
        }
    }


    /**
     * 收集需要复制的合并节点 id => 编码，并将根节点交给 rootNodeConsumer
     */
    private static Map<Long, String> collectMergeNode(DynamicObject selectedNode, Long modelId, String copyWay, Consumer<IDNumberTreeNode> rootNodeConsumer) {
        // The selected node is resolved through the entity tree; its id comes from the passed
        // object's "id" property.
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, selectedNode.getLong("id"));
        Map<Long, String> mergeNodeId2Number;
        // ENTITY_AND_SUB ignores the selection and starts from the root "Entity", collecting the
        // nodes that getAllChildren(1) returns plus the root itself.
        if (InvCopyWayEnum.ENTITY_AND_SUB.type().equals(copyWay)) {
            mergeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), "Entity");
            mergeNodeId2Number = mergeNode.getAllChildren(1).stream()
                    .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            // The starting node is added so it is also a copy target.
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else if (InvCopyWayEnum.NODE_AND_SUB.type().equals(copyWay)) {
            // NODE_AND_SUB collects the same kind of descendants, but from the selected node.
            mergeNodeId2Number = mergeNode.getAllChildren(1)
                    .stream()
                    .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else {
            // Any other copy way copies only the selected node, and the consumer still decides
            // which of its children are collected.
            mergeNodeId2Number = new HashMap<>(2);
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        }
        return mergeNodeId2Number;
    }


    /**
     * 复制合并节点配置、投资关联及动态股比关系信息
     */
    private static void copyMergerModule(Map<String, Object> paramMap) {
        try {

            // Source coordinates come from the copy dialog values; targets and the filtered
            // copyMerge come from copyMergeInfo.
            Map<?, ?> returnData = (Map<?, ?>) paramMap.get("returnData");
            Long fromSceneId = (Long) returnData.get("sceneId");
            Long fromYearId = (Long) returnData.get("yearId");
            Long fromPeriodId = (Long) returnData.get("periodId");
            Map<Long, String> copyMerge = (Map<Long, String>) paramMap.get("copyMerge");
            Long modelId = (Long) paramMap.get("modelId");
            Long tarScenario = (Long) paramMap.get("tarScenario");
            Long tarYear = (Long) paramMap.get("tarYear");
            Long tarPeriod = (Long) paramMap.get("tarPeriod");
            String module = (String) paramMap.get("module");
            // 查询条件过滤原期间
            QFBuilder baseqf = new QFBuilder("model", "=", modelId);
            // Base filter on the source model, scenario, year and period; the same relation-type
            // filter is also added to the target delete filter.
            baseqf.add("scenario", "=", fromSceneId);
            baseqf.add("year", "=", fromYearId);
            baseqf.add("period", "=", fromPeriodId);

            // 如果是股比关系
            QFilter invRelationTypeQFilter = new QFilter("1", "=", 1);
            // Relation-type ids narrow the copy only for investment relations (uncategorized
            // types, "0") and dynamic share types (categorized, "1"). If no type number matches,
            // or the module is neither of these, the 1 = 1 filter leaves the data unfiltered.
            Collection<Long> invRelations = (Collection<Long>) returnData.get("invrelationtype");
            if (!CollectionUtil.isEmpty(invRelations)) {
                QFBuilder invRelationsQf = new QFBuilder("model", "=", modelId);
                invRelationsQf.add("id", "in", invRelations);
                if (module.equals(InvCopyModuleEnum.INVEST_REF.type())) {
                    invRelationsQf.add("categorized", "=", "0");
                    Set<String> numbers = QueryServiceHelper.query("bcm_invrelatype", "number", invRelationsQf.toArray())
                            .stream()
                            .map(p -> p.getString("number"))
                            .collect(Collectors.toSet());
                    if (!CollectionUtil.isEmpty(numbers)) {
                        invRelationTypeQFilter.and("invrelatype", "in", numbers);
                    }
                } else if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                    invRelationsQf.add("categorized", "=", "1");
                    Set<String> numbers = QueryServiceHelper.query("bcm_invrelatype", "number", invRelationsQf.toArray())
                            .stream()
                            .map(p -> p.getString("number"))
                            .collect(Collectors.toSet());
                    if (!CollectionUtil.isEmpty(numbers)) {
                        invRelationTypeQFilter.and("invchangetype.number", "in", numbers);
                    }
                }
            }
            // The relation-type filter is shared by the source query and the target delete, so
            // only matching types are replaced.
            baseqf.add(invRelationTypeQFilter);

            // 1.查询源期间的模块数据
            QFBuilder moduleQf = new QFBuilder();
            // The delete filter is built next to the read filter but covers more organization ids;
            // see setInvModuleQFilter.
            QFBuilder moduleDelQf = new QFBuilder();
            List<DynamicObject> moduleList = new ArrayList<>(10);
            // One timestamp and the current user are stamped on every copied row.
            Date now = new Date();
            long userId = RequestContext.get().getCurrUserId();

            // Source rows are read only for non-shared storage members, while target deletion also
            // covers the copied node ids themselves.
            setInvModuleQFilter(moduleQf, moduleDelQf, module, copyMerge, modelId);
            Collection<DynamicObject> moduleData = BusinessDataServiceHelper.loadFromCache(
                            InvCopyModuleEnum.getModuleEnumBy(module).entityName(),
                            moduleQf.and(baseqf).toArray())
                    .values();
            moduleData.forEach(s -> {
                // Each source row is cloned and repointed to the target scenario, year and period,
                // so saving it adds new target rows.
                DynamicObject target = (DynamicObject) OrmUtils.clone(s, false, true);
                target.set("scenario_id", tarScenario);
                target.set("year_id", tarYear);
                target.set("period_id", tarPeriod);
                // 当目标类型是动态股比关系时，该表采用的是标准字段，需要特殊处理
                if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                    target.set("modifierid", userId);
                } else {
                    target.set("modifier", userId);
                }
                target.set("modifytime", now);
                moduleList.add(target);
            });
            // 目标期间的删除条件
            QFBuilder qfDelete = new QFBuilder("model", "=", modelId);
            // Target delete filter for the same model and target period.
            qfDelete.add("scenario", "=", tarScenario);
            qfDelete.add("year", "=", tarYear);
            qfDelete.add("period", "=", tarPeriod);
            qfDelete.add(invRelationTypeQFilter);
            // 合并节点：目标期间多出的组织也一并更新合并数据来源
            if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
                // 目标期间现有的合并节点配置
                Collection<DynamicObject> currData = BusinessDataServiceHelper.loadFromCache(
                                InvCopyModuleEnum.getModuleEnumBy(module).entityName(),
                                moduleDelQf.and(qfDelete).toArray())
                        .values();
                // 源期间不存在的组织
                List<DynamicObject> diffList = currData.stream().filter(c -> !moduleList.stream()
                        .map(m -> m.get("org.number")).collect(Collectors.toList()).contains(c.get("org.number")))
                        .collect(Collectors.toList());
                // 合并数据来源设置为 1
                diffList.forEach(diff -> diff.set("mergedatasource", "1"));
                // 合并目标期间子级+未被复制的子级
                moduleList.addAll(diffList);
                // Merge-node configurations are not deleted or re-saved here. Target rows whose
                // org.number has no copied row are set to merge data source "1" and added to the
                // list. Then only the data source of copy targets that are not submitted or
                // archived is saved.
                mergeNodeUpdate(moduleList, copyMerge, modelId, tarScenario, tarYear, tarPeriod);
            } else {
                // If the source period has no rows, the target is left untouched rather than
                // emptied.
                if (!moduleList.isEmpty()) {
                    moduleList.forEach(investref -> {
                        // The share case is reset to 0 on each copied row, and effect-template
                        // entries with no template are removed.
                        investref.set("sharecase", 0L);
                        // 移除未关联模板的生效模板分录
                        DynamicObjectCollection colls = investref.getDynamicObjectCollection("effecttemp");
                        Iterator<DynamicObject> iterator = colls.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject coll = iterator.next();
                            DynamicObject tempid = coll.getDynamicObject("temp");
                            if (Objects.isNull(tempid)) {
                                iterator.remove();
                            }
                        }

                    });
                    // Delete and save share one transaction, so the target period does not keep a
                    // half-replaced set if the save fails.
                    PlatUtil.executeWithTX(tx -> {
                        DeleteServiceHelper.delete(InvCopyModuleEnum.getModuleEnumBy(module).entityName(),
                                moduleDelQf.and(qfDelete).toArray());
                        SaveServiceHelper.save(moduleList.toArray(new DynamicObject[0]));
                    });
                }
            }
        } catch (Exception e) {
            // Logged and rethrown; periodCopy turns it into a generic message for this module.
            String msg = String.format(ResManager.loadKDString("股权复制合并节点或股比关系信息异常：%s。",
                    "InvestServiceHelper_22", "fi-bcm-business"), ThrowableHelper.printError(e));
            log.error(msg);
            throw new KDBizException(msg);
        }

    }


    /**
     * Example: copyMerge {101: "G1"}, where 101 is a shared copy and 55 the storage member "G1":
     * rows are read for org 55, and target rows are deleted for both 55 and 101.
     */
    private static void setInvModuleQFilter(QFBuilder moduleQf, QFBuilder moduleDelQf, String module, Map<Long, String> numbers, Long mode) {
        // 非共享的存储节点 id
        Set<Long> storageIds = selectStorageIds(numbers.values(), mode);
        HashSet<Long> allIds = Sets.newHashSet(numbers.keySet());
        allIds.addAll(storageIds);
        // Merge nodes filter by "org"; merge structure filters by parent number for both read and
        // delete; investment relations use "orgunit"; dynamic share types use "merge".
        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            moduleQf.add("org", "in", storageIds);
            moduleDelQf.add("org", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.MERGE_STRUCT.type())) {
            moduleQf.add("orgpnumber", "in", numbers.values());
            moduleDelQf.add("orgpnumber", "in", numbers.values());
        } else if (module.equals(InvCopyModuleEnum.INVEST_REF.type())) {
            moduleQf.add("orgunit", "in", storageIds);
            moduleDelQf.add("orgunit", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
            moduleQf.add("merge", "in", storageIds);
            moduleDelQf.add("merge", "in", allIds);
            // Dynamic share types copy only group change-type level rows, but the delete also
            // removes detail-level rows, so details are not carried into the target.
            moduleQf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            moduleDelQf.add("level", "in", Arrays.asList(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), InvDynamicStockRatioConstant.LevelEnum.detail.getCode()));
        }
    }


    /**
     * Ids of non-shared members whose number is in the list; shared copies are excluded because
     * their data lives on the storage member.
     */
    public static Set<Long> selectStorageIds(Collection<String> numbers, Long mode) {
        Set<Long> ids = new HashSet<>(numbers.size());
        QFBuilder qf = new QFBuilder("model", "=", mode);
        qf.add("number", "in", numbers);
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection storageIds = QueryServiceHelper.query("bcm_entitymembertree", "id", qf.toArray());
        storageIds.forEach(row -> {
            ids.add(row.getLong("id"));
        });
        return ids;
    }

    /**
     * A null number set reads every parent in the period. For each (parent number, child number)
     * pair, a later row overwrites an earlier one.
     */
    public static Table<String, String, DynamicObject> queryMergeStructInfoSetting(Long modelId, Long sceneId,
                                                                                   Long fyId, Long periodId,
                                                                                   Collection<String> pNumberSet) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        if (pNumberSet != null) {
            qfBuilder.add("orgpnumber", "in", pNumberSet);
        }
        // 查询到的合并结构信息
        DynamicObjectCollection mergeStructDys = QueryServiceHelper.query("bcm_mergestructinfo",
                "orgnumber,orgpnumber,ismerge,mergemethod,mergemethod.number,userdefined1,userdefined2,userdefined3",
                qfBuilder.toArray());
        Table<String, String, DynamicObject> tmpSetting = HashBasedTable.create();
        for (DynamicObject mergeStruct : mergeStructDys) {
            tmpSetting.put(
                    mergeStruct.getString("orgpnumber"),
                    mergeStruct.getString("orgnumber"),
                    mergeStruct
            );
        }

        return tmpSetting;
    }

    /**
     * Boolean form of the same table, cached per model, scenario, year and period by the two-level
     * cache.
     */
    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long sceneId,
                                                                           Long fyId, Long periodId) {
        String packKey = packMergeCacheKey(CACHEKEY_MERGESTRUCTINFOSETTING, modelId, sceneId, fyId, periodId);
        return get(packKey, () -> {

            Table<String, String, Boolean> tmpSetting = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            // 查询到的合并结构信息
            try (DataSet ds = QueryServiceHelper.queryDataSet(packKey, "bcm_mergestructinfo",
                    "orgnumber,orgpnumber,ismerge", qfBuilder.toArray(), null)) {
                // The dataset is closed by try-with-resources once all rows are copied into the
                // table.
                ds.forEachRemaining(p -> {
                    tmpSetting.put(
                            p.getString("orgpnumber"),
                            p.getString("orgnumber"),
                            p.getBoolean("ismerge")
                    );
                });

            }

            return tmpSetting;
        });
    }

    /**
     * 清除MergeStructInfoSetting相关的所有缓存
     */
    public static void clearMergeStructInfoSettingCache(Long modelId, Long sceneId,
                                                        Long fyId, Long periodId) {
        // Clears both the thread cache and the application cache for this period's key; other
        // periods stay cached.
        clearCache(packMergeCacheKey(CACHEKEY_MERGESTRUCTINFOSETTING, modelId, sceneId, fyId, periodId));
    }

    /**
     * 获取变动类型编码 => 变动方向，存在关联变动类型时取关联变动类型的设置
     */
    public static Map<String, String> getInvChangetypeSetting(Long modelId) {
        // Maps change-type number to change direction, using the related type's direction when the
        // related number is in the map. E.g. X related to Y with Y's change "1" gives X -> "1"; an
        // unknown related number keeps X's own value.
        Map<String, ChangeTypeModel> invChatyModels = getInvChangetypeModel(modelId);
        return getInvChangetypeModel(modelId).entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        p -> invChatyModels.getOrDefault(p.getValue().relatedChangeType(), p.getValue()).change()
                ));
    }

    /**
     * 获取变动类型信息。顺序号（dseq）为0的变动类型，按新增类型的顺序号排序。
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        // 获取缓存键，并尝试从缓存中获取变动类型信息
        String packKey = packMergeCacheKey(CACHEKEY_INVCHANGETYPEMODEL, modelId, null, null, null);
        // Cached per model only, under a key like "InvChangetypeModelCache_<modelId>".
        return get(packKey, () -> {

            // 查询变动类型信息
            Map<String, DynamicObject> invChangetypeDyMap = queryInvChangetypeDy(modelId);
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangetypeDyMap.size());
            // 创建新增模型
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangetypeDyMap.get(OrgBizChangeTypeEnum.initNewlyAdded.getCode()));
            // 定义比较器，首先按顺序号排序
            Comparator<ChangeTypeModel> dseqComparator = Comparator.comparingInt((ChangeTypeModel p) -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            // 定义比较器，然后按默认变动类型排序
            Comparator<ChangeTypeModel> defaultComparator = Comparator.comparingInt((ChangeTypeModel p) -> p.isdefault() ? 0 : 1);
            // Types are sorted by effective sequence and then default-first, and renumbered 1, 2,
            // 3… in that order. E.g. newly-added seq 5 and type Z seq 0 both sort as 5; if Z is
            // default it gets the lower number.
            AtomicInteger seqAto = new AtomicInteger(0);
            invChangetypeDyMap.values()
                    .stream()
                    .map(ChangeTypeModel::new)
                    .sorted(dseqComparator.thenComparing(defaultComparator))
                    .collect(Collectors.toList())
                    .forEach(p -> {
                        // The new sequence overwrites the loaded one, and the LinkedHashMap keeps
                        // the sorted order for callers.
                        p.setSeq(seqAto.incrementAndGet());
                        invChangetypeSettingMap.put(p.number(), p);
                    });
            return invChangetypeSettingMap;
        });
    }

    /**
     * 查询体系下启用的变动类型。
     *
     * @return 键为变动类型编码，值为对应的动态对象
     */
    public static Map<String, DynamicObject> queryInvChangetypeDy(Long modelId) {
        // Only enabled change types of the model.
        QFilter filter = new QFilter("enable", "=", "1")
                .and("model", "=", modelId);
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load(
                "bcm_invchangetype",
                "relatedchangetype.number,id,name,number,isdefault,change,dseq",
                filter.toArray(),
                "model desc"
        );

        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes) {
            // computeIfAbsent keeps the first row per number in "model desc" order, so a duplicate
            // number later in the result is ignored.
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), key -> invChangeType);
        }

        return invChangetypeSettingMap;
    }

    /**
     * 清除变动类型相关的所有缓存
     */
    public static void clearInvChangetypeSettingCache(Long modelId) {
        // Clears the change-type model of one model from both cache levels.
        clearCache(packMergeCacheKey(CACHEKEY_INVCHANGETYPEMODEL, modelId, null, null, null));
    }

    /**
     * The thread cache is checked first, then the application cache's Base64 string. On a miss the
     * loader runs, and a non-null result is serialized into the application cache, so values must
     * be serializable. The thread cache then holds the object for the rest of the request.
     */
    public static <T> T get(String packKey, CacheLoader<T> loader) {

        return ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            }
            try {
                return SerializationUtils.deSerializeFromBase64(cacheStr);
            } catch (Throwable t) {
                // A string that cannot be deserialized is evicted and the value is loaded again;
                // this reload is not written back, so the next thread loads it once more.
                AppCacheServiceHelper.remove(packKey);
                // 如果缓存数据无法反序列化，则需要重新加载。
                return loader.load();
            }

        });
    }

    /**
     * 根据缓存键清除缓存。
     */
    private static void clearCache(String cacheKey) {
        // 清除线程缓存中的指定键。
        ThreadCache.remove(cacheKey);
        // 清除应用程序缓存中的指定键。
        AppCacheServiceHelper.remove(cacheKey);
    }

    /**
     * Null ids are skipped, e.g. (prefix, 1, 2, 3, 4) gives "prefix_1_2_3_4" and (prefix, 1, null,
     * null, null) gives "prefix_1"; modelId must not be null.
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        StringJoiner sb = new StringJoiner("_");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null) {
            sb.add(sceneId.toString());
        }
        if (fyId != null) {
            sb.add(fyId.toString());
        }
        if (periodId != null) {
            sb.add(periodId.toString());
        }
        return sb.toString();
    }

    /**
     * 根据条件查询动态股比关系实体
     */
    public static DynamicObjectCollection queryDynamicShareRelation(long modelId, ReportTypeEnum reportType, Long mergeId,
                                                                    long sceneId, long yearId, long periodId) {
        // Only rows with status "0" and level 2 or 3 for this model and scenario are returned.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("scenario", "=", sceneId);
        qb.add("status", "=", "0");
        qb.add("level", "in", Sets.newHashSet(2, 3));
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
        // A shared member is replaced by its source member, because ratio rows are stored against
        // the original.
        if (mergeNode.isShare())
            mergeId = mergeNode.getCopyfromId();
        qb.add("merge", "=", mergeId);
        // Enabled periods are the scenario's applicable periods; leaf periods outside them are
        // ignored by every branch.
        Set<IDNumberTreeNode> periods = getEffectivePeriod(modelId, sceneId);
        Set<String> enablePeriods = periods.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        // ALL walks from the latest leaf period backwards through earlier years; YEAR stops at the
        // start of the selected year; MONTH takes only the enabled leaves under the selected
        // period in the selected year.
        if (ReportTypeEnum.ALL == reportType) {
            // 根据期间查询最大期间节点
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            // 遍历期间节点。获取这个财年的最大失效日
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList))
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。", "InvestServiceHelper_10", "fi-bcm-business"));
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, false);
            // Builds (year = y1 and period in P1) or (year = y2 and period in P2)… with one clause
            // per year found.
            QFilter qf = null;
            for (Map.Entry<Long, Set<Long>> kv : queryYearPeriodIds.entrySet()) {
                QFilter temp = new QFilter("year", "=", kv.getKey()).and("period", "in", kv.getValue());
                if (qf == null)
                    qf = temp;
                else
                    qf = qf.or(temp);
            }
            qb.add(qf);
        } else if (ReportTypeEnum.YEAR == reportType) {
            // 根据期间查询最大期间节点
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            // 遍历期间节点。获取这个财年的最大失效日
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList))
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。", "InvestServiceHelper_10", "fi-bcm-business"));
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, true);
            // The YEAR branch uses only the selected year's entry from the walk.
            QFilter currentQfilter = new QFilter("year", "=", yearId).and("period", "in", queryYearPeriodIds.get(yearId));
            qb.add(currentQfilter);
        } else if (ReportTypeEnum.MONTH == reportType) {
            // No backward walk: just the selected year and the enabled leaves under the selected
            // period.
            qb.add(new QFilter("year", "=", yearId));
            qb.add(new QFilter("period", "in",
                    getEffectLeafPeriod(modelId, enablePeriods, periodId).stream().map(IDNumberTreeNode::getId)
                            .collect(Collectors.toSet())));
        }

        // Shareholder, investee and change type names and numbers are aliased so the caller can
        // read them directly.
        return QueryServiceHelper.query("bcm_dynamicstockratio",
                "id,seqnum,level,scenario,year,year.number,year.name,period,period.number,period.name," +
                        "period.expmonth,period.expday,shareholder.id,shareholder.number as shareholdernumber,shareholder.name as shareholdername," +
                        "investeecompany.id,investeecompany.number as investeecompanynumber,investeecompany.name as investeecompanyname," +
                        "invchangetype.id,invchangetype.name as invchangetypename,openscale,changescale,sharescale,confirmopenscale,confirmchangescale," +
                        "confirmsharescale,investdate,modifytime,modifierid.name as modifier",
                qb.toArray());
    }

    /**
     * Starts from the first of the latest-expiring leaves and steps back one period at a time,
     * recording enabled periods under their year id; the latest leaves themselves are added to the
     * selected year at the end.
     */
    private static Map<Long, Set<Long>> getQueryYearPeriodIds(long modelId, String yearNum, Set<String> enablePeriods,
                                                              List<IDNumberTreeNode> maxPeriodNodes, boolean isGetCurrentYearPeriod) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        IDNumberTreeNode periodNode = maxPeriodNodes.get(0);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);
        if (isGetCurrentYearPeriod) {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            // In current-year mode the walk ends as soon as the previous period falls in another
            // year.
            while (yearNum.equals(lastPeriodIncludeYear[0])) {
                IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(node.getNumber()))
                    result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).add(node.getId());
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, lastPeriodIncludeYear[1], true);
            }
        } else {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            // Otherwise the walk crosses years and ends when the previous-period lookup returns no
            // year or no period.
            while (lastPeriodIncludeYear[0] != null && lastPeriodIncludeYear[1] != null) {
                IDNumberTreeNode perNode = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(perNode.getNumber())) {
                    IDNumberTreeNode tempYearNode = MemberReader.findFyMemberByNum(modelNum, lastPeriodIncludeYear[0]);
                    result.computeIfAbsent(tempYearNode.getId(), k -> new HashSet<>(16)).add(perNode.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, lastPeriodIncludeYear[0], lastPeriodIncludeYear[1], true);
            }
        }
        // All latest-expiring leaves are added here, since the walk above starts from before the
        // first of them.
        result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).addAll(maxPeriodNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        return result;
    }

    private static List<IDNumberTreeNode> getMaxPeriod(String yearNum, Set<IDNumberTreeNode> periodNodes) {
        // An empty set means the selected period has no enabled leaf, so the query cannot run.
        if (CollectionUtils.isEmpty(periodNodes))
            throw new KDBizException(ResManager.loadKDString("没有找到有效的期间，请重新选择。", "InvestServiceHelper_9", "fi-bcm-business"));
        String yearStr = "";
        // A year number starting with the year dimension's short number has its first two
        // characters dropped, e.g. a two-character prefix plus "2023" gives 2023; otherwise the
        // current calendar year is used.
        if (yearNum.startsWith(DimTypesEnum.YEAR.getShortNumber())) {
            yearStr = yearNum.substring(2);
        } else {
            yearStr = DateUtils.getCurrentData().get(Calendar.YEAR) + "";
        }
        int year = Integer.parseInt(yearStr);
        Iterator<IDNumberTreeNode> it = periodNodes.iterator();
        List<IDNumberTreeNode> maxNodeList = new ArrayList<>(16);
        // Seeds the maximum with whichever node the set returns first; ties are kept together in
        // the list.
        IDNumberTreeNode maxNode = it.next();
        maxNodeList.add(maxNode);
        // Each expiry date is built from the node's expmonth minus one and its expday in the
        // parsed year. E.g. leaves expiring 03-31 and 06-30 give the 06-30 node, and two leaves
        // expiring 12-31 are both returned.
        Date maxDate = PeriodUtils.getDate(year, Integer.parseInt(maxNode.getProperty("expmonth").toString()) - 1,
                Integer.parseInt(maxNode.getProperty("expday").toString()));
        while (it.hasNext()) {
            IDNumberTreeNode tempNode = it.next();
            Date tempDate = PeriodUtils.getDate(year, Integer.parseInt(tempNode.getProperty("expmonth").toString()) - 1,
                    Integer.parseInt(tempNode.getProperty("expday").toString()));
            int compareValue = maxDate.compareTo(tempDate);
            if (compareValue == 0)
                maxNodeList.add(tempNode);
            else if (compareValue < 0) {
                maxDate = tempDate;
                maxNodeList.clear();
                maxNodeList.add(tempNode);
            }
        }
        return maxNodeList;
    }

    /**
     * Collects enabled leaves under the selected period; a selected leaf returns itself when
     * enabled, or nothing otherwise.
     */
    private static Set<IDNumberTreeNode> getEffectLeafPeriod(long modelId, Set<String> enablePeriods, long periodId) {
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        IDNumberTreeNode node = MemberReader.findPeriodMemberById(modelId, periodId);
        getLeafNode(result, enablePeriods, node);
        return result;
    }

    private static void getLeafNode(Set<IDNumberTreeNode> result, Set<String> enablePeriods, IDNumberTreeNode node) {
        // Recurses depth-first; only leaves are kept, and disabled leaves are dropped.
        if (node.isLeaf()) {
            if (enablePeriods.contains(node.getNumber()))
                result.add(node);
        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                getLeafNode(result, enablePeriods, child);
            }
        }
    }

    private static Set<IDNumberTreeNode> getEffectivePeriod(long modelId, long sceneId) {
        // 获取情景适用期间
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, sceneId);
        // A null result means the scenario does not belong to the model.
        if (coll == null)
            throw new KDBizException(ResManager.loadKDString("体系与情景对不上，请重新选择。", "InvestServiceHelper_5", "fi-bcm-business"));
        // The multi-select base data ids of the scenario's applicable periods.
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        for (Long periodId : periodIds) {
            result.add(MemberReader.findPeriodMemberById(modelId, periodId));
        }
        return result;
    }

    /**
     * 查询并返回指定对象在特定条件下的查询结果。
     * <p>
     * 此方法基于提供的模型、年份、期间、组织编码集合和临时主键值集合，构建查询条件并执行查询，
     * 以获取符合条件的查询结果中的调整主键。若临时主键值集合不为空，则将其作为查询条件之一。
     * </p>
     *
     * @param modelId      模型 ID，标识查询的数据模型。
     * @param scenarioId   情景 ID，标识查询的具体情景。
     * @param yearId       年份 ID，标识查询的年份。
     * @param periodId     期间 ID，标识查询的具体期间。
     * @param orgNumSet    组织编码集合，标识查询涉及的具体组织。
     * @param tempPkSet    临时主键值集合，用于进一步细化查询条件，可为空。
     *
     * @return 返回查询结果中符合条件的主键值列表。
     */
    public static List<Long> queryInvSheetPaperResult(
            Long modelId, Long scenarioId, Long yearId, Long periodId, Set<String> orgNumSet, Set<Long> tempPkSet
    ) {
        // 初始化结果列表，用于存储调整主键值。
        List<Long> result = new ArrayList<>(16);

        // 构建主查询条件
        QFilter qb = new QFilter("adjust.process", "in", Arrays.asList("ADJ", "CADJ","EJE", "EICA", "EIT", "EOE", "ECF", "EOther", "CCADJ"))
                .and("adjust.entity.number", "in", orgNumSet) // 添加组织编码集合作为查询条件
                .and(
                        new QFilter("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "")
                                .or("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + "")
                );

        // 如果临时主键值集合不为空，则将其作为查询条件之一。
        if (tempPkSet != null) {
            // The extend filter is added only for a non-null set; null means all adjustments
            // matching the other conditions.
            qb.and("adjust.extend", "in", tempPkSet);
        }

        // 执行查询，并收集符合条件的主键值列表。
        AdjustmentServiceHelper.collectAdjust(modelId, scenarioId, yearId, periodId, null, qb)
                .values()
                .forEach(ids -> ids.forEach(id -> result.add((Long) id)));

        // 返回查询结果列表。
        return result;
    }


    /**
     * 执行规则运算
     *
     * @param param         规则参数
     * @param records       模型数据
     * @param excuteParams  执行参数
     */
    public static void excRule(BizRuleExecParam param, DynamicObject[] records, List<BizRuleExecParam> excuteParams) {

        // All rules run in one script call; the returned map holds a failure reason per rule id,
        // and rules without an entry count as successful.
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(),
                excuteParams, ApplicationTypeEnum.CM);

        for (DynamicObject record : records) {
            long bizRuleId = record.getLong("bizrule");
            // Debug log entries are read from the thread cache under the rule id; only LOG-level
            // entries are joined with commas into the reason text.
            List<BizRuleDebugLogInfo> infolist = ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if (CollectionUtils.isNotEmpty(infolist)) {
                executeInfoMsg = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
                        .map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
            String reason = result.get(bizRuleId);
            // A failure stores the reason, a line separator, then the log text; a success stores
            // only the log text.
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", executeInfoMsg);
            }
            // Start time is set only when the run left one in the thread cache.
            if (ThreadCache.get(bizRuleId + "startTime") != null) {
                record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
            }

            // A missing end time falls back to the current time, so every updated record has one.
            if (ThreadCache.get(bizRuleId + "endTime") != null) {
                record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
            } else {
                record.set("endtime", System.currentTimeMillis());
            }
        }
        // Updates all records in one call after their status and times are set.
        SaveServiceHelper.update(records);

    }

    /**
     * 比较合并结构是否更改
     *
     * @param modelId    模型ID
     * @param scenarioId 情景ID
     * @param fyId       财年ID
     * @param periodId   期间ID
     * @param orgId      组织ID
     * @param list       合并结构列表
     * @return 如果合并结构更改，则为true，否则为false
     */
    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long fyId, long periodId, Long orgId, List<DynamicObject> list) {
        // 根据模型ID和组织ID查找实体成员
        IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
        // 根据缓存获取组织的映射关系
        Map<String, Set<Long>> stringListMap = InvestServiceHelper.queryEffectiveOrgMapCache(modelId, scenarioId,
                fyId, periodId, orgId);
        // 子节点集合
        Set<String> subNodeSet = new HashSet<>(16);
        // Builds the numbers of effective organizations whose direct parent is the selected node,
        // checking only the first id of each number; the parent's own entry fails this test and is
        // left out.
        stringListMap.forEach((key, value) -> {
            // 如果值不为空
            if (!value.isEmpty()) {
                // 查找实体成员
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, value.iterator().next());
                // 如果父节点不为空且父节点的编号等于selectedNode的编号
                if (Objects.nonNull(entityMember.getParent()) && entityMember.getParent().getNumber().equals(selectedNode.getNumber())) {
                    // 添加实体成员的编号到子节点集合
                    subNodeSet.add(entityMember.getNumber());
                }
            }
        });
        // 如果list为空且subNodeSet不为空，或者subNodeSet为空且list不为空，则返回true
        if ((CollectionUtils.isEmpty(list) && CollectionUtils.isNotEmpty(subNodeSet))
                || (CollectionUtils.isEmpty(subNodeSet) && CollectionUtils.isNotEmpty(list))) {
            // An empty new structure with existing effective children, or the reverse, counts as
            // changed without further checks.
            return true;
        }

        // 定义已存在的组织编号集合
        Set<String> numberSet = new HashSet<>(16);
        // 定义是否更改的标志
        boolean flag = false;
        // 遍历合并结构列表
        for (DynamicObject mergeStruct : list) {
            // 将组织编号添加到已存在的编号集合中
            numberSet.add(mergeStruct.getString("orgnumber"));
            // 如果子节点集合包含该组织编号
            if (subNodeSet.contains(mergeStruct.getString("orgnumber"))) {
                // 已合并则继续下一个
                if (mergeStruct.getBoolean("ismerge")) {
                    continue;
                }
                // 否则将标志设置为true，并跳出循环
                flag = true;
                break;
            } else {// 如果子节点集合不包含该组织编号
                // 标记为合并则结构已变化，跳出循环
                if (mergeStruct.getBoolean("ismerge")) {
                    flag = true;
                    break;
                }
            }
        }
        // 从子节点集合中移除已存在的编号
        subNodeSet.removeAll(numberSet);
        // 如果子节点集合不为空，则返回true
        if (CollectionUtils.isNotEmpty(subNodeSet)) {
            // Effective children with no new row also count as changed. E.g. children {A, B} and
            // rows A merged, C not merged: the loop passes, B remains, so true is returned.
            return true;
        }
        // 返回标志
        return flag;
    }


}
