/*
 * Copies role permission grants from one form and item to another at the database level, and
 * builds organisation view (bcm_cslscheme) rows for a model. doUpgrade reads every matching detail
 * row with all of the table's current columns and rewrites the form and item columns in place. It
 * asks isGranted whether an identical row already exists, and inserts only the missing rows, with
 * fresh keys, in one batch. createRoot and buildSingleScheme both start from newScheme, which
 * fills the fields every view node shares. The root is saved at once, while single views are
 * returned unsaved for the caller to save.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Helpers of the upgrade services: copying role permission items from one form to another, and
 * building the organisation view (bcm_cslscheme) nodes of a model.
 */
public class UpgradeServiceHelper {

    /**
     * Read and written with plain SQL on the basedata route; the table's live column list drives
     * every statement built from it.
     */
    private static final String ROLE_PERM_DETAIL = "t_perm_rolepermdetial";
    private static final String CSL_SCHEME = "bcm_cslscheme";

    private UpgradeServiceHelper() {
    }

    /**
     * Whether the role permission detail table carries the role itself (new layout). In the old
     * layout the role sits on t_perm_roleperm and the detail rows point to it by fid.
     */
    public static Boolean isRolePermTableNew() {
        // The column list is fetched from the database metadata on every call.
        return DB.getColumnNames(DBRoute.basedata, ROLE_PERM_DETAIL).contains("froleid");
    }

    /**
     * Grants the permission item targetItemId of the form targetEntity to every role that holds the
     * item sourceItemId of the form sourceEntity. Rows already granted are left as they are.
     */
    public static void doUpgrade(WatchLogger log, String sourceItemId, String sourceEntity, String targetItemId,
            String targetEntity) {
        // This list fixes the row shape: select, match and insert all follow its order, so index i
        // of a row array always holds column i.
        List<String> columns = DB.getColumnNames(DBRoute.basedata, ROLE_PERM_DETAIL);
        // An empty column list is taken to mean the table is absent; the method then only logs.
        if (columns.isEmpty()) {
            log.warn("table " + ROLE_PERM_DETAIL + " not found, permission upgrade skipped.");
            return;
        }
        // New layout: each detail row has its own fid. Old layout: fid is the role permission
        // head, and the row key is fentryid.
        String keyColumn = columns.contains("fentryid") ? "fentryid" : "fid";
        String select = "select " + String.join(",", columns) + " from " + ROLE_PERM_DETAIL
                + " where fentitytypeid = ? and fpermitemid = ?";
        // Values are read by column name into arrays ordered like the column list.
        List<Object[]> sourceRows = DB.query(DBRoute.basedata, select, new Object[]{sourceEntity, sourceItemId}, rs -> {
            List<Object[]> rows = new ArrayList<>(16);
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    row[i] = rs.getObject(columns.get(i));
                }
                rows.add(row);
            }
            return rows;
        });
        List<Object[]> inserts = new ArrayList<>(sourceRows.size());
        // Every column except the row key, so a source row counts as already granted when a row
        // with the same values apart from its key exists.
        List<String> matchColumns = new ArrayList<>(columns);
        matchColumns.remove(keyColumn);
        for (Object[] row : sourceRows) {
            // The source row array is reused: after these two writes it describes the target
            // grant, e.g. a row for sourceEntity/sourceItemId becomes targetEntity/targetItemId
            // with the same role and other values.
            row[columns.indexOf("fentitytypeid")] = targetEntity;
            row[columns.indexOf("fpermitemid")] = targetItemId;
            // One database lookup per source row; a row found here is skipped and gets no new key.
            if (isGranted(columns, matchColumns, row)) {
                continue;
            }
            // A key is generated only for rows that will actually be inserted.
            row[columns.indexOf(keyColumn)] = DB.genStringIds(ROLE_PERM_DETAIL, 1)[0];
            inserts.add(row);
        }
        if (!inserts.isEmpty()) {
            // One placeholder per column, e.g. four columns give ?,?,?,?.
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            DB.executeBatch(DBRoute.basedata, "insert into " + ROLE_PERM_DETAIL + " (" + String.join(",", columns)
                    + ") values (" + marks + ")", inserts);
        }
        // The first count is the rows inserted; the difference to the second is the rows that were
        // already granted.
        log.info(String.format("permission upgrade %s/%s -> %s/%s: %s of %s rows granted.", sourceEntity, sourceItemId,
                targetEntity, targetItemId, inserts.size(), sourceRows.size()));
    }

    /**
     * Builds an equality filter over every non-key column of the rewritten row and reports whether
     * any row matches it.
     */
    private static boolean isGranted(List<String> columns, List<String> matchColumns, Object[] row) {
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>(matchColumns.size());
        for (String col : matchColumns) {
            Object v = row[columns.indexOf(col)];
            if (where.length() > 0) {
                where.append(" and ");
            }
            // A null value becomes "is null", because "= ?" with null never matches in SQL, and it
            // adds no parameter, so the parameters stay aligned with the remaining placeholders.
            if (v == null) {
                where.append(col).append(" is null");
            } else {
                where.append(col).append(" = ?");
                params.add(v);
            }
        }
        // rs.next() is true as soon as one matching row exists.
        return DB.query(DBRoute.basedata, "select 1 from " + ROLE_PERM_DETAIL + " where " + where, params.toArray(),
                rs -> rs.next());
    }

    /**
     * The legacy organisation levels (bcm_orglevel) of the model, which the organisation view
     * upgrade turns into views.
     */
    public static DynamicObject[] getOrgLevel2List(Long modelId) {
        // Loads the model's rows with only the listed fields.
        return BusinessDataServiceHelper.load("bcm_orglevel", "id,number,name,level",
                new QFilter("model", "=", modelId).toArray());
    }

    /**
     * Creates the root catalog of the model's organisation views, or returns the existing one.
     */
    public static Long createRoot(Long modelId) {
        // The root is found by model plus the root number, so repeated calls return the same id
        // instead of creating a second root.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", CslSchemeEnum.Root.getNumber());
        DynamicObject root = QueryServiceHelper.queryOne(CSL_SCHEME, "id", filter.toArray());
        if (root != null) {
            return root.getLong("id");
        }
        DynamicObject obj = newScheme(modelId, CslSchemeEnum.Root);
        // The root gets parent 0 and scope "0"; single views built below get scope "2".
        obj.set("parent", 0L);
        obj.set("scope", "0");
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // The id is read from the object after it has been saved.
        return obj.getLong("id");
    }

    /**
     * Builds (without saving) the organisation view numbered number under the catalog parentId.
     */
    public static DynamicObject buildSingleScheme(Long modelId, Long parentId, Long id, String number) {
        // Starts from Default and takes the enum whose number equals number; if none matches,
        // Default's flags, level and long number are kept, but the given number is still written
        // over Default's.
        CslSchemeEnum scheme = CslSchemeEnum.Default;
        for (CslSchemeEnum e : CslSchemeEnum.values()) {
            if (e.getNumber().equals(number)) {
                scheme = e;
            }
        }
        DynamicObject obj = newScheme(modelId, scheme);
        obj.set("id", id);
        obj.set("number", number);
        obj.set("parent", parentId);
        obj.set("scope", "2");
        // Level and long number are derived from the parent: a parent with long number R and level
        // 1 gives R!number and level 2. If the parent is not found, the enum's level and long
        // number set by newScheme stay.
        DynamicObject parent = QueryServiceHelper.queryOne(CSL_SCHEME, "longnumber,level",
                new QFilter("id", "=", parentId).toArray());
        if (parent != null) {
            obj.set("longnumber", parent.getString("longnumber") + "!" + number);
            obj.set("level", parent.getInt("level") + 1);
        }
        return obj;
    }

    /**
     * Fills the fields shared by the root and single views: number, localised name, flags, node
     * type, level and long number from the enum, the model's Entity dimension id, and the current
     * user and time as creator and modifier.
     */
    private static DynamicObject newScheme(Long modelId, CslSchemeEnum scheme) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(CSL_SCHEME);
        obj.set("number", scheme.getNumber());
        // The enum's name is the fallback text, and the resource key is built from the enum's
        // number.
        obj.set("name", ResManager.getLocaleString(scheme.getName(), "CslSchemeEnum_" + scheme.getNumber(), "fi-bcm-business"));
        obj.set("model", modelId);
        obj.set("dimension", MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber()));
        obj.set("isleaf", scheme.isLeaf());
        obj.set("isenable", scheme.isIsenable());
        obj.set("nodetype", scheme.getNodetype());
        obj.set("level", scheme.getLevel());
        obj.set("longnumber", scheme.getLongnumber());
        obj.set("islegalorgview", true);
        obj.set("creater", userId);
        obj.set("modifier", userId);
        obj.set("createdate", now);
        obj.set("modifytime", now);
        return obj;
    }
}
