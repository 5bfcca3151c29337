/*
 * Wraps an extension-data query result with the query command and extension model it came from,
 * and lets scripts iterate its rows. Callers set updateValues as record id to new column values
 * and then call save. save merges those values into each matching row and sends one SaveCommand
 * built from the query's selections, fixed dimensions and parent org. The pending values are
 * dropped afterwards, so a second save writes nothing.
 */
package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.script.ScriptObject;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * getXDMSet等规则函数返回给脚本的拓展数据结果集：查询命令、拓展模型与查询结果，以及待写回的列值。
 */
public class ExtendResultSet implements ScriptObject, Serializable, Iterable<EDRow> {
    private static final long serialVersionUID = 1L;

    private final QueryCommand queryCommand;
    private final ExtendsModel extendsModel;
    private final EDResultSet edResultSet;
    /** getColSumSet 汇总的列 */
    private String colSumSetNumber;
    /** 记录id -> (列编码 -> 新值) */
    private Map<Long, Map<String, Object>> updateValues;

    public ExtendResultSet(QueryCommand queryCommand, ExtendsModel extendsModel, EDResultSet edResultSet) {
        this.queryCommand = queryCommand;
        this.extendsModel = extendsModel;
        this.edResultSet = edResultSet;
    }

    public QueryCommand getQueryCommand() {
        return queryCommand;
    }

    public ExtendsModel getExtendsModel() {
        return extendsModel;
    }

    public EDResultSet getEdResultSet() {
        return edResultSet;
    }

    /**
     * 逐行遍历查询结果
     */
    @Override
    public Iterator<EDRow> iterator() {
        // Arrays.asList gives a fixed-size view over the current rows array, so remove through the
        // iterator is not supported.
        return Arrays.asList(edResultSet.getRows()).iterator();
    }

    public String getColSumSetNumber() {
        return colSumSetNumber;
    }

    public void setColSumSetNumber(String colSumSetNumber) {
        this.colSumSetNumber = colSumSetNumber;
    }

    public void setUpdateValues(Map<Long, Map<String, Object>> updateValues) {
        this.updateValues = updateValues;
    }

    /**
     * 把 updateValues 中的新值写回对应记录：每条记录以原值为底，替换指定列后整行更新。
     */
    public void save() {
        if (updateValues == null || updateValues.isEmpty()) {
            return;
        }
        // save treats the first dims.length values of each row as dimension members and the rest
        // as extension columns, so the row layout must follow the query's selections in that
        // order.
        String[] dims = queryCommand.getDimselects();
        String[] cols = queryCommand.getExtselects();
        SaveCommand saveCommand = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(),
                queryCommand.getDatamodel());
        saveCommand.setDims(dims);
        saveCommand.setCols(cols);
        saveCommand.setFixDim(queryCommand.getFixDims());
        saveCommand.setParentOrg(queryCommand.getParentOrg());
        boolean any = false;
        for (EDRow row : edResultSet.getRows()) {
            // Rows without an entry are skipped, and ids in updateValues that match no row are
            // ignored.
            Map<String, Object> newValues = updateValues.get(row.getPkId());
            if (newValues == null) {
                continue;
            }
            // Changes go into a copy, so the row in the result set keeps its old values.
            List<Object> values = new ArrayList<>(row.getValues());
            newValues.forEach((col, val) -> {
                // A column the metadata does not know (index below zero) is ignored. For example,
                // {amount: 5} with amount at index 3 sets values[3] to 5.
                int index = row.getMetaData().getColIndex(col);
                if (index >= 0) {
                    values.set(index, val);
                }
            });
            String[] dimValues = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                Object v = values.get(i);
                dimValues[i] = v == null ? null : v.toString();
            }
            Object[] extValues = values.subList(dims.length, values.size()).toArray();
            saveCommand.putUpdateValues(row.getPkId(), extValues, dimValues);
            any = true;
        }
        if (any) {
            ExtDataServiceHelper.saveData(saveCommand);
        }
        // Cleared even when no row matched, so pending updates apply at most once.
        updateValues = null;
    }
}
