/*
 * Tells whether an organisation's flow status counts as submitted, for one org or for a batch.
 * Both paths resolve org numbers to entity members of the model through MemberReader and then read
 * McStatus. The batch path makes one batchGetMcStatus call and maps the results back from org id
 * to org number.
 */
package kd.fi.bcm.business.allinone.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 智能合并辅助：组织的默认币（EC）合并流程是否已提交
 */
public class AllInOneUtils {

    private AllInOneUtils() {
    }

    public static boolean isSubmitted(Long modelId, String orgNumber, Long scenarioId, Long yearId, Long periodId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
        // An unknown org number counts as not submitted instead of failing.
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        return McStatus.getMcStatus(modelId, org.getId(), scenarioId, yearId, periodId).getFlow().isSubmit();
    }

    /**
     * 组织编码 -> 默认币流程是否已提交（找不到的组织不在结果中）
     */
    public static Map<String, Boolean> isSubmittedBatch(Long modelId, Collection<String> orgNumbers, Long scenarioId, Long yearId, Long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<Long, String> id2Number = new HashMap<>(orgNumbers.size());
        for (String number : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, number);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                // If two numbers resolve to the same member id, the later number overwrites the
                // earlier one in the map.
                id2Number.put(org.getId(), number);
            }
        }
        Map<String, Boolean> result = new HashMap<>(id2Number.size());
        // With no org found, the status query is skipped and an empty map is returned.
        if (id2Number.isEmpty()) {
            return result;
        }
        McStatus.batchGetMcStatus(modelId, id2Number.keySet(), scenarioId, yearId, periodId)
                .forEach((orgId, status) -> result.put(id2Number.get(orgId), status.getFlow().isSubmit()));
        return result;
    }
}
