/*
 * Float scope that hands each of its keys to a consumer.
 */
package kd.fi.bcm.business.adjust.formula.model;

import java.util.function.Consumer;

/**
 * description:浮动方案封装
 */
public interface  IFloatScopePackage<T> {

    void forEachFloatPackKey(Consumer<T> action);

}
