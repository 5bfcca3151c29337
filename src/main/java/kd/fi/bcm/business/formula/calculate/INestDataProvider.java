/*
 * A key lookup that CellValues consults before the external provider, calling containsKey before
 * get.
 */
package kd.fi.bcm.business.formula.calculate;

/**
 * Values of formulas already calculated, by uuid or cell reference.
 */
public interface INestDataProvider {

    Object get(String key);

    boolean containsKey(String key);

    /**
     * The stored entry as it is, without unwrapping.
     */
    Object getOriginal(String key);
}
