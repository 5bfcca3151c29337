package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Cartesian products of lists of members: every combination taking one from each list.
 */
public class CartesianUtil {

    private CartesianUtil() {
    }

    /** Every combination of one value of each array, the first array varying slowest. */
    public static List<List<String>> cartesianProduct(String[][] values) {
        List<List<String>> result = new ArrayList<>();
        List<List<String>> lists = new ArrayList<>(values.length);
        for (String[] value : values) {
            List<String> list = new ArrayList<>(value.length);
            for (String v : value) {
                list.add(v);
            }
            lists.add(list);
        }
        descartes(lists, result, 0, new ArrayList<>(values.length));
        return result;
    }

    /**
     * Adds to result every combination of one value of each list from the layer on, each after
     * the values of current.
     */
    public static <T> void descartes(List<List<T>> lists, List<List<T>> result, int layer, List<T> current) {
        if (lists.isEmpty()) {
            return;
        }
        if (layer == lists.size()) {
            result.add(new ArrayList<>(current));
            return;
        }
        for (T value : lists.get(layer)) {
            current.add(value);
            descartes(lists, result, layer + 1, current);
            current.remove(current.size() - 1);
        }
    }
}
