/*
 * Builds and saves data permission change logs. newPermClassDistributeLog only fills a new row in
 * memory, stamped with the current user and time, and batchInsertDataPermLog saves such rows
 * together.
 */
package kd.fi.bcm.business.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据权限日志（bcm_datapermlog）：权限分类分配等数据权限变更的记录
 */
public class DataPermLogHelper {

    private static final String ENTITY = "bcm_datapermlog";

    private DataPermLogHelper() {
    }

    /**
     * A new, unsaved log row of a permission class assignment, made by the current user now. User,
     * user group and dimension are null when the change concerns none of them.
     */
    public static DynamicObject newPermClassDistributeLog(Long modelId, String userNumber, String userGroupNumber,
            String dimensionNumber, String permClassNumber, String info, String operName, String appNumber) {
        // The row is created but not saved; callers gather rows and pass them to
        // batchInsertDataPermLog.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("model", modelId);
        log.set("usernumber", userNumber);
        log.set("usergroupnumber", userGroupNumber);
        log.set("dimensionnumber", dimensionNumber);
        log.set("permclassnumber", permClassNumber);
        log.set("info", info);
        log.set("operation", operName);
        log.set("app", appNumber);
        // The operator comes from the request context of the current call, and the time is taken
        // when the row is built, not when it is saved.
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("opertime", new Date());
        return log;
    }

    public static void batchInsertDataPermLog(List<DynamicObject> logs) {
        // An empty list returns without calling the save service.
        if (logs.isEmpty()) {
            return;
        }
        // All rows are saved in one call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
