/*
 * Variant of the DS working-table setup that uses the extended mapping-dimension lookup and
 * compare-table DDL; table creation and route recording are inherited unchanged.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * desc: 存表转储表
 */
public class DIDSExDataHandleService extends DIDSDataHandleService {
    @Override
    public Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        return getMappingDimEx(id, modelId);
    }

    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType,
                                                   String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        // Ignores the metric and text field names and types; only the table name and mapping
        // dimensions shape the compare table.
        return getCopyTableDdlEx(tableName, mappingDim);
    }
}
