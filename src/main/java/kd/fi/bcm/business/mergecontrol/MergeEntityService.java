/*
 * Answers which orgs are versioned for a model, scenario, year and period, and loads their merge
 * control records for editing. getAllVersionedOrgs queries the numbers of records flagged
 * isversioned and keeps them in the common global cache under the key from packKey.
 * getVersionedOrgs narrows that set to given org ids after getOrgNumber4Id turns the ids into
 * numbers. batchLoadMcData uses the same id-to-number step, so records are always matched by org
 * number, never by id.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 组织版本化信息：合并控制记录（bcm_mergecontrolstatus）上的 isversioned 标记
 */
public class MergeEntityService {

    /**
     * A single shared instance; the class keeps no state of its own.
     */
    private static final MergeEntityService INSTANCE = new MergeEntityService();

    public static MergeEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * Example: packKey(1, 2, 3, 4) gives "MergeEntityService_versioned_1_2_3_4". Code that changes
     * the versioned flag must invalidate this same key.
     */
    public String packKey(long modelId, long scenarioId, long yearId, long periodId) {
        return String.format("MergeEntityService_versioned_%d_%d_%d_%d", modelId, scenarioId, yearId, periodId);
    }

    /**
     * 情景/年/期间下全部已版本化组织编码（全局缓存，取消版本化后按 packKey 清除）
     */
    @SuppressWarnings("unchecked")
    public Set<String> getAllVersionedOrgs(long modelId, long scenarioId, long yearId, long periodId) {
        // The loader lambda runs its query only when nothing is cached under the key. Records
        // flagged after that stay invisible here until the key is invalidated.
        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(packKey(modelId, scenarioId, yearId, periodId), () -> {
            QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId)
                    .and("year", "=", yearId).and("period", "=", periodId).and(MergeConstant.col_isversioned, "=", Boolean.TRUE);
            Set<String> numbers = new HashSet<>(16);
            for (DynamicObject dyn : QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber", qf.toArray())) {
                numbers.add(dyn.getString("orgnumber"));
            }
            return numbers;
        });
    }

    /**
     * 给定组织中已版本化的组织编码
     */
    public Set<String> getVersionedOrgs(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds) {
        Set<String> all = getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
        Set<String> result = new HashSet<>(16);
        // An id that is not an entity member yields no number, so it drops out without a message.
        for (String number : getOrgNumber4Id(modelId, orgIds)) {
            if (all.contains(number)) {
                result.add(number);
            }
        }
        return result;
    }

    /**
     * The numbers keep the order of orgIds, and duplicates are kept. Ids that are not entity
     * members of the model are dropped, so the list may be shorter than orgIds.
     */
    public Collection<String> getOrgNumber4Id(long modelId, Collection<Long> orgIds) {
        List<String> numbers = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                numbers.add(node.getNumber());
            }
        }
        return numbers;
    }

    /**
     * 加载组织的合并控制记录（可修改保存）
     */
    public DynamicObject[] batchLoadMcData(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds) {
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", getOrgNumber4Id(modelId, orgIds));
        return BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,orgnumber,currencynumber,isversioned,modifytime", qf.toArray());
    }
}
