/*
 * Lists the processes that investment eliminations use, by number, and marks three of them as
 * adjustments. The two static methods copy either all numbers or only the adjustment ones into
 * fresh lists, in declaration order.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes investment eliminations are made in, by number; the adjustment processes among
 * them are marked.
 */
public enum InvProcessEnum {

    IRpt("IRpt", false),
    ADJ("ADJ", true),
    EJE("EJE", false),
    EOE("EOE", false),
    EOther("EOther", false),
    RAdj("RAdj", true),
    ERAdj("ERAdj", true);

    private final String number;

    private final boolean adjust;

    InvProcessEnum(String number, boolean adjust) {
        this.number = number;
        this.adjust = adjust;
    }

    /** The numbers of all the processes, in a new list. */
    public static List<String> getAllNumber() {
        // Callers may change the returned list without touching the enum.
        List<String> numbers = new ArrayList<>(values().length);
        for (InvProcessEnum e : values()) {
            numbers.add(e.number);
        }
        return numbers;
    }

    /** The numbers of the adjustment processes, in a new list. */
    public static List<String> getAllADJNumber() {
        // Sized for the three adjust entries, ADJ, RAdj and ERAdj. The list still grows if more
        // entries are marked.
        List<String> numbers = new ArrayList<>(3);
        for (InvProcessEnum e : values()) {
            if (e.adjust) {
                numbers.add(e.number);
            }
        }
        return numbers;
    }
}
