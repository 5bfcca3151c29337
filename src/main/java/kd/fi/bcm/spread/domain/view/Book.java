/*
 * Holds a report's sheets in order. A sheet added through addSheet is linked back to this book,
 * unlike one added straight to getSheets().
 */
package kd.fi.bcm.spread.domain.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a report.
 */
public class Book {

    private final List<Sheet> sheets = new ArrayList<>(1);

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public void addSheet(Sheet sheet) {
        sheet.setBook(this);
        sheets.add(sheet);
    }
}
