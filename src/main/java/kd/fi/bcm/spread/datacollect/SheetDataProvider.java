/*
 * Lets a calculation read a sheet by key. Each key is parsed as an A1-style reference into a
 * zero-based row and column, and both get and containsKey resolve through the same parse.
 */
package kd.fi.bcm.spread.datacollect;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Hands the cell values of a sheet to a calculation, by cell position such as "B3" (absolute
 * references such as "$B$3" read the same cell).
 */
public class SheetDataProvider implements IExternalDataProvider {

    private final Sheet sheet;

    public SheetDataProvider(Sheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Object get(String key) {
        Cell cell = find(key);
        return cell == null ? null : cell.getValue();
    }

    @Override
    public boolean containsKey(String key) {
        return find(key) != null;
    }

    private Cell find(String key) {
        if (key == null) {
            return null;
        }
        // Dollar signs are removed and letters are upper-cased, so "$b$3" finds the same cell as
        // "B3".
        String p = key.replace("$", "").trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < p.length() && p.charAt(i) >= 'A' && p.charAt(i) <= 'Z') {
            // Column letters count in base 26 from 1: "B" gives 2, and "AA" gives 1*26+1 = 27.
            col = col * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        // Keys with no letters, no digits after them, or more than three letters are not treated
        // as cell positions.
        if (i == 0 || i == p.length() || i > 3) {
            return null;
        }
        for (int k = i; k < p.length(); k++) {
            if (!Character.isDigit(p.charAt(k))) {
                return null;
            }
        }
        int row = Integer.parseInt(p.substring(i));
        // Row 0 is rejected; "B3" becomes zero-based row 2, column 1.
        return row < 1 ? null : sheet.getCell(row - 1, col - 1, false);
    }
}
