/*
 * Single-method contract through which each entry type turns stored rows into models, receiving
 * its owner through a supplier.
 */
package kd.fi.bcm.business.template.model;

import java.util.function.Supplier;

/**
 * 从平台动态对象加载为BCM内存对象
 *
 * @param <T> 来源（如分录集合）
 * @param <R> 加载结果
 * @param <S> 所属对象
 */
public interface ILoader<T, R, S> {

    R loadDynaObject(T source, Supplier<S> ownerSupplier);
}
