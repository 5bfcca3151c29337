/*
 * Looks a cell key up in the context's nest provider first, so a calculated formula value wins
 * over the sheet's stored one, and then in the external provider. containsKey guards each get, so
 * a stored null is returned rather than passed over.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * Reads a cell value by its key, e.g. "B3".
 */
final class CellValues {

    private CellValues() {
    }

    /**
     * The calculated value of the cell's expression when it has one, else the sheet's value, else
     * null.
     */
    static Object read(ICalContext ctx, String key) {
        if (ctx.getNestDataProvider() != null && ctx.getNestDataProvider().containsKey(key)) {
            return ctx.getNestDataProvider().get(key);
        }
        if (ctx.getExternalDataProvider() != null && ctx.getExternalDataProvider().containsKey(key)) {
            return ctx.getExternalDataProvider().get(key);
        }
        return null;
    }
}
