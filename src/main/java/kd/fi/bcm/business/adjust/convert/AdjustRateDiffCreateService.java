/*
 * Generates exchange-rate-difference rows for converted adjustment entries.
 * createRateDiffSingleElim drops rows that AdjustConvertUtil.getDiffTest flags by entry row type
 * and groups the rest. It preloads rates for their organizations, then hands each group to
 * createRateDiffGroupBy. For each row, groupByCombKey2dc computes pre-conversion debit and credit
 * times (account rate minus row rate) times the change-type sign, nets them by account direction,
 * and sums the result per direction, dimension combination and currency. integrationData and
 * dealScale then turn each summed cell into rounded new RATE_DIFF rows copied from a
 * default-currency source row. The seq counter lives on the instance, so dseq suffixes keep rising
 * across calls on the same service object.
 */
package kd.fi.bcm.business.adjust.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class AdjustRateDiffCreateService {
    /**
     * Template for one side's formula text: label, pre-conversion amount, account rate, row rate,
     * change-type sign, e.g.
     * (CVT_BEFORE_CREDIT(100)*(ACC_RATE(7.2)-REALITY_RATE(7))*CT_AGGOPRT(1)).
     */
    private static final String RATE_SUB_FORMUAL = "(%1$s(%2$s)*(ACC_RATE(%3$s)-REALITY_RATE(%4$s))*CT_AGGOPRT(%5$s))";

    /**
     * Never reset. Each generated main entry consumes one increment for a linked source, or two
     * for any other source (dseq then showseq). For example, a first non-linked entry gets dseq
     * 1000000000001 and showseq 10002.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    private final Long modelId;
    private final Long scene;
    private final Long tarYear;
    private final Long tarPeriod;
    /**
     * When null, createRateDiffGroupBy decides per source entry from its data entity state whether
     * the copy is an ORM copy; when set, this value is used for every entry.
     */
    private Boolean isFromDataBase;
    /**
     * The change-type member flagged isexchange for this model, stamped on every generated row; it
     * may be null, which createRateDiffSingleElim rejects before doing any work.
     */
    private final DynamicObject changeType;
    private final SchemeContext sctx;
    // 预加载汇率折算方案
    private final List<RateCvtSetScheme> rateCvtRiffSchemes;

    /**
     * Loads the scheme context, the rate conversion schemes queried with type 1, and the exchange
     * change type up front, so every later call reuses them.
     */
    public AdjustRateDiffCreateService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
        this.modelId = modelId;
        this.tarPeriod = tarPeriod;
        this.scene = scene;
        this.tarYear = tarYear;
        this.sctx = SchemeContext.getInstance(modelId);
        this.rateCvtRiffSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(this.getModelId(), 1);
        // The key includes the model id, so services built in the same thread for the same model
        // share one loaded row holding only its id.
        this.changeType = ThreadCache.get("cvtChangeTypeAdj" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("isexchange", "=", "1"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree", "id", new QFilter[]{filter});
        });
    }

    /**
     * Overrides the per-entry ORM-copy decision made in createRateDiffGroupBy; passing null
     * restores the per-entry check.
     */
    public void setFromDataBase(Boolean fromDataBase) {
        isFromDataBase = fromDataBase;
    }

    /**
     * Same as the three-argument form with no head, so the pre-conversion currency is read from
     * the first entry's adjust.cvtbeforecurrency.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> convertDatas, boolean isMutiCurrency) {
        return createRateDiffSingleElim(convertDatas, isMutiCurrency, null);
    }

    /**
     * Returns the same list when empty, and a copy when single-currency with an unresolved source
     * currency. Otherwise it returns each group's retained rows followed by its generated rows,
     * renumbered. Rows excluded by getDiffTest are not carried into the result.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> convertDatas, boolean isMutiCurrency, DynamicObject head) {
        if (convertDatas.isEmpty()) {
            return convertDatas;
        }
        // 折算前币种
        IDNumberTreeNode srcCur = MemberReader.findMemberById(modelId, "bcm_currencymembertree", head != null ?
                DynUtils.getBaseId(head, "cvtbeforecurrency") : DynUtils.getBaseId(convertDatas.get(0), "adjust.cvtbeforecurrency"));
        // With isMutiCurrency true the method continues even if the source currency is not found,
        // and that node's number is then compared with each target currency.
        if (!isMutiCurrency && srcCur == IDNumberTreeNode.NotFoundTreeNode) {
            return new ArrayList<>(convertDatas);
        }
        // Checked only after the early returns, so empty or skipped inputs never need the
        // change-type member.
        if (changeType == null) {
            throw new KDBizException(ResManager.loadKDString("变动类型维度没有找到用于生成汇率差的成员，请联系管理员在维度管理-变动类型中维护。", "AdjustRateDiffCreateService_0",
                    "fi-bcm-business"));
        }
        // Group keys are groupnum plus whether the entry source is a linked source, e.g. G1true
        // and G1false. Rows are sorted by showseq first, and the LinkedHashMap keeps groups in
        // first-seen order.
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        Set<Long> orgSet = new HashSet<>();
        // 预处理分录生成汇率差，按照行key和折算标识做分组
        Map<String, List<DynamicObject>> groupBy = convertDatas.stream()
                .filter(p-> !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype")))
                .peek(p -> orgSet.add(DynUtils.getBaseId(p, "entity")))
                .sorted(Comparator.comparingInt(p -> p.getInt("showseq")))
                .collect(Collectors.groupingBy(p -> p.getString("groupnum")+ EntrySourceEnum.getLinkList().contains(p.getInt("entrysource")), LinkedHashMap::new, Collectors.toList()));
        // orgSet is filled by peek during the collect above, so this call must come after the
        // stream has finished.
        prepareRateData(orgSet);
        // Each group's own rows go in first so its generated rows follow directly after them
        // before renumbering.
        groupBy.forEach((sign, groupList)-> {
            rateDiffs.addAll(groupList);
            rateDiffs.addAll(createRateDiffGroupBy(groupList, srcCur));
        });
        // 重新计算行序号
        AdjustConvertUtil.resetSeq(rateDiffs, Boolean.FALSE);
        return rateDiffs;
    }

    /**
     * 预载汇率
     * @param orgSet 组织id
     */
    public void prepareRateData(Set<Long> orgSet) {
        // 移除默认值
        orgSet.remove(0L);
        // Entity id 0 marks rows without an organization and is removed from the caller's set;
        // nothing is queried if no real organization remains.
        if(CollectionUtil.isEmpty(orgSet)) {
            return;
        }
        // Fetches rates for all organizations in one call ahead of the per-row getRateData
        // lookups; the return value is not kept here.
        BaseData baseData = new BaseData(this.getModelId(), scene, tarYear, tarPeriod);
        ExchangeQueryHelper.getMultiRateDatasByOrgIds(baseData, orgSet, CollectionUtils.EMPTY_COLLECTION, CollectionUtils.EMPTY_COLLECTION);
    }

    /**
     * Each table cell, a direction and dimension combination, yields at most one main entry plus
     * one entry per non-default currency. The template is the default-currency row stored under
     * the same combination key. Combinations with no such row produce nothing.
     */
    private List<DynamicObject> createRateDiffGroupBy(List<DynamicObject> convertDatas, IDNumberTreeNode srcCur) {
        Map<String, DynamicObject> tempMap = new HashMap<>(10);
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = groupByCombKey2dc(convertDatas, tempMap, srcCur);
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        for (Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell : result.cellSet()) {
            Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData = integrationData(cell);
            if (integrationData != null) {
                DynamicObject srcEntry = tempMap.get(cell.getColumnKey());
                if (srcEntry == null) {
                    continue;
                }
                boolean isOrmCopy;
                // An explicit setFromDataBase value wins; otherwise the copy mode follows whether
                // the source entry was loaded from the database.
                if (this.isFromDataBase == null) {
                    isOrmCopy = srcEntry.getDataEntityState() != null && srcEntry.getDataEntityState().getFromDatabase();
                } else {
                    isOrmCopy = this.isFromDataBase;
                }
                DynamicObject mainEntry = AdjustOperationHelper.copyDynamicObject(srcEntry, isOrmCopy);
                // 关联来源的分录在原dseq后追加自增后缀，其他分录的dseq由大数的数字序号+自增序号组成，避免与数据行序号重叠
                if (EntrySourceEnum.getLinkList().contains(mainEntry.getInt("entrysource"))) {
                    mainEntry.set("dseq", mainEntry.getString("dseq") + "-" + seq.incrementAndGet());
                } else {
                    mainEntry.set("dseq", "100000000000" + seq.incrementAndGet());
                    mainEntry.set("showseq", 10000 + seq.incrementAndGet());
                }
                // The copy inherits the source row's amounts and rate, so they are cleared; only
                // the difference set below remains on the new row.
                mainEntry.set("calculatecontent", null);
                mainEntry.set("changeType", this.changeType);
                mainEntry.set("credit", null);
                mainEntry.set("debit", null);
                mainEntry.set("summoney", null);
                mainEntry.set("cvtbeforesummoney", null);
                mainEntry.set("cvtbeforecredit", null);
                mainEntry.set("cvtbeforedebit", null);
                mainEntry.set("rate", null);
                mainEntry.set("isdefaultcurrency", "1");
                mainEntry.set("description", ResManager.loadKDString("汇率差", "AdjustRateDiffCreateService_5",
                        "fi-bcm-business"));
                mainEntry.set("entryrowtype", AdjustEntryRowTypeEnum.RATE_DIFF.getValue());
                StringJoiner sj = new StringJoiner("\n ");
                // The row key is debit or credit and doubles as the field name, so the rounded
                // amount lands in the column matching the account direction.
                if (integrationData.p1 != null) {
                    Pair<BigDecimal, String> money2formula = dealScale(integrationData.p1, DynUtils.getBaseId(mainEntry, "currency"),
                            DynUtils.getBaseId(mainEntry, "account"));
                    mainEntry.set("summoney", money2formula.p1);
                    mainEntry.set(cell.getRowKey(), money2formula.p1);
                    sj.add("mainCurr:" + money2formula.p2);
                }
                // Added even when only other currencies carry a difference, in which case its
                // amounts stay null.
                rateDiffs.add(mainEntry);
                // Other-currency entries copy mainEntry after its amounts were set, then clear
                // debit and credit and set their own rounded value in the same column.
                if (integrationData.p2 != null) {
                    sj.add(" otherCurr:");
                    integrationData.p2.forEach((curr, value) -> {
                        // 跳过无效的币种
                        if (StringUtils.isNotEmpty(curr) && !"0".equals(curr)) {
                            DynamicObject otherEntry = AdjustOperationHelper.copyDynamicObject(mainEntry, isOrmCopy);
                            otherEntry.set("currency", BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(curr), "bcm_currencymembertree"));
                            otherEntry.set("credit", null);
                            otherEntry.set("debit", null);
                            Pair<BigDecimal, String> money2formula1 = dealScale(value, DynUtils.getBaseId(otherEntry, "currency"),
                                    DynUtils.getBaseId(otherEntry, "account"));
                            otherEntry.set("summoney", money2formula1.p1);
                            otherEntry.set(cell.getRowKey(), money2formula1.p1);
                            otherEntry.set("calculatecontent", money2formula1.p2);
                            otherEntry.set("isdefaultcurrency", "0");
                            sj.add(money2formula1.p2);
                            rateDiffs.add(otherEntry);
                        }
                    });
                }
                // Set last so it gathers the main and every other-currency formula, joined by a
                // newline and space after a mainCurr: and otherCurr: label.
                mainEntry.set("calculatecontent", sj.toString());
            }
        }
        return rateDiffs;
    }

    /**
     * Rounds half-up to the scale configured for this scenario, currency and account. For example,
     * formula F with 12.345 at scale 2 gives 12.35 and the text ROUND(F,2)=12.35; trailing zeros
     * are stripped from the text only.
     */
    private Pair<BigDecimal, String> dealScale(Pair<BigDecimal, String> money2formula, Long currencyId, Long accountId) {
        int prec = CurrencyScaleHandler.getNewCurrencyScale(modelId, MemberReader.findScenaMemberById(sctx.getModelNumber(), scene).getNumber(),
                MemberReader.findCurrencyMemberById(sctx.getModelNumber(), currencyId).getNumber(),
                MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getNumber());
        BigDecimal money = money2formula.p1.setScale(prec, BigDecimal.ROUND_HALF_UP);
        return Pair.onePair(money, "ROUND(" + money2formula.p2 + "," + prec + ")=" + money.stripTrailingZeros().toPlainString() + ";");
    }

    /**
     * Keeps only amounts accepted by getDiffCreateTest and builds a new map, so removing the
     * isdefaultcurrency key does not alter the table. Returns null when neither a main nor any
     * other-currency amount survives; the main value may be null.
     */
    private Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData(Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell) {
        // 过滤掉不需要生成汇率差的金额
        Map<String, Pair<BigDecimal, String>> otherCurrValue = cell.getValue().keySet().stream()
                .filter(p -> AdjustConvertUtil.getDiffCreateTest().test(cell.getValue().get(p).p1))
                .collect(Collectors.toMap(p -> p, p-> cell.getValue().get(p)));
        Pair<BigDecimal, String> mainValue = otherCurrValue.remove("isdefaultcurrency");
        if (mainValue == null && otherCurrValue.isEmpty()) {
            return null;
        }
        return Pair.onePair(mainValue, otherCurrValue);
    }

    /**
     *
     * @param convertDatas         需要生成汇率差的分录
     * @param tempMap              分录缓存
     * @param srcCur               折算前币种
     * @return Table<String, String, Map<String, Pair<BigDecimal, String>>>    <借贷方向，行key，<币种id，<金额，金额计算公式>>>
     */
    private Table<String, String, Map<String, Pair<BigDecimal, String>>> groupByCombKey2dc(List<DynamicObject> convertDatas,
                                                                                           Map<String, DynamicObject> tempMap, IDNumberTreeNode srcCur) {
        // Assigned per row and used only within that row's iteration.
        RateModel rateModel = null;
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = HashBasedTable.create();
        Map<String, String> dimMap = new HashMap<>(16);
        boolean isdefaultcurrency = true;
        // Per row: resolve every dimension member, build the combination key, then skip rows that
        // match a conversion scheme or share the source currency. Remaining rows get a per-side
        // difference, netted by the account direction.
        for (DynamicObject convertData : convertDatas) {
            StringBuilder creditBuilder = new StringBuilder();
            StringBuilder debitBuilder = new StringBuilder();
            dimMap.clear();
            // The row's own currency is treated as the target of conversion.
            Long tarCurrId = AdjustmentServiceHelper.transformDimid(convertData, "currency");// 取当前的币种成员作为目标币种
            String srcCurr = srcCur.getNumber(); // 折算前币种
            String tarCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), tarCurrId).getNumber();
            sctx.getDimensions().forEach(p -> dimMap.put(p.getNumber(),
                    MemberReader.findMemberById(this.getModelId(), p.getEntity(), AdjustmentServiceHelper.transformDimid(convertData, p.getFieldmapped()))
                            .getNumber()));

            // 维度成员不完整时报错
            if (dimMap.size() != sctx.getDimensions().size() || dimMap.containsValue(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
                // Raised when a member id does not resolve, or when two dimensions share a number
                // and collapse into one dimMap entry.
                throw new KDBizException(String.format(ResManager.loadKDString("请检查数据中的维度成员是否完整，维度组合为：%s。",
                        "AdjustRateDiffCreateService_4", "fi-bcm-business"),
                        dimMap.toString()));
            }
            // Decides below both whether the row can serve as template and which currency key its
            // amount is summed under.
            isdefaultcurrency = convertData.getBoolean("isdefaultcurrency");
            // Each dimension's number and member are joined, excluding ChangeType and Currency, so
            // rows differing only in those two share one key.
            String combKey = String.join("_", dimMap.entrySet().stream()
                    .filter(p -> !"ChangeType".equals(p.getKey()) && !"Currency".equals(p.getKey()))
                    .map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.toList()));
            // 默认币种的分录
            if (isdefaultcurrency) {
                // Stored before the skip checks, so a row that needs no difference can still be
                // the template; a later default-currency row with the same key replaces an earlier
                // one.
                tempMap.put(combKey, convertData);
            }
            // 匹配到汇率折算方案的不计算汇率差
            if (AdjustmentServiceHelper.searchSchemeByDimComb(AdjustOperationHelper.createVersionParam(modelId,
                    DynUtils.getBaseId(this.getClass().getName(), convertData, "scenario"),
                    DynUtils.getBaseId(this.getClass().getName(), convertData, "year"),
                    DynUtils.getBaseId(this.getClass().getName(), convertData, "period")), dimMap, rateCvtRiffSchemes, false) != null ||
                    // 币种相同 不需要生成汇率差
                    StringUtils.equals(srcCurr, tarCurr)) {
                // Skipped rows contribute nothing to the table, though they may already be
                // registered in tempMap.
                continue;
            }
            // Rates use the service's scene, year and period, while the scheme match above uses
            // the row's own scenario, year and period.
            BaseData baseData = new BaseData(this.getModelId(), scene, tarYear, tarPeriod);
            Long orgId = DynUtils.getBaseId(convertData, "entity");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.getModelId(), orgId);
            // 获取当前行的汇率数据
            rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(orgNode), srcCurr, tarCurr);
            // 获取当前所影响科目的指定汇率
            BigDecimal accRateValue = rateModel.getRateByNumber(queryAccRateNumber(AdjustmentServiceHelper.transformDimid(convertData, "account")));
            // 条件 accRate != 0 执行汇率正向/反向，实际需要accRate参与计算
            if (BigDecimal.ZERO.compareTo(accRateValue) != 0) {
                // 判断是否需要换算汇率的方向
                accRateValue = rateModel.isMultiply() ? accRateValue : BigDecimal.ONE.divide(accRateValue, 16, BigDecimal.ROUND_HALF_UP);
            }
            // 当前行的现实汇率
            BigDecimal rateAnnexed = convertData.getBigDecimal("rate");
            // 准则汇率-附注汇率
            BigDecimal rateSubtract = accRateValue.subtract(rateAnnexed);
            // 已转变类型在借贷上是否同向
            BigDecimal aggOprt = queryChangeTypeAgg(AdjustmentServiceHelper.transformDimid(convertData, "changetype"));
            // Worked case: account rate 7.2 in multiply mode and row rate 7 give a difference of
            // 0.2; credit 100 with sign 1 gives 20. In divide mode a rate of 0.125 is first
            // inverted to 8. A zero account rate is left as is, giving a difference of minus the
            // row rate.
            BigDecimal cvtbeforedebit = convertData.getBigDecimal("cvtbeforedebit");
            BigDecimal cvtbeforecredit = convertData.getBigDecimal("cvtbeforecredit");
            // 贷方的：
            BigDecimal creditValue;
            // A null or zero side contributes 0 and writes a literal 0 into the formula text.
            if (cvtbeforecredit != null && cvtbeforecredit.compareTo(BigDecimal.ZERO) != 0) {
                // 折算前的贷方金额 * (准则汇率-附注汇率)*合并规则
                creditValue = cvtbeforecredit.multiply(rateSubtract).multiply(aggOprt);
                creditBuilder.append(String.format(RATE_SUB_FORMUAL,"CVT_BEFORE_CREDIT",
                        cvtbeforecredit.stripTrailingZeros().toPlainString(),
                        accRateValue.stripTrailingZeros().toPlainString(),
                        rateAnnexed.stripTrailingZeros().toPlainString(),
                        aggOprt.stripTrailingZeros().toPlainString()));
            } else {
                creditValue = BigDecimal.ZERO;
                creditBuilder.append("0");
            }
            // 借方的：
            BigDecimal debitValue;
            if (cvtbeforedebit != null && cvtbeforedebit.compareTo(BigDecimal.ZERO) != 0) {
                // 折算前的借方金额 * (准则汇率-附注汇率)*合并规则
                debitValue = cvtbeforedebit.multiply(rateSubtract).multiply(aggOprt);
                debitBuilder.append(String.format(RATE_SUB_FORMUAL,"CVT_BEFORE_DEBIT",
                        cvtbeforedebit.stripTrailingZeros().toPlainString(),
                        accRateValue.stripTrailingZeros().toPlainString(),
                        rateAnnexed.stripTrailingZeros().toPlainString(),
                        aggOprt.stripTrailingZeros().toPlainString()));
            } else {
                debitValue = BigDecimal.ZERO;
                debitBuilder.append("0");
            }
            // A debit-normal account nets debit minus credit under debit, e.g. 20 and 5 give 15;
            // any other direction nets credit minus debit under credit.
            IDNumberTreeNode accNode = MemberReader.findMemberById(this.getModelId(), "bcm_accountmembertree", AdjustmentServiceHelper.transformDimid(convertData, "account"));
            // 借方 = 借方 - 贷方；
            if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
                Pair<BigDecimal, String> pair = Pair.onePair(debitValue.add(creditValue.negate()), debitBuilder.append("-").append(creditBuilder).toString());
                // Default-currency rows share the isdefaultcurrency key; other rows are keyed by
                // their target currency id as a string.
                addValueMap(result, "debit", combKey, pair,
                        isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
            }
            // 贷方 = 贷方 - 借方；
            else {
                Pair<BigDecimal, String> pair = Pair.onePair(creditValue.add(debitValue.negate()), creditBuilder.append("-").append(debitBuilder).toString());
                addValueMap(result, "credit", combKey, pair,
                        isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
            }
        }
        return result;
    }

    /**
     * Ignores null or zero amounts. Otherwise it adds to any existing amount for the same
     * direction, combination and currency, joining formulas with +; 15 then -3 give 12 with
     * formula A+B.
     */
    private void addValueMap(Table<String, String, Map<String, Pair<BigDecimal, String>>> result, String dc,
                             String combKey, Pair<BigDecimal, String> value, String currencyNum) {
        if (value != null && BigDecimal.ZERO.compareTo(value.p1) != 0) {
            if (!result.contains(dc, combKey)) {
                result.put(dc, combKey, new HashMap<>());
            }
            Map<String, Pair<BigDecimal, String>> currMap = result.get(dc, combKey);
            Pair<BigDecimal, String> bigDecimalStringPair = currMap.get(currencyNum);
            if (bigDecimalStringPair == null) {
                currMap.put(currencyNum, value);
            } else {
                currMap.put(currencyNum, Pair.onePair(bigDecimalStringPair.p1.add(value.p1),
                        bigDecimalStringPair.p2 + "+" + value.p2));
            }
            result.put(dc, combKey, currMap);
        }
    }

    /**
     * Cached per thread by account id. Throws if the account is not found, otherwise maps the
     * account's entryrate property to the rate number used in getRateByNumber.
     */
    private String queryAccRateNumber(long accId) {
        return ThreadCache.get(accId + "entryrate", () -> {
            IDNumberTreeNode dimNode = MemberReader.findMemberById(this.getModelId(), "bcm_accountmembertree", accId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("科目ID不存在：%d。", "AdjustRateDiffCreateService_2",
                        "fi-bcm-business"), accId));
            }
            return AdjustConvertUtil.getRateNumberByEnumValue((String) dimNode.getProperty("entryrate"));
        });
    }

    /**
     * Cached per thread by change-type id. Yields -1 for a subtracting change type and 1 for any
     * other, so subtracting movements reverse the sign of the difference.
     */
    private BigDecimal queryChangeTypeAgg(long ctId) {
        return ThreadCache.get(ctId + "ChangeTypeAgg", () -> {
            IDNumberTreeNode dimNode = MemberReader.findMemberById(this.getModelId(), "bcm_changetypemembertree", ctId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("变动类型ID不存在：%d。", "AdjustRateDiffCreateService_3",
                        "fi-bcm-business"), ctId));
            }
            AggOprtEnum aggoprt = AggOprtEnum.getAggOprtEnumByname(dimNode.getAggOprt());
            return aggoprt == AggOprtEnum.SUBSTRACT ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        });
    }

    private Long getModelId() {
        return modelId;
    }
}
