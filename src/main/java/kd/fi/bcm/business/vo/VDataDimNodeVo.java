/*
 * Dimension condition row whose members come from a multi-select result. It overrides chunkSuffix
 * to write the chosen members in braces, each with its range. It extends toMap with each member's
 * number and scope, so both the formula text and the fetch JSON carry the selection.
 */
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A dimension row whose members are chosen with their ranges (the multi-select result).
 */
public class VDataDimNodeVo extends VDataRowVo {

    private MultiF7Results multiF7Results = new MultiF7Results();

    public MultiF7Results getMultiF7Results() {
        return multiF7Results;
    }

    public void setMultiF7Results(MultiF7Results multiF7Results) {
        // Null is replaced with an empty result, so the field itself is never null.
        this.multiF7Results = multiF7Results == null ? new MultiF7Results() : multiF7Results;
    }

    /**
     * Members as written in a formula: number, then .Range unless the range is the member itself.
     */
    private String membersText() {
        List<String> members = new ArrayList<>();
        for (MultiF7Result r : multiF7Results.getList()) {
            // An unknown scope gives null and is written like the member itself, with no range
            // suffix.
            RangeEnum range = RangeEnum.getRangeByVal(r.getScope());
            members.add(VDataFormulaVo.escape(r.getNumber())
                    + (range == null || range == RangeEnum.VALUE_10 ? "" : "." + range.getNumber()));
        }
        return "{" + String.join(",", members) + "}";
    }

    /**
     * For fetching, the chosen members decide (they may have been resolved after parsing); for the
     * formula text, a plain condition decides when set, since it may have replaced the members.
     * A condition in JSON form (the cached multi-select) never goes into the text.
     */
    @Override
    protected String chunkSuffix(boolean forFetch) {
        // A floating row ignores both the members and the condition and writes its mapping.
        if (isFloat()) {
            return super.chunkSuffix(forFetch);
        }
        String condition = getCondition();
        boolean plainCondition = condition != null && !condition.isEmpty() && !condition.trim().startsWith("[");
        boolean hasMembers = multiF7Results.getList() != null && !multiF7Results.getList().isEmpty();
        // Example: with members chosen and the plain condition X, the fetch chunk is the member
        // list and the text chunk is {X}; with no members and no plain condition, both are {}.
        if (hasMembers && (forFetch || !plainCondition)) {
            return membersText();
        }
        return braced(plainCondition ? condition : "");
    }

    @Override
    Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        List<Map<String, Object>> members = new ArrayList<>();
        // getList may be null, and the map then carries an empty members list.
        if (multiF7Results.getList() != null) {
            for (MultiF7Result r : multiF7Results.getList()) {
                Map<String, Object> m = new LinkedHashMap<>(4);
                m.put("number", r.getNumber());
                m.put("scope", r.getScope());
                members.add(m);
            }
        }
        map.put("members", members);
        return map;
    }
}
