// Stand-in for the platform's function permission service. Grants are kept in the in-process
// database: t_perm_rolepermdetial (the platform's role permission table, new layout: the role on
// each row) holds the permission items each role has on an entity of an app, and t_perm_userrole
// (entity perm_userrole, hence its fid) the roles of each user. A user has a permission when one
// of the user's roles grants it; the org a check names does not narrow it.
package kd.bos.servicehelper.permission;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.bos.db.impl.H2Store;

public class PermissionServiceHelper {

    private static final String[] CREATE = {
        "create table if not exists t_perm_rolepermdetial (fid varchar(36) not null primary key, froleid varchar(36),"
            + " fbizappid varchar(36), fentitytypeid varchar(64), fpermitemid varchar(36))",
        "create table if not exists t_perm_userrole (fid bigint, fuserid bigint, froleid varchar(100),"
            + " primary key (fuserid, froleid))"};

    private static final String CHECK = "select count(*) from t_perm_rolepermdetial f join t_perm_userrole u"
            + " on f.froleid = u.froleid where u.fuserid = ? and f.fbizappid = ? and f.fentitytypeid = ? and f.fpermitemid = ?";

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
                ? "insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid, fid) select ?1, ?2, ?3, ?4, ?5"
                    + " where not exists (select 1 from t_perm_rolepermdetial where froleid = ?1 and fbizappid = ?2"
                    + " and fentitytypeid = ?3 and fpermitemid = ?4)"
                : "delete from t_perm_rolepermdetial where froleid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?";
        try {
            H2Store.execute(con -> {
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
                        for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
                            for (String permItem : entity.getValue()) {
                                ps.setString(1, roleId);
                                ps.setString(2, app.getKey());
                                ps.setString(3, entity.getKey());
                                ps.setString(4, permItem);
                                if (add) {
                                    ps.setString(5, String.valueOf(H2Store.genLongId()));
                                }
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

    /** Makes the tables, as the platform's database holds them (the store calls it with its schema). */
    public static void createTables(java.sql.Connection con) throws java.sql.SQLException {
        try (Statement st = con.createStatement()) {
            for (String ddl : CREATE) {
                st.execute(ddl);
            }
        }
    }
}
