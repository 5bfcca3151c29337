/*
 * Holds two nested lookups of template entry details, one for check data and one for elimination,
 * each keyed first by sign and then by entry id; the single getter picks a lookup by flag and
 * walks both levels.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.util.List;
import java.util.Map;

/**
 * 一张对账模板的分录明细：按正负号、再按分录id分组，对账取数明细与抵销明细分开存放。
 */
public class CheckTmplDetailModel {

    /** 抵销明细：sign -> 分录id -> 明细 */
    protected Map<String, Map<Long, List<CheckTmplEntryDetail>>> elimGroupByDetail;
    /** 对账明细：sign -> 分录id -> 明细 */
    protected Map<String, Map<Long, List<CheckTmplEntryDetail>>> groupByDetail;

    /**
     * 取一个分录在某个维度标记（sign）下的明细；没有时为 null。
     */
    public List<CheckTmplEntryDetail> getDetailByEntryAndDimKey(Long entryId, String dimKey, boolean isElim) {
        // A null lookup, an unknown sign or an unknown entry id all give null, never an empty
        // list, so callers must check for null.
        Map<String, Map<Long, List<CheckTmplEntryDetail>>> map = isElim ? elimGroupByDetail : groupByDetail;
        if (map == null) {
            return null;
        }
        Map<Long, List<CheckTmplEntryDetail>> byEntry = map.get(dimKey);
        return byEntry == null ? null : byEntry.get(entryId);
    }
}
