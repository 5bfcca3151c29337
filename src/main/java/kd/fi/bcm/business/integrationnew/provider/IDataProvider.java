/*
 * A source of data for one integrate run; T is the shape of what loadData returns.
 */
package kd.fi.bcm.business.integrationnew.provider;

/**
 * Loads the source rows of one integrate service run.
 */
public interface IDataProvider<T> {

    T loadData();
}
