package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Values and states of investments (share relations).
 */
public class InvestUtils {

    /** An amount has at most 17 digits, 4 of them decimals. */
    private static final int AMOUNT_PRECISION = 17;
    private static final int AMOUNT_SCALE = 4;

    private InvestUtils() {
    }

    /** Whether the amount fits the amount fields: at most 13 integer digits and 4 decimals. */
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        BigDecimal value = amount.stripTrailingZeros();
        int scale = Math.max(value.scale(), 0);
        int integerDigits = value.precision() - value.scale();
        return scale <= AMOUNT_SCALE && integerDigits <= AMOUNT_PRECISION - AMOUNT_SCALE;
    }

    /** The value as a number; null when it is none or no number. */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The number without trailing zeros and without exponent (1.500 gives 1.5); empty for none. */
    public static String stripTrailingZerosPlantString(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * After share relations of the model changed: the share holdings calculated for the periods
     * that end on or after the earliest investment date changed are marked as to be calculated
     * again (status 0).
     */
    public static void updateInvChangeStatus(long modelId, DynamicObject[] relations) {
        Date earliest = null;
        for (DynamicObject relation : relations) {
            Date date = relation.getDate("investdate");
            if (date != null && (earliest == null || date.before(earliest))) {
                earliest = date;
            }
        }
        if (earliest == null) {
            return;
        }
        QFilter filter = new QFilter("modelid", "=", modelId);
        filter.and(new QFilter("endtime", ">=", earliest));
        filter.and(new QFilter("status", "=", "1"));
        DynamicObject[] states = BusinessDataServiceHelper.load("bcm_invchangestatus", "id,status", filter.toArray());
        if (states.length == 0) {
            return;
        }
        for (DynamicObject state : states) {
            state.set("status", "0");
        }
        SaveServiceHelper.save(states);
    }
}
