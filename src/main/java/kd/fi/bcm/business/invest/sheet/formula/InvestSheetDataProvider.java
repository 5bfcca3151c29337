/*
 * Serves investment paper cell values to formulas through SheetDataProvider, and still works when
 * no sheet is given by reporting no keys and null values.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.datacollect.SheetDataProvider;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The cell values of an investment paper for its formulas, by cell position; without a sheet no
 * value is known.
 */
public class InvestSheetDataProvider extends SheetDataProvider {

    private final boolean hasSheet;

    public InvestSheetDataProvider(Sheet sheet) {
        super(sheet);
        // A null sheet is accepted; the flag is computed once so that get and containsKey can skip
        // the parent lookups entirely.
        this.hasSheet = sheet != null;
    }

    @Override
    public Object get(String key) {
        return hasSheet ? super.get(key) : null;
    }

    @Override
    public boolean containsKey(String key) {
        return hasSheet && super.containsKey(key);
    }
}
