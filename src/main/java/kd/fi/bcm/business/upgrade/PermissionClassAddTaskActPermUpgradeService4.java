/*
 * Runs the inherited task-permission upgrade, limited to the permission items that
 * permItemMapByGroup returns for group 4.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

public class PermissionClassAddTaskActPermUpgradeService4 extends PermissionClassAddTaskActPermUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        int groupId = 4;
        return upgrade(permItemMapByGroup(groupId));
    }

}
