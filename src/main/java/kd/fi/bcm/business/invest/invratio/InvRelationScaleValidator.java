/*
 * Each public check builds a new error list. A new record first gets the pair check and then
 * reuses the check for stored records, so the pair message comes before any range messages.
 * checkRange adds one message for each field out of range. Null ratio fields are skipped, so an
 * unset ratio never fails. checkPair counts a reference as empty when it is missing, zero or
 * blank.
 */
package kd.fi.bcm.business.invest.invratio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks a share ratio record before it is saved: a static ratio (bcm_invrelation) or a dynamic
 * ratio (bcm_dynamicstockratio). Each check returns the messages of the faults found, empty when
 * the record is right. Ratios are percentages.
 */
public class InvRelationScaleValidator {

    /**
     * Upper bound of every range; its negation is the lower bound of change ratios.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private InvRelationScaleValidator() {
    }

    /** A new static ratio: the investment pair must be set and the ratios lie within 0 to 100. */
    public static List<String> validateStaticStockRadio(DynamicObject staticSale) {
        List<String> errors = new ArrayList<>(2);
        checkPair(staticSale, errors);
        errors.addAll(validateStaticStockRadioFromLoad(staticSale));
        return errors;
    }

    /** A stored static ratio that is updated: its ratios must lie within 0 to 100. */
    public static List<String> validateStaticStockRadioFromLoad(DynamicObject staticSale) {
        List<String> errors = new ArrayList<>(2);
        checkRange(staticSale, "equvscale", BigDecimal.ZERO, errors);
        checkRange(staticSale, "confirmscale", BigDecimal.ZERO, errors);
        checkRange(staticSale, "minconfirmscale", BigDecimal.ZERO, errors);
        return errors;
    }

    /**
     * A new dynamic ratio: the investment pair must be set, the opening and closing ratios lie
     * within 0 to 100 and the change within -100 to 100.
     */
    public static List<String> validateDynamicStockRadio(DynamicObject dynamicScale) {
        List<String> errors = new ArrayList<>(2);
        checkPair(dynamicScale, errors);
        errors.addAll(validateDynamicStockRadioFromLoad(dynamicScale));
        return errors;
    }

    /** A stored dynamic ratio that is updated: the same ratio ranges as a new one. */
    public static List<String> validateDynamicStockRadioFromLoad(DynamicObject dynamicScale) {
        List<String> errors = new ArrayList<>(2);
        checkRange(dynamicScale, "openscale", BigDecimal.ZERO, errors);
        checkRange(dynamicScale, "confirmopenscale", BigDecimal.ZERO, errors);
        checkRange(dynamicScale, "sharescale", BigDecimal.ZERO, errors);
        checkRange(dynamicScale, "confirmsharescale", BigDecimal.ZERO, errors);
        // Change ratios may go down to -100, so a decrease passes where an opening or closing
        // ratio below 0 would fail.
        checkRange(dynamicScale, "changescale", HUNDRED.negate(), errors);
        checkRange(dynamicScale, "confirmchangescale", HUNDRED.negate(), errors);
        return errors;
    }

    private static void checkPair(DynamicObject dy, List<String> errors) {
        if (isEmptyRef(dy.get("shareholder")) || isEmptyRef(dy.get("investeecompany"))) {
            errors.add(ResManager.loadKDString("股东和被投资单位不能为空。", "InvRelationScaleValidator_0", "fi-bcm-business", new Object[0]));
        }
    }

    private static void checkRange(DynamicObject dy, String field, BigDecimal min, List<String> errors) {
        BigDecimal value = dy.getBigDecimal(field);
        // Both bounds are inclusive: 0 and 100 pass, while 100.01, or -0.5 for a static ratio,
        // fail.
        if (value != null && (value.compareTo(min) < 0 || value.compareTo(HUNDRED) > 0)) {
            // The value is shown without trailing zeros in plain notation, so 150.00 prints as
            // 150.
            errors.add(String.format(ResManager.loadKDString("持股比例%1$s的值%2$s超出%3$s至100的范围。", "InvRelationScaleValidator_1", "fi-bcm-business", new Object[0]),
                    field, value.stripTrailingZeros().toPlainString(), min.toPlainString()));
        }
    }

    private static boolean isEmptyRef(Object value) {
        if (value instanceof DynamicObject) {
            // A referenced object is judged by its primary key, not by being present.
            value = ((DynamicObject) value).getPkValue();
        }
        // Empty means null, a number equal to 0, or text that is blank once trimmed; 0L, an empty
        // string and a single space all count.
        return value == null || value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value.toString().trim());
    }
}
