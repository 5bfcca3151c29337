/*
 * Extends EDRow with optional lists of source record ids and amounts for rows made from several
 * records. Both getters fall back when unset. getPkIds returns a new list holding the row's own
 * pkId, or an empty list when pkId is 0. getMoneys returns a new empty list.
 */
package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * 业务规则中的拓展数据行。汇总行（getColSumSet）由多条记录合成，记下每条来源记录的id与金额。
 */
public class ExtendRow extends EDRow {
    private static final long serialVersionUID = 1L;

    private List<Long> pkIds;
    private List<String> moneys;

    public ExtendRow(EDResultSetMetaData metaData) {
        super(metaData);
    }

    /**
     * 来源记录id；未汇总的行就是它自己的id。
     */
    public List<Long> getPkIds() {
        if (pkIds != null) {
            return pkIds;
        }
        List<Long> ids = new ArrayList<>(1);
        if (pkId != 0L) {
            ids.add(pkId);
        }
        return ids;
    }

    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    public List<String> getMoneys() {
        return moneys == null ? new ArrayList<>(0) : moneys;
    }

    public void setMoneys(List<String> moneys) {
        this.moneys = moneys;
    }
}
