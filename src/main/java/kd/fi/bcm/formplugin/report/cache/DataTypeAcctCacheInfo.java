/*
 * Builds a DataTypeCacheInfo for one dimension of a model, looking up the dimension's member
 * entity from its number so callers pass only the model id and dimension number.
 */
package kd.fi.bcm.formplugin.report.cache;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;

/**
 * The data types of the members of one dimension of a model, kept for the cells of a report: a
 * {@link DataTypeCacheInfo} read from the dimension's member entity.
 */
public class DataTypeAcctCacheInfo extends DataTypeCacheInfo {

    public DataTypeAcctCacheInfo(long modelId, String dimNumber) {
        super(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), dimNumber);
    }
}
