/*
 * Carries what a paper save clears besides its writes: a list of cell keys that is never null, and
 * a flag for clearing extension data.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;

/**
 * What a paper save removes besides writing: the cells whose extension data is to be cleared.
 */
public class InvSheetDeleteInfo {

    private List<ExtendExtUniqueKey> deleteCells = new ArrayList<>();
    private boolean clearExtData;

    public List<ExtendExtUniqueKey> getDeleteCells() {
        return deleteCells;
    }

    public void setDeleteCells(List<ExtendExtUniqueKey> deleteCells) {
        // A null argument is replaced by a new empty list, so getDeleteCells can be iterated
        // without a null check; a non-null list is kept as given, not copied.
        this.deleteCells = deleteCells == null ? new ArrayList<>() : deleteCells;
    }

    public boolean isClearExtData() {
        return clearExtData;
    }

    public void setClearExtData(boolean clearExtData) {
        this.clearExtData = clearExtData;
    }
}
