/*
 * Base for batch formulas that carry a float scope package of type T. Their results go into a map
 * keyed by child key instead of into a single value.
 */
package kd.fi.bcm.business.formula.model.adjust;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.adjust.formula.model.IFloatScopePackage;
import kd.fi.bcm.business.formula.model.Formula;

/**
 * Description 批量公式基类
 *
 */
public class BatchFormula<T extends IFloatScopePackage> extends Formula{
    private Map<String, Object> result;
    private T floatScopePackage;

    /**
     * Replaces the whole result map with the one given, keeping the caller's map instead of
     * reading one entry from it.
     */
    @Override
    public void fillBack(Map<String, Object> result) {
        this.result = result;
    }

    @Override
    public String getKey() {
        return "";
    }

    public T getFloatScopePackage() {
        return floatScopePackage;
    }

    public void setFloatScopePackage(T floatScopePackage) {
        this.floatScopePackage = floatScopePackage;
    }

    /**
     * Creates the map on first use, so entries can be added before or without fillBack; a repeated
     * childKey overwrites the earlier value.
     */
    public void putChildValue(String childKey, Object value) {
        if (result == null) {
            result = new HashMap<>(16);
        }
        result.put(childKey, value);
    }

    public Map<String, Object> getResult() {
        return result;
    }

    @Override
    public String getName() {
        return "";
    }
}
