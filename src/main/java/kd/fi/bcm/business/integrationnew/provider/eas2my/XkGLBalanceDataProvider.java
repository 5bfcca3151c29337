/*
 * Pulls general-ledger balances from the source accounting system for one integration run and
 * turns them into standard multi-dimensional rows. beforeLoadData must run first. It fills the
 * shared state: the single-dimension mapping model, the multi-currency flag, the balance fields to
 * select, the derived fetch types to compute, the books to read and the assist dimensions.
 * doLoadData then works out the source org, period and currency. For each book it builds two
 * balance queries, one without and one with profit/loss subtraction. It merges their results into
 * rows keyed by account, currency and assist values, computes the derived amounts and drops
 * all-zero rows.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.io.IOException;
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
 * Holds per-run state. The sets are filled in beforeLoadData, the account maps are rebuilt for
 * every book inside doLoadData, and dataSet collects rows across all books.
 */
public class XkGLBalanceDataProvider extends AbstractDataProvider {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(XkGLBalanceDataProvider.class);
    /**
     * Keys read from the map returned by IntegrationUtil.getSrcOrgProfitCenter; COMASSIST is only
     * present in multi accounting-dimension mode.
     */
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";
    /**
     * Number of the scheme's source base-entity row whose id is registered as the source currency
     * side of singleMapModel.
     */
    private static final String SRC_CURRENCY = "Currency";

    public XkGLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * Wildcard member: as a source account it selects every account, and as a year, period or
     * currency mapping it makes the target member number usable directly.
     */
    private static final String ALL = "*";
    /**
     * Cuts a ChangeType number at its first "|" and also joins account and currency in the row
     * key, e.g. "1001|USD".
     */
    private static final String SPLIT = "|";
    // 需要取数的总账字段
    private Set<String> fetchTypeSet;
    // 需要计算的源总账取数类型
    private Set<String> calcFetchType;
    // 需要取数的账簿，默认需要包含主账簿
    private Set<String> bookSet;
    // accountNum:asstNumSet
    private Map<String, Set<String>> accountNumMap;
    /**
     * Account number to the dc value of bd_accountview. It is used as the sign multiplier of every
     * derived amount and rebuilt for each book.
     */
    private Map<String, Integer> accountDcMap;

    /**
     * Built for the entity, currency, year and period dimensions; resolves target members to
     * source numbers and gives the target-org-to-source-book map.
     */
    private SingleMapModel singleMapModel;
    // 单值的辅助核算维度
    private Pair<Set<String>, Set<String>> singleDim;
    // 方案定义的辅助核算维度
    private Pair<Set<String>, Set<String>> defDim;
    /**
     * Shared across all books; doLoadData appends each book's rows and finally prunes zero rows
     * from it.
     */
    private StdMdDataSet dataSet;
    /**
     * True only when a currency map is defined. The balance queries then drop the currency
     * restriction and group by currency instead.
     */
    private boolean multiCurrency = false;

    /**
     * The order matters: buildSrcInfoSet fills fetchTypeSet, calcFetchType and bookSet, which
     * doLoadData and buildQueryParam read. dealCurrency2OtherMap may stop the run with an
     * exception before any data is queried.
     */
    @Override
    protected void beforeLoadData() {
        // build单维度映射
        buildSingleMapModel();
        // 处理本币维到本位币维的转换
        dealCurrency2OtherMap();
        // 构造源数据集信息
        buildSrcInfoSet();
        // 获取单值与方案定义的辅助核算维度
        singleDim = IntegrationUtil.getAsstInSingle(_ctx);
        defDim = IntegrationUtil.getAsstInSrcDef(_ctx);

        // A fresh data set per run, so rows from a previous load are never carried over.
        dataSet = new StdMdDataSet();
    }

    /**
     * Dimension ids come from the model id (_ctx.getModel().p1). The source side is the scheme's
     * "Currency" base-entity row, looked up by scheme id and number.
     */
    private void buildSingleMapModel() {
        // 构造源系统映射
        DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        singleMapModel.buildEntityTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("number", "=", SRC_CURRENCY);
        DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "id,number",
                new QFilter[]{filter});
        singleMapModel.buildSrc(srcCurrency.getLong("id"));
    }

    /**
     * Only acts when IntegrationUtil.getDefinedToCurrencyMap returns a non-zero id. It then sets
     * multiCurrency. If the scheme has not enabled multi-currency, the run is rejected unless the
     * selected currency member (second element of custom param "currency") is exactly "EC".
     */
    private void dealCurrency2OtherMap() {
        Long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        if (currencyMapId != 0L) {
            multiCurrency = true;
            // 判断方案“启用多价币”和币别
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "multicurrency",
                    new QFilter("id", "=", _ctx.getSchema().p1).toArray());
            // The flag is read as a string. Only the exact text "true" counts as enabled; anything
            // else, including null, means disabled.
            boolean schemeMultiCurrency = "true".equals(scheme.getString("multicurrency"));
            if (!schemeMultiCurrency) {
                // 获取币别
                if (!"EC".equals(((Pair<String, String>) _ctx.getCustomParam("currency")).p2)) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "集成含交易币别的本位币数据仅可选择EC维度成员执行，涉及的集成方案请查看采集日志。",
                                    "GLBalanceDataProvider_9", "fi-bcm-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Walks every mapped row of every combine group. Each ChangeType number is lower-cased and cut
     * at the first "|" (e.g. "FS|x" becomes "fs") before handleFetchType registers it. Every named
     * AccountBook is collected. The main book is added later in doLoadData, so bookSet may still
     * be empty here.
     */
    private void buildSrcInfoSet() {
        fetchTypeSet = new HashSet<>(16);
        bookSet = new HashSet<>(16);
        calcFetchType = new HashSet<>(16);
        _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
            // 格式化取数类型
            String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber().toLowerCase(Locale.ENGLISH);
            if (fetchType.contains(SPLIT)) {
                // String.split takes a regex, and a bare "|" would match the empty string, so the
                // separator is escaped.
                fetchType = fetchType.split("\\" + SPLIT)[0];
            }
            // 需要查询的取数
            handleFetchType(fetchType);
            MappedSourceItem book = mappedRow.getSrcMapped().get("AccountBook");
            if (book != null) {
                bookSet.add(book.getNumber());
            }
        }));
    }

    /**
     * Translates one fetch type into the raw balance fields to select (fetchTypeSet) and the
     * derived values to compute (calcFetchType). Sets ignore duplicates, so many mapped rows of
     * the same type add nothing more. The "all" variants register both the foreign and the local
     * version: "fsall" selects debitfor, creditfor, debitlocal and creditlocal and computes fsfor
     * and fslocal.
     */
    private void handleFetchType(String fetchType) {
        switch (fetchType) {
            case "fs":
            case "sy":
                // fs、sy 映射和计算需要
                fetchTypeSet.add("debitlocal");
                fetchTypeSet.add("creditlocal");
                calcFetchType.add(fetchType);
                break;
            case "lj":
            case "sl":
                // lj、sl 映射和计算需要
                fetchTypeSet.add("yeardebitlocal");
                fetchTypeSet.add("yearcreditlocal");
                calcFetchType.add(fetchType);
                break;
            case "cy":
                // 计算和映射都需要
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
                // 计算和映射都需要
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
                // 计算和映射都需要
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
            // Any other type is selected as a raw field by its own name. A name ending in "all"
            // becomes a local and a foreign field, e.g. "endall" selects "endlocal" and "endfor".
            // replace swaps every "all" in the name, not just the suffix.
            default:
                if (fetchType.endsWith("all")) {
                    fetchTypeSet.add(fetchType.replace("all", "local"));
                    fetchTypeSet.add(fetchType.replace("all", "for"));
                } else {
                    fetchTypeSet.add(fetchType);
                }
                break;
        }
    }

    /**
     * For each book it builds the account maps, routes every mapped row's accounts into the
     * no-subtraction or subtraction query, runs the queries and merges both results into one row
     * map. The rows go into the shared data set, which is pruned of zero rows at the end.
     */
    @Override
    protected IDataSet<IRow> doLoadData() {
        // 获取源组织和多维度对象
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair(((Long) srcOrgMap.get(ORGID)),
                ((String) srcOrgMap.get(ORGNUMBER)));
        // 查询期间
        String GLPeriod = getGLPeriodNum();
        // 查询币别
        String srcCurrency = getSrcCurrency();

        // 给ctx赋值
        setMessage2ctx(srcOrg, GLPeriod, srcCurrency);

        // 查询账簿
        Pair<Long, String> orgBookPair = singleMapModel.getTarMapsrcMemb4book().get(_ctx.getOrg().p2);
        // The whole target-org-to-source-book map is published to the context, whether or not the
        // current org has an entry.
        _ctx.putCustomParam("org2book", singleMapModel.getTarMapsrcMemb4book());
        if (orgBookPair == null) {
            // 1:找不到尝试去获取主账簿
            DynamicObject book = IntergrationUtil.getBook(srcOrg.p2);
            if (book != null) {
                orgBookPair = Pair.onePair(book.getLong("id"), book.getString("number"));
            } else {
                log.error("book is null");
            }
        }

        // mainBook is published to the context. Mapped rows without an AccountBook are processed
        // only while the loop is on this book.
        String mainBook;
        // 2:加入主账簿的编码，后续判断取到的是否为主账簿
        if (orgBookPair != null) {
            mainBook = orgBookPair.p2;
            // The main book is queried even when no mapped row names it; the set keeps it single
            // if it is already present.
            bookSet.add(orgBookPair.p2);
        } else {
            mainBook = "";
        }

        _ctx.putCustomParam("mainBook", mainBook);
        // Each pass replaces accountNumMap and accountDcMap with the current book's account table,
        // so account filtering and dc signs always follow the book being read.
        for (String book : bookSet) {
            // 3:获取账簿和账簿表信息
            Tuple<Long, String, Long> bookInfo = getAccountBookInfo(srcOrg, book, GLPeriod);
            // A book number with no book record is skipped with a log entry instead of stopping
            // the run.
            if (bookInfo == null) {
                log.error("bookinfo is null");
                continue;
            }
            buildAccountMap(srcOrg.p1, bookInfo.p1, bookInfo.p3, GLPeriod);
            // Both parameter objects get the same selectors and group-by base. Each mapped row's
            // accounts are added to exactly one of them, chosen by needSub.
            BalanceQueryParamApi noSubParam = buildQueryParam(false, book, srcOrg.p2, srcCurrency, GLPeriod, bookInfo.p2);
            BalanceQueryParamApi subParam = buildQueryParam(true, book, srcOrg.p2, srcCurrency, GLPeriod, bookInfo.p2);
            // 用来存放有效的辅助核算维度，用来拼装groupby
            Set<String> comassist = new HashSet<>(16);
            comassist.addAll(singleDim.p2);
            comassist.addAll(defDim.p2);
            _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
                // 处理账簿
                if (mappedRow.getSrcMapped().get("AccountBook") == null) {
                    if (!book.equals(mainBook)) {
                        return;
                    }
                } else if (!book.equals(mappedRow.getSrcMapped().get("AccountBook").getNumber())) {
                    return;
                }
                String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber();
                // These change types need balances with profit/loss subtracted and go to subParam.
                // Every other type goes to noSubParam.
                boolean needSub = "SY".equalsIgnoreCase(fetchType) || "SL".equalsIgnoreCase(fetchType)
                        || "SLFor".equalsIgnoreCase(fetchType) || "SYFor".equalsIgnoreCase(fetchType)
                        || "SLAll".equalsIgnoreCase(fetchType) || "SYAll".equalsIgnoreCase(fetchType);
                // 1:根据映射源科目进行过滤处理
                MappedSourceItem srcAccount = mappedRow.getSrcMapped().get("AccountView");
                // getQueryAccount only returns keys of accountNumMap, so the lookup of asstNumSet
                // below always finds a set.
                Set<String> queryAccount = getQueryAccount(srcAccount);
                // 2:根据科目组装查询参数中的科目和辅助核算
                for (String account : queryAccount) {
                    // 源系统科目对应的辅助核算
                    Set<String> asstNumSet = accountNumMap.get(account);
                    // 获取映射时出现过的组辅
                    Pair<Set<String>, Set<String>> comboDim = IntegrationUtil.getAsstInCombo(mappedRow, _ctx);
                    // 解析辅助核算组合表达式
                    Set<String> allAsst = IntegrationUtil.getAsstInAll(comboDim.p1, singleDim.p1, defDim.p1);
                    // 对组辅进行处理 辅助核算应该是单值维度与组合维度中的并集
                    comassist.addAll(comboDim.p2);
                    // 该科目可用的辅助核算是其中的交集
                    allAsst.retainAll(asstNumSet);
                    // assgrp
                    Map<String, String> assGroup = new HashMap<>(16);
                    allAsst.forEach(num -> assGroup.put(num, null));
                    // Each assist number that is both mapped and set up on the account is put into
                    // the account's assgrp with a null value and added as a group-by field. An
                    // account with no such assist still gets an empty assgrp entry, so it is still
                    // queried.
                    if (needSub) {
                        subParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(subParam::addGroupBy);
                    } else {
                        noSubParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(noSubParam::addGroupBy);
                    }
                }
            }));

            // One map per book, shared by both queries. Results with the same account, currency
            // and assist values land on one StdMdRow, so values computed from the subtraction and
            // the plain query sit side by side.
            Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, StdMdRow> rowMap = new HashMap<>(16);
            // 不需要扣除损益
            if (!noSubParam.getAccountAssgrp().isEmpty()) {
                // 设置groupby字段
                addComassist(noSubParam, comassist, srcOrgMap);
                Map<String, Object> noSubResult;
                // 单元测试数据
                if (_ctx.getModel().p2 != null && _ctx.getModel().p2.contains("930UnitTest12")) {
                    noSubResult = IntegrationUtil.getGLReturn();
                } else {
                    noSubResult = GlServiceHelper.getxkBalance(noSubParam, _ctx);
                }
                // A query runs only if at least one account was routed to it; otherwise
                // getAccountAssgrp stays empty and the service is not called.
                collectData(noSubResult, false, book, rowMap);
            }
            if (!subParam.getAccountAssgrp().isEmpty()) {
                addComassist(subParam, comassist, srcOrgMap);
                Map<String, Object> subResult = GlServiceHelper.getxkBalance(subParam, _ctx);
                collectData(subResult, true, book, rowMap);
            }

            if (!rowMap.isEmpty()) {
                // Rows for this book are appended. Rows with the same key from another book stay
                // separate rows, told apart by their booktype.
                rowMap.values().forEach(r -> dataSet.addRow(r));
            }
        }
        // 将字段全部为0的行移除
        clearZeroRow();

        return dataSet;
    }


    /**
     * For each entry of bookSet it asks GlServiceHelper.isAccountBookClose for the given org, year
     * and period. It throws a KDBizException naming all four at the first book reported as not
     * closed.
     */
    private void checkAccountBookClose(String orgNumber, Set<String> bookTypes, String yearNum,
                                       String periodNum) {
        for (String bookType : bookSet) {
            boolean bookClose = GlServiceHelper.isAccountBookClose(_ctx, orgNumber, bookType, yearNum,
                    periodNum);
            if (!bookClose) {
                String errorInfo = String.format(ResManager.loadKDString(
                        "请先结账，再进行取数。或者调整后台参数，允许在总账结账前取数。组织：%1$s，账簿类型：%2$s，年份：%3$s，期间：%4$s。",
                        "GLBalanceDataProvider_7", "fi-bcm-business", new Object[0]),
                        orgNumber, bookType, yearNum, periodNum);
                throw new KDBizException(errorInfo);
            }
        }
    }

    /**
     * Only numbers are known for the mapped period and currency, so their id halves are set to 0.
     */
    private void setMessage2ctx(Pair<Long, String> srcOrg, String GLPeriod, String srcCurrency) {
        _ctx.setMapOrg(srcOrg);
        _ctx.setMapPeriod(Pair.onePair(0L, GLPeriod));
        _ctx.setMapCurrency(Pair.onePair(0L, srcCurrency));
    }

    /**
     * Looks the book up by number only. It returns the account table id, the account table number
     * and the period type id, or null when no book has that number.
     */
    private Tuple<Long, String, Long> getAccountBookInfo(Pair<Long, String> srcOrg, String book, String glPeriod) {
        // 查询账簿的科目表和期间类型
        String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();
        QFilter bookFilter = new QFilter("number", "=", book);
        DynamicObject bookDy = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity,
                "accounttable.number,accounttable.id,periodType.number,periodType.id", new QFilter[]{bookFilter});
        if (bookDy == null) {
            return null;
        }
        Long periodType = bookDy.getLong("periodType.id");
        return Tuple.create(bookDy.getLong("accounttable.id"), bookDy.getString("accounttable.number"),
                periodType);
    }

    /**
     * Every param selects all fields in fetchTypeSet, not only those of the rows routed to it. The
     * account number is grouped under the alias "account", which getTupleKey and dealCalcFetchType
     * read back from each result row.
     */
    private BalanceQueryParamApi buildQueryParam(boolean isSub, String book, String org, String currency, String period, String accountTable) {
        BalanceQueryParamApi param = new BalanceQueryParamApi();
        param.setBookNumber(book);
        param.addGroupBy("account.number account");
        param.setOrgNumber(org);
        param.setCurrencyNumber(currency);
        param.setPeriodNumber(period);
        param.setAccountTableNumber(accountTable);
        fetchTypeSet.forEach(param::addSelector);
        param.setSubstractPL(isSub);
        // 多币别时不限定币别，按币别分组
        if (multiCurrency) {
            param.setCurrencyNumber("");
            param.addGroupBy("currency.number currency");
        }
        return param;
    }

    /**
     * In multi accounting-dimension mode the ready-made comassist map is passed as is and no
     * group-by is added. Otherwise each collected assist number becomes a group-by field and a
     * comassist key with a null list. An empty set leaves the param without comassist.
     */
    private void addComassist(BalanceQueryParamApi param, Set<String> comassist, Map<String, Object> srcOrgMap) {
        // 如果有多核算维单值处理，那么用现有的，否则取配置的辅助核算
        if (srcOrgMap.get(COMASSIST) != null) {
            // 多核算维模式
            param.setComassist((Map<String, List<String>>) srcOrgMap.get(COMASSIST));
        } else {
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
     * "*" returns accountNumMap's own key set. Any other source account is matched against each
     * account number with the filter chosen by FilterFactory, so only accounts of the current
     * book's table can ever be queried.
     */
    private Set<String> getQueryAccount(MappedSourceItem srcAccount) {
        // '*'的情况
        if (ALL.equals(srcAccount.getNumber())) {
            return accountNumMap.keySet();
        }
        Set<String> result = new HashSet<>();
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        accountNumMap.keySet().forEach(e -> {
            if (filter.isMatched(srcAccount, e, _ctx)) {
                result.add(e);
            }
        });
        return result;
    }

    /**
     * A failed call does not stop processing: its getMessage is appended to the context's
     * mappingErrMsg, which builds up across calls and books. Any getData present is still parsed.
     * A JSON parse failure is rethrown as KDBizException with the parser's message.
     */
    private void collectData(Map<String, Object> result, boolean isSub, String bookType, Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, StdMdRow> rowMap) {
        if (!(Boolean) result.get("getSuccess")) {
            String errMsg = (String) _ctx.getCustomParam("mappingErrMsg");
            if (errMsg == null) {
                errMsg = "";
            }
            errMsg = errMsg + result.get("getMessage");
            _ctx.putCustomParam("mappingErrMsg", errMsg);
        }
        String glData = (String) result.get("getData");
        if (glData == null) {
            return;
        }
        List<Map<String, Object>> dataList;
        try {
            dataList = (List<Map<String, Object>>) JSONUtils.cast(glData, List.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // 转化去重dataList
        dataList = getNoRepDataList(dataList);
        // Every result row is tagged with its book. The first row for a key creates the StdMdRow
        // from that data map; a later row with the same key, e.g. from the other query, only adds
        // its derived values to the existing row.
        for (Map<String, Object> data : dataList) {
            // 设置账簿类型数据
            data.put("booktype", bookType);
            Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> key = getTupleKey(data);
            StdMdRow row = rowMap.get(key);
            if (row == null) {
                row = new StdMdRow(data);
                rowMap.put(key, row);
            }
            dealCalcFetchType(data, isSub, row);
        }
    }

    /**
     * Collapses rows of one service response that share a key. The first row is kept and later
     * ones are summed into it through addValue. For example, two rows for "1001|null" with
     * debitlocal 10 and 5 become one row with debitlocal 15. The order of the result follows
     * HashMap iteration, not the response.
     */
    private List<Map<String, Object>> getNoRepDataList(List<Map<String, Object>> dataList) {
        Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>,
                Map<String, Object>> resData = new HashMap<>(18);
        for (Map<String, Object> data : dataList) {
            Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> key = getTupleKey(data);
            Map<String, Object> row = resData.get(key);
            if (row == null) {
                resData.put(key, data);
                continue;
            }
            addValue(row, data);
        }
        return new ArrayList<>(resData.values());
    }

    /**
     * Sums only the fields in fetchTypeSet that both rows hold, parsing each through toString into
     * BigDecimal. A field present only in the later row is not carried over.
     */
    private void addValue(Map<String, Object> row, Map<String, Object> data) {
        for (String fet : fetchTypeSet) {
            if (row.containsKey(fet) && data.containsKey(fet)) {
                BigDecimal oldVal = new BigDecimal(row.get(fet).toString());
                BigDecimal newVal = new BigDecimal(data.get(fet).toString());
                BigDecimal resVal = oldVal.add(newVal);
                row.put(fet, resVal);
            }
        }
    }

    /**
     * The key is "account|currency", with the text "null" when the row has no currency (e.g.
     * "1001|null"). Empty assgrp and comassist maps are turned into null, so an empty map and a
     * missing one give equal keys.
     */
    private Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> getTupleKey(Map<String, Object> data) {
        String accountNum = data.get("account").toString();
        String currency = data.get("currency") == null ? "null" : data.get("currency").toString();
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) data.get("assgrp");
        Map<String, Map<String, String>> comassist = (Map<String, Map<String, String>>) data.get("comassist");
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
     * Each derived amount is (debit − credit) × dc, with dc taken from accountDcMap for the row's
     * account. For example, debitlocal 100, creditlocal 40 and dc -1 give fs = -60. Subtraction
     * results fill sy, sl, slfor, syfor, sllocal and sylocal. Plain results fill fs, lj, cy,
     * fsfor, ljfor, fslocal and ljlocal. Only types present in calcFetchType are computed.
     */
    private void dealCalcFetchType(Map<String, Object> data, boolean isSub, StdMdRow row) {
        String accountNum = data.get("account").toString();
        BigDecimal dc = new BigDecimal(accountDcMap.get(accountNum));
        // Subtraction query: period amounts give sy, syfor and sylocal, and year-to-date amounts
        // give sl, slfor and sllocal.
        if (isSub) {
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
            // Plain query: period amounts give fs, fsfor and fslocal; year-to-date amounts give
            // lj, ljfor and ljlocal; cy also needs endlocal.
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
                // endlocal and the year movement are both multiplied by dc. For example,
                // endlocal 500, yeardebitlocal 300, yearcreditlocal 100 and dc 1 give cy = 500 -
                // 200 = 300.
                BigDecimal cy = endLocal.multiply(dc).subtract(sl);
                row.put("cy", cy);
            }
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
     * Builds the source period number as year + period. A mapped year contributes its first four
     * characters and a mapped period everything from its fifth character, so mapped "2024" and
     * "202405" give "202405". Without a mapping but with a "*" mapping, the target numbers are cut
     * instead: the year from its third character and the period from its fourth.
     */
    private String getGLPeriodNum() {
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        String srcYear;
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "集成选择的财年“%s”没有维护在维度成员映射中。",
                        "GLBalanceDataProvider_1", "fi-bcm-business", new Object[0]), _ctx.getFy().p2));
            }
            srcYear = _ctx.getFy().p2.substring(2);
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        String srcPeriod;
        try {
            if (periodPair == null) {
                if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "集成选择的期间“%s”没有维护在维度成员映射中。",
                            "GLBalanceDataProvider_2", "fi-bcm-business", new Object[0]), _ctx.getPeriod().p2));
                }
                srcPeriod = _ctx.getPeriod().p2.substring(3);
            } else {
                srcPeriod = periodPair.p2.substring(4);
            }
        } catch (Exception e) {
            log.error("periodPair is error:", e);
            throw new KDBizException(
                    ResManager.loadKDString(
                            "期间格式填写不正确，请修改后重试。", "GLFormulaDataProvider_11", "fi-bcm-business", new Object[0]));
        }
        return srcYear + srcPeriod;
    }

    /**
     * Returns the mapped source currency number, or the target currency number when only a "*"
     * mapping exists, or "" when neither exists.
     */
    private String getSrcCurrency() {
        Pair<Long, String> currencyPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        String srcCurrency;
        if (currencyPair == null) {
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
     * Resolves the book's bd_period for GLPeriod under its period type and throws if it is
     * missing. It then loads the account views the org may use from the given account table and
     * rebuilds both account maps from them. If the same number appears twice, the later record
     * replaces the earlier one.
     */
    private void buildAccountMap(Long orgId, Long accountTableId, long periodType, String GLPeriod) {
        QFilter periodf1 = new QFilter("periodtype", "=", periodType);
        QFilter periodf2 = new QFilter("number", "=", GLPeriod);
        DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate",
                new QFilter[]{periodf1, periodf2});
        if (truePeriod == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("未查询到会计期间类型“%1$s”下的源期间“%2$s”。",
                                    "GLBalanceDataProvider_4", "fi-bcm-business", new Object[0]),
                            periodType,
                            GLPeriod));
        }
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qfilter.and("accounttable", "=", accountTableId);
        // Both bounds are tested against the period's end date, so only accounts in force on the
        // last day of the period are loaded.
        qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
        qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));
        DynamicObject[] accountColl =
                BusinessDataServiceHelper.load(
                        "bd_accountview",
                        "number,dc,checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number",
                        new QFilter[]{qfilter});
        accountNumMap = new HashMap<>(16);
        accountDcMap = new HashMap<>(16);
        for (DynamicObject account : accountColl) {
            String number = account.getString("number");
            Set<String> asstNumSet = new HashSet<>();
            account.getDynamicObjectCollection("checkitementry").forEach(
                    e -> {
                        asstNumSet.add(e.getString("asstactitem.number"));
                    });
            accountNumMap.put(number, asstNumSet);
            accountDcMap.put(number, account.getInt("dc"));
        }
    }

    /**
     * A row is kept if any raw field or derived value holds a non-zero Number. Missing or
     * non-numeric values count as zero. A row with debitlocal 0, creditlocal 0 and fs 0 is
     * removed, while fs 0.01 keeps it. Rows are removed through the data set's own iterator.
     */
    private void clearZeroRow() {
        Iterator<IRow> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            IRow row = iterator.next();
            boolean allZero = true;
            for (String fetchType : fetchTypeSet) {
                Object value = row.get(fetchType);
                if (value instanceof Number
                        && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                    allZero = false;
                    break;
                }
            }
            for (String fetchType : calcFetchType) {
                Object value = row.get(fetchType);
                if (value instanceof Number
                        && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                iterator.remove();
            }
        }
    }
}
