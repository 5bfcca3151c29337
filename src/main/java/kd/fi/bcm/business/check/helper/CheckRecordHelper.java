/*
 * Turns elimination-check templates and report data into check records, then into stored
 * check-record and elimination-adjustment objects. newCheckTmpl resolves each template row's
 * ranges through getMembersByRange, caching results in two context properties.
 * matchReportDataAndCheckTmpl tests report data against those sets, and newCheckRecord builds one
 * entry per kept row plus one difference entry per group. buildCheckDynamicObject stores a record
 * under numbers from batchQueryCheckNumber. Adjustment builders make the head first, then rows
 * that need its id and number, swapping in template elimination members via getElimMember and
 * getMemberOrDefault before saveAdjustMapping and resetAdjustBalance run.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailBatchModel;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 抵消对账转换工具类
 */
public class CheckRecordHelper {
    /**
     * Comma-separated select list for bcm_checkrecord: header totals, status and mark, then every
     * entry field as a member number (".number") rather than an id, plus the entry's diff mode,
     * diff method, diff type, seq and group key.
     */
    public static final String CHECK_SELECT_FIELDS = "id,number,checktmpl,entity.number,myentity.number,oppositeentity.number,currency.number,mycvtmoney,opcvtmoney,cvtdifmoney,status,mark," +
            "entryentity.id," +
            "entryentity.entrydebitaccout.number ," +
            "entryentity.entrycreditaccout.number ," +
            "entryentity.entrydebit ," +
            "entryentity.entrycredit ," +
            "entryentity.entrydebelimval ," +
            "entryentity.entrycreelimval," +
            "entryentity.entryaudittrail.number ," +
            "entryentity.entrychangetype.number ," +
            "entryentity.entrydim1.number," +
            "entryentity.entrydim2.number," +
            "entryentity.entrydim3.number," +
            "entryentity.entrydim4.number," +
            "entryentity.entrydim5.number," +
            "entryentity.entrydim6.number," +
            "entryentity.entrycompany.number," +
            "entryentity.entryprocess.number," +
            "entryentity.entrymultigaap.number," +
            "entryentity.entrydatasort.number," +
            "entryentity.entrymycompany.number," +
            "entryentity.entryorg.number,entryentity.entrydiffmode,entryentity.entrydiffmethod,entryentity.difftype,entryentity.seq,entryentity.groupkey";
    /**
     * 生成对账模板实体
     * @param ctx
     * @param elimType
     * @param tmplNumber
     * @param checkTmplBatchModel
     * @return CheckTmpl
     */
    public static CheckTmpl newCheckTmpl(ICheckContext ctx, String elimType, String tmplNumber, CheckTmplDetailBatchModel checkTmplBatchModel) {
        // Missing input yields null rather than an exception, so callers must treat a null
        // template as "nothing to check" for this elimination type and template number.
        if (( elimType == null ) || ( tmplNumber == null ) || ( checkTmplBatchModel == null ) || ( checkTmplBatchModel.isEmpty())) {
            return null;
        }
        // fieldMapped is keyed by the preset dim fields (dim1..dim6) and gives the dimension
        // number each one is bound to; only mapped fields are resolved in the user-defined loop
        // below.
        Map<String, String> fieldMapped = ctx.getFieldMapped();
        // Only the size matters here: with no user-defined dimensions the whole dim1..dim6 block
        // is skipped.
        int userDefineSize = ctx.getUserDefineDims().size();

        // The model pair's p1 is the model id; elsewhere p2 is what is passed to MemberReader
        // lookups by number.
        long modelId = (long) ctx.getModel().p1;
        // The template comes back with its entries already built; the loop below fills in each
        // entry's resolved member sets, account sets and direction in place.
        CheckTmpl checkTmpl = checkTmplBatchModel.getCheckImpl(elimType, tmplNumber); //生成对账实体
        // For every template row two lists are built: dims holds the ranges report data must fall
        // in, elims holds the elimination target ranges used later when adjustment rows are made.
        // Each getMembersByRange call appends at most one item.
        for (CheckTmpl.Entry entry : checkTmpl.getEntries()) {
            Long entryId = entry.getEntryId(); //分录ID
            // Both lists start empty; they are attached to the entry only if something was
            // appended, see the end of the loop.
            List<CheckTmpl.EntryDetailWithSign> dims = new ArrayList<>(10);
            List<CheckTmpl.EntryDetailWithSign> elims = new ArrayList<>(10);
            //内部公司
            List<CheckTmplEntryDetail> companyResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                    entryId, "company", false);
            // The final boolean of getDetailByEntryAndDimKey is false for the matching ranges and
            // true for the "elim" ranges throughout this method.
            if (!companyResult.isEmpty()) {
                getMembersByRange(dims, PresetConstant.INTERNALCOMPANY_DIM, companyResult, modelId, ctx);
            }
            //抵消内部公司标识
            List<CheckTmplEntryDetail> elimCompanyResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                    entryId, "elimcompany", true);
            if (!elimCompanyResult.isEmpty()) {
                getMembersByRange(elims, "elimcompany", elimCompanyResult, modelId, ctx);
            }
            //是否存在账套维度
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                //账套维度成员组
                List<CheckTmplEntryDetail> auditResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                        entryId, "audittrail", false);
                // Audit-trail ranges are read only when the model has an audit-trail dimension;
                // otherwise neither dims nor elims gets an audit-trail item and no difference
                // audit trail is set.
                if (!auditResult.isEmpty()) {
                    getMembersByRange(dims, "audittrail", auditResult, modelId, ctx);
                }
                //差额账套
                List<CheckTmplEntryDetail> elimDiffAuditResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                        entryId, "elimaudittrail", true);
                //抵消差额项取第一个抵消账套作为差额账套
                if (entry.isDiffitem()) {
                    // A difference row takes the first elimination audit-trail detail as the
                    // template-wide difference audit trail, so this list is expected to be
                    // non-empty for such rows; when several difference rows exist the last one
                    // processed wins. newCheckRecord copies this onto the record.
                    checkTmpl.setDiffAuditTrail(elimDiffAuditResult.get(0).getMemberTreeId());
                }
                //抵消账套
                if (!elimDiffAuditResult.isEmpty()) {
                    // Elimination audit trail is resolved only if configured; with more than one
                    // member getMembersByRange clears it so no fixed target is used.
                    getMembersByRange(elims, "elimaudittrail", elimDiffAuditResult, modelId, ctx);
                }

            }

            // Data-sort ranges apply only when the context supports that dimension.
            if (ctx.isSpptDataSort()) {
                //数据源维度成员组
                List<CheckTmplEntryDetail> datasortResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                        entryId, "datasorttree", false);
                if (!datasortResult.isEmpty()) {
                    // The resolved numbers are also stored on the entry because
                    // matchReportDataAndCheckTmplEntry filters on getDatasortNumbers directly; an
                    // empty set there means no data-sort restriction.
                    entry.setDatasortNumbers(getMembersByRange(dims, "datasorttree", datasortResult, modelId, ctx));
                }
                //抵消数据源
                List<CheckTmplEntryDetail> elimDatasortResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                        entryId, "elimdatasorttree", true);
                // Elimination data-sort target; read later by getMemberOrDefault under the sign
                // "elimdatasorttree".
                if (!elimDatasortResult.isEmpty()) {
                    getMembersByRange(elims, "elimdatasorttree", elimDatasortResult, modelId, ctx);
                }
            }
            //是否是多准则模型
            if (ctx.isSpptMultRule()) {
                //多准则成员组
                List<CheckTmplEntryDetail> ruleResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                        entryId, "multigaaptree", false);
                // Multi-GAAP works the same way as data sort: the resolved rule numbers become a
                // direct filter in matchReportDataAndCheckTmplEntry.
                if (!ruleResult.isEmpty()) {
                    // Stored both as a dims item and as the entry's rule number set.
                    entry.setRuleNumbers(getMembersByRange(dims, "multigaaptree", ruleResult, modelId, ctx));
                }
                //抵消准则
                List<CheckTmplEntryDetail> elimRuleResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                        entryId, "elimmultigaaptree", true);
                // Elimination GAAP target, read later under "elimmultigaaptree".
                if (!elimRuleResult.isEmpty()) {
                    getMembersByRange(elims, "elimmultigaaptree", elimRuleResult, modelId, ctx);
                }
            }
            // Collects accounts that stay in the match set but are not leaves; they only matter
            // when no single elimination account is configured, where they cause a rejection
            // below.
            Set<String> accountUnleafSet = new HashSet<>(16);

            //科目成员组
            List<CheckTmplEntryDetail> accountResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                    entryId, "accounttree", false);
            // Holds the account numbers a report row's account must belong to for this entry.
            Set<String> accountSet;
            if (!accountResult.isEmpty()) {
                // The returned set may be the key set of a map cached in the context, so it shares
                // storage with that map.
                accountSet = getMembersByRange(dims, PresetConstant.ACCOUNT_DIM, accountResult, modelId, ctx);
                //不参与抵消的科目移出对账成员Set，非明细科目单独记录
                accountSet.removeIf(e -> {
                    // Each account number is looked up by model number; its offset flag decides
                    // whether it stays.
                    IDNumberTreeNode acct1 = MemberReader.findMemberByNumber(ctx.getModel().p2, PresetConstant.ACCOUNT_DIM, e);
                    // A missing offset flag counts as participating here, unlike the single
                    // elimination-account check below where a missing flag counts as not
                    // participating.
                    boolean isaccountoffset1 = ( acct1.getProperty("accountpart.isaccountoffset") == null ) ? true : (boolean) acct1.getProperty("accountpart.isaccountoffset");
                    // Accounts that do not take part in offset are dropped from matching entirely.
                    if (!isaccountoffset1) {
                        return true;
                    }
                    // Non-leaf participating accounts stay in the set but are remembered for the
                    // elimination-account check.
                    if (!acct1.isLeaf()) {
                        accountUnleafSet.add(e);
                    }
                    return false;
                });
            } else {
                //未配置科目时为空集合
                accountSet = new HashSet<>();
            }
            // An entry with no account range gets an empty set, so
            // matchReportDataAndCheckTmplEntry rejects every report row for it.
            entry.setAccountNumbers(accountSet);       //设置科目集合
            // A difference row must have accounts, because its direction is taken from its
            // elimination account below.
            if (entry.isDiffitem() && CollectionUtils.isEmpty(accountSet)) {
                // The message names the template number; no other entry is processed once this
                // throws.
                throw new KDBizException(String.format(ResManager.loadKDString("对账模板“%s”差额项的科目为空，请检查模板的配置。", "CheckRecordHelper_4", "fi-bcm-business", new Object[]{}), tmplNumber));
            }
            //抵消科目
            List<CheckTmplEntryDetail> elimAccountResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                    entryId, "elimaccounttree", true);
            // Exactly one non-custom elimination-account detail means a fixed elimination account;
            // anything else (none, several, or a custom range) falls to the else branch.
            if (( elimAccountResult.size() == 1 ) && ( elimAccountResult.get(0).isCust() == false )) {
                // The detail holds a member-tree id, so the node is found by id in the account
                // dimension's entity.
                IDNumberTreeNode acct = MemberReader.findMemberById(ctx.getModel().p2, DimEntityNumEnum.getEntieyNumByNumber(PresetConstant.ACCOUNT_DIM), elimAccountResult.get(0).getMemberTreeId());
                // A found node is replaced by its base node before the leaf and offset checks.
                if (acct != IDNumberTreeNode.NotFoundTreeNode)
                    acct = acct.getBaseTreeNode();
                // Here a missing offset flag means not participating, so such an account is
                // rejected.
                boolean isaccountoffset = ( acct.getProperty("accountpart.isaccountoffset") == null ) ? false : (boolean) acct.getProperty("accountpart.isaccountoffset");
                //抵消科目明细为1且抵消科目为叶子且参与抵消
                Set<String> set = new HashSet<>();
                // The set is attached before validation and filled afterwards; on failure the
                // exception leaves the entry with an empty set.
                entry.setElimAccountNumbers(set);
                // A fixed elimination account must be both a leaf and an offset account; the
                // message reports template number, entry seq and account number.
                if (!acct.isLeaf() || !isaccountoffset) {
                    throw new KDBizException(String.format(ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置%3$s应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_6", "fi-bcm-business", new Object[]{}), checkTmpl.getNumber(), entry.getSeq(), acct.getNumber()));
                }
                // After this the entry has exactly one elimination account number, which
                // getElimAcctMemberIdOrDefault later turns into an id.
                set.add(acct.getNumber());
            } else {
                //对账科目中存在非明细科目
                if (accountUnleafSet.size() > 0) {
                    // Without a fixed elimination account the matched accounts double as
                    // elimination accounts, so all of them must be leaves; the message lists the
                    // offending non-leaf numbers.
                    throw new KDBizException(String.format(ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置%3$s应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_6", "fi-bcm-business", new Object[]{}), checkTmpl.getNumber(), entry.getSeq(), accountUnleafSet));
                }
                // The same set object serves as both match and elimination accounts, so a change
                // to one changes the other.
                entry.setElimAccountNumbers(accountSet);
            }
            // A difference row's direction comes from its first elimination account; with several
            // accounts the choice follows set iteration order.
            if (entry.isDiffitem() && !CollectionUtils.isEmpty(entry.getElimAccountNumbers())) {
                String elimAcct = entry.getElimAccountNumbers().iterator().next();
                // dc is 0 when DrCRDirectEnum.isDc accepts the account's drcrdirect property and 1
                // otherwise.
                entry.setDc(DrCRDirectEnum.isDc((String) MemberReader.findMemberByNumber(ctx.getModel().p2, PresetConstant.ACCOUNT_DIM, elimAcct).getProperty("drcrdirect")) ? 0 : 1);
            }
            //用户定义维度
            if (userDefineSize > 0) {
                // Each preset dim field is processed only if the context maps it to a dimension;
                // unmapped fields get no dims or elims item.
                for (String currentDim : CheckConstant.PRESET_DIMFIELDS) {
                    if (fieldMapped.containsKey(currentDim)) {
                        // A null or empty result adds nothing, because getMembersByRange returns
                        // early for both.
                        List<CheckTmplEntryDetail> result = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                                entryId, currentDim, false);
                        if (result != null) {
                            // The dims item's sign is the field name itself (for example "dim1"),
                            // which matchReportDataAndCheckTmplEntry compares against the preset
                            // fields by position.
                            getMembersByRange(dims, currentDim, result, modelId, ctx);
                        }
                        //dim1--dim6抵消维度
                        String elimCurrentDim = "elim" + currentDim;
                        // The elimination counterpart uses the "elim" prefix, e.g. "elimdim1",
                        // matching CheckConstant.PRESET_ELIM_DIMFIELDS used when building
                        // adjustment rows.
                        List<CheckTmplEntryDetail> elimResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber,
                                entryId, elimCurrentDim, true);
                        if (elimResult != null) {
                            getMembersByRange(elims, elimCurrentDim, elimResult, modelId, ctx);
                        }
                    }
                }
            }

            // 设置维度
            if (!dims.isEmpty()) {
                // Left untouched when empty, so the entry keeps whatever dims value it already
                // had.
                entry.setDims(dims);
            }
            if (!elims.isEmpty()) {
                // Same rule for elimination dims; getMemberOrDefault checks getElimDims for null
                // before use.
                entry.setElimDims(elims);
            }
        }
        // The same CheckTmpl instance from the batch model is returned, now carrying resolved sets
        // on every entry.
        return checkTmpl;
    }

    /**
     * 获取模板维度信息
     *
     * @param dims     维度CheckTmpl.EntryDetailWithSign中间对象集
     * @param sign     维度标识
     * @param details  维度范围
     * @param modelId  模型ID
     * @param ctx      上下文
     */
    @SuppressWarnings("unchecked")
    private static Set<String> getMembersByRange(List<CheckTmpl.EntryDetailWithSign> dims, String sign,
                                                 List<CheckTmplEntryDetail> details, Long modelId, ICheckContext ctx) {
        // Both the internal company and its elimination sign count as internal company; only they
        // can skip resolution in isNeedResolve.
        boolean isInternalCompany = PresetConstant.INTERNALCOMPANY_DIM.equals(sign) || "elimcompany".equals(sign);
        // Every elimination sign in this class starts with "elim"; this flag drives the
        // multi-member clearing below.
        boolean isElimDim = sign.startsWith("elim");
        // Empty or null input appends no item to dims and returns a fresh empty set.
        if (details == null || details.isEmpty()) {
            return new HashSet<>(0);
        }
        // Member lookups inside the range expansion go by model number, not id.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> numberSet = new HashSet<>(16);
        Map<String, Pair<Boolean, Long>> numberIdMap = new HashMap<>(16);

        // Cell-level cache held on the context, keyed by the whole detail list; it lives as long
        // as the context and is shared by every template and entry resolved with it.
        Map<String, Map<String, Pair<Boolean, Long>>> tmplCellMemberRangeMap = (Map) ctx.getProperty("TmplCellMemberRangeMap");
        // Created lazily on first use and stored back so later calls reuse it.
        if (tmplCellMemberRangeMap == null) {
            tmplCellMemberRangeMap = new HashMap<>(16);
            ctx.putProperty("TmplCellMemberRangeMap", tmplCellMemberRangeMap);
        }
        // Key built only from tree id, scope and custom flag of each detail in order; sign and
        // dimension are not part of it.
        String cellCacheKey = getDetailsKey(details);
        // On a hit the whole detail list is answered from the cache without touching any
        // single-range entry.
        if (tmplCellMemberRangeMap.containsKey(cellCacheKey)) {
            numberIdMap = tmplCellMemberRangeMap.get(cellCacheKey);
            // numberSet becomes the live key set of the cached map, so callers removing numbers
            // from the returned set also change the cached map.
            numberSet = numberIdMap.keySet();
        } else {
            // Second-level cache keyed per single range item, so the same range shared by several
            // cells or entries is expanded once.
            Map<String, Map<String, Pair<Boolean, Long>>> tmplSingleMemberRangeMap = (Map) ctx.getProperty("TmplSingleMemberRangeMap");
            if (tmplSingleMemberRangeMap == null) {
                tmplSingleMemberRangeMap = new HashMap<>(16);
                ctx.putProperty("TmplSingleMemberRangeMap", tmplSingleMemberRangeMap);
            }
            for (CheckTmplEntryDetail detail : details) {
                // Each detail becomes a member-range item built from its sign's entity, tree id,
                // number, scope and custom flag within this model.
                MembRangeItem membRangeItem = new MembRangeItem(CheckUtil.getEntityBySign(detail.getSign()), detail.getMemberTreeId(), detail.getNumber(),
                        RangeEnum.getRangeByVal(detail.getScope()), detail.isCust(), modelId);
                // The item's own key identifies the range; a hit merges the cached numbers and ids
                // into this cell's result.
                String cacheKey = membRangeItem.genKey(null);
                if (tmplSingleMemberRangeMap.containsKey(cacheKey)) {
                    Map<String, Pair<Boolean, Long>> map = tmplSingleMemberRangeMap.get(cacheKey);
                    numberIdMap.putAll(map);
                    numberSet.addAll(map.keySet());
                    continue;
                } else {
                    // Fresh collections per range so the cached copy holds only this range's
                    // members.
                    Set<String> finalNumberSet = new HashSet<>(16);
                    Map<String, Pair<Boolean, Long>> finalNumberIdMap = new HashMap<>(16);
                    // When resolution is skipped the range caches an empty result, which leaves
                    // the internal-company set empty; matchReportDataAndCheckTmplEntry treats an
                    // empty internal-company set as matching any company.
                    if (isNeedResolve(ctx, detail, details.size(), isInternalCompany)) {
                        // matchItems expands the range; each member is checked against the
                        // dimension found through the detail's dimension id.
                        membRangeItem.matchItems(e -> {
                            String number = e.getNumber();
                            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, ctx.getAllDimIdNumberMapped().get(detail.getDimensionId()), number);
                            // Members not found in that dimension are dropped.
                            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                finalNumberSet.add(number);
                                // Each kept number maps to (isLeaf, member id); later steps use
                                // the leaf flag to decide whether a single elimination member can
                                // be used as is.
                                finalNumberIdMap.put(number, Pair.onePair(node.isLeaf(), e.getId()));
                            }
                        });
                    }
                    numberIdMap.putAll(finalNumberIdMap);
                    numberSet.addAll(finalNumberSet);
                    // The result is cached even when empty, so an unresolvable range is not
                    // expanded again.
                    tmplSingleMemberRangeMap.put(cacheKey, finalNumberIdMap);
                }
            }
            // The cell result is cached only after every range in the list has been merged.
            tmplCellMemberRangeMap.put(cellCacheKey, numberIdMap);
        }
        //抵消维度有多个成员时不指定成员
        if (isElimDim && numberSet.size() > 1) {
            // An elimination dimension resolving to more than one member has no fixed target: e.g.
            // an elimination account range expanding to 3 accounts leaves both collections empty,
            // so later lookups fall back to the row's own member. New collections are used so the
            // caches keep the full result.
            numberIdMap = new HashMap<>(16);
            numberSet = new HashSet<>(16);
        }
        //封装模板维度
        CheckTmpl.EntryDetailWithSign detailWithSign = new CheckTmpl.EntryDetailWithSign(sign, details);
        detailWithSign.setNumberSet(numberSet);
        detailWithSign.setNumberIdMap(numberIdMap);
        dims.add(detailWithSign);
        // Returns the numbers for the caller to store on the entry; for elimination dims with
        // several members this is the cleared empty set.
        return numberSet;
    }

    /**
     * 是否需要解析成员范围：内部公司维度只配置一行全部成员范围，且该成员在上下文内部公司集合中时不解析。
     * @param ctx
     * @param detail
     * @param detailSize
     * @param isInternalCompany
     * @return boolean true 是解析，false 不解析
     */
    private static boolean isNeedResolve(ICheckContext ctx, CheckTmplEntryDetail detail, int detailSize, boolean isInternalCompany) {
        //查询内部公司集合
        Set<Long> internalCompanyIds = (Set) ctx.getProperty("InternalCompanyIds");
        // Resolution is skipped only when all four hold: internal-company sign, exactly one
        // detail, the context's "InternalCompanyIds" property contains the detail's tree id, and
        // the scope equals RangeEnum.VALUE_90; a missing property always means resolve.
        return !(isInternalCompany &&  //内部公司维度
                detailSize == 1 &&  //只配置了一行
                internalCompanyIds != null &&
                internalCompanyIds.contains(detail.getMemberTreeId())  && //上下文内含有这个成员
                detail.getScope() == RangeEnum.VALUE_90.getValue()
        );
    }

    /**
     * Builds the cell cache key by concatenation without separators: tree id 101, scope 10 and not
     * custom give "10110false", and a second detail is appended straight after it.
     */
    private static String getDetailsKey(List<CheckTmplEntryDetail> details) {
        StringBuilder cacheKey = new StringBuilder();
        for (CheckTmplEntryDetail detail : details) {
            cacheKey.append(detail.getMemberTreeId()).append(detail.getScope()).append(detail.isCust());
        }
        return cacheKey.toString();
    }

    /**
     * 生成抵消对账记录实体
     *
     * @param ctx       上下文
     * @param currency  币种(粒度可能唯一币种/单家公司/公司对)
     * @param entityKey
     * @param tmpl      模板 (粒度可能唯一模板、唯一模板文件、多模板)
     * @param dataPairs 抵消对账配置数据
     * @param isAbDc    公司主体对比时方向
     * @param myop      模板方意向
     * @return CheckRecord 抵消对账记录实体
     */
    public static CheckRecord newCheckRecord(ICheckContext ctx, String number, String currency, EntityKey entityKey, CheckTmpl tmpl, List<Pair<ReportData, CheckTmpl.Entry>> dataPairs, boolean isAbDc, String myop) {
        // Null or empty input returns null; the caller gets no record rather than an empty one.
        if ((currency == null) || (entityKey == null) || (tmpl == null) || (dataPairs == null) || (dataPairs.size() == 0)) {
            return null;
        }
        // The org map and record-type map start empty and are filled as entries are added (orgmap
        // in newCheckRecordEntry).
        CheckRecord checkRecord = new CheckRecord();
        checkRecord.setOrgmap(new HashMap<>(16));
        checkRecord.setRecordTypeEnumMap(new HashMap<>(16));
        checkRecord.setSingleDC(tmpl.isSingleDc());
        checkRecord.setCheckconfig(tmpl.getCheckconfig());
        checkRecord.setTmpl(tmpl);
        // In a difference refresh an existing record id is reused, otherwise a new global id is
        // generated, see getCheckRecordId.
        checkRecord.setId(getCheckRecordId(ctx));
        checkRecord.setNumber(number);
        checkRecord.setElimType(tmpl.getElimType());
        checkRecord.setDiffMode(tmpl.getDiffMode());
        checkRecord.setDiffMethod(tmpl.getDiffMethod());
        // New records start at status 1; queryCheckRecordAfterRule searches only records with that
        // status.
        checkRecord.setStatus(1);
        checkRecord.setModelid((long) ctx.getModel().p1);
        checkRecord.setSceneid((long) ctx.getCheckParam().getScene().p1);
        checkRecord.setYearid((long) ctx.getCheckParam().getYear().p1);
        checkRecord.setPeriodid((long) ctx.getCheckParam().getPeriod().p1);
        // The template's difference audit trail, set in newCheckTmpl, becomes the record's audit
        // trail and the fallback audit trail for difference rows.
        checkRecord.setAudittrailid(tmpl.getDiffAuditTrail());
        //币种
        checkRecord.setCurrencyid(getMembIdFromCache(ctx, PresetConstant.CURRENCY_DIM, currency));
        // Process member number depends on whether adjustments are included: "ARPT" if so, "Rpt"
        // otherwise, resolved to an id through the member cache.
        String ProcessNum = ctx.getCheckParam().isIncludeAdj() ? "ARPT" : "Rpt";
        checkRecord.setProcessid(getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ProcessNum));
        // One timestamp serves both creation and modification so the two always match on a new
        // record.
        Date nowTime = TimeServiceHelper.now();
        checkRecord.setCreatorid(Long.valueOf(RequestContext.get().getUserId()));
        checkRecord.setCreatetime(nowTime);
        checkRecord.setModifierid(Long.valueOf(RequestContext.get().getUserId()));
        checkRecord.setModifytime(nowTime);
        Pair<Long, String> entity = ctx.getCheckParam().getEntity();
        //公司
        String myCom;
        // Outside company mode the record's entity is the requested entity; in company mode it is
        // the pair's common parent from the context parent map.
        checkRecord.setEntityid(!ctx.isCompany() ? entity.p1 : getCommonParent(ctx, entityKey));
        // myCom defaults to the requested entity's number; the non-company branch below replaces
        // it.
        myCom = entity.p2;
        if (ctx.isCompany()) {
            // In company mode the requested entity is always my side; the opposite side is
            // whichever key company differs from it. E.g. entity "A" with key (mycompany "B",
            // company "A") gives opposite "B".
            String interCom = entity.p2.equals(entityKey.getMycompany()) ? entityKey.getCompany(): entityKey.getMycompany();
            checkRecord.setMyentityid((long) entity.p1);
            checkRecord.setMyentityNum(entity.p2);
            checkRecord.setOpentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, interCom));
            checkRecord.setOpentityNum( interCom);
        } else {
            // Outside company mode the side with the smaller number by String.compareTo becomes my
            // side. E.g. mycompany "C002", company "C001": "C002" is not smaller, so my side is
            // "C001" and opposite is "C002". A null on either side also takes the else branch.
            String interCom ="";
            //按主体成员编码大小次序生成主体和内部公司
            if (entityKey.getMycompany() != null && entityKey.getCompany() != null
                    && entityKey.getMycompany().compareTo(entityKey.getCompany()) < 0) {
                myCom = entityKey.getMycompany();
                interCom = entityKey.getCompany();
            } else {
                myCom = entityKey.getCompany();
                interCom = entityKey.getMycompany();
            }
            //主体
            checkRecord.setMyentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, myCom));
            // myCom is passed into every entry; setEntry uses it to decide whether a row belongs
            // to my side or the opposite side.
            checkRecord.setMyentityNum(myCom);
            checkRecord.setOpentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, interCom));
            checkRecord.setOpentityNum(interCom);
        }
        // seq counts only kept rows, so sequence numbers stay dense after filtering.
        List<CheckRecord.Entry> entries = new ArrayList<>(10);
        int seq = 0;
        for (Pair<ReportData, CheckTmpl.Entry> pair : dataPairs) {
            // ab is true when the row's own company (mycompany if the context supports it, else
            // entity) sorts before its internal company.
            boolean ab = (( ctx.isSpptMyCompany() ? pair.p1.getMycompany(): pair.p1.getEntity()).compareTo(pair.p1.getInternalcompany()) < 0);
            // In group mode direction is ignored and only the template row's side marker decides.
            if (tmpl.isGroupDC()) {
                //分组粒度下根据我方/对方过滤模板行
                if (filterEntryMyop(myop, ab, pair.p2)) {
                    CheckRecord.Entry entry = newCheckRecordEntry(ctx, checkRecord, pair.p2, pair.p1, seq++, myCom);
                    entries.add(entry);
                }
            } else { //非分组粒度下按借贷方向及模板方意向过滤
                // isDc here is the negation of isDc(): true when the account's direction is not
                // BORROW_PLUS_lOAN_MINUS.
                boolean isDc = !isDc((long) ctx.getModel().p1, getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, pair.p1.getAccount()));
                // A row is kept when isAbDc, ab and isDc XOR to true. E.g. isAbDc false, ab true:
                // an account with BORROW_PLUS_lOAN_MINUS direction (isDc false) gives true and is
                // kept, any other account gives false and is dropped.
                if (isAbDc ^ ((ab ^ isDc))) {
                    if (filterEntryMyop(myop, ab, pair.p2)) {
                        CheckRecord.Entry entry = newCheckRecordEntry(ctx, checkRecord, pair.p2, pair.p1, seq++, myCom);
                        entries.add(entry);
                    }
                }
            }
        }
        // If every row was filtered out there is no record at all.
        if (entries.isEmpty()) {
            return null;
        }
        // Entries are attached before the difference rows are appended, and the same list object
        // receives them.
        checkRecord.setEntries(entries);
        // One difference entry per distinct group among the regular entries; the groups are
        // collected into a set before anything is added, so the new difference entries are not
        // grouped again and always follow the regular ones.
        entries.stream()
                .map(CheckRecord.Entry::getGroup)
                .collect((Collectors.toSet()))
                .forEach(k -> entries.add((newCheckRecordEntryDiff(ctx, checkRecord, k))));
        return checkRecord;
    }

    /**
     * 获取差异行对账ID
     * @param ctx
     * @return
     */
    private static Long getCheckRecordId(ICheckContext ctx) {
        Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
        //差异刷新走这里，不重新产生新的抵消ID
        if(ctx.getCheckParam().get("actionDiffFlag") != null && !CollectionUtils.isEmpty(checkRecordIds)){
            // With a difference-refresh flag and known record ids, the first id in set iteration
            // order is reused so the refreshed record replaces the existing one.
            return new ArrayList<>(checkRecordIds).get(0);
        }
        // Otherwise a new globally unique id is generated.
        return GlobalIdUtil.genGlobalLongId();
    }

    /*
     过滤模板意向
    */
    private static boolean filterEntryMyop(String myop, boolean isab, CheckTmpl.Entry tmplEntry) {
        // myop "0" keeps only template rows whose own marker is "0"; "1" and "2" are relative
        // sides that swap with ab; any other value keeps nothing.
        switch (myop) {
            case "0":
                return tmplEntry.getEntrymyop().equals(myop);
            case "1":
                // For "1": when ab holds, rows marked "1" are kept; otherwise rows marked "2".
                // E.g. ab false and entry marker "2" gives true.
                return (isab && "1".equals(tmplEntry.getEntrymyop())) || (!isab && "2".equals(tmplEntry.getEntrymyop()));
            case "2":
                // For "2" the mapping is reversed: ab true keeps "2", ab false keeps "1".
                return (isab && "2".equals(tmplEntry.getEntrymyop())) || (!isab && "1".equals(tmplEntry.getEntrymyop()));
        }
        return false;
    }

    /**
     * 生成抵消对账记录实体
     * @param ctx       上下文
     * @param currency  币种(粒度可能唯一币种/单家公司/公司对)
     * @param entityKey
     * @param tmpl      模板 (粒度可能唯一模板、唯一模板文件、多模板)
     * @param dataPairs 抵消对账配置数据
     * @param isAbDc    公司主体对比时方向
     * @param myop      模板方意向
     * @return CheckRecord 抵消对账记录实体
     */
    public static CheckRecord newCheckRecord(ICheckContext ctx, String currency, EntityKey entityKey, CheckTmpl tmpl, List<Pair<ReportData, CheckTmpl.Entry>> dataPairs, boolean isAbDc, String myop) {
        // Convenience overload that uses the template's number as the record number.
        return newCheckRecord(ctx, tmpl.getNumber(), currency, entityKey, tmpl, dataPairs, isAbDc, myop);
    }

    /**
     * 转换抵消对账中间体动态实体
     *
     * @param ctx
     * @param data        抵消对账中间体
     * @param numbers 对账编码
     * @return DynamicObject 对账动态实体
     */
    public static DynamicObject buildCheckDynamicObject(ICheckContext ctx, CheckRecord data, Map<Long, String> numbers) {

        // Fresh bcm_checkrecord object; every header field is copied from the in-memory record and
        // its entries become entryentity rows.
        DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        //抵消记录
        checkRecord.set("id", data.getId());
        // In batch-difference mode the record keeps its own number; otherwise the number comes
        // from the map produced by batchQueryCheckNumber, keyed by record id.
        checkRecord.set("number", ctx.isBatchDiff() ?  data.getNumber(): numbers.get(data.getId()));

        checkRecord.set("diffmode", data.getDiffMode());
        checkRecord.set("diffmethod", data.getDiffMethod());
        checkRecord.set("elimtype", data.getElimType());
        checkRecord.set("checktmpl", data.getTmpl().getId());
        checkRecord.set("status", data.getStatus());
        checkRecord.set("creator", data.getCreatorid());
        checkRecord.set("createtime", data.getCreatetime());
        checkRecord.set("modifier", data.getModifierid());
        checkRecord.set("modifytime", data.getModifytime());

        checkRecord.set("createorg", data.getCreatorid());
        checkRecord.set("model", data.getModelid());
        checkRecord.set("scene", data.getSceneid());
        checkRecord.set("year", data.getYearid());
        checkRecord.set("period", data.getPeriodid());
        checkRecord.set("currency", data.getCurrencyid());
        checkRecord.set("audittrail", data.getAudittrailid());
        checkRecord.set("process", data.getProcessid());
        checkRecord.set("entity", data.getEntityid());
        checkRecord.set("difference", data.getDifference());
        checkRecord.set("difference2", data.getDifference2());
        //是否自动对账
        checkRecord.set("isautoelim", ctx.getCheckParam().getIsAutoElim());
        checkRecord.set("myentity", data.getMyentityid());
        checkRecord.set("oppositeentity", data.getOpentityid());
        checkRecord.set("myecmoney", data.getMyecmoney());
        checkRecord.set("opecmoney", data.getOpecmoney());
        checkRecord.set("mycvtpath", data.getMycvtpath());
        checkRecord.set("opcvtpath", data.getOpcvtpath());
        checkRecord.set("myrate", data.getMyrate());
        checkRecord.set("oprate", data.getOprate());
        checkRecord.set("mycvtmoney", data.getMycvtmoney());
        checkRecord.set("opcvtmoney", data.getOpcvtmoney());
        checkRecord.set("cvtdifmoney", data.getCvtdifmoney());
        //对账创建类型
        checkRecord.set("createtype", ctx.getCheckParam().getCreateTypeEnum() == null ?
                CheckCreateTypeEnum.CHECK_CREATE.value : ctx.getCheckParam().getCreateTypeEnum().value);
        // Record type defaults to NORMAL when the record carries none.
        checkRecord.set("recordtype", data.getRecordTypeEnum() == null ?
                CheckRecordTypeEnum.NORMAL.value : data.getRecordTypeEnum().value);

        // Rows are added to the object's own entry collection so they are saved with the header.
        DynamicObjectCollection doc = checkRecord.getDynamicObjectCollection("entryentity");

        // Row seq is renumbered from 0 in list order, so difference rows (built with seq 0) get
        // positions after the regular rows.
        int seq = 0;
        for (CheckRecord.Entry entry : data.getEntries()) {
            // Each row is created with the collection's own entry type.
            DynamicObject dynaObj = new DynamicObject(doc.getDynamicObjectType());
            dynaObj.set("id", entry.getId());
            dynaObj.set("seq", seq++);
            dynaObj.set("entrymodel", entry.getEntrymodel());
            // Difference rows have no template row and are stored with checktmplentry 0;
            // getElimMember then finds no template row for them and uses defaults.
            if (entry.getTmplEntry() == null) {
                dynaObj.set("checktmplentry", 0L);
            } else {
                dynaObj.set("checktmplentry", entry.getTmplEntry().getEntryId());
            }
            dynaObj.set("dc", entry.getDc());
            dynaObj.set("entryscene", entry.getEntryscene());
            dynaObj.set("entryyear", entry.getEntryyear());
            dynaObj.set("entryperiod", entry.getEntryperiod());
            dynaObj.set("entryprocess", entry.getEntryprocess());
            dynaObj.set("entryaudittrail", entry.getEntryaudittrail());
            dynaObj.set("entryorg", entry.getEntryorg());
            dynaObj.set("entrymycompany", entry.getEntrymycompany());
            dynaObj.set("entrycompany", entry.getEntrycompany());
            dynaObj.set("entrydebitaccout", entry.getEntrydebitaccout());
            dynaObj.set("entrycreditaccout", entry.getEntrycreditaccout());
            dynaObj.set("entrychangetype", entry.getEntrychangetype());
            dynaObj.set("entrymultigaap", entry.getEntrymultigaap());
            dynaObj.set("entrydatasort", entry.getEntrydatasort());
            dynaObj.set("entrycurrency", entry.getEntrycurrency());

            dynaObj.set("entrydim1", entry.getEntrydim1());
            dynaObj.set("entrydim2", entry.getEntrydim2());
            dynaObj.set("entrydim3", entry.getEntrydim3());
            dynaObj.set("entrydim4", entry.getEntrydim4());
            dynaObj.set("entrydim5", entry.getEntrydim5());
            dynaObj.set("entrydim6", entry.getEntrydim6());

            dynaObj.set("entrydebit", entry.getEntrydebit());
            dynaObj.set("entrycredit", entry.getEntrycredit());
            dynaObj.set("entrydebelimval", entry.getEntrydebelimvalue());
            dynaObj.set("entrycreelimval", entry.getEntrycreelimvalue());
            //差异行标签
            dynaObj.set("isdiffitem", entry.isDi() ? "1" : "0");
            //我方折算前金额
            dynaObj.set("entrymyecmoney", entry.getMyecmoney());
            //对方折算前金额
            dynaObj.set("entryopecmoney", entry.getOpecmoney());
            //我方折算路径
            dynaObj.set("entrymycvtpath", entry.getMycvtpath());
            //对方折算路径
            dynaObj.set("entryopcvtpath", entry.getOpcvtpath());
            //我方汇率
            dynaObj.set("entrymyrate", entry.getMyrate());
            //对方汇率
            dynaObj.set("entryoprate", entry.getOprate());
            //我方原币金额
            dynaObj.set("entrymycvtmoney", entry.getMycvtmoney());
            //对方原币金额
            dynaObj.set("entryopcvtmoney", entry.getOpcvtmoney());
            //差异原币金额
            dynaObj.set("entrycvtdifmoney", entry.getCvtdifmoney());
            //我方科目
            dynaObj.set("entrymyaccount", entry.getMyaccount());
            //对方科目
            dynaObj.set("entryopaccount", entry.getOpaccount());
            // The merge flag is copied from the entry and then forced on for entry diff mode 5.
            dynaObj.set("merge", entry.isMerge());
            if (entry.getEntryDiffMode() == 5) {
                dynaObj.set("merge", true);
            }
            dynaObj.set("entryocmoney",entry.getOcmoney());
            dynaObj.set("entrydiffmode", entry.getEntryDiffMode());
            dynaObj.set("entrydiffmethod", entry.getEntryDiffMethod());
            dynaObj.set("difftype", entry.getDiffType());
            // An empty group is stored as a single space rather than empty.
            dynaObj.set("groupkey", StringUtils.isEmpty( entry.getGroup()) ? " ":entry.getGroup());
            doc.add(dynaObj);
        }
        return checkRecord;
    }

    /**
     * 转换抵消对账动态实体
     *
     * @param head 抵消对账头
     * @param rows  抵消对账行
     * @return DynamicObject 对账动态实体
     */
    public static DynamicObject toCheckDynamicObject(DynamicObject head, DynamicObjectCollection rows) {

        // Rebuilds a check record from a loaded header and a set of edited rows; new row ids are
        // generated, so the result carries none of the old row ids.
        DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        //抵消记录
        checkRecord.set("id", head.getLong("id"));

        // Rebuilt records always get diff mode 3 and status 2, whatever the source header held.
        checkRecord.set("diffmode", 3);
        checkRecord.set("checktmpl", head.get("checktmpl"));
        checkRecord.set("status", 2);
        checkRecord.set("creator", head.get("creator.id"));
        checkRecord.set("createtime", head.getDate("createtime"));
        // Modifier and modify time come from the current user and clock; creator and create time
        // are kept from the header.
        checkRecord.set("modifier", RequestContext.get().getUserId());
        checkRecord.set("modifytime", TimeServiceHelper.now());
        checkRecord.set("createorg", head.get("createorg.id"));
        checkRecord.set("model", head.get("model.id"));
        checkRecord.set("scene", head.get("scene.id"));
        checkRecord.set("year", head.get("year.id"));
        checkRecord.set("period", head.get("period.id"));
        checkRecord.set("currency", head.get("currency.id"));
        checkRecord.set("audittrail", head.get("audittrail.id"));
        checkRecord.set("process", head.get("process.id"));
        checkRecord.set("multigaap", head.get("multigaap.id"));
        checkRecord.set("datasort", head.get("datasort.id"));
        checkRecord.set("entity", head.get("entity.id"));
        checkRecord.set("number", head.get("number"));
        checkRecord.set("elimtype", head.get("elimtype"));
        checkRecord.set("myentity", head.get("myentity"));
        checkRecord.set("oppositeentity", head.get("oppositeentity"));

        checkRecord.set("myecmoney", head.get("myecmoney"));
        checkRecord.set("opecmoney", head.get("opecmoney"));
        checkRecord.set("mycvtpath", head.get("mycvtpath"));
        checkRecord.set("opcvtpath", head.get("opcvtpath"));
        checkRecord.set("myrate", head.get("myrate"));
        checkRecord.set("oprate", head.get("oprate"));
        checkRecord.set("mycvtmoney", head.get("mycvtmoney"));
        checkRecord.set("opcvtmoney", head.get("opcvtmoney"));
        checkRecord.set("cvtdifmoney", head.get("cvtdifmoney"));
        // A missing record type becomes "0".
        checkRecord.set("recordtype", head.get("recordtype") == null ? "0" : head.get("recordtype"));

        //抵消差透标识
        checkRecord.set("mark", head.get("mark"));
        // Rebuilt records are marked as not auto-eliminated.
        checkRecord.set("isautoelim", "0");
        // 抵消对账创建类型
        checkRecord.set("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);

        DynamicObjectCollection doc = checkRecord.getDynamicObjectCollection("entryentity");

        // Rows are renumbered from 0 in the order of the supplied collection.
        int seq = 0;
        // Both differences start at zero and accumulate over the rows below.
        BigDecimal difference = BigDecimal.ZERO;
        BigDecimal difference2 = BigDecimal.ZERO;
        // Header rows are searched to carry conversion data over to the matching new row.
        DynamicObjectCollection checkRecordEntries = head.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            // The direction comes from the debit account if present, otherwise the credit account.
            DynamicObject account = row.getDynamicObject("entrydebitaccout") != null ? row.getDynamicObject("entrydebitaccout") : row.getDynamicObject("entrycreditaccout");
            // getDC gives true for BORROW_PLUS_lOAN_MINUS, stored as dc 1.
            boolean dc = getDC(account);
            DynamicObject dynaObj = new DynamicObject(doc.getDynamicObjectType());
            // Each row gets a fresh global id instead of the id of the row it came from.
            dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
            dynaObj.set("seq", seq++);
            dynaObj.set("entrymodel", head.get("model.id"));
            dynaObj.set("dc", dc ? 1 : 0);
            dynaObj.set("entryscene", head.get("scene.id"));
            dynaObj.set("entryyear", head.get("year.id"));
            dynaObj.set("entryperiod", head.get("period.id"));
            dynaObj.set("entryprocess", head.get("process.id"));
            dynaObj.set("entryaudittrail", row.get("entryaudittrail.id"));
            dynaObj.set("entrymultigaap", row.get("entrymultigaap.id"));
            dynaObj.set("entrydatasort", row.get("entrydatasort.id"));
            dynaObj.set("entrycurrency", head.get("currency.id"));
            dynaObj.set("entryorg", row.get("entryorg.id"));
            dynaObj.set("entrycompany", row.get("entrycompany.id"));
            dynaObj.set("entrymycompany", row.get("entrymycompany.id"));
            dynaObj.set("entrydebitaccout", row.get("entrydebitaccout.id"));
            dynaObj.set("entrycreditaccout", row.get("entrycreditaccout.id"));
            dynaObj.set("entrychangetype", row.get("entrychangetype.id"));

            // User-defined dims are copied by id for every preset dim field.
            for (String field : CheckConstant.PRESET_DIMFIELDS) {
                dynaObj.set("entry" + field, row.get("entry" + field + ".id"));
            }
            // debit and credit feed the record difference; the elimination values feed
            // difference2.
            BigDecimal debit = row.getBigDecimal("entrydebit");
            BigDecimal credit = row.getBigDecimal("entrycredit");
            BigDecimal debitelim = row.getBigDecimal("entrydebelimval");
            BigDecimal creditelim = row.getBigDecimal("entrycreelimval");
            dynaObj.set("entrydebit", debit);
            dynaObj.set("entrycredit", credit);
            dynaObj.set("entrydebelimval", debitelim);
            dynaObj.set("entrycreelimval", creditelim);
            //差异行标签
            dynaObj.set("isdiffitem", BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0 ? "1" : "0");

            // Linear search for the header row with the same id; if none is found, the conversion
            // fields stay unset and the computed difference flag is kept.
            DynamicObject entry0 = null;
            for (DynamicObject entry : checkRecordEntries) {
                if (entry.getLong("id") == row.getLong("id")) {
                    entry0 = entry;
                    break;
                }
            }
            if (entry0 != null) {
                // When a matching header row exists its stored difference flag replaces the one
                // computed from zero amounts.
                dynaObj.set("isdiffitem", entry0.get("isdiffitem"));
                //我方折算前金额
                dynaObj.set("entrymyecmoney", entry0.get("entrymyecmoney"));
                //对方折算前金额
                dynaObj.set("entryopecmoney", entry0.get("entryopecmoney"));
                //我方折算路径
                dynaObj.set("entrymycvtpath", entry0.get("entrymycvtpath"));
                //对方折算路径
                dynaObj.set("entryopcvtpath", entry0.get("entryopcvtpath"));
                //我方汇率
                dynaObj.set("entrymyrate", entry0.get("entrymyrate"));
                //对方汇率
                dynaObj.set("entryoprate", entry0.get("entryoprate"));
                //我方原币金额
                dynaObj.set("entrymycvtmoney", entry0.get("entrymycvtmoney"));
                //对方原币金额
                dynaObj.set("entryopcvtmoney", entry0.get("entryopcvtmoney"));
                //差异原币金额
                dynaObj.set("entrycvtdifmoney", entry0.get("entrycvtdifmoney"));
                //我方科目
                dynaObj.set("entrymyaccount", entry0.get("entrymyaccount"));
                //对方科目
                dynaObj.set("entryopaccount", entry0.get("entryopaccount"));

                dynaObj.set("checktmplentry", entry0.get("checktmplentry"));
                dynaObj.set("groupkey", entry0.get("groupkey"));
                // A missing amount is stored as zero.
                dynaObj.set("entryocmoney",
                        entry0.getBigDecimal("entryocmoney") == null ? BigDecimal.ZERO : entry0.getBigDecimal("entryocmoney")
                );
                dynaObj.set("difftype", entry0.getInt("difftype"));
            }
            doc.add(dynaObj);

            // difference sums debit minus credit and difference2 sums the elimination amounts the
            // same way. E.g. rows (debit 100, credit 0, elim 80/0) and (0, 30, 0/30) give
            // difference 70 and difference2 50.
            difference = difference.add(debit.subtract(credit));
            difference2 = difference2.add(debitelim.subtract(creditelim));
        }
        // Totals are written after all rows so they cover every supplied row.
        checkRecord.set("difference", difference);
        checkRecord.set("difference2", difference2);
        return checkRecord;
    }

    /**
     * True only when the account's drcrdirect equals the index of BORROW_PLUS_lOAN_MINUS; every
     * other value, including null, gives false.
     */
    public static boolean getDC(DynamicObject account) {
        String direct = account.getString("drcrdirect");
        if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(direct)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 利用编码挂件批量查询抵消对账编码
     *
     * @param ctx
     * @param recs 对账数据（生成对应size的编码）
     * @return Map 对账ID与编码
     */
    public static Map<Long, String> batchQueryCheckNumber(ICheckContext ctx, List<CheckRecord> recs) {
        // Gets one code-rule number per record in a single batch call, pairing the i-th number
        // with the i-th record's id.
        Map<Long, String> result = new HashMap<>(recs.size());
        // A throwaway bcm_checkrecordsum object with only createtime set is the context the code
        // rule sees.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
        dy.set("createtime", TimeServiceHelper.now());//创建时间
        String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_checkrecordsum", dy, null, recs.size());
        // Any count mismatch or a null result fails the whole batch, so no record gets a partial
        // numbering.
        if (number == null || number.length != recs.size()) {
            throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[]{}));
        }
        for (int i = 0; i < recs.size(); i++) {
            result.put(recs.get(i).getId(), number[i]);
        }
        return result;
    }

    /**
     * 转换抵消调整动态实体
     *
     *
     * @param source 抵消对账源数据
     * @return DynamicObject 抵消调整动态实体
     */
    public static DynamicObject buildElimDynamicObject( ICheckContext ctx, DynamicObject source) {
        // Finds the template by the source's template id across all lists in the context map; if
        // none is found the template catalog is simply not set.
        Optional<CheckTmpl> tmplOptional = ctx.getCheckTmplMap().values()
                .stream().flatMap(Collection::stream).filter(t -> Objects.equals(source.getLong("checktmpl.id"), t.getId())).findAny();
        // Year and period names come from the check parameters, while the stored year and period
        // ids come from the source record.
        IDNumberTreeNode yearNode = MemberReader.findMemberById((long) (ctx.getModel().p1), "bcm_fymembertree", (Long) ctx.getCheckParam().getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById((long) (ctx.getModel().p1), "bcm_periodmembertree", (Long) ctx.getCheckParam().getPeriod().p1);

        // The head gets a fresh id; buildElimDataDynamicObject reads it back as the rows' parent.
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());

        elimInfo.set("model",  source.getLong("model"));
        // Name pattern is "<template name>_<year name>_<period name>".
        elimInfo.set("name", String.format("%s_%s_%s", source.get("checktmpl.name"), yearNode.getName(), periodNode.getName()));
        elimInfo.set("scenario", source.getLong("scene"));
        elimInfo.set("year", source.getLong("year"));
        elimInfo.set("period", source.getLong("period"));
        elimInfo.set("audittrail", source.getLong("audittrail"));
        elimInfo.set("modifier", RequestContext.get().getUserId());
        elimInfo.set("modifytime", TimeServiceHelper.now());
        elimInfo.set("creator", RequestContext.get().getUserId());
        elimInfo.set("createtime", TimeServiceHelper.now());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        //工序
        elimInfo.set("process", ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber());
        // New heads start in the SAVE status.
        elimInfo.set("status", RptAdjustStatusEnum.SAVE.status());
        //过账方式
        elimInfo.set("journaltype", StringUtils.isEmpty(source.getString("checktmpl.journaltype")) ? "1" : source.get("checktmpl.journaltype"));
        //平衡状态
        elimInfo.set("balancetype", BalanceTypeEnum.BALANCE.index);
        //模板目录
        tmplOptional.ifPresent(t -> elimInfo.set("templatecatalog", t.getAdjustCatalogId()));
        // Template linkage 1 means auto-created, 0 manual, any other value a common adjustment.
        if (source.getInt("checktmpl.islinkage") == 1) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        } else if (source.getInt("checktmpl.islinkage") == 0) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
        } else {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }
        //摘要
        elimInfo.set("description",
                String.format(ResManager.loadKDString("对账生成(%s)", "CheckRecordHelper_0", "fi-bcm-business",
                        new Object[]{}), source.get("checktmpl.number")));
        // Both entity and belonging org come from the record's entity.
        elimInfo.set("entity", source.getLong("entity"));
        elimInfo.set("extend", null);
        //对账记录
        elimInfo.set("checkrecord", source.getLong("id"));
        elimInfo.set("belongorg", source.getLong("entity"));
        // Business type is derived from the process number of the elimination type.
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber()));

        // Entry source "0", single currency, and no pre-conversion currency by default.
        elimInfo.set("entrysource", "0");

        //关联调整单位，默认0
        elimInfo.set("linkagelinksource", 0);

        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);

        //对账自增抵消 sourcetype 为自动
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        // Submitter and ratifier are the current user with the current time.
        elimInfo.set("submitter", RequestContext.get().getUserId());
        elimInfo.set("submittime", TimeServiceHelper.now());
        elimInfo.set("ratifier", RequestContext.get().getUserId());
        elimInfo.set("ratifytime", TimeServiceHelper.now());
        //设置抵消调整公共维度成员
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        // The five common dimensions go in fixed order FY, period, scene, process, currency, with
        // seq 0 to 4.
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.FY_DIM), source.getLong("year"), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PERIOD_DIM), source.getLong("period"), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.SCENE_DIM), source.getLong("scene"), seq++));
        // The process member id is looked up from the elimination type's process number, not taken
        // from the source.
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PROCESS_DIM), getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber()), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.CURRENCY_DIM), source.getLong("currency"), seq++));

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        // Any dimension in this list is excluded from the spread entries, so each dimension lands
        // in exactly one of the two collections.
        List<String> commonDims = Arrays.asList(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM});
        int seqspread = 0;
        // Every remaining dimension gets a spread row with no member, numbered from 0 in context
        // order.
        for (String dim : ctx.getAllDims()) {
            if (!commonDims.contains(dim)) {
                spreadmembentry.add(getSpreadDimDynamicObject(typespread, ctx.getAllDimNumberIdMapped().get(dim), null, seqspread++));
            }
        }
        // The number is requested only after all fields are set, so the code rule sees the
        // finished head.
        String number = CodeRuleServiceHelper.getNumber("bcm_rptadjust", elimInfo, null);
        elimInfo.set("number", number);
        return elimInfo;
    }

    /**
     * 转换抵消调整数据动态实体集合
     *
     * @param source 抵消对账记录实体
     * @param elim 抵消调整实体
     * @return DynamicObjectCollection 抵消调整数据动态实体集合
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject source, DynamicObject elim, EntrySourceEnum elimentrytype, ICheckContext ctx) {
        // Reads the parent id first; the check below requires it to be non-zero.
        long elimid = elim.getLong("id");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        // The result collection has no owner; it is filled only after merging and sorting.
        DynamicObjectCollection col = new DynamicObjectCollection(template.getDynamicObjectType(), null);
        // Rows with the same dimension key are merged; the first row for a key is kept and later
        // ones add their amounts to it.
        Map<String, DynamicObject> sumDynaObj = new HashMap<>(16);
        for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
            BigDecimal debitLimVal = entry.getBigDecimal("entrydebelimval");
            BigDecimal creditLimVal = entry.getBigDecimal("entrycreelimval");
            // Rows with zero debit and zero credit elimination amounts contribute nothing and are
            // skipped.
            if (debitLimVal.compareTo(BigDecimal.ZERO) == 0 && creditLimVal.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // This row's net amount is taken before merging so it can be added to an existing row.
            BigDecimal sumMoney = AdjustOperationUtils.handleSummoney(debitLimVal, creditLimVal);
            DynamicObject dynaObj = new DynamicObject(template.getDynamicObjectType(), null);
            if (elimid == 0L) {
                throw new KDBizException("Elimid is null, must have a parent entry!");
            }
            dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
            dynaObj.set("adjust", elimid);
            dynaObj.set("model", source.getLong("model"));
            dynaObj.set("scenario", source.getLong("scene"));
            dynaObj.set("year", source.getLong("year"));
            dynaObj.set("period", source.getLong("period"));
            dynaObj.set("process", getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber()));
            // Each dimension goes through getElimMember: the template row's elimination member
            // when one applies, otherwise the check-record row's own member.
            dynaObj.set("audittrail", getElimMember(ctx, entry, entry.getLong("entryaudittrail"), "elimaudittrail"));
            dynaObj.set("entity", entry.getLong("entryorg"));
            dynaObj.set("mycompany", entry.getLong("entrymycompany"));
            dynaObj.set("internalcompany", getElimMember(ctx, entry, entry.getLong("entrycompany"), "elimcompany"));
            // Debit account is preferred; the credit account is used only when the debit id is 0.
            long debitAccountId = entry.getLong("entrydebitaccout");
            long creditAccountId = entry.getLong("entrycreditaccout");
            Long account = debitAccountId != 0L ? debitAccountId : creditAccountId;
            // The account path validates the elimination account and throws when it is not usable.
            dynaObj.set("account", getElimMember(ctx, entry, account, "elimaccounttree"));
            dynaObj.set("changetype", getElimMember(ctx, entry, entry.getLong("entrychangetype"), "elimchangetype"));
            //获取币种
            dynaObj.set("currency", entry.get("entrycurrency"));
            dynaObj.set("multigaap", getElimMember(ctx, entry, entry.getLong("entrymultigaap"), "elimmultigaaptree"));
            dynaObj.set("datasort", getElimMember(ctx, entry, entry.getLong("entrydatasort"), "elimdatasorttree"));

            // A user dimension absent on the check row stays null; otherwise its elimination
            // member is checked and replaced by the dimension default when it is not a leaf.
            for (String field : CheckConstant.PRESET_DIMFIELDS) {
                if (entry.get("entry" + field) != null) {
                    dynaObj.set(field, checkElimUserDefineMember(ctx, field, getElimMember(ctx, entry, entry.getLong("entry" + field), "elim" + field)));
                } else {
                    dynaObj.set(field, null);
                }
            }
            // dseq holds the original row seq for now; it is used for sorting and then replaced by
            // a padded string.
            dynaObj.set("dseq", entry.getInt("seq"));
            dynaObj.set("description", source.get("checktmpl.name"));
            dynaObj.set("entrysource", elimentrytype.getValue());
            dynaObj.set("checkrecordentry", entry.getLong("id"));
            //来源明细 对账单据编码
            dynaObj.set("groupnum", source.get("number"));
            // Debit and credit come from the elimination amounts, not the raw amounts.
            dynaObj.set("debit", entry.getBigDecimal("entrydebelimval"));
            dynaObj.set("credit", entry.getBigDecimal("entrycreelimval"));
            dynaObj.set("summoney", AdjustOperationUtils.handleSummoney(dynaObj.getBigDecimal("debit"), dynaObj.getBigDecimal("credit")));
            dynaObj.set("differ", 0.0);
            dynaObj.set("isdefaultcurrency","1");
            // The merge key covers the row's dimensions plus the difference flag, so a difference
            // row never merges with a regular row.
            String elimDimKey = CheckUtil.genElimDimKey(dynaObj, entry.getBoolean("isdiffitem"));
            DynamicObject obj = sumDynaObj.get(elimDimKey);
            if (null != obj) {
                BigDecimal creditValue = (BigDecimal) obj.get("credit");
                BigDecimal debitValue = (BigDecimal) obj.get("debit");
                obj.set("credit", creditValue.add(creditLimVal));
                obj.set("debit", debitValue.add(debitLimVal));
                // Net amounts add up together with debit and credit, keeping the merged row
                // consistent.
                obj.set("summoney", sumMoney.add(obj.getBigDecimal("summoney")));
                continue;
            }
            sumDynaObj.put(elimDimKey, dynaObj);
        }
        // Merged rows that net to zero on both sides are dropped, and the rest are sorted by
        // original seq.
        List<DynamicObject> sortList =
                sumDynaObj
                        .values()
                        .stream()
                        .filter(e -> e.getBigDecimal("credit").compareTo(BigDecimal.ZERO) != 0 || e.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0)
                        .sorted(Comparator.comparing(e -> e.getInt("dseq")))
                        .collect(Collectors.toList());
        //自增抵消，序号从1开始，按总数位数补零
        int seq = 1;
        // Width is the digit count of the row total: 12 rows give width 2 and "01".."12"; 9 rows
        // give width 1 and "1".."9".
        int size = String.valueOf(sortList.size()).length();
        for (DynamicObject d : sortList) {
            d.set("dseq", String.format("%0" + size + "d", seq++));
            // Every row's merge field takes the source record's entity.
            d.set("merge", source.getLong("entity"));
            col.add(d);
        }
        //行数据显示顺序和显示顺号
        AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(elim, col, false);
        // Display order is assigned with the sequence sort rule after the belonging org has been
        // repaired.
        AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(col, AdjustDataSortRuleEnum.SEQ_SORT);
        return col;
    }

    /**
     * 转换抵消调整动态实体
     *
     * @param ctx
     * @param data 抵消对账实体
     * @return DynamicObject 抵消调整动态实体
     */
    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, CheckRecord data, Long checkRecordId, String elimNumber) {

        // Year and period nodes come from the check parameters and feed only the head name.
        IDNumberTreeNode yearNode = MemberReader.findMemberById((long)(ctx.getModel().p1), "bcm_fymembertree", (Long) ctx.getCheckParam().getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById((long) (ctx.getModel().p1), "bcm_periodmembertree", (Long) ctx.getCheckParam().getPeriod().p1);

        // Unlike the other head builder, audit users and times come from the record, the number is
        // supplied by the caller and no code-rule call is made.
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        // Name pattern matches the other builder: template name, year name, period name joined by
        // underscores.
        elimInfo.set("name", String.format("%s_%s_%s", data.getTmpl().getName(), yearNode.getName(), periodNode.getName()));
        elimInfo.set("model", data.getModelid());
        elimInfo.set("scenario", data.getSceneid());
        elimInfo.set("year", data.getYearid());
        elimInfo.set("period", data.getPeriodid());
        elimInfo.set("audittrail", data.getAudittrailid());
        elimInfo.set("modifier", data.getModifierid());
        elimInfo.set("modifytime", data.getModifytime());
        elimInfo.set("creator", data.getCreatorid());
        elimInfo.set("createtime", data.getCreatetime());
        // Submitter, ratifier and reviewer are all the record's creator with its create time.
        elimInfo.set("submitter",data.getCreatorid());
        elimInfo.set("submittime", data.getCreatetime());
        elimInfo.set("ratifier", data.getCreatorid());
        elimInfo.set("ratifytime", data.getCreatetime());
        elimInfo.set("reviewer", data.getCreatorid());
        elimInfo.set("reviewtime", data.getCreatetime());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        //工序
        elimInfo.set("process", ElimTypeEnum.getEnum(data.getElimType()).getNumber());
        // New heads start in the SAVE status.
        elimInfo.set("status", RptAdjustStatusEnum.SAVE.status());
        //过账方式
        elimInfo.set("journaltype", data.getTmpl().getJournalType());
        //平衡状态
        elimInfo.set("balancetype", BalanceTypeEnum.BALANCE.index);
        // Same linkage rule as the other builder: 1 auto, 0 manual, anything else common.
        if (data.getTmpl().isLinkage() == 1) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        } else if (data.getTmpl().isLinkage() == 0) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
        } else {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }
        //摘要
        elimInfo.set("description", String.format(ResManager.loadKDString("对账生成(%s)", "CheckRecordHelper_0", "fi-bcm-business", new Object[]{}), data.getTmpl().getNumber()));
        elimInfo.set("entity", data.getEntityid());
        elimInfo.set("extend", null);
        //对账记录
        elimInfo.set("checkrecord",checkRecordId);
        elimInfo.set("belongorg", data.getEntityid());
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(ElimTypeEnum.getEnum(data.getElimType()).getNumber()));
        // Template catalog is read from the record's template directly, which must therefore be
        // present.
        elimInfo.set("templatecatalog", data.getTmpl().getAdjustCatalogId());

        // Check status "1" is set only by this builder.
        elimInfo.set("checkstatus","1");
        //是否多币种默认0为本币
        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);
        //对账自增抵消 sourcetype 为自动
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        //创建调整单号
        elimInfo.set("number",elimNumber);
        // Entry source "0" and link source 0 are the defaults here too.
        elimInfo.set("entrysource", "0");
        //关联调整单位，默认0
        elimInfo.set("linkagelinksource", 0);
        //设置抵消调整公共维度成员
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        // Common dimensions in the fixed order FY, period, scene, process, currency, numbered from
        // 0.
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.FY_DIM), data.getYearid(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PERIOD_DIM), data.getPeriodid(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.SCENE_DIM), data.getSceneid(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PROCESS_DIM), getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(data.getElimType()).getNumber()), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.CURRENCY_DIM), data.getCurrencyid(), seq++));

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        List<String> commonDims =Arrays.asList(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM});
        int seqspread = 0;
        // All other dimensions become spread rows without a member.
        for (String dim : ctx.getAllDims()) {
            if (!commonDims.contains(dim))
                spreadmembentry.add(getSpreadDimDynamicObject(typespread, ctx.getAllDimNumberIdMapped().get(dim), null, seqspread++));
        }
        // The head is not saved here; the caller passes it to buildElimDataDynamicObject, which
        // needs its id and number.
        return elimInfo;
    }

    /**
     * 转换抵消调整数据动态实体集合
     *
     * @param ctx        上下文
     * @param data       抵消对账记录实体
     * @param elimInfo   抵消调整动态实体
     * @param checkNumber  数据来源明细编码
     * @param elimentrytype  来源（自动，手工，关联）
     * @return DynamicObjectCollection 抵消调整数据动态实体集合
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(ICheckContext ctx,
                                                                     CheckRecord data,
                                                                     DynamicObject elimInfo,
                                                                     String checkNumber,
                                                                     EntrySourceEnum elimentrytype,
                                                                     Map<String, Integer> countMap){
        // Rows are typed by the bcm_rptadjustdata metadata; the collection has no owner until the
        // caller attaches it.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);
        // Rows sharing a dimension key are merged into the first one seen.
        Map<String, DynamicObject>  sumDynaObj = new HashMap<>(16);
        for (CheckRecord.Entry entry : data.getEntries()) {
            CheckTmpl.Entry tmplEntry = entry.getTmplEntry();
            // A mapped account id wins; 0 or null falls back to the template's elimination account
            // or the row's own account.
            Long accountId = entry.getMappingAccountId();
            if (LongUtil.toLong(accountId) == 0) {
                // Here the credit account is preferred and the debit account is used only when
                // credit is 0.
                accountId = getElimAcctMemberIdOrDefault(ctx, tmplEntry, entry.getEntrycreditaccout() != 0 ? entry.getEntrycreditaccout() : entry.getEntrydebitaccout());
            }
            // A null id means the chosen account is not a stored or unshared leaf; the message
            // gives the template number and the template row seq, or 0 for rows without one.
            if (accountId == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_5", "fi-bcm-business", new Object[]{}), data.getTmpl().getNumber(), tmplEntry == null ? 0 : tmplEntry.getSeq()));

            }
            // Merged entries use their elimination amounts; unmerged entries use their raw debit
            // and credit.
            BigDecimal entrydebelimvalue = entry.isMerge() ? entry.getEntrydebelimvalue() : entry.getEntrydebit();
            BigDecimal entrycreelimvalue = entry.isMerge() ? entry.getEntrycreelimvalue() : entry.getEntrycredit();
            if (entrydebelimvalue.compareTo(BigDecimal.ZERO) == 0 && entrycreelimvalue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Net amount of this entry, computed before any merging.
            BigDecimal sumMoney = AdjustOperationUtils.handleSummoney(entrydebelimvalue, entrycreelimvalue);
            DynamicObject dyn = new DynamicObject(entityType, null);
            // The head must exist before rows are built, since its id becomes each row's parent.
            if (elimInfo == null) {
                throw new KDBizException("Elimid is null, must have a parent entry!");
            }
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            // dseq starts as the entry seq for sorting and is replaced with the running counter
            // below.
            dyn.set("dseq", entry.getSeq());
            dyn.set("adjust", elimInfo.getLong("id"));
            dyn.set("model", entry.getEntrymodel());
            dyn.set("scenario", entry.getEntryscene());
            dyn.set("year", entry.getEntryyear());
            dyn.set("period", entry.getEntryperiod());
            // Process is the elimination type's process member, not the entry's own process.
            dyn.set("process", getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(data.getElimType()).getNumber()));
            // Audit trail is the template's single elimination member when resolved as a leaf,
            // otherwise the entry's own.
            dyn.set("audittrail", getElimMemberOrDefault(tmplEntry, "elimaudittrail", entry.getEntryaudittrail()));
            dyn.set("entity", entry.getEntryorg());
            //来源明细
            dyn.set("merge", data.getEntityid());
            dyn.set("mycompany", entry.getEntrymycompany());
            // Internal company is the template's single leaf elimination company when there is
            // one, otherwise the entry's own.
            dyn.set("internalcompany", getInternalcompany(ctx, tmplEntry, entry.getEntrycompany()));
            dyn.set("account",accountId);
            // With a template row the elimination change type is used as is; without one the
            // entry's change type is kept.
            dyn.set("changetype", tmplEntry == null ? entry.getEntrychangetype() : tmplEntry.getElimChangetype());
            //获取币种
            dyn.set("currency", entry.getEntrycurrency());

            // Multi-GAAP, data sort and dim1..dim6 take the elimination member or the entry's own,
            // then fall back to the dimension default when not a leaf.
            dyn.set("multigaap", checkElimUserDefineMember(ctx, "MultiGAAP", getElimMemberOrDefault(tmplEntry, "elimmultigaaptree", entry.getEntrymultigaap())));
            dyn.set("datasort",checkElimUserDefineMember(ctx, "DataSort",getElimMemberOrDefault(tmplEntry, "elimdatasorttree", entry.getEntrydatasort())));
            dyn.set("dim1",checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(0), getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(0), entry.getEntrydim1())));
            dyn.set("dim2",checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(1), getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(1), entry.getEntrydim2())));
            dyn.set("dim3",checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(2), getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(2), entry.getEntrydim3())));
            dyn.set("dim4",checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(3), getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(3), entry.getEntrydim4())));
            dyn.set("dim5",checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(4), getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(4), entry.getEntrydim5())));
            dyn.set("dim6",checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(5), getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(5), entry.getEntrydim6())));

            // Description is the template name, and groupnum is the caller's check number.
            dyn.set("description", data.getTmpl().getName());
            dyn.set("entrysource", elimentrytype.getValue());
            dyn.set("checkrecordentry", entry.getId());
            dyn.set("groupnum", checkNumber);
            //借方金额
            dyn.set("debit", entrydebelimvalue);
            //贷方金额
            dyn.set("credit", entrycreelimvalue);
            //合计金额
            dyn.set("summoney", sumMoney);
            //差透标识
            dyn.set("differ", 0.0);
            dyn.set("isdefaultcurrency","1");
            //关联调整单位，默认0
            dyn.set("linksource", 0);


            // The grouping key includes the difference flag, keeping difference rows apart from
            // regular rows.
            String groupKey = CheckUtil.genElimDimKey(dyn, entry.isDi());

            DynamicObject obj = sumDynaObj.get(groupKey);
            // A later entry with the same key adds its debit, credit and net amount to the first
            // row.
            if (obj != null) {
                BigDecimal creditValue = (BigDecimal) obj.get("credit");
                BigDecimal debitValue = (BigDecimal) obj.get("debit");
                obj.set("credit", creditValue.add(entrycreelimvalue));
                obj.set("debit", debitValue.add(entrydebelimvalue));
                obj.set("summoney", sumMoney.add(obj.getBigDecimal("summoney")));
                continue;
            }
            sumDynaObj.put(groupKey, dyn);
        }
        //过滤掉借贷均为零的数据
        sumDynaObj.values().forEach(e ->{
            // Only rows with a non-zero debit or credit after merging are kept.
            if (e.getBigDecimal("credit").compareTo(BigDecimal.ZERO) !=0
                    || e.getBigDecimal("debit").compareTo(BigDecimal.ZERO) !=0)
                col.add(e);
        });
        // Sorted by entry seq before renumbering.
        col.sort(Comparator.comparing(e -> e.getInt("dseq")));
        //自增抵消，序号不从0开始
        int seq =1;
        // countMap keeps the next dseq per adjustment number, so rows built in separate calls for
        // the same head continue numbering: a first call with 3 rows uses 1..3 and stores 4, and
        // the next call starts at 4.
        if (countMap.get(elimInfo.getString("number")) !=null){
            seq = countMap.get(elimInfo.getString("number"));
        }
        // dseq here is an integer, unlike the zero-padded string of the other row builder.
        for (DynamicObject d: col){
            d.set("dseq", seq++);
        }
        // The counter is stored back after use, ready for the next call with the same number.
        countMap.put(elimInfo.getString("number"),seq);

        //行数据显示顺序和显示顺号
        AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(elimInfo, col, false);
        // Returned without display-sequence repair, unlike the other row builder.
        return col;
    }

    /**
     * 保存抵消调整数据与抵消差异的关联性映射关系
     *
     * @param elimDataDynaObj
     */
    public static void saveAdjustMapping(List<DynamicObject> elimDataDynaObj) {
        // Rows with a non-zero check-record row id become mapping rows linking that row to the
        // adjustment head and adjustment row, with the check-record business type.
        List<DynamicObject> AdjustLingMapping = new ArrayList<>(16);

        for (DynamicObject elimData : elimDataDynaObj) {

            // Both null and 0 mean the row did not come from a check record and is skipped.
            if (elimData.get("checkrecordentry")!=null
                    && elimData.getLong("checkrecordentry")!=0){
                DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                rowDataMapping.set("model",elimData.getLong("model"));
                rowDataMapping.set("linkid",elimData.getLong("checkrecordentry") );
                rowDataMapping.set("elim", elimData.getLong("adjust"));
                rowDataMapping.set("elimentry", elimData.getLong("id"));
                rowDataMapping.set("biztype", LinkAdjustMappingEnum.CHECK_RECORD.getBizType());
                AdjustLingMapping.add(rowDataMapping);
            }
        }
        // Saved in one batch; nothing is written when no row qualifies.
        if (AdjustLingMapping.size()>0) {
            // A blank mapping object only supplies the entity type for the save call.
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            SaveServiceHelper.save(mapping.getDynamicObjectType(), AdjustLingMapping.toArray(new Object[0]));
        }
    }

    /**
     * 成员不存在或非明细成员时取对应维度的默认成员
     *
     * @param ctx
     * @param field
     * @param memberId
     * @return
     */
    private static Long checkElimUserDefineMember(ICheckContext ctx, String field, Long memberId) {
        // Null stays null, so an unset dimension is not replaced by a default.
        if (memberId == null) {
            return null;
        }
        // The member tree depends on the field: MultiGAAP uses the rule tree, DataSort the
        // data-sort tree, anything else the user-defined tree.
        String entityNumber = "bcm_userdefinedmembertree";
        if ("MultiGAAP".equals(field)) {
            entityNumber = "bcm_rulemembertree";
        } else if ("DataSort".equals(field)) {
            entityNumber = "bcm_datasortmembertree";
        }
        IDNumberTreeNode member = MemberReader.findMemberById(ctx.getModel().p2, entityNumber, memberId);
        // A found leaf is kept; a missing or non-leaf member is replaced by the dimension's
        // default from getUserDefineDimId, which may itself be null.
        return (member != null && !IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(member.getNumber()) && member.isLeaf()) ?
                memberId : getUserDefineDimId(ctx, null, field);
    }

    /**
     * Uses the template row's elimination company only when it resolved to exactly one member that
     * is a leaf; otherwise the given company stands.
     */
    private static Long getInternalcompany(ICheckContext ctx, CheckTmpl.Entry tmplEntry, Long defaultCompany){
        if(tmplEntry != null){
            Optional<CheckTmpl.EntryDetailWithSign> elimOpt = tmplEntry.getElimDims().stream()
                    .filter(e -> "elimcompany".equals(e.getSign())).findFirst();
            if(elimOpt.isPresent() && elimOpt.get().getNumberSet().size() == 1){
                String number = elimOpt.get().getNumberSet().stream().findFirst().orElse(null);
                Pair<Boolean, Long> pair = elimOpt.get().getNumberIdMap().get(number);
                // The pair's first value is the leaf flag and the second the member id, as cached
                // by getMembersByRange.
                if(pair !=null && pair.p1 ){
                    return pair.p2;
                }
            }
        }
        return defaultCompany;
    }

    /**
     * Public variant that looks in the matching dims rather than the elimination dims.
     */
    public static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId) {
        return getMemberOrDefault(tmplEntry, sign, defaultId, false);
    }

    /**
     *   获取抵消维度成员，模板未指定唯一明细成员时取默认值
     * @param tmplEntry
     * @param sign
     * @param defaultId
     * @return
     */
    private static Long getElimMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId) {
        // Elimination variant used for audit trail, GAAP, data sort and user dims.
        return getMemberOrDefault(tmplEntry, sign, defaultId, true);
    }

    /**
     * A single elimination account on the template row overrides the given account; the result is
     * returned only if it is a leaf stored as STORAGE or UNSHARE, otherwise null.
     */
    private static Long getElimAcctMemberIdOrDefault(ICheckContext ctx, CheckTmpl.Entry tmplEntry, Long defaultId) { // 非抵消科目配置情况下，默认取我方或者对方科目，这里增加判断非抵消科目不能作为抵销科目
        Long accountId = defaultId;
        if(tmplEntry != null){
            Set<String> accounts = tmplEntry.getElimAccountNumbers();
            // Exactly one number is needed; with none or several, the given default is checked
            // instead.
            if(accounts.size() == 1){
                accountId = getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, accounts.iterator().next());
            }
        }
        // The check is made on the account tree by id within the model.
        IDNumberTreeNode treeNode  = MemberReader.findMemberById((long) (ctx.getModel().p1), "bcm_accountmembertree", accountId);
        if (treeNode.isLeaf() && (treeNode.getStorageType() == StorageTypeEnum.STORAGE || treeNode.getStorageType() == StorageTypeEnum.UNSHARE)){
            return accountId;
        }else {
            return null;
        }
    }

    /**
     * 获取抵消目标成员值
     * @param tmplEntry
     * @param sign
     * @param defaultId
     * @param isElim
     * @return
     */
    private static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId, boolean isElim) {
        // Without a template row the default is returned unchanged.
        if(tmplEntry == null){
            return defaultId;
        }
        // The null check is on the elimination dims even when the matching dims are searched.
        if (tmplEntry.getElimDims() != null) {
            Optional<CheckTmpl.EntryDetailWithSign> opt;
            // Only the first item with the given sign is used.
            if(isElim){
                opt = tmplEntry.getElimDims().stream().filter(e -> sign.equals(e.getSign())).findFirst();
            }else {
                opt = tmplEntry.getDims().stream().filter(e -> sign.equals(e.getSign())).findFirst();
            }
            if (opt.isPresent()) {
                CheckTmpl.EntryDetailWithSign dimWithIndex = opt.get();
                if (dimWithIndex != null) {
                    // For elimination user dims, data sort and GAAP, a single resolved member that
                    // is a leaf wins; several or non-leaf members fall through to the default.
                    if(isElim &&
                            ( CheckConstant.PRESET_ELIM_DIMFIELDS.contains(sign)
                                    || "elimdatasorttree".equals(sign)
                                    || "elimmultigaaptree".equals(sign))){
                        if(dimWithIndex.getNumberSet() != null && dimWithIndex.getNumberSet().size() == 1){
                            String number = dimWithIndex.getNumberSet().stream().findFirst().orElse(null);
                            Pair<Boolean, Long> pair = dimWithIndex.getNumberIdMap().get(number);
                            if (pair !=null && pair.p1){
                                return pair.p2;
                            }
                        }
                    }else {
                        // Other signs use the raw details: exactly one non-custom detail with
                        // scope RangeEnum.VALUE_10 gives its tree id, anything else the default.
                        List<CheckTmplEntryDetail> detail = dimWithIndex.getDetails();
                        if (detail != null && detail.size() == 1 && detail.get(0).getScope() == RangeEnum.VALUE_10.getValue() && detail.get(0).isCust() == false) {
                            return detail.get(0).getMemberTreeId();
                        }
                    }
                }
            }
        }
        // Reached whenever no rule above produced a member.
        return defaultId;
    }

    /**
     * One common-dimension row: dimension id, member id and seq.
     */
    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * One spread-dimension row; callers pass a null member.
     */
    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * 匹配REPORT_DATA-->模板  CHECK TMPL
     *
     * @param data
     * @param tmpl
     * @return boolean 任一模板行匹配即可
     */
    public static boolean matchReportDataAndCheckTmpl(ReportData data, CheckTmpl tmpl) {
        // A report row matches the template if any template row accepts it; rows are tried in
        // order and the first match stops the search.
        for (CheckTmpl.Entry entry : tmpl.getEntries()) {
            if (matchReportDataAndCheckTmplEntry(data, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 匹配REPORT_DATA-->模板行(CHECK TMPL ENTRY)
     *
     * @param data
     * @param entry
     * @return boolean
     */
    public static boolean matchReportDataAndCheckTmplEntry(ReportData data, CheckTmpl.Entry entry) {
        // Account membership is required; an empty account set rejects every row.
        if (!entry.getAccountNumbers().contains(data.getAccount())) {
            return false;
        }
        // A report row with a change type must match the template row's change type; a row with
        // none passes.
        if (data.getChangetype() != null
                && !data.getChangetype().equals(entry.getChangetypeNumber())) {
            return false;
        }
        // Data-sort and GAAP sets restrict only when non-empty.
        if (!entry.getDatasortNumbers().isEmpty()
                && !entry.getDatasortNumbers().contains(data.getDatasort())) {
            return false;
        }
        if (!entry.getRuleNumbers().isEmpty()
                && !entry.getRuleNumbers().contains(data.getMultigaap())) {
            return false;
        }
        // Difference rows never take report data.
        if (entry.isDiffitem()) {   //不处理差额
            return false;
        }
        List<CheckTmpl.EntryDetailWithSign> dims = entry.getDims();
        if (dims != null && dims.size() > 0) {
            for (CheckTmpl.EntryDetailWithSign detailWithSign : dims) {
                String sign = detailWithSign.getSign();
                Set<String> dimSet = detailWithSign.getNumberSet();
                // An empty internal-company set accepts any company, which is the state left by
                // isNeedResolve skipping resolution.
                if (PresetConstant.INTERNALCOMPANY_DIM.equals(sign)) {
                    String internalCompany = data.getInternalcompany();
                    if (!dimSet.isEmpty() && !dimSet.contains(internalCompany)) {
                        return false;
                    }
                } else if (PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(sign)) {
                    // Audit trail is strict: an empty set rejects every row.
                    String auditTrail = data.getAudittrail();
                    if (!dimSet.contains(auditTrail)) {
                        return false;
                    }
                } else {
                    // Any other sign is compared with each preset dim field by position, so sign
                    // "dim3" reads data.getDim3(); signs that match no field, such as account or
                    // data sort, add no check here.
                    String udValue;
                    for (int i = 0; i < CheckConstant.PRESET_DIMFIELDS.size(); i++) {
                        if (CheckConstant.PRESET_DIMFIELDS.get(i).equals(sign)) {
                            switch (i) {
                                case 0:
                                    udValue = data.getDim1();
                                    break;
                                case 1:
                                    udValue = data.getDim2();
                                    break;
                                case 2:
                                    udValue = data.getDim3();
                                    break;
                                case 3:
                                    udValue = data.getDim4();
                                    break;
                                case 4:
                                    udValue = data.getDim5();
                                    break;
                                case 5:
                                    udValue = data.getDim6();
                                    break;
                                default:
                                    udValue = data.getDim1();
                            }
                            // An empty set for a user dimension accepts any value.
                            if (dimSet.size() == 0) continue;
                            if (!dimSet.contains(udValue)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // All applicable checks passed.
        return true;
    }

    /**
     * 获取主体公共父节点
     *
     * @param ctx
     * @param ek
     * @return 公共父节点ID
     */
    protected static Long getCommonParent(ICheckContext ctx, EntityKey ek) {
        // Without a parent map the record entity is null; otherwise the pair's common parent id is
        // read for this key.
        Map<EntityKey, Pair<Long, String>> parentMap = ctx.getParentMap();
        return (( parentMap == null) ? null: parentMap.get(ek).p1);
    }


    /**
     * Thin wrapper so every member lookup goes through the shared cache in CheckUtil.
     */
    protected static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
        return CheckUtil.getMembIdFromCache(ctx, dimNumber, membNumber);
    }

    /**
     * 生成实体
     *
     * @param ctx
     * @param checkRecord 抵消对账记录实体
     * @param tmplEntry   抵消对账配置
     * @param data        抵消对账数据
     * @param seq         流水
     * @return CheckRecord.Entry  抵消对账差异行
     */
    protected static CheckRecord.Entry newCheckRecordEntry(ICheckContext ctx, CheckRecord checkRecord, CheckTmpl.Entry tmplEntry, ReportData data, int seq, String mycompany) {
        // Builds one regular entry from a report row; the entry belongs to the record through the
        // inner-class instance.
        CheckRecord.Entry entry = checkRecord.new Entry();
        entry.setTmplEntry(tmplEntry);
        // Each entry gets its own global id; difference flag is off.
        entry.setId(GlobalIdUtil.genGlobalLongId());
        entry.setSeq(seq);
        entry.setEntrymodel((long) ctx.getModel().p1);
        entry.setDi(false);
        // ab uses the same comparison as newCheckRecord, so both agree on the row's side.
        entry.setAb((ctx.isSpptMyCompany() ? data.getMycompany(): data.getEntity()).compareTo(data.getInternalcompany()) < 0); //是否互换
        entry.setEntryscene(checkRecord.getSceneid());
        entry.setEntryyear(checkRecord.getYearid());
        entry.setEntryperiod(checkRecord.getPeriodid());
        // Process and audit trail ids come from the report row's own members.
        entry.setEntryprocess(getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, data.getProcess()));
        entry.setEntryaudittrail(getMembIdFromCache(ctx, PresetConstant.AUDITTRIAL_DIM, data.getAudittrail()));
        // The org id is read from the raw row's entity column, while the stored org number comes
        // from getEntity.
        entry.setEntryorg(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, data.getRow().getString(PresetConstant.ENTITY_DIM)));
        entry.setEntryorgnumber(data.getEntity());
        entry.setEntrymycompany(getMembIdFromCache(ctx, PresetConstant.MYCOMPANY_DIM, data.getMycompany()));
        entry.setEntrycompany(getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, data.getInternalcompany()));
        entry.setEntrymycompanynumber(data.getMycompany());
        entry.setEntrycompanynumber(data.getInternalcompany());
        // The account's direction decides where the value goes.
        Long accountId = getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, data.getAccount());
        boolean isDc = !isDc((long) ctx.getModel().p1, accountId);
        // isDc is true when the account's direction is not BORROW_PLUS_lOAN_MINUS; such accounts
        // are stored as debit account with dc 1. E.g. value 500 on a BORROW_PLUS_lOAN_MINUS
        // account gives credit 500, debit 0, dc 0.
        entry.setEntrydebitaccout(isDc ? accountId : 0);
        entry.setEntrycreditaccout(!isDc ? accountId : 0);
        entry.setDc(isDc ? 1 : 0);
        entry.setEntrychangetype(getMembIdFromCache(ctx, PresetConstant.CHANGETYPE_DIM, data.getChangetype()));
        entry.setEntrymultigaap(getMembIdFromCache(ctx, PresetConstant.RULE_DIM, data.getMultigaap()));
        entry.setEntrydatasort(getMembIdFromCache(ctx, PresetConstant.DATASORT_DIM, data.getDatasort()));
        //币种
        entry.setEntrycurrency(getMembIdFromCache(ctx, PresetConstant.CURRENCY_DIM, data.getCurrency()));
        // User dims use the dimension each field is mapped to; an unmapped field passes a null
        // dimension number to the cache lookup.
        entry.setEntrydim1(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim1"), data.getDim1()));
        entry.setEntrydim2(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim2"), data.getDim2()));
        entry.setEntrydim3(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim3"), data.getDim3()));
        entry.setEntrydim4(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim4"), data.getDim4()));
        entry.setEntrydim5(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim5"), data.getDim5()));
        entry.setEntrydim6(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim6"), data.getDim6()));
        entry.setEntrydebit(isDc ? data.getValue() : BigDecimal.ZERO);
        entry.setEntrycredit(!isDc ? data.getValue() : BigDecimal.ZERO);
        // Elimination amounts start at zero and are filled later.
        entry.setEntrydebelimvalue(BigDecimal.ZERO);
        entry.setEntrycreelimvalue(BigDecimal.ZERO);
        entry.setOcmoney(data.getOcValue());
        //设置我方/对方折算信息
        setEntry(ctx, checkRecord, data, entry, mycompany, accountId);
        // The org map links the "company&internal company" pair to the row's entity, using
        // mycompany as the first part when the context supports it.
        if (ctx.isSpptMyCompany()) {
            checkRecord.getOrgmap().put(data.getMycompany() + '&' + data.getInternalcompany(), data.getEntity());
        } else {
            checkRecord.getOrgmap().put(data.getEntity() + '&' + data.getInternalcompany(), data.getEntity());
        }
        // The sort key is computed after all fields are set.
        entry.setSortKey(entry.genSortKey());
        return entry;
    }

    /**
     * 差异行
     *
     * @param ctx
     * @param checkRecord
     * @param group       差异行分组标记：[前缀@]维度成员ID以&分隔，
     *                    依次为dim1-dim6、账套、数据源、多准则
     * @return CheckRecord.Entry entry
     */
    protected static CheckRecord.Entry newCheckRecordEntryDiff(ICheckContext ctx, CheckRecord checkRecord, String group) {
        // group has the form "[prefix@]dim1&...&dim6&audit trail&data sort&GAAP"; only the part
        // after '@' is parsed.
        String dimStr = group;
        if (group.contains(String.valueOf('@'))) {
            dimStr = group.split(String.valueOf('@'))[1];
        }
        // The -1 limit keeps trailing empty parts, so "X@101&&&&&&&&" still splits into 9 parts:
        // dim1 is 101 and every other part is empty.
        String[] dims = dimStr.split(String.valueOf('&'), -1);
        CheckRecord.Entry entry = checkRecord.new Entry();
        entry.setGroup(group);
        entry.setTmplEntry(null);
        entry.setId(GlobalIdUtil.genGlobalLongId());
        // seq 0 is temporary; buildCheckDynamicObject renumbers rows by list order.
        entry.setSeq(0);
        entry.setEntrymodel((long) ctx.getModel().p1);
        // dc -1 marks a row with no direction.
        entry.setDc(-1);
        entry.setDi(true);
        entry.setAb(false);
        entry.setEntryscene(checkRecord.getSceneid());
        entry.setEntryyear(checkRecord.getYearid());
        entry.setEntryperiod(checkRecord.getPeriodid());
        entry.setEntryprocess(checkRecord.getProcessid());
        // The org is 0 when the context supports mycompany, otherwise null.
        entry.setEntryorg(ctx.isSpptMyCompany() ? 0L : null);
        entry.setEntrymycompany(null);
        // The internal company of every difference row is the member numbered "ICNone".
        entry.setEntrycompany(getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, "ICNone")); //差异行的内部公司直接用none
        entry.setEntryorgnumber(null);
        entry.setEntrymycompanynumber(null);
        entry.setEntrycompanynumber(null);
        entry.setEntrydebitaccout(null);
        entry.setEntrycreditaccout(null);
        entry.setEntrychangetype(null);
        //币种成员
        entry.setEntrycurrency(checkRecord.getCurrencyid());
        // An empty part falls back to the dimension's default member, so with the example above
        // dim2..dim6 all get defaults.
        entry.setEntrydim1(getUserDefineDimId(ctx, dims[0], CheckConstant.PRESET_DIMFIELDS.get(0)));
        entry.setEntrydim2(getUserDefineDimId(ctx, dims[1], CheckConstant.PRESET_DIMFIELDS.get(1)));
        entry.setEntrydim3(getUserDefineDimId(ctx, dims[2], CheckConstant.PRESET_DIMFIELDS.get(2)));
        entry.setEntrydim4(getUserDefineDimId(ctx, dims[3], CheckConstant.PRESET_DIMFIELDS.get(3)));
        entry.setEntrydim5(getUserDefineDimId(ctx, dims[4], CheckConstant.PRESET_DIMFIELDS.get(4)));
        entry.setEntrydim6(getUserDefineDimId(ctx, dims[5], CheckConstant.PRESET_DIMFIELDS.get(5)));
        // An empty audit-trail part falls back to the record's difference audit trail.
        entry.setEntryaudittrail(StringUtils.isEmpty(dims[6]) ? checkRecord.getAudittrailid() : Long.valueOf(dims[6])); // 分组中无账套时取记录的差额账套
        // Data sort and GAAP use their own fallback members.
        entry.setEntrydatasort(getUserDefineDimId(ctx, dims[7], "DataSort"));
        entry.setEntrymultigaap(getUserDefineDimId(ctx, dims[8], "MultiGAAP"));
        entry.setEntrydebit(BigDecimal.ZERO);
        entry.setEntrycredit(BigDecimal.ZERO);
        entry.setEntrydebelimvalue(BigDecimal.ZERO);
        entry.setEntrycreelimvalue(BigDecimal.ZERO);
        // The sort key is built from the group rather than from the row's fields.
        entry.setSortKey(entry.genSortKey(group));
        entry.setOcmoney(BigDecimal.ZERO);

        return entry;
    }

    /**
     * A non-empty id string is parsed as the member id; otherwise a default member is looked up.
     */
    protected static Long getUserDefineDimId(ICheckContext ctx, String dimid, String field) {
        if (!StringUtils.isEmpty(dimid)){
            return Long.valueOf(dimid);
        }
        // For dim1..dim6 the default member number is the dimension's entry in
        // getUserDefineNumberMap followed by "None"; a field mapped to no dimension gives null.
        if (CheckConstant.PRESET_DIMFIELDS.contains(field) ) {
            String number = ctx.getFieldMapped().get(field);
                if (!StringUtils.isEmpty(number)){
                    return getMembIdFromCache(ctx, number, ctx.getUserDefineNumberMap().get(number) + "None");
                }
        }else {
            // Data sort defaults to "Actual" and GAAP to "MGNone", each only when the context
            // supports that dimension; otherwise null.
            if (ctx.isSpptDataSort() && "DataSort".equals(field)) {
                return getMembIdFromCache(ctx, DimTypesEnum.DATASORT.getNumber(), "Actual");
            } else if (ctx.isSpptMultRule() && "MultiGAAP".equals(field)) {
                return getMembIdFromCache(ctx, DimTypesEnum.MULTIGAAP.getNumber(), "MGNone");
            }
        }
        return null;
    }

    /**
     * Fills my-side or opposite-side conversion data on the entry and adds it into the record's
     * running totals.
     */
    private static void setEntry(ICheckContext ctx, CheckRecord checkRecord, ReportData data, CheckRecord.Entry entry, String company, Long accountId) {
        // Here isDc is the plain result: true for BORROW_PLUS_lOAN_MINUS accounts.
        boolean isDc = isDc((long) ctx.getModel().p1, accountId);
        String ec = data.getEc();
        String tc = data.getTc();
        String path;
        // Path is the single currency when both match, else "ec -> tc".
        if (ec.equals(tc)) {
            path = tc;
        } else {
            path = ec + " -> " + tc;
        }
        // A row whose value and pre-conversion value are both zero or null gets an empty path.
        if (BigDecimal.ZERO.compareTo(data.getValue() == null ? BigDecimal.ZERO : data.getValue()) ==0 &&
                BigDecimal.ZERO.compareTo(data.getEcValue() == null ? BigDecimal.ZERO : data.getEcValue()) ==0) {
            path = "";
        }
        // A row belongs to my side when its internal company differs from the record's my-side
        // company number.
        if (!company.equals(data.getInternalcompany())) { //我方
            // Rate is 1 for every row.
            entry.setMyrate(BigDecimal.ONE);
            entry.setMycvtmoney(data.getValue()); //等于原币金额
            entry.setMyecmoney(data.getEcValue()); //本位币转换前的金额
            entry.setMycvtpath(path);
            entry.setMyaccount(accountId);

            // BORROW_PLUS_lOAN_MINUS rows add to the record totals and others subtract: my-side
            // rows of 100 (BORROW_PLUS_lOAN_MINUS) then 40 (other) leave mycvtmoney at 60.
            if (isDc) {
                entry.setCvtdifmoney(add(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setMyecmoney(add(checkRecord.getMyecmoney(), entry.getMyecmoney()));
                checkRecord.setMycvtmoney(add(checkRecord.getMycvtmoney(), entry.getMycvtmoney()));
            } else {
                // On a fresh entry only one side is set, so its difference is that side's value,
                // negated for an opposite-side row of this kind.
                entry.setCvtdifmoney(subtract(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setMyecmoney(subtract(checkRecord.getMyecmoney(), entry.getMyecmoney()));
                checkRecord.setMycvtmoney(subtract(checkRecord.getMycvtmoney(), entry.getMycvtmoney()));
            }
            //记录上无折算路径时取当前行的折算路径
            if(StringUtils.isEmpty(checkRecord.getMycvtpath())){
                checkRecord.setMycvtpath(entry.getMycvtpath());
            }
            // The first non-empty path is kept on the record, while the rate is overwritten by
            // every row.
            checkRecord.setMyrate(entry.getMyrate());
        } else { //对方
            // Opposite-side rows follow the same rules with the op fields.
            entry.setOprate(BigDecimal.ONE);
            entry.setOpcvtmoney(data.getValue()); //等于原币金额
            entry.setOpecmoney(data.getEcValue()); //本位币转换前的金额
            entry.setOpcvtpath(path);
            entry.setOpaccount(accountId);
            if (isDc) {
                entry.setCvtdifmoney(add(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setOpecmoney(add(checkRecord.getOpecmoney(), entry.getOpecmoney()));
                checkRecord.setOpcvtmoney(add(checkRecord.getOpcvtmoney(), entry.getOpcvtmoney()));
            } else {
                entry.setCvtdifmoney(subtract(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setOpecmoney(subtract(checkRecord.getOpecmoney(), entry.getOpecmoney()));
                checkRecord.setOpcvtmoney(subtract(checkRecord.getOpcvtmoney(), entry.getOpcvtmoney()));
            }
            // As on my side, only the first non-empty opposite path is kept.
            if(StringUtils.isEmpty(checkRecord.getOpcvtpath())){
                checkRecord.setOpcvtpath(entry.getOpcvtpath());
            }
            checkRecord.setOprate(entry.getOprate());
        }
        // Recomputed after every row as my total plus opposite total: my 60 and opposite -60 give
        // 0.
        checkRecord.setCvtdifmoney(add(checkRecord.getMycvtmoney(), checkRecord.getOpcvtmoney()));
    }

    /**
     * True when the account's direction equals the index of BORROW_PLUS_lOAN_MINUS, cached per
     * thread.
     */
    public static boolean isDc(Long modelId, Long acctId) {
        // The cache lives in ThreadCache under "acctDcMap" and is keyed by account id alone, so
        // the model id only matters on the first lookup of an account.
        Map<Long, Boolean> acctDcMap = (Map<Long, Boolean>) ThreadCache.get("acctDcMap", () -> new HashMap<>());
        Boolean isDc = acctDcMap.get(acctId);
        if (isDc == null) {
            // The cached value is computed from the account member's drcrdirect property.
            isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(modelId.longValue(), "bcm_accountmembertree", acctId).getProperty("drcrdirect"));
            acctDcMap.put(acctId, isDc);
        }
        // Returns the cached value.
        return acctDcMap.get(acctId);
    }

    /**
     * Null-tolerant addition: both null gives null, one null counts as zero, e.g. add(null, 5) is
     * 5.
     */
    public static BigDecimal add(BigDecimal b1, BigDecimal b2) {
        if (b1 == null && b2 == null) {
            return null;
        }
        BigDecimal t1 = b1 == null ? BigDecimal.ZERO : b1;
        BigDecimal t2 = b2 == null ? BigDecimal.ZERO : b2;
        return t1.add(t2);
    }

    /**
     * Same null rules for subtraction, e.g. subtract(null, 5) is -5.
     */
    public static BigDecimal subtract(BigDecimal b1, BigDecimal b2) {
        if (b1 == null && b2 == null) {
            return null;
        }
        BigDecimal t1 = b1 == null ? BigDecimal.ZERO : b1;
        BigDecimal t2 = b2 == null ? BigDecimal.ZERO : b2;
        return t1.subtract(t2);
    }

    /**
     * 按对账记录行对应的模板行获取抵消维度成员
     *
     * @param ctx
     * @param entry     对账记录行
     * @param defaultId 默认成员ID
     * @param elimsign  抵消维度标识
     * @return 抵消维度成员ID
     */
    private static Long getElimMember(ICheckContext ctx, DynamicObject entry, Long defaultId, String elimsign) {
        // Finds the template row whose id equals the check row's checktmplentry by scanning every
        // template in the context; the labelled break stops at the first match.
        CheckTmpl.Entry checktmplentry = null;
        CheckTmpl checkTmpl = null;
        //查找对账记录行对应的模板行
        found:
        for (Map.Entry<String, List<CheckTmpl>> check : ctx.getCheckTmplMap().entrySet()) {
            for (CheckTmpl t : check.getValue()) {
                for (CheckTmpl.Entry e : t.getEntries()) {
                    if (e.getEntryId().equals(entry.getLong("checktmplentry"))) {
                        checktmplentry = e;
                        checkTmpl = t;
                        break found;
                    }
                }
            }
        }
        // Without a matching template row, for example difference rows stored with 0, the check
        // row's own member is returned.
        if (checktmplentry != null) {
            // Change type comes straight from the template row, without a leaf check.
            if ("elimchangetype".equals(elimsign)) {
                return checktmplentry.getElimChangetype();
            }
            if ("elimaccounttree".equals(elimsign)) {
                // The account must be a usable stored or unshared leaf; otherwise the message
                // names the template and row seq.
                Long accountId = getElimAcctMemberIdOrDefault(ctx, checktmplentry, defaultId);
                if (accountId == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_5", "fi-bcm-business", new Object[]{}), checkTmpl.getNumber(), checktmplentry.getSeq()));
                }
                return accountId;
            }
            // Internal company uses the single-leaf rule of getInternalcompany.
            if ("elimcompany".equals(elimsign)) {
                return getInternalcompany(ctx, checktmplentry, defaultId);
            }
            // Every other sign uses the elimination lookup of getMemberOrDefault.
            return getElimMemberOrDefault(checktmplentry, elimsign, defaultId);
        }
        return defaultId;
    }

    /**
     * 重算抵消调整的平衡状态
     *
     * @param modelId
     * @param elimDynaObj     抵消调整头动态实体
     * @param elimDataDynaObj 抵消调整体动态实体
     */
    public static void resetAdjustBalance(Long modelId, Collection<DynamicObject> elimDynaObj, Collection<DynamicObject> elimDataDynaObj) {
        //针对模板的抵消调整的重算平衡状态
        AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(modelId);
        //抵消数据按抵消调整单分组
        Map<Long, List<DynamicObject>> entryMap
                = elimDataDynaObj.stream().collect(Collectors.groupingBy(e -> e.getLong("adjust")));
        // Rows are grouped by their adjustment id, and each head is checked against its own rows.
        for (DynamicObject head : elimDynaObj) {
            List<DynamicObject> entries = entryMap.get(head.getLong("id"));
            // Heads without rows keep their balance type.
            if (entries != null && entries.size() > 0) {
                //调用平衡状态检查获取balanceCheckModel
                Map<String, AdjustBalanceCheckModel> balanceCheckModelMap = adjustBalanceCheckService.checkAdjustBalance(head, entries);
                for (AdjustBalanceCheckModel checkModel : balanceCheckModelMap.values()) {
                    // One unbalanced check model marks the whole head UNBALANCE; otherwise the
                    // head keeps the BALANCE set by the head builders.
                    if (!checkModel.isDataBalance(adjustBalanceCheckService.getConfigBalance())) {
                        head.set("balancetype", BalanceTypeEnum.UNBALANCE.index);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 规则确认之后根据模板抵消单元和调整单元查询符合的差异数据
     *
     * @param ctx
     * @param checkTmplForRule
     * @return
     */
    public static List<CheckRecord> queryCheckRecordAfterRule(ICheckContext ctx, Set<Long> checkTmplForRule) {
        // The currency filter uses the context entity's own currency member.
        String modelNum = MemberReader.findModelNumberById(ctx.getModel().p1);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, ctx.getEntity().p1);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency());
        //按模型、期间、组织币种及模板过滤对账记录
        QFBuilder qfBuilder = new QFBuilder("model", "=", ctx.getModel().p1);
        // Filters records by scene, year and period from the check parameters.
        qfBuilder.and("scene", "=", ctx.getCheckParam().getScene().p1);
        qfBuilder.and("year", "=", ctx.getCheckParam().getYear().p1);
        qfBuilder.and("period", "=", ctx.getCheckParam().getPeriod().p1);
        // Only records created by check adjustment are searched.
        qfBuilder.and("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.getValue());
        qfBuilder.and("currency", "=", currencyNode.getId());
        qfBuilder.and("entity", "=", ctx.getEntity().p1);
        qfBuilder.and("checktmpl", "in", checkTmplForRule);
        qfBuilder.and("status", "=", "1");
        // Status "1", diff mode "12" and a zero difference2 are required.
        qfBuilder.and("diffmode", "=", "12");
        qfBuilder.and("difference2", "=", BigDecimal.ZERO);
        // The loaded models are converted one by one into check records.
        List<IDynamicObjectModel> checkRecordDyns=  AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.LoadNoFields, "bcm_checkrecord", null, qfBuilder.toArray(), "id");
        return checkRecordDyns.stream().map(e -> convertToCheckRecord(ctx, e)).collect(Collectors.toList());
    }

    /**
     * 转换对象到业务模型抵消对账
     *
     * @param ctx
     * @param dyn
     * @return
     */
    private static CheckRecord convertToCheckRecord(ICheckContext ctx, IDynamicObjectModel dyn) {
        // Maps a stored record back into the in-memory model and marks it as confirmed by rule.
        CheckRecord checkRecord = new CheckRecord();
        checkRecord.setConfirmByRule(true);
        checkRecord.setId(dyn.getLong("id"));
        checkRecord.setNumber(dyn.getString("number"));
        checkRecord.setDiffMode(dyn.getInt("diffmode"));
        checkRecord.setDiffMethod(dyn.getInt("diffmethod"));
        checkRecord.setElimType(dyn.getInt("elimtype"));
        checkRecord.setStatus(dyn.getInt("status"));
        checkRecord.setModelid(dyn.getBaseDataId("model"));
        checkRecord.setSceneid(dyn.getBaseDataId("scene"));
        checkRecord.setYearid(dyn.getBaseDataId("year"));
        checkRecord.setPeriodid(dyn.getBaseDataId("period"));
        checkRecord.setCurrencyid(dyn.getBaseDataId("currency"));
        checkRecord.setAudittrailid(dyn.getBaseDataId("audittrail"));
        checkRecord.setProcessid(dyn.getBaseDataId("process"));
        checkRecord.setEntityid(dyn.getBaseDataId("entity"));
        checkRecord.setCreatorid(dyn.getBaseDataId("creator"));
        checkRecord.setModifierid(dyn.getBaseDataId("modifier"));
        checkRecord.setCreatetime(dyn.getDate("createtime"));
        checkRecord.setModifytime(dyn.getDate("modifytime"));
        checkRecord.setDifference(dyn.getBigDecimal("difference"));
        checkRecord.setDifference2(dyn.getBigDecimal("difference2"));
        checkRecord.setMyentityid(dyn.getBaseDataId("myentity"));
        checkRecord.setOpentityid(dyn.getBaseDataId("oppositeentity"));
        checkRecord.setMyecmoney(dyn.getBigDecimal("myecmoney"));
        checkRecord.setOpecmoney(dyn.getBigDecimal("opecmoney"));
        checkRecord.setMycvtpath(dyn.getString("mycvtpath"));
        checkRecord.setOpcvtpath(dyn.getString("opcvtpath"));
        checkRecord.setMyrate(dyn.getBigDecimal("myrate"));
        checkRecord.setOprate(dyn.getBigDecimal("oprate"));
        checkRecord.setMycvtmoney(dyn.getBigDecimal("mycvtmoney"));
        checkRecord.setOpcvtmoney(dyn.getBigDecimal("opcvtmoney"));
        checkRecord.setCvtdifmoney(dyn.getBigDecimal("cvtdifmoney"));
        // The template is found by id across every list in the context map; when absent, the
        // record has no template and its rows keep a null template row.
        Optional<CheckTmpl> opt = ctx.getCheckTmplMap().entrySet().stream().flatMap(p -> p.getValue().stream()).filter(e -> e.getId().equals(dyn.getBaseDataId("checktmpl"))).findFirst();
        if (opt.isPresent()) {
            checkRecord.setTmpl(opt.get());

        }
        DynamicObjectCollection entryCollection = dyn.getDynamicObjectCollection("entryentity");
        List<CheckRecord.Entry> entries = new ArrayList<>();
        if (entryCollection != null) {
            for (DynamicObject entryDyn : entryCollection) {
                CheckRecord.Entry entry = checkRecord.new Entry();
                entry.setId(entryDyn.getLong("id"));
                entry.setSeq(entryDyn.getInt("seq"));
                entry.setEntrymodel(entryDyn.getLong("entrymodel.id"));
                entry.setDc(entryDyn.getInt("dc"));
                entry.setEntryscene(entryDyn.getLong("entryscene.id"));
                entry.setEntryyear(entryDyn.getLong("entryyear.id"));
                entry.setEntryperiod(entryDyn.getLong("entryperiod.id"));
                entry.setEntryprocess(entryDyn.getLong("entryprocess.id"));
                entry.setEntryaudittrail(entryDyn.getLong("entryaudittrail.id"));
                entry.setEntryorg(entryDyn.getLong("entryorg.id"));
                entry.setEntrymycompany(entryDyn.getLong("entrymycompany.id"));
                entry.setEntrycompany(entryDyn.getLong("entrycompany.id"));
                entry.setEntrydebitaccout(entryDyn.getLong("entrydebitaccout.id"));
                entry.setEntrycreditaccout(entryDyn.getLong("entrycreditaccout.id"));
                entry.setEntrychangetype(entryDyn.getLong("entrychangetype.id"));
                entry.setEntrymultigaap(entryDyn.getLong("entrymultigaap.id"));
                entry.setEntrydatasort(entryDyn.getLong("entrydatasort.id"));
                entry.setEntrycurrency(entryDyn.getLong("entrycurrency.id"));
                entry.setEntrydim1(entryDyn.getLong("entrydim1.id"));
                entry.setEntrydim2(entryDyn.getLong("entrydim2.id"));
                entry.setEntrydim3(entryDyn.getLong("entrydim3.id"));
                entry.setEntrydim4(entryDyn.getLong("entrydim4.id"));
                entry.setEntrydim5(entryDyn.getLong("entrydim5.id"));
                entry.setEntrydim6(entryDyn.getLong("entrydim6.id"));
                entry.setEntrydebit(entryDyn.getBigDecimal("entrydebit"));
                entry.setEntrycredit(entryDyn.getBigDecimal("entrycredit"));
                entry.setEntrydebelimvalue(entryDyn.getBigDecimal("entrydebelimval"));
                entry.setEntrycreelimvalue(entryDyn.getBigDecimal("entrycreelimval"));
                // The stored flag "1" marks difference rows, matching what buildCheckDynamicObject
                // writes.
                entry.setDi("1".equals(entryDyn.getString("isdiffitem")));
                entry.setMyecmoney(entryDyn.getBigDecimal("entrymyecmoney"));
                entry.setOpecmoney(entryDyn.getBigDecimal("entryopecmoney"));
                entry.setMycvtpath(entryDyn.getString("entrymycvtpath"));
                entry.setOpcvtpath(entryDyn.getString("entryopcvtpath"));
                entry.setMyrate(entryDyn.getBigDecimal("entrymyrate"));
                entry.setOprate(entryDyn.getBigDecimal("entryoprate"));
                entry.setMycvtmoney(entryDyn.getBigDecimal("entrymycvtmoney"));
                entry.setOpcvtmoney(entryDyn.getBigDecimal("entryopcvtmoney"));
                entry.setCvtdifmoney(entryDyn.getBigDecimal("entrycvtdifmoney"));
                entry.setMyaccount(entryDyn.getLong("entrymyaccount.id"));
                entry.setOpaccount(entryDyn.getLong("entryopaccount.id"));
                // The merge flag is restored so buildElimDataDynamicObject picks elimination or
                // raw amounts the same way as for new records.
                entry.setMerge(entryDyn.getBoolean("merge"));
                entry.setEntryDiffMode(entryDyn.getInt("entrydiffmode"));
                entry.setEntryDiffMethod(entryDyn.getInt("entrydiffmethod"));
                entry.setDiffType(entryDyn.getInt("difftype"));
                entry.setOcmoney(entryDyn.getBigDecimal("entryocmoney"));
                // The stored group key, a single space when empty at save time, is read back as
                // is.
                entry.setGroup(entryDyn.getString("groupkey"));

                // Each row is linked to its template row by id when the template is known; a row
                // with id 0 stays unlinked and takes default members later.
                if (opt.isPresent()){
                    CheckTmpl checkTmpl = opt.get();
                    Optional<CheckTmpl.Entry> checktmplentry = checkTmpl.getEntries().stream()
                            .filter(e -> e.getEntryId().equals(entryDyn.getLong("checktmplentry")))
                            .findFirst();
                    checktmplentry.ifPresent(entry::setTmplEntry);
                }
                entries.add(entry);
            }
        }
        // Entries are attached after all rows are converted.
        checkRecord.setEntries(entries);
        return checkRecord;
    }

}
