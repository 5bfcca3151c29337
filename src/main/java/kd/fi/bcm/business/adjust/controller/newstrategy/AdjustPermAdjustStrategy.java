/*
 * Restricts controls by data permission. When the user is not an admin and the context reports no
 * data permission, each listed control whose type is not 2 is hidden for button checks. For text
 * and basedata checks it is disabled instead.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy;

import java.util.Map;

import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;

public class AdjustPermAdjustStrategy extends AbstractNewAdjustStrategy<Object> {


    @Override
    public void check(Map<String, Integer> pageControls) {
        PermissionService permImpl = PermissionServiceImpl.getInstance(_ctx().getModelId());
        //管理员不用控制
        if (pageControls == null || pageControls.isEmpty() || permImpl.isAdmin()) {
            return;
        }
        //设置了控制范围
        if (!pageControls.isEmpty() && !_ctx().getDataPerm()) {
            pageControls.forEach((key, type) -> {
                //防止权限互斥再次过滤
                if (type != 2) {
                    switch (_ctx().getControlType()) {
                        case BTN_CONTROL:
                            hideControl(key);
                            break;
                        case TEXT_CONTROL:
                        case BASEDATA_CONTROL:
                            disableControl(key);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }


}
