/*
 * Reconciles intercompany data for one organization, scene, year and period, and stores the
 * outcome as check records, optionally with automatic adjustments. execute runs beforeExecute,
 * doExecute and afterExecute in that order. The first may run ADJ rules and currency conversion,
 * then queries the cube into rs and builds one executor per elimination type. The second feeds rs
 * to those executors and, in one transaction, deletes the previous records and saves the new ones.
 * doDelete hands retainRecs and checkRecordMark to doSave through context properties, so it must
 * run first. check rebuilds records from stored ones and re-runs them with a chosen difference
 * mode.
 */
package kd.fi.bcm.business.check;

import static kd.fi.bcm.common.PresetConstant.CURRENCY_DIM;
import static kd.fi.bcm.common.PresetConstant.ENTITY_DIM;
import static kd.fi.bcm.common.PresetConstant.INTERNALCOMPANY_DIM;
import static kd.fi.bcm.common.PresetConstant.MYCOMPANY_DIM;
import static kd.fi.bcm.common.PresetConstant.PROCESS_DIM;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.executor.CheckExecutorFactory;
import kd.fi.bcm.business.check.executor.ICheckExecutor;
import kd.fi.bcm.business.check.executor.InterCheckExecutor;
import kd.fi.bcm.business.check.helper.CheckRecordBizRuleHelper;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance serves one check context. The fields chain and rs are filled by beforeExecute and
 * read by doExecute, so an instance is meant for one execute run; check works from stored records
 * and uses neither field.
 */
public class CheckService implements ICheckService {

    /**
     * Shared state for the whole run. It supplies parameters, templates, entity sets and feature
     * flags, and carries intermediate results between steps through putProperty and getProperty
     * (retainRecs, checkRecordMark, addeded_AdjustDatas, rptdata).
     */
    protected ICheckContext ctx;

    /**
     * Built in beforeExecute with one executor per key of the check template map. It stays null
     * when the context is unavailable or the cube returns no rows, and doExecute then collects no
     * records.
     */
    private List<ICheckExecutor> chain;

    /**
     * Cube rows to reconcile, set by prepareData. They come from process ARPT when adjustments are
     * included, otherwise from Rpt. initCommonParent and every executor in chain read the same
     * instance, so it is rewound with beforeFirst before each scan.
     */
    private IMDResultSet rs;

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    public CheckService(ICheckContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void execute() {
        // The debug messages below each label the time taken by the stage just finished, so the
        // watch is started before any work begins.
        log.startWatch();
        beforeExecute();

        // rs is still null when beforeExecute returned early on an unavailable context, so the
        // ternary logs 0 rows instead of calling a method on null.
        log.debug(String.format("组织%s对账，多维库查询出来的对账数据有%s条，准备数据耗时。",
                ctx.getCheckParam()
                        .getEntity().p2, rs != null ? rs.getFetchSize() : 0));
        doExecute();

        log.debug(String.format("组织%s对账，对账耗时。", ctx.getCheckParam()
                .getEntity().p2));
        afterExecute();

        log.debug(String.format("组织%s对账，对账后处理耗时。", ctx.getCheckParam()
                .getEntity().p2));
        log.debugEnd(String.format("组织%s对账，execute方法共耗时。", ctx.getCheckParam().getEntity().p2));
    }

    @Override
    public void beforeExecute() {
        // An unavailable context skips all preparation; rs and chain stay null.
        if (!ctx.isAvailable()) {
            return;
        }

        // prepareData runs rule execution and currency conversion before the cube query, so the
        // query runs after both have finished.
        prepareData();

        // With no cube rows, chain stays null and initCommonParent is skipped. doExecute still
        // runs doDelete inside its transaction, so previous auto-adjusted records are removed even
        // though nothing new is saved.
        if (rs.isEmpty()) {
            log.debug("多维库中查询出来的对账数据为空，不进行对账。");
            return;
        }

        // The capacity of 5 is only an initial size. One executor is added per template map key,
        // and the key is turned into an ElimTypeEnum to choose the executor type.
        chain = new ArrayList<>(5);
        ctx.getCheckTmplMap().forEach((k, v) -> chain.add(CheckExecutorFactory.getExecutor(ctx, ElimTypeEnum.getEnum(k))));

        // This fills the context's common-parent map and organization currency map, which
        // isGenerateElim later reads during doSave.
        initCommonParent(ctx, rs);
    }

    /**
     * These steps run strictly in order: ADJ rules, then currency conversion, then the cube query.
     */
    private void prepareData() {
        // 1. 执行智能合并对账规则
        doExecuteADJRule();

        // 2. 按交互双方的公共上级币种做折算
        doConvert();

        // 3. 多维库查询对账数据
        rs = queryCheckData(ctx, ctx.isIncludeADJ() ? "ARPT" : "Rpt");
        // With the isSupportCheckADJRule config on, the plain Rpt data is kept as context property
        // rptdata next to the ARPT data in rs, so later steps can read both through the context.
        if (ctx.isIncludeADJ() && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) {
            ctx.putProperty("rptdata", queryCheckData(ctx, "Rpt"));
        }
    }

    /**
     * 执行智能合并对账规则
     */
    private void doExecuteADJRule() {
        // 对未提交的非叶子组织执行调整规则
        if (ctx.isIncludeADJ() && !CollectionUtils.isEmpty(ctx.getUnLeafEntityIds())
                && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) {
            // One batch call returns the submitted state keyed by member number for all non-leaf
            // entities. An entity missing from the map counts as not submitted because of the
            // getOrDefault below.
            Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(ctx.getModel().p1,
                    ctx.getUnLeafEntitySet(), ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1,
                    ctx.getCheckParam().getPeriod().p1);

            // Ids are turned into member numbers through the entity member tree, because the
            // status map is keyed by number.
            for (Long id : ctx.getUnLeafEntityIds()) {
                IDNumberTreeNode member =
                        MemberReader.findMemberById(ctx.getModel().p1, "bcm_entitymembertree", id);
                if (!orgStatus.getOrDefault(member.getNumber(), Boolean.FALSE)) {
                    // For each unsubmitted parent, a fresh OrgBuilder builds its node and extends
                    // it with its direct children. The ADJ rule then runs against that parent with
                    // its merge relations to its children.
                    OrgBuilder build = OrgBuilder.build(ctx.getModel().p1,
                            ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1,
                            ctx.getCheckParam().getPeriod().p1);
                    OrgNode orgNode = build.genOrgNode(id);
                    build.extendDirectChildren(orgNode);
                    // getBizRuleExecuteService builds a new service on each call, from the model,
                    // entity, year, period and scene of the context.
                    this.getBizRuleExecuteService().executeMultiOrgRule(Collections.singletonList("ADJ"),
                            orgNode.getEC(), orgNode.getMergeChildrenRelaWithParentPair());
                }
            }
        }
    }

    /**
     * 按交互双方的公共上级币种做折算
     */
    private void doConvert() {
        // First pass over the raw data. It collects every organization involved and a map from my
        // side to its partners, limited to pairs allowed by checkUpdateRecord.
        Set<String> allOrgs = Sets.newHashSetWithExpectedSize(16);
        HashMultimap<String, String> abMap = HashMultimap.create();
        // Unlike queryCheckData, queryRawData sets includeNull to true and adds ADJ rows when
        // adjustments are included. This same result set is read twice in this method and rewound
        // with beforeFirst in between.
        IMDResultSet rs = queryRawData(ctx);
        while (rs.next()) {
            String e = rs.getString(PresetConstant.ENTITY_DIM);
            //本方公司
            String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
            //交互公司
            String ic = rs.getString(PresetConstant.INTERNALCOMPANY_DIM);
            // ADJ rows carry organization numbers of the form parent_child. Keeping the part after
            // the underscore yields the child; for example P01_C03 becomes C03.
            String a = ctx.isSpptMyCompany() ? mc : e;
            if (a != null && a.contains("_")) {
                a = a.split("_")[1];
            }

            // In partial update mode only pairs listed in the update parameter are converted;
            // otherwise every row passes. With my-company support on, the key uses the unsplit
            // my-company value.
            if (checkUpdateRecord(EntityKey.genKey(ctx.isSpptMyCompany() ? mc : a, ic))) {
                allOrgs.add(e);
                allOrgs.add(mc);
                allOrgs.add(ic);
                // Preset intercompany members such as ICNone or ICTotal are kept out of abMap, so
                // no common parent is looked up for them.
                if (isNotPresetICMember(ic)) {
                    abMap.put(a, ic);
                }
            }
        }

        QFilter modelQf = new QFilter("model", "=", ctx.getModel().p1);
        // Virtual parent_child numbers are expanded into both real members before the lookup, and
        // shared-storage members are excluded by the storage filter.
        QFilter numberQf = new QFilter("number", "in", transVirtrual2RealEntity(allOrgs));
        QFilter storageQf = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection orgs = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[] {modelQf, numberQf, storageQf}, ctx.getCheckParam().getYear().p1,
                ctx.getCheckParam().getPeriod().p1);
        // Maps member number to a pair of id and currency number. The ADJ branch below uses the
        // parent part of the number as the key.
        Map<String, Pair<Long, String>> currencyMap = new HashMap<>(orgs.size());
        orgs.forEach(dy -> currencyMap.put(dy.getString("number"), Pair.onePair(dy.getLong("id"), dy.getString("currency.number"))));

        HashMultimap<String, String> theSameParentOrgMap = HashMultimap.create();
        HashMultimap<String, String> org2CurrencyMap = HashMultimap.create();

        Set<String> abOrgs = new HashSet<>(16);
        abOrgs.addAll(abMap.keySet());
        abOrgs.addAll(abMap.values());
        // Each organization can have several long numbers, so every long number of my side is
        // paired with every long number of each partner. Each common parent long number is
        // recorded under my side; for example, A paired with B and C can give two different common
        // parents.
        HashMultimap<String, String> orgNumMapLongNum = CheckingDataHandler.queryEntiyLongNumber(abOrgs, ctx);
        abMap.asMap().entrySet().forEach(e -> orgNumMapLongNum.get(e.getKey())
                .forEach(myCompLongNum -> e.getValue().forEach(interCompNum -> orgNumMapLongNum.get(interCompNum).forEach(interCompLongNum -> {
                    String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(myCompLongNum, interCompLongNum);
                    theSameParentOrgMap.put(e.getKey(), theSameParentLongNum);
                }))));

        // Target currency per organization: the check's chosen currency when one is set, otherwise
        // the currency of each common parent. An organization trading with partners under
        // different parents can therefore get several targets.
        if (!theSameParentOrgMap.isEmpty()) {
            Map<String, String> orgLongNum2CurrencyMap = CheckingDataHandler.queryEntityCurrencyByLongNum(theSameParentOrgMap.values(), ctx.getModel().p1,
                    ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
            theSameParentOrgMap.forEach((k, v) -> {
                if (ctx.getCheckParam().getCurrency() != null) {
                    org2CurrencyMap.put(k, ctx.getCheckParam().getCurrency().p2);
                } else {
                    org2CurrencyMap.put(k, orgLongNum2CurrencyMap.get(v));
                }
            });
        }

        Set<String> msgs = new HashSet<>();
        Set<String> cvtSet = new HashSet<>();
        // Second pass over the same rows. For each row and each target currency that differs from
        // the organization's own currency, one conversion task is queued.
        rs.beforeFirst();
        List<Callable<Set<String>>> tasks = new ArrayList<>();
        while (rs.next()) {
            String entity = rs.getString(ENTITY_DIM);
            String mc = ctx.isSpptMyCompany() ? rs.getString(MYCOMPANY_DIM) : null;
            String ic = rs.getString(INTERNALCOMPANY_DIM);
            String process = rs.getString(PROCESS_DIM);
            String a = ctx.isSpptMyCompany() ? mc : entity;
            if (a != null && a.contains("_")) {
                a = a.split("_")[1];
            }

            if (!checkUpdateRecord(EntityKey.genKey(ctx.isSpptMyCompany() ? mc : a, ic))) {
                continue;
            }

            String inputCurrency;
            Set<String> transCurrencies;
            // For ADJ rows the source currency comes from the parent part of the number. Targets
            // are looked up by my company when present, otherwise by the child, and the entity is
            // reduced to the child.
            if ("ADJ".equals(process)) {
                //调整过程的组织形如 上级_下级，按上级组织取币种
                String[] e = entity.split("_");
                if (!currencyMap.containsKey(e[0])) {
                    // Rows whose parent part is the literal member Entity are skipped instead of
                    // raising the missing-currency error.
                    if ("Entity".equals(e[0])) {
                        continue;
                    }
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("操作失败，请检查组织成员 %s 的币种生效日期。", "CheckService_3", "fi-bcm-business", new Object[0]), e[0]));
                }
                inputCurrency = currencyMap.get(e[0]).p2;
                transCurrencies = org2CurrencyMap.get(mc != null ? mc : e[1]);
                entity = e[1];
            } else {
                // Any non-ADJ organization without a currency for this year and period aborts the
                // whole check with a message naming the member.
                if (!currencyMap.containsKey(entity)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("操作失败，请检查组织成员 %s 的币种生效日期。", "CheckService_3", "fi-bcm-business", new Object[0]),
                                    entity));
                }
                inputCurrency = currencyMap.get(entity).p2;
                transCurrencies = org2CurrencyMap.get(mc != null ? mc : entity);
            }

            // transCurrencies comes from a HashMultimap, so it is empty rather than null for an
            // organization with no common parent, and such rows queue no conversion.
            for (String cvtCurrency : transCurrencies) {
                rs.getString(ENTITY_DIM);
                if (inputCurrency.equals(cvtCurrency)) {
                    continue;
                }
                // The key includes the raw entity value of the row, parent_ prefix kept, together
                // with source currency, target and process. For example, two rows for E1 from CNY
                // to USD in Rpt queue only one task.
                String org2 = rs.getString(ENTITY_DIM);
                String key = String.format("%s&%s&%s&%s", org2, inputCurrency, cvtCurrency, process);
                if (cvtSet.add(key)) {
                    // 需要转换
                    String cvtProcess = process;
                    tasks.add(() -> ConvertServiceHelper.convert4ProcessSpilt(ctx.getModel().p1,
                            ctx.getCheckParam().getScene().p2, ctx.getCheckParam().getYear().p2,
                            ctx.getCheckParam().getPeriod().p2, org2, cvtProcess, cvtCurrency, false));
                }
            }
        }

        if (tasks.size() > 0) {
            // All queued conversions run on the thread pool, and their message sets are gathered
            // into msgs once the results come back.
            List<Set<String>> results = ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[] {}));
            results.forEach(r -> msgs.addAll(r));
        }

        if (msgs.size() > 0) {
            // Any conversion message aborts the check. The messages are joined with semicolons
            // into one error with code inner_chk_101.
            throw new KDBizException(new ErrorCode("inner_chk_101", String.join(";", msgs)));
        }
    }

    /**
     * 检查组织交互方向
     * @param entityKey
     * @return 局部更新模式下组织交互方向是否在待更新列表中，非局部更新时为 true
     */
    private boolean checkUpdateRecord(EntityKey entityKey) {
        //局部更新模式下，查看组织交互方向是否在待更新列表
        if (ctx.getCheckParam().getCheckUpdateParam() != null) {
            // The test relies on EntityKey equality, so the caller must build the key from my side
            // and the partner in the same way the update parameter stores it.
            return ctx.getCheckParam().getCheckUpdateParam().getEntityKeys().contains(entityKey);
        }

        return true;
    }

    /**
     * 传入虚拟成员,转换为真实成员
     * @param orgs
     * @return
     */
    private Set<String> transVirtrual2RealEntity(Set<String> orgs) {
        // Example: P01_C03 adds P01 and C03 to the result, while a plain C03 adds only itself.
        Set<String> newOrgs = new HashSet<>(orgs.size());
        for (String o : orgs) {
            if (o != null && o.contains("_")) {
                String[] org = o.split("_");
                newOrgs.add(org[0]);
                newOrgs.add(org[1]);
            } else {
                newOrgs.add(o);
            }
        }
        return newOrgs;
    }

    /**
     * True for any number other than the five preset intercompany members listed; null also yields
     * true.
     */
    private boolean isNotPresetICMember(String ic) {
        return !"ICEntity".equals(ic) && !"ICOEntity".equals(ic) && !"ICTotal".equals(ic) && !"ICNone".equals(ic)
                && !"InternalCompany".equals(ic);
    }

    @Override
    public void afterExecute() {
        // Skipped for an unavailable context, matching the other stages.
        if (!ctx.isAvailable()) {
            return;
        }
        //追加合并的消息回写
        dealPhaSubmitCheckMsg(ctx);
    }

    /**
     * 把已提交组织信息回写到对账结果中
     * @param ctx
     */
    private void dealPhaSubmitCheckMsg(ICheckContext ctx) {
        // The map is read only when some earlier step stored it under AllInOneSubmitted; without
        // it the check result is left as is.
        Map<String, Set<Long>> subMap = (Map<String, Set<Long>>) ctx.getProperty("AllInOneSubmitted");
        if (subMap != null) {
            CheckResult checkResult = ctx.getCheckResult();
            // A Map result gets the submitted entries merged in, and a key already present is
            // overwritten by the submitted set. Otherwise a new success result replaces the
            // current one, unless the current result's error code is fail.
            if (checkResult != null && checkResult.getData() != null && checkResult.getData() instanceof Map) {
                Map<String, Set<Long>> data = (Map<String, Set<Long>>) (checkResult.getData());
                data.putAll(subMap);
            } else if (ctx.getCheckResult() != null && !"fail".equals(ctx.getCheckResult().getErrorCode()) || ctx.getCheckResult() == null) {
                // 覆盖 setCheckResult
                ctx.setCheckResult(CheckResult.success(subMap));
            }
        }
    }

    /**
     * Records a kept record under its repeat key so doSave can drop new records that duplicate it.
     * Rows with zero debit and credit are ignored, and a later row with the same key overwrites
     * the stored id.
     */
    private void generateRetainRecs(DynamicObject dy, Map<String, Long> retainRecs) {
        BigDecimal value1 = dy.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = dy.getBigDecimal("entryentity.entrycredit");
        if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
            return;
        }
        String key = getRepeatKey(dy.getString("currency.number"), dy.getString("entryentity.entryorg.number"), dy.getString("entryentity.entrymycompany.number"),
                dy.getString("entryentity.entrycompany.number"), dy.getString("checktmpl.number"), dy.getString("entryentity.entrydebitaccout.number"),
                dy.getString("entryentity.entrycreditaccout.number"));
        retainRecs.put(key, dy.getLong("id"));
    }

    /**
     * Builds the same key as generateRetainRecs, but from a new record's entry, turning member ids
     * into numbers. A null or 0 my-company id gives an empty segment, matching the empty-string
     * handling of the string overload below.
     */
    private String getRepeatKey(CheckRecord.Entry entry, String checkTmplNum, Long currencyId) {
        return getRepeatKey(getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, currencyId),
                getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, entry.getEntryorg()),
                entry.getEntrymycompany() == null || entry.getEntrymycompany() == 0L ? ""
                        : getCacheNumberById(ctx, PresetConstant.MYCOMPANY_DIM, entry.getEntrymycompany()),
                getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM, entry.getEntrycompany()), checkTmplNum,
                getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, entry.getEntrydebitaccout()),
                getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, entry.getEntrycreditaccout()));
    }

    private String getRepeatKey(String currency, String org1, String myCompany, String icCompany, String checkTmpl, String debit,
            String credit) {
        // Example: CNY, E1, empty my-company, E2, T01, 1122 and 2202 give
        // CNY#E1##E2#T01#1122#2202#.
        return currency + '#' + org1 + '#' + (StringUtils.isEmpty(myCompany) ? "" : myCompany) + '#' + icCompany + '#' + checkTmpl + '#' + debit + '#'
                + credit + '#';
    }

    /**
     * Each executor in chain checks the same rs and their records are concatenated. Delete and
     * save then share one transaction, so a failure in either rolls back both.
     */
    private void doExecute() {
        if (!ctx.isAvailable()) {
            return;
        }
        List<CheckRecord> recs = new ArrayList<>(10);
        if (chain != null) {
            chain.forEach(e2 -> {
                List<CheckRecord> results = e2.check(rs);
                if (results != null) {
                    recs.addAll(results);
                }
            });
        }
        // try-with-resources closes the transaction handle on every path; markRollback in the
        // catch makes that close roll back instead of commit.
        try(TXHandle tx = TX.required("saveCheckRecord")) {
            try {
                // 调整节点线程标识
                String cacheKey = (String)ctx.getCheckParam().get("adjust_node_thread");
                ThreadCache.put("adjust_node_thread", StringUtils.isEmpty(cacheKey) ? GlobalIdUtil.genStringId() : cacheKey);
                doDelete(ctx);
                doSave(ctx, recs);
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
                // A KDBizException keeps its own message; any other throwable is reported with its
                // full stack text. Either way the original is attached as the cause.
                String errMsg = t instanceof KDBizException ? t.getMessage() : ThrowableHelper.toString(t);
                throw new KDBizException(t, new ErrorCode("", errMsg));
            }
        }

        // Runs only after the first transaction has closed, so rules see the records that were
        // just saved.
        doCheckRule();
    }

    /**
     * 生成调整时，对差异模式为 12 的对账模板执行业务规则，并重新保存规则处理后的对账记录
     */
    private void doCheckRule() {
        // Only applies when adjustments are generated for create type CHECKADJUST_CREATE.
        if (!ctx.getCheckParam().isGenerateElim()
                || ctx.getCheckParam().getCreateTypeEnum() != CheckCreateTypeEnum.CHECKADJUST_CREATE) {
            return;
        }
        // 需要执行规则的对账模板
        Set<Long> checkTmplForRule = ctx.getCheckTmplMap().values().stream()
                .flatMap(a -> a.stream().filter(e2 -> e2.getDiffMode() == 12).map(CheckTmpl::getId))
                .collect(Collectors.toSet());
        checkTmplForRule.forEach(checkTmplId -> {
            // The rule dimensions are the current entity, scene, year and period, plus the
            // currency member numbered EC of this model.
            Map<String, Long> dimValueMap = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, ctx.getEntity().p1,
                    PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p1,
                    PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p1,
                    PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p1,
                    PresetConstant.CURRENCY_DIM, MemberReader.findCurrencyMemberByNum(
                            MemberReader.findModelNumberById((Long) ctx.getModel().p1),"EC")
                            .getId());
            CheckRecordBizRuleHelper.execBizRule(ctx.getModel().p1, checkTmplId, dimValueMap, null);
        });
        // Records produced by the rules are deleted and saved again through doSave in a second
        // transaction. The retainRecs and checkRecordMark maps left by the earlier doDelete still
        // apply to them.
        List<CheckRecord> checkRecords = CheckRecordHelper.queryCheckRecordAfterRule(ctx, checkTmplForRule);
        if (!checkRecords.isEmpty()) {
            try(TXHandle tx = TX.required("saveCheckRecordForRule")) {
                try {
                    DeleteServiceHelper.delete("bcm_checkrecord", new QFilter("id", "in",
                            checkRecords.stream().map(CheckRecord::getId).collect(Collectors.toSet())).toArray());
                    doSave(ctx, checkRecords);
                } catch (Throwable t) {
                    tx.markRollback();
                    log.error("--saveCheckRecordForRule--:\n" + ThrowableHelper.toString(t));
                    String errMsg = t instanceof KDBizException ? t.getMessage() : ThrowableHelper.toString(t);
                    throw new KDBizException(t, new ErrorCode("", errMsg));
                }
            }
        }
    }

    private void initCommonParent(ICheckContext ctx, IMDResultSet rs) {
        // Only an MDResultSet is scanned; any other result type leaves the parent map and currency
        // map unset.
        if (rs instanceof MDResultSet) {
            Set<EntityKey> entityKey = new HashSet<>(rs.getFetchSize());
            Set<String> mycompanies = new HashSet<>(rs.getFetchSize());
            Set<String> entities = new HashSet<>(rs.getFetchSize());
            Set<String> parentEntityNum = new HashSet<>(16);
            rs.beforeFirst();
            while (rs.next()) {
                //获取本方组织，支持本方时取本方公司维度
                String mycompany =
                        rs.getRow().getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM);
                // Example: P01_C03 gives my side C03 and adds P01 to parentEntityNum, so the
                // parent's currency is loaded too when ADJ is included.
                if (mycompany.contains("_")) {
                    String[] split = mycompany.split("_");
                    mycompany = split[1];
                    parentEntityNum.add(split[0]);
                }
                String company = rs.getRow().getString(PresetConstant.INTERNALCOMPANY_DIM);
                entityKey.add(EntityKey.genKey(mycompany, company));
                mycompanies.add(mycompany);
                String entity = rs.getRow().getString(PresetConstant.ENTITY_DIM);
                if (entity.contains("_")) {
                    String[] split = entity.split("_");
                    entity = split[1];
                    parentEntityNum.add(split[0]);
                }
                entities.add(entity);
            }
            // One batch query returns the common parent for every my/partner pair. Its values,
            // with the parent number as p2, are added to the set of organizations whose currency
            // is needed.
            ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKey));
            Set<String> ents = new HashSet<>(mycompanies);
            ents.addAll(entities);
            if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
                for (kd.fi.bcm.common.Pair<Long, String> p : ctx.getParentMap().values()) { // 加入公共上级组织
                    ents.add(p.p2);
                }
            }
            //包含调整过程时加入上级组织
            if (ctx.isIncludeADJ()) {
                ents.addAll(parentEntityNum);
            }
            // isGenerateElim uses this number-to-currency map to compare each record's entity
            // currency with the chosen currency.
            ctx.setEntCurrencyMapped(getEntityCurrencyMap(ctx.getModel().p1, ents));
        }
    }

    /**
     * Reads number to currency number for the given members of the model, skipping exchange-rate
     * members. Numbers not found are simply absent from the map.
     */
    public Map<String, String> getEntityCurrencyMap(Long modelId, Collection<String> orgMembNumbers) {
        String entity = "bcm_entitymembertree";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("number", "in", orgMembNumbers);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        String selector = "id, number, currency.number";
        DynamicObjectCollection doc = QueryServiceHelper.query(entity, selector, qfBuilder.toArray());
        Map<String, String> entCurrencyMap = new HashMap<>(16);
        doc.forEach(e -> entCurrencyMap.put(e.getString("number"), e.getString("currency.number")));
        return entCurrencyMap;
    }

    /**
     * Selects the earlier check records of this run and splits them: auto-adjusted ones become
     * delete candidates, all others are kept. It then deletes the linked auto adjustments where
     * allowed, and finally deletes the candidate records.
     */
    private void doDelete(ICheckContext ctx) {
        // Both maps are put into the context before any early return, so doSave always finds them,
        // even when they are empty.
        Map<String, Long> retainRecs = new HashMap<>();
        ctx.putProperty("retainRecs", retainRecs);

        Map<String, String> checkRecordMark = new HashMap<>(16);
        ctx.putProperty("checkRecordMark", checkRecordMark);

        // These fields feed the repeat key, the mark key and the zero-amount checks; the query
        // returns one row per entry.
        String selectFields =
                "id,isautoelim,diffmode,currency.number,checktmpl,checktmpl.number,entryentity.entryorg.number,entryentity.entrycompany.number,entryentity.entrymycompany.number,"
                        + "entryentity.entrydebitaccout.number,entryentity.entrycreditaccout.number,entryentity.entrydebit,entryentity.entrycredit,entryentity.checktmplentry,"
                        + "model,scene,year,period,process,currency,entity,entryentity.entryorg,entryentity.entrymycompany,entryentity.entrycompany,entity.number,myentity.number,"
                        + "oppositeentity.number,checktmpl.balance,entryentity.dc,mark";

        Set<Long> checkTmplIds = ctx.getCheckTmplMap().values().stream().flatMap(a -> a.stream().map(CheckTmpl::getId))
                .collect(Collectors.toSet());
        Set<Long> adjustCheckIds = new HashSet<>(16);

        QFBuilder builder = new QFBuilder();
        DynamicObjectCollection doc;
        // With explicit record ids, only those records under the current templates are examined,
        // and the partial-update filter below is not applied.
        if(ctx.getCheckParam().get("checkRecordIds") != null){
            Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
            doc = QueryServiceHelper.query("bcm_checkrecord", selectFields, new QFilter[] {
                    new QFilter("id", "in", checkRecordIds),
                    new QFilter("checktmpl.id", "in", checkTmplIds)});
        }else {
            CheckParam param = ctx.getCheckParam();
            builder.add("model", "=", param.getModel().p1);
            builder.add("scene", "=", param.getScene().p1);
            builder.add("year", "=", param.getYear().p1);
            builder.add("period", "=", param.getPeriod().p1);
            // In company mode a record matches when this entity is on either side, and only within
            // its second-level subtree of the entity tree. The longnumber like secondLn! condition
            // covers the descendants, and the equality covers the node itself.
            if (ctx.isCompany()) {
                if (ctx.isSpptMyCompany()) {
                    builder.add(new QFilter("entryentity.entrymycompany.number", "=", param.getEntity().p2).or("entryentity.entrycompany.number", "=", param.getEntity().p2));
                }else{
                    builder.add(new QFilter("entryentity.entryorg.number", "=", param.getEntity().p2).or("entryentity.entrycompany.number", "=", param.getEntity().p2));
                }
                String secondLn =EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
                builder.add(new QFilter("entity.longnumber", "like", secondLn + "!%")
                        .or("entity.longnumber", "=", secondLn));
            } else {
                builder.add("entity.number", "=", param.getEntity().p2);
            }
            // Specified partners narrow the set further. In company mode the entity itself is
            // removed from them, and if no partner is left the method returns without deleting
            // anything.
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                List<String> icNumbers = new ArrayList<>(Arrays.asList(ctx.getCheckParam().getIcNumbers()));
                if (ctx.isCompany()) {
                    icNumbers.removeIf(e -> e.equals(ctx.getEntity().p2));
                }
                if (icNumbers.isEmpty()) {
                    return;
                }
                if (ctx.isSpptMyCompany()) {
                    builder.add(new QFilter("entryentity.entrymycompany.number", "in", icNumbers).or("entryentity.entrycompany.number", "in", icNumbers));
                } else {
                    builder.add(new QFilter("entryentity.entryorg.number", "in", icNumbers).or("entryentity.entrycompany.number", "in", icNumbers));
                }
            }

            // When ADJ is included, a CHECK_CREATE run touches only CHECK_CREATE records and any
            // other create type excludes them. Without ADJ, CHECKADJUST_CREATE records are always
            // left alone.
            if (ctx.isIncludeADJ()) {
                // 只删除对账生成的对账记录
                if (param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECK_CREATE == param.getCreateTypeEnum()) {
                    builder.add("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
                } else {
                    // 排除对账生成的对账记录
                    builder.add("createtype", "!=", CheckCreateTypeEnum.CHECK_CREATE.value);
                }
            } else {
                builder.add("createtype", "!=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            }
            builder.add("checktmpl", "in", checkTmplIds);

            doc = QueryServiceHelper.query("bcm_checkrecord", selectFields, builder.toArray());
            //局部更新模式下，过滤未更新数据
            if(ctx.getCheckParam().getCheckUpdateParam()!=null){
                Set<Long>  needKeepData=new HashSet<>(8);
                doc.forEach(e -> {
                    if (ctx.isSpptMyCompany()) {
                        if (isNotDiffItem(e) && ctx.getCheckParam().getCheckUpdateParam().getEntityKeys().contains(
                                EntityKey.genKey(e.getString("entryentity.entrymycompany.number"), e.getString("entryentity.entrycompany.number")))) {
                            needKeepData.add(e.getLong("id"));
                        }
                    }else {
                        if (isNotDiffItem(e) && ctx.getCheckParam().getCheckUpdateParam().getEntityKeys()
                                .contains(EntityKey.genKey(e.getString("entryentity.entryorg.number"), e.getString("entryentity.entrycompany.number")))) {
                            needKeepData.add(e.getLong("id"));
                        }
                    }
                });
                doc.removeIf(e -> !needKeepData.contains(e.getLong("id")));
            }
        }

        // The query returns a record once per entry row, so markPut remembers which record ids
        // have already contributed a mark.
        Map<Long, Boolean> markPut = new HashMap<>(16);
        for (DynamicObject dyn : doc) {
            String isAutoElim = dyn.getString("isautoelim");
            Long id = dyn.getLong("id");
            // 非自动调整，不删除
            if ("1".equals(isAutoElim)) {
                cacheCheckMark(checkRecordMark, markPut, dyn);
                adjustCheckIds.add(id);
            } else {
                generateRetainRecs(dyn, retainRecs);
            }
        }

        // With no candidates nothing is deleted, including the bcm_checkrecordid cleanup in
        // addDeleteIds.
        if (adjustCheckIds.size() == 0) {
            return;
        }

        // Linked adjustments are handled only when adjustments are generated and ADJ is included.
        // Otherwise the candidates are deleted directly at the end.
        if (ctx.getCheckParam().isGenerateElim() && ctx.isIncludeADJ()) {
            addDeleteIds(builder, adjustCheckIds);
            //局部更新时，已锁定或已审核的数据不删除，并记录提示
            if (ctx.getCheckParam().getCheckUpdateParam() != null) {
                // In partial update mode, unAuditBatch runs on the candidates. A returned
                // adjuststagelock entry is saved as lock information for the context.
                Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(new ArrayList<>(adjustCheckIds), "bcm_checkrecord",
                        ctx.getCheckParam(), getOperationName(true));
                if (unAuditBatch.containsKey("adjuststagelock")) {
                    CheckUtil.saveLockInfo(ctx, "lockAdjustInfo", CheckConstant.CHECKCONTEXT_CONTROL_ADJUSTLOCK,
                            unAuditBatch.get("adjuststagelock").p2);
                }
                //状态为2的对账记录保留
                Set<Long> lockCheckIds = QueryServiceHelper
                        .query("bcm_checkrecord", "id,number",
                                new QFilter("status", "=", "2").and("id", "in", adjustCheckIds).toArray())
                        .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // Records with status 2 are taken out of the candidates and registered in
                // retainRecs, so doSave will not create duplicates of them.
                if (!lockCheckIds.isEmpty()) {
                    adjustCheckIds.removeAll(lockCheckIds);
                    doc.stream().filter(e -> lockCheckIds.contains(e.getLong("id"))).forEach(dyn -> generateRetainRecs(dyn, retainRecs));
                }
            } else {
                // Candidate records are mapped to their entry ids, because the adjustment mapping
                // links adjustments to check-record entries rather than to record heads.
                DynamicObjectCollection checkIdMappings = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[] {
                        new QFilter("id", "in", adjustCheckIds) });
                Set<Long> checkEntryIds = checkIdMappings.stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
                DynamicObjectCollection mappings =
                        QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,linkid,elim.status", new QFilter[] {
                                        new QFilter("model", "=", ctx.getModel().p1),
                                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                                        new QFilter("linkid", "in", checkEntryIds),
                                        new QFilter("elim.sourcetype", "=", String.valueOf(ElimRptAdjSourceTypeEnum.AUTO.getValue())) } );
                if (mappings.size() > 0) {
                    Set<Long> needDeleteAdjustIds = mappings.stream().map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
                    // Only adjustments in audit status are passed to the stage-lock check; the
                    // others are deleted without it.
                    Set<Long> needCheckStageLockAdjustIds = mappings.stream().filter(d -> RptAdjustStatusEnum.AUDIT.status().equals(d.getString("elim.status")))
                            .map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
                    List<Pair<String, String>> lockStageInfo = new ArrayList<>(16);
                    Map<Long, HashBasedTable<Long, Long, List<String>>> adjustDataLock =
                            AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(getOperationName(true),
                                new AdjustOperationContext(ctx.getCheckParam().getModel().p1, ctx.getCheckParam().getScene().p1,
                                    ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1),
                                    needCheckStageLockAdjustIds, pair -> {
                            lockStageInfo.addAll(pair.p2);
                            return "";
                        });
                    // Locked adjustments are not deleted. Their check records are removed from the
                    // candidates and retained, and each lock message is saved in the form
                    // name(detail).
                    if (!adjustDataLock.isEmpty()) {
                        Set<Long> lockAdjustIds = adjustDataLock.keySet();
                        needDeleteAdjustIds.removeAll(lockAdjustIds);
                        // 移除锁定调整对应的对账记录，不删除
                        Set<Long> lockCheckEntryIds = mappings.stream().filter(e -> lockAdjustIds.contains(e.getLong("elim.id"))).map(e -> e.getLong("linkid"))
                                .collect(Collectors.toSet());
                        Set<Long> lockCheckIds = checkIdMappings.stream().filter(e -> lockCheckEntryIds.contains(e.getLong("entryentity.id")))
                                .map(e -> e.getLong("id")).collect(Collectors.toSet());
                        adjustCheckIds.removeAll(lockCheckIds);
                        doc.stream().filter(e -> lockCheckIds.contains(e.getLong("id"))).forEach(dyn -> generateRetainRecs(dyn, retainRecs));

                        lockStageInfo.forEach(p -> CheckUtil.saveLockInfo(ctx, "lockAdjustInfo", CheckConstant.CHECKCONTEXT_CONTROL_ADJUSTLOCK,
                                String.format("%s(%s)", p.p1, p.p2)));
                    }

                    CheckParam param = ctx.getCheckParam();
                    // 删除自动调整
                    OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOperationName(true),
                        param.getModel().p1, param.getScene().p1, param.getYear().p1, param.getPeriod().p1, new ArrayList<>(needDeleteAdjustIds));
                    // A failed adjustment delete is logged and thrown, which rolls back the
                    // caller's transaction, including any check-record deletion.
                    if (!operationResult.isSuccess()) {
                        log.error(String.format("CheckService.doDelete error, Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(),
                                operationResult.getAllErrorInfo().toString()));
                        throw new KDBizException(String.format(
                                "AdjustClearServiceHelper.batchDeleteAutoAdjust :" + "Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(),
                                operationResult.getAllErrorInfo().toString()));
                    }
                }
            }
        }

        // 删除待处理的对账记录
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecord"), adjustCheckIds.toArray());
    }

    /**
     * True when either amount is non-zero. Partial update mode uses it so that all-zero records
     * are not kept.
     */
    private boolean isNotDiffItem(DynamicObject e) {
        BigDecimal value1 = e.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = e.getBigDecimal("entryentity.entrycredit");
        return BigDecimal.ZERO.compareTo(value1) != 0 || BigDecimal.ZERO.compareTo(value2) != 0;
    }

    /**
     * Keeps the user mark of a deleted auto record under its mark key, so doSave can copy it onto
     * the regenerated record. Rows with zero amounts, a missing side or no matching template entry
     * are skipped.
     */
    private void cacheCheckMark(Map<String, String> checkRecordMark, Map<Long, Boolean> markPut, DynamicObject dyn) {
        // 去除无数据的dc
        BigDecimal value1 = dyn.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = dyn.getBigDecimal("entryentity.entrycredit");
        if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
            return;
        }

        if (dyn.getString("myentity.number") == null || dyn.getString("oppositeentity.number") == null) {
            return;
        }

        String markKey = getMarkKey(dyn);
        if (markKey == null) {
            return;
        }

        String mark = checkRecordMark.getOrDefault(markKey, "");

        Long chkRecId = dyn.getLong("id");
        // For balance templates, marks from different records that share a key are joined with
        // CRLF, and each record id adds its mark only once. Example: an existing A plus a new B
        // gives A, CRLF, B. For other templates the current row's mark replaces the stored one.
        if (dyn.getBoolean("checktmpl.balance")) {
            if (!markPut.containsKey(chkRecId)) {
                if (StringUtils.isNotBlank(mark) && StringUtils.isNotBlank(dyn.getString("mark"))) {
                    StringBuilder markBuilder = new StringBuilder(mark);
                    markBuilder.append("\r\n").append(dyn.getString("mark"));
                    mark = markBuilder.toString();
                } else {
                    mark = StringUtils.isNotBlank(mark) ? mark : dyn.getString("mark");
                }
            }
        } else {
            mark = dyn.getString("mark");
        }

        if (StringUtils.isEmpty(mark)) {
            mark = dyn.getString("mark");
        }
        markPut.put(chkRecId, true);
        checkRecordMark.put(markKey, mark);
    }

    /**
     * The lookup table of template entries is rebuilt on every call. Null is returned when the
     * row's template entry is not among the current templates.
     */
    private String getMarkKey(DynamicObject dyn) {
        Map<Long, CheckTmpl.Entry> entryMap = new HashMap<>(16);
        ctx.getCheckTmplMap()
                .values()
                .forEach(l -> l.forEach(t -> t.getEntries().forEach(e -> entryMap.put(e.getEntryId(), e))));
        CheckTmpl.Entry entry = entryMap.get(dyn.getLong("entryentity.checktmplentry"));
        if (entry != null) {
            return getMarkKey(dyn.getString("entity.number"), dyn.getString("myentity.number"),
                    dyn.getString("oppositeentity.number"), dyn.getString("currency.number"),
                    dyn.getString("checktmpl.number"), dyn.getBoolean("checktmpl.balance"),
                    dyn.getBoolean("entryentity.dc"), dyn.getString("entryentity.entrycompany.number"),
                    entry);
        }
        return null;
    }

    private String getMarkKey(CheckRecord rec) {
        // Only the first entry not flagged di is used; a record with none gives a null key, which
        // then matches no stored mark.
        Optional<CheckRecord.Entry> first = rec.getEntries().stream().filter(e -> ! e.isDi()).findFirst();
        return first.map(entry -> getMarkKey(getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getEntityid()),
                    getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getMyentityid()),
                    getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getOpentityid()),
                    getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, rec.getCurrencyid()),
                    rec.getTmpl().getNumber(),
                    rec.getTmpl().isGroupDC(),
                    entry.isDc(),
                    getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM, entry.getEntrycompany()),
                    entry.getTmplEntry())).orElse(null);
    }

    /**
     * Both sources must produce the same key for the same pair, or a regenerated record loses its
     * old mark. The first overload passes checktmpl.balance as balance, while this one receives
     * isGroupDC from the record's template.
     */
    private String getMarkKey(String entity, String myentity, String oppositeentity, String currency, String tmplNum,
            boolean balance, boolean isDebit, String icNum, CheckTmpl.Entry tmplEntry) {

        Boolean myDebit = null;
        String myopType = "0";

        // 根据PC方向、借贷方、本方确定本方借贷方向
        if (!balance) {
            // For non-balance templates my side is debit when a debit entry's partner equals the
            // opposite entity, or when a credit entry's partner does not. Example: isDebit true
            // with opposite E2 and icNum E2 gives myDebit true.
            if ((isDebit && oppositeentity.equals(icNum)) || (!isDebit && !oppositeentity.equals(icNum))) {
                myDebit = true;
            } else {
                myDebit = false;
            }
            // 保证查看所有变量都是本方维度;
            if (ctx.isCompany() && !myentity.equals(ctx.getCheckParam().getEntity().p2)) {
                myDebit = !myDebit;
            }
        }

        // 根据PC方向、借贷方确定本方My/Op
        boolean ab = oppositeentity.equals(icNum);
        // The entry's my/op flag is mapped relative to whether the partner is the opposite entity.
        // A flag of 0 keeps myopType at 0, and a flag of 1 with ab true gives 1.
        if ((ab && tmplEntry.getEntrymyop().equals("1")) || (!ab && tmplEntry.getEntrymyop().equals("2"))) {
            myopType = "1";
        } else if ((ab && tmplEntry.getEntrymyop().equals("2")) || (!ab && tmplEntry.getEntrymyop()
                .equals("1"))) {
            myopType = "2";
        }

        if (ctx.isCompany() && !myentity.equals(ctx.getCheckParam().getEntity().p2) && !myopType.equals("0")) {
            myopType = myopType.equals("1") ? "2" : "1";
        }

        // Sorting the two sides makes the key independent of which one is mine. Example: entity G,
        // sides E2 and E1, CNY, T01, false and 2 give G#E1#E2#CNY#T01#false#2.
        String myoppoEntitySorted = Lists.newArrayList(myentity, oppositeentity)
                .stream()
                .sorted()
                .collect(Collectors.joining(String.valueOf('#')));

        return entity + '#' + myoppoEntitySorted + '#' + currency + '#' + tmplNum + '#'
                + (myDebit == null ? "" : myDebit.toString()) + '#' + myopType;

    }

    /**
     * 追加本方也是交互的逻辑
     *
     * @param builder
     * @param ids
     */
    private void addDeleteIds(QFBuilder builder, Set<Long> ids) {
        // The record query's filters are reused against bcm_checkrecordid. Template, createtype,
        // isautoelim and process filters are dropped, and entry organization filters are mapped to
        // the mycompany, org and company fields using the original filter's value.
        List<QFilter> qfs = new ArrayList<>(10);
        for (QFilter qf : builder.toArray()) {
            String property = qf.getProperty();
            if ("isautoelim".equals(property) || "process.number".equals(property) || "createtype".equals(property) || "checktmpl".equals(property)) {
                continue;
            }
            if ("entryentity.entrymycompany.number".equals(property)) {
                qfs.add(new QFilter("mycompany" + ".number", "=", qf.getValue()).or("company" + ".number", "=", qf.getValue()));
            } else if ("entryentity.entryorg.number".equals(property)) {
                qfs.add((new QFilter("org" + ".number", "=", qf.getValue())).or("company" + ".number", "=", qf.getValue()));
            } else {
                qfs.add(qf);
            }
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecordid", "deletedcheckid", qfs.toArray(new QFilter[0]));
        // 只保留属于当前对账模板的已删除对账记录
        doc.forEach(e -> ids.add(e.getLong("deletedcheckid")));
        List<Long> deletedcheckid = doc.stream().map(e -> e.getLong("deletedcheckid")).collect(Collectors.toList());
        DynamicObject[] checkids = BusinessDataServiceHelper.load("bcm_checkrecord", "id,checktmpl",
                new QFilter("id", "in", deletedcheckid).toArray());
        Arrays.stream(checkids).forEach(e -> {
            if (!ctx.getCheckTmplMap().entrySet().stream().flatMap(a -> a.getValue().stream()).map(p -> p.getId()).collect(Collectors.toList())
                    .contains(e.getLong("checktmpl.id"))) {
                ids.remove(e.getLong("id"));
            }
        });
        // Tracking rows for every id left in the set are deleted, candidates included.
        BusinessDataWriter.delete("bcm_checkrecordid",
                new QFilter[] {new QFilter("deletedcheckid", "in", ids)});
    }

    /**
     * Persists new records. It drops duplicates of retained ones, numbers them, restores marks,
     * sets status, builds grouped automatic adjustments when generation is on, handles locked
     * adjustment groups, and writes adjustments back to the cube.
     */
    private void doSave(ICheckContext ctx, List<CheckRecord> recs) {
        if (recs == null || recs.isEmpty()) {
            return;
        }

        // 不支持本方时，被合并的非叶子组织在生成调整的模式下不保存
        if (!ctx.isSpptMyCompany() && ctx.getCsteUnLeafEntitySet()
                .contains(ctx.getEntity().p2) && ctx.getCheckParam().getCreateTypeEnum() != null
                && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(ctx.getCheckParam().getCreateTypeEnum().value )) {
            return;
        }

        // 需要反写到MDD的调整组
        Set<Long> sycToMDDAdjustIds = new HashSet<>(16);

        int size = recs.size();
        Map<String, DynamicObject> sameHeadAdjusts = new HashMap<>(size);
        Multimap<Long, DynamicObject> adjustRecordLink = HashMultimap.create();

        List<DynamicObject> recDynaObj = new ArrayList<>(size);
        List<DynamicObject> elimDynaObj = new ArrayList<>(size);
        List<DynamicObject> elimDataDynaObj = new ArrayList<>(10);
        Set<Long> linkSourceAdjustId = new HashSet<>(16);
        List<Long> elimDynaPks = new ArrayList<>(10);
        List<Long> needAuditIds = new ArrayList<>(16);

        Map<String, Long> retainRecs = (Map<String, Long>) ctx.getProperty("retainRecs");
        // 移除与保留的对账记录重复的记录
        recs.removeIf(rec -> rec.getEntries().stream().filter(entry -> !BigDecimal.ZERO.equals(entry.getValue()))
                .anyMatch(e -> retainRecs.containsKey(getRepeatKey(e, rec.getTmpl().getNumber(), rec.getCurrencyid()))));

        if (recs.isEmpty()) {
            return;
        }
        // 对账编码
        Map<Long, String> checkNumbers = CheckRecordHelper.batchQueryCheckNumber(ctx, recs);

        Map<String, String> checkRecordMark = (Map<String, String>) ctx.getProperty("checkRecordMark");

        Map<String, Integer> countMap = new HashMap<>(16);

        int groupCount = 0;
        for (int i = 0; i < recs.size(); i++) {
            CheckRecord rec = recs.get(i);

            DynamicObject checkInfo = CheckRecordHelper.buildCheckDynamicObject(ctx, rec, checkNumbers);
            // Records that qualify for generation are confirmed when generation is on and
            // unconfirmed otherwise, and their entries are adjusted by handleDiffItems. Diff mode
            // 3 with a non-zero difference only gets handleDiffItems, and diff mode 5 is always
            // confirmed.
            if (isGenerateElim(rec)) {
                // 生成调整时状态为已确认，否则为未确认
                checkInfo.set("status",
                        ctx.getCheckParam().isGenerateElim() ? CheckStatusEnum.CONFIRMED.getValue() : CheckStatusEnum.UNCONFIRM.value);
                this.handleDiffItems(checkInfo);
            } else if (rec.getDiffMode() == 3 && rec.getDifference().compareTo(BigDecimal.ZERO) != 0) {
                this.handleDiffItems(checkInfo);
            } else if (rec.getDiffMode() == 5) {
                checkInfo.set("status", CheckStatusEnum.CONFIRMED.getValue());
            }

            // Restores the mark saved by cacheCheckMark for the deleted record with the same key.
            // A null key finds nothing.
            String mark = checkRecordMark.get(getMarkKey(rec));
            if (StringUtils.isNotBlank(mark)) {
                checkInfo.set("mark", mark);
            }

            recDynaObj.add(checkInfo);

            // 满足自动调整条件且需要生成调整时，生成调整分录
            if (isGenerateElim(rec) && ctx.getCheckParam().isGenerateElim()) {
                // Records with the same entity, elimination type number and template share one
                // adjustment head. groupCount is one counter for all keys and is reset to 1
                // whenever a head is created; with group size 2, a head collects three records
                // before the next one starts.
                String sameHeadKey = rec.getEntityid() + "&" + ElimTypeEnum.getEnum(rec.getElimType()).getNumber()
                        + "&" + rec.getTmpl().getId();
                DynamicObject elimInfo;
                // 生成组大小受分录数限制
                if (sameHeadAdjusts.containsKey(sameHeadKey) && groupCount <= ctx.getCheckJNGroupSize()) {
                    elimInfo = sameHeadAdjusts.get(sameHeadKey);
                    groupCount++;
                } else {
                    elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"),
                            GlobalIdUtil.genStringId());
                    elimDynaObj.add(elimInfo);
                    sameHeadAdjusts.put(sameHeadKey, elimInfo);
                    groupCount = 1;
                }

                // countMap is shared across all records, so the entry builder can keep counts
                // across the whole batch.
                DynamicObjectCollection elimDataColl = CheckRecordHelper.buildElimDataDynamicObject(ctx,
                        rec, elimInfo, checkInfo.getString("number"), EntrySourceEnum.CHECKAUTOCREATE, countMap);
                elimDataDynaObj.addAll(elimDataColl);
                // 标识存在关联单据
                if (rec.getTmpl().isLinkage() == 1) {
                    linkSourceAdjustId.add(elimInfo.getLong("id"));
                }
                elimDynaPks.add(elimInfo.getLong("id"));
                // Only records that produced adjustment entries are linked to the head. This link
                // later drives the adjustment number and the lock reset.
                if (!elimDataColl.isEmpty()) {
                    adjustRecordLink.put(elimInfo.getLong("id"), checkInfo);
                }
            }
        }

        // Heads without entries are removed first, so the code rule numbers only real heads and no
        // linkage starts from an empty one.
        checkAdjustData(elimDynaObj, elimDataDynaObj, linkSourceAdjustId);
        this.dealAdjustNumber(elimDynaObj, adjustRecordLink);
        CheckRecordHelper.resetAdjustBalance(ctx.getModel().p1, elimDynaObj, elimDataDynaObj);
        if (ctx.getCheckParam().isGenerateElim()) {
            // 应用模块布局
            Map<Long, List<DynamicObject>> adjust2EntryMap =
                elimDataDynaObj.stream().collect(Collectors.groupingBy(e -> e.getLong("adjust")));
            AdjustUserConfigHelper.batchApplyDefaultLayoutSetting(AdjustFunctionTypeEnum.FUNC_CHECK,
                    ctx.getModel().p1, elimDynaObj, adjust2EntryMap);

            if (elimDynaObj.size() > 0) {
                // A new empty object is created only to obtain the entity type the save call
                // needs.
                DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                SaveServiceHelper.save(elim.getDynamicObjectType(), elimDynaObj.toArray(new Object[0]));
            }

            if (elimDataDynaObj.size() > 0) {
                String modelNumber = MemberReader.findModelNumberById((Long) ctx.getModel().p1);
                // Each entry gets its cube organization filled before the sequence is formatted
                // and the entries are saved.
                elimDataDynaObj
                        .forEach(d -> AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNumber, d, true));
                this.dealElimDataSeq(elimDataDynaObj);
                DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                // 保存调整与多维库分录的关联关系
                CheckRecordHelper.saveAdjustMapping(elimDataDynaObj);
                if (linkSourceAdjustId.size() > 0) {
                    // 创建传递关联逻辑
                    LinkageMappingService.newObject(linkSourceAdjustId,
                            EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                }
                // 有传递关联调整，需要去把传递关联调整一起带回去
                DynamicObjectCollection linkDyns =
                        QueryServiceHelper.query("bcm_rptadjust",
                                "id,linkagelinksource", new QFilter("linkagelinksource", "in", elimDynaPks).toArray());
                Map<Long, Long> linkIdMap = new HashMap<>(16);
                if (linkDyns != null) {
                    for (DynamicObject linkDyn : linkDyns) {
                        elimDynaPks.add(linkDyn.getLong("id"));
                        linkIdMap.put(linkDyn.getLong("id"), linkDyn.getLong("linkagelinksource"));
                    }
                }

                // 判断是否为锁定状态
                HashMultimap<Long, String> lockGroupMap = HashMultimap.create();
                List<Pair<String,String>> lockStageInfo = new ArrayList<>(16);
                // The callback collects, for each locked entry, its adjustment id with group
                // number plus the stage messages. It returns an empty string.
                HashBasedTable<Long, Long, List<String>> adjustDataLock =
                    AdjustOperationHelper.batchCheckOlapDataLockByIds(getOperationName(false),
                        new AdjustOperationContext(ctx.getCheckParam().getModel().p1, ctx.getCheckParam().getScene().p1,
                            ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1),
                        elimDynaPks, pair -> {
                            lockGroupMap.put(pair.p1.getLong("adjust"),
                                    pair.p1.getString("groupnum"));
                            lockStageInfo.addAll(pair.p2);
                            return "";
                        }
                    );

                // When nothing is locked, every adjustment is written back; otherwise only those
                // that remain after the locked groups are deleted.
                if (!adjustDataLock.isEmpty()) {
                    this.dealAdjustDataLockRecord(ctx, lockGroupMap, linkIdMap, adjustRecordLink, lockStageInfo, elimDynaPks, needAuditIds,
                            sycToMDDAdjustIds);
                } else {
                    sycToMDDAdjustIds.addAll(elimDynaPks);
                }

                // 记录新增调整的分组编号
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata",
                        "id,adjust.id,adjust.number,groupnum,checkrecordentry", new QFilter[] {
                                new QFilter("adjust.id", "in", adjustDataLock.isEmpty() ? elimDynaPks : needAuditIds)});
                if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                    Map<String, Set<String>> adjGroupNums = dynamicObjects.stream()
                            .collect(Collectors.groupingBy(e -> e.getString("adjust.number"),
                                    Collectors.mapping(e -> e.getString("groupnum"), Collectors.toSet())));
                    Map<String, Set<String>> adjustDatas = (Map<String,Set<String>>)ctx.getProperty("addeded_AdjustDatas");
                    if (adjustDatas != null) {
                        mergeMaps(adjustDatas, adjGroupNums);
                    } else {
                        adjustDatas = adjGroupNums;
                    }
                    ctx.putProperty("addeded_AdjustDatas", adjustDatas);
                }
            }
        }

        // Check records are saved after the adjustment handling, so status changes made by
        // dealAdjustDataLockRecord on these objects are stored too.
        if (!recDynaObj.isEmpty()) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
            SaveServiceHelper.save(rec.getDynamicObjectType(), recDynaObj.toArray(new Object[0]));
            recDynaObj.forEach(r -> CheckUtil.saveLockInfo(ctx, "newCheckRecordIds", r.getLong("id"), null));
        }

        // Write-back runs last, after adjustments and check records are saved.
        doSycToMDD(sycToMDDAdjustIds);
    }

    /**
     * 处理组数据锁定
     * @param ctx
     * @param lockGroupMap
     * @param linkIdMap
     * @param adjustRecordLink
     * @param lockStageInfo
     * @param elimDynaPks
     * @param needAuditIds
     * @param sycToMDDAdjustIds
     */
    public void dealAdjustDataLockRecord(ICheckContext ctx, HashMultimap<Long, String> lockGroupMap, Map<Long, Long> linkIdMap,
        Multimap<Long, DynamicObject> adjustRecordLink, List<Pair<String, String>> lockStageInfo, List<Long> elimDynaPks, List<Long> needAuditIds,
        Set<Long> sycToMDDAdjustIds) {
        // 删除锁定数据所在的自动调整分组
        HashMultimap<Long, String> idGroupMap = HashMultimap.create();
        // Groups locked on a linked adjustment are redirected to its source adjustment through
        // linkIdMap; adjustments without a link map to themselves.
        lockGroupMap.forEach((id, groupNum) -> {
            idGroupMap.put(linkIdMap.getOrDefault(id, id), groupNum);
        });
        AdjustClearServiceHelper.batchDeleteAutoAdjustGroup("CheckService.doSave", ctx.getModel().p1, ctx.getCheckParam().getScene().p1,
            ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1, idGroupMap);
        // The check records linked to a deleted group, found by their number matching the group
        // number, are reset to unconfirmed and auto with a blank adjustment number, so they can be
        // adjusted again.
        idGroupMap.forEach((id, groupNums) -> {
            Collection<DynamicObject> checkDyns = adjustRecordLink.asMap().getOrDefault(id, new HashSet<>());
            checkDyns.stream().filter(checkInfo ->
                groupNums.contains(checkInfo.getString("number"))).forEach(checkInfo -> {
                // 状态变为未确认，可以重新调整
                checkInfo.set("status", CheckStatusEnum.UNCONFIRM.value);
                checkInfo.set("isautoelim", "1");
                checkInfo.set("adjustnumber", " ");
            });
        });
        // 记录锁定提示信息
        lockStageInfo.forEach(p -> CheckUtil.saveLockInfo(ctx, "lockAdjustInfo", CheckConstant.CHECKCONTEXT_CONTROL_ADJUSTLOCK,
            String.format("%s(%s)", p.p1, p.p2)));
        // Adjustments that still exist after the group deletion become needAuditIds and are queued
        // for write-back.
        QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
            new QFilter[] {new QFilter("id", "in", elimDynaPks)}, null, -1)
            .forEach(id -> needAuditIds.add(LongUtil.toLong(id)));
        sycToMDDAdjustIds.addAll(needAuditIds);
    }

    /**
     * 生成调整编码
     * @param elimDynaObj
     * @param adjustRecordLink
     */
    private void dealAdjustNumber(List<DynamicObject> elimDynaObj, Multimap<Long, DynamicObject> adjustRecordLink) {
        if (elimDynaObj.isEmpty()) {
            return;
        }

        // The code rule must return one non-null number per head, in order, or the save fails. The
        // i-th number goes to the i-th head and to every check record linked to it.
        List<String> numbers = CodeRuleServiceHelper.getNumbers("bcm_rptadjust", elimDynaObj);
        if (numbers == null || (numbers.size() != elimDynaObj.size()) || numbers.contains(null)) {
            throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business"));
        }

        for (int i = 0; i < numbers.size(); i++) {
            String adjustNumber = numbers.get(i);
            DynamicObject adjustHead = elimDynaObj.get(i);
            adjustHead.set("number", adjustNumber);
            adjustRecordLink.get(adjustHead.getLong("id")).forEach(r -> r.set("adjustnumber", adjustNumber));
        }
    }

    /**
     * 把map2合并到map1
     * @param map1
     * @param map2
     */
    private static void mergeMaps(Map<String, Set<String>> map1, Map<String, Set<String>> map2) {
        // Sets already in map1 are extended in place; new keys take map2's set object itself.
        if (map2 == null) {
            return;
        }
        map2.forEach((key, value) -> map1.merge(key, value, (existingSet, newSet) -> {
            existingSet.addAll(newSet); // 合并集合
            return existingSet;
        }));
    }

    private void doSycToMDD(Set<Long> elimPks) {
        // An empty set skips the write-back. addeded_AdjustDatas may be null when no group numbers
        // were recorded.
        if (!elimPks.isEmpty()) {
            Map<String, Set<String>> addedDatas = (Map<String, Set<String>>)ctx.getProperty("addeded_AdjustDatas");
            // 反写多维库，产生对应的调账分录
            AdjustCheckServiceHelper.doSysToMddWithTraceLog(getOperationName(false), addedDatas,
                ctx.getModel().p1, ctx.getCheckParam().getScene().p1,
                    ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1, elimPks, true);
        }
    }

    /**
     * 移除没有分录的调整单头，并同步移除关联来源
     *
     * @param heads
     * @param entry
     * @param linkSourceAdjustId
     */
    private void checkAdjustData(List<DynamicObject> heads, List<DynamicObject> entry, Set<Long> linkSourceAdjustId) {
        // Example: heads 1, 2 and 3 with entries only for 1 and 3 leave head 2 removed from the
        // list and from the link sources.
        Set<Long> adjust = entry.stream().map(e1 -> e1.getLong("adjust")).collect(Collectors.toSet());
        Set<Long> removeAdjustIds = new HashSet<>(16);
        Iterator<DynamicObject> iterator = heads.iterator();
        while (iterator.hasNext()) {
            DynamicObject e = iterator.next();
            if (!adjust.contains(e.getLong("id"))) {
                removeAdjustIds.add(e.getLong("id"));
                iterator.remove();
            }
        }
        linkSourceAdjustId.removeAll(removeAdjustIds);
    }

    private void dealElimDataSeq(List<DynamicObject> elimDataDynaObj) {
        // 根据调账id 进行分组
        Map<Long, List<DynamicObject>> adjustGroup = elimDataDynaObj.parallelStream()
                .collect(Collectors.groupingBy(e -> e.getLong("adjust")));
        // 遍历组装dseq 例如调账下有3笔分录 dseq就是1,2,3；有10笔分录则补零为01,02...
        elimDataDynaObj.forEach(e -> {
            // The width comes from the entry count of the adjustment. With 100 entries, dseq 7
            // becomes 007.
            int groupEntryCount = adjustGroup.get(e.getLong("adjust")).size();
            int length = String.valueOf(groupEntryCount).length();
            int dseq = e.getInt("dseq");
            e.set("dseq", String.format("%0" + length + "d", dseq));
        });
        // 调账下如果是多条分录的话 根据规则进行排序
        AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(elimDataDynaObj, AdjustDataSortRuleEnum.SEQ_SORT);
    }

    // 非合并项把借贷金额写入抵销金额，差异项目的借贷金额清零
    private void handleDiffItems(DynamicObject info) {
        DynamicObjectCollection doc = info.getDynamicObjectCollection("entryentity");
        doc.forEach(item -> {
            // Entries flagged merge keep their elimination values unchanged.
            if (!item.getBoolean("merge")) {
                item.set("entrydebelimval", item.get("entrydebit"));
                item.set("entrycreelimval", item.get("entrycredit"));
            }
            if (item.getBoolean("isdiffitem")) {
                item.set("entrydebit", BigDecimal.ZERO);
                item.set("entrycredit", BigDecimal.ZERO);
            }
        });
    }

    // 判断对账记录是否需要自动生成调整
    private boolean isGenerateElim(CheckRecord e) {

        // The listed diff modes always qualify, modes 3 and 12 only with a zero difference, and
        // any record confirmed by rule qualifies as well.
        boolean isAuto = e.getDiffMode() == 8 || e.getDiffMode() == 11 || e.getDiffMode() == 1 || e.getDiffMode() == 2
                || e.getDiffMode() == 6 || e.getDiffMode() == 7 || e.getDiffMode() == 9 || e.getDiffMode() == 10
                || e.getDiffMode() == 4 || (((e.getDiffMode() == 3 || e.getDiffMode() == 12) && e.getDifference()
                .compareTo(BigDecimal.ZERO) == 0) || e.isConfirmByRule());

        boolean isSameCurrency = true;
        // 如果不是统一币种那么无法自动生成数据
        if (ctx.getCheckParam().getCurrency() != null && ctx.getEntCurrencyMapped() != null) {
            String mergeOrgCurrency = ctx.getEntCurrencyMapped()
                    .get(getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, e.getEntityid()));
            isSameCurrency = ObjectUtils.equals(ctx.getCheckParam().getCurrency().p2, mergeOrgCurrency);
        }

        return isAuto && isSameCurrency;
    }

    /**
     * Builds the cube query for one process and merges up to three results: my side against
     * partners, the reverse direction, and for ARPT with my-company support an extra ADJ query.
     */
    private IMDResultSet queryCheckData(ICheckContext ctx, String process) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        // Empty cells are excluded here, unlike queryRawData.
        sql.setIncludeNull(false);

        // 维度来自"最小范围"，而不是"条件范围"
        ctx.getScopes().forEach(e -> {
            if (!PROCESS_DIM.equals(e.p1) && !ENTITY_DIM.equals(e.p1) &&
                    !CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });

        sql.addFilter(PROCESS_DIM, process);

        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[] {});
        String[] adjEntities;
        // An empty adjustment entity set returns an empty result without querying.
        if (CollectionUtils.isEmpty(ctx.getAdjEntitySet())) {
            return new MDResultSet();
        }
        // 调整过程需要包括上级组织
        if ("ARPT".equals(process)) {
            adjEntities =
                    EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getAdjEntitySet()).toArray(new String[] {});
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        } else {
            adjEntities = ctx.getAdjEntitySet().toArray(new String[] {});
        }
        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        // 未指定交互范围时取叶子组织
        if (icNumbers == null || icNumbers.length == 0) {
            icNumbers = leafEntities;
        }

        MDResultSet result;
        // In company mode the first query takes the current entity as my side against the
        // partners, and the second swaps them. Example: E1 with partners E2 and E3 first queries
        // Entity E1 with IC E2 or E3, then Entity E2 or E3 with IC E1.
        if (ctx.isCompany()) {
            String[] entities =
                    "ARPT".equals(process) ? EntityServiceHelper
                            .trans2WithParentEntity(ctx, Sets.newHashSet(ctx.getEntity().p2))
                            .toArray(new String[] {}) : new String[] {ctx.getEntity().p2};
            if (entities.length == 0) {
                return new MDResultSet();
            }
            sql.addFilter(ENTITY_DIM, entities);

            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(ENTITY_DIM, adjEntities);
                sql.addFilter(MYCOMPANY_DIM, ctx.getEntity().p2);
            }
            sql.addFilter(INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);

            // 反向查询：交互方作为本方，当前组织作为交互公司
            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(ENTITY_DIM, adjEntities);
                sql.replaceOrAddFilter(MYCOMPANY_DIM, icNumbers);
            } else {
                String[] entityNums = "ARPT".equals(process) ? EntityServiceHelper
                        .trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers)).toArray(new String[] {}) : icNumbers;
                sql.replaceOrAddFilter(ENTITY_DIM, entityNums);
            }
            sql.replaceOrAddFilter(INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            result.merger(result2);
        } else {
            sql.addFilter(ENTITY_DIM, adjEntities);
            if (ctx.isSpptMyCompany()) {
                sql.addFilter(MYCOMPANY_DIM, leafEntities);
            }
            sql.addFilter(INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);

            // Without company mode, specified partners get a reverse query only against leaf
            // entities outside the partner list. Example: leaves A, B, C and D with partner C
            // query C against A, B and D.
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                String[] entityArr =
                        "ARPT".equals(process) ? EntityServiceHelper
                                .trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers)).toArray(new String[] {})
                                : icNumbers;
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(ENTITY_DIM, adjEntities);
                    sql.replaceOrAddFilter(MYCOMPANY_DIM, icNumbers);
                } else {
                    sql.replaceOrAddFilter(ENTITY_DIM, entityArr);
                }

                Set<String> icEntity = new HashSet<>(ctx.getLeafEntitySet());
                // 移除指定交互范围
                icEntity.removeAll(Sets.newHashSet(icNumbers));
                if (!icEntity.isEmpty() && entityArr.length > 0) {
                    sql.replaceOrAddFilter(INTERNALCOMPANY_DIM, icEntity.toArray(new String[] {}));
                    MDResultSet result2 = batchQueryData(sql);
                    result.merger(result2);
                }
            }
        }
        // 支持本方
        if ("ARPT".equals(process) && ctx.isSpptMyCompany() && !CollectionUtils.isEmpty(ctx.getSrptUnLeafEntitySet())) {
            MDResultSet adjResult = queryCheckDataForSRPTADJ(ctx);
            result.merger(adjResult);
        }
        return result;
    }

    /**
     * Queries ADJ rows for non-leaf entities in my-company mode, with the same two-direction
     * pattern as queryCheckData, and returns an empty result when none resolve.
     */
    private MDResultSet queryCheckDataForSRPTADJ(ICheckContext ctx) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        sql.setIncludeNull(false);

        // 维度来自"最小范围"，而不是"条件范围"
        ctx.getScopes().forEach(e -> {
            if (!PROCESS_DIM.equals(e.p1) && !ENTITY_DIM.equals(e.p1) &&
                    !CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        sql.addFilter(PROCESS_DIM, "ADJ");

        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[] {});
        String[] srptUnLeafEntities =
                EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getSrptUnLeafEntitySet()).toArray(new String[] {});
        if (srptUnLeafEntities.length == 0) {
            return new MDResultSet();
        }

        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        // 未指定交互范围时取叶子组织
        if (icNumbers == null || icNumbers.length == 0) {
            icNumbers = leafEntities;
        }

        MDResultSet result;
        if (ctx.isCompany()) {
            sql.addFilter(ENTITY_DIM, srptUnLeafEntities);
            sql.addFilter(MYCOMPANY_DIM, ctx.getEntity().p2);
            sql.addFilter(INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);

            sql.replaceOrAddFilter(MYCOMPANY_DIM, icNumbers);
            sql.replaceOrAddFilter(INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            result.merger(result2);
        } else {
            sql.addFilter(ENTITY_DIM, srptUnLeafEntities);
            sql.addFilter(MYCOMPANY_DIM, leafEntities);
            sql.addFilter(INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);

            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                sql.replaceOrAddFilter(MYCOMPANY_DIM, icNumbers);

                Set<String> icEntity = new HashSet<>(ctx.getLeafEntitySet());
                icEntity.removeAll(Sets.newHashSet(icNumbers));

                if (icEntity.size() > 0) {
                    sql.replaceOrAddFilter(INTERNALCOMPANY_DIM, icEntity.toArray(new String[] {}));
                    MDResultSet result2 = batchQueryData(sql);
                    result.merger(result2);
                }
            }
        }
        return result;
    }

    private IMDResultSet queryRawData(ICheckContext ctx) {
        // Rpt rows always come first; ADJ rows are merged in only when adjustments are included.
        IMDResultSet rs1 = queryRawData(ctx, "Rpt");
        if (ctx.isIncludeADJ()) {
            IMDResultSet rs3 = queryRawData(ctx, "ADJ");
            rs1.merger(rs3);
        }
        return rs1;
    }

    /**
     * 从"最小范围"中取维度，严禁直接使用界面选择的维度，判定是否为叶子组织也应该通过"最小范围"的组织维度
     *
     * @param ctx
     * @param process
     * @return
     */
    private IMDResultSet queryRawData(ICheckContext ctx, String process) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        // Empty cells are included, unlike queryCheckData.
        sql.setIncludeNull(true);

        // 维度来自"最小范围"，而不是"条件范围"
        ctx.getScopes().forEach(e -> {
            if (!PROCESS_DIM.equals(e.p1) && !ENTITY_DIM.equals(e.p1) &&
                    !CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });

        sql.addFilter(PROCESS_DIM, process);
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[] {});
        Set<String> totalEntity = new HashSet<>(16);
        totalEntity.addAll(ctx.getAdjEntitySet());
        String[] adjEntities;
        // 调整过程需要包括上级组织
        if ("Rpt".equals(process)) {
            adjEntities = totalEntity.toArray(new String[] {});
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        } else { //兼容支持本方
            totalEntity.addAll(ctx.getSrptUnLeafEntitySet());
            adjEntities = EntityServiceHelper.trans2WithParentEntity(ctx, totalEntity).toArray(new String[] {});
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        }

        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        if (icNumbers == null || icNumbers.length == 0) {
            icNumbers = leafEntities;
        }
        if (ctx.isCompany()) {
            String[] entities = "Rpt".equals(process) ? new String[] {ctx.getEntity().p2}
                    : EntityServiceHelper
                            .trans2WithParentEntity(ctx, Sets.newHashSet(ctx.getEntity().p2))
                            .toArray(new String[] {});
            if (entities.length == 0) {
                return new MDResultSet();
            }
            sql.addFilter(ENTITY_DIM, entities);

            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(ENTITY_DIM, adjEntities);
                sql.addFilter(MYCOMPANY_DIM, ctx.getEntity().p2);
            }
            sql.addFilter(INTERNALCOMPANY_DIM, icNumbers);
            MDResultSet result = batchQueryData(sql);

            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(ENTITY_DIM, adjEntities);
                sql.replaceOrAddFilter(MYCOMPANY_DIM, icNumbers);
            } else {
                // 替换entity_dim过程
                String[] icEntities = "Rpt".equals(process) ? icNumbers
                        : EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers))
                                .toArray(new String[] {});
                sql.replaceOrAddFilter(ENTITY_DIM, icEntities);
            }
            sql.replaceOrAddFilter(INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            result.merger(result2);
            return result;
        }

        // Outside company mode there is no reverse query, and the intercompany filter uses all
        // leaf entities rather than icNumbers.
        sql.addFilter(ENTITY_DIM, adjEntities);
        if (ctx.isSpptMyCompany()) {
            sql.addFilter(MYCOMPANY_DIM, leafEntities);
        }
        sql.addFilter(INTERNALCOMPANY_DIM, leafEntities);

        return batchQueryData(sql);
    }

    /**
     * Only these dimensions are considered for splitting a query into batches.
     */
    private static final Set<String> dimSet = Sets.newHashSet("Entity", "MyCompany", "InternalCompany");

    /**
     * The longest member list among the entity-like filters is split into batches of the context
     * batch size, one query per batch, merged. Example: 2500 members with batch 1000 run three
     * queries of 1000, 1000 and 500. The filter is left holding the last batch, so callers replace
     * it before the next query.
     */
    private MDResultSet batchQueryData(SQLBuilder sql) {

        // 取数组最长的维度
        Optional<Pair<String, String[]>> maxPairOptional = sql.getFilters().stream().filter(e -> dimSet.contains(e.p1)).max(
                Comparator.comparingInt(e -> e.p2.length));

        if (maxPairOptional.isPresent()) {
            MDResultSet result = new MDResultSet();
            Pair<String, String[]> maxPair = maxPairOptional.get();

            BatchProcessHelper.batchConsume(Arrays.asList(maxPair.p2), ctx.getBatchSize(), t -> {
                sql.replaceOrAddFilter(maxPair.p1, t.toArray(new String[] {}));
                result.merger(OlapServiceHelper.queryData(sql));
            });

            return result;
        } else {
            return OlapServiceHelper.queryData(sql);
        }
    }

    @Override
    public void check(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        if (!ctx.isAvailable()) {
            return;
        }

        ICheckExecutor executor = new InterCheckExecutor(ctx);

        Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");

        DynamicObject[] docs = BusinessDataServiceHelper
                .load("bcm_checkrecord", "number," + "checktmpl.number," + "process.number, "
                        + "currency.number," + "entryentity.entryorg.number,"
                        + "entryentity.entrycompany.number," + "entryentity.isdiffitem,"
                        + "entryentity.entryorg," + "entryentity.entrydebitaccout,"
                        + "entryentity.entrycreditaccout," + "entryentity.entryyear,"
                        + "entryentity.entryperiod," + "entryentity.entryscene,"
                        + "entryentity.entryprocess," + "entryentity.entrycurrency,"
                        + "entryentity.entryaudittrail," + "entryentity.entrychangetype,"
                        + "entryentity.entrymycompany," + "entryentity.entrycompany,"
                        + "entryentity.entrymultigaap," + "entryentity.entrydatasort,"
                        + "entryentity.entrydim1," + "entryentity.entrydim2," + "entryentity.entrydim3,"
                        + "entryentity.entrydim4," + "entryentity.entrydim5," + "entryentity.entrydim6,"
                        + "entryentity.entrymyecmoney," + "entryentity.entryopecmoney,"
                        + "entryentity.entryocmoney," + "entryentity.entrydebit,"
                        + "entryentity.entrycredit", new QFilter[] {
                                new QFilter("id", "in", checkRecordIds)});

        List<CheckRecord> recs = new ArrayList<>(checkRecordIds.size());
        Set<EntityKey> entityKeys = new HashSet<>(docs.length);
        Set<String> allOrgNums = new HashSet<>(16);
        // Each record's pair comes from its first entry. Empty numbers abort with a message that
        // the unit was deleted.
        for (DynamicObject doc : docs) {
            String anumber;
            String bnumber;
            if(!ctx.isSpptMyCompany()) {
                anumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entryorg.number");
                bnumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entrycompany.number");
            }else {
                anumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entrymycompany.number");
                bnumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entrycompany.number");
            }
            if (StringUtils.isAnyEmpty(anumber, bnumber)) {
                throw new KDBizException(ResManager.loadKDString("所选对账数据本方单位或对方单位已被删除，请重新对账。", "CheckService_10",
                        "fi-bcm-business"));
            }
            EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
            entityKeys.add(entityKey);
            allOrgNums.add(anumber);
            allOrgNums.add(bnumber);
        }

        // Fills the common-parent and currency maps from stored records, because no cube result
        // set is scanned here.
        ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKeys));
        Set<String> ents = new HashSet<>(16);
        ents.addAll(allOrgNums);
        if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
            for (kd.fi.bcm.common.Pair<Long, String> p : ctx.getParentMap().values()) { // 加入公共上级组织
                ents.add(p.p2);
            }
        }
        ctx.setEntCurrencyMapped(getEntityCurrencyMap(ctx.getModel().p1, ents));

        for (DynamicObject doc : docs) {
            String currency = doc.getString("currency.number");
            String anumber;
            String bnumber;
            if(!ctx.isSpptMyCompany()) {
                anumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entryorg.number");
                bnumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entrycompany.number");
            }else {
                anumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entrymycompany.number");
                bnumber= doc.getDynamicObjectCollection("entryentity").get(0).getString("entrycompany.number");
            }
            if (StringUtils.isAnyEmpty(anumber, bnumber)) {
                throw new KDBizException(ResManager.loadKDString("所选对账数据本方单位或对方单位已被删除，请重新对账。", "CheckService_10",
                        "fi-bcm-business"));
            }
            EntityKey entityKey = EntityKey.genKey(anumber, bnumber);

            Optional<CheckTmpl> opt = ctx.getCheckTmplMap()
                    .entrySet()
                    .stream()
                    .flatMap(p1 -> p1.getValue().stream())
                    .filter(e2 -> doc.getString("checktmpl.number")
                            .equals(e2.getNumber()))
                    .findFirst();

            if (opt.isPresent()) {
                CheckTmpl tmpl = opt.get();
                // The chosen mode and method overwrite the template object held by the context, so
                // the executor and later steps see them.
                tmpl.setDiffMode(diffPair.p1.getValue());
                tmpl.setDiffMethod(diffPair.p2.getValue());
                List<ReportData> datas = getReportDta(doc.getDynamicObjectCollection("entryentity"));
                List<kd.fi.bcm.common.Pair<ReportData, CheckTmpl.Entry>> dataPairs = new ArrayList<>(16);
                // Only entries that match a template entry and carry a value take part.
                datas.forEach(data -> { // datas 中匹配到tmpl.entry 才纳入比较
                    Optional<CheckTmpl.Entry> optEntry = tmpl.getEntries().stream().filter(te -> CheckRecordHelper
                            .matchReportDataAndCheckTmplEntry(data, te)).findFirst();
                    if (optEntry.isPresent() && data.getValue() != null) {
                        dataPairs.add(Pair.onePair(data, optEntry.get()));
                    }
                });

                if (dataPairs.size() > 0) {
                    // Myop 0 entries produce one record per direction, entries with 1 or 2 produce
                    // one per side. Templates without group DC also get the other direction.
                    boolean isContainsMyop = dataPairs.stream().anyMatch(p1 -> "0".equals(p1.p2.getEntrymyop()));
                    boolean isContainsMyOrOp = dataPairs.stream()
                            .anyMatch(p1 -> "1".equals(p1.p2.getEntrymyop()) || "2".equals(p1.p2.getEntrymyop()));

                    if (isContainsMyop) {
                        buildCheckRecord(doc, currency, entityKey, tmpl, dataPairs, true, "0", recs);
                    }
                    if (isContainsMyOrOp) {
                        buildCheckRecord(doc, currency, entityKey, tmpl, dataPairs, true, "1", recs);
                        buildCheckRecord(doc, currency, entityKey, tmpl, dataPairs, true, "2", recs);
                    }

                    if (!tmpl.isGroupDC()) {
                        if (isContainsMyop) {
                            buildCheckRecord(doc, currency, entityKey, tmpl, dataPairs, false, "0", recs);
                        }
                        if (isContainsMyOrOp) {
                            buildCheckRecord(doc, currency, entityKey, tmpl, dataPairs, false, "1", recs);
                            buildCheckRecord(doc, currency, entityKey, tmpl, dataPairs, false, "2", recs);
                        }
                    }
                }

            }
        }
        // The executor computes differences on the rebuilt records. doDelete then takes its
        // checkRecordIds branch, so only the selected records are replaced.
        executor.check(recs, diffPair);

        // 保存最新的差异结果
        try(TXHandle tx = TX.required()) {
            try {
                // 调整节点线程标识
                String cacheKey = (String)ctx.getCheckParam().get("adjust_node_thread");
                ThreadCache.put("adjust_node_thread", StringUtils.isEmpty(cacheKey) ? GlobalIdUtil.genStringId() : cacheKey);
                doDelete(ctx);
                doSave(ctx, recs);
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--CheckService.check--:\n" + ThrowableHelper.toString(t));
                String errMsg = t instanceof KDBizException ? t.getMessage() : ThrowableHelper.toString(t);
                throw new KDBizException(t, new ErrorCode("", errMsg));
            }
        }

        //回写已提交组织信息
        dealPhaSubmitCheckMsg(ctx);
    }

    private void buildCheckRecord(DynamicObject doc, String currency, EntityKey entityKey, CheckTmpl tmpl,
            List<kd.fi.bcm.common.Pair<ReportData, CheckTmpl.Entry>> dataPairs, boolean isAbDc, String myop,
            List<CheckRecord> recs) {
        CheckRecord record = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                currency, entityKey, tmpl, dataPairs, isAbDc, myop);

        // A null from newCheckRecord adds nothing.
        if (record != null) {
            recs.add(record);
        }
    }

    // 根据对账记录分录还原报表数据
    private List<ReportData> getReportDta(DynamicObjectCollection entryentity) {
        List<ReportData> datas = new ArrayList<>(entryentity.size());
        Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic = new HashMap<>();
        MDResultSetMetaData metaData = new MDResultSetMetaData();
        for (String dim : ctx.getAllDims()) {
            metaData.addColumnMeta(dim);
        }

        // Entries with zero debit and credit are skipped, and the column order follows getAllDims.
        for (DynamicObject dynamicObject : entryentity) {
            BigDecimal value1 = dynamicObject.getBigDecimal("entrydebit");
            BigDecimal value2 = dynamicObject.getBigDecimal("entrycredit");
            BigDecimal ecValue1 = dynamicObject.getBigDecimal("entrymyecmoney");
            BigDecimal ecValue2 = dynamicObject.getBigDecimal("entryopecmoney");

            if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
                continue;
            }

            Row row = new Row(metaData, memberMetaDic);
            Map<String, String> map = new HashMap<>();

            // number映射
            map.put(PresetConstant.ENTITY_DIM,
                    getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, dynamicObject.getLong("entryorg.id")));
            long debit;
            long credit;
            // The account is the debit account when its id is non-zero, otherwise the credit
            // account.
            debit = dynamicObject.getLong("entrydebitaccout.id");
            credit = dynamicObject.getLong("entrycreditaccout.id");
            map.put(PresetConstant.ACCOUNT_DIM,
                    getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, debit != 0L ? debit : credit));
            map.put(PresetConstant.FY_DIM,
                    getCacheNumberById(ctx, PresetConstant.FY_DIM, dynamicObject.getLong("entryyear.id")));
            map.put(PresetConstant.PERIOD_DIM,
                    getCacheNumberById(ctx, PresetConstant.PERIOD_DIM, dynamicObject.getLong("entryperiod.id")));
            map.put(PresetConstant.SCENE_DIM,
                    getCacheNumberById(ctx, PresetConstant.SCENE_DIM, dynamicObject.getLong("entryscene.id")));
            map.put(PresetConstant.PROCESS_DIM,
                    getCacheNumberById(ctx, PresetConstant.PROCESS_DIM, dynamicObject.getLong("entryprocess.id")));
            map.put(PresetConstant.CURRENCY_DIM,
                    getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, dynamicObject.getLong("entrycurrency.id")));
            map.put(PresetConstant.AUDITTRIAL_DIM, getCacheNumberById(ctx, PresetConstant.AUDITTRIAL_DIM,
                    dynamicObject.getLong("entryaudittrail.id")));
            map.put(PresetConstant.CHANGETYPE_DIM, getCacheNumberById(ctx, PresetConstant.CHANGETYPE_DIM,
                    dynamicObject.getLong("entrychangetype.id")));

            // 支持本方时取本方公司维度
            map.put(PresetConstant.MYCOMPANY_DIM,
                    ctx.isSpptMyCompany() ? getCacheNumberById(ctx, PresetConstant.MYCOMPANY_DIM,
                            dynamicObject.getLong("entrymycompany.id")) : null);

            map.put(PresetConstant.INTERNALCOMPANY_DIM, getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM,
                    dynamicObject.getLong("entrycompany.id")));
            map.put(PresetConstant.RULE_DIM,
                    ctx.isSpptMultRule()
                            ? getCacheNumberById(ctx, PresetConstant.RULE_DIM, dynamicObject.getLong("entrymultigaap.id"))
                            : null);
            map.put(PresetConstant.DATASORT_DIM, ctx.isSpptDataSort()
                    ? getCacheNumberById(ctx, PresetConstant.DATASORT_DIM, dynamicObject.getLong("entrydatasort.id"))
                    : null);

            // 自定义维度
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(0)), getCacheNumberById(ctx,
                    "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim1.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(1)), getCacheNumberById(ctx,
                    "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim2.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(2)), getCacheNumberById(ctx,
                    "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim3.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(3)), getCacheNumberById(ctx,
                    "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim4.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(4)), getCacheNumberById(ctx,
                    "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim5.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(5)), getCacheNumberById(ctx,
                    "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim6.id")));

            ctx.getAllDims().forEach(d -> row.addColumnValue(map.get(d)));
            ReportData data = new ReportData(row, ctx.getFieldMapped());
            // 取借方或贷方中非零的金额
            data.setValue(value1.compareTo(BigDecimal.ZERO) != 0 ? value1 : value2);
            data.setEcValue(ecValue1.compareTo(BigDecimal.ZERO) != 0 ? ecValue1 : ecValue2);
            data.setOcValue(
                    dynamicObject.getBigDecimal("entryocmoney") == null
                            ? BigDecimal.ZERO : dynamicObject.getBigDecimal("entryocmoney"));
            data.setTc(CheckUtil.getTc(ctx, data.getRow()));
            data.setEc(CheckUtil.getEc(ctx, data.getRow()));

            datas.add(data);
        }

        return datas;
    }

    private String getCacheNumberById(ICheckContext ctx, String dimnumber, Long id) {
        // A null or 0 id gives null; any other id is resolved through the member cache of the
        // dimension's member entity.
        if (id == null || id == 0L) {
            return null;
        } else {
            return MemberReader
                    .findMemberById(ctx.getModel().p1,
                            DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), id)
                    .getNumber();
        }
    }

    /**
     * Builds a new rule service from the context on each call. Being protected, it can be
     * overridden by subclasses.
     */
    protected BizRuleExecuteService getBizRuleExecuteService() {
        ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModel().p1, ctx.getModel().p2),
                SimpleItem.newOne(ctx.getEntity().p1, ctx.getEntity().p2),
                SimpleItem.newOne(ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getYear().p2),
                SimpleItem.newOne(ctx.getCheckParam().getPeriod().p1, ctx.getCheckParam().getPeriod().p2),
                SimpleItem.newOne(ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getScene().p2),
                false);
        return new BizRuleExecuteService(exeCtx);
    }

    private String getOperationName(boolean isDelete) {
        // Priority: batch difference, then execute type 1, then partial update, otherwise the
        // default name. The suffix is the delete or auto-create operation name, joined with a
        // hyphen.
        String opName = ResManager.loadKDString("对账并抵销", "CheckService_4", "fi-bcm-business");
        if (ctx.isBatchDiff()) {
            opName = ResManager.loadKDString("对账批量差异处理", "CheckService_9", "fi-bcm-business");
        } else if ("1".equals(ctx.getCheckParam().getCheckExecuteType())) {
            opName = ResManager.loadKDString("智能合并对账", "CheckService_5", "fi-bcm-business");
        }else if (ctx.getCheckParam().getCheckUpdateParam() != null) {
            opName = ResManager.loadKDString("更新报告", "CheckService_13", "fi-bcm-business");
        }

        return String.format("%s-%s", opName, isDelete ? AdjustOperTypeEnum.DELETEOPERATION.getName()
            : AdjustOperTypeEnum.CREATEAUTOOPERATION.getName());
    }
}
