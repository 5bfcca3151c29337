/*
 * Maps each load type to a new strategy object and supplies the two strategies: one runs a data
 * set query and wraps each row, the other loads whole data objects. Both join the selected
 * property names with commas and pass the filters and the order on unchanged. Each returns a fresh
 * list in the order the query yields.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The reading strategy of each load type.
 */
public class LoadStrategyFactory {

    private LoadStrategyFactory() {
    }

    /** The strategy of the load type, or null for none. */
    public static ILoadStrategy<?> getLoadStrategy(AdjustLoadTypeEnum loadType) {
        // A null type gives null, so the caller has to check the result before calling loadData.
        if (loadType == null) {
            return null;
        }
        switch (loadType) {
            case DataSetRow:
                return new DataSetRowStrategy();
            case LoadNoFields:
                return new LoadStrategy();
            default:
                return null;
        }
    }

    /** Reads data set rows of the selected fields. */
    static final class DataSetRowStrategy implements ILoadStrategy<DataSetDynamicModel> {
        @Override
        public List<IDynamicObjectModel> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            List<IDynamicObjectModel> result = new ArrayList<>();
            // The data set is closed when reading ends, even on failure. Each record copies its
            // values while it is read, so get and the typed readers keep working after the close.
            // The set's iteration order decides the column order, so {id, number} gives
            // "id,number".
            try (DataSet ds = QueryServiceHelper.queryDataSet("LoadStrategyFactory." + entityName, entityName,
                    String.join(",", selectProperties), filters, orderBy)) {
                for (Row row : ds) {
                    result.add(new DataSetDynamicModel(row, ds.getRowMeta()));
                }
            }
            return result;
        }
    }

    /** Loads whole data objects. */
    static final class LoadStrategy implements ILoadStrategy<LoadDynamicModel> {
        @Override
        public List<IDynamicObjectModel> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            List<IDynamicObjectModel> result = new ArrayList<>();
            // A null selectProperties makes String.join throw NullPointerException here, as it
            // does in the other strategy.
            for (DynamicObject object : BusinessDataServiceHelper.load(entityName, String.join(",", selectProperties), filters, orderBy)) {
                result.add(new LoadDynamicModel(object));
            }
            return result;
        }
    }
}
