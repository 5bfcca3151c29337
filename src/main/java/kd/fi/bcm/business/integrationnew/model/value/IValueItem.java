/*
 * A read-only view of one matched value for the output classes. Setting the value, properties and
 * trace is left to implementations such as ValueItem.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

/**
 * One matched value: the amount, the target members by dimension number (properties), and the
 * trace of where the amount came from.
 */
public interface IValueItem {

    Object getValue();

    <T> T getProperty(String key);

    /**
     * getProperty reads from this map with an unchecked cast, so a wrong expected type shows up as
     * a ClassCastException at the caller.
     */
    Map<String, Object> getProperties();

    DataTraceFrom getDataTraceFrom();

    /**
     * The source member this value carries for a source dimension, or null.
     */
    String getMembByMappedDimItem(MappedDimItem dim);
}
