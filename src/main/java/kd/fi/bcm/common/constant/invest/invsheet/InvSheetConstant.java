/*
 * Builds the slash-separated lock key for sheet generation.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Keys of investment elimination sheets.
 */
public class InvSheetConstant {

    private InvSheetConstant() {
    }

    /** The lock key of the sheet generation of an org in a model, scenario, year and period. */
    public static String lockKey(String modelShowNumber, Object scenario, Object year, Object period, Object orgUnit) {
        // Each part goes through String.valueOf, so a null part becomes "null". For example,
        // ("M1", 1, 2, 3, 4) gives "bcm/invsheet/generate/M1/1/2/3/4".
        return String.join("/", "bcm", "invsheet", "generate", String.valueOf(modelShowNumber), String.valueOf(scenario),
                String.valueOf(year), String.valueOf(period), String.valueOf(orgUnit));
    }
}
