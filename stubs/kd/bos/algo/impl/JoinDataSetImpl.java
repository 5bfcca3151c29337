// Stand-in for the platform's join step: rows meet where every key pair holds equal values. A left
// join keeps a left row with no match, its right columns empty.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;

class JoinDataSetImpl implements JoinDataSet {

    private final ListDataSet left;
    private final ListDataSet right;
    private final boolean leftOuter;
    private final List<int[]> keys = new ArrayList<>();
    /** Output columns: side (0 left, 1 right), index, name. */
    private final List<Object[]> outputs = new ArrayList<>();

    JoinDataSetImpl(ListDataSet left, ListDataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[]{left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField)});
        return this;
    }

    @Override
    public JoinDataSet select(String[] fields) {
        for (String field : fields) {
            String[] nameAlias = nameAndAlias(field);
            int index = left.getRowMeta().findFieldIndex(nameAlias[0]);
            if (index >= 0) {
                outputs.add(new Object[]{0, index, nameAlias[1]});
            } else {
                outputs.add(new Object[]{1, right.getRowMeta().getFieldIndex(nameAlias[0]), nameAlias[1]});
            }
        }
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        add(0, left.getRowMeta(), leftFields);
        add(1, right.getRowMeta(), rightFields);
        return this;
    }

    private void add(int side, RowMeta meta, String[] fields) {
        for (String field : fields) {
            String[] nameAlias = nameAndAlias(field);
            outputs.add(new Object[]{side, meta.getFieldIndex(nameAlias[0]), nameAlias[1]});
        }
    }

    /** "a", "a as b" or "a b". */
    private static String[] nameAndAlias(String field) {
        String[] words = field.trim().split("\\s+");
        if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
            return new String[]{words[0], words[2]};
        }
        if (words.length == 2) {
            return new String[]{words[0], words[1]};
        }
        return new String[]{words[0], words[0]};
    }

    @Override
    public DataSet finish() {
        if (outputs.isEmpty()) {
            select(left.getRowMeta().getFieldNames(), new String[0]);
        }
        List<Object[]> leftRows = left.takeRows();
        List<Object[]> rightRows = right.takeRows();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : rightRows) {
            index.computeIfAbsent(key(row, 1), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : leftRows) {
            List<Object> key = key(l, 0);
            List<Object[]> matches = key.contains(null) ? Collections.emptyList() : index.getOrDefault(key, Collections.emptyList());
            if (matches.isEmpty() && leftOuter) {
                result.add(output(l, null));
            }
            for (Object[] r : matches) {
                result.add(output(l, r));
            }
        }
        Field[] fields = new Field[outputs.size()];
        for (int i = 0; i < fields.length; i++) {
            Object[] out = outputs.get(i);
            RowMeta meta = (Integer) out[0] == 0 ? left.getRowMeta() : right.getRowMeta();
            fields[i] = new Field((String) out[2], meta.getField((Integer) out[1]).getDataType());
        }
        return new ListDataSet(new RowMeta(fields), result);
    }

    private List<Object> key(Object[] row, int side) {
        List<Object> key = new ArrayList<>(keys.size());
        for (int[] pair : keys) {
            key.add(Values.key(row[pair[side]]));
        }
        return key;
    }

    private Object[] output(Object[] l, Object[] r) {
        Object[] out = new Object[outputs.size()];
        for (int i = 0; i < out.length; i++) {
            Object[] o = outputs.get(i);
            Object[] source = (Integer) o[0] == 0 ? l : r;
            out[i] = source == null ? null : source[(Integer) o[1]];
        }
        return out;
    }
}
