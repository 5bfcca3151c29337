/*
 * Stand-in for the platform's list column showing a base-data field.
 */
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends ColumnDesc {

    public BaseDataColumnDesc(String key) {
        super(key);
    }
}
