/*
 * An immutable name and number pair, made only through of(). toString puts the number first, so
 * of("Tax", "T01") prints T01:Tax. Neither value is checked, and a null prints as null.
 */
package kd.fi.bcm.business.formula.register;

/**
 * A catalog of external formulas, as declared by an external formula config.
 */
public class ExternalFormulaCatlog {

    private final String name;

    private final String number;

    private ExternalFormulaCatlog(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public static ExternalFormulaCatlog of(String name, String number) {
        return new ExternalFormulaCatlog(name, number);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number + ":" + name;
    }
}
