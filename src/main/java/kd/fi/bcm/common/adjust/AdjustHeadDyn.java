/*
 * Builds one adjustment head and its lines as bcm_rptadjust and bcm_rptadjustdata objects. The
 * constructor fills the head with a new global id, the fixed model, scenario, year and period, the
 * current user and time, and system defaults; setters then write straight into that head object.
 * Lines are inner objects that read the head's state, so whether a line's debit and credit go to
 * the converted-before fields depends on the head's multiple-currency flag when the amount is set.
 * genDynamic completes each line with the head's id, coordinates, process and sum, and returns the
 * head with its lines.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * An adjustment head kept as a bcm_rptadjust object, its lines as bcm_rptadjustdata objects.
 *
 * <p>A new head has an id, the model, scenario, year and period it was made with, the current
 * user and time as creator and modifier, and the defaults of an adjustment made by the system:
 * status saved, balanced, one currency, no linkage source. Its lines take the model, scenario,
 * year, period and process (the member of the head's process number) of the head when they are
 * turned into objects.
 */
public class AdjustHeadDyn implements IAdjustHead {

    private static final String HEAD_ENTITY = "bcm_rptadjust";
    private static final String ENTRY_ENTITY = "bcm_rptadjustdata";

    private final Long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final DynamicObject head;
    /**
     * Lines in the order added; getEntrys returns this list itself, so removing from it drops a
     * line before genDynamic.
     */
    private final List<IAdjustEntry> entrys = new ArrayList<>(16);

    public AdjustHeadDyn(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        head = BusinessDataServiceHelper.newDynamicObject(HEAD_ENTITY);
        // The id is set at creation so lines and the builder's map can refer to the head before it
        // is saved.
        head.set("id", GlobalIdUtil.genGlobalLongId());
        head.set("model", modelId);
        head.set("scenario", scenarioId);
        head.set("year", yearId);
        head.set("period", periodId);
        // Creator and modifier take the same user and the same instant, read once.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        head.set("creator", userId);
        head.set("createtime", now);
        head.set("modifier", userId);
        head.set("modifytime", now);
        // These defaults stay unless callers overwrite them through the setters or set() before
        // genDynamic.
        head.set("status", RptAdjustStatusEnum.SAVE.status());
        head.set("balancetype", BalanceTypeEnum.BALANCE.getIndex());
        head.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        // entrysource and multiplecurrency are stored as the strings "0" and "1", not as numbers;
        // isMultipleCurrency compares against "1".
        head.set("entrysource", "0");
        head.set("linkagelinksource", 0L);
        head.set("multiplecurrency", "0");
        head.set("cvtbeforecurrency", 0L);
        head.set("spreadjson", null);
        head.set("data", null);
        head.set("iscontinuous", null);
    }

    @Override
    public Long getId() {
        // Read back from the head object, so a set("id", ...) call changes what this returns and
        // what lines later point to.
        return head.getLong("id");
    }

    @Override
    public Object getData() {
        // The head object itself, not a copy; changes to it show in genDynamic's result.
        return head;
    }

    @Override
    public List<IAdjustEntry> getEntrys() {
        return entrys;
    }

    @Override
    public IAdjustEntry addEntry(String groupNum) {
        // The line and its id are made here, and the line is appended before it is returned, so
        // callers see it in getEntrys at once.
        Entry entry = new Entry(groupNum);
        entrys.add(entry);
        return entry;
    }

    @Override
    public void setStatus(RptAdjustStatusEnum status) {
        head.set("status", status.status());
    }

    @Override
    public void setName(String name) {
        head.set("name", name);
    }

    @Override
    public void set(String field, Object value) {
        // Writes any field without checks, so it can overwrite the defaults or fields that the
        // typed setters also write.
        head.set(field, value);
    }

    @Override
    public void setBalancetype(BalanceTypeEnum balanceType) {
        head.set("balancetype", balanceType.getIndex());
    }

    @Override
    public void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType) {
        head.set("linkcreatetype", linkCreateType.getStatus());
    }

    @Override
    public void setDescription(String description) {
        head.set("description", description);
    }

    @Override
    public void setEntity(Long entityId) {
        head.set("entity", entityId);
        // The entity goes to both entity and belongorg, so the two stay equal when set this way.
        head.set("belongorg", entityId);
    }

    @Override
    public void setBussnesstype(BusinessTypeEnum businessType) {
        head.set("bussnesstype", businessType.getName());
        // The business type also sets the process number, which later decides each line's process
        // member in genDynamic.
        head.set("process", businessType.getProcessNumber());
    }

    @Override
    public void isMultiplecurrency(boolean multipleCurrency) {
        // Set this before lines get amounts: setDebit and setCredit choose their field by this
        // flag at that moment, so an amount set earlier stays in the field chosen then.
        head.set("multiplecurrency", multipleCurrency ? "1" : "0");
    }

    @Override
    public void setSourceType(ElimRptAdjSourceTypeEnum sourceType) {
        head.set("sourcetype", sourceType.getValue());
    }

    @Override
    public void addCommonPageMemberDim(Long dimensionId, Long memberId, int seq) {
        // Each call adds a new row, so the same dimension added twice gives two rows; seq is
        // stored as given.
        DynamicObjectCollection rows = head.getDynamicObjectCollection("commembentry");
        DynamicObject row = rows.addNew();
        row.set("comdimension", dimensionId);
        row.set("commembid", memberId);
        row.set("seq", seq);
    }

    @Override
    public void addSpreadMemberDim(Long dimensionId, int seq) {
        DynamicObjectCollection rows = head.getDynamicObjectCollection("spreadmembentry");
        DynamicObject row = rows.addNew();
        row.set("spreaddimension", dimensionId);
        // Spread rows name only the dimension; the member is left null.
        row.set("spreadmembid", null);
        row.set("seq", seq);
    }

    @Override
    public Pair<DynamicObject, Collection<DynamicObject>> genDynamic() {
        // Each line completes itself in order; the line list is new on each call, but the head is
        // the same object.
        List<DynamicObject> rows = new ArrayList<>(entrys.size());
        for (IAdjustEntry entry : entrys) {
            rows.add(entry.genDynamic());
        }
        return Pair.onePair(head, rows);
    }

    private boolean isMultipleCurrency() {
        // Any value other than "1", null included, counts as single currency.
        return "1".equals(head.getString("multiplecurrency"));
    }

    /** The process member of the head (by the process number), or 0 while none is set. */
    private Long processMemberId() {
        String process = head.getString("process");
        if (process == null || process.isEmpty()) {
            return 0L;
        }
        // Finds the model number from the model id, then the process member by number; a process
        // not found gives 0 instead of failing.
        IDNumberTreeNode node = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), process);
        return node == null ? 0L : node.getId();
    }

    /** A line of this head. */
    private final class Entry implements IAdjustEntry {

        /**
         * Kept apart from the object, so getGroupNum keeps the number given even if
         * set("groupnum", ...) changes the field later.
         */
        private final String groupNum;
        private final DynamicObject data;

        private Entry(String groupNum) {
            this.groupNum = groupNum;
            data = BusinessDataServiceHelper.newDynamicObject(ENTRY_ENTITY);
            data.set("id", GlobalIdUtil.genGlobalLongId());
            data.set("groupnum", groupNum);
            // New lines default to the default currency and a zero difference.
            data.set("isdefaultcurrency", "1");
            data.set("differ", BigDecimal.ZERO);
        }

        @Override
        public String getGroupNum() {
            return groupNum;
        }

        @Override
        public void setAudittrailId(Long audittrailId) {
            data.set("audittrail", audittrailId);
        }

        @Override
        public void setEntity(Long entityId) {
            data.set("entity", entityId);
        }

        @Override
        public void setMerge(Long mergeId) {
            data.set("merge", mergeId);
        }

        @Override
        public void setMyCompanyId(Long myCompanyId) {
            data.set("mycompany", myCompanyId);
        }

        @Override
        public void setInternalCompanyId(Long internalCompanyId) {
            data.set("internalcompany", internalCompanyId);
        }

        @Override
        public void setAccountId(Long accountId) {
            data.set("account", accountId);
        }

        @Override
        public void setChangeTypeId(Long changeTypeId) {
            data.set("changetype", changeTypeId);
        }

        @Override
        public void setCurrencyId(Long currencyId) {
            data.set("currency", currencyId);
        }

        @Override
        public void setMultigaapId(Long multigaapId) {
            data.set("multigaap", multigaapId);
        }

        @Override
        public void setDataSort(Long dataSortId) {
            data.set("datasort", dataSortId);
        }

        /**
         * dim1 to dim6 are the same field names as the user-defined dimension fields of the check
         * constants.
         */
        @Override
        public void setDim1(Long memberId) {
            data.set("dim1", memberId);
        }

        @Override
        public void setDim2(Long memberId) {
            data.set("dim2", memberId);
        }

        @Override
        public void setDim3(Long memberId) {
            data.set("dim3", memberId);
        }

        @Override
        public void setDim4(Long memberId) {
            data.set("dim4", memberId);
        }

        @Override
        public void setDim5(Long memberId) {
            data.set("dim5", memberId);
        }

        @Override
        public void setDim6(Long memberId) {
            data.set("dim6", memberId);
        }

        @Override
        public void setDescription(String description) {
            data.set("description", description);
        }

        @Override
        public void setEntrySource(EntrySourceEnum entrySource) {
            data.set("entrysource", entrySource.getValue());
        }

        @Override
        public void set(String field, Object value) {
            data.set(field, value);
        }

        @Override
        public void setDebit(BigDecimal debit) {
            // The target field follows the head's flag at call time, e.g. with the flag "1" a
            // debit goes to cvtbeforedebit and debit stays unset.
            data.set(isMultipleCurrency() ? "cvtbeforedebit" : "debit", debit);
        }

        @Override
        public void setCredit(BigDecimal credit) {
            data.set(isMultipleCurrency() ? "cvtbeforecredit" : "credit", credit);
        }

        @Override
        public DynamicObject genDynamic() {
            // Links the line to the head's current id; the head's coordinates overwrite any model,
            // scenario, year or period set on the line.
            data.set("adjust", getId());
            data.set("model", modelId);
            data.set("scenario", scenarioId);
            data.set("year", yearId);
            data.set("period", periodId);
            // A process already set on the line through set() is kept when LongUtil counts it
            // valid; otherwise the head's process member, or 0, is looked up anew for this line.
            if (!LongUtil.isvalidLong(data.getLong("process"))) {
                data.set("process", processMemberId());
            }
            // Only the pair of amounts that matches the head's current flag is summed, into
            // summoney or cvtbeforesummoney; the other sum field is not written.
            if (isMultipleCurrency()) {
                data.set("cvtbeforesummoney", AdjustOperationUtils.handleSummoney(
                        data.getBigDecimal("cvtbeforedebit"), data.getBigDecimal("cvtbeforecredit")));
            } else {
                data.set("summoney", AdjustOperationUtils.handleSummoney(data.getBigDecimal("debit"), data.getBigDecimal("credit")));
            }
            // The same object on every call, so calling genDynamic twice fills it again in place.
            return data;
        }
    }
}
