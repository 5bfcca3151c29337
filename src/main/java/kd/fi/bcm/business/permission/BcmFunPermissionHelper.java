/*
 * Holds the permission helpers of the consolidation applications. It provides a fixed map from
 * each application to its administrator role number, a lookup of the models of an application on
 * which a user has one permission item, and a test of whether merge-group status protection
 * applies to a user in a model. All members are static and the class cannot be instantiated.
 */
package kd.fi.bcm.business.permission;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 功能权限：各应用的管理员角色，及按功能权限取用户可用的体系
 */
public class BcmFunPermissionHelper {

    /**
     * The administrator role of each application, named after the application number.
     */
    public static final Map<ApplicationTypeEnum, String> APP2ADMINROLEID;

    static {
        Map<ApplicationTypeEnum, String> roles = new EnumMap<>(ApplicationTypeEnum.class);
        for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
            // Every enum value gets an entry, e.g. an application whose number is "abc" maps to
            // "abc_admin"; the map is unmodifiable once the static block ends.
            roles.put(app, app.getAppnum() + "_admin");
        }
        APP2ADMINROLEID = Collections.unmodifiableMap(roles);
    }

    /** Model parameter that turns on the merge-group (MG) status protection of the data. */
    private static final String MG_STATUS_PARAM = "isCheckMGStatus";

    private BcmFunPermissionHelper() {
    }

    /**
     * The models of the application (entity modelEntity) on which the user has the permission item
     * permItemId of the form formId.
     */
    public static Set<Long> getRoleModel(long userId, String modelEntity, ApplicationTypeEnum app, String formId,
            String permItemId) {
        String appId = AppMetadataCache.getAppInfo(app.getAppnum()).getId();
        Set<Long> models = new HashSet<>(16);
        for (DynamicObject model : QueryServiceHelper.query(modelEntity, "id",
                new QFilter("reporttype", "=", app.index).toArray())) {
            long modelId = model.getLong("id");
            // The permission service is called once per model; only a result of 1 counts as
            // granted.
            if (PermissionServiceHelper.checkPermission(userId, modelEntity, modelId, appId, formId, permItemId) == 1) {
                models.add(modelId);
            }
        }
        return models;
    }

    /**
     * Whether the data the user sees is protected by the merge-group flow status: the model has the
     * protection on and the user is not an administrator of the model.
     */
    public static boolean needCheckMGStatus(long userId, Long modelId) {
        // The administrator check runs only when the parameter is on, because && stops at a false
        // first operand.
        return ConfigServiceHelper.getBoolParam(modelId, MG_STATUS_PARAM)
                && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }
}
