// Stand-in for the platform's function permission service. Grants are kept in the in-process
// database: t_perm_rolefunc holds the permission items each role has on an entity of an app, and
// t_perm_userrole the roles of each user. A user has a permission when one of the user's roles
// grants it; the org a check names does not narrow it.
package kd.bos.servicehelper.permission;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.bos.db.impl.H2Store;

public class PermissionServiceHelper {

    private static final String[] CREATE = {
        "create table if not exists t_perm_rolefunc (froleid varchar(100), fappid varchar(100),"
            + " fentity varchar(100), fpermitem varchar(100), primary key (froleid, fappid, fentity, fpermitem))",
        "create table if not exists t_perm_userrole (fuserid bigint, froleid varchar(100),"
            + " primary key (fuserid, froleid))"};

    private static final String CHECK = "select count(*) from t_perm_rolefunc f join t_perm_userrole u"
            + " on f.froleid = u.froleid where u.fuserid = ? and f.fappid = ? and f.fentity = ? and f.fpermitem = ?";

    private PermissionServiceHelper() {
    }

    /** 1 when the user has the permission item on the entity of the app, else 0. */
    public static int checkPermission(long userId, String orgViewEntity, long orgId, String appId, String entityNumber,
            String permItemId) {
        return checkPermission(userId, orgId, appId, entityNumber, permItemId);
    }

    /** 1 when the user has the permission item on the entity of the app, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        return H2Store.execute(con -> {
            createTables(con);
            try (PreparedStatement ps = con.prepareStatement(CHECK)) {
                ps.setLong(1, userId);
                ps.setString(2, appId);
                ps.setString(3, entityNumber);
                ps.setString(4, permItemId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getLong(1) > 0 ? 1 : 0;
                }
            }
        });
    }

    /**
     * Grants (add) or takes away the permission items, given by app and entity, of the role. True
     * when done; a failure is told in errorMsg.
     */
    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems,
            boolean add, StringBuilder errorMsg) {
        String sql = add
                ? "merge into t_perm_rolefunc (froleid, fappid, fentity, fpermitem) key (froleid, fappid, fentity, fpermitem)"
                    + " values (?, ?, ?, ?)"
                : "delete from t_perm_rolefunc where froleid = ? and fappid = ? and fentity = ? and fpermitem = ?";
        try {
            H2Store.execute(con -> {
                createTables(con);
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
                        for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
                            for (String permItem : entity.getValue()) {
                                ps.setString(1, roleId);
                                ps.setString(2, app.getKey());
                                ps.setString(3, entity.getKey());
                                ps.setString(4, permItem);
                                ps.addBatch();
                            }
                        }
                    }
                    ps.executeBatch();
                }
                return null;
            });
            return true;
        } catch (RuntimeException e) {
            errorMsg.append(e.getMessage());
            return false;
        }
    }

    private static void createTables(java.sql.Connection con) throws java.sql.SQLException {
        try (Statement st = con.createStatement()) {
            for (String ddl : CREATE) {
                st.execute(ddl);
            }
        }
    }
}
