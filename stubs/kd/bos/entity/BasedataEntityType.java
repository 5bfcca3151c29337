/*
 * Stand-in for the platform's base data entity type: a bill entity type, as on the platform.
 */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
