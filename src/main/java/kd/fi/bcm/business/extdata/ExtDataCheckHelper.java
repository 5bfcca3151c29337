/*
 * Rejects or drops rows of an extended-data save whose unique-check fields repeat a stored row or
 * another row of the same save. uniquecheck finds the unique fields, and getKeyFromDB turns each
 * stored row into a key string. checkRepair builds keys the same way for update and insert rows
 * and moves clashing rows from the save into its error values, while packKey fixes the key format
 * both sides share.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public class ExtDataCheckHelper {

    public static void uniquecheck(EDSaveComInfo saveComInfo) {

        if (!saveComInfo.isUniquecheck()) {
            return;
        }

        // The extended model is found by its number within the save's model, and its field entries
        // flagged for unique checking give the key fields in entry order.
        QFilter extModelFileter = new QFilter("number", "=", saveComInfo.getDatamodel());
        extModelFileter.and(new QFilter("model", "=", saveComInfo.getModelId()));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[] {extModelFileter});
        ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
        List<String> uniqueList =
            extModel.getFieldEntry().stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());

        // checkRepair reads each row value at its field's index in this list, so the
        // columns-then-dimensions order must match the order of values in the saved rows.
        List<String> cols = new ArrayList<>();
        cols.addAll(Lists.newArrayList(saveComInfo.getCols()));
        cols.addAll(Lists.newArrayList(saveComInfo.getDims()));
        if (!cols.containsAll(uniqueList)) {
            throw new KDBizException(
                ResManager.loadKDString("录入数据没有包含全部唯一性校验字段。", "ExtDataCheckHelper_1", "fi-bcm-business", new Object[0]));
        }

        Map<Long, String> keys = getKeyFromDB(saveComInfo, uniqueList);

        checkRepair(saveComInfo, uniqueList, cols, keys);

        // Clashing rows are already out of the save, so with ignoreuniquevalue set they are simply
        // dropped; otherwise the exception quotes only the first one.
        if (!saveComInfo.getErrorvalues().isEmpty() && saveComInfo.isUniquecheck() && !saveComInfo.isIgnoreuniquevalue()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s唯一性校验重复。", "ExtDataCheckHelper_2", "fi-bcm-business", new Object[0]),
                Arrays.toString(saveComInfo.getErrorvalues().get(0))));
        }

    }

    private static Map<Long, String> getKeyFromDB(EDSaveComInfo saveComInfo, List<String> notNumUniques) {
        Map<Long, String> keys = new HashMap<>(16);
        EdQueryComInfo queryCommand = buildQuery(saveComInfo);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        // Values are packed in unique-field order so stored keys line up with keys built from
        // incoming rows; with no unique fields no key is recorded.
        edResultSet.iteratorRows(row -> {
            StringBuilder sb = new StringBuilder();
            if (notNumUniques.size() > 0) {
                for (String unique : notNumUniques) {
                    Object value = row.getOriginalValue(unique);
                    packKey(sb, value);
                }
                keys.put(row.getPkId(), sb.toString());
            }
        });
        return keys;
    }

    private static void checkRepair(EDSaveComInfo saveComInfo, List<String> uniqueList, List<String> cols, Map<Long, String> dbkeys) {
        List<String> keys = new ArrayList<>(16);
        Iterator<Object[]> iterator = saveComInfo.getValue().iterator();
        Map<Long, Object[]> updateValues = saveComInfo.getUpdateValues();
        // Updates go first so that each accepted update's new key replaces its stored key in
        // dbkeys before inserts are compared.
        Iterator<Map.Entry<Long, Object[]>> updateIterator = updateValues.entrySet().iterator();
        while (updateIterator.hasNext()) {
            Map.Entry<Long, Object[]> entry = updateIterator.next();
            Object[] row = entry.getValue();
            StringBuilder sb = new StringBuilder();
            if (uniqueList.size() > 0) {
                for (String unique : uniqueList) {
                    if (!cols.contains(unique)) {
                        continue;
                    }
                    Object value = row[cols.indexOf(unique)];
                    packKey(sb, value);
                }
                // A key held by some stored row clashes only when it is not this row's own current
                // key, so an update that keeps its key values passes.
                if (dbkeys.containsValue(sb.toString()) && !dbkeys.get(entry.getKey()).equals(sb.toString())) {
                    updateIterator.remove();
                    saveComInfo.addErrorvalues(row);
                } else {
                    dbkeys.put(entry.getKey(), sb.toString());
                }
            }

        }

        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            StringBuilder sb = new StringBuilder();
            if (uniqueList.size() > 0) {
                for (String unique : uniqueList) {
                    if (!cols.contains(unique)) {
                        continue;
                    }
                    Object value = row[cols.indexOf(unique)];
                    packKey(sb, value);
                }
                // keys holds inserts accepted so far in this batch, so a second insert with the
                // same key is rejected even when no stored row has it.
                if (!dbkeys.containsValue(sb.toString()) && !keys.contains(sb.toString())) {
                    keys.add(sb.toString());
                } else {
                    iterator.remove();
                    saveComInfo.getValue().remove(row);
                    saveComInfo.addErrorvalues(row);
                }
            }
        }
    }

    /**
     * The dateError marker, a zero BigDecimal in any scale such as 0.00, and null all add "null|";
     * a Date adds its millisecond time and anything else adds its text and a bar. For code A and
     * amount 0.00 the key is "A|null|".
     */
    private static void packKey(StringBuilder sb, Object value) {
        if ((value instanceof Integer && EDSaveComInfo.dateError == (Integer) value)
            || (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0)) {
            sb.append("null").append("|");
        } else if (value instanceof Date) {
            sb.append(((Date)value).getTime());
        } else {
            sb.append(value).append("|");
        }
    }



    /**
     * Stored rows are filtered by the save's fixed dimension values and read with the same columns
     * and dimensions as the save.
     */
    public static EdQueryComInfo buildQuery(EDSaveComInfo saveComInfo) {
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(saveComInfo.getShowNumber(), saveComInfo.getExtGroup(), saveComInfo.getDatamodel());
        for (Map.Entry<String, String> ss : saveComInfo.getfixedDimension().entrySet()) {
            edQueryComInfo.addDimFilter(ss.getKey(), ss.getValue());
        }
        edQueryComInfo.setExtselects(saveComInfo.getCols());
        edQueryComInfo.setDimselects(saveComInfo.getDims());
        return edQueryComInfo;
    }
}
