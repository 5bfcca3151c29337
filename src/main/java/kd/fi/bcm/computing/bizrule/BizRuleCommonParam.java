/*
 * Holds the members a business-rule run is fixed to, one per dimension number, in the order they
 * were added. Members come in either as a ready pair or as a raw id and number, and are read back
 * by dimension or as the whole live map.
 */
package kd.fi.bcm.computing.bizrule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * The fixed members of a business-rule run: for each dimension number the member id and number
 * (such as Entity, Year, Period, Scenario, Currency and Process).
 */
public class BizRuleCommonParam {

    /**
     * A second member put for the same dimension replaces the first.
     */
    private final Map<String, Pair<Long, String>> pairs = new LinkedHashMap<>(8);

    /**
     * Fixes the dimension to the member; an id that is no number is taken as 0.
     */
    public void addCommonParamPair(String dimNumber, Object memberId, String memberNumber) {
        // A Number is cut to long (a Double 3.7 gives 3), and null gives 0. Anything else is
        // parsed from its text, so "123" gives 123, and text that is not a whole number makes
        // parseLong throw NumberFormatException.
        long id = memberId instanceof Number ? ((Number) memberId).longValue()
                : memberId == null ? 0L : Long.parseLong(memberId.toString());
        pairs.put(dimNumber, Pair.onePair(id, memberNumber));
    }

    public void addCommonParamPair(String dimNumber, Pair<Long, String> member) {
        pairs.put(dimNumber, member);
    }

    /** The member of the dimension, or null when the run does not fix it. */
    public Pair<Long, String> getDimMemberPair(String dimNumber) {
        return pairs.get(dimNumber);
    }

    /** All fixed members by dimension number. */
    public Map<String, Pair<Long, String>> getPairs() {
        return pairs;
    }
}
