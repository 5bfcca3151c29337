/*
 * Queries Elasticsearch for operation-log documents of one model within a time window and returns
 * one page of them as TransactionLogBill records. Callers build a TransactionLogQueryParam through
 * its Builder, which rejects a non-positive model id or null times. search loads the model's
 * number from cache, uses it with the time window to choose the index name, and builds a bool
 * query with buildAuditSummarySearch. It sets the page offset, runs the query through doQuery, and
 * then hands the hits to convertAuditLogToBill. That method parses each hit's source with
 * convertHits and turns each map into a bill, loading the user from cache.
 */
package kd.fi.bcm.business.log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.ESDateUtils;
import kd.fi.bcm.common.auditlog.TransactionLogBill;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class TransactionLogESHelper {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(TransactionLogESHelper.class);
    public final static String FIELD_FORMID = "formId";

    /**
     * Both query builders use this document field for the range filter and for the sort.
     */
    private final static String DATA_INDEX_DATE_FIELD = "startTime";

    /**
     * Holds the values copied from a Builder; only the sort flag can change afterwards, and it
     * defaults to false, which means descending order.
     */
    public static class TransactionLogQueryParam {
        private final Long modelId;
        private final Long userId;
        private final String transactionType;
        private final Date startTime;
        private final Date endTime;
        // 按照时间正序排列
        private boolean isSortByTimeAsc = false;

        /**
         * Field references are copied here, so setter calls made on the builder after build() do
         * not change this instance.
         */
        public TransactionLogQueryParam(Builder builder) {
            this.modelId = builder.modelId;
            this.userId = builder.userId;
            this.transactionType = builder.transactionType;
            this.startTime = builder.startTime;
            this.endTime = builder.endTime;
        }

        public Long getModelId() {
            return modelId;
        }

        public Long getUserId() {
            return userId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public String getTransactionType() {
            return transactionType;
        }

        public static class Builder {
            /**
             * Kept as a primitive long, so it is boxed into the Long field of the parameter object
             * when copied.
             */
            private long modelId;
            private Long userId;
            private String transactionType;
            private Date startTime;
            private Date endTime;

            /**
             * The required values are checked once, here: a modelId of 0 or -1 throws
             * IllegalArgumentException, as does a null start or end time. userId and
             * transactionType stay null unless set, and a null value makes the query skip that
             * filter.
             */
            public Builder(long modelId, Date startTime, Date endTime) {
                if (modelId <= 0) {
                    throw new IllegalArgumentException("param modelId is 0");
                }

                if (Objects.isNull(startTime)) {
                    throw new IllegalArgumentException("param startTime is null");
                }

                if (Objects.isNull(endTime)) {
                    throw new IllegalArgumentException("param endTime is null");
                }
                this.modelId = modelId;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            public TransactionLogQueryParam build() {
                return new TransactionLogQueryParam(this);
            }

            /**
             * Setters return the builder for chaining and apply no checks of their own.
             */
            public Builder setModelId(long modelId) {
                this.modelId = modelId;
                return this;
            }

            public Builder setUserId(Long userId) {
                this.userId = userId;
                return this;
            }

            public Builder setTransactionType(String transactionType) {
                this.transactionType = transactionType;
                return this;
            }

            public Builder setStartTime(Date startTime) {
                this.startTime = startTime;
                return this;
            }

            public Builder setEndTime(Date endTime) {
                this.endTime = endTime;
                return this;
            }
        }

    }

    /**
     * The model is looked up by the modelId argument, not by queryParam.getModelId(). page counts
     * from 1; the query skips (page - 1) * pageSize hits and returns at most pageSize
     * hits.
     */
    public static Page<TransactionLogBill> search(long modelId, TransactionLogQueryParam queryParam, Integer page, Integer pageSize) {
        // Null arguments are rejected before any cache or Elasticsearch access happens.
        if (queryParam == null) {
            throw new IllegalArgumentException("param 'queryParam' is null");
        }
        if (page == null) {
            throw new IllegalArgumentException("param 'page' is null");
        }
        if (pageSize == null) {
            throw new IllegalArgumentException("param 'pageSize' is null");
        }
        // 查询模型
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number", new QFilter("id", "=", modelId).toArray());
        String modelCubeId = modelDy.getString("number");

        // Start tick for the cost written to the debug log below.
        long summarySearchTick = System.currentTimeMillis();
        // 检索摘要索引
        SearchSourceBuilder summarySearchBuilder = buildAuditSummarySearch(queryParam, pageSize);
        // 设置查询超时时间为3s
        summarySearchBuilder.timeout(TimeValue.timeValueSeconds(3));
        // This replaces the from(0) set inside buildAuditSummarySearch. For example, page 3 with
        // pageSize 20 gives from = 40, which returns hits 41 to 60; page 1 gives 0.
        summarySearchBuilder.from((page - 1) * pageSize);
        // The index name depends on the model number, the oplog index type and the query's start
        // and end times.
        SearchHits oplog = doQuery(AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId,
                AuditLogESIndexStrategy.AuditLogIndexType.oplog, queryParam.getStartTime(), queryParam.getEndTime()), summarySearchBuilder);
        LOG.debug("audit_log_search_summary cost time: " + (System.currentTimeMillis() - summarySearchTick));
        // With no matching documents an empty page with total 0 is returned and no conversion
        // runs.
        if (oplog.getTotalHits() == 0) {
            return new Page<>(page, pageSize, 0);
        }

        Map<String, Map<String, Object>> eventIdSummaryDocDict = new LinkedHashMap<>(1000);
        // 转化成交易日志单据
        List<TransactionLogBill> billList = convertAuditLogToBill(modelDy.getLong("id"), oplog.getHits(), eventIdSummaryDocDict);
        // 组装分页结果
        Page<TransactionLogBill> pageResult = new Page<>(page, pageSize, oplog.getTotalHits());
        // The page's total is the full match count, while records hold at most pageSize bills for
        // this page.
        pageResult.setRecords(billList);
        return pageResult;
    }

    /**
     * Combines a startTime range, formatted as UTC strings by ESDateUtils, with optional term
     * clauses on opUserId and opCategory. Results are sorted by startTime and capped at pageSize
     * hits.
     */
    private static SearchSourceBuilder buildAuditSummarySearch(TransactionLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        //坐标查询条件
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        // 过滤 时间范围
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        // 过滤指定时间
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));

        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        // The range goes in a filter clause, which does not affect scoring; scores do not matter
        // here because the results are sorted by startTime.
        conditionBuilder.filter(rangeQueryBuilder);

        // 过滤 指定用户
        if (Objects.nonNull(qp.getUserId())) {
            conditionBuilder.must(QueryBuilders.termQuery("opUserId", qp.getUserId()));
        }

        // 过滤 单据类型
        if (Objects.nonNull(qp.getTransactionType())) {
            conditionBuilder.must(QueryBuilders.termQuery("opCategory", qp.getTransactionType()));
        }
        //根据指定的字段排序，true则为将数据按时间正序排列
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        // 默认检索第一页数据
        searchSourceBuilder.from(0);
        // Caps the number of hits a single request returns; the offset comes from the caller.
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }


    /**
     * Sends one search request and returns only its hits. Any failure surfaces as KDBizException
     * carrying the ESClient error code.
     */
    private static SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        try {
            SearchRequest request = new SearchRequest(indexName);
            request.source(sourceBuilder);
            // LENIENT_EXPAND_OPEN ignores indices that are missing or closed, so a window with no
            // index yields no hits instead of an error.
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            SearchResponse search = ESClient.getESClient().search(request, AuditLogESHelper.DEFAULT_REQUEST_OPTIONS);
            return search.getHits();
        } catch (IOException e) {
            // Only I/O failures are logged, with the index name and the full query; other
            // exceptions are wrapped without logging.
            LOG.error(String.format("failed to execute ES query, index: %s, queryBuilder: %s", indexName, sourceBuilder.toString()), e);
            throw new KDBizException(ESClient.getErrorCode(), e);
        } catch (Exception e) {
            // 其他异常
            throw new KDBizException(ESClient.getErrorCode(), e);
        }

    }

    /**
     * 解析 hits 输出成 List<Map<String, Object>>
     */
    public static List<Map<String, Object>> convertHits(SearchHit[] hits) {
        // A null or empty array gives an empty immutable list.
        if (ArrayUtils.isEmpty(hits)) {
            return Collections.emptyList();
        }
        // A single mapper instance parses every hit.
        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        return Arrays.stream(hits).map(hit -> {
            try {
                // Each hit's _source JSON becomes a map, keeping the hits' order.
                return objectMapper.readValue(hit.getSourceAsString(), new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                // One unparsable hit aborts the whole conversion, and the message includes the raw
                // source text.
                throw new KDBizException(ESClient.getErrorCode(), "failed to parse string to map:" + hit.getSourceAsString());
            }
        }).collect(Collectors.toList());
    }


    /**
     * Applies the same startTime range and sort as the summary search, but with no user or
     * category terms and no from or size settings.
     */
    private static SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, TransactionLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        //坐标查询条件
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        // 过滤 时间范围
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        // 过滤指定时间
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        //根据指定的字段排序，true则为将数据按时间正序排列
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        // The guard keeps the query from being rendered to a string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("transaction_log_query condition:" + conditionBuilder.toString());
        }

        return searchSourceBuilder;
    }


    /**
     * Produces one bill per hit, in hit order; an empty or null hits array gives an empty list.
     */
    private static List<TransactionLogBill> convertAuditLogToBill(long modelId, SearchHit[] hits, Map<String, Map<String, Object>> eventIdSummaryDocDict) {
        List<Map<String, Object>> dataDocs = convertHits(hits);
        List<TransactionLogBill> data = Lists.newArrayListWithCapacity(dataDocs.size());
        if (dataDocs.size() > 0) {
            String userIp;
            Integer operationType;
            String operation;
            String status;
            Map<String, Object> dataMap;
            BigDecimal result;
            for (int i = 0; i < dataDocs.size(); i++) {
                dataMap = dataDocs.get(i);
                // A missing key yields null, and these casts pass null through unchanged.
                userIp = (String) dataMap.get("userIP");
                operationType = (Integer) dataMap.get("opCategory");
                operation = (String) dataMap.get("subSourceKey");
                status = (String) dataMap.get("status");
                result = null;
                // Without a cost value, result stays null. Otherwise the value is turned into a
                // BigDecimal via its string form and divided by 1000, which always has an exact
                // result, so divide() does not throw; for example, 1500 becomes 1.5.
                if (null != dataMap.get("cost")) {
                    BigDecimal costTime = new BigDecimal(dataMap.get("cost") + "");
                    BigDecimal millisPerSecond = new BigDecimal("1000");
                    result = costTime.divide(millisPerSecond);
                }
                TransactionLogBill transactionLogBill = null;
                // Documents with an endTime use the constructor that takes the end time; the
                // others use the shorter one. Both load the user from the bos_user cache by
                // opUserId. The id goes through String.valueOf and Long.valueOf, so it parses
                // whatever numeric type the JSON parser produced.
                if (null != dataMap.get("endTime")) {
                    transactionLogBill = new TransactionLogBill(BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(String.valueOf(dataMap.get("opUserId"))), "bos_user"), userIp, operationType, operation, ESDateUtils.parseUTCDate(String.valueOf(dataMap.get("startTime"))), ESDateUtils.parseUTCDate(String.valueOf(dataMap.get("endTime"))), result, status);
                } else {
                    transactionLogBill = new TransactionLogBill(BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(String.valueOf(dataMap.get("opUserId"))), "bos_user"), userIp, operationType, operation, ESDateUtils.parseUTCDate(String.valueOf(dataMap.get("startTime"))), result, status);
                }
                data.add(transactionLogBill);
            }
            return data;
        }
        return data;
    }
}
