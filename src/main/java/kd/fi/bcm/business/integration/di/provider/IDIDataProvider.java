/*
 * Gives DI integrate services their source rows, either fully loaded or as a streamed DataSet.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.bos.algo.DataSet;

/**
 * Source of the rows a DI integrate service matches: either as a loaded data set or as an open
 * platform DataSet that the caller streams and closes.
 */
public interface IDIDataProvider<T> {

    T loadData();

    DataSet loadDataSet();
}
