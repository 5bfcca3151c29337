package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Rules of dimensions and their members.
 */
public class DimensionUtils {

    /** Characters that member numbers may not hold: the long number separator and quotes. */
    private static final String FORBIDDEN = "!'\",;\\";
    private static final int MAX_NUMBER_LENGTH = 50;

    private DimensionUtils() {
    }

    /** Why the member number is not allowed, or null when it is. */
    public static String checkNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("成员编码不能为空。", "DimensionUtils_0", "fi-bcm-common");
        }
        if (number.length() > MAX_NUMBER_LENGTH) {
            return String.format(ResManager.loadKDString("成员编码%1$s超过%2$s个字符。", "DimensionUtils_1", "fi-bcm-common"),
                    number, MAX_NUMBER_LENGTH);
        }
        for (char c : number.toCharArray()) {
            if (FORBIDDEN.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                return String.format(ResManager.loadKDString("成员编码%1$s不能包含字符“%2$s”。", "DimensionUtils_2", "fi-bcm-common"),
                        number, c);
            }
        }
        return null;
    }

    /** Whether the dimension shows its members through views (consolidation schemes). */
    public static boolean isOpenDimView(Long dimId) {
        if (dimId == null) {
            return false;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "opendimview", new QFilter("id", "=", dimId).toArray());
        return dim != null && "1".equals(dim.getString("opendimview"));
    }

    /**
     * The members of the model's entity that belong to the consolidation scheme, under the scheme
     * id: those below the member parentId (all for 0); shared members are included only with
     * includeShare.
     */
    public static Map<Long, Set<Long>> getAllMemberNodes(long modelId, long schemeId, long parentId, String entityName, boolean includeShare) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("cslscheme", "=", schemeId));
        String parentLongNumber = null;
        if (parentId != 0L) {
            DynamicObject parent = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter("id", "=", parentId).toArray());
            if (parent == null) {
                return new HashMap<>();
            }
            parentLongNumber = parent.getString("longnumber");
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,longnumber,storagetype", filter.toArray(), "level,dseq")) {
            if (!includeShare && StorageTypeEnum.isShare(member.getString("storagetype"))) {
                continue;
            }
            if (parentLongNumber == null || member.getString("longnumber").startsWith(parentLongNumber + "!")) {
                ids.add(member.getLong("id"));
            }
        }
        Map<Long, Set<Long>> result = new HashMap<>();
        if (!ids.isEmpty()) {
            result.put(schemeId, ids);
        }
        return result;
    }
}
