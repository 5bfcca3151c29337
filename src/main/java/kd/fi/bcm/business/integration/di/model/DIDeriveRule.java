/*
 * Turns the entry rows of a derive-rule set into immutable rules. transform skips rows without a
 * field. It resolves condition, field type and code rule by enum name, ignoring case, to null when
 * blank or unknown. It splits the condition value into a trimmed list for in, not in and between.
 * It builds the table field name from the prefix and the lower-cased field. The getters expose
 * these parts to the code that applies the rules.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.integration.di.DIRuleEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;

/**
 * One rule of a derive-rule set: the table field it tests and rewrites, the condition rows must
 * meet (with its value; a list for in, not in and between, written comma-separated), and the code
 * rule (prefix or suffix) with its text.
 */
public class DIDeriveRule {

    private final String fieldName;
    private final DiDeriveRuleFieldTypeEnum fieldTypeEnum;
    private final DiConditionEnum conditionEnum;
    private final Object conditionValue;
    private final DIRuleEnum codeRuleEnum;
    private final String codeRuleValue;

    private DIDeriveRule(String fieldName, DiDeriveRuleFieldTypeEnum fieldTypeEnum, DiConditionEnum conditionEnum,
            Object conditionValue, DIRuleEnum codeRuleEnum, String codeRuleValue) {
        this.fieldName = fieldName;
        this.fieldTypeEnum = fieldTypeEnum;
        this.conditionEnum = conditionEnum;
        this.conditionValue = conditionValue;
        this.codeRuleEnum = codeRuleEnum;
        this.codeRuleValue = codeRuleValue;
    }

    /**
     * The rules of the entry rows (field, fieldtype, condition, conditionvalue, coderule,
     * coderulevalue); the field names get the table-field prefix and are lower-cased.
     */
    public static List<DIDeriveRule> transform(DynamicObjectCollection entries, String fieldPrefix) {
        // A null entry collection gives an empty list, never null.
        List<DIDeriveRule> rules = new ArrayList<>(entries == null ? 0 : entries.size());
        if (entries == null) {
            return rules;
        }
        for (DynamicObject entry : entries) {
            String field = entry.getString("field");
            // Rows with a blank field produce no rule.
            if (field == null || field.trim().isEmpty()) {
                continue;
            }
            DiConditionEnum condition = valueOf(DiConditionEnum.class, entry.getString("condition"));
            String rawValue = entry.getString("conditionvalue");
            Object value = rawValue;
            // For list conditions " 1001, 1002 ,1003" becomes ["1001", "1002", "1003"] and a null
            // value an empty list; other conditions keep the raw string, which may be null.
            if (condition == DiConditionEnum.IN || condition == DiConditionEnum.NOT_IN || condition == DiConditionEnum.BETWEEN) {
                // split drops trailing empty parts ("a,b," gives two items) but keeps inner ones
                // ("a,,b" gives an empty middle item).
                value = rawValue == null ? new ArrayList<>() : Arrays.stream(rawValue.split(",")).map(String::trim).collect(Collectors.toList());
            }
            // A null prefix counts as empty; prefix "src_" with field " Entity " gives
            // "src_entity".
            rules.add(new DIDeriveRule((fieldPrefix == null ? "" : fieldPrefix) + field.trim().toLowerCase(Locale.ENGLISH),
                    valueOf(DiDeriveRuleFieldTypeEnum.class, entry.getString("fieldtype")), condition, value,
                    valueOf(DIRuleEnum.class, entry.getString("coderule")), entry.getString("coderulevalue")));
        }
        return rules;
    }

    /**
     * Matches a constant name ignoring case and surrounding spaces, so "in" and " IN " both give
     * IN; blank or unmatched names give null, leaving that part of the rule null.
     */
    private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name.trim())) {
                return e;
            }
        }
        return null;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DiDeriveRuleFieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public DiConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    /**
     * A String, possibly null, or for in, not in and between a List of strings.
     */
    public Object getConditionValue() {
        return conditionValue;
    }

    public DIRuleEnum getCodeRuleEnum() {
        return codeRuleEnum;
    }

    public String getCodeRuleValue() {
        return codeRuleValue;
    }
}
