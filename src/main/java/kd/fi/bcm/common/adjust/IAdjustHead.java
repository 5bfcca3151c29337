/*
 * Contract for an adjustment head under construction. A caller sets head fields through the typed
 * setters or set, and adds lines per group with addEntry. The caller also declares which
 * dimensions are fixed for the whole adjustment and which vary per line. It then calls genDynamic
 * to get the head object together with the objects of its lines.
 */
package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/**
 * The head (bcm_rptadjust) of an adjustment being built by an {@link AdjustBuilder}, with its
 * lines.
 */
public interface IAdjustHead {

    /** The id given to the adjustment when the head was made. */
    Long getId();

    /** The head's data: the bcm_rptadjust object. */
    Object getData();

    /** The lines of the head, in the order added; removing from it drops lines. */
    List<IAdjustEntry> getEntrys();

    /** Adds a new line in this group at the end of the head and returns it. */
    IAdjustEntry addEntry(String groupNum);

    void setStatus(RptAdjustStatusEnum status);

    void setName(String name);

    /** Sets any other field of the head. */
    void set(String field, Object value);

    void setBalancetype(BalanceTypeEnum balanceType);

    void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType);

    void setDescription(String description);

    /** The organization the adjustment is made for (entity, also its owning organization). */
    void setEntity(Long entityId);

    /** The business type, and with it the process of the adjustment. */
    void setBussnesstype(BusinessTypeEnum businessType);

    /** Whether the amounts are entered in several currencies (converted afterwards). */
    void isMultiplecurrency(boolean multipleCurrency);

    void setSourceType(ElimRptAdjSourceTypeEnum sourceType);

    /** A dimension fixed for the whole adjustment (commembentry), with its member. */
    void addCommonPageMemberDim(Long dimensionId, Long memberId, int seq);

    /** A dimension whose member each line gives (spreadmembentry). */
    void addSpreadMemberDim(Long dimensionId, int seq);

    /** The head object and the objects of its lines. */
    Pair<DynamicObject, Collection<DynamicObject>> genDynamic();
}
