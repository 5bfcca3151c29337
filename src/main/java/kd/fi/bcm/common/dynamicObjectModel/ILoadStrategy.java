/*
 * Each load type has one implementation, picked by LoadStrategyFactory; loadData returns the
 * records as the common record type.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Reads the records of an entity as records of type T.
 */
public interface ILoadStrategy<T extends IDynamicObjectModel> {

    List<IDynamicObjectModel> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy);
}
