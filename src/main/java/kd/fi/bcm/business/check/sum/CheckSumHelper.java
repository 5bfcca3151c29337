/*
 * Audits and un-audits check summary records and keeps their numbers and the check records behind
 * them in step. doAudit and unAudit both load the requested summaries and run them through
 * validateDataBeforeAudit. That method sorts each summary either into a set to process or into one
 * of fourteen named error lists. The processing loop then adds more errors from the check and
 * un-audit calls, and getAuditMessage turns the first non-empty error list into the result text.
 * Both paths finish by summarizing the detail records again and refreshing smart-merge check
 * status for the merge orgs they touched.
 */
package kd.fi.bcm.business.check.sum;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CheckSumHelper {
    /**
     * Shared logger that records each re-summarization and any un-audit exception.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckSumHelper.class);
    public static final int PAGE_SIZE = 10000;
    /**
     * These constants hold the same strings that validateDataBeforeAudit uses as keys for its
     * error lists; the methods write those keys out as literals.
     */
    private static final String key_orgreadonly = "key_orgreadonly";
    private static final String key_orgstatus = "key_orgstatus";
    private static final String key_tmplcheckfail = "key_tmplcheckfail";
    private static final String key_periodentrystatus = "key_periodentrystatus";
    private static final String key_checkperiodtatus = "key_checkperiodtatus";
    private static final String key_sumrecordstatus = "key_sumrecordstatus";
    private static final String key_checkrecordstatus = "key_checkrecordstatus";
    private static final String key_checkrecorddeleted = "key_checkrecorddeleted";
    private static final String key_executecheckdirecterror = "key_executecheckdirecterror";
    private static final String key_executeunAuditerror = "key_executeunAuditerror";
    private static final String key_executeunAuditLock = "key_executeunAuditLock";
    private static final String key_adjustunautolock = "key_adjustunautolock";
    private static final String key_adjustsharelock = "key_adjustsharelock";
    private static final String key_quoteLocked = "key_quoteLocked";
    /**
     * Field list for selecting check records: the record's own merge entity, the my-side and
     * opposite entities with their numbers and long numbers, currency, converted difference money,
     * diff mode, status and auto-elimination flag.
     */
    public static final String RECORD_SELECT_FIELDS = "id,number,model.id,checktmpl.id,entity.id,entity.number,entity.longnumber,myentity.id,myentity.number,myentity.longnumber, oppositeentity.id,oppositeentity.number,oppositeentity.longnumber,currency.number,cvtdifmoney,diffmode, status, isautoelim";
    /**
     * Field list for selecting check records together with their entry rows. Each entry field is
     * aliased to a short name, such as "entrydebit" or "entrycompany.id", so callers can read a
     * row without the "entryentity." prefix.
     */
    public static final String ENTRY_SELECT_FIELDS = "id,entryentity.id as entryid,entryentity.checktmplentry as checktmplentry, entryentity.isdiffitem as isdiffitem,entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id,entryentity.entrydiffmode as entrydiffmode,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq,entryentity.groupkey as groupkey";

    public CheckSumHelper() {
    }

    /**
     * Builds a map from merge org number to that org's currency number, for the orgs in
     * checkParam's merge entity list, in its model, year and period. The map is sized from the id
     * count, and if two rows share an org number, the later row's currency wins.
     */
    public static Map<String, String> getOrgCurrencyMap(CheckParam checkParam) {
        Map<String, String> currencyMap = new HashMap(checkParam.getMergeEntityIds().size());
        QFilter modelQf = new QFilter("model", "=", checkParam.getModel().p1);
        QFilter idQf = new QFilter("id", "in", checkParam.getMergeEntityIds());
        DynamicObjectCollection orgs = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[]{modelQf, idQf}, checkParam.getYear().p1, checkParam.getPeriod().p1);
        orgs.forEach((dy) -> {
            currencyMap.put(dy.getString("number"), dy.getString("currency.number"));
        });
        return currencyMap;
    }

    /**
     * Returns the org ids of the two sides of an entity key in a fixed order, so that (A, B) and
     * (B, A) give the same pair. The side whose number sorts lower by String.compareTo goes first.
     * For example, mycompany "B01" and company "A01" gives (id of A01, id of B01). Equal numbers
     * put the company id first. An id is null when its number is missing from orgNum2IdMap.
     */
    public static Pair<Long, Long> getMyOpEntityIdByEntityKey(EntityKey key, Map<String, Long> orgNum2IdMap) {
        return key.getMycompany().compareTo(key.getCompany()) < 0 ? Pair.onePair(orgNum2IdMap.get(key.getMycompany()), orgNum2IdMap.get(key.getCompany())) : Pair.onePair(orgNum2IdMap.get(key.getCompany()), orgNum2IdMap.get(key.getMycompany()));
    }

    /**
     * Gives every summary record a number. A record whose cache key, built by genCacheKey, is
     * found in checkRecordSumNums reuses the cached number. All other records share one batch
     * request to the coding rule service. Fill the cache with cachecheckRecordSumNums first, or
     * every record will get a new number.
     */
    public static void batchDealRecordSumNumber(List<DynamicObject> checkRecordSumList, Map<String, String> checkRecordSumNums) {
        List<DynamicObject> needGetCodeRuleNums = new ArrayList(16);
        // For example, with 3 records of which 1 matches the cache, only 2 numbers are requested
        // below.
        checkRecordSumList.forEach((e) -> {
            String num = checkRecordSumNums.get(genCacheKey(e));
            if (StringUtils.isEmpty(num)) {
                needGetCodeRuleNums.add(e);
            } else {
                e.set("number", num);
            }

        });
        if (needGetCodeRuleNums.size() > 0) {
            // A blank template summary object with a creation time is the context the coding rule
            // generates the batch from.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_checkrecordsum", dy, (String)null, needGetCodeRuleNums.size());
            // The batch must give exactly one number per record, because numbers are matched to
            // records by list position. A null or short batch raises a business exception, and at
            // that point the records taken from the cache have already been numbered.
            if (number != null && number.length == needGetCodeRuleNums.size()) {
                for(int i = 0; i < needGetCodeRuleNums.size(); ++i) {
                    DynamicObject dynamicObject = needGetCodeRuleNums.get(i);
                    dynamicObject.set("number", number[i]);
                }

            } else {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * Records the number of each existing summary under its genCacheKey key, so
     * batchDealRecordSumNumber can give a rebuilt summary that matches an old one the old number.
     * Duplicate keys keep the number of the last record read.
     */
    public static void cachecheckRecordSumNums(DynamicObjectCollection collection, Map<String, String> checkRecordSumNums) {
        collection.forEach((e) -> {
            checkRecordSumNums.put(genCacheKey(e), e.getString("number"));
        });
    }

    /**
     * Builds the key that identifies a summary record for number reuse. The key is the merge org's
     * member number, looked up in the entity member tree by model and entity id, followed by the
     * template, my entity, opposite entity, status, auto-elimination flag and create type. Each
     * part is followed by a dot, for example "ORG1.100.200.300.1.1.X.".
     */
    private static String genCacheKey(DynamicObject e) {
        IDNumberTreeNode mergeOrgNode = MemberReader.findMemberById(e.getLong("model"), "bcm_entitymembertree", e.getLong("entity"));
        return (new StringBuilder(mergeOrgNode.getNumber())).append(".").append(e.getString("checktmpl")).append(".").append(e.getString("myentity")).append(".").append(e.getString("oppositeentity")).append(".").append(e.getString("status")).append(".").append(e.getString("isautoelim")).append(".").append(e.getString("createtype")).append(".").toString();
    }

    /**
     * Audits summary records. For each summary that passes validation, it runs a check over its
     * status-1 detail records and then summarizes those records again. It returns a failure only
     * when some requested summary no longer exists. Otherwise it returns success, with a message
     * built from the per-record errors.
     */
    public static CheckResult doAudit(Set<Long> sumIds, CheckParam checkParam, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecordsum", "id,number,checktmpl.id,checktmpl.number,status,isautoelim,entity.id,entity.number", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1), new QFilter("id", "in", sumIds)});
        // sumIds is a set, so any shortfall in the query result means at least one requested
        // summary is gone, and the whole batch is rejected.
        if (dynamicObjects.size() != sumIds.size()) {
            return CheckResult.fail(ResManager.loadKDString("对账汇总记录已被删除，请刷新后重试。", "CheckSumHelper_1", "fi-bcm-business", new Object[0]));
        } else {
            // Index the summaries by id so that error lists and log lines can report each
            // summary's number, org and template.
            Map<Long, DynamicObject> sumRecordMap = (Map)dynamicObjects.stream().collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return v;
            }, (v1, v2) -> {
                return v1;
            }));
            // The boolean true applies the audit status rule: status 1 with auto-elimination flag
            // "1".
            Pair<Set<Long>, Map<String, List<String>>> validateData = validateDataBeforeAudit(dynamicObjects, checkParam, true);
            Set<Long> needDealSumIds = (Set)validateData.p1;
            Map<String, List<String>> errorNumbers = (Map)validateData.p2;
            if (needDealSumIds.size() > 0) {
                Set<Long> needUpdateSmartMergeOrgIds = new HashSet(16);
                // Load every link and every linked detail record for all summaries at once, rather
                // than querying once per summary.
                DynamicObjectCollection sumRecordLinkCollection = QueryServiceHelper.query("bcm_checkrecord_link", "checkrecordsum.id,checkrecord", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "in", needDealSumIds)});
                DynamicObjectCollection recordCollection = QueryServiceHelper.query("bcm_checkrecord", "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[]{new QFilter("id", "in", (Set)sumRecordLinkCollection.stream().map((e) -> {
                    return e.getLong("checkrecord");
                }).collect(Collectors.toSet()))});
                // Group the links by summary id, so each summary's detail records can be picked
                // out of the shared record collection.
                Map<Long, List<DynamicObject>> groupLinkMap = (Map)sumRecordLinkCollection.stream().collect(Collectors.groupingBy((e) -> {
                    return e.getLong("checkrecordsum.id");
                }));

                for (Long sumId : needDealSumIds) {
                    List<DynamicObject> groupLinks = (List)groupLinkMap.get(sumId);
                    // A summary that has no links is skipped with no error and is not summarized
                    // again.
                    if (CollectionUtils.isEmpty(groupLinks)) {
                        continue;
                    }

                    Set<Long> checkRecordIds = (Set)groupLinks.stream().map((e) -> {
                        return e.getLong("checkrecord");
                    }).collect(Collectors.toSet());
                    // Fewer detail records than links means some linked records were deleted since
                    // the summary was built.
                    List<DynamicObject> dos = (List)recordCollection.stream().filter((e) -> {
                        return checkRecordIds.contains(e.getLong("id"));
                    }).collect(Collectors.toList());
                    // some linked detail records no longer exist, the summary is outdated
                    if (dos.size() != groupLinks.size()) {
                        errorNumbers.get("key_checkrecorddeleted").add(sumRecordMap.get(sumId).getString("number"));
                        continue;
                    }

                    // For each summary, collect the ids of its status-1 detail records and the
                    // merge entities and templates it must be summarized again under.
                    Set<Long> needDealCheckRecords = new HashSet(16);
                    Set<Long> needReSumMergeEntity = new HashSet(16);
                    Set<Long> needReSumTmpl = new HashSet(16);
                    boolean isPass = true;

                    for (DynamicObject e : dos) {
                        // In DIRECT diff mode, any detail record whose status is not 1 fails the
                        // whole summary, and the loop stops at the first such record. In other
                        // modes such records are just left out.
                        if (e.getInt("status") == 1) {
                            needDealCheckRecords.add(e.getLong("id"));
                            needReSumMergeEntity.add(e.getLong("entity.id"));
                            needReSumTmpl.add(e.getLong("checktmpl.id"));
                        } else if (diffPair.p1 == DiffModeEnum.DIRECT) {
                            errorNumbers.get("key_checkrecordstatus").add(sumRecordMap.get(sumId).getString("number"));
                            isPass = false;
                            break;
                        }
                    }

                    // A summary with no status-1 detail records, or one that failed the DIRECT
                    // check, is not checked and not summarized again.
                    if (needDealCheckRecords.size() > 0 && isPass) {
                        // checkParam is shared across iterations. Each summary overwrites the
                        // record ids, auto-elimination flag, entity, merge entities and template
                        // set, so nothing from a previous summary carries over into these calls.
                        checkParam.put("checkRecordIds", needDealCheckRecords);
                        checkParam.setIsAutoElim("2");
                        // The check runs under the merge entity of the first matching detail
                        // record.
                        Pair<Long, String> entityPair = Pair.onePair(dos.get(0).getLong("entity.id"), dos.get(0).getString("entity.number"));
                        checkParam.setEntity(entityPair);
                        CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), diffPair);
                        // A failed check records the summary's number together with the check's
                        // message, and skips summarizing again. A null result is not treated as a
                        // failure.
                        if (checkResult != null && !checkResult.getSuccess()) {
                            errorNumbers.get("key_executecheckdirecterror").add(String.format(ResManager.loadKDString("%1$s执行失败：%2$s。", "CheckSumHelper_2", "fi-bcm-business", new Object[0]), sumRecordMap.get(sumId).getString("number"), checkResult.getMessage()));
                            continue;
                        }

                        // A result map holding "lockAdjustInfo" adds the summary to the stage-lock
                        // list, but processing goes on to the summary step.
                        if (checkResult != null && checkResult.getData() != null && checkResult.getData() instanceof Map) {
                            Map<String, Object> re = (Map)checkResult.getData();
                            if (re.containsKey("lockAdjustInfo")) {
                                errorNumbers.get("key_executeunAuditLock").add(sumRecordMap.get(sumId).getString("number"));
                            }
                        }

                        // Summarize again only for the merge entities and templates taken from the
                        // status-1 detail records that were just checked.
                        checkParam.setMergeEntityIds(Lists.newArrayList(needReSumMergeEntity));
                        checkParam.setCheckTmpl(Pair.onePair(needReSumTmpl.toArray(new Long[0]), (String)null));
                        CheckServiceHelper.sumCheckRecord(checkParam);
                        needUpdateSmartMergeOrgIds.addAll(needReSumMergeEntity);
                        logger.info(String.format("CheckSumHelper.doAudit  reSumCheckRecord  mergeOrg number: %1$s  checktmpl number: %2$s", sumRecordMap.get(sumId).getString("entity.number"), sumRecordMap.get(sumId).getString("checktmpl.number")));
                    }
                }

                // Smart-merge check status is refreshed once, for every org summarized again in
                // this call.
                if (!needUpdateSmartMergeOrgIds.isEmpty()) {
                    CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, needUpdateSmartMergeOrgIds);
                }
            }

            // Success here can still carry error text for individual summaries.
            return CheckResult.success(getAuditMessage(errorNumbers));
        }
    }

    /**
     * Un-audits summary records. For each valid summary, it un-audits its detail records that have
     * flag "2" and status 2. It then deletes the summary and its links and summarizes the
     * summary's org and template again. It returns a failure only when some requested summary no
     * longer exists.
     */
    public static CheckResult unAudit(Set<Long> sumIds, CheckParam checkParam) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecordsum", "id,number,checktmpl.id,checktmpl.number,status,isautoelim,entity.id,entity.number", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1), new QFilter("id", "in", sumIds)});
        if (dynamicObjects.size() != sumIds.size()) {
            return CheckResult.fail(ResManager.loadKDString("对账汇总记录已被删除，请刷新后重试。", "CheckSumHelper_1", "fi-bcm-business", new Object[0]));
        } else {
            Map<Long, DynamicObject> sumRecordMap = (Map)dynamicObjects.stream().collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return v;
            }, (v1, v2) -> {
                return v1;
            }));
            // The boolean false applies the un-audit status rule: status 2 with auto-elimination
            // flag "2".
            Pair<Set<Long>, Map<String, List<String>>> validateData = validateDataBeforeAudit(dynamicObjects, checkParam, false);
            Set<Long> needDealSumIds = (Set)validateData.p1;
            Map<String, List<String>> errorNumbers = (Map)validateData.p2;
            if (needDealSumIds.size() > 0) {
                Set<Long> needUpdateSmartMergeOrgIds = new HashSet(16);
                DynamicObjectCollection sumRecordLinkCollection = QueryServiceHelper.query("bcm_checkrecord_link", "checkrecordsum.id,checkrecord", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "in", needDealSumIds)});
                DynamicObjectCollection recordCollection = QueryServiceHelper.query("bcm_checkrecord", "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[]{new QFilter("id", "in", (Set)sumRecordLinkCollection.stream().map((e) -> {
                    return e.getLong("checkrecord");
                }).collect(Collectors.toSet()))});
                Map<Long, List<DynamicObject>> groupLinkMap = (Map)sumRecordLinkCollection.stream().collect(Collectors.groupingBy((e) -> {
                    return e.getLong("checkrecordsum.id");
                }));

                for (Long sumId : needDealSumIds) {
                    List<DynamicObject> groupLinks = (List)groupLinkMap.get(sumId);
                    if (CollectionUtils.isEmpty(groupLinks)) {
                        continue;
                    }

                    Set<Long> checkRecordIds = (Set)groupLinks.stream().map((e) -> {
                        return e.getLong("checkrecord");
                    }).collect(Collectors.toSet());
                    List<DynamicObject> dos = (List)recordCollection.stream().filter((e) -> {
                        return checkRecordIds.contains(e.getLong("id"));
                    }).collect(Collectors.toList());
                    // isContine is set to false only when the batch un-audit throws, and that is
                    // what stops the delete and the new summary.
                    Set<Long> needDealCheckRecords = new HashSet(16);
                    boolean isContine = true;

                    // Only detail records with auto-elimination flag "2" and status 2 are
                    // un-audited. Their merge orgs are queued for the smart-merge status refresh
                    // before the un-audit runs.
                    for (DynamicObject e : dos) {
                        if ("2".equals(e.getString("isautoelim")) && e.getInt("status") == 2) {
                            needDealCheckRecords.add(e.getLong("id"));
                            needUpdateSmartMergeOrgIds.add(e.getLong("entity.id"));
                        }
                    }

                    // A summary with no matching detail records still goes on to be deleted and
                    // summarized again.
                    if (needDealCheckRecords.size() > 0) {
                        try {
                            // Each key in the returned map names a lock that blocked part of the
                            // un-audit. Three of those keys add the summary's number to the
                            // matching error list, and deletion still goes ahead.
                            Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(Lists.newArrayList(needDealCheckRecords), "bcm_checkrecordsum", checkParam);
                            if (!unAuditBatch.isEmpty()) {
                                if (unAuditBatch.containsKey("adjuststagelock")) {
                                    errorNumbers.get("key_executeunAuditLock").add(sumRecordMap.get(sumId).getString("number"));
                                }

                                if (unAuditBatch.containsKey("adjustsharelock")) {
                                    errorNumbers.get("key_adjustsharelock").add(sumRecordMap.get(sumId).getString("number"));
                                }

                                if (unAuditBatch.containsKey("adjustunautolock")) {
                                    errorNumbers.get("key_adjustunautolock").add(sumRecordMap.get(sumId).getString("number"));
                                }
                            }
                        } catch (Exception ex) {
                            // The exception text is stored with the summary number so
                            // getAuditMessage can show it one line per summary.
                            isContine = false;
                            logger.error("--kd.fi.bcm.business.check.sum.CheckSumHelper.unAudit--:" + ThrowableHelper.toString(ex));
                            errorNumbers.get("key_executeunAuditerror").add(String.format(ResManager.loadKDString("%1$s执行失败：%2$s。", "CheckSumHelper_2", "fi-bcm-business", new Object[0]), sumRecordMap.get(sumId).getString("number"), ex.getMessage()));
                        }
                    }

                    // drop the summary record and its links, then summarize the detail records again
                    if (isContine) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecordsum"), new Long[]{sumId});
                        DeleteServiceHelper.delete("bcm_checkrecord_link", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "=", sumId)});
                        // The new summary covers just this summary's merge org and template, read
                        // from the summary itself rather than from its detail records.
                        checkParam.setMergeEntityIds(Lists.newArrayList(new Long[]{sumRecordMap.get(sumId).getLong("entity.id")}));
                        checkParam.setCheckTmpl(Pair.onePair(new Long[]{sumRecordMap.get(sumId).getLong("checktmpl.id")}, (String)null));
                        CheckServiceHelper.sumCheckRecord(checkParam);
                        logger.info(String.format("CheckSumHelper.unAudit reSumCheckRecord  mergeOrg number: %1$s  checktmpl number: %2$s", sumRecordMap.get(sumId).getString("entity.number"), sumRecordMap.get(sumId).getString("checktmpl.number")));
                    }
                }

                // The refresh covers every org queued in the loop, including orgs whose un-audit
                // threw.
                if (!needUpdateSmartMergeOrgIds.isEmpty()) {
                    CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, needUpdateSmartMergeOrgIds);
                }
            }

            return CheckResult.success(getAuditMessage(errorNumbers));
        }
    }

    /**
     * Builds the result text from the error lists. Only the first non-empty category in the fixed
     * order below is reported, and later ones are dropped. For example, if the list for submitted
     * orgs holds "S1" and "S2" and the template list also has entries, the text is one line
     * listing "S1,S2". Every list must be present, which validateDataBeforeAudit ensures.
     */
    private static String getAuditMessage(Map<String, List<String>> errorNumbers) {
        StringBuilder msg = new StringBuilder();
        // Permission, org status, template and period errors come before record-state, lock and
        // execution errors.
        if (errorNumbers.get("key_orgreadonly").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("当前用户对如下记录合并节点只读：%s", "CheckSumHelper_3", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_orgreadonly")))).append("\n");
        } else if (errorNumbers.get("key_orgstatus").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点默认币流程状态已提交：%s", "CheckSumHelper_4", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_orgstatus")))).append("\n");
        } else if (errorNumbers.get("key_tmplcheckfail").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的对账模板不可用：%s", "CheckSumHelper_5", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_tmplcheckfail")))).append("\n");
        } else if (errorNumbers.get("key_periodentrystatus").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点数据期间或调整分录期间未开启：%s", "CheckSumHelper_6", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_periodentrystatus")))).append("\n");
        } else if (errorNumbers.get("key_checkperiodtatus").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点对账期间未开启：%s", "CheckSumHelper_15", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_checkperiodtatus")))).append("\n");
        } else if (errorNumbers.get("key_sumrecordstatus").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录不符合执行条件：%s", "CheckSumHelper_7", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_sumrecordstatus")))).append("\n");
        } else if (errorNumbers.get("key_checkrecordstatus").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的明细对账记录不符合执行条件：%s", "CheckSumHelper_8", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_checkrecordstatus")))).append("\n");
        } else if (errorNumbers.get("key_checkrecorddeleted").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的明细对账记录已被更新，请重新汇总数据：%s", "CheckSumHelper_9", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_checkrecorddeleted")))).append("\n");
        } else if (errorNumbers.get("key_quoteLocked").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckSumHelper_11", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_quoteLocked")))).append("\n");
        } else if (errorNumbers.get("key_executeunAuditLock").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录所对应的分录维度组合被分阶段锁定：%s。", "CheckSumHelper_12", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_executeunAuditLock")))).append("\n");
        } else if (errorNumbers.get("key_adjustunautolock").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录所对应的分录存在手工修改：%s。", "CheckSumHelper_13", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_adjustunautolock")))).append("\n");
        } else if (errorNumbers.get("key_adjustsharelock").size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录所对应的分录存在共享分录：%s。", "CheckSumHelper_14", "fi-bcm-business", new Object[0]), String.join(",", (Iterable)errorNumbers.get("key_adjustsharelock")))).append("\n");
        } else if (errorNumbers.get("key_executecheckdirecterror").size() > 0) {
            // The two execution-error lists already hold full formatted messages, so they are
            // written one per line instead of being joined.
            errorNumbers.get("key_executecheckdirecterror").forEach((s) -> {
                msg.append(s).append("\n");
            });
        } else if (errorNumbers.get("key_executeunAuditerror").size() > 0) {
            errorNumbers.get("key_executeunAuditerror").forEach((s) -> {
                msg.append(s).append("\n");
            });
        }

        // When every list is empty, the text is the success message.
        if (msg.length() == 0) {
            msg.append(ResManager.loadKDString("操作成功。", "CheckSumHelper_10", "fi-bcm-business", new Object[0]));
        }

        return msg.toString();
    }

    /**
     * Sorts summary records into those that can be processed and those that failed a rule. It
     * returns the ids to process and a map from each of the fourteen error keys to a list of
     * summary numbers. The map is later filled further by doAudit and unAudit. Each record ends up
     * either in the id set or in exactly one error list.
     */
    private static Pair<Set<Long>, Map<String, List<String>>> validateDataBeforeAudit(DynamicObjectCollection dynamicObjects, CheckParam checkParam, boolean isAudit) {
        // Org status, period status and permission are looked up once per distinct merge org
        // number, not once per record.
        Set<String> mergeOrgs = (Set)dynamicObjects.stream().map((e) -> {
            return e.getString("entity.number");
        }).collect(Collectors.toSet());
        // Every key is created empty up front, so callers can call get(key).add(...) and
        // getAuditMessage can check sizes without null checks.
        Map<String, List<String>> errorNumbers = new HashMap(16);
        errorNumbers.put("key_orgreadonly", new ArrayList(16));
        errorNumbers.put("key_orgstatus", new ArrayList(16));
        errorNumbers.put("key_tmplcheckfail", new ArrayList(16));
        errorNumbers.put("key_periodentrystatus", new ArrayList(16));
        errorNumbers.put("key_checkperiodtatus", new ArrayList(16));
        errorNumbers.put("key_sumrecordstatus", new ArrayList(16));
        errorNumbers.put("key_checkrecordstatus", new ArrayList(16));
        errorNumbers.put("key_checkrecorddeleted", new ArrayList(16));
        errorNumbers.put("key_executecheckdirecterror", new ArrayList(16));
        errorNumbers.put("key_executeunAuditerror", new ArrayList(16));
        errorNumbers.put("key_quoteLocked", new ArrayList(16));
        errorNumbers.put("key_executeunAuditLock", new ArrayList(16));
        errorNumbers.put("key_adjustsharelock", new ArrayList(16));
        errorNumbers.put("key_adjustunautolock", new ArrayList(16));
        Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(checkParam.getModel().p1, mergeOrgs, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1);
        Map<String, Boolean> periodAndEntryStatus = batchGetPeriodAndEntryStatus(checkParam, mergeOrgs);
        Map<String, Boolean> checkPeriodStatus = batchGetCheckPeriodStatus(checkParam, mergeOrgs);
        // Users whose model list from getLimitedModelListByUser contains this model skip the
        // read-only permission check.
        boolean isRoot = MemberPermHelper.getLimitedModelListByUser().contains(checkParam.getModel().p1);
        Map<String, Set<Long>> orgTmplEnableMap = new HashMap(16);
        // The usable templates for each org are those handed out to that org in this scene,
        // filtered to the ones effective for the year and period.
        Map<String, Set<Long>> orgNumberTmplMap = (Map)dynamicObjects.stream().collect(Collectors.groupingBy((e) -> {
            return e.getString("entity.number");
        }, Collectors.mapping((e) -> {
            return e.getLong("checktmpl.id");
        }, Collectors.toSet())));
        orgNumberTmplMap.forEach((orgNum, tmpls) -> {
            Set<Long> orgDispensedTmpls = CheckUtil.queryDispensedTmpls(checkParam.getModel().p1, checkParam.getScene().p1, tmpls, (String)null, Sets.newHashSet(new String[]{orgNum}));
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(checkParam.getModel().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, orgDispensedTmpls);
            orgTmplEnableMap.put(orgNum, tmplIdSet);
        });
        Set<Long> needDealSumIds = new HashSet(16);
        // Id of the Entity dimension, which the read-only permission check needs.
        Long entityId = MemberReader.getDimensionIdByNum(checkParam.getModel().p1, "Entity");
        PermissionService permService = PermissionServiceImpl.getInstance(checkParam.getModel().p1);
        dynamicObjects.forEach((e) -> {
            // The status rule comes first. When auditing, a summary needs status 1 and flag "1";
            // when un-auditing, it needs status 2 and flag "2". Any other summary goes to the
            // record-status list.
            boolean statusPass = isAudit && 1 == e.getInt("status") && "1".equals(e.getString("isautoelim")) || !isAudit && 2 == e.getInt("status") && "2".equals(e.getString("isautoelim"));
            if (statusPass) {
                // The rules are tried in this order: org already submitted, data or entry period
                // not open, check period not open, read-only org, template not usable, quote lock.
                // A summary is recorded under the first rule it breaks.
                if (orgStatus.get(e.getString("entity.number"))) {
                    ((List)errorNumbers.get("key_orgstatus")).add(e.getString("number"));
                } else if (periodAndEntryStatus.get(e.getString("entity.number"))) {
                    if (checkPeriodStatus.get(e.getString("entity.number"))) {
                        if (!isRoot && permService.isAllReadPerm(entityId, "bcm_entitymembertree", Sets.newHashSet(new Long[]{e.getLong("entity.id")}))) {
                            ((List)errorNumbers.get("key_orgreadonly")).add(e.getString("number"));
                        } else if (orgTmplEnableMap.get(e.getString("entity.number")) != null && ((Set)orgTmplEnableMap.get(e.getString("entity.number"))).contains(e.getLong("checktmpl.id"))) {
                            // The quote-lock check uses the entity carried in checkParam, not the
                            // summary's own merge org.
                            if (MergeControlHelper.isQuoteLocked(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, checkParam.getEntity().p1)) {
                                ((List)errorNumbers.get("key_quoteLocked")).add(e.getString("number"));
                            } else {
                                needDealSumIds.add(e.getLong("id"));
                            }
                        } else {
                            ((List)errorNumbers.get("key_tmplcheckfail")).add(e.getString("number"));
                        }
                    } else {
                        ((List)errorNumbers.get("key_checkperiodtatus")).add(e.getString("number"));
                    }
                } else {
                    ((List)errorNumbers.get("key_periodentrystatus")).add(e.getString("number"));
                }
            } else {
                ((List)errorNumbers.get("key_sumrecordstatus")).add(e.getString("number"));
            }

        });
        // p1 holds the summary ids that passed every rule, and p2 holds the error map.
        return Pair.onePair(needDealSumIds, errorNumbers);
    }

    /**
     * Reports, for each org number, whether both its data period and its entry period are open.
     * When the model parameter "CM012" is off, every org is marked open.
     */
    private static Map<String, Boolean> batchGetPeriodAndEntryStatus(CheckParam checkParam, Set<String> orgNumSet) {
        Map<String, Boolean> result = new HashMap(orgNumSet.size());
        boolean periodManage = ConfigServiceHelper.getBoolParam(checkParam.getModel().p1, "CM012");
        if (periodManage) {
            Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, orgNumSet, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, "datastatus");
            // Only orgs with an open data period are checked for entry status. For example, if
            // orgs {A, B} have data open only for A and entry open for A, the result is A true and
            // B false.
            Set<String> entryStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, periodStatusOpen, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, "entrystatus");
            orgNumSet.forEach((n) -> {
                result.put(n, periodStatusOpen.contains(n) && entryStatusOpen.contains(n));
            });
        } else {
            orgNumSet.forEach((n) -> {
                result.put(n, Boolean.TRUE);
            });
        }

        return result;
    }

    /**
     * Reports, for each org number, whether its check period is open. Both "CM012" and its child
     * setting "checkstatus" must be on for the period table to be read; otherwise every org is
     * marked open.
     */
    private static Map<String, Boolean> batchGetCheckPeriodStatus(CheckParam checkParam, Set<String> orgNumSet) {
        Map<String, Boolean> result = new HashMap(orgNumSet.size());
        boolean periodManage = ConfigServiceHelper.getBoolParam(checkParam.getModel().p1, "CM012");
        boolean checkPeriodManage = ConfigServiceHelper.getBoolChildParam(checkParam.getModel().p1, "CM012", "checkstatus");
        // Either setting being off makes the whole check pass for every org, without any period
        // lookup.
        if (periodManage && checkPeriodManage) {
            Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, orgNumSet, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, "checkstatus");
            orgNumSet.forEach((n) -> {
                result.put(n, periodStatusOpen.contains(n));
            });
        } else {
            orgNumSet.forEach((n) -> {
                result.put(n, Boolean.TRUE);
            });
        }

        return result;
    }
}
