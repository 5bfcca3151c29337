/*
 * Each call takes the next counter value under a lock shared with reset, which starts over at A.
 */
package kd.fi.bcm.spread.formula;

/**
 * Hands out the placeholders that stand for formulas in a parsed expression: A, B, ..., Z, then
 * AA, AB, ... The placeholders hold no digit, so they never read as cell references.
 */
public class EncoderService {

    private int next;

    public synchronized String getCode() {
        StringBuilder sb = new StringBuilder();
        int n = next++;
        do {
            sb.insert(0, (char) ('A' + n % 26));
            // Bijective base 26: 26 gives AA, 701 gives ZZ, 702 gives AAA.
            n = n / 26 - 1;
        } while (n >= 0);
        return sb.toString();
    }

    public synchronized void reset() {
        next = 0;
    }
}
