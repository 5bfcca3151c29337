/*
 * Numbers field kinds from 1, one above each ordinal; getType gives the number to store or
 * compare.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * The kind of a field of an extended data model: a dimension field or an extended field.
 */
public enum FieldTypeEnum {

    DIM_FIELD(1),
    EXT_FIELD(2);

    private final int type;

    FieldTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
