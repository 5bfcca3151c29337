/*
 * Reads the current user id from the request context, and resolves a user id given as text to that
 * user's name in bos_user.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户（bos_user）
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The name of the user, or the id itself when there is no such user.
     */
    public static String getUsernameByUserid(String userId) {
        // Null and empty input are returned unchanged without a query.
        if (userId == null || userId.isEmpty()) {
            return userId;
        }
        // Long.valueOf throws NumberFormatException for non-numeric text; a user that is not found
        // returns the input id.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name",
                new QFilter("id", "=", Long.valueOf(userId)).toArray());
        return user == null ? userId : user.getString("name");
    }
}
