// Stand-in for the platform's data set row layout: the columns and their positions. Names are
// looked up without regard to case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            indexes.put(fields[i].getName().toLowerCase(Locale.ENGLISH), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The position of the column; an unknown name throws. */
    public int getFieldIndex(String name) {
        int index = findFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Field " + name + " not found in " + String.join(",", getFieldNames()));
        }
        return index;
    }

    /** The position of the column, or -1. */
    public int findFieldIndex(String name) {
        Integer index = name == null ? null : indexes.get(name.trim().toLowerCase(Locale.ENGLISH));
        return index == null ? -1 : index;
    }

    public Field getField(int index) {
        return fields[index];
    }
}
