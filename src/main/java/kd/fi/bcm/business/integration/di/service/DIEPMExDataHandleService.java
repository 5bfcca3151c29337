/*
 * Same EPM table setup, except that mapping dimensions come from getMappingDimEx and the
 * copy-table DDL comes from getCopyTableDdlEx. That DDL uses only the table name and mapping
 * dimensions, so the metric and text arguments are ignored.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Set;

import kd.fi.bcm.common.Pair;

public class DIEPMExDataHandleService extends DIEPMDataHandleService {

    @Override
    public Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        return getMappingDimEx(id, modelId);
    }

    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        return getCopyTableDdlEx(tableName, mappingDim);
    }
}
