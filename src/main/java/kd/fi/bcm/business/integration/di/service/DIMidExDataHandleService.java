/*
 * Builds tables by extension dimension, overriding the mapping lookup and copy-table DDL to use
 * getMappingDimEx and getCopyTableDdlEx.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 按扩展维度创建表的服务类
 */
public class DIMidExDataHandleService extends DIMidDataHandleService {



    /**
     * 获取扩展维度相关信息
     *
     * @param id 方案dt_id
     * @param modelId 模型id
     */
    @Override
    public  Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        return getMappingDimEx(id, modelId);
    }



    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric,
                                                   String metricType, String textfield,
                                                   String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        // Only the table name and the mapping dimensions reach the DDL; the metric and text
        // parameters are not used.
        return getCopyTableDdlEx(tableName, mappingDim);
    }

}
