/*
 * Collects the fields of one analysis report cell in insertion order, plus the numbers of those
 * shown; callers fill both through the live lists the getters return.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one cell of an analysis report, and the numbers of the fields it shows.
 */
public class CellField {

    private final List<AbstractField> allFields = new ArrayList<>(8);
    private final List<String> showFields = new ArrayList<>(4);

    public List<AbstractField> getAllFields() {
        return allFields;
    }

    public List<String> getShowFields() {
        return showFields;
    }

    public int getFieldSum() {
        return allFields.size();
    }
}
