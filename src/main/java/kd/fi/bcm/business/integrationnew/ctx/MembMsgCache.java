/*
 * Looks up a member's id, number, name and long number in the model given at construction through
 * MemberReader, at most once per dimension and member number, and keeps the answers for the life
 * of the cache. A member that is not found is cached as an empty map, so repeated misses don't
 * query again and give null for every field.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Member facts of the context's model (id, number, name and, while needLongNumber is set, long
 * number), read once per dimension and member number.
 */
public class MembMsgCache {

    private final String modelNum;
    private boolean needLongNumber;
    private final Map<String, Map<String, Object>> cache = new HashMap<>(16);

    public MembMsgCache(String modelNum) {
        this.modelNum = modelNum;
    }

    public void setNeedLongNumber(boolean needLongNumber) {
        this.needLongNumber = needLongNumber;
    }

    /**
     * The field ("id", "number", "name", "longnumber") of the member, or null when the member is
     * not in the dimension.
     */
    public Object getMsg(String dimNumber, String memberNumber, String field) {
        // This check runs before the cache, so a long-number request with the flag off never
        // triggers a lookup. A cached entry still holds the long number whatever the flag was.
        if ("longnumber".equals(field) && !needLongNumber) {
            return null;
        }
        // The key joins dimension and member with "|", as in "Entity|E01".
        Map<String, Object> msg = cache.computeIfAbsent(dimNumber + "|" + memberNumber, k -> {
            Map<String, Object> m = new HashMap<>(4);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memberNumber);
            if (node != null) {
                m.put("id", node.getId());
                m.put("number", node.getNumber());
                m.put("name", node.getName());
                m.put("longnumber", node.getLongNumber());
            }
            return m;
        });
        return msg.get(field);
    }
}
