/*
 * Contract for one adjustment line under construction. A line is obtained from
 * IAdjustHead.addEntry with its group, then filled through the typed dimension setters, the
 * generic set and the two amount setters. genDynamic turns it into its data object. The dimension
 * setters take member ids as Long, not member objects or numbers.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * One line (bcm_rptadjustdata) of an adjustment being built by an {@link AdjustBuilder}: the
 * members of the line by dimension, its amounts and its group. The line belongs to a head
 * ({@link IAdjustHead}), from which it takes the model, scenario, year, period and process.
 */
public interface IAdjustEntry {

    /** The group of the line (groupnum), for example "G1": the lines of a group balance together. */
    String getGroupNum();

    void setAudittrailId(Long audittrailId);

    /** The organization of the line (entity). */
    void setEntity(Long entityId);

    /** The merge organization the line is made in (merge). */
    void setMerge(Long mergeId);

    void setMyCompanyId(Long myCompanyId);

    void setInternalCompanyId(Long internalCompanyId);

    void setAccountId(Long accountId);

    void setChangeTypeId(Long changeTypeId);

    void setCurrencyId(Long currencyId);

    void setMultigaapId(Long multigaapId);

    void setDataSort(Long dataSortId);

    /**
     * Six generic dimension slots, each given the id of a member.
     */
    void setDim1(Long memberId);

    void setDim2(Long memberId);

    void setDim3(Long memberId);

    void setDim4(Long memberId);

    void setDim5(Long memberId);

    void setDim6(Long memberId);

    void setDescription(String description);

    void setEntrySource(EntrySourceEnum entrySource);

    /** Sets any other field of the line. */
    void set(String field, Object value);

    /** The debit amount (before conversion when the head is in several currencies). */
    void setDebit(BigDecimal debit);

    /** The credit amount (before conversion when the head is in several currencies). */
    void setCredit(BigDecimal credit);

    /**
     * The line as a bcm_rptadjustdata object, with the head's fields and the total (debit less
     * credit) filled in. Always the same object for a line: changes made to it stay with the line.
     */
    DynamicObject genDynamic();
}
