/*
 * Stand-in for the platform's list column showing a decimal field.
 */
package kd.bos.entity.list.column;

public class DecimalColumnDesc extends ColumnDesc {

    public DecimalColumnDesc(String key) {
        super(key);
    }
}
