/*
 * Walks a map of activity type to (activity item, menu form item) and asks UpgradeServiceHelper to
 * grant each activity item to the roles holding the menu form item. The first exception stops the
 * walk, is logged and becomes a fail result. permItemMapByGroup narrows the full map to one
 * permission group for subclasses that pass a smaller map.
 */
package kd.fi.bcm.business.upgrade;

import java.util.EnumMap;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActitvityPerm;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Grants the task activity permissions (bcm_taskactperm): every role holding the permission item
 * of an activity's menu form gets the activity's own item.
 */
public class PermissionClassAddTaskActPermUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        // Grants the items of every activity type in the full map.
        return upgrade(TaskActitvityPerm.PermItemMap);
    }

    /**
     * activity type -> (task activity item, menu form item) of the items to grant.
     */
    protected Map<String, Object> upgrade(Map<TaskActivityTypeEnum, Pair<String, String>> permItems) {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        try {
            for (Map.Entry<TaskActivityTypeEnum, Pair<String, String>> e : permItems.entrySet()) {
                // Argument order matters: menu form item (p2), the activity's menu form id,
                // activity item (p1), then the permission entity number.
                UpgradeServiceHelper.doUpgrade(logger, e.getValue().p2, e.getKey().getMenuFormId(), e.getValue().p1,
                        TaskActitvityPerm.PermEntityNum);
            }
        } catch (Exception e) {
            logger.error("task activity permission upgrade failed", e);
            return fail(e);
        }
        return success();
    }

    /**
     * The items of the activity types of the permission group.
     */
    protected Map<TaskActivityTypeEnum, Pair<String, String>> permItemMapByGroup(int groupId) {
        Map<TaskActivityTypeEnum, Pair<String, String>> items = new EnumMap<>(TaskActivityTypeEnum.class);
        // Types of the group without an entry in PermItemMap are skipped; the EnumMap keeps the
        // enum's declaration order.
        TaskActitvityPerm.group.forEach((type, group) -> {
            if (group == groupId && TaskActitvityPerm.PermItemMap.containsKey(type)) {
                items.put(type, TaskActitvityPerm.PermItemMap.get(type));
            }
        });
        return items;
    }
}
