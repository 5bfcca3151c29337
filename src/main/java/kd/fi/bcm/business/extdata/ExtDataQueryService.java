/*
 * Reads extended-data rows for one report query and turns them into EDRow arrays. populate stores
 * the column metadata, then queryDataset builds a QFilter from the query's dimension filter. For
 * ordinary queries, each entity × process × audit-trail combination is expanded through the
 * merge-org tree into org → process → audit-trail sets, and those sets are compressed into OR-ed
 * "in" filters. The rows from bcm_ext are then either ordered and cut to a top count, or grouped
 * and summed; grand totals go back onto the query info and all-zero rows are hidden. fillRows maps
 * each row to EDRow values in metadata column order. orgSetForOrder collects org ids across calls
 * on one instance and limits entity member-order lookups, so populate and later calls on the same
 * instance share that state.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.report.TemplateFloatUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An instance keeps metaData and the two org sets between calls, so calls on one instance share
 * them.
 */
public class ExtDataQueryService implements IExtQueryService {

    /**
     * Column layout for built rows; populate or setMetaData must set it before fillRows or
     * getEdRow runs, since getEdRow iterates its column list.
     */
    protected EDResultSetMetaData metaData;

    /**
     * Entity, process and audit trail vary per queried cell. getQueryFilter crosses their values
     * into combinations, and setDimfilter uses membership here to split its two passes.
     */
    public static final Set<String> changeDim = Sets.newHashSet(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber());

    /**
     * Context dimensions; addOtherFilter's second loop adds plain member filters only for
     * dimensions outside this set.
     */
    public static final Set<String> ctxDim = Sets.newHashSet(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber()
    );

    /**
     * Scenario, year, period and currency are filtered directly by addOtherFilter; currency may
     * first be translated per entity.
     */
    public static final Set<String> INDEX_DIM = Sets.newHashSet(
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber()
    );

    /**
     * Metadata column that external queries with a dimension mapping read from the raw entity
     * column instead of its mapped field.
     */
    public static final String SOURCEENTITY = "SourceEntity";

    private static final String ENTITYSIGNFORDB = "entity";

    /**
     * Processes that getSwitchProcess maps to a counterpart, e.g. EIRpt to IRpt.
     */
    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * Org ids gathered on this instance: queryDataset adds the main org, getAllOrgNums adds child
     * ids, and getMemberOrderFilter restricts entity member-order rows to them.
     */
    private Set<Long> orgSetForOrder;

    /**
     * Org numbers already seen by getAllOrgNums on this instance, so each number's id is recorded
     * there only once.
     */
    private Set<String> orgNumSetForOrder;

    protected static final List<String> COMBINE_KEYS = Lists.newArrayList(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber()
    );


    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtDataQueryService.class);

    @Override
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
        this.metaData = metaData;
        DataSet ds = queryDataset(edQueryComInfo);

        return transferDSToRows(ds, edQueryComInfo);
    }

    protected EDRow[] transferDSToRows(DataSet ds, EdQueryComInfo edQueryComInfo) {
        // The DataSet is cached and read fully into memory before rows are built, and the cache is
        // released once the EDRows exist.
        String cache = DataSetUtil.cacheDataSet(ds);
        EDRow[] result = fillRows(DataSetUtil.getAllData(cache), edQueryComInfo);
        DataSetUtil.close(cache);
        return result;
    }

    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Original-data queries skip this check. Every other path later reads element 0 of the
     * scenario, year, period, entity, currency, process and audit-trail filters, so all seven must
     * be present.
     */
    protected void checkQueryInfo(EdQueryComInfo cI) {
        if (cI.isQueryOriData()) {
            return;
        }
        if (!(cI.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && cI.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber())
                && cI.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber())
                && cI.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber())
                && cI.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber())
                && cI.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber())
                && cI.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())
        )
        ) {
            throw new KDBizException("EdCommandInfo dimfilter is Incomplete.");
        }

    }

    /**
     * Order of steps: filter, query, then either order → top → final sort (detail rows) or
     * group/sum → sort → top (summed rows), then grand totals and zero-row filtering.
     */
    public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {
        if (orgSetForOrder == null) {
            orgSetForOrder = new HashSet<>(16);
        }
        // The main org is recorded on every call so entity sorting can find its member-order row.
        orgSetForOrder.add(edQueryComInfo.getMainOrgId());
        checkQueryInfo(edQueryComInfo);

        QFilter qFilter = getQueryFilter(edQueryComInfo);
        // needSum also decides whether id and sid are selected; grouped rows cannot carry
        // per-record keys.
        boolean needSum = needSum(edQueryComInfo);
        String selectCols = getSelectCols(edQueryComInfo, needSum);

        // The entity name depends on the group type: common groups read bcm_extenddata, others
        // bcm_extenddata_bus.
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_ext",
                getExtendEntity(edQueryComInfo),
                selectCols,
                new QFilter[]{qFilter},
                null
        );
        // For detail rows, the top count is taken after the seq columns are joined and before the
        // final sort, so the displayed order comes from the sort info.
        if (!needSum) {
            OrderResult ods = orderDs(edQueryComInfo, ds, selectCols);
            if (ods != null) {
                ds = ods.getDs();
                ds = topDs(edQueryComInfo, ds);
                ds = ds.orderBy(ods.getOrder());
            }
        } else {
            // Dimension columns and non-numeric or key ext columns go to groupby; plain numeric
            // ext columns go to sumfelds.
            Set<String> groupby = new HashSet<>();
            List<String> sumfelds = new ArrayList<>();
            fixGroupAndSumFileld(edQueryComInfo, groupby, sumfelds);
            // The select list is rebuilt for the summing case, so the join select carries no id or
            // sid.
            OrderResult ods = orderDs(edQueryComInfo, ds, getSelectCols(edQueryComInfo, true));
            if (ods != null) {
                ds = ods.getDs();
            }
            if (ods != null) {
                // Seq columns joined for sorting must also be group keys, or they would be dropped
                // by the grouping and the later orderBy could not use them.
                groupby.addAll(Arrays.asList(ods.getGroupby()));
            }
            ds = groupAndSum(ds, groupby, sumfelds, edQueryComInfo, ods);
            // With isAggXText on, ordering is not repeated here; groupAndSum sorts the rows before
            // grouping when it aggregates text columns.
            if (ods != null && !ConfigServiceHelper.getBoolParam(edQueryComInfo.getModelId(), "isAggXText")) {
                ds = ds.orderBy(ods.getOrder());
            }
            // In the summing path, the top count applies to already-summed rows.
            ds = topDs(edQueryComInfo, ds);
        }
        // Grand totals are taken before all-zero rows are removed; those rows add nothing to a
        // sum.
        getSumValue(edQueryComInfo, ds);
        return filterWholeRowZero(ds, edQueryComInfo);
    }

    @Override
    public DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo) {
        return queryDataset(edQueryComInfo);
    }

    /**
     * 确保整行都为0时对显示的行数不产生影响
     */
    private DataSet filterWholeRowZero(DataSet ds, EdQueryComInfo edQueryComInfo) {
        // Org-save queries keep every row.
        if (edQueryComInfo.isUseForOrgSave()) {
            return ds;
        }
        try {
            // Any non-null "extshowzero" value in the thread cache turns this filtering off for
            // the whole thread.
            Object showZero = ThreadCache.get("extshowzero");
            // hide rows whose selected numeric columns are all zero
            if (!edQueryComInfo.isShowWholeRowZero() && showZero == null) {
                String[] extselects = edQueryComInfo.getExtselects();
                if (extselects != null) {
                    FilterFunction function = new FilterFunction() {
                        @Override
                        public boolean test(Row row) {
                            return false;
                        }
                    };
                    // When no zero-check fields are set yet, the keys of the data-type map for the
                    // selected ext members are used and stored on the query info, so later calls
                    // on it reuse them.
                    if (edQueryComInfo.getFilterZeroFields() == null || edQueryComInfo.getFilterZeroFields().isEmpty()) {
                        Map<String, String> dataTypeMap = ExtDimensionHelper.getExtMemberDataType(
                                edQueryComInfo.getModelId(),
                                edQueryComInfo.getExtGroup(),
                                Arrays.asList(extselects)
                        );
                        List<String> numberList = Lists.newArrayList(dataTypeMap.keySet());
                        edQueryComInfo.setFilterZeroFields(numberList);
                    }
                    if (!edQueryComInfo.getFilterZeroFields().isEmpty()) {
                        // Only fields whose mapped column starts with "num" take part in the zero
                        // test.
                        Map<String, String> zeroFields = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilterZeroFields().toArray(new String[0]));
                        Collection<String> numberList = zeroFields.values();
                        List<String> collectNums = numberList.stream().filter(n -> n.startsWith("num")).collect(Collectors.toList());
                        boolean isEmpty = collectNums.isEmpty();
                        // A row is kept if any numeric column is non-zero, e.g. numext1=0 and
                        // numext2=5 is kept, while 0 and 0 is dropped. With no numeric columns
                        // every row is kept.
                        function = new FilterFunction() {
                            @Override
                            public boolean test(Row row) {
                                return isEmpty ||
                                        collectNums.stream().anyMatch(e -> {
                                            return !(row.getBigDecimal(e).compareTo(BigDecimal.ZERO) == 0);
                                        });
                            }
                        };
                        // This is the complement of the keep test: rows where all numeric columns
                        // are zero, and no rows at all when there are no numeric columns.
                        FilterFunction filterZero = new FilterFunction() {
                            @Override
                            public boolean test(Row row) {
                                return !isEmpty &&
                                        collectNums.stream()
                                                .allMatch(e -> {
                                                    return row.getBigDecimal(e).compareTo(BigDecimal.ZERO) == 0;
                                                });
                            }
                        };
                        // The zero rows are taken from a copy so ds can still be filtered. They
                        // are cached under "zerodatacache" plus the data model in the thread cache
                        // for other code on this thread.
                        DataSet copy = ds.copy();
                        String cache = DataSetUtil.cacheDataSet(copy.filter(filterZero));

                        ThreadCache.put("zerodatacache" + edQueryComInfo.getDatamodel(), cache);
                        ds = ds.filter(function);
                    }
                }
            }


        } catch (Exception e) {
            // Any failure is logged and the DataSet is returned as it stood.
            LOG.error(e);
        }

        return ds;
    }

    /**
     * Returns the extend data entity for the query's group type.
     */
    public static String getExtendEntity(EdQueryComInfo edQueryComInfo) {
        // Any group type other than COMMON maps to the business entity.
        return ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype())
                ? "bcm_extenddata" : "bcm_extenddata_bus";
    }


    /**
     * Grand totals of the requested sum columns over the whole result are stored on the query
     * info, keyed by ext member number. Only columns mapped to a "numext" field are summed. Any
     * failure becomes a KDBizException with a localized aggregation-error message.
     */
    private static void getSumValue(EdQueryComInfo edQueryComInfo, DataSet ds) {
        try {
            if (edQueryComInfo.getSumcols() != null && !edQueryComInfo.getSumcols().isEmpty()) {
                String[] extselects = edQueryComInfo.getExtselects();
                if (extselects != null) {
                    Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
                    // Grouping with no keys gives one row of totals; the copy leaves ds untouched
                    // for the caller.
                    GroupbyDataSet gds = ds.copy().groupBy();
                    for (String sc : edQueryComInfo.getSumcols()) {
                        if (fieldMappedForCols.containsKey(sc)) {
                            String fm = fieldMappedForCols.get(sc);
                            if (fm.contains("numext")) {
                                gds.sum(fm);
                            }
                        }
                    }
                    DataSet sds = gds.finish();
                    Map<String, BigDecimal> re = new HashMap<>();
                    if (sds.hasNext()) {
                        Row r = sds.next();
                        for (String sc : edQueryComInfo.getSumcols()) {
                            if (fieldMappedForCols.containsKey(sc)) {
                                String fm = fieldMappedForCols.get(sc);
                                if (fm.contains("numext")) {
                                    re.put(sc, r.getBigDecimal(fieldMappedForCols.get(sc)));
                                }
                            }
                        }
                    } else {
                        // With no total row, every requested column, numeric or not, gets a null
                        // total.
                        for (String sc : edQueryComInfo.getSumcols()) {
                            re.put(sc, null);
                        }
                    }
                    edQueryComInfo.setSumValue(re);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("聚合公式计算错误。", "ExtDataQueryService_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Ext-member mappings are added after dimension mappings, so a key present in both resolves to
     * the ext column.
     */
    private static Map<String, String> getKeytosqlcol(EdQueryComInfo edQueryComInfo) {
        Map<String, String> keytosqlcol = new HashMap<>();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForDims(dimselects));
        }
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
        }
        return keytosqlcol;
    }

    /**
     * Returns null for org-save queries or when there is no sort info. Otherwise sorts are applied
     * by ascending priority. A member-order sort left-joins a seq column taken from
     * bcm_memberorder, or from the member's longnumber for intercompany. A name or simple-name
     * display sort joins those texts and sorts them with zh_cn collation. Any other sort orders by
     * the mapped column itself.
     */
    private OrderResult orderDs(EdQueryComInfo edQueryComInfo, DataSet ds, String select) {
        if (edQueryComInfo.isUseForOrgSave() || edQueryComInfo.getSortInfo() == null) {
            return null;
        }
        Map<String, String> keytosqlcol = getKeytosqlcol(edQueryComInfo);

        List<String> order = new ArrayList<>();
        // Each join gets the next seq name, e.g. a member-order sort followed by a simple-name
        // sort produces seq1, then seq2 (simplename) and seq3 (name).
        int seqindex = 1;
        List<String> selects = new ArrayList<>(Arrays.asList(select.split(",")));
        List<String> gruopbyAdd = new ArrayList<>();
        List<SortInfo> sis = edQueryComInfo.getSortInfo().getSortInfos();
        // The SortInfo list from the query info is sorted in place, so its order changes for every
        // later reader.
        sis.sort(Comparator.comparingInt(SortInfo :: getSortpriority));
        for (SortInfo sortInfo : sis) {
            boolean sortorg = DimTypesEnum.ENTITY.getNumber().equals(sortInfo.getSortField());
            // For an entity sort under a non-leaf main org, the merging children's ids are added
            // to orgSetForOrder before getMemberOrderFilter uses that set. The number set passed
            // here is thrown away; only that side effect matters.
            if (sortorg && edQueryComInfo.getMainOrgId() != 0) {
                IDNumberTreeNode entity = MemberReader.findMemberById(edQueryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(), edQueryComInfo.getMainOrgId());
                if (!entity.isLeaf()) {
                    Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
                    getAllOrgNums(entity.getChildren(), new HashSet<>(), notMergeSet);
                }
            }
            if (sortInfo.getSortType() == SortInfo.SortType.MEMB) {
                // Intercompany members are ordered by their longnumber text, always ascending.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(sortInfo.getSortField())) {
                    String seqfield = "seq" + seqindex++;
                    DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "longnumber");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd,
                            seqfield, false);
                } else {
                    String seqfield = "seq" + seqindex++;
                    QFilter qf = getMemberOrderFilter(edQueryComInfo, sortInfo, sortorg);
                    // Member-order sorts are always ascending on the stored dseq value.
                    DataSet sort = QueryServiceHelper.queryDataSet("", "bcm_memberorder", "dseq as " + seqfield + ",number", new QFilter[]{qf}, null);

                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd,
                            seqfield, false);

                }
            } else {
                // The display pattern for this field comes from the sort info's show-type map;
                // only NAME and SIMPLENAME take the join path.
                if (PositionInfo.FloatMemDisplayPattern.NAME == (edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField()))) {
                    String seqfield = "seq" + seqindex++;
                    DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd,
                            seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                } else if (PositionInfo.FloatMemDisplayPattern.SIMPLENAME == (edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField()))) {
                    String seqfield = "seq" + seqindex++;
                    DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "simplename");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd,
                            seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                    // Name is joined as a second key after simple name, so it breaks ties between
                    // equal simple names.
                    seqfield = "seq" + seqindex++;
                    sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd,
                            seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                } else {
                    // Without a display join, the mapped column is sorted directly with zh_cn
                    // collation.
                    order.add(keytosqlcol.get(sortInfo.getSortField()) + ' ' + (sortInfo.getSortType() == SortInfo.SortType.ASC ? "asc collate zh_cn" : "desc collate zh_cn"));
                }
            }

        }
        return new OrderResult(ds, order.toArray(new String[0]), gruopbyAdd.toArray(new String[0]));

    }

    //获取成员排序的filter,参数true =查询对应的组织的 memberorder false 查询对应维度缓存的memberorder表
    private QFilter getMemberOrderFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, boolean sortorg) {
        // The member order is refreshed before it is read. Entity sorts use the consolidation
        // scheme id; all other dimensions use 0.
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
        DimMemberSortUtil.compareTimeOfChangeAndRefresh(edQueryComInfo.getModelId(), sortorg ? edQueryComInfo.getSortInfo().getCslschemeId() : 0, dimid);
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimid", "=", dimid);
        if (sortorg) {
            qf.and("cslschemeid", "=", edQueryComInfo.getSortInfo().getCslschemeId());
            // The member-id restriction applies only once orgs have been gathered; an empty set
            // leaves all members of the scheme in the query.
            if (orgSetForOrder != null && !orgSetForOrder.isEmpty()) {
                // The main org is added again so the sorted org itself always keeps a seq row.
                orgSetForOrder.add(edQueryComInfo.getMainOrgId());
                qf.and("memberid", "in", orgSetForOrder);
            }
        }
        return qf;
    }

    /**
     * Returns the requested member field aliased as the seq column, with number as the join key.
     */
    private static DataSet getOrderRightData(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, String seqfield, String select) {
        QFilter qf = getDimFilter(edQueryComInfo, sortInfo);
        return QueryServiceHelper.queryDataSet("", DimEntityNumEnum.getEntieyNumByNumber(sortInfo.getSortField()), select + " as " + seqfield + ",number", new QFilter[]{qf}, null);
    }

    private static QFilter getDimFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo) {
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimension", "=", dimid);
        // Shared-storage members are excluded from the sort lookup.
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        return qf;
    }

    /**
     * Used for member-order joins, which sort without zh_cn collation.
     */
    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright, List<String> order,
                                       List<String> selects, List<String> gruopbyAdd, String seqfield, boolean isDesc) {
        return joinDataSet(ds, sort, onleft, onright, order, selects, gruopbyAdd, seqfield, isDesc,
                false);
    }

    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright, List<String> order,
                                       List<String> selects, List<String> gruopbyAdd, String seqfield, boolean isDesc, boolean sortByPy) {
        // A left join keeps every data row; rows with no matching member get a null seq value. The
        // seq column is appended to the running select, order and group lists, so later joins and
        // grouping carry it forward.
        ds = ds.leftJoin(sort).on(onleft, onright).select(selects.toArray(new String[0]), new String[]{seqfield}).finish();
        selects.add(seqfield);
        String orderstring = seqfield + (isDesc ? " desc" : " asc");
        if (sortByPy) {
            orderstring = orderstring + " collate zh_cn";
        }
        order.add(orderstring);
        gruopbyAdd.add(seqfield);
        return ds;
    }

    /**
     * Keeps the top-count rows with the highest value of the top field, e.g. a count of 5 on
     * numext3 keeps the five largest numext3 rows. Only ext columns are looked up for the top
     * field.
     */
    private DataSet topDs(EdQueryComInfo edQueryComInfo, DataSet ds) {
        if (edQueryComInfo.isUseForOrgSave() || edQueryComInfo.getSortInfo() == null || edQueryComInfo.getSortInfo().getTopField() == null) {
            return ds;
        }
        Map<String, String> keytosqlcol = new HashMap<>();
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
        }
        ds = ds.topBy(edQueryComInfo.getSortInfo().getTopCount(), new String[]{keytosqlcol.get(edQueryComInfo.getSortInfo().getTopField()) + " desc"});
        return ds;
    }

    /**
     * Every selected dimension column becomes a group key. An ext column is summed only when it
     * maps to "numext" and its member is neither enum-typed nor a unique-check field; everything
     * else is grouped. For example, a plain numeric member on numext1 is summed, an enum member on
     * numext2 is grouped, and a member on textext1 is grouped.
     */
    protected static void fixGroupAndSumFileld(EdQueryComInfo edQueryComInfo, Set<String> groupby, List<String> sumfelds) {
        String[] extselects = edQueryComInfo.getExtselects();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null && dimselects.length > 0) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            groupby.addAll(fieldMappedForDims.values());
        }
        if (extselects != null && extselects.length > 0) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            Set<String> enumNums = getEnumExts(edQueryComInfo);

            List<String> uniqueList = getExtModelUniqueFields(edQueryComInfo);
            for (Map.Entry<String, String> map : fieldMappedForCols.entrySet()) {
                if (map.getValue().startsWith("numext") && !enumNums.contains(map.getKey()) && !uniqueList.contains(map.getKey())) {
                    sumfelds.add(map.getValue());
                } else {
                    groupby.add(map.getValue());
                }
            }
        }
    }

    private static Set<String> getEnumExts(EdQueryComInfo edQueryComInfo) {
        // The set holds numbers of ext members whose data type is enum; it is loaded once per
        // thread and kept in the thread cache.
        return (Set<String>) ThreadCache.get("edqsfgasf.dt", () -> {
            Set<String> pns = new HashSet<>();
            QueryServiceHelper.query(DimEntityNumEnum.EXTENDS.getEntityNum(), "number",
                            new QFilter[]{QFilter.of("model =? and datatype = ?", new Object[]{edQueryComInfo.getModelId(), DataTypeEnum.ENUMTP.index})})
                    .forEach(d -> {
                        pns.add(d.getString("number"));
                    });
            return pns;
        });
    }

    private static boolean needSum(EdQueryComInfo edQueryComInfo) {
        // Extend-script commands decide for themselves; the remaining rules apply to other query
        // infos.
        if (edQueryComInfo instanceof QueryCommand) {
            return ((QueryCommand) edQueryComInfo).isNeedSum();
        } else {
            // The cache key joins the first member of each dimension filter without separators, in
            // the map's iteration order.
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String[]> dim2mem : edQueryComInfo.getDimFilter().entrySet()) {
                String[] mems = dim2mem.getValue();
                if (mems != null && mems.length != 0) {
                    sb.append(mems[0]);
                }
            }

            Object isWithCwp = ThreadCache.get("isWithCwp");
            // When the thread is flagged "isWithCwp", rows are summed unless the first audit trail
            // is CWP; this result is not cached.
            if (isWithCwp instanceof Boolean && (Boolean) isWithCwp) {
                return !"CWP".equals((edQueryComInfo.getDimFilter().get("AuditTrail"))[0]);
            } else {
                return (Boolean) ThreadCache.get("ext.needsum" + sb + edQueryComInfo.getDatamodel(), () -> {
                    // Org-save and explicit sum requests always sum; original-data queries and
                    // editable data never do.
                    if (edQueryComInfo.isNeedSum() || edQueryComInfo.isUseForOrgSave()) {
                        return true;
                    } else if (edQueryComInfo.isQueryOriData()) {
                        return false;
                    } else {
                        boolean canedit = isCanEdit(edQueryComInfo, true);
                        if (canedit) {
                            return false;
                        } else {
                            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
                            String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
                            String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
                            String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
                            String orgNumber;
                            // The entity is looked up by its parent_child number, with the parent
                            // taken from the query or else from the tree structure.
                            if (edQueryComInfo.getParentOrg() != null) {
                                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
                            } else {
                                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue);
                                orgNumber = parentOrgBaseNumber + "_" + orgValue;
                            }

                            IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
                            IDNumberTreeNode process = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), processValue);
                            IDNumberTreeNode adt = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atValue);
                            // Summing is needed when a merge-participating group reads a non-leaf
                            // entity, or when the process or audit trail is itself a non-leaf
                            // member.
                            boolean entityneedsum = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) && !entity.isLeaf();
                            return entityneedsum || !process.isLeaf() || !adt.isLeaf();
                        }
                    }
                });
            }
        }
    }

    /**
     * Cached per thread under the first member of each dimension filter, the parent org and the
     * data model. The entity is looked up by its parent_child
     * number. Data counts as editable only when the ExtBizControl status query returns no result.
     */
    private static boolean isCanEdit(EdQueryComInfo edQueryComInfo, boolean isFromNeedSum) {
        // Key part such as "Entity=E1,Process=P1"; a missing or empty filter contributes an empty
        // value after '='.
        String ctxKey = edQueryComInfo.getDimFilter().entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue() == null || e.getValue().length == 0 ? "" : e.getValue()[0]))
                .collect(Collectors.joining(","));
        return (Boolean) ThreadCache.get("ext.isCanEdit" + ctxKey + edQueryComInfo.getParentOrg() + edQueryComInfo.getDatamodel(), () -> {
            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            String processValue = (dimFilter.get(DimTypesEnum.PROCESS.getNumber()))[0];
            String atValue = (dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber()))[0];
            String orgValue = (dimFilter.get(DimTypesEnum.ENTITY.getNumber()))[0];
            String scValue = (dimFilter.get(DimTypesEnum.SCENARIO.getNumber()))[0];
            String yearValue = (dimFilter.get(DimTypesEnum.YEAR.getNumber()))[0];
            String periodValue = (dimFilter.get(DimTypesEnum.PERIOD.getNumber()))[0];
            String curValue = (dimFilter.get(DimTypesEnum.CURRENCY.getNumber()))[0];
            String orgNumber;
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue);
                orgNumber = parentOrgBaseNumber + "_" + orgValue;
            }

            QueryStatusCommandInfo comm = new QueryStatusCommandInfo(edQueryComInfo.getModelNum());
            // Entity and currency are fixed, and the other five context dimensions are crossed
            // with one member each.
            comm.addFixDimension(DimTypesEnum.ENTITY.getNumber(), orgNumber);
            comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), curValue);
            comm.setCrossDimensions(Arrays.asList(
                    DimTypesEnum.PROCESS.getNumber(),
                    DimTypesEnum.AUDITTRIAL.getNumber(),
                    DimTypesEnum.SCENARIO.getNumber(),
                    DimTypesEnum.YEAR.getNumber(),
                    DimTypesEnum.PERIOD.getNumber()
            ));

            comm.addCrossMembers(Arrays.asList(processValue, atValue, scValue, yearValue, periodValue));

            comm.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode()));
            comm.setBizGroupInMerge(edQueryComInfo.getGroupObject().getBoolean("isparticipmerge"));
            comm.setFromNeedSum(isFromNeedSum);

            BizStatusContext extCT = new BizStatusContext(comm);
            extCT.setExtendInfo(new ExtendInfo(edQueryComInfo.getDatamodel(), edQueryComInfo.getExtGroup()));
            Map<String, StatusResult> re = BizStatusServer.queryStatus(extCT);
            return re.isEmpty();
        });
    }

    protected boolean isProcessOnEIRpt(String process) {
        // True for Process, CCTotal, CC, PRPT, ARPT, ERpt, EIRpt, Rpt and IRpt.
        return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt!EIRpt".split("!")).contains(process)
                || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt!IRpt".split("!")).contains(process);
    }

    protected boolean isAuditTrailOnEntityInput(String process) {
        // The argument is an audit-trail number; true for AuditTrail, ATTotal, RptDS and
        // EntityInput.
        return Arrays.asList("AuditTrail!ATTotal!RptDS!EntityInput".split("!")).contains(process);
    }

    /**
     * Called twice: with true it adds filters only for changeDim dimensions, and with false only
     * for the rest. Nothing is added when there is no dimension mapping. Intercompany and
     * my-company filters switch to "not in" over the unselected members when more than half are
     * selected. For example, with 100 members and 70 selected, 30 < 70 gives "not in" those 30.
     * With 40 selected, 60 ≥ 40 keeps "in" those 40.
     */
    protected static void setDimfilter(EdQueryComInfo edQueryComInfo, QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, boolean setChangeDim) {
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                boolean canset = setChangeDim == changeDim.contains(dimNumber);
                if (canset) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)
                            || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
                        Map<Long, IDNumberTreeNode> allNodeFromCache = null;

                        allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());

                        int memberSize = allNodeFromCache.size();
                        if (memberSize - filterValue.length < filterValue.length) {
                            Set<String> in_Filter = Sets.newHashSet(filterValue);
                            Set<String> numbers = allNodeFromCache.values().stream()
                                    .map(v -> v.getNumber()).collect(Collectors.toSet());

                            numbers.removeAll(in_Filter);
                            qFilter.and(mapped, "not in", numbers);
                        } else {
                            qFilter.and(mapped, "in", filterValue);
                        }

                    } else {
                        qFilter.and(mapped, "in", filterValue);
                    }
                }
            });
        }
    }

    /**
     * Returns the org's own number plus, for each merging descendant, both its number and
     * parent_number. Org saves take only direct children; other queries take all descendants.
     */
    protected Set<String> getAllChildMergeOrg(EdQueryComInfo edQueryComInfo, String orgNum, IDNumberTreeNode entity) {
        Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
        Set<String> allOrgNums = Sets.newHashSet(orgNum);
        if (edQueryComInfo.isUseForOrgSave()) {
            getAllOrgNums(entity.getChildren(), allOrgNums, notMergeSet);
        } else {
            getAllOrgNums(entity.getAllChildren(), allOrgNums, notMergeSet);
        }
        return allOrgNums;
    }

    /**
     * Scenario, year and period come from the first member of each filter. The result combines the
     * merge-control exclusions under this entity with the CSTE subtrees found by filterNoMergeSet.
     */
    private Set<Long> getNotMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity) {
        IDNumberTreeNode scenario = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.SCENARIO.getNumber(),
                (edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber()))[0]);
        IDNumberTreeNode year = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.YEAR.getNumber(),
                (edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber()))[0]);
        IDNumberTreeNode period = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PERIOD.getNumber(), (edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber()))[0]);
        Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(edQueryComInfo.getModelId(), scenario.getId()
                , year.getId(), period.getId(), entity.getLongNumber());
        filterNoMergeSet(edQueryComInfo, entity, scenario, year, period, notMergeSet);
        return notMergeSet;
    }

    protected void filterNoMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity, IDNumberTreeNode scenario, IDNumberTreeNode year, IDNumberTreeNode period, Set<Long> notMergeSet) {
        // Only non-leaf entities in merge-participating groups add CSTE subtrees; merge data
        // sources are keyed by org id and converted to numbers first.
        if (!entity.isLeaf()) {
            if (edQueryComInfo.getGroupObject().getBoolean("isparticipmerge")) {
                Map<Long, String> mdsSourceMap = MergeControlHelper.geAllMergeDs(edQueryComInfo.getModelId(), scenario.getId()
                        , year.getId(), period.getId());
                Map<String, String> mdNumberSourceMap = new HashMap<>(mdsSourceMap.size());
                for (Map.Entry<Long, String> entry : mdsSourceMap.entrySet()) {
                    mdNumberSourceMap.put(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), entry.getKey()).getNumber(), entry.getValue());
                }
                getNoMergeOrg(mdNumberSourceMap, notMergeSet, entity);
            }

        }
    }

    /**
     * If the entity's data source is CSTE, all its descendants are excluded. Otherwise each CSTE
     * child has its descendants excluded but stays itself, and the other children are searched
     * recursively. For example, in E → {A(CSTE) → {A1}, B → {B1}}, A1 is excluded and the search
     * continues into B.
     */
    public void getNoMergeOrg(Map<String, String> mdsSourceMap, Set<Long> notMergeSet, IDNumberTreeNode entity) {
        if (MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(entity.getNumber()))) {
            for (IDNumberTreeNode allChild : entity.getAllChildren()) {
                notMergeSet.add(allChild.getId());
            }
            return;
        } else {
            for (IDNumberTreeNode child : entity.getChildren()) {
                if (mdsSourceMap.get(child.getNumber()) != null
                        && MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(child.getNumber()))) {
                    for (IDNumberTreeNode allChild : child.getAllChildren()) {
                        notMergeSet.add(allChild.getId());
                    }
                    continue;
                }
                getNoMergeOrg(mdsSourceMap, notMergeSet, child);
            }
        }


    }

    /**
     * Skips excluded ids and adds both number and parent_number for the rest. An id is returned
     * and added to orgSetForOrder only the first time its number is seen on this instance.
     */
    protected Map<String, Long> getAllOrgNums(List<IDNumberTreeNode> allChildrens, Set<String> allOrgNums, Set<Long> notMergeSet) {
        Map<String, Long> numbertoid = new HashMap<>();
        if (orgNumSetForOrder == null) {
            orgNumSetForOrder = new HashSet<>(16);
        }
        for (IDNumberTreeNode idNumberTreeNode : allChildrens) {
            if (notMergeSet.contains(idNumberTreeNode.getId())) {
                continue;
            }

            String parentNumber = idNumberTreeNode.getParent().getNumber();
            String number = idNumberTreeNode.getNumber();
            allOrgNums.add(number);
            allOrgNums.add(parentNumber + "_" + number);
            if (orgNumSetForOrder.add(number)) {
                numbertoid.putIfAbsent(number, idNumberTreeNode.getId());
            }
        }
        if (orgSetForOrder == null) {
            orgSetForOrder = new HashSet<>(16);
        }
        orgSetForOrder.addAll(numbertoid.values());
        return numbertoid;
    }

    /**
     * Builds the select list in selection order, e.g. dim Entity→org and ext A→numext1 give
     * "id,sid,org,numext1,modifydate", or "org,numext1,modifydate" when summing. modifydate is
     * kept even when summing because groupAndSum can order by it before grouping.
     */
    protected String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
        StringJoiner stringJoiner = new StringJoiner(",");
        if (!needSum) {
            stringJoiner.add("id").add("sid");
        }
        String[] dimSelects = edQueryComInfo.getDimselects();
        if (dimSelects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
            Arrays.stream(dimSelects).forEach(dimSelect -> {
                stringJoiner.add(fieldMappedForDims.get(dimSelect));
            });
        }
        String[] extSelects = edQueryComInfo.getExtselects();
        if (extSelects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
            Arrays.stream(extSelects).forEach(extSelect -> {
                stringJoiner.add(fieldMappedForCols.get(extSelect));
            });
        }
        stringJoiner.add("modifydate");
        return stringJoiner.toString();
    }

    /**
     * needSum is evaluated again here, usually from the per-thread cache; id and sid are read only
     * when rows were not grouped, because grouped rows lack those columns.
     */
    public EDRow[] fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        if (dynamicObjects.size() == 0) {
            return new EDRow[0];
        }
        EDRow[] rows = new EDRow[dynamicObjects.size()];
        Map<String, String> fieldMappedForCols = getFieldMappedForCols(edCommandInfo);
        Map<String, String> fieldMappedForDims = getFieldMappedForDims(edCommandInfo);
        boolean needSum = needSum(edCommandInfo);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Row dynamicObject = dynamicObjects.get(i);
            EDRow row = getEdRow(edCommandInfo, fieldMappedForCols, fieldMappedForDims, dynamicObject);
            if (!needSum) {
                row.setPkId(dynamicObject.getLong("id"));
                row.setSpkId(dynamicObject.getString("sid"));
            }
            rows[i] = row;
        }
        return rows;
    }

    /**
     * Returns null when no dimensions are selected; getEdRow accepts null maps.
     */
    public Map<String, String> getFieldMappedForDims(EdQueryComInfo edCommandInfo) {
        String[] dimSelects = edCommandInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimSelects != null) {
            fieldMappedForDims = edCommandInfo.getFieldMappedForDims(dimSelects);
        }
        return fieldMappedForDims;
    }

    public Map<String, String> getFieldMappedForCols(EdQueryComInfo edCommandInfo) {
        String[] extSelects = edCommandInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        if (extSelects != null) {
            fieldMappedForCols = edCommandInfo.getFieldMappedForCols(extSelects);
        }
        return fieldMappedForCols;
    }

    protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> mfc, Map<String, String> mfd, Row dbrow) {
        return getEdRow(comInfo, mfc, mfd, dbrow, null);
    }

    /**
     * Walks the metadata columns in order and looks each one up first in the ext map, then in the
     * dim map. Unmapped columns, and columns for which defaultValue returns true, add no value, so
     * a row's values follow the mapped columns only. Dates become OA date numbers when isTransDate
     * is set.
     */
    protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> mfc, Map<String, String> mfd, Row dbrow,
            BiPredicate<EDRow, String> defaultValue) {
        EDRow row;
        if (comInfo instanceof QueryCommand) {
            row = new ExtendRow(metaData);
        } else {
            row = new EDRow(metaData);
        }
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        for (EDColumn edColumn : colMetaDatas) {
            String dimNumber = edColumn.getMdName();
            String mapped = null;
            if (mfc != null) {
                mapped = mfc.get(dimNumber);
            }
            if (StringUtils.isEmpty(mapped) && mfd != null) {
                mapped = mfd.get(dimNumber);
            }
            if (mapped != null && (defaultValue == null || !defaultValue.test(row, dimNumber))) {
                Object v;
                // External queries fill SourceEntity from the raw entity column rather than its
                // mapped field.
                if (mfd != null && comInfo.isExternal() && dimNumber.equals(SOURCEENTITY)) {
                    v = dbrow.get(ENTITYSIGNFORDB);
                } else {
                    v = dbrow.get(mapped);
                }
                if (comInfo.isTransDate() && v instanceof Date) {
                    row.addValue(DateTimeUtils.convertToOADate(dbrow.getDate(mapped)));
                } else {
                    row.addValue(v);
                }
            }
        }
        return row;
    }

    // Collects the member and its descendants whose aggregation operator is ADD.
    protected Set<String> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
        // The result may be empty when neither the member nor any descendant has the ADD operator;
        // getSimpleMap then falls back to the member number itself.
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
        Set<String> numbers = Sets.newHashSet();
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())) {
                numbers.add(idNumberTreeNode.getNumber());
            }
        }
        if (AggOprtEnum.ADD.name.equals(memberByNumber.getAggOprt())) {
            numbers.add(memberByNumber.getNumber());
        }
        return numbers;
    }

    /**
     * ERpt→Rpt, EIRpt→IRpt, ERAdj→RAdj; any other process, e.g. CT, is returned unchanged.
     */
    public static String getSwitchProcess(String process) {
        if (processByRpt.contains(process)) {
            switch (process) {
                case "ERpt":
                    return "Rpt";
                case "EIRpt":
                    return "IRpt";
                case "ERAdj":
                    return "RAdj";
                default:
                    return "Rpt";
            }
        }
        return process;
    }

    /**
     * get Ext model Unique fields
     *
     * @return numbers of the fields marked for unique check
     */
    public static List<String> getExtModelUniqueFields(EdQueryComInfo edQueryComInfo) {
        // Cached globally under "edqs" + model id + data model, e.g. model 12 and data model "DM"
        // give "edqs12DM". The ext model is found by data-model number within the model.
        return (List<String>) GlobalCacheServiceHelper.getOrLoadNode("edqs" + edQueryComInfo.getModelId() + edQueryComInfo.getDatamodel(), () -> {
            QFilter extModelFileter = new QFilter("number", "=", edQueryComInfo.getDatamodel());
            extModelFileter.and(new QFilter("model", "=", edQueryComInfo.getModelId()));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extModelFileter});
            ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
            List<FieldEntry> fieldList = extModel.getFieldEntry();
            List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
            return uniqueList;
        });
    }

    /**
     * Original-data queries filter each dimension directly. Other queries cross entity, process
     * and audit trail, and expand every combination through the merge-org rules into org → process
     * → audit-trail sets. Those sets are merged per org and compressed into OR-ed "in" groups,
     * then ANDed with model number, data model and the remaining dimension and column filters.
     * When the isRptFilterExtDim parameter is on, the ext-association filter is ANDed on as well.
     */
    private QFilter getQueryFilter(EdQueryComInfo edQueryComInfo) {
        QFilter lastFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber());
        QFilter extAssoDimFilter = null;
        if (ParamSettingServiceHelper.getBoolean(edQueryComInfo.getModelId(), "isRptFilterExtDim")) {
            Map<String, MultiF7Results> results =
                    ExtDataUtil.getMultiF7ValueByExtMems(Lists.newArrayList(edQueryComInfo.getExtselects()), edQueryComInfo.getModelId());
            extAssoDimFilter = getExtAssoDimFilters(edQueryComInfo, results, edQueryComInfo.getModelId());
        }

        if (edQueryComInfo.isQueryOriData()) {
            QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber()).and("datamodel", "=", edQueryComInfo.getDatamodel());
            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
            // The changeDim dimensions are added first and all other dimensions second.
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, true);
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, false);

            if (edQueryComInfo.getCustomFilter() != null) {
                qFilter.and(edQueryComInfo.getCustomFilter());
            }
            return qFilter.and(extAssoDimFilter);
        } else {
            Map<String, List<Pair<String, String>>> pairs = new HashMap<>();
            Map<String, List<String>> ctxDimMap = new HashMap<>();
            // Only entity, process and audit trail are crossed; checkQueryInfo guarantees all
            // three are present.
            for (Entry<String, String[]> filter : edQueryComInfo.getDimFilter().entrySet()) {
                if (changeDim.contains(filter.getKey())) {
                    List<String> values = Arrays.asList(filter.getValue());
                    ctxDimMap.put(filter.getKey(), values);
                }
            }
            // For example, entities E1 and E2, process P1 and audit trails A1 and A2 give
            // E1→[(P1,A1),(P1,A2)] and E2→[(P1,A1),(P1,A2)].
            ctxDimMap.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity -> {
                List<Pair<String, String>> list = new ArrayList<>();
                ctxDimMap.get(DimTypesEnum.PROCESS.getNumber()).forEach(process -> {
                    ctxDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).forEach(auditTrail -> {
                        list.add(Pair.onePair(process, auditTrail));
                    });
                });
                pairs.put(entity, list);
            });
            QFilter tempFilter = null;
            Map<String, Map<String, Set<String>>> mapping = new HashMap<>(16);
            //Stat the mapping relations between Entity, process, and audit.
            for (Entry<String, List<Pair<String, String>>> pairMap : pairs.entrySet()) {
                String entity = pairMap.getKey();
                // The node may be a specific occurrence chosen through the main org or the
                // multi-org map, not just the first match by number.
                IDNumberTreeNode entityNode = getSourceEntityMember(entity, edQueryComInfo);
                for (Pair<String, String> pair : pairMap.getValue()) {
                    //ERpt->Rpt EIRpt->IRpt ERAdj->RAdj
                    String process = getSwitchProcess(pair.p1);
                    String aduittrial = pair.p2;
                    Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityNode, process, aduittrial, edQueryComInfo);

                    // Pairs for the same org arrive separately, so their process → audit-trail
                    // maps must be unioned here before compression.
                    for (Entry<String, Map<String, Set<String>>> mapEntry : mappingFilter.entrySet()) {
                        // Results for the same org from different pairs are merged. Audit trails
                        // of a process already present are merged into a new set for it; new
                        // processes are put as they are.
                        if (mapping.containsKey(mapEntry.getKey())) {
                            Map<String, Set<String>> map = mapping.get(mapEntry.getKey());
                            for (Entry<String, Set<String>> entry : mapEntry.getValue().entrySet()) {
                                Set<String> strings = map.get(entry.getKey());
                                if (strings != null) {
                                    Set<String> merged = new HashSet<>(strings);
                                    merged.addAll(entry.getValue());
                                    map.put(entry.getKey(), merged);
                                } else {
                                    map.put(entry.getKey(), entry.getValue());
                                }
                            }
                        } else {
                            mapping.put(mapEntry.getKey(), mapEntry.getValue());
                        }
                    }
                }
            }
            // If no combination produced any org, the filter "1 != 1" returns no rows.
            if (mapping.isEmpty()) {
                return new QFilter("1", "!=", 1);
            }
            // Each group becomes (org in …, process in …, audittrail in …), and the groups are
            // OR-ed together.
            List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> list = reorganizeMapping(mapping);
            for (Pair<Set<String>, Pair<Set<String>, Set<String>>> pairPair : list) {
                if (tempFilter == null) {
                    tempFilter = mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo);
                } else {
                    tempFilter.or(mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo));
                }
            }
            // addOtherFilter returns nothing and adds its conditions by calling and on the filter
            // it is given.
            addOtherFilter(edQueryComInfo, lastFilter.and(tempFilter));
            return lastFilter.and(extAssoDimFilter);
        }


    }

    /**
     * ANDs one "in" filter per associated ext member over its mapped column; the result is null
     * when there are no members.
     */
    public static QFilter getExtAssoDimFilters(EdQueryComInfo edQueryComInfo, Map<String, MultiF7Results> results,
                                               long modelId) {
        QFilter filter = null;
        Map<String, String> assoExtFieldMap = edQueryComInfo.getFieldMappedForCols(results.keySet().toArray(new String[0]));
        for (Entry<String, MultiF7Results> entry : results.entrySet()) {
            Set<String> members = getExtAssoDimFilter(entry.getKey(), modelId);
            QFilter membFilter = new QFilter(assoExtFieldMap.get(entry.getKey()), "in", members);
            filter = filter == null ? membFilter : filter.and(membFilter);
        }
        return filter;
    }

    /**
     * 查询扩展属性关联维度的成员，支持浮动成员
     */
    public static Set<String> getExtAssoDimFilter(String colNum, long modelId) {
        // With no associated dimension the member set is empty.
        MultiF7Results multiF7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(colNum, modelId);
        DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
        if (dimDy == null) {
            return new HashSet<>(16);
        }
        QFilter filter = null;
        String dimNum = dimDy.getString("number");
        List<DynaMembScopeInfo> scope = getDynaMembScopeInfos(multiF7ValueByExtMem);
        try {
            // Builds the float filter from the member scopes; if that fails (logged) or yields
            // null, all members of the dimension are used instead.
            filter = TemplateFloatUtil.getFloatQFilter(modelId, dimDy.getLong("id"),
                    scope, dimNum, "bcm_cslreportprocess");
        } catch (Exception e) {
            LOG.error(e);
        }
        if (filter == null) {
            filter = new QFilter("dimension", "=", dimDy.get("id"));
        }

        String memberModel = dimDy.getString("memberModel");

        DynamicObjectCollection doc = QueryServiceHelper.query(memberModel, "number", filter.toArray());
        return doc.stream().map(m -> m.getString("number")).collect(Collectors.toSet());
    }

    /**
     * The third DynaMembScopeInfo argument is false for results with pid 0 and true otherwise; an
     * empty list is returned when there is no dimension.
     */
    public static List<DynaMembScopeInfo> getDynaMembScopeInfos(MultiF7Results multiF7ValueByExtMem) {
        DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
        List<DynaMembScopeInfo> scope = new ArrayList<>(16);
        if (dimDy == null) {
            return scope;
        }
        String memberModel = dimDy.getString("memberModel");
        String dimNum = dimDy.getString("number");
        String dimName = dimDy.getString("name");
        IDimension dimension = new Dimension(dimName, dimNum, memberModel);
        for (MultiF7Result multiF7Result : multiF7ValueByExtMem.getList()) {
            DimMember mem = new DimMember(multiF7Result.getName(), multiF7Result.getNumber(), "", dimension);
            if (multiF7Result.getPid() == 0) {
                mem.setId(multiF7Result.getId());
                scope.add(new DynaMembScopeInfo(mem, multiF7Result.getScope(), false));
            } else {
                mem.setId(multiF7Result.getId());
                scope.add(new DynaMembScopeInfo(mem, multiF7Result.getScope(), true));
            }
        }
        return scope;
    }

    private QFilter mappingToFilter(Set<String> org, Set<String> process, Set<String> auditTrail,
                                    EdQueryComInfo edQueryComInfo) {
        // Selected orgNum
        if (org.isEmpty()) {
            // An empty org set gives "1 = 1"; inside the OR built by getQueryFilter, that one
            // group lets every org, process and audit trail through.
            return new QFilter("1", "=", 1);
        }
        QFilter filter = new QFilter("org", "in", org);
        filter.and("process", "in", process)
                .and("audittrail", "in", auditTrail);
        return filter;
    }

    protected void addOtherFilter(EdQueryComInfo edQueryComInfo, QFilter filter) {
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(edQueryComInfo.getDimFilter().keySet().toArray(new String[0]));
        // Every ordinary query is restricted to the query's data model.
        filter.and("datamodel", "=", edQueryComInfo.getDatamodel());

        // Extend-script commands filter the index dimensions with their own compare operator per
        // dimension.
        if (edQueryComInfo instanceof QueryCommand) {
            if (fieldMappedForDims.size() != 0) {
                for (Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                    String dimNumber = entry.getKey();
                    String[] filterValue = entry.getValue();
                    if (INDEX_DIM.contains(dimNumber)) {
                        String mapped = fieldMappedForDims.get(dimNumber);
                        String qcp = ((QueryCommand) edQueryComInfo).getDimQcpMap().get(dimNumber);
                        if (filterValue != null) {
                            // A comma list in the first value is split, e.g. "P1,P2" becomes
                            // {"P1","P2"}; otherwise the whole array is used.
                            if (filterValue[0].contains(",")) {
                                filter.and(mapped, qcp, filterValue[0].split(","));
                            } else {
                                filter.and(mapped, qcp, filterValue);
                            }
                        }
                    }
                }
            }
        } else {
            for (Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                String dimNumber = entry.getKey();
                String[] filterValue = entry.getValue();
                if (INDEX_DIM.contains(dimNumber)) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
                        // Currency placeholders are replaced by the concrete currencies of the
                        // queried entities before filtering.
                        filterValue = transferCurrency(edQueryComInfo);
                    }
                    filter.and(mapped, "in", filterValue);
                }
            }
            for (Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                String dimNumber = entry.getKey();
                String[] filterValue = entry.getValue();
                if (!ctxDim.contains(dimNumber)) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)
                            || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
                        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
                        int memberSize = allNodeFromCache.size();
                        // Same rule as setDimfilter: when more than half the members are selected,
                        // the filter becomes "not in" over the unselected numbers.
                        if (memberSize - filterValue.length < filterValue.length) {
                            Set<String> in_Filter = Sets.newHashSet(filterValue);
                            Set<String> numbers = allNodeFromCache.values().stream()
                                    .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                            numbers.removeAll(in_Filter);
                            filter.and(mapped, "not in", numbers);
                        } else {
                            filter.and(mapped, "in", filterValue);
                        }
                    } else {
                        filter.and(mapped, "in", filterValue);
                    }
                }
            }
        }
        // Ext-column filters are ANDed as "in" filters on their mapped columns.
        Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilter().keySet().toArray(new String[0]));
        if (fieldMappedForCols.size() != 0) {
            edQueryComInfo.getFilter().forEach((colNumber, filterValue) -> {
                String mapped = fieldMappedForCols.get(colNumber);
                filter.and(mapped, "in", filterValue);
            });
        }

        if (edQueryComInfo.getCustomFilter() != null) {
            filter.and(edQueryComInfo.getCustomFilter());
        }
    }

    private String[] transferCurrency(EdQueryComInfo edQueryComInfo) {
        // 按组织转换币种
        String[] curs = edQueryComInfo.getDimFilter().get(DimTypesEnum.CURRENCY.getNumber());
        // Translation happens only when DC, EC or PC appears among the currencies; otherwise they
        // pass through unchanged.
        if (considerCurrency(edQueryComInfo)) {
            Set<String> newCurs = new HashSet<>(16);
            String[] entities = edQueryComInfo.getDimFilter().get(DimTypesEnum.ENTITY.getNumber());
            for (String entity : entities) {
                newCurs.addAll(getCurrencyByEntity(edQueryComInfo, entity));
            }
            return newCurs.toArray(new String[0]);
        }
        return curs;
    }

    /**
     * The entity node is chosen from the multi-org map first, then the main org id, then the
     * parent_entity number, then the plain number. Each node × process × currency is translated,
     * and the currency part of the result is collected. For example, one node, process P and
     * currencies DC and EC give at most two currencies.
     */
    public Set<String> getCurrencyByEntity(EdQueryComInfo edQueryComInfo, String entity) {
        long mainOrgId = edQueryComInfo.getMainOrgId();
        String parentOrg = edQueryComInfo.getParentOrg();
        Map<String, List<Long>> mulOrgNumMap = edQueryComInfo.getMulOrgNumMap();
        List<IDNumberTreeNode> entityNodes = new ArrayList<>(10);
        String[] process = edQueryComInfo.getDimFilter().get(DimTypesEnum.PROCESS.getNumber());
        Set<String> newCurs = new HashSet<>(16);
        String[] curs = edQueryComInfo.getDimFilter().get(DimTypesEnum.CURRENCY.getNumber());

        if (edQueryComInfo.isMultiOrg() && mulOrgNumMap.containsKey(entity)) {
            mulOrgNumMap.get(entity).forEach(id -> {
                entityNodes.add(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), id));
            });
        } else if (mainOrgId != 0) {
            entityNodes.add(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), mainOrgId));
        } else if (StringUtils.isNotEmpty(parentOrg)) {
            entityNodes.add(MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), parentOrg + "_" + entity));
        } else {
            entityNodes.add(MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), entity));
        }
        for (IDNumberTreeNode entityNode : entityNodes) {
            for (String pro : process) {
                for (String cur : curs) {
                    newCurs.add(TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, edQueryComInfo.getModelId(), pro, cur).p2);
                }
            }
        }

        return newCurs;
    }

    /**
     * True when any of the DC, EC or PC placeholder currencies is selected.
     */
    protected boolean considerCurrency(EdQueryComInfo edQueryComInfo) {
        HashSet<String> curSet = Sets.newHashSet(edQueryComInfo.getDimFilter().get(DimTypesEnum.CURRENCY.getNumber()));
        return curSet.contains(CurrencyEnum.DC.getNumber()) || curSet.contains(CurrencyEnum.EC.getNumber())
                || curSet.contains(CurrencyEnum.PC.getNumber());
    }

    /**
     * The reorganized mapping relationship is used to filter entities ,  processes and auditrails.
     * In order to reduce the number of filter items, avoid generating too many ORs.
     * The main conditional item in the long term is 'in'
     *
     * @return List<Pair < Set < String>, Pair < Set < String>, Set < String>>>
     */
    private List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> reorganizeMapping(Map<String, Map<String, Set<String>>> map) {
        // Step one, per org, groups processes that have equal audit-trail sets. Step two groups
        // orgs whose (process set, audit-trail set) pairs are equal. For example, E1 {P1→[A],
        // P2→[A]} and E2 {P1→[A], P2→[A]} both reduce to ({P1,P2},{A}) and become the single entry
        // ({E1,E2},({P1,P2},{A})).
        Map<String, List<Pair<Set<String>, Set<String>>>> first = new HashMap<>(8);
        /*{Entity1=[
         * AuditTrail - Process,
         * 1 - {Process7=[ATTotal], Process6=[ATTotal], Process5=[ATTotal], Process3=[ATTotal], Process2=[ATTotal], Process=[ATTotal]},
         * 2 - {Process2=[RptDS], Process3=[RptDS]},
         * 3 - {Process4=[DataCollection]}],
         * Entity1_Entity6=[
         * A - {Process2=[ATTotal], Process3=[ATTotal], Process=[ATTotal], Process5=[ATTotal]},
         * B - {Process7=[ATTotal], Process6=[ATTotal]},
         * C - {Process4=[DataCollection]},
         * D - {Process2=[RptDS], Process=[RptDS]}]}*/
        for (Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            List<Pair<Set<String>, Set<String>>> list = new LinkedList<>();
            for (Entry<String, Set<String>> pair : entry.getValue().entrySet()) {
                Set<String> src = null;
                for (Pair<Set<String>, Set<String>> tarPair : list) {
                    // Sets count as equal when they have the same size and one contains all of the
                    // other.
                    if (tarPair.p2.size() == pair.getValue().size() && tarPair.p2.containsAll(pair.getValue())) {
                        src = tarPair.p1;
                        tarPair.p1.add(pair.getKey());
                        break;
                    }
                }
                if (src == null) {
                    // Fresh sets are created so adding processes to a group never changes the maps
                    // passed in.
                    list.add(Pair.onePair(new HashSet<>(Collections.singletonList(pair.getKey())), new HashSet<>(pair.getValue())));
                }
            }
            first.put(entry.getKey(), list);
        }
        /*         {Entity1_Entity6=[AuditTrail - Process, C - [DataCollection],
              D - [RptDS], A - [ATTotal], B - [ATTotal]],
              Entity1=[AuditTrail - Process, 3 - [DataCollection],
              2 - [RptDS], 1 - [ATTotal]]}*/
        List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> second = new ArrayList<>();
        for (Entry<String, List<Pair<Set<String>, Set<String>>>> entry : first.entrySet()) {
            List<Pair<Set<String>, Set<String>>> val = entry.getValue();
            for (Pair<Set<String>, Set<String>> setSetPair : val) {
                Set<String> src = null;
                for (Pair<Set<String>, Pair<Set<String>, Set<String>>> temp : second) {
                    // Both the process set and the audit-trail set must match before this org
                    // joins an existing group.
                    if (temp.p2.p1.size() == setSetPair.p1.size()
                            && temp.p2.p1.containsAll(setSetPair.p1)
                            && temp.p2.p2.size() == setSetPair.p2.size()
                            && temp.p2.p2.containsAll(setSetPair.p2)) {
                        src = temp.p1;
                        temp.p1.add(entry.getKey());
                        break;
                    }
                }
                if (src == null) {
                    second.add(Pair.onePair(new HashSet<>(Collections.singletonList(entry.getKey())), setSetPair));
                }
            }
        }
        return second;
    }

    /**
     * A leaf entity just expands process and audit trail. When the group does not take part in
     * merging and this is no org save, CT-family processes other than CSTE use getCTDirectMap.
     * Otherwise CCTotal-family processes use getCCTotalMap, CT-family ones getCTMap, and anything
     * else the simple expansion.
     */
    public Map<String, Map<String, Set<String>>> getMappingFilter(IDNumberTreeNode entityNode, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {

        Map<String, Map<String, Set<String>>> map = new HashMap<>();
        if (entityNode.isLeaf()) {
            map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
        } else if (!edQueryComInfo.getGroupObject().getBoolean("isparticipmerge") && !edQueryComInfo.isUseForOrgSave()) {

            List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
            // The family holds CT itself and all its descendants.
            if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber())) && !"CSTE".equals(process)) {
                map = getCTDirectMap(entityNode, process, auditTrail, edQueryComInfo);
            } else {
                map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        } else {
            List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CCTotal"));
            if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber()))) {
                map = getCCTotalMap(entityNode, process, auditTrail, edQueryComInfo);
            } else {
                bpProcessAndSelf = getBPProcessAndSelf(MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
                if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber())) && !"CSTE".equals(process)) {
                    map = getCTMap(entityNode, process, auditTrail, edQueryComInfo);
                } else {
                    map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
                }
            }
        }
        // Relation processes are also stored under parent_son numbers: one key per multi-org
        // member, otherwise the node's own. That entry replaces any earlier entry with the same
        // key.
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            if (edQueryComInfo.getMulOrgNumMap().containsKey(entityNode.getNumber())) {
                // 多组织时按每个组织成员的父_子编码取数
                List<Long> mems = edQueryComInfo.getMulOrgNumMap().get(entityNode.getNumber());
                for (Long mem : mems) {
                    String entity = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), mem).getParent_SonNumber();
                    map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                }

            } else {
                // 按父_子编码取数
                map.put(entityNode.getParent_SonNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        }

        return map;
    }

    private Map<String, Map<String, Set<String>>> getCCTotalMap(IDNumberTreeNode entityNode, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
        // Only a process on the EIRpt list combined with an EntityInput-family audit trail expands
        // into the merge-org children.
        if (isProcessOnEIRpt(process)) {
            if (isAuditTrailOnEntityInput(auditTrail)) {
                map = getMergeOrgIrptEntityInput(entityNode, process, auditTrail, edQueryComInfo);
            } else {
                map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        } else {
            map.put(entityNode.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
        }
        return map;
    }

    /**
     * Maps a CT-family process for a non-participating group onto the parent and its merging
     * direct children. Each case turns the total process into its base processes and adjusts the
     * audit trail. Relation base processes are keyed parent_child, and DADJ/DEJE stay on the
     * parent.
     */
    private Map<String, Map<String, Set<String>>> getCTDirectMap(IDNumberTreeNode entityMem, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
        List<IDNumberTreeNode> children = new ArrayList<>(entityMem.getChildren());
        // Only direct children that are still in the merge set are used.
        children.removeIf(child -> !allOrgNums.contains(child.getNumber()));
        List<String> bps = getCommonBps(process);
        switch (process) {
            case "SRPT":
                // For SRPT at ATTotal, each child gets IRpt and RAdj. RptDS maps to IRpt at
                // ATTotal, and input-type audit trails to IRpt at the same trail. Any other audit
                // trail maps to RAdj.
                if ("ATTotal".equals(auditTrail)) {
                    for (String bp : bps) {
                        getCommonNoMergeModel(entityMem.getNumber(), auditTrail, edQueryComInfo, map, children, bp);
                    }
                } else if ("RptDS".equals(auditTrail)) {
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                    }
                } else if ("EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                    }
                } else {
                    getCommonNoMergeModel(entityMem.getNumber(), auditTrail, edQueryComInfo, map, children, "RAdj");
                }
                break;
            case "CT":
                // For CT at ATTotal, all eight base processes are added. Other non-input audit
                // trails skip IRpt, and ADJE is widened to ATTotal.
                if ("ATTotal".equals(auditTrail)) {
                    for (String bp : bps) {
                        getCommonNoMergeModel(entityMem.getNumber(), auditTrail, edQueryComInfo, map, children, bp);
                    }
                } else if ("RptDS".equals(auditTrail)) {
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                    }
                } else if ("EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif"
                        .equals(auditTrail)) {
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                    }
                } else {
                    for (String bp : bps) {
                        if ("IRpt".equals(bp)) {
                            continue;
                        }
                        String tempAT = "ADJE".equals(auditTrail) ? "ATTotal" : auditTrail;
                        getCommonNoMergeModel(entityMem.getNumber(), tempAT, edQueryComInfo, map, children, bp);
                    }
                }
                break;
            case "ADJT":
            case "SADJ":
            case "SCADJ":
            case "SCCADJ":
            case "EJET":
            case "SEJE":
                // Adjustment and elimination totals add nothing for RptDS or input audit trails.
                // For other trails, ATTotal is narrowed to ADJE.
                if (!("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail))) {
                    for (String bp : bps) {
                        String tempAT = "ATTotal".equals(auditTrail) ? "ADJE" : auditTrail;
                        getCommonNoMergeModel(entityMem.getNumber(), tempAT, edQueryComInfo, map, children, bp);
                    }
                }
                break;
            case "DEJE":
            case "DADJ":
                // The value sets share one instance, and RptDS with its direct children is removed
                // from each set.
                Map<String, Set<String>> simpleMap = getSimpleMap(process, auditTrail, edQueryComInfo);
                for (Set<String> value : simpleMap.values()) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                            SysDimensionEnum.AuditTrail.getNumber(), "RptDS");
                    value.remove(node.getNumber());
                    if (!node.isLeaf()) {
                        for (IDNumberTreeNode child : node.getChildren()) {
                            value.remove(child.getNumber());
                        }
                    }
                }
                map.put(entityMem.getNumber(), simpleMap);
                break;
            default:
                map.put(entityMem.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
                break;
        }


        return map;
    }

    /**
     * DADJ and DEJE are stored on the parent. Other base processes go to each child, keyed
     * parent_child for relation processes. putAll merges into an existing entry, replacing
     * audit-trail sets of the same process.
     */
    private void getCommonNoMergeModel(String entity, String auditTrail, EdQueryComInfo edQueryComInfo, Map<String, Map<String, Set<String>>> map, List<IDNumberTreeNode> children, String bp) {
        if ("DADJ".equals(bp) || "DEJE".equals(bp)) {
            map.putIfAbsent(entity, new HashMap<>(16));
            map.get(entity).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
        } else {
            for (IDNumberTreeNode child : children) {
                String key = child.getNumber();
                if (OrgRelaProcessMembPool.isRelaProcess(bp)) {
                    key = entity + "_" + child.getNumber();
                }
                map.putIfAbsent(key, new HashMap<>(16));
                map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
            }
        }

    }

    /**
     * Maps a CT-family process for a merge-participating group or an org save onto merging
     * descendants. Direct children in relation processes are then handled by their own cases.
     */
    private Map<String, Map<String, Set<String>>> getCTMap(IDNumberTreeNode entityMem, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
        // The entity itself and its direct parent_child keys are removed; partOrgNums keeps only
        // plain org numbers.
        allOrgNums.remove(entityMem.getNumber());
        allOrgNums.removeIf(org -> org.contains("_") && entityMem.getNumber().equals(org.split("_")[0]));
        Set<String> partOrgNums = new HashSet<>(allOrgNums);
        partOrgNums.removeIf(num -> num.contains("_"));
        List<String> bps = getCommonBps(process);

        switch (process) {
            case "SRPT":
                // For SRPT, ATTotal expands every remaining org via ERpt, which becomes Rpt. RptDS
                // expands via IRpt, and EntityInput expands each plain org. DataCollection and
                // TraDif go to IRpt on direct children, and other trails go to RAdj.
                if ("ATTotal".equals(auditTrail)) {
                    getAllChildEirpt(edQueryComInfo, map, allOrgNums, "ERpt");
                } else if ("RptDS".equals(auditTrail)) {
                    getAllChildEirpt(edQueryComInfo, map, allOrgNums, "IRpt");
                } else if ("EntityInput".equals(auditTrail)) {
                    for (String allOrgNum : partOrgNums) {
                        IDNumberTreeNode allOrgNumNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
                        if (!allOrgNumNode.isLeaf()) {
                            map.putAll(getMergeOrgIrptEntityInput(allOrgNumNode, "Rpt", "ATTotal", edQueryComInfo));
                        } else {
                            map.put(allOrgNum, getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                        }
                    }

                } else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                        }
                    }
                } else {
                    if ("ADJE".equals(auditTrail)) {
                        for (IDNumberTreeNode child : entityMem.getChildren()) {
                            if (allOrgNums.contains(child.getNumber())) {
                                map.put(child.getNumber(), getSimpleMap("RAdj", "ADJE", edQueryComInfo));
                            }
                        }
                    } else {
                        for (IDNumberTreeNode child : entityMem.getChildren()) {
                            if (allOrgNums.contains(child.getNumber())) {
                                map.put(child.getNumber(), getSimpleMap("RAdj", auditTrail, edQueryComInfo));
                            }
                        }
                    }
                }
                break;
            case "CT":
                if ("ATTotal".equals(auditTrail)) {
                    // The CT total puts DADJ and DEJE at ATTotal on the entity, expands each plain
                    // descendant via CCTotal, then adds base processes on direct children.
                    map.put(entityMem.getNumber(), getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
                    map.get(entityMem.getNumber()).putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
                    getAllChildEirpt(edQueryComInfo, map, partOrgNums, "CCTotal");
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            for (String bp : bps) {
                                // Leaf children receive only relation processes, keyed
                                // parent_child; non-leaf children receive every base process.
                                if (!(child.isLeaf() && !OrgRelaProcessMembPool.isRelaProcess(bp))) {
                                    String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entityMem.getNumber() + "_" + child.getNumber()
                                            : child.getNumber();
                                    map.putIfAbsent(key, new HashMap<>(16));
                                    map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                                }
                            }

                        }
                    }

                } else if ("RptDS".equals(auditTrail)) {
                    getAllChildEirpt(edQueryComInfo, map, partOrgNums, "IRpt");
                } else if ("EntityInput".equals(auditTrail)) {
                    for (String allOrgNum : partOrgNums) {
                        IDNumberTreeNode allOrgNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
                        if (!allOrgNode.isLeaf()) {
                            map.putAll(getMergeOrgIrptEntityInput(allOrgNode, "Rpt", "ATTotal", edQueryComInfo));
                        } else {
                            map.put(allOrgNum, getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                        }
                    }
                } else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                        }
                    }

                } else {
                    // For other audit trails, every ADD process under CCTotal except IRpt and
                    // EIRpt, plus DEJE and DADJ, is applied to all merge orgs. Relation processes
                    // go only to parent_child keys, and the rest only to plain numbers. ADJE
                    // widens to its ADD descendants.
                    Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
                    allProcessNumbers.remove("IRpt");
                    allProcessNumbers.remove("EIRpt");
                    allProcessNumbers.add("DEJE");
                    allProcessNumbers.add("DADJ");
                    Set<String> totalAuditTails;
                    if ("ADJE".equals(auditTrail)) {
                        totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), "ADJE");
                    } else {
                        totalAuditTails = Collections.singleton(auditTrail);
                    }
                    Set<String> mergeOrgs = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
                    for (String tempProcess : allProcessNumbers) {
                        for (String allOrgNum : mergeOrgs) {
                            map.putIfAbsent(allOrgNum, new HashMap<>(16));
                            if (allOrgNum.contains("_") && OrgRelaProcessMembPool.isRelaProcess(tempProcess)) {
                                map.get(allOrgNum).put(tempProcess, totalAuditTails);
                            } else if (!allOrgNum.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(tempProcess)) {
                                map.get(allOrgNum).put(tempProcess, totalAuditTails);
                            }

                        }

                    }

                }
                break;
            case "ADJT":
            case "SADJ":
            case "SCADJ":
            case "SCCADJ":
            case "EJET":
            case "SEJE":
                if (!("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail)
                        || "TraDif".equals(auditTrail))) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            for (String bp : bps) {
                                if (!(child.isLeaf() && !OrgRelaProcessMembPool.isRelaProcess(bp))) {
                                    String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entityMem.getNumber() + "_" + child.getNumber()
                                            : child.getNumber();
                                    map.putIfAbsent(key, new HashMap<>(16));
                                    map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                                }
                            }
                        }
                    }

                    // ADJT and EJET also keep the total process itself on the entity.
                    if ("ADJT".equals(process) || "EJET".equals(process)) {
                        map.put(entityMem.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
                    }
                } else {
                    // An empty map means this combination adds nothing. If every combination is
                    // empty, getQueryFilter returns the match-nothing filter.
                    return Collections.emptyMap();
                }
                break;
            default:
                // DADJ and DEJE with RptDS or input audit trails add nothing; other processes keep
                // the simple expansion on the entity.
                if (("DADJ".equals(process) || "DEJE".equals(process)) && ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail)
                        || "TraDif".equals(auditTrail))) {
                    return Collections.emptyMap();
                }else {
                    map.put(entityMem.getNumber(), getSimpleMap(process, auditTrail, edQueryComInfo));
                }
                break;
        }

        return map;
    }

    /**
     * Each org is expanded at ATTotal with the switched process, e.g. ERpt becomes Rpt while
     * CCTotal is unchanged. Non-leaf orgs expand through their merge descendants.
     */
    private void getAllChildEirpt(EdQueryComInfo edQueryComInfo, Map<String, Map<String, Set<String>>> map, Set<String> allOrgNums, String process) {
        for (String allOrgNum : allOrgNums) {
            IDNumberTreeNode allOrgNumNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
            if (!allOrgNumNode.isLeaf()) {
                map.putAll(getMergeOrgIrptEntityInput(allOrgNumNode, getSwitchProcess(process), "ATTotal", edQueryComInfo));
            } else {
                map.put(allOrgNum, getSimpleMap(getSwitchProcess(process), "ATTotal", edQueryComInfo));
            }
        }
    }

    /**
     * The entity gets the given process together with DADJ and DEJE. Each merging descendant gets
     * every ADD process under CCTotal, with all ADD audit trails under ATTotal. Relation processes
     * go only on parent_child keys, and the others only on plain numbers. Non-leaf plain orgs also
     * get DADJ and DEJE.
     */
    private Map<String, Map<String, Set<String>>> getMergeOrgIrptEntityInput(IDNumberTreeNode entityMem, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
        Set<String> totalProcess = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
        Set<String> totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
        Map<String, Set<String>> all = new LinkedHashMap<>(16);
        all.putAll(getSimpleMap(process, auditTrail, edQueryComInfo));
        all.putAll(getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
        all.putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
        map.put(entityMem.getNumber(), all);

        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entityMem.getNumber(), entityMem);
        // the entity itself is already mapped above
        allOrgNums.remove(entityMem.getNumber());
        for (String mergeOrg : allOrgNums) {
            Map<String, Set<String>> tem = new LinkedHashMap<>();
            for (String processNumber : totalProcess) {
                if (mergeOrg.contains("_") && OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
                    tem.put(processNumber, totalAuditTails);
                } else if (!mergeOrg.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
                    tem.put(processNumber, totalAuditTails);
                }
                if (!mergeOrg.contains("_")) {
                    IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), mergeOrg);
                    if (!entityNode.isLeaf()) {
                        tem.put("DADJ", totalAuditTails);
                        tem.put("DEJE", totalAuditTails);
                    }
                }

            }
            map.put(mergeOrg, tem);
        }

        return map;
    }

    /**
     * A parent_child number is returned as found. Otherwise the main org's node wins when its
     * number matches, and a multi-org entry overrides both with its first id.
     */
    public static IDNumberTreeNode getSourceEntityMember(String entity, EdQueryComInfo edQueryComInfo) {
        IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), entity);
        if (entity.contains("_")) {
            return entityMem;
        }
        if (edQueryComInfo.getMainOrgId() != 0) {
            IDNumberTreeNode tempEntity = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), edQueryComInfo.getMainOrgId());
            if (entity.equals(tempEntity.getNumber())) {
                entityMem = tempEntity;
            }
        }
        if (edQueryComInfo.getMulOrgNumMap().containsKey(entity)) {
            entityMem = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), edQueryComInfo.getMulOrgNumMap().get(entity).get(0));
        }
        return entityMem;
    }

    /**
     * Maps a total process to its base processes, e.g. EJET to EJE and DEJE; any other process
     * maps to itself.
     */
    private List<String> getCommonBps(String bp) {
        List<String> bps;
        switch (bp) {
            case "ADJT":
                bps = Arrays.asList("ADJ", "CADJ", "CCADJ", "DADJ");
                break;
            case "SADJ":
                bps = Collections.singletonList("ADJ");
                break;
            case "SCADJ":
                bps = Collections.singletonList("CADJ");
                break;
            case "SCCADJ":
                bps = Collections.singletonList("CCADJ");
                break;
            case "DADJ":
                bps = Collections.singletonList("DADJ");
                break;
            case "EJET":
                bps = Arrays.asList("EJE", "DEJE");
                break;
            case "SEJE":
                bps = Collections.singletonList("EJE");
                break;
            case "DEJE":
                bps = Collections.singletonList("DEJE");
                break;
            case "CT":
                bps = Arrays.asList("IRpt", "RAdj", "ADJ", "CADJ", "CCADJ", "DADJ", "EJE", "DEJE");
                break;
            case "SRPT":
                bps = Arrays.asList("IRpt", "RAdj");
                break;
            default:
                bps = Collections.singletonList(bp);
        }
        return bps;
    }

    /**
     * Every ADD process maps to the same audit-trail set instance, so a change made to one value
     * shows in all. For example, process P with ADD members {P, P1} and an audit trail A with no
     * ADD members gives {P→{A}, P1→{A}}.
     */
    protected Map<String, Set<String>> getSimpleMap(String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Set<String>> map = new HashMap<>(8);
        Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), process);
        if (allProcessNumbers.isEmpty()) {
            allProcessNumbers.add(process);
        }
        Set<String> allAuditTrailNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), auditTrail);
        if (allAuditTrailNumbers.isEmpty()) {
            allAuditTrailNumbers.add(auditTrail);
        }
        for (String processNumber : allProcessNumbers) {
            map.put(processNumber, allAuditTrailNumbers);
        }
        return map;
    }

    /**
     * The list is a new copy holding all descendants followed by the member itself.
     */
    protected List<IDNumberTreeNode> getBPProcessAndSelf(IDNumberTreeNode processMem) {
        List<IDNumberTreeNode> allChildren = new ArrayList<>(processMem.getAllChildren());
        allChildren.add(processMem);
        return allChildren;
    }

    /**
     * Without isAggXText, all group fields are keys. With it, rows are first sorted (by the sort
     * order or by modifydate), and plain text ext columns are aggregated with BcmAggFunction
     * instead of grouped. Sum fields keep their own column names. An empty key set passes null,
     * grouping all rows together.
     */
    protected static DataSet groupAndSum(DataSet ds, Set<String> groupby, List<String> sumfelds, EdQueryComInfo edQueryComInfo, OrderResult ods) {
        boolean isAggXText = ConfigServiceHelper.getBoolParam(edQueryComInfo.getModelId(), "isAggXText");
        String[] extselects = edQueryComInfo.getExtselects();
        GroupbyDataSet gds;
        if (isAggXText && extselects != null && extselects.length > 0 && CollectionUtils.isNotEmpty(groupby)) {
            Set<String> enumNums = ExtDataQueryService.getEnumExts(edQueryComInfo);
            if (ods != null && ods.getOrder().length != 0) {
                ds = ds.orderBy(ods.getOrder());
            } else {
                ds = ds.orderBy(new String[]{"modifydate ASC"});
            }
            Map<String, String> colToFields = new HashMap<>(16);
            for (Entry<String, String> entry : edQueryComInfo.getFieldMappedForCols(extselects).entrySet()) {
                colToFields.put(entry.getValue(), entry.getKey());
            }
            Set<String> groupSet = new HashSet<>(10);
            Set<String> asoExtNums = getAsoExtNums(edQueryComInfo.getModelId(), Sets.newHashSet(extselects));

            Set<String> uniqueSet = new HashSet<>(ExtDataQueryService.getExtModelUniqueFields(edQueryComInfo));
            for (String field : groupby) {
                // A field stays a key unless it maps to an ext member on a "textext" column that
                // is not enum, not associated and not a unique-check field. For example, a free
                // text member on textext2 is aggregated, not grouped.
                if (colToFields.get(field) == null || enumNums.contains(colToFields.get(field))
                        || asoExtNums.contains(colToFields.get(field)) || uniqueSet.contains(colToFields.get(field))
                        || !field.startsWith("textext")) {
                    groupSet.add(field);
                }
            }
            gds = ds.groupBy(groupSet.isEmpty() ? null : groupSet.toArray(new String[0]));
            for (String field : groupby) {
                if (!groupSet.contains(field)) {
                    gds = gds.agg(new BcmAggFunction(), field, field);
                }
            }
        } else {
            gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
        }
        if (!sumfelds.isEmpty()) {
            for (String sumfeld : sumfelds) {
                gds = gds.sum(sumfeld, sumfeld);
            }
        }
        ds = gds.finish();
        return ds;
    }

    /**
     * Returns the selected ext members whose bcm_structofextend row has a non-zero
     * entryentityasso.
     */
    private static Set<String> getAsoExtNums(long modelId, Set<String> extMembers) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("number", "in", extMembers);
        Set<String> res = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_structofextend", "number,entryentityasso", qf.toArray());
        for (DynamicObject dyn : query) {
            if (dyn.getLong("entryentityasso") != 0) {
                res.add(dyn.getString("number"));
            }
        }
        return res;
    }

    /**
     * Created on first use; callers get the live set, so their changes affect later entity
     * member-order filters.
     */
    public Set<Long> getOrgSetForOrder() {
        if (orgSetForOrder == null) {
            orgSetForOrder = new HashSet<Long>(16);
        }
        return orgSetForOrder;
    }

    /**
     * The instance then uses the given set itself, so getMemberOrderFilter and getAllOrgNums read
     * and add to the caller's set.
     */
    public void setOrgSetForOrder(Set<Long> orgSetForOrder) {
        this.orgSetForOrder = orgSetForOrder;
    }

    /**
     * Created on first use; holds the numbers whose ids getAllOrgNums has already recorded.
     */
    public Set<String> getOrgNumSetForOrder() {
        if (orgNumSetForOrder == null) {
            orgNumSetForOrder = new HashSet<String>(16);
        }
        return orgNumSetForOrder;
    }

    public void setOrgNumSetForOrder(Set<String> orgNumSetForOrder) {
        this.orgNumSetForOrder = orgNumSetForOrder;
    }

}
