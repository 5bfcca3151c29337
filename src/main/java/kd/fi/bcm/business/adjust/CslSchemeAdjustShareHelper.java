/*
 * Copies each source adjustment once per target org as a shared adjustment, and records each copy
 * in the source's share entry. commonSettingOrgs maps each source adjustment id to its target
 * orgs. Parameters given per call override those given to the constructor. For every source, the
 * following happens in order: earlier shares to the same orgs are deleted when covering, the heads
 * and entries are copied with fresh ids, amounts are optionally converted, the new heads and the
 * source are saved before the new entries, and finally attachments are copied. A source that no
 * longer exists is reported as an error and skipped, while the other sources go on.
 */
package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Shares adjustments to other orgs (of the same or another consolidation scheme): each source
 * adjustment is copied for each target org as a shared adjustment (entry source SHARE) whose
 * entries belong to the target org, and the source records the copy in its share entry. With
 * cover, earlier shares of a source to the same orgs are replaced.
 */
public class CslSchemeAdjustShareHelper {

    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";

    /**
     * The key is a source adjustment id and the values are the org ids it is shared to. Repeated
     * orgs for one source are removed when read.
     */
    private final Multimap<Long, Long> commonSettingOrgs;
    private final boolean isCover;
    private final boolean withAttachment;
    private final Map<String, Object> paramMap;
    /**
     * May be null. Errors then go only into the OperationResult.
     */
    private final AdjRecordLog adjLog;
    /**
     * When true, the copied entries are converted with rate conversion setting schemes applied
     * before they are saved.
     */
    private final boolean isApplyRateCvtSetSchemes;

    public CslSchemeAdjustShareHelper(Multimap<Long, Long> commonSettingOrgs, boolean isCover, boolean withAttachment,
                                      Map<String, Object> paramMap, AdjRecordLog adjLog, boolean isApplyRateCvtSetSchemes) {
        this.commonSettingOrgs = commonSettingOrgs;
        this.isCover = isCover;
        this.withAttachment = withAttachment;
        this.paramMap = paramMap;
        this.adjLog = adjLog;
        this.isApplyRateCvtSetSchemes = isApplyRateCvtSetSchemes;
    }

    /** Shares every source adjustment; the ids of the sources shared are the result's successes. */
    public OperationResult createShareEntry(Map<String, Object> param) {
        // The per-call param is put after the constructor map, so its keys win. For example, a
        // "period" given in param replaces the constructor's "period".
        Map<String, Object> allParam = new HashMap<>(paramMap);
        if (param != null) {
            allParam.putAll(param);
        }
        long modelId = LongUtil.toLongNoThrow(allParam.get("model"));
        OperationResult result = new OperationResult();
        // Every field of the entry entity is loaded, so that the copies carry all stored values
        // and not just a chosen few.
        String dataFields = String.join(",", EntityMetadataCache.getDataEntityType(ADJUST_DATA).getAllFields().keySet());
        // The loop runs over a copy of the key set, so the multimap is not iterated directly while
        // the work goes on.
        for (Long srcId : new ArrayList<>(commonSettingOrgs.keySet())) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, ADJUST);
            if (src == null) {
                addError(result, srcId, ResManager.loadKDString("分录数据不存在，可能已删除！", "AdjustCopyOperation_4", "fi-bcm-business"));
                continue;
            }
            Collection<Long> targetOrgs = new HashSet<>(commonSettingOrgs.get(srcId));
            DynamicObject[] srcEntries = BusinessDataServiceHelper.load(ADJUST_DATA, dataFields,
                    new QFilter("adjust", "=", srcId).toArray());
            DynamicObjectCollection shareRows = src.getDynamicObjectCollection("shareentry");
            // Old shares are removed before the new share rows are added. Otherwise the removal
            // would also catch the rows created in this run.
            if (isCover) {
                removeEarlierShares(shareRows, targetOrgs);
            }
            List<DynamicObject> newHeads = new ArrayList<>(targetOrgs.size());
            List<DynamicObject> newEntries = new ArrayList<>(srcEntries.length * targetOrgs.size());
            List<Long> newHeadIds = new ArrayList<>(targetOrgs.size());
            // Under a relationship process, the copied entries keep the source entries' org, and
            // only the head moves to the target org.
            boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(src.getString("process"));
            for (Long orgId : targetOrgs) {
                DynamicObject head = AdjustOperationHelper.copyDynamicObject(src, false);
                long headId = DBServiceHelper.genGlobalLongId();
                head.set("id", headId);
                head.set("entity", orgId);
                head.set("entrysource", ElimHeaderSourceEnum.SHARE.getValue());
                // The new number is the source number, an underscore, and the target org's number.
                // Source "ADJ01" shared to org "E02" becomes "ADJ01_E02".
                head.set("number", src.getString("number") + "_" + MemberReader.findEntityMemberById(modelId, orgId).getNumber());
                // The copy's own share entry is emptied, so a shared adjustment does not list the
                // shares of its source.
                head.getDynamicObjectCollection("shareentry").clear();
                newHeads.add(head);
                for (DynamicObject srcEntry : srcEntries) {
                    DynamicObject entry = AdjustOperationHelper.copyDynamicObject(srcEntry, false);
                    entry.set("id", DBServiceHelper.genGlobalLongId());
                    entry.set("adjust", headId);
                    if (!isRelaProcess) {
                        entry.set("entity", orgId);
                    }
                    newEntries.add(entry);
                }
                // The share row links the source to this copy and org. removeEarlierShares reads
                // these rows to find what to delete on a later cover.
                DynamicObject shareRow = shareRows.addNew();
                shareRow.set("shareadjust", headId);
                shareRow.set("shareorg", orgId);
                newHeadIds.add(headId);
            }
            // Conversion uses the scenario, year and period from the merged parameters. A missing
            // value becomes whatever LongUtil.toLongNoThrow returns for it.
            if (isApplyRateCvtSetSchemes && !newEntries.isEmpty()) {
                AdjustConvertService convertService = new AdjustConvertService(modelId,
                        LongUtil.toLongNoThrow(allParam.get("scenario")), LongUtil.toLongNoThrow(allParam.get("year")),
                        LongUtil.toLongNoThrow(allParam.get("period")));
                convertService.setApplyRateCvtSetSchemes(Boolean.TRUE);
                convertService.batchConvert(newEntries);
            }
            List<DynamicObject> heads = new ArrayList<>(newHeads);
            // The source is saved with the new heads so that its new share rows, and any rows
            // removed by cover, are stored.
            heads.add(src);
            SaveServiceHelper.save(heads.toArray(new DynamicObject[0]));
            if (!newEntries.isEmpty()) {
                SaveServiceHelper.save(newEntries.toArray(new DynamicObject[0]));
            }
            if (withAttachment) {
                // Each copy gets its own one-entry map, so every new head receives a full set of
                // copies of the source's attachments.
                for (Long headId : newHeadIds) {
                    Map<Long, Long> src2tar = new HashMap<>(1);
                    src2tar.put(srcId, headId);
                    AdjustAttachmentHelper.copyAttachment(src2tar);
                }
            }
            // A source counts as a success only after its heads and entries have been saved.
            result.getSuccessPkIds().add(srcId);
        }
        return result;
    }

    /** Deletes the earlier shares of a source to the target orgs, with their entries. */
    private static void removeEarlierShares(DynamicObjectCollection shareRows, Collection<Long> targetOrgs) {
        // The ids of the shared adjustments being replaced, collected while their share rows are
        // removed.
        Set<Long> oldIds = new HashSet<>(8);
        shareRows.removeIf(row -> {
            DynamicObject org = row.getDynamicObject("shareorg");
            DynamicObject shared = row.getDynamicObject("shareadjust");
            // Rows whose org or adjustment reference is empty are kept, because they cannot be
            // matched to a target org.
            if (org != null && shared != null && targetOrgs.contains(org.getLong("id"))) {
                oldIds.add(shared.getLong("id"));
                return true;
            }
            return false;
        });
        if (!oldIds.isEmpty()) {
            // The entries are deleted before their adjustments, by the adjustment ids collected
            // above.
            DeleteServiceHelper.delete(ADJUST_DATA, new QFilter("adjust", "in", oldIds).toArray());
            DeleteServiceHelper.delete(ADJUST, oldIds.toArray());
        }
    }

    /**
     * Records the error against the source id both in the result and, when there is one, in the
     * adjustment log.
     */
    private void addError(OperationResult result, Long srcId, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(ErrorLevel.Error.name());
        info.setPkValue(srcId);
        info.setMessage(message);
        result.addErrorInfo(info);
        if (adjLog != null) {
            adjLog.addErrorMsg(srcId, message);
        }
    }

}
