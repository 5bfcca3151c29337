/*
 * Immutable description of one member-mapping workbook column; the five-argument constructor
 * delegates to the six-argument one.
 */
package kd.fi.bcm.business.integration.model;

/**
 * A column of a member-mapping workbook: its field number, header name, side (1 target, 2
 * source), dimension id, whether it is a name column, and its column index.
 */
public class MemMapExportColProperty {

    private final String number;
    private final String name;
    /**
     * Follows the coding of the class comment: 1 for a target column and 2 for a source column.
     */
    private final int fieldType;
    /**
     * Boxed, so a column that belongs to no dimension can carry null.
     */
    private final Long dimId;
    private final boolean nameCol;
    private final int colIndex;

    public MemMapExportColProperty(String number, String name, int fieldType, Long dimId, boolean nameCol) {
        // The short form marks the position as unknown with -1, which is not a valid sheet index.
        // Build a six-argument instance before the index is used to address a cell.
        this(number, name, fieldType, dimId, nameCol, -1);
    }

    public MemMapExportColProperty(String number, String name, int fieldType, Long dimId, boolean nameCol, int colIndex) {
        this.number = number;
        this.name = name;
        this.fieldType = fieldType;
        this.dimId = dimId;
        this.nameCol = nameCol;
        this.colIndex = colIndex;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public Long getDimId() {
        return dimId;
    }

    public boolean isNameCol() {
        return nameCol;
    }

    public int getColIndex() {
        return colIndex;
    }
}
