/*
 * Fetches general-ledger balances for one integration run and turns them into standard rows.
 * beforeLoadData prepares the state: it maps entity, currency, year and period members to source
 * members, checks the multi-currency setup, and reads the GL selectors and book types from every
 * mapped row. doLoadData works out the source org, period and currency, and requires every book to
 * be closed. For each book type it then builds two balance queries, one that subtracts profit and
 * loss and one that does not. It merges the GL results by account, currency and assist key and
 * derives calculated amounts from debit and credit multiplied by the account direction. doLoadData
 * reads fields that only beforeLoadData fills, so beforeLoadData must run first.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.BalanceQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 总账取数
 */
public class GLBalanceDataProvider extends AbstractDataProvider {
    /**
     * Used only to record the exception behind a badly formatted source period.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceDataProvider.class);

    /**
     * ORGID and ORGNUMBER are keys in the map from IntegrationUtil.getSrcOrgProfitCenter. ORGID
     * must hold a Long because doLoadData casts it.
     */
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    /**
     * Key both in the source-org map and in each GL result row, where getTupleKey reads it as part
     * of the merge key.
     */
    private static final String COMASSIST = "comassist";
    /**
     * Number of the source dimension record in bcm_isbaseentlist that buildSingleMapModel
     * registers as the currency source.
     */
    private static final String SRC_CURRENCY = "Currency";
    /**
     * Wildcard member: for accounts it selects every account of the current chart. For year,
     * period and currency mappings it marks a catch-all mapping.
     */
    private static final String ALL = "*";
    /**
     * Separator in ChangeType numbers and in the account|currency merge key. It is a regex
     * metacharacter, so every split escapes it.
     */
    private static final String SPLIT = "|";

    /**
     * Raw GL selector names. Each query requests all of them, and addValue sums them and
     * clearZeroRow checks them.
     */
    private Set<String> fetchTypeSet;
    /**
     * Derived amount names that dealCalcFetchType computes from the raw selectors. clearZeroRow
     * also checks them.
     */
    private Set<String> calcFetchType;
    /**
     * Distinct AccountBookType numbers from the mapped rows. doLoadData queries the GL once per
     * entry.
     */
    private Set<String> bookTypeSet;
    // 源科目号->源辅助核算项目
    private Map<String, Set<String>> accountNumMap;
    // 源科目号->源科目借贷方向
    private Map<String, Integer> accountDcMap;

    /**
     * Resolves target entity, currency, year and period members to their source members for
     * getGLPeriodNum and getSrcCurrency.
     */
    private SingleMapModel singleMapModel;
    // 单对多映射中指定的辅助核算
    private Pair<Set<String>, Set<String>> singleDim;
    // 取数值时需要默认的辅助核算
    private Pair<Set<String>, Set<String>> defDim;

    // 返回结果暂存
    private StdMdDataSet dataSet;

    // 是否含多币别配置本位币
    private boolean multiCurrency = false;

    /**
     * Only passes the context to the base class. All state is built later in beforeLoadData.
     */
    public GLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * dealCurrency2OtherMap must set multiCurrency before any query is built, because
     * buildQueryParam reads it. buildSrcInfoSet fills the selector and book-type sets that every
     * later step uses.
     */
    @Override
    protected void beforeLoadData() {
        // 维度单值映射模型
        buildSingleMapModel();

        // 是否存在多本位币映射
        dealCurrency2OtherMap();

        // 取数类型与账簿类型
        buildSrcInfoSet();

        // 获取单对多映射指定目标的辅助核算
        singleDim = IntegrationUtil.getAsstInSingle(_ctx);

        // 获取源科目指定默认的辅助核算
        defDim = IntegrationUtil.getAsstInSrcDef(_ctx);

        // 结果暂存对象
        dataSet = new StdMdDataSet();
    }

    private void buildSingleMapModel() {
        // The dimension cache is keyed by the model id and turns dimension numbers into ids for
        // the mapping model.
        DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        // 组织、币别
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));

        // 年度、期间
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));

        // 建立源维度为标准币别的映射关系
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1); // 集成方案
        filter.and("number", "=", SRC_CURRENCY);
        DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "id,number", new QFilter[] { filter });
        // Registers the source currency dimension so that getSrc can resolve a source currency
        // number.
        singleMapModel.buildSrc(srcCurrency.getLong("id"));
    }

    /**
     * 存在多币别->多本位币成员配置时，本位币数据只能采用EC成员取数
     */
    private void dealCurrency2OtherMap() {
        // A non-zero id means a mapping from currencies to other members exists. In that case
        // queries group by currency instead of fixing one currency.
        Long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        if (currencyMapId != 0) {
            multiCurrency = true;
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "multicurrency", new QFilter("id", "=", _ctx.getSchema().p1).toArray());
            // The scheme stores the flag as a string, and only the exact text "true" counts as
            // multi-currency.
            boolean schemeMultiCurrency = "true".equals(scheme.getString("multicurrency"));
            // Without a multi-currency scheme, the run's currency parameter must be the EC member;
            // any other member aborts the run.
            if (!schemeMultiCurrency && !"EC".equals(((Pair<?, String>) _ctx.getCustomParam("currency")).p2)) {
                throw new KDBizException(ResManager.loadKDString("集成含交易币别的本位币数据仅可选择EC维度成员执行，涉及的集成方案请查看采集日志。", "GLBalanceDataProvider_9", "fi-bcm-business"));
            }
        }
    }

    /**
     * 构建取数类型、账簿类型
     */
    private void buildSrcInfoSet() {
        // All three sets are rebuilt on each call, so values from an earlier run never carry over.
        fetchTypeSet = new HashSet<>(16);
        bookTypeSet = new HashSet<>(16);
        // 参与公式计算的账簿数据
        calcFetchType = new HashSet<>(16);

        _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
            // Lowercasing with Locale.ENGLISH keeps the match independent of the server locale, so
            // "FSAll" always becomes "fsall" for the switch below.
            String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber()
                    .toLowerCase(Locale.ENGLISH);
            // For example "sy|x" becomes "sy". A type without the separator is used whole.
            if (fetchType.contains(SPLIT)) {
                // 只取分隔符前的取数类型
                fetchType = fetchType.split("\\" + SPLIT)[0];
            }

            // 处理取数指标,组装可直接调用GL取数的类型
            handleFetchType(fetchType);

            // 账簿类型
            MappedSourceItem bookType = mappedRow.getSrcMapped().get("AccountBookType");
            // A row without a book type still adds its selectors, but doLoadData never queries it,
            // because it skips rows whose book type is missing.
            if (bookType != null) {
                bookTypeSet.add(bookType.getNumber());
            }
        }));
    }

    /**
     * Turns one lowercased change type into the raw GL selectors it needs and the derived names to
     * compute. For example "cy" requests yeardebitlocal, yearcreditlocal and endlocal and marks
     * "cy" for calculation. "sy" and "fs" request the same selectors; they differ only in which
     * query, with or without P&L subtraction, later computes them. The "…all" cases mark both a
     * "for" and a "local" derived name, so "fsall" marks "fsfor" and "fslocal".
     */
    private void handleFetchType(String fetchType) {
        switch (fetchType) {
            case "fs":
            case "sy":
                fetchTypeSet.add("debitlocal");
                fetchTypeSet.add("creditlocal");
                calcFetchType.add(fetchType);
                break;
            case "lj":
            case "sl":
                fetchTypeSet.add("yeardebitlocal");
                fetchTypeSet.add("yearcreditlocal");
                calcFetchType.add(fetchType);
                break;
            case "cy":
                fetchTypeSet.add("yeardebitlocal");
                fetchTypeSet.add("yearcreditlocal");
                fetchTypeSet.add("endlocal");
                calcFetchType.add(fetchType);
                break;
            case "fsfor":
                fetchTypeSet.add("debitfor");
                fetchTypeSet.add("creditfor");
                calcFetchType.add(fetchType);
                break;
            case "ljfor":
                fetchTypeSet.add("yeardebitfor");
                fetchTypeSet.add("yearcreditfor");
                calcFetchType.add(fetchType);
                break;
            case "slfor":
                fetchTypeSet.add("yeardebitfor");
                fetchTypeSet.add("yearcreditfor");
                calcFetchType.add(fetchType);
                break;
            case "syfor":
                fetchTypeSet.add("debitfor");
                fetchTypeSet.add("creditfor");
                calcFetchType.add(fetchType);
                break;
            case "fsall":
                fetchTypeSet.add("debitfor");
                fetchTypeSet.add("creditfor");
                calcFetchType.add("fsfor");
                fetchTypeSet.add("debitlocal");
                fetchTypeSet.add("creditlocal");
                calcFetchType.add("fslocal");
                break;
            case "ljall":
                fetchTypeSet.add("yeardebitfor");
                fetchTypeSet.add("yearcreditfor");
                calcFetchType.add("ljfor");
                fetchTypeSet.add("yeardebitlocal");
                fetchTypeSet.add("yearcreditlocal");
                calcFetchType.add("ljlocal");
                break;
            case "slall":
                fetchTypeSet.add("yeardebitfor");
                fetchTypeSet.add("yearcreditfor");
                calcFetchType.add("slfor");
                fetchTypeSet.add("yeardebitlocal");
                fetchTypeSet.add("yearcreditlocal");
                calcFetchType.add("sllocal");
                break;
            case "syall":
                fetchTypeSet.add("debitfor");
                fetchTypeSet.add("creditfor");
                calcFetchType.add("syfor");
                fetchTypeSet.add("debitlocal");
                fetchTypeSet.add("creditlocal");
                calcFetchType.add("sylocal");
                break;
            default:
                // Any other type ending in "all" requests the local and foreign variants of the
                // same selector. String.replace swaps every occurrence of "all", so "endall" gives
                // "endlocal" and "endfor". No derived name is added, so the raw values pass
                // through as they are.
                if (fetchType.endsWith("all")) { // 以all结尾的账簿查询类型
                    fetchTypeSet.add(fetchType.replace("all", "local"));
                    fetchTypeSet.add(fetchType.replace("all", "for"));
                } else {
                    // Any other type is taken as a raw GL selector name and is returned without
                    // calculation.
                    fetchTypeSet.add(fetchType);
                }
                break;
        }
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // 源组织、利润中心Map
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        // The org id is used for base-data filtering and the account-table lookup. The org number
        // is used for the GL queries and the close check.
        Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID), (String) srcOrgMap.get(ORGNUMBER));

        // 源期间
        String GLPeriod = getGLPeriodNum();

        // 检查账簿是否都已结账
        checkAccountBookClose(srcOrg.p2, bookTypeSet, GLPeriod.substring(0, 4), GLPeriod.substring(4));

        // 源币别
        String srcCurrency = getSrcCurrency();

        // Publishes the resolved source org, period and currency on the context. Period and
        // currency get id 0 because only their numbers are known.
        setMessage2ctx(srcOrg, GLPeriod, srcCurrency);

        // 一个账簿类型一次调GL
        for (String bookType : bookTypeSet) {
            // 账簿信息
            Tuple<Long, String, Long> bookInfo = getAccountBookInfo(srcOrg, bookType, GLPeriod);
            // 构建科目与辅助核算、借贷方向映射
            buildAccountMap(srcOrg.p1, bookInfo.p1, bookInfo.p3, GLPeriod);

            // 不扣减损益
            BalanceQueryParamApi noSubParam = buildQueryParam(false, bookType, srcOrg.p2, srcCurrency, GLPeriod, bookInfo.p2);
            // 扣减损益
            BalanceQueryParamApi subParam = buildQueryParam(true, bookType, srcOrg.p2, srcCurrency, GLPeriod, bookInfo.p2);

            // Collects the assist numbers for the multi-dimension grouping. It starts with the
            // single-mapping and default sets, and each processed account adds its rule's set.
            Set<String> comassist = new HashSet<>(16);

            comassist.addAll(singleDim.p2);
            comassist.addAll(defDim.p2);
            // Every mapped row is scanned again for each book type, and only the rows of the
            // current book type reach either query.
            _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
                // 只处理当前账簿类型的映射行
                if (mappedRow.getSrcMapped().get("AccountBookType") == null
                        || !bookType.equals(mappedRow.getSrcMapped().get("AccountBookType").getNumber())) {
                    // Returning from the lambda skips only this mapped row.
                    return;
                }

                // 按是否扣减损益分别查询
                String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber();
                if (fetchType.contains(SPLIT)) {
                    fetchType = fetchType.split("\\" + SPLIT)[0];
                }
                // The ChangeType, without any part after "|", is matched case-insensitively here, so "SY", "SL" and their
                // For/All variants go to the query that subtracts profit and loss; every other
                // type goes to the plain query.
                boolean needSub = "SY".equalsIgnoreCase(fetchType) || "SL".equalsIgnoreCase(fetchType)
                        || "SLFor".equalsIgnoreCase(fetchType) || "SYFor".equalsIgnoreCase(fetchType)
                        || "SLAll".equalsIgnoreCase(fetchType) || "SYAll".equalsIgnoreCase(fetchType);

                // 匹配源科目，可能使用了过滤器筛选
                MappedSourceItem srcAccount = mappedRow.getSrcMapped().get("AccountView");
                // getQueryAccount only returns keys of accountNumMap, so the lookup below always
                // finds a set.
                Set<String> queryAccount = getQueryAccount(srcAccount);

                for (String account : queryAccount) {
                    // 取当前科目对应的所有源辅助
                    Set<String> asstNumSet = accountNumMap.get(account);

                    // 当前规则中的辅助核算
                    Pair<Set<String>, Set<String>> comboDim = IntegrationUtil.getAsstInCombo(mappedRow, _ctx);

                    // 全部辅助核算
                    Set<String> allAsst = IntegrationUtil.getAsstInAll(comboDim.p1, singleDim.p1, defDim.p1);
                    comassist.addAll(comboDim.p2);
                    // Keeps only the assist items this account actually carries. For example
                    // candidates {A,B,C} and account items {B,D} leave {B}.
                    allAsst.retainAll(asstNumSet);

                    // 辅助核算不指定值
                    Map<String, String> assGroup = new HashMap<>();
                    // A null value leaves the member open, so the GL returns every member of each
                    // assist item.
                    allAsst.forEach(num -> assGroup.put(num, null));

                    if (needSub) {
                        subParam.addAccountAssgrp(account, assGroup);
                        // Each assist item is also added as a group-by, so the GL returns one row
                        // per member combination and does not sum across members.
                        assGroup.keySet().forEach(subParam::addGroupBy);
                    } else {
                        noSubParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(noSubParam::addGroupBy);
                    }
                }
            }));

            // Key: "account|currency", assist members, multi-dimension members. Both queries share
            // this map, so results with and without P&L subtraction for the same key fill one
            // StdMdRow.
            Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, StdMdRow> rowMap =
                    new HashMap<>(16);
            // 不扣减损益取数，无科目时不查询
            if (!noSubParam.getAccountAssgrp().isEmpty()) {
                // 设置多维度辅助核算
                addComassist(noSubParam, comassist, srcOrgMap);
                Map<String, Object> noSubResult;
                if (((_ctx.getModel().p2 != null) && (_ctx.getModel().p2.contains("930UnitTest12")))) {
                    noSubResult = IntegrationUtil.getGLReturn();
                } else {
                    noSubResult = GlServiceHelper.getBalance(noSubParam, _ctx);
                }

                // The non-subtracting result supplies fs, lj, cy, fsfor, ljfor, fslocal and
                // ljlocal.
                collectData(noSubResult, false, bookType, rowMap);
            }
            // 扣减损益取数
            if (!subParam.getAccountAssgrp().isEmpty()) {
                // 设置多维度辅助核算
                addComassist(subParam, comassist, srcOrgMap);
                Map<String, Object> subResult = GlServiceHelper.getBalance(subParam, _ctx);
                // The subtracting result supplies sy, sl, syfor, slfor, sylocal and sllocal.
                collectData(subResult, true, bookType, rowMap);
            }
            if (!rowMap.isEmpty()) {
                // 存放结果
                rowMap.values().forEach(r -> dataSet.addRow(r));
            }
        }
        // Runs once after all book types and drops rows whose values are all zero.
        clearZeroRow();

        return dataSet;
    }

    /**
     * Asks the GL whether each collected book type is closed for the given year and period. The
     * first open book aborts the run with its org, book type, year and period in the message.
     */
    private void checkAccountBookClose(String orgNumber, Set<String> bookTypes, String yearNum, String periodNum) {
        // 检查账簿是否都已结账
        for (String bookType : bookTypeSet) {
            boolean bookClose = GlServiceHelper.isAccountBookClose(_ctx, orgNumber, bookType, yearNum, periodNum);
            if (!bookClose) {
                String errorInfo =
                        String.format(ResManager.loadKDString("请先结账，再进行取数。或者调整后台参数，允许在总账结账前取数。组织：%1$s，账簿类型：%2$s，年份：%3$s，期间：%4$s。",
                                "GLBalanceDataProvider_7", "fi-bcm-business"),
                                orgNumber, bookType, yearNum, periodNum);
                throw new KDBizException(errorInfo);
            }
        }
    }

    /**
     * Year and period are passed together as one number, so the context sees the same value that
     * the GL queries use.
     */
    private void setMessage2ctx(Pair<Long, String> srcOrg, String GLPeriod, String srcCurrency) {
        _ctx.setMapOrg(srcOrg);
        _ctx.setMapPeriod(Pair.onePair(0L, GLPeriod));
        _ctx.setMapCurrency(Pair.onePair(0L, srcCurrency));
    }

    /**
     * Loads the accounting book for the org number and book type, and stops the run if none
     * exists. It first tries to find the chart valid for the source period. Any exception on that
     * path, such as a missing class or an absent record, falls back to the chart stored on the
     * book. The period type always comes from the book.
     */
    private Tuple<Long, String, Long> getAccountBookInfo(Pair<Long, String> srcOrg, String bookType, String glPeriod) {
        // 账簿信息
        String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();
        QFilter orgFilter = new QFilter("org.number", "=", srcOrg.p2);
        QFilter bookFilter = new QFilter("bookstype.number", "=", bookType);
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity,
                "accounttable.number,accounttable.id,periodType.number,periodType.id",
                new QFilter[] { orgFilter, bookFilter });
        if(book == null){
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到核算组织“%1$s”与账簿类型“%2$s”对应的会计账簿。", "GLBalanceDataProvider_5", "fi-bcm-business"), srcOrg.p2, bookType));
        }

        Long periodType = book.getLong("periodType.id");
        // 通过反射按期间取当前科目表，取不到时使用账簿上的科目表
        try {
            // Class.forName means AccountRefUtils need not be present. If it is missing, the catch
            // below falls back to the book's chart.
            Class clz = Class.forName("kd.bos.ext.fi.accountref.AccountRefUtils");
            Method method = clz.getMethod("getCurPeriodAccountTableId", long.class, long.class, long.class);
            QFilter filter = new QFilter("number", "=", bookType);
            long bookTypeId = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] { filter }).getLong("id");

            filter = new QFilter("number", "=", glPeriod);
            filter.and("periodtype", "=", periodType);
            long periodId = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[] { filter }).getLong("id");
            // Static call (null target) with org id, book-type id and period id. The result is the
            // id of the chart valid in that period.
            long accountTable = (Long) method.invoke(null, srcOrg.p1, bookTypeId, periodId);
            filter = new QFilter("id", "=", accountTable);
            String accountTableNum =
                    QueryServiceHelper.queryOne("bd_accounttable", "id,number", new QFilter[] { filter }).getString("number");
            return Tuple.create(accountTable, accountTableNum, periodType);
        } catch (Exception e) {
            // 取不到时使用账簿上的科目表
        }
        // Fallback when the period-based lookup failed.
        return Tuple.create(book.getLong("accounttable.id"), book.getString("accounttable.number"), periodType);
    }

    /**
     * Builds one GL balance query for a book, org, currency, period and chart. It requests every
     * collected selector, and isSub decides whether profit and loss is subtracted.
     */
    private BalanceQueryParamApi buildQueryParam(boolean isSub, String bookType, String org, String currency, String period,
            String accountTable) {
        BalanceQueryParamApi param = new BalanceQueryParamApi();
        param.setBookTypeNumber(bookType);
        // The alias "account" is the field name that getTupleKey and dealCalcFetchType read from
        // each result row.
        param.addGroupBy("account.number account");
        param.setOrgNumber(org);
        param.setCurrencyNumber(currency);
        param.setPeriodNumber(period);
        param.setAccountTableNumber(accountTable);
        // Both queries request the full selector set, whichever derived types each one later
        // computes.
        fetchTypeSet.forEach(param::addSelector);

        param.setSubstractPL(isSub);

        // With multi-currency mapping the currency filter is cleared and results are grouped by
        // currency. Each row then carries a "currency" field, and getTupleKey uses it in the key.
        if (multiCurrency) {
            // 存在多本位币成员时，不限定币别，按币别分组
            param.setCurrencyNumber("");
            param.addGroupBy("currency.number currency");
        }

        return param;
    }

    /**
     * If the source org provides its own multi-dimension assist values, those are used as they are
     * and no group-by is added. Otherwise each collected assist number becomes a group-by with an
     * open member list. An empty set leaves the query without multi-dimension assist.
     */
    private void addComassist(BalanceQueryParamApi param, Set<String> comassist, Map<String, Object> srcOrgMap) {
        if (srcOrgMap.get(COMASSIST) != null) {
            // 源组织已带出多维度辅助核算时直接使用
            param.setComassist((Map) srcOrgMap.get(COMASSIST));
        } else {
            // 仅需增加维度，成员不指定
            if (!comassist.isEmpty()) {
                Map<String, List<String>> comassistMap = new HashMap<>();
                comassist.forEach(e -> {
                    param.addGroupBy(e);
                    comassistMap.put(e, null);
                });
                param.setComassist(comassistMap);
            }
        }
    }

    /**
     * 匹配需要查询的源科目
     * 源科目为*时查所有科目，否则按过滤器从accountNumMap取。
     */
    private Set<String> getQueryAccount(MappedSourceItem srcAccount) {
        if (ALL.equals(srcAccount.getNumber())) {
            // Returns the key-set view of accountNumMap. Callers only iterate it.
            return accountNumMap.keySet();
        }

        Set<String> result = new HashSet<>();
        // FilterFactory picks the filter for this source item. Each account number of the current
        // chart is tested against it.
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        accountNumMap.keySet().forEach(e -> {
            if (filter.isMatched(srcAccount, e, _ctx)) {
                result.add(e);
            }
        });
        return result;
    }

    /**
     * Reads one GL response into rowMap. A failed response appends its message to the
     * "mappingErrMsg" parameter and then still reads any returned data.
     */
    private void collectData(Map<String, Object> result, boolean isSub, String bookType, Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, StdMdRow> rowMap) {
        if (!(Boolean) result.get("getSuccess")) {
            String errMsg = (String) _ctx.getCustomParam("mappingErrMsg");
            if (errMsg == null) {
                errMsg = "";
            }
            errMsg += result.get("getMessage");
            _ctx.putCustomParam("mappingErrMsg", errMsg);
        }
        // The data is a JSON array string. If it is absent, nothing is added for this query.
        String glData = (String) result.get("getData");
        if (glData == null) {
            return;
        }

        List<Map<String, Object>> dataList;
        try {
            // Each element becomes a map of the grouped fields (account, currency, assgrp,
            // comassist) and the requested selector values.
            dataList = (List<Map<String, Object>>) JSONUtils.cast(glData, List.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        // 过滤重复数据并且累加数据
        dataList = getNoRepDataList(dataList);

        for (Map<String, Object> data : dataList) {
            // Stamps the book type on each result before the row is built, so the row records
            // which book it came from.
            data.put("booktype", bookType);
            Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> key = getTupleKey(data);
            StdMdRow row = rowMap.get(key);
            // Only the first result for a key creates the row. A later result with the same key,
            // for example from the other query, adds only its derived values through
            // dealCalcFetchType.
            if (row == null) {
                row = new StdMdRow(data);
                rowMap.put(key, row);
            }
            // 计算需要由借贷数据得出的取数类型
            dealCalcFetchType(data, isSub, row);
        }
    }

    /**
     * Merges results that share a key within one response by summing their selector values. For
     * example two rows for the same account with debitlocal 100 and 50 become one row with 150.
     * The first map for a key is kept and updated, and the output order follows the HashMap.
     */
    private List<Map<String, Object>> getNoRepDataList(List<Map<String, Object>> dataList) {
        Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, Map<String, Object>>
                resData = new HashMap<>(18);
        for (Map<String, Object> data : dataList) {
            // key相同的数据累加余额
            Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> key = getTupleKey(data);
            Map<String, Object> row = resData.get(key);
            if (row == null) {
                // 没有数据，则新增
                resData.put(key, data);
            } else {
                // 累加数据
                addValue(row, data);
            }
        }
        return new ArrayList<>(resData.values());
    }

    private void addValue(Map<String, Object> row, Map<String, Object> data) {
        for (String fet : fetchTypeSet) {
            // A selector is summed only when both maps hold it. A selector missing from the kept
            // map stays missing.
            if (row.containsKey(fet) && data.containsKey(fet)) {
                // Going through toString lets both numbers and numeric strings from the JSON be
                // summed exactly.
                BigDecimal oldVal = new BigDecimal(row.get(fet).toString());
                BigDecimal newVal = new BigDecimal(data.get(fet).toString());
                BigDecimal resVal = oldVal.add(newVal);
                row.put(fet, resVal);
            }
        }
    }

    /**
     * Key for one balance row: "account|currency" plus the assist and multi-dimension member maps.
     * A missing currency becomes the text "null", giving for example "1001|null".
     */
    private Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> getTupleKey(Map<String, Object> data) {
        String accountNum = data.get("account").toString();
        String currency = (data.get("currency") == null) ? "null" : data.get("currency").toString();
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) data.get("assgrp");
        Map<String, Map<String, String>> comassist = (Map<String, Map<String, String>>) data.get(COMASSIST);
        // assgrp,comassist为空集合时按null处理
        if (assgrp != null && assgrp.isEmpty()) {
            assgrp = null;
        }
        if (comassist != null && comassist.isEmpty()) {
            comassist = null;
        }
        String s = accountNum + SPLIT + currency;
        return Tuple.create(s, assgrp, comassist);
    }

    /**
     * 按科目借贷方向计算sy,sl,fs,lj,cy及对应原币、本位币取数类型
     */
    private void dealCalcFetchType(Map<String, Object> data, boolean isSub, StdMdRow row) {
        String accountNum = data.get("account").toString();
        // 科目借贷方向
        BigDecimal dc = new BigDecimal(accountDcMap.get(accountNum));
        if (isSub) {
            // "sy" uses the period debit and credit of the subtracting query, and "sl" uses its
            // year-to-date columns.
            if (calcFetchType.contains("sy")) {
                BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal sy = debitLocal.subtract(creditLocal).multiply(dc);
                row.put("sy", sy);
            }
            if (calcFetchType.contains("sl")) {
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                row.put("sl", sl);
            }
            // "slfor"/"syfor" repeat that on foreign-currency columns, and "sllocal"/"sylocal"
            // (from the "…all" types) on local columns.
            if (calcFetchType.contains("slfor")) {
                BigDecimal yeardebitfor = new BigDecimal(data.get("yeardebitfor").toString());
                BigDecimal yearcreditfor = new BigDecimal(data.get("yearcreditfor").toString());
                BigDecimal res = yeardebitfor.subtract(yearcreditfor).multiply(dc);
                row.put("slfor", res);
            }
            if (calcFetchType.contains("syfor")) {
                BigDecimal debitfor = new BigDecimal(data.get("debitfor").toString());
                BigDecimal creditfor = new BigDecimal(data.get("creditfor").toString());
                BigDecimal res = debitfor.subtract(creditfor).multiply(dc);
                row.put("syfor", res);
            }
            if (calcFetchType.contains("sllocal")) {
                BigDecimal yeardebitlocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearcreditlocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal res = yeardebitlocal.subtract(yearcreditlocal).multiply(dc);
                row.put("sllocal", res);
            }
            if (calcFetchType.contains("sylocal")) {
                BigDecimal debitlocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditlocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal res = debitlocal.subtract(creditlocal).multiply(dc);
                row.put("sylocal", res);
            }

        } else {
            // Same formulas on the non-subtracting result: "fs" from period columns and "lj" from
            // year-to-date columns.
            if (calcFetchType.contains("fs")) {
                BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal sy = debitLocal.subtract(creditLocal).multiply(dc);
                row.put("fs", sy);
            }
            if (calcFetchType.contains("lj")) {
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                row.put("lj", sl);
            }
            if (calcFetchType.contains("cy")) {
                BigDecimal endLocal = new BigDecimal(data.get("endlocal").toString());
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                // endlocal and the year movement are both multiplied by dc. For example, end
                // 500, year debit 200, year credit 50 and dc 1 give cy = 500 - 150 = 350.
                BigDecimal cy = endLocal.multiply(dc).subtract(sl);
                row.put("cy", cy);
            }
            // "fsfor"/"ljfor" use foreign columns, and "fslocal"/"ljlocal" (from "fsall"/"ljall")
            // use local columns.
            if (calcFetchType.contains("fsfor")) {
                BigDecimal debitfor = new BigDecimal(data.get("debitfor").toString());
                BigDecimal creditfor = new BigDecimal(data.get("creditfor").toString());
                BigDecimal res = debitfor.subtract(creditfor).multiply(dc);
                row.put("fsfor", res);
            }
            if (calcFetchType.contains("ljfor")) {
                BigDecimal yeardebitfor = new BigDecimal(data.get("yeardebitfor").toString());
                BigDecimal yearcreditfor = new BigDecimal(data.get("yearcreditfor").toString());
                BigDecimal res = yeardebitfor.subtract(yearcreditfor).multiply(dc);
                row.put("ljfor", res);
            }
            if (calcFetchType.contains("fslocal")) {
                BigDecimal debitfor = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditfor = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal res = debitfor.subtract(creditfor).multiply(dc);
                row.put("fslocal", res);
            }
            if (calcFetchType.contains("ljlocal")) {
                BigDecimal yeardebitfor = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearcreditfor = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal res = yeardebitfor.subtract(yearcreditfor).multiply(dc);
                row.put("ljlocal", res);
            }
        }

    }

    /**
     * 源期间
     */
    private String getGLPeriodNum() {
        // 源年度
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        String srcYear;
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的财年“%s”没有维护在维度成员映射中。", "GLBalanceDataProvider_1", "fi-bcm-business"), _ctx.getFy().p2));
            } else {
                srcYear = _ctx.getFy().p2.substring(2); // 默认用阿拉伯数字的财年截取
            }
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }

        // 源期间
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        String srcPeriod;
        try {
            if (periodPair == null) {
                if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("集成选择的期间“%s”没有维护在维度成员映射中。", "GLBalanceDataProvider_2", "fi-bcm-business"), _ctx.getPeriod().p2));
                } else {
                    srcPeriod = _ctx.getPeriod().p2.substring(3); // 默认截取期间编号中的数字
                }
            } else {
                srcPeriod = periodPair.p2.substring(4);
            }
        } catch (Exception e) {
            // 如果用户输入的格式有问题，直接报错给提示
            log.error("periodPair is error:", e);
            // Any failure while taking the period apart, such as a value too short for substring,
            // is reported as a period-format error.
            throw new KDBizException(ResManager.loadKDString("期间格式填写不正确，请修改后重试。", "GLFormulaDataProvider_11", "fi-bcm-business"));
        }

        // doLoadData splits this value again at index 4 into year and period.
        return srcYear + srcPeriod;
    }

    /**
     * 源币别
     */
    private String getSrcCurrency() {
        // 源币别
        Pair<Long, String> currencyPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        String srcCurrency;
        if (currencyPair == null) {
            // 获取*对应源维度币别
            if (singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), ALL) == null) {
                srcCurrency = "";
            } else {
                srcCurrency = _ctx.getCurrency().p2;
            }
        } else {
            srcCurrency = currencyPair.p2;
        }
        return srcCurrency;
    }

    /**
     * Loads the source period by period type and number, and stops the run if it is missing. It
     * then reloads the charts' accounts that the org may use and that are valid on the period's
     * end date, and records each account's assist item numbers and debit/credit direction.
     */
    private void buildAccountMap(Long orgId, Long accountTableId, long periodType, String GLPeriod) {
        // 按期间类型取会计期间
        QFilter periodf1 = new QFilter("periodtype", "=", periodType);
        QFilter periodf2 = new QFilter("number", "=", GLPeriod);
        DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate", new QFilter[] { periodf1, periodf2 });
        if (truePeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到会计期间类型“%1$s”下的源期间“%2$s”。", "GLBalanceDataProvider_4", "fi-bcm-business"), periodType, GLPeriod));
        }
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qfilter.and("accounttable", "=", accountTableId);
        // 只取当前期间有效的科目
        qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
        qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));
        DynamicObject[] accountColl = BusinessDataServiceHelper.load("bd_accountview",
                "number,dc,checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number", new QFilter[] { qfilter });
        // Both maps are replaced on each call, so they always describe the book being processed.
        accountNumMap = new HashMap<>(16);
        accountDcMap = new HashMap<>(16);
        for (DynamicObject account : accountColl) {
            String number = account.getString("number");
            Set<String> asstNumSet = new HashSet<>();
            account.getDynamicObjectCollection("checkitementry")
                    .forEach(e -> asstNumSet.add(e.getString("asstactitem.number")));
            accountNumMap.put(number, asstNumSet);
            // dc is the direction multiplier that dealCalcFetchType applies.
            accountDcMap.put(number, account.getInt("dc"));
        }
    }

    /**
     * Removes every row in which every raw selector and every derived value is zero or not a
     * Number. For example a row with debitlocal 0, creditlocal 0 and fs 0 is dropped, while one
     * non-zero value keeps the row.
     */
    private void clearZeroRow() {
        Iterator<IRow> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            IRow row = iterator.next();
            boolean allZero = true;
            for (String fetchType : fetchTypeSet) {
                Object value = row.get(fetchType);
                // compareTo ignores scale, so 0.00 counts as zero.
                if (value instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                    allZero = false;
                    break;
                }
            }
            for (String fetchType : calcFetchType) {
                Object value = row.get(fetchType);
                if (value instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                // Removes through the data set's iterator while looping over it.
                iterator.remove();
            }
        }
    }
}
