/*
 * Rewrites the belongorglist rows of an adjustment head. repairHeadBelongOrgListByDyna picks one
 * org per entry, based on the head's process, and passes the list to repairHeadBelongOrgList. That
 * method drops nulls, zeros and repeats, then replaces the rows, unless rebuild is off and the
 * same orgs are already there. Neither method saves the head; both change it in memory only.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Keeps the list of belong orgs of an adjustment head (its belongorglist rows) in line with its
 * entries. The belong org of an entry is the head's org for the processes kept per parent (org
 * relation processes), else the entry's org.
 */
public class AdjustRepairDataServiceHelper {

    private static final String BELONG_ORG_LIST = "belongorglist";
    private static final String BELONG_ORG = "belongorgmem";

    private AdjustRepairDataServiceHelper() {
    }

    /**
     * Sets the head's belong orgs to the given ones (each once, in order): always when rebuild,
     * else only when they differ. Whether the rows were set.
     */
    public static boolean repairHeadBelongOrgList(DynamicObject head, List<?> belongOrgIds, boolean rebuild) {
        Set<Long> wanted = new LinkedHashSet<>();
        if (belongOrgIds != null) {
            for (Object id : belongOrgIds) {
                // Each item is either a base-data object, whose primary key is taken, or the id
                // itself as a Long.
                Long orgId = id instanceof DynamicObject ? (Long) ((DynamicObject) id).getPkValue() : (Long) id;
                if (orgId != null && orgId != 0L) {
                    wanted.add(orgId);
                }
            }
        }
        DynamicObjectCollection rows = head.getDynamicObjectCollection(BELONG_ORG_LIST);
        if (!rebuild) {
            Set<Long> present = new LinkedHashSet<>();
            rows.forEach(row -> present.add(DynUtils.getBaseId(row, BELONG_ORG)));
            // Set equality ignores order, so rows B, A against wanted A, B count as unchanged and
            // return false; repeated rows collapse as well.
            if (present.equals(wanted)) {
                return false;
            }
        }
        // The rows are cleared and re-added in the order of the wanted set; an empty wanted set
        // leaves the head with no rows.
        rows.clear();
        for (Long orgId : wanted) {
            DynamicObject row = rows.addNew();
            row.set(BELONG_ORG + "_id", orgId);
        }
        return true;
    }

    /** Sets the head's belong orgs from its entries (see the class); whether the rows were set. */
    public static boolean repairHeadBelongOrgListByDyna(DynamicObject head, Collection<DynamicObject> entries, boolean rebuild) {
        List<Long> belongOrgs = new ArrayList<>();
        // For a relation process every entry yields the head's org, so three entries give H, H, H
        // and, after de-duplication, one row H. With no entries the list is empty.
        boolean byHead = OrgRelaProcessMembPool.isRelaProcess(processNumber(head));
        Long headOrg = DynUtils.getBaseId(head, "entity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                belongOrgs.add(byHead ? headOrg : DynUtils.getBaseId(entry, "entity"));
            }
        }
        return repairHeadBelongOrgList(head, belongOrgs, rebuild);
    }

    private static String processNumber(DynamicObject head) {
        Object process = head.get("process");
        if (process instanceof DynamicObject) {
            return ((DynamicObject) process).getString("number");
        }
        // A string made only of digits is taken as an id and falls through to the member lookup by
        // model and process id.
        if (process instanceof String && !(((String) process).matches("\\d+"))) {
            return (String) process;
        }
        Long processId = DynUtils.getBaseId(head, "process");
        String modelNum = MemberReader.findModelNumberById(DynUtils.getBaseId(head, "model"));
        return Objects.toString(MemberReader.findProcessMemberById(modelNum, processId).getNumber(), null);
    }
}
