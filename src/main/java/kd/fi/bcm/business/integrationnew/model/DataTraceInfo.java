/*
 * Serializable buffer entry that ties a DataTraceFrom to its model, save id, cell key, year,
 * period, update time and modifier. getSize and isAllZero read only the held DataTraceFrom, so
 * they give default answers while dtf is unset.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A buffered trace record of one cell (searchKey) of a model, year and period, waiting to be
 * published and stored.
 */
public class DataTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long saveId;
    private String searchKey;
    private String year;
    private String period;
    private Date updateDate;
    /**
     * Primitive, so an unset modifier reads as 0, unlike the boxed ids, which stay null.
     */
    private long modifierId;
    private DataTraceFrom dtf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getSaveId() {
        return saveId;
    }

    public void setSaveId(Long saveId) {
        this.saveId = saveId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public DataTraceFrom getDtf() {
        return dtf;
    }

    public void setDtf(DataTraceFrom dtf) {
        this.dtf = dtf;
    }

    /**
     * The number of trace steps held, at least 1 for the record itself.
     */
    public int getSize() {
        // A missing trace or step list counts as one step. Math.max also turns an empty list into
        // 1, while three steps give 3.
        if (dtf == null || dtf.getDf() == null) {
            return 1;
        }
        return Math.max(1, dtf.getDf().size());
    }

    /**
     * True when the traced value is zero: a numeric m equal to 0 (a missing m counts as zero).
     */
    public boolean isAllZero() {
        // A null, empty or blank m counts as zero.
        if (dtf == null || dtf.getM() == null || dtf.getM().trim().isEmpty()) {
            return true;
        }
        try {
            // compareTo ignores scale, so "0.00" and " 0 " are both zero, where BigDecimal.equals
            // would tell "0.00" from "0".
            return BigDecimal.ZERO.compareTo(new BigDecimal(dtf.getM().trim())) == 0;
        } catch (NumberFormatException ex) {
            // Text that isn't a number, such as "abc", counts as non-zero.
            return false;
        }
    }
}
