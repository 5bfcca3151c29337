/*
 * Decides whether an adjustment's entries balance, and normalises the signs of entry amounts.
 * groupBalance sums each counted entry into an AdjustBalanceCheckModel per key. It skips entries
 * of other currencies, difference rows and linked rows. The key is the group number or the org.
 * The amounts are before or after conversion, as the head decides. isBalance and
 * computeIfNoBalance compare each group against the model's tolerance, which is read once per
 * service and then cached. checkAdjustBalance only returns the groups and leaves the decision to
 * the caller.
 */
package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * Checks that the debit and credit of an adjustment's entries balance, within the model's
 * tolerance. An adjustment that must balance (balance type 1) balances per group number; rows of
 * other currencies, difference rows and linked rows do not count. Multi-currency adjustments and
 * those converted from another currency balance on the amounts before conversion.
 */
public class AdjustBalanceCheckService {

    private final long modelId;
    /**
     * Null until getConfigBalance first reads it. One instance then keeps the value for its
     * lifetime.
     */
    private BigDecimal configBalance;

    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
    }

    /** The allowed difference between debit and credit. */
    public BigDecimal getConfigBalance() {
        if (configBalance == null) {
            configBalance = ConfigServiceHelper.getAdjustBalance(modelId);
        }
        return configBalance;
    }

    /** The balance groups of an adjustment's entries, by group number (or org when not by group). */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(DynamicObject head, Collection<DynamicObject> entries) {
        // Both balance type BALANCE and an empty balance type group by group number. Any other
        // type groups by org.
        return groupBalance(head, entries, String.valueOf(BalanceTypeEnum.BALANCE.getIndex()).equals(balanceType(head))
                || StringUtils.isEmpty(balanceType(head)));
    }

    /** Whether every group balances; an adjustment that need not balance always does. */
    public boolean isBalance(DynamicObject head, List<DynamicObject> entries) {
        // An adjustment that need not balance returns true without reading any entry.
        if (String.valueOf(BalanceTypeEnum.UNBALANCE.getIndex()).equals(balanceType(head))) {
            return true;
        }
        for (AdjustBalanceCheckModel model : checkAdjustBalance(head, entries).values()) {
            if (!model.isDataBalance(getConfigBalance())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands each unbalanced group to the consumer (which may add a balancing line) and tells
     * whether any group was unbalanced. With UNBALANCE nothing needs to balance.
     */
    public boolean computeIfNoBalance(BalanceTypeEnum balanceType, DynamicObject head, Collection<DynamicObject> entries,
                                      Consumer<AdjustBalanceCheckModel> consumer) {
        if (balanceType == BalanceTypeEnum.UNBALANCE) {
            return false;
        }
        boolean noBalance = false;
        // Here the grouping is always by group number, whatever the head's balance type, and every
        // unbalanced group reaches the consumer, not just the first one.
        for (AdjustBalanceCheckModel model : groupBalance(head, entries, true).values()) {
            if (!model.isDataBalance(getConfigBalance())) {
                noBalance = true;
                consumer.accept(model);
            }
        }
        return noBalance;
    }

    /**
     * Puts the amounts of a line on the side their sign belongs to: a negative debit becomes a
     * positive credit and the other way round; the total (summoney) is debit less credit. The
     * amounts before conversion are treated the same way.
     */
    public void resetAdjustDataMoneyRedirect(DynamicObject entry) {
        redirect(entry, "debit", "credit", "summoney");
        redirect(entry, "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney");
    }

    /**
     * A side is moved only when an amount is negative, and the net amount stays the same. Debit
     * -50 with credit 20 gives net -70, so debit becomes 0 and credit 70. Debit 100 with credit
     * -30 gives net 130, so debit becomes 130 and credit 0. The sum field is set to the net even
     * when nothing moves. Entries without both amount fields are left unchanged.
     */
    private static void redirect(DynamicObject entry, String debitField, String creditField, String sumField) {
        if (!entry.containsProperty(debitField) || !entry.containsProperty(creditField)) {
            return;
        }
        BigDecimal debit = nvl(entry.getBigDecimal(debitField));
        BigDecimal credit = nvl(entry.getBigDecimal(creditField));
        BigDecimal net = debit.subtract(credit);
        if (debit.signum() < 0 || credit.signum() < 0) {
            if (net.signum() >= 0) {
                debit = net;
                credit = BigDecimal.ZERO;
            } else {
                debit = BigDecimal.ZERO;
                credit = net.negate();
            }
            entry.set(debitField, debit);
            entry.set(creditField, credit);
        }
        if (entry.containsProperty(sumField)) {
            entry.set(sumField, net);
        }
    }

    private Map<String, AdjustBalanceCheckModel> groupBalance(DynamicObject head, Collection<DynamicObject> entries,
                                                              boolean byGroup) {
        boolean beforeConvert = isBeforeConvertAmount(head);
        List<String> linkSources = EntrySourceEnum.getLinkListToStringNotRule();
        Map<String, AdjustBalanceCheckModel> groups = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            // Only an explicit false skips the row. A missing or null isdefaultcurrency still
            // counts.
            if (entry.containsProperty("isdefaultcurrency") && entry.get("isdefaultcurrency") != null
                    && !entry.getBoolean("isdefaultcurrency")) {
                continue;
            }
            if (entry.containsProperty("entryrowtype") && AdjustConvertUtil.getDiffTest().test(entry.getInt("entryrowtype"))) {
                continue;
            }
            if (entry.containsProperty("entrysource") && linkSources.contains(entry.getString("entrysource"))) {
                continue;
            }
            // Entries with no key share one fallback group, so they are checked against each other
            // and not dropped.
            String key = byGroup ? entry.getString("groupnum") : orgKey(entry);
            if (StringUtils.isEmpty(key)) {
                key = byGroup ? "noGroupNum" : "noOrgNum";
            }
            // LinkedHashMap keeps the groups in the order their first entry appears.
            groups.computeIfAbsent(key, AdjustBalanceCheckModel::new).addRow(entry,
                    entry.getBigDecimal(beforeConvert ? "cvtbeforedebit" : "debit"),
                    entry.getBigDecimal(beforeConvert ? "cvtbeforecredit" : "credit"));
        }
        return groups;
    }

    /**
     * Uses the org's number when the field holds a referenced object, and the value's text
     * otherwise.
     */
    private static String orgKey(DynamicObject entry) {
        Object org = entry.get("entity");
        if (org instanceof DynamicObject) {
            return ((DynamicObject) org).getString("number");
        }
        return org == null ? null : org.toString();
    }

    /** Multi-currency adjustments and converted ones balance on the amounts before conversion. */
    private static boolean isBeforeConvertAmount(DynamicObject head) {
        if (head == null) {
            return false;
        }
        // Either flag is enough. A single-currency head that has any non-zero pre-conversion
        // currency, given as a referenced object or as a plain id, also balances on the amounts
        // before conversion.
        boolean multiple = head.containsProperty("multiplecurrency") && "1".equals(head.getString("multiplecurrency"));
        long cvtBefore = 0L;
        if (head.containsProperty("cvtbeforecurrency")) {
            Object cur = head.get("cvtbeforecurrency");
            if (cur instanceof DynamicObject) {
                cvtBefore = ((DynamicObject) cur).getLong("id");
            } else if (cur instanceof Number) {
                cvtBefore = ((Number) cur).longValue();
            }
        }
        return multiple || cvtBefore != 0L;
    }

    /**
     * Returns null both for a null head and for a head without the field. Callers treat that like
     * an empty type.
     */
    private static String balanceType(DynamicObject head) {
        return head == null || !head.containsProperty("balancetype") ? null : head.getString("balancetype");
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
