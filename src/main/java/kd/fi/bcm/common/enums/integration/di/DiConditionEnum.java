/*
 * Maps each derive-rule condition to the SQL fragment placed after the field name, read through
 * getSign.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * The conditions of a derive rule, with the SQL written after the field. The list conditions
 * take the placeholders in place of %s; the like conditions take one parameter, wrapped in % as
 * the condition asks.
 */
public enum DiConditionEnum {

    NULL("is null"),
    NOT_NULL("is not null"),
    /**
     * For three values the placeholders ?,?,? fill the %s, giving "in (?,?,?)".
     */
    IN("in (%s)"),
    NOT_IN("not in (%s)"),
    /**
     * Binds two parameters, the lower bound first and then the upper.
     */
    BETWEEN("between ? and ?"),
    LIKE("like ?"),
    NOT_LIKE("not like ?"),
    /**
     * LLIKE and RLIKE share LIKE's fragment, so only the % wrapping of the parameter tells the
     * three apart.
     */
    LLIKE("like ?"),
    RLIKE("like ?");

    private final String sign;

    DiConditionEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
