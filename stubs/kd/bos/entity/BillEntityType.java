/*
 * Stand-in for the platform's bill (document) entity type.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
