/*
 * Converts the amounts of one org, scenario, year and period from the source currency into the
 * target currency, and serves as the base that particular steps override. doConvert reads the
 * cells, builds an equation for each and values it either by formula through a calculation engine
 * or at an exchange rate. Each converted cell has its currency member swapped to the target and
 * goes through addSaveValPair to the context, which collects cells for saving. beforeConvert must
 * run first, because the error messages and equations stay on the instance between runs;
 * afterConvert returns the same messages.
 */
package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngineProxy;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * A conversion step over the cells of the org in the source currency. The cells are read with
 * {@link #doQuery()}; for each cell an equation is made ({@link #genEquation}). The standard step
 * converts a cell at the rate of its account and change type (amount times rate, or divided by an
 * indirect rate, rounded to the currency's scale); a formula step ({@link #isGenerateLogic()})
 * calculates each cell's formula with the values of its factors. The converted cells are handed
 * on with {@link #addSaveValPair} to be saved in the target currency.
 */
public abstract class AbstractConvertor implements IConvertor {

    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    protected final ICvtContext _ctx;
    /**
     * Messages keep their insertion order and drop repeats, so a missing rate reported for many
     * cells appears once.
     */
    protected final Set<String> errorMsgs = new LinkedHashSet<>(16);
    protected final List<Pair<String[], Object>> saveValPairs = new ArrayList<>(16);
    /**
     * Every equation built in the last run, including those whose value could not be worked out.
     */
    protected final List<CvtEquation> equations = new ArrayList<>(16);
    /**
     * Set from the result set at the start of doConvert, and null before the first run.
     */
    protected MDResultSetMetaData _metadata;

    protected AbstractConvertor(ICvtContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void beforeConvert() {
        // Saved cells live in the context and are not cleared here.
        errorMsgs.clear();
        equations.clear();
    }

    @Override
    public Set<String> doConvert() {
        IMDResultSet rs = doQuery();
        _metadata = rs.getMetaData();
        Map<String, Object> kvMap = new HashMap<>(16);
        // The engine receives kvMap and these recorders once and reads them on every calculation,
        // so they are reset for each cell instead of being created again.
        Recorder<CvtFactorExpress> currentFormula = new Recorder<>(null);
        Recorder<Boolean> missing = new Recorder<>(Boolean.FALSE);
        // Only formula steps have an engine. The base getCalculateEngine throws, so a subclass
        // whose isGenerateLogic returns true must override it.
        CalculateEngineProxy engine = isGenerateLogic() ? getCalculateEngine(kvMap, currentFormula, missing) : null;
        // Rates are read once for the org and currency pair and reused for every cell.
        RateModel rateModel = ExchangeQueryHelper.getRateData(_ctx.getBaseData(), _ctx.getCvtOrgVo(),
                _ctx.getSrcCurrencyVo().number, _ctx.getCvtCurrencyVo().number);
        int currencyIndex = _metadata.getColIndex(PresetConstant.CURRENCY_DIM);
        while (rs.next()) {
            Row row = rs.getRow();
            String[] params = getDimParams(row);
            CvtEquation equation = genEquation(params);
            // A subclass may return null to leave a cell out entirely.
            if (equation == null) {
                continue;
            }
            equations.add(equation);
            Object value;
            // An equation with no right side is still passed on, with a null value.
            if (equation.getRight() == null) {
                value = null;
            } else if (engine != null) {
                // Factor values from the previous cell are cleared so that none carry over into
                // this one.
                kvMap.clear();
                fillFactorValues(equation.getRight(), row, rateModel, kvMap);
                currentFormula.setRecord(equation.getRight());
                missing.setRecord(Boolean.FALSE);
                value = engine.calculate(equation.getRight().getExpress());
                // The engine returns a Throwable instead of throwing. The formula and its message
                // are recorded, and the cell is skipped.
                if (value instanceof Throwable) {
                    errorMsgs.add(String.format(ResManager.loadKDString("折算公式%1$s计算失败：%2$s", "AbstractConvertor_0",
                            "fi-bcm-business"), equation.getRight().getExpress(), ((Throwable) value).getMessage()));
                    continue;
                }
            } else {
                value = convertAtRate(row, rateModel);
                // Without a rate the cell is skipped, and convertAtRate has already recorded why.
                if (value == null) {
                    continue;
                }
            }
            // A copy, so the members the equation was built from stay unchanged.
            String[] target = params.clone();
            // An index that is negative or beyond the members leaves the currency member as read.
            if (currencyIndex >= 0 && currencyIndex < target.length) {
                target[currencyIndex] = _ctx.getCvtCurrencyVo().number;
            }
            addSaveValPair(Pair.onePair(target, value));
        }
        return errorMsgs;
    }

    @Override
    public Set<String> afterConvert() {
        return errorMsgs;
    }

    /** The values of a formula's factors for the cell: its amount, the year's average rate. */
    private void fillFactorValues(CvtFactorExpress express, Row row, RateModel rateModel, Map<String, Object> kvMap) {
        // Only the amount and the year's average rate get values; factors of other types leave
        // their keys unset in kvMap. A missing average rate counts as zero, so the formula still
        // runs.
        for (CvtFactor factor : express.getFactors()) {
            if (factor.getType() == CvtFactorEnum.CurrInputCvtAmount) {
                kvMap.put(factor.getKey(), amountOf(row));
            } else if (factor.getType() == CvtFactorEnum.CurYearAvgRate) {
                BigDecimal rate = rateModel.getRateByNumber("AverageRate");
                kvMap.put(factor.getKey(), rate == null ? BigDecimal.ZERO : rate);
            }
        }
    }

    private BigDecimal amountOf(Row row) {
        // The first measure is the amount, and an empty cell counts as zero.
        BigDecimal amount = row.getBigDecimal(_ctx.getMeasures()[0]);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * The cell at the rate of its account (its exchange) and change type (its change way); a
     * missing rate is reported and the cell left out.
     */
    private BigDecimal convertAtRate(Row row, RateModel rateModel) {
        String modelNum = _ctx.getModelVo().number;
        String accountNum = row.getString(PresetConstant.ACCOUNT_DIM);
        IDNumberTreeNode account = MemberReader.findMemberByNumber(modelNum, PresetConstant.ACCOUNT_DIM, accountNum);
        // The account's exchange property chooses which kind of rate applies.
        ExchangeEnum exchange = ExchangeEnum.getExchangeEnumByIndex((String) account.getProperty("exchange"));
        // Without a change type dimension, the change way stays ACCOUNT and the change type number
        // stays null.
        ChangewayEnum changeway = ChangewayEnum.ACCOUNT;
        String changeTypeNum = null;
        if (MemberReader.isExistChangeTypeDimension(modelNum)) {
            changeTypeNum = row.getString(PresetConstant.CHANGETYPE_DIM);
            IDNumberTreeNode changeType = MemberReader.findMemberByNumber(modelNum, PresetConstant.CHANGETYPE_DIM, changeTypeNum);
            changeway = ChangewayEnum.getChangewayEnumByIndexkdec((String) changeType.getProperty("changeway"));
        }
        // An empty rate model means no rate exists for the currency pair. Every cell then returns
        // null, and the set keeps the message once.
        if (rateModel == RateModel.EMPTY_RATE_MODEL) {
            errorMsgs.add(String.format(ResManager.loadKDString("组织%1$s在原币%2$s->目标币%3$s的汇率不存在。", "AbstractConvertor_1",
                    "fi-bcm-business"), _ctx.getCvtOrgVo().number, _ctx.getSrcCurrencyVo().number, _ctx.getCvtCurrencyVo().number));
            return null;
        }
        // First the rate for this account and change type is tried; if there is none, the general
        // rate of the account's exchange kind is used.
        BigDecimal rate = ConvertUtil.getRate(accountNum, changeTypeNum, exchange, changeway, rateModel);
        if (rate == null) {
            rate = ConvertUtil.getRate(rateModel, exchange);
        }
        if (rate == null) {
            errorMsgs.add(String.format(ResManager.loadKDString("科目%1$s没有可用的汇率。", "AbstractConvertor_2",
                    "fi-bcm-business"), accountNum));
            return null;
        }
        BigDecimal amount = amountOf(row);
        BigDecimal value;
        // A zero rate is multiplied even for an indirect quote, giving zero instead of a division
        // by zero. At an indirect rate of 8, an amount of 100 gives 100 / 8 = 12.5, kept to 15
        // places before rounding.
        if (rateModel.isMultiply() || rate.signum() == 0) {
            value = amount.multiply(rate);
        } else {
            value = amount.divide(rate, 15, RoundingMode.HALF_UP);
        }
        Integer scale = ConvertUtil.getCurrencyScale(modelNum, _ctx.getScenarioVo().number, _ctx.getCvtCurrencyVo().number, accountNum);
        // The value is rounded HALF_UP to the target currency's scale for the account, so with
        // scale 2, 12.345 becomes 12.35; with no scale the value is left as calculated.
        return scale == null ? value : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /** The members of a cell, in the order of the selected dimensions. */
    protected String[] getDimParams(Row row) {
        // The order follows getSelectDimKes, and toCrossMembers and the currency swap rely on it.
        String[] dims = _ctx.getSelectDimKes();
        String[] params = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            params[i] = row.getString(dims[i]);
        }
        return params;
    }

    /** The standard equation: the converted amount from the cell's amount. */
    protected CvtEquation genEquation(String[] params) {
        // The amount factor stands on both sides, so the standard step takes its value from
        // convertAtRate and not from this expression.
        CvtFactor amount = CvtFactorFactory.instance(CvtFactorEnum.CurrInputCvtAmount, params);
        CvtFactorExpress right = new CvtFactorExpress(CvtFactorEnum.CurrInputCvtAmount.name());
        right.appendOnlyFactor(amount);
        return new CvtEquation(amount, right);
    }

    /** Whether cells are calculated by formula (true) or converted at the rate. */
    protected boolean isGenerateLogic() {
        return false;
    }

    /** Whether the business rules' conversion runs after this step. */
    protected boolean willGoBizConvertLogic() {
        return false;
    }

    protected CalculateEngineProxy getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula,
                                                      Recorder<Boolean> recorder) {
        // Reached only when isGenerateLogic returns true without this method being overridden; the
        // run fails at once instead of going on without an engine.
        throw new UnsupportedOperationException("a formula step must give its calculation engine");
    }

    /** Reads the cells to convert. */
    protected IMDResultSet doQuery() {
        SQLBuilder sql = buildSQL(true);
        // The currency filter replaces any earlier one, so only cells in the source currency are
        // read.
        sql.replaceOrAddFilter(PresetConstant.CURRENCY_DIM, _ctx.getSrcCurrencyVo().number);
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * The query of the org's cells: all dimensions; the org, scenario, year, period and process
     * (Rpt data is kept under IRpt); the convertible accounts and change types; the member scopes.
     */
    protected SQLBuilder buildSQL(boolean withAccountFilter) {
        SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
        sql.addSelectField(_ctx.getSelectDimKes());
        sql.addMeasures(_ctx.getMeasures());
        sql.addFilter(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
        sql.addFilter(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        sql.addFilter(PresetConstant.PROCESS_DIM, "Rpt".equals(_ctx.getProcess()) ? "IRpt" : _ctx.getProcess());
        if (withAccountFilter) {
            // Called without members, handleAcctFilter returns every convertible account of the
            // model.
            String[] accounts = handleAcctFilter();
            if (accounts != null) {
                sql.addFilter(PresetConstant.ACCOUNT_DIM, accounts);
            }
        }
        if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number)) {
            String[] changeTypes = getExchangeTypeFilter();
            // Change types are filtered only when the model has that dimension and a non-empty
            // list is given.
            if (changeTypes != null && changeTypes.length > 0) {
                sql.addFilter(PresetConstant.CHANGETYPE_DIM, changeTypes);
            }
        }
        for (Pair<String, String[]> scope : _ctx.getScopes()) {
            // Scopes are applied after the fixed filters through replaceOrAddFilter. Process is
            // skipped so the value set above stands, and empty scopes are ignored.
            if (!PresetConstant.PROCESS_DIM.equals(scope.p1) && scope.p2 != null && scope.p2.length > 0) {
                sql.replaceOrAddFilter(scope.p1, scope.p2);
            }
        }
        // The subclass hook runs last, after all the standard filters are in place.
        handleUserDefinedFilter(sql);
        return sql;
    }

    /** Whether the query has accounts to read. */
    protected boolean checkHasAcctFilter(SQLBuilder sql) {
        Pair<String, String[]> filter = sql.getFilter(PresetConstant.ACCOUNT_DIM);
        // A missing filter or an empty member list means there is nothing to read.
        return filter != null && filter.p2 != null && filter.p2.length > 0;
    }

    /**
     * The convertible accounts among the given ones (all, when none are given): stored accounts
     * that are converted (exchange not NONE), of the account types this step handles.
     */
    protected String[] handleAcctFilter(String... membs) {
        QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
        // Only accounts of the storage and unshared storage types are kept.
        qf.add("storagetype", "in", new String[]{StorageTypeEnum.STORAGE.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex()});
        qf.add("exchange", "!=", ExchangeEnum.NONE.index);
        qf.add("datatype", "in", getCvtAcctDataType());
        String[] accountTypes = getAccountTypeEnumFilterVals();
        if (accountTypes != null) {
            qf.add("accounttype", "in", accountTypes);
        }
        // With no members given, no condition on the number is added.
        if (membs != null && membs.length > 0) {
            qf.add("number", "in", membs);
        }
        // The hook runs after the standard conditions; the base version keeps leaf accounts only.
        userdefinedAcctFilter(qf);
        // A set, so each number appears once; the order of the returned array is not fixed.
        Set<String> accounts = new HashSet<>(16);
        QueryServiceHelper.query("bcm_accountmembertree", "number", qf.toArray())
                .forEach(a -> accounts.add(a.getString("number")));
        return accounts.toArray(new String[0]);
    }

    /** The data types of accounts whose amounts are converted: money (and default) amounts. */
    protected String[] getCvtAcctDataType() {
        return new String[]{DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex()};
    }

    /** Further conditions on the accounts of this step. */
    protected void userdefinedAcctFilter(QFBuilder qf) {
        // Non-leaf accounts are left out of the query.
        qf.add("isleaf", "=", "1");
    }

    /** The account types this step converts; null for all. */
    protected String[] getAccountTypeEnumFilterVals() {
        return null;
    }

    protected String[] getExchangeTypeFilter() {
        return _ctx.getExchangeTypeFilter();
    }

    /** Further filters of this step's query. */
    protected void handleUserDefinedFilter(SQLBuilder sql) {
        // The audit trail filter applies only when the context names one and the model has that
        // dimension.
        if (_ctx.getConvertAudittrial() != null && MemberReader.isExistAuditTrailDimension(_ctx.getModelVo().number)) {
            sql.replaceOrAddFilter(PresetConstant.AUDITTRIAL_DIM, _ctx.getConvertAudittrial());
        }
    }

    /**
     * Hands a converted cell (members in the order of the selected dimensions) on to be saved with
     * the others, by the members of its dimensions that are not fixed.
     */
    protected void addSaveValPair(Pair<String[], Object> valPair) {
        // Members are cut down to the dimensions that are not fixed before the context keeps them,
        // which is the same layout saveCvtValues2CubeDb uses.
        _ctx.addSaveValPair(Pair.onePair(toCrossMembers(valPair.p1), valPair.p2));
    }

    private String[] toCrossMembers(String[] members) {
        List<String> dims = Arrays.asList(_ctx.getSelectDimKes());
        List<String> cross = getFilterFields();
        String[] result = new String[cross.size()];
        for (int i = 0; i < cross.size(); i++) {
            // Each cross dimension's member is found by its position among the selected
            // dimensions. With selected [Entity, Account, Currency] and Entity fixed, members [E,
            // A, C] become [A, C].
            result[i] = members[dims.indexOf(cross.get(i))];
        }
        return result;
    }

    /** The dimensions of a saved cell that are not fixed. */
    protected List<String> getFilterFields() {
        List<String> fields = new ArrayList<>(Arrays.asList(_ctx.getSelectDimKes()));
        // The order of the selected dimensions is kept; fixed dimensions are removed because each
        // gets one member for the whole save.
        fields.removeAll(Arrays.asList(_ctx.getFixDims()));
        return fields;
    }

    /** Saves converted cells (members in the order of the selected dimensions) into the cube. */
    protected void saveCvtValues2CubeDb(List<Pair<String[], Object>> values, OlapSourceEnum source) {
        // With nothing to save, the method returns before a save is built.
        if (values.isEmpty()) {
            return;
        }
        List<String> cross = getFilterFields();
        List<Pair<String[], Object>> cells = new ArrayList<>(values.size());
        for (Pair<String[], Object> value : values) {
            cells.add(Pair.onePair(toCrossMembers(value.p1), value.p2));
        }
        OlapSaveBuilder save = new OlapSaveBuilder(_ctx.getModelVo().number);
        save.setSourceEnum(source);
        save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
        // The cross dimensions and each cell's members share the order from getFilterFields, so
        // every value lines up with its dimension.
        save.setCrossDimensions(cross.toArray(new String[0]));
        save.setMeasures(_ctx.getMeasures());
        // Each fixed dimension gets one member from the context, applied to all cells.
        _ctx.getFixDim2MembNumber().forEach(save::addFixedDimension);
        save.setCellSet(cells);
        save.doSave();
    }
}
