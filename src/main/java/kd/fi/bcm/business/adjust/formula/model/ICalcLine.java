/*
 * Contract for a calculation line with a string key that may expose a float scope package, null by
 * default.
 */
package kd.fi.bcm.business.adjust.formula.model;

public interface ICalcLine {

    /**
     * 获取key
     */
    String getLineId();

    /**
     * 设置key
     */
    void setLineId(String lineId);

    /**
     * 获取维度浮动范围封装
     */
    default IFloatScopePackage getDimFloatScopePackage() {
        return null;
    }

}
