/*
 * Mutable bean with a no-argument constructor and string getters and setters for id, label and
 * field, all null until set. Values are stored as given, with no checks.
 */
package kd.fi.bcm.business.vo;

/**
 * A field of a data-management model, as the formula service returns it (read from JSON).
 */
public class EPMDataDetailVo {

    private String id;
    private String label;
    private String field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
