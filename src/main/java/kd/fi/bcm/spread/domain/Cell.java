/*
 * Models a sheet cell as a mutable object with one ordered map of user objects, which stores both
 * the lock flag and the member list. The member getters build on one another: the raw list may be
 * null, the not-null view gives an empty list instead, and the dimension-number map and
 * getDimension read that view.
 */
package kd.fi.bcm.spread.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * One cell of a report sheet: its position, value, formula and the user objects stored on it. The
 * members a cell stands for are kept in the user object under {@link #KEY_DIM_FLAG}.
 */
public class Cell {

    /** User object key of the member list of a cell. */
    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";
    /** User object key of the lock flag of a cell. */
    public static final String KEY_LOCKED = "locked";

    private int row;
    private int col;
    private Object value;
    private String formula;
    /**
     * Defaults to -1, so a cell never given a template id is told apart from a cell with id 0.
     */
    private int cellId = -1;
    private boolean mdDataDomain;
    private boolean changeVal;
    /**
     * Insertion order is kept, so iterating the user objects follows the order in which keys were
     * first set.
     */
    private final Map<String, Object> userObject = new LinkedHashMap<>(8);

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        // Text that is only whitespace counts as no formula.
        return formula != null && !formula.trim().isEmpty();
    }

    /**
     * The id a template gives the cell, so personal formulas and locks can be matched to it; -1
     * when the cell has none.
     */
    public Integer getCellId() {
        return cellId;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    /** Whether the cell lies in the multidimensional data area of the sheet. */
    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    /** Whether the value was changed by a calculation since the sheet was loaded. */
    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public boolean isLock() {
        Object locked = userObject.get(KEY_LOCKED);
        // The flag may be a Boolean or text. Text counts as locked only when it reads "true" in
        // any case, and no flag means unlocked.
        return locked instanceof Boolean ? (Boolean) locked : locked != null && Boolean.parseBoolean(locked.toString());
    }

    public void setLock(boolean lock) {
        userObject.put(KEY_LOCKED, lock);
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    /**
     * The user object under key, or defaultValue when the cell holds none.
     */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, T defaultValue) {
        Object v = userObject.get(key);
        // The cast is unchecked, so a stored value of another type raises ClassCastException where
        // the caller uses it, not here.
        return v == null ? defaultValue : (T) v;
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public Object removeUserObject(String key) {
        return userObject.remove(key);
    }

    /**
     * The members of the cell, or null when it holds none.
     */
    @SuppressWarnings("unchecked")
    public List<IDimMember> getMemberFromUserObject() {
        return (List<IDimMember>) userObject.get(KEY_DIM_FLAG);
    }

    public void setMemberToUserObject(List<? extends IDimMember> members) {
        if (members == null) {
            userObject.remove(KEY_DIM_FLAG);
        } else {
            // A copy is stored, so later changes to the caller's list do not reach the cell.
            userObject.put(KEY_DIM_FLAG, new ArrayList<>(members));
        }
    }

    /**
     * The members of the cell, or an empty list when it holds none.
     */
    public List<IDimMember> getNotNullMemberUserObject() {
        List<IDimMember> members = getMemberFromUserObject();
        // The empty list is immutable, so callers must not add to it.
        return members == null ? Collections.emptyList() : members;
    }

    /**
     * The dimension number of each member of the cell, mapped to the member number.
     */
    public Map<String, String> getMemberFromUserObjectDimNumbers() {
        Map<String, String> result = new LinkedHashMap<>(16);
        for (IDimMember m : getNotNullMemberUserObject()) {
            // When two members share a dimension, only the later member's number is left in the
            // map.
            result.put(m.getDimension().getNumber(), m.getNumber());
        }
        return result;
    }

    /**
     * The dimension of the cell's member at index.
     */
    public IDimension getDimension(int index) {
        // The index follows the stored member order; an index past the end throws, including on a
        // cell with no members.
        return getNotNullMemberUserObject().get(index).getDimension();
    }

    @Override
    public String toString() {
        return "Cell[" + row + "," + col + "]";
    }
}
