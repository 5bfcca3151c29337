/*
 * Declares building data SQL, querying a table with parameters and a size, and reading column
 * names, plus string constants shared by implementations.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 规则化抽取配置数据匹配方案查询服务
 */
public interface IDIDataQueryService {
    String F_MATCHINGSTATUS = "fmatchingstatus";
    String F_DATAFOM = "fdatafrom";
    String F_OLAPSTATUS = "folapstatus";
    String F_MSG = "fmsg";
    String STEP1 = "step1";
    String STEP2 = "step2";
    String STEP3 = "step3";

    String FILED_SOURCE = "_s";

    String buildDataSql(String code, String search, String tableName, Long modelId, Map<String, Object> selectParam, Set<String> mappingDim);


    DataSet queryData(String tableName, Object[] param, String size);

    /**
     * 匹配方案下所有数据表字段名称
     */
    List<String> getColumnNames(String tableCode, Long modelId, String select, Map<String, Object> param);

    /**
     * A batch variant that takes a likeValue in place of a mapped-dimension set.
     */
    public String buildDataSqlBatchBy(String tableCode, String search, String tableName, Long modelId, String likeValue, Map<String, Object> selectParam);
}
