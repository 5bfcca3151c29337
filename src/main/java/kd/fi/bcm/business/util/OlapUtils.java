/*
 * Static factory for OLAP aggregation-factor items that pairs a member with its aggregation
 * weight; it keeps no state and cannot be instantiated.
 */
package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

/**
 * OLAP 元数据的构造
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /**
     * The aggregation factor of a child member: its weight is the aggregation operation (1 add, -1
     * subtract, 0 skip).
     */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String member, int aggOprt) {
        return new AggFactorMetadataItem(member, aggOprt);
    }
}
