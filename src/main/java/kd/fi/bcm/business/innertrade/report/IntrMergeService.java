/*
 * Builds the internal-trade merge table for one model, scenario, year, period, entity and currency
 * held in the IntrMergeContext. generate() first asks for conversion of the leaf entities' seller
 * and buyer extension data into the context currency. It then loads seller, buyer and existing
 * merge rows, folds seller and buyer rows per key, and joins them on join keys into merge rows,
 * plus difference rows where the seller amount differs from the summed buyer amount. Editable
 * values from the existing merge rows are carried over, and then field formulas are evaluated in
 * sequence order through CalculateService, each row seeing its own seller, buyer, merge and
 * prior-period data. caculate4CslReport only reruns formulas over a merge table that must already
 * be set, and the instance keeps the three tables and the prior-period maps as state shared
 * between these steps.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易合并计算
 */
public class IntrMergeService {

    // 合并方数据标识
    public static final String TYPE_MERGE = "merge";
    // 采购方数据标识
    public static final String TYPE_BUY = "buy";
    // 销售方数据标识
    public static final String TYPE_SELL = "sell";
    // 分隔符
    public static final String SPLIT_SYMBOL = "_";
    // 日志
    protected WatchLogger log;
    // 上下文信息
    private final IntrMergeContext ctx;
    // 销售方数据
    private IntrTable sellerTable;
    // 采购方数据
    private IntrTable buyerTable;
    // 合并方数据
    private IntrTable mergeTable;
    // 上期数据
    Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);
    // 上一期间数据
    Map<String, List<IntrRow>> lastPeriodMergeMap = new HashMap<>(16);

    /**
     * 构造函数
     *
     * @param ctx 上下文
     */
    public IntrMergeService(IntrMergeContext ctx) {
        this.log = BcmLogFactory.getWatchLogInstance(this.getClass());
        this.ctx = ctx;
    }

    /**
     * 合并数据
     *
     * @return IntrMergeResult
     */
    public IntrMergeResult generate() {
        // prepareData must run first. generateData reads sellerTable and buyerTable, and it treats
        // the rows mergeTable holds at that point as the old merge data whose editable values are
        // kept. formatMergeData then works on the rows generateData installed.
        prepareData();
        generateData();
        this.formatMergeData();
        // The returned result wraps the same mergeTable object this service keeps, so later
        // changes through setMergeTable do not alter it.
        return IntrMergeResult.success(mergeTable);
    }

    /**
     * 合并报表场景下计算公式
     *
     * @return IntrMergeResult
     */
    public IntrMergeResult caculate4CslReport() {
        // Nothing is loaded here, so mergeTable must already hold rows, set through setMergeTable
        // or an earlier generate, before this call. Its rows are the only input to the formulas.
        if (this.ctx.isHaveLyvFormula()) {
            log.info("存在取上期数的公式，需要获取上期数。");
            // Here prior rows are keyed by the merge unique keys, whereas prepareData keys them by
            // the buyer unique keys; getRowContextData builds its lookup key the same way,
            // choosing the merge keys when ctx.isCsl() is set.
            lastMergeMap = this.getLastMergeData(this.ctx.getMergeUniqueKeys(), FormulaEnum.Lyv);
        }
        if (this.ctx.isHaveLpvFormula()) {
            lastPeriodMergeMap = this.getLastMergeData(this.ctx.getMergeUniqueKeys(), FormulaEnum.Lpv);
        }
        if (this.ctx.isHaveESPFormula()) {
            // Investee candidates come from the FIELD_ORG_NUMBER value of every merge row; each
            // row needs that value because it is read with toString.
            Set<String> sellNums = this.mergeTable.getRows()
                    .stream()
                    .map(item -> item.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString())
                    .collect(Collectors.toSet());
            log.info("存在ESP公式，需要初始化投资单位信息。");
            // 初始化投资单位信息
            initShareholderMap(sellNums);
        }
        try {
            // The seller, buyer and balance maps are passed as null; getRowContextData skips those
            // lookups when ctx.isCsl() is set and treats a null map as having no match otherwise.
            calculateFormula(null, null, this.mergeTable.getRows(), null);
        } catch (Exception e) {
            log.error("公式计算出现异常！", e);
            // Any exception from formula setup or evaluation is logged and rethrown as a
            // KDBizException with an empty error code and a message built from the throwable.
            throw new KDBizException(e, new ErrorCode("", ThrowableHelper.generatekernelMessageInfo(e, 1)));
        }
        // Formatting runs after the formulas so that zero defaults and display pairs are applied
        // to the computed values too.
        this.formatMergeData();
        return IntrMergeResult.success(this.mergeTable);
    }

    /**
     * Normalizes rows for output. For every head field, a null value of a database numeric type
     * becomes BigDecimal.ZERO. Unless smart merge is on, each F7 field's value is replaced by a
     * Pair of the number and its member name. Because the replacement edits the row map itself,
     * mergeTable afterwards holds Pairs rather than raw numbers in those fields.
     */
    private void formatMergeData() {
        for (IntrRow row : this.mergeTable.getRows()) {
            Map<String, Object> item = row.getData();
            for (IntrField field : this.mergeTable.getHead()) {
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType()) && row.getData().get(field.getNumber()) == null) {
                    row.getData().put(field.getNumber(), BigDecimal.ZERO);
                }
                // item and row.getData() are the same map, so this put rewrites the stored row.
                if (!ctx.getParam().isSmartMerge() && "F7".equals(field.getShowType())) {
                    item.put(field.getNumber(), this.getEntityInfo(field, item.get(field.getNumber())));
                }
            }
        }
    }

    /**
     * Null or blank values return null, so empty F7 cells stay empty. Other values are looked up
     * by number in the dimension named by field.getDimInfo().p2 of the model, and the member's
     * name is paired with the original value.
     */
    private Pair<Object, String> getEntityInfo(IntrField field, Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(
                this.ctx.getParam().getModelNumber(),
                field.getDimInfo().p2,
                value.toString()
        );
        return Pair.onePair(value, node.getName());
    }

    /**
     * 准备数据
     */
    private void prepareData() {
        // Conversion of the seller and buyer extension models is requested before any query, so
        // the reads below see data after that conversion.
        this.doConvert();
        // The leaf-entity numbers restrict both the seller and buyer queries; filterData later
        // looks each row's FIELD_ORG_NUMBER and FIELD_IC_NUMBER up in this same map.
        Set<String> orgNums = this.ctx.getLeafEntitys().keySet();
        DynamicObjectCollection sellerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(
                this.ctx.getParam().getModel().p2,
                this.ctx.getSellerExtModel().p2,
                this.ctx.getParam().getScenario().p2,
                this.ctx.getParam().getYear().p2,
                this.ctx.getParam().getPeriod().p2,
                this.ctx.getCurrency().p2,
                orgNums
        );
        log.info(String.format(
                "体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币种：%s，参与运算的销售方数据条数：%s条",
                this.ctx.getParam().getModel().p2,
                this.ctx.getSellerExtModel().p2,
                orgNums,
                this.ctx.getParam().getScenario().p2,
                this.ctx.getParam().getYear().p2,
                this.ctx.getParam().getPeriod().p2,
                this.ctx.getCurrency().p2,
                sellerDataDyn.size()
        ));
        // Seller rows must pass filterData, so a row is dropped unless its organisation and
        // counterparty share a common parent under the selected entity.
        List<IntrRow> sellerRows = this.convertToTable(this.ctx.getSellerFieldList(), sellerDataDyn, TYPE_SELL);
        log.info(String.format("过滤后的销售方数据条数：%s条", sellerRows.size()));

        DynamicObjectCollection buyerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(
                this.ctx.getParam().getModel().p2,
                this.ctx.getBuyerExtModel().p2,
                this.ctx.getParam().getScenario().p2,
                this.ctx.getParam().getYear().p2,
                this.ctx.getParam().getPeriod().p2,
                this.ctx.getCurrency().p2,
                orgNums
        );
        log.info(String.format(
                "体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币种：%s，参与运算的采购方数据条数：%s条",
                this.ctx.getParam().getModel().p2,
                this.ctx.getBuyerExtModel().p2,
                orgNums,
                this.ctx.getParam().getScenario().p2,
                this.ctx.getParam().getYear().p2,
                this.ctx.getParam().getPeriod().p2,
                this.ctx.getCurrency().p2,
                buyerDataDyn.size()
        ));
        // Buyer rows are filtered the same way and are also dropped when their INTR_001 value is
        // blank.
        List<IntrRow> buyerRows = this.convertToTable(this.ctx.getBuyerFieldList(), buyerDataDyn, TYPE_BUY);
        log.info(String.format("过滤后的采购方数据条数：%s条", buyerRows.size()));

        // Seller rows are grouped by the seller unique keys and buyer rows by the reversed buyer
        // unique keys. A buyer row recorded as org B with counterparty A therefore lands under the
        // same key shape "A_B_..." as a seller row with org A and counterparty B. combineData then
        // folds each group into one row.
        this.sellerTable = this.combineData(this.ctx.getSellerFieldList(),
                sellerRows.stream().collect(Collectors.groupingBy(item -> this.getUniqueKey(item, ctx.getSellerUniqueKeys()))));
        this.buyerTable = this.combineData(this.ctx.getBuyerFieldList(),
                buyerRows.stream().collect(Collectors.groupingBy(item -> this.getReverseUniqueKey(item, ctx.getBuyerUniqueKeys()))));
        if (this.ctx.isHaveLyvFormula()) {
            log.info("存在取上期数的公式，需要获取上期数。");
            // Keyed by the buyer unique keys because generateData and getRowContextData identify
            // merge rows by those same keys outside ctx.isCsl().
            lastMergeMap = this.getLastMergeData(this.ctx.getBuyerUniqueKeys(), FormulaEnum.Lyv);
        }
        if (this.ctx.isHaveLpvFormula()) {
            lastPeriodMergeMap = this.getLastMergeData(this.ctx.getBuyerUniqueKeys(), FormulaEnum.Lpv);
        }
        if (this.ctx.isHaveESPFormula()) {
            log.info("存在ESP公式，需要初始化投资单位信息。");
            // The sellers' own organisations and the buyers' counterparties are both collected,
            // since both stand on the selling side of a trade. Values are read with toString, so
            // every row needs these fields.
            Set<String> allSellNum = new HashSet<>(16);
            for (IntrRow row : this.sellerTable.getRows()) {
                allSellNum.add(row.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString());
            }
            // 加上采购方
            for (IntrRow row : this.buyerTable.getRows()) {
                allSellNum.add(row.getData().get(IntrConstant.FIELD_IC_NUMBER).toString());
            }

            // 初始化投资单位信息
            initShareholderMap(allSellNum);
        }

        // Existing merge rows are read for the selected parent entity rather than the leaf
        // entities, and they are not filtered; they serve as the source of previously edited
        // values.
        DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(
                this.ctx.getParam().getModel().p2,
                this.ctx.getMergeExtModel().p2,
                this.ctx.getParam().getEntity().p2,
                this.ctx.getParam().getScenario().p2,
                this.ctx.getParam().getYear().p2,
                this.ctx.getParam().getPeriod().p2,
                this.ctx.getCurrency().p2
        );
        log.info(String.format(
                "体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币种：%s，参与运算的合并方数据条数：%s条",
                this.ctx.getParam().getModel().p2,
                this.ctx.getMergeExtModel().p2,
                this.ctx.getParam().getEntity().p2,
                this.ctx.getParam().getScenario().p2,
                this.ctx.getParam().getYear().p2,
                this.ctx.getParam().getPeriod().p2,
                this.ctx.getCurrency().p2,
                mergeDataDyn.size()
        ));
        // mergeTable temporarily holds these old rows; generateData later swaps in the newly built
        // rows through setRows.
        this.mergeTable = new IntrTable(
                this.ctx.getMergeFieldList(),
                this.convertToTable(this.ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE)
        );
        log.info(String.format("过滤后的合并方数据条数：%s条", this.mergeTable.getRows().size()));
    }

    /**
     * Builds one conversion unit per leaf entity whose currency (item3 of its tuple) differs
     * case-insensitively from the context currency; entities already in that currency are skipped.
     * Each unit covers both the seller and the buyer extension models, with the entity's number
     * paired with item4, the fixed "ERpt" argument, and the entity and context currencies.
     */
    private void doConvert() {
        BaseData baseData = new BaseData(
                this.ctx.getParam().getModel().p1,
                this.ctx.getParam().getScenario(),
                this.ctx.getParam().getYear(),
                this.ctx.getParam().getPeriod()
        );
        List<SimpleVo> extModels = Lists.newArrayList(
                SimpleVo.newOne(this.ctx.getSellerExtModel().p2, this.ctx.getSellerExtModel().p1),
                SimpleVo.newOne(this.ctx.getBuyerExtModel().p2, this.ctx.getBuyerExtModel().p1)
        );
        List<ExtConvertBaseUnit> convertBaseUnits = this.ctx.getLeafEntitys()
                .entrySet()
                .stream()
                .filter(e -> !this.ctx.getCurrency().p2.equalsIgnoreCase(e.getValue().item3))
                .map(kv -> new ExtConvertBaseUnit(
                        baseData,
                        SimpleVo.newOne(kv.getKey(), kv.getValue().item4),
                        "ERpt",
                        kv.getValue().item3,
                        this.ctx.getCurrency().p2,
                        extModels)).collect(Collectors.toList());
        ExtConvertServiceHelper.convertExtModel(convertBaseUnits);
    }

    /**
     * 初始化投资单位信息
     *
     * @param allSellNum 销售方单位集合
     */
    private void initShareholderMap(Set<String> allSellNum) {
        // Returns early on an empty set, so no query with an empty in-list is issued.
        if (CollectionUtils.isEmpty(allSellNum)) {
            return;
        }
        // 投资关系表
        // 被投资单位为销售方
        QFilter modelQf = new QFilter("model", "=", this.ctx.getParam().getModel().p1);
        modelQf.and("investeecompany.number", "in", allSellNum);
        // 是否控股
        modelQf.and("iscontrol", "=", "1");
        DynamicObjectCollection list = QueryServiceHelper.query(
                "bcm_invsharerela",
                "shareholder.number,investeecompany.number",
                new QFilter[]{modelQf}
        );
        if (CollectionUtils.isNotEmpty(list)) {
            for (DynamicObject doc : list) {
                String investeecompany = doc.getString("investeecompany.number");
                // Only the first shareholder found for an investee is stored, and entries already
                // in the context map are never replaced. The query's return order therefore
                // decides which shareholder wins when several exist.
                if (!this.ctx.getShareholderMap().containsKey(investeecompany)) {
                    this.ctx.getShareholderMap().put(investeecompany, doc.getString("shareholder.number"));
                }
            }
        }
    }

    /**
     * Collapses each key group into a single row. A buyer-unique-key field takes its value from
     * the last row of the group. A non-key field of a DIGITAL_DATA_TYPE type is summed, with null
     * read as zero. Any other field is kept only when every row holds the same value (all null
     * counts as one value), and is otherwise left out. Example: amounts 100 and 50 with texts "X"
     * and "Y" give amount 150 and no text entry, while "X" and "X" give "X".
     */
    private IntrTable combineData(List<IntrField> fieldList, Map<String, List<IntrRow>> rows) {
        List<IntrRow> result = new ArrayList<>(16);
        for (Map.Entry<String, List<IntrRow>> kv : rows.entrySet()) {
            Map<String, Object> data = new HashMap<>(fieldList.size());
            for (IntrField field : fieldList) {
                boolean isSameValue = false;
                // Key membership is tested against the buyer unique keys for both the seller and
                // the buyer tables.
                boolean isUniqueKey = this.ctx.getBuyerUniqueKeys().contains(field.getNumber());
                boolean isDigital = IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType());
                // 判断相同字段是否是相同的值
                if (!isUniqueKey && !isDigital) {
                    isSameValue = kv.getValue()
                            .stream()
                            .map(item -> item.getData().get(field.getNumber()))
                            .distinct()
                            .count() == 1L;
                }
                // For a summed field the accumulator starts absent, and getBigDecimalValue reads
                // it as zero before the first add.
                for (IntrRow item : kv.getValue()) {
                    if (isUniqueKey || isSameValue) {
                        data.put(field.getNumber(), item.getData().get(field.getNumber()));
                    } else {
                        if (IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                            data.put(
                                    field.getNumber(),
                                    this.getBigDecimalValue(data.get(field.getNumber())).add(this.getBigDecimalValue(item.getData().get(field.getNumber())))

                            );
                        }
                    }
                }
            }
            result.add(new IntrRow(data));
        }
        return new IntrTable(fieldList, result);
    }

    /**
     * Null counts as zero; any other value is parsed from its string form, so a non-numeric string
     * makes NumberUtils throw NumberFormatException.
     */
    private BigDecimal getBigDecimalValue(Object value) {
        return value == null ? BigDecimal.ZERO : NumberUtils.createBigDecimal(value.toString());
    }

    /**
     * Copies each record's bound-field values into a map keyed by field number and wraps it with
     * the record id. Merge rows are taken unfiltered and flagged as difference rows when their
     * INTR_000 value equals the difference text. Seller and buyer rows go through filterData and
     * are never flagged here. The map's initial capacity uses the seller field list size only as a
     * sizing hint.
     */
    private List<IntrRow> convertToTable(List<IntrField> fieldList, DynamicObjectCollection dataDyns, String type) {
        List<IntrRow> rows = new ArrayList<>(16);
        for (DynamicObject dyn : dataDyns) {
            boolean isCollect = TYPE_MERGE.equals(type) || this.filterData(dyn, type);
            if (isCollect) {
                Map<String, Object> data = new HashMap<>(this.ctx.getSellerFieldList().size());
                Boolean isDiff = Boolean.FALSE;
                for (IntrField field : fieldList) {
                    data.put(field.getNumber(), dyn.get(field.getBoundField()));
                    if (TYPE_MERGE.equals(type) && "INTR_000".equals(field.getNumber())
                            && IntrConstant.getDiffText().equals(dyn.get(field.getBoundField()))) {
                        isDiff = Boolean.TRUE;
                    }
                }
                rows.add(new IntrRow(Long.valueOf(dyn.getLong("id")), isDiff,  data));
            }
        }
        return rows;
    }

    /**
     * Returns false for buyer rows whose INTR_001 bound field is blank. Otherwise it returns true
     * only if IntrEntityHelper finds a common parent under the selected entity's p3 for the item2
     * values of the organisation and counterparty entries. Both numbers must be keys of the
     * leaf-entity map.
     */
    private boolean filterData(DynamicObject dyn, String type) {
        // 采购方如果没有业务类型
        if (TYPE_BUY.equals(type) && StringUtils.isBlank(dyn.getString(this.ctx.getMergeFieldMap().get("INTR_001").getBoundField()))) {
            return false;
        }
        // 校验组织与往来组织是否有共同上级
        FourTuple<String, String, String, Long> orgInfo = this.ctx.getLeafEntitys().get(dyn.get(IntrConstant.FIELD_ORG_NUMBER).toString());

        return IntrEntityHelper.checkCommonParentEntity(
                this.ctx.getParam().getEntity().p3,
                orgInfo.item2,
                this.ctx.getLeafEntitys().get(dyn.get(IntrConstant.FIELD_IC_NUMBER).toString()).item2
        );
    }

    /**
     * 生成合并表数据
     */
    private void generateData() {
        // Each folded seller row is indexed by its join key; if two seller rows share a join key,
        // the later one replaces the earlier one in this map.
        Map<String, IntrRow> sellerDataMap = new HashMap<>(16);
        // A TreeSet holds the union of seller and buyer join keys, so keys are visited in sorted
        // order and merge rows come out in that order.
        Set<String> allKey = new TreeSet<>();
        for (IntrRow row : this.sellerTable.getRows()) {
            String sellerKey = this.getUniqueKey(row, ctx.getJoinKeys());
            sellerDataMap.put(sellerKey, row);
            allKey.add(sellerKey);
        }
        // Buyer rows are indexed by the reversed join key so they meet the matching seller key;
        // several buyer rows may share one key.
        Map<String, List<IntrRow>> buyerDataMap = this.buyerTable.getRows()
                .stream()
                .collect(Collectors.groupingBy(item -> this.getReverseUniqueKey(item, ctx.getJoinKeys())));
        allKey.addAll(buyerDataMap.keySet());

        Multimap<String, IntrRow> diffRowMap = ArrayListMultimap.create();
        List<IntrRow> mergeData = new ArrayList<>(16);
        Multimap<String, IntrRow> mergeMap = ArrayListMultimap.create();
        Map<String, IntrRow> balanceMap = new HashMap<>();
        // Each join key is handled in one of three ways. With buyer rows, it yields one merge row
        // per buyer row plus at most one difference row. With only a seller row and a merge
        // formula text set, it yields a difference row only when the seller amount is nonzero.
        // With only a seller row and no formula text, it yields one row marked with the
        // no-difference INTR_001 value and the seller's unique key values.
        for (String joinKey : allKey) {
            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);
            IntrRow sellerRow = sellerDataMap.get(joinKey);
            if (buyerRows != null) {
                for (IntrRow row : buyerRows) {
                    Map<String, Object> mergeItem = new HashMap<>(16);
                    for (IntrField field : this.ctx.getMergeFieldList()) {
                        // Only join-key fields and INTR_001 are filled at this point; other merge
                        // fields are left for carried-over edits and formulas.
                        if (field.isJoinKey() || "INTR_001".equals(field.getNumber())) {
                            initMergeFieldValue(sellerRow, row, mergeItem, field);
                        }
                    }

                    IntrRow mergeRow = new IntrRow(mergeItem);

                    // mergeMap groups new rows by the buyer unique keys, so they can be matched
                    // against old merge rows grouped the same way.
                    mergeMap.put(this.getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys()), mergeRow);
                    mergeData.add(mergeRow);
                }
                // The difference is computed once per join key over all its buyer rows, not once
                // per buyer row.
                IntrRow diffRow = calculateMergeFormula(sellerRow, buyerRows);
                if (diffRow != null) {
                    mergeData.add(diffRow);
                    mergeMap.put(this.getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
                    // balanceMap keeps a one-field row with the difference amount for each join
                    // key; getRowContextData appends it to that key's buyer list for formulas.
                    balanceMap.put(joinKey, this.getBalanceRow(diffRow));
                    diffRowMap.put(this.getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
                }
                continue;
            }
            if (sellerRow != null) {
                if (StringUtils.isNotBlank(this.ctx.getIntrCheckParam().getMfFormulaText())) {
                    // Example: seller amount 80 with no buyers gives a difference row of 80, while
                    // a zero seller amount gives no row at all for that key.
                    IntrRow diffRow = calculateMergeFormula(sellerDataMap.get(joinKey), null);
                    if (diffRow != null) {
                        mergeData.add(diffRow);
                        mergeMap.put(this.getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
                        balanceMap.put(joinKey, this.getBalanceRow(diffRow));
                        diffRowMap.put(this.getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
                    }
                    continue;
                }
                Map<String, Object> mapRow = new HashMap<>();
                mapRow.put("INTR_001", IntrConstant.getBisNoDiffType());
                IntrRow mergeRow = new IntrRow(mapRow);
                this.initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
                mergeData.add(mergeRow);
                mergeMap.put(this.getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys()), mergeRow);
            }
        }

        // 保留原合并数据中可编辑字段的值
        int index = this.ctx.getBuyerUniqueKeys().indexOf(this.ctx.getIntrCheckParam().getBuyFieldNum());
        if (CollectionUtils.isNotEmpty(this.mergeTable.getRows())) {
            Map<String, List<IntrRow>> oldMergeMap = this.mergeTable.getRows()
                    .stream()
                    .collect(Collectors.groupingBy(item -> this.getUniqueKey(item, ctx.getBuyerUniqueKeys())));

            for (String unKey : mergeMap.keySet()) {
                List<IntrRow> oldRows = null;
                for (IntrRow row : mergeMap.get(unKey)) {
                    // Non-difference rows, and every row when the buy field is not a unique key,
                    // look up old rows by their own key.
                    if ((index >= 0) & row.isDiffRow()) {
                        // 单据保留之前手工调的差异数
                        String specialOldUnKey = this.getSpecialOldUnKey(row);
                        oldRows = oldMergeMap.get(specialOldUnKey);
                    } else {
                        oldRows = oldMergeMap.get(unKey);
                    }
                    if (CollectionUtils.isNotEmpty(oldRows)) {
                        // Only the first old row with the same difference flag is used. Every
                        // non-read-only merge field is copied from it, null values included,
                        // overwriting what the new row holds.
                        Optional<IntrRow> matchRow = oldRows.stream().filter(item -> row.isDiffRow() == item.isDiffRow()).findFirst();
                        matchRow.ifPresent(temp -> {
                            for (IntrField field : this.ctx.getMergeFieldList()) {
                                if (!field.isReadOnly()) {
                                    row.getData().put(field.getNumber(), temp.getData().get(field.getNumber()));
                                }
                            }
                        });
                    }
                }
            }
        }

        try {
            // Formulas run after the carry-over, so getRowContextData copies the preserved
            // editable values into each row's context.
            this.calculateFormula(sellerDataMap, buyerDataMap, mergeData, balanceMap);
        } catch (Exception e) {
            log.error("公式计算出现异常！", e);
            throw new KDBizException(e, new ErrorCode("", ThrowableHelper.generatekernelMessageInfo(e, 1)));
        }
        this.mergeTable.setRows(mergeData);
    }

    private void calculateFormula(
            Map<String, IntrRow> sellerDataMap,
            Map<String, List<IntrRow>> buyerDataMap,
            List<IntrRow> mergeData,
            Map<String, IntrRow> balanceMap
    ) throws Exception {
        // 需要计算的字段
        Map<Integer, List<IntrField>> seqFormulaMap = IntrCalculateFormulaHelper.handleFormula(this.ctx);

        // ctxDataMap holds one context map per merge row under IntrConstant.getRowKey(i).
        // allSeqFormulaMap is a TreeMap, so formula groups are evaluated in ascending sequence
        // number.
        Map<String, Map<String, Object>> ctxDataMap = new HashMap<>(16);
        Map<Integer, List<Tuple<Integer, IntrField, String>>> allSeqFormulaMap = new TreeMap<>(Comparator.naturalOrder());
        for (int i = 0; i < mergeData.size(); i++) {
            IntrRow mergeRow = mergeData.get(i);
            Map<String, Object> rowContextData = this.getRowContextData(sellerDataMap, buyerDataMap, mergeRow, balanceMap);
            ctxDataMap.put(IntrConstant.getRowKey(i), rowContextData);
            // The investment pair is looked up from the seller context map, which
            // getRowContextData always supplies, empty when the row has no seller.
            Pair<String, String> invest = getInvestRelation((Map<String, Object>)
                    rowContextData.get(this.ctx.getSellerExtModel().p2), mergeRow, this.ctx.getEntityHolding());
            for (Map.Entry<Integer, List<IntrField>> kv : seqFormulaMap.entrySet()) {
                List<Tuple<Integer, IntrField, String>> fourTuples = allSeqFormulaMap.computeIfAbsent(kv.getKey(),
                        k -> new ArrayList<>(16));
                for (IntrField field : kv.getValue()) {
                    // The placeholders tie each formula to its row and its investment relation;
                    // when no relation applies, both investment placeholders become empty text.
                    String newFormula = field.getFormula()
                            .replaceAll("####ROW_KEY####", IntrConstant.getRowKey(i))
                            .replaceAll("####SHAREHOLDER####", invest.p1)
                            .replaceAll("####INVEST####", invest.p2);
                    // Each tuple records the row index, the field and the row-specific formula, so
                    // each result can be written back to the right row.
                    fourTuples.add(Tuple.create(i, field, newFormula));
                }
            }
        }

        // 参数上下文
        CalContext calContext = new CalContext(
                this.ctx.getParam().getModelNumber(),
                this.ctx.getParam().getModel().p1,
                this.ctx.getParam().getYear().p1,
                this.ctx.getParam().getPeriod().p1,
                this.ctx.getParam().getScenario().p1
        );
        calContext.setProperty("scenario", this.ctx.getParam().getScenario().p2);
        calContext.setProperty("year", this.ctx.getParam().getYear().p2);
        calContext.setProperty("period", this.ctx.getParam().getPeriod().p2);
        // Formulas read row data from this map through the row key placed into their text.
        calContext.setProperty("INTR_FORMULA_CONTEXT_DATA", ctxDataMap);
        // 暂存ESP公式结果
        if (this.ctx.isHaveESPFormula()) {
            // ESP results are kept in the context's cache map, so they can be reused by later
            // formulas in this run.
            calContext.setProperty("espKvMapCache", this.ctx.getEspKvMapCache());
        }
        CalculateService calculateService = new CalculateService(calContext);
        calculateService.setLog(Boolean.FALSE);
        // 按计算顺序批量计算
        for (Map.Entry<Integer, List<Tuple<Integer, IntrField, String>>> kv : allSeqFormulaMap.entrySet()) {
            List<Pair<Tuple<Integer, IntrField, String>, ExpressStatus>> calRes = new ArrayList<>(16);
            for (Tuple<Integer, IntrField, String> tuple : kv.getValue()) {
                calRes.add(Pair.onePair(tuple, calculateService.addCalculateExpress(tuple.p3)));
            }
            // Values are read only after the whole group has been computed in the batch.
            calculateService.batchCalculate();
            for (Pair<Tuple<Integer, IntrField, String>, ExpressStatus> item : calRes) {
                Object value = this.dealValue(calculateService.evalExpress(item.p2), item.p1.p2);
                mergeData.get(item.p1.p1).getData().put(item.p1.p2.getNumber(), value);
                Map<String, Object> calMergeDataMap = (Map<String, Object>) ctxDataMap.get(IntrConstant.getRowKey(item.p1.p1)).get(this.ctx.getMergeExtModel().p2);
                calMergeDataMap.put(item.p1.p2.getNumber(), value);
            }
            calculateService.clear();
        }
        // 差异行的采购方字段置零
        mergeData.parallelStream().forEach(mergeRow -> {
            if (mergeRow.isDiffRow() && StringUtils.isNotEmpty(this.ctx.getIntrCheckParam().getBuyFieldNum())) {
                mergeRow.getData().put(this.ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO);
            }
        });
    }

    /**
     * Post-processes a formula result. An Exception result is logged and becomes null. The
     * BCMConstant.Zero object, compared by identity, becomes null for fields not of a database
     * numeric type. A non-numeric result for a numeric field becomes BigDecimal.ZERO, and a
     * date-typed result that DateTimeUtils cannot read as an OA date becomes null.
     */
    private Object dealValue(Object value, IntrField field) {
        if (value instanceof Exception) {
            log.error(String.format("%s 公式计算异常: %s", field.getName(), value));
            return null;
        }
        if (BCMConstant.Zero == value && !IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
            value = null;
        }
        if (value != null) {
            if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType()) && !NumberUtils.isCreatable(value.toString())) {
                value = BigDecimal.ZERO;
            }
            if (DataTypeEnum.DATETP.getOIndex().equals(field.getDataType())
                    && DateTimeUtils.getOADateStr(value.toString(), null) == null) {
                value = null;
            }
        }
        if (DebugServiceHelper.isDebugModel()) {
            log.info(String.format("%s 公式计算: %s", field.getName(), value));
        }
        return value;
    }

    /**
     * Builds the data one merge row's formulas can see. It is keyed by the seller, buyer and merge
     * extension-model numbers, by the same numbers plus "_list", and by two fixed keys for the
     * prior-year and prior-period rows. Outside ctx.isCsl(), the seller row, buyer rows and
     * balance row are found by the merge row's join key, with null maps treated as having no
     * match. In that mode they stay null and only the merge row and prior rows are filled.
     */
    private Map<String, Object> getRowContextData(
            Map<String, IntrRow> sellerDataMap,
            Map<String, List<IntrRow>> buyerDataMap,
            IntrRow mergeRow, Map<String, IntrRow> balanceMap
    ) {
        Map<String, Object> reulst = new HashMap<>(16);
        IntrRow sellerRow = null;
        List<IntrRow> buyerRows = null;
        IntrRow balanceRow = null;
        if (!this.ctx.isCsl()) {
            String joinKey = this.getUniqueKey(mergeRow, this.ctx.getJoinKeys());
            sellerRow = (sellerDataMap != null) ? sellerDataMap.get(joinKey) : null;
            buyerRows = (buyerDataMap != null) ? buyerDataMap.get(joinKey) : null;
            balanceRow = (balanceMap != null) ? balanceMap.get(joinKey) : null;
        }
        String uniqueKey = this.getUniqueKey(mergeRow,
                this.ctx.isCsl() ? this.ctx.getMergeUniqueKeys() : this.ctx.getBuyerUniqueKeys());
        IntrRow buyerRow = null;
        // The single buyer row is the first one with the same difference flag whose reversed buyer
        // unique key equals the merge row's key. convertToTable never flags buyer rows, so a
        // difference row finds none here.
        if (buyerRows != null && !buyerRows.isEmpty()) {
            buyerRow = buyerRows.stream()
                    .filter(row -> mergeRow.isDiffRow() == row.isDiffRow())
                    .filter(row -> this.getReverseUniqueKey(row, this.ctx.getBuyerUniqueKeys()).equals(uniqueKey))
                    .findFirst()
                    .orElse(null);
        }
        IntrRow lastMergeRow = null;
        // Prior rows match on the same unique key and, outside ctx.isCsl(), also on the difference
        // flag.
        if (lastMergeMap != null && lastMergeMap.containsKey(uniqueKey)) {
            lastMergeRow = lastMergeMap.get(uniqueKey)
                    .stream()
                    .filter(item -> this.ctx.isCsl() || mergeRow.isDiffRow() == item.isDiffRow())
                    .findFirst()
                    .orElse(null);
        }
        IntrRow lastPeriodMergeRow = null;
        if (lastPeriodMergeMap != null && lastPeriodMergeMap.containsKey(uniqueKey)) {
            lastPeriodMergeRow = lastPeriodMergeMap.get(uniqueKey)
                    .stream()
                    .filter(item -> this.ctx.isCsl() || mergeRow.isDiffRow() == item.isDiffRow())
                    .findFirst()
                    .orElse(null);
        }

        List<Map<String, Object>> sellerMapRows = new ArrayList<>(16);
        Map<String, Object> sellerMapRow = new HashMap<>(16);
        if (Objects.nonNull(sellerRow)) {
            this.convertMapRow(sellerRow, sellerMapRow);
        }
        // The seller list always holds exactly one map, which is empty when there is no seller
        // row.
        sellerMapRows.add(sellerMapRow);

        Map<String, Object> buyerMapRow = new HashMap<>(16);
        if (Objects.nonNull(buyerRow)) {
            this.convertMapRow(buyerRow, buyerMapRow);
        }

        List<Map<String, Object>> buyerMapRows = new ArrayList<>(16);
        if (Objects.nonNull(buyerRows)) {
            buyerRows.forEach(e -> {
                Map<String, Object> mapRow = new HashMap<>(e.getData().size());
                convertMapRow(e, mapRow);
                buyerMapRows.add(mapRow);
            });
        }

        Map<String, Object> mergeMapRow = new HashMap<>(16);
        this.convertMapRow(mergeRow, mergeMapRow);
        if (Objects.nonNull(balanceRow)) {
            // The balance row's own data map, not a copy, is appended to the buyer list, so list
            // formulas see the difference amount as one more buyer entry.
            buyerMapRows.add(balanceRow.getData());
            // A difference merge row with no matched buyer row takes the balance amount as its
            // single buyer row.
            if (Objects.isNull(buyerRow) && IntrConstant.getDiffText().equals(mergeRow.getData().get("INTR_000"))) {
                buyerMapRow.putAll(balanceRow.getData());
            }
        }
        reulst.put(this.ctx.getSellerExtModel().p2, sellerMapRow);
        reulst.put(this.ctx.getBuyerExtModel().p2, buyerMapRow);
        reulst.put(this.ctx.getBuyerExtModel().p2 + "_list", buyerMapRows);
        reulst.put(this.ctx.getMergeExtModel().p2, mergeMapRow);
        reulst.put(this.ctx.getSellerExtModel().p2 + "_list", sellerMapRows);
        reulst.put("INTR_FORMULA_LAST_MERGEROW", lastMergeRow);
        reulst.put("INTR_FORMULA_LAST_P_MERGEROW", lastPeriodMergeRow);
        return reulst;
    }

    /**
     * Rebuilds a row's buyer-unique-key string with the buy field forced to zero, the same "0"
     * text getDefaultValue gives a missing numeric field. A copy of the data is changed, so the
     * row itself is left as it is.
     */
    private String getSpecialOldUnKey(IntrRow row) {
        Map<String, Object> data = new HashMap<>(16);
        data.putAll(row.getData());
        data.put(this.ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO.stripTrailingZeros());
        IntrRow specialRow = new IntrRow(row.getId(), row.isDiffRow(), data);
        return this.getUniqueKey(specialRow, this.ctx.getBuyerUniqueKeys());
    }

    /**
     * The balance row carries only the buy field, holding the difference amount.
     */
    private IntrRow getBalanceRow(IntrRow diffRow) {
        Map<String, Object> balanceData = new HashMap<>(1);
        balanceData.put(this.ctx.getIntrCheckParam().getBuyFieldNum(), diffRow.getData().get(this.ctx.getIntrCheckParam().getBuyFieldNum()));

        return new IntrRow(balanceData);
    }

    /**
     * Loads the merge rows of a prior period grouped by the given keys, or returns an empty map
     * when there are none. For Lyv the prior period comes from CarryServiceHelper: the left value
     * is a period id and the right pair's left value is a year number. For Lpv it is the previous
     * period, possibly in the previous year, but only in the "MRpt" scenario; any other case
     * returns an empty map.
     */
    private Map<String, List<IntrRow>> getLastMergeData(List<String> uniqueKeys, FormulaEnum formulaEnum) {
        String extModel = this.ctx.getMergeExtModel().p2;
        IDNumberTreeNode yearNode;
        IDNumberTreeNode periodNode;
        if (formulaEnum == FormulaEnum.Lyv) {
            org.apache.commons.lang3.tuple.Pair<Long, org.apache.commons.lang3.tuple.Pair<String, String>> lastCarry = CarryServiceHelper.getNewEntityCarryLast(
                    this.ctx.getParam().getModel().p1,
                    this.ctx.getParam().getScenario().p1,
                    this.ctx.getParam().getYear().p1,
                    this.ctx.getParam().getPeriod().p1,
                    this.ctx.getParam().getEntity().p1
            );
            // No carry result, a period id of 0 or no year number means there is no earlier period
            // to read.
            if (lastCarry == null || lastCarry.getLeft().equals(0L) || lastCarry.getRight().getLeft().equals("")) {
                log.error(String.format("year=%s,period=%s,找不到上期财年期间，所选财年可能为当前体系的第一个财年，没有上期。", this.ctx.getParam().getYear(), this.ctx.getParam().getPeriod()));
                return new HashMap<>(1);
            }
            yearNode = MemberReader.findFyMemberByNum(this.ctx.getParam().getModelNumber(), lastCarry.getRight().getLeft());
            if (IDNumberTreeNode.NotFoundTreeNode == yearNode) {
                log.error(String.format("modelNum=%s,yearNum=%s,Memberreader找不到数据。", this.ctx.getParam().getModelNumber(), lastCarry.getRight()));
                return new HashMap<>(1);
            }
            periodNode = MemberReader.findPeriodMemberById(this.ctx.getParam().getModel().p1, lastCarry.getLeft());
            if (IDNumberTreeNode.NotFoundTreeNode == periodNode) {
                log.error(String.format("modelId=%s,periodId=%s,Memberreader找不到数据。", this.ctx.getParam().getModel().p1, lastCarry.getLeft()));
                return new HashMap<>(1);
            }
        } else if (formulaEnum == FormulaEnum.Lpv && "MRpt".equals(this.ctx.getParam().getScenario().p2)) {
            // yearAndPeriod[0] is the year number and yearAndPeriod[1] the period number, each
            // resolved to a member below.
            String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(
                    this.ctx.getParam().getModelNumber(),
                    this.ctx.getParam().getYear().p2,
                    this.ctx.getParam().getPeriod().p2,
                    true
            );
            yearNode = MemberReader.findFyMemberByNum(this.ctx.getParam().getModelNumber(), yearAndPeriod[0]);
            if (IDNumberTreeNode.NotFoundTreeNode == yearNode) {
                return new HashMap<>(1);
            }
            periodNode = MemberReader.findPeriodMemberByNum(this.ctx.getParam().getModelNumber(), yearAndPeriod[1]);
            if (IDNumberTreeNode.NotFoundTreeNode == periodNode) {
                return new HashMap<>(1);
            }
        } else {
            return new HashMap<>(1);
        }
        try {
            // The extension model is taken from the template version valid for that period; if the
            // lookup throws, the current merge model number set above is used instead.
            DynamicObject versionTmpl = IntrTemplateHelper.getVerionTemplateInfo(
                    this.ctx.getParam().getModel().p1, yearNode.getId(), periodNode.getId(), this.ctx.getParam().getTemplateId()
            );
            extModel = versionTmpl.getString("mergenode.number");
        } catch (Exception e) {
            log.error("查找有效版本的模板出现异常。", e);
        }
        DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(
                this.ctx.getParam().getModel().p2,
                extModel,
                this.ctx.getParam().getEntity().p2,
                this.ctx.getParam().getScenario().p2,
                yearNode.getNumber(),
                periodNode.getNumber(),
                this.ctx.getCurrency().p2
        );
        log.info(String.format(
                "体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币种：%s，上期合并方数据条数：%s条",
                this.ctx.getParam().getModel().p2,
                extModel,
                this.ctx.getParam().getEntity().p2,
                this.ctx.getParam().getScenario().p2,
                yearNode.getNumber(),
                periodNode.getNumber(),
                this.ctx.getCurrency().p2,
                mergeDataDyn.size()
        ));
        // Prior rows are converted as merge rows, so they are unfiltered and carry their
        // difference flag.
        return this.convertToTable(this.ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE)
                .stream()
                .collect(Collectors.groupingBy(item -> this.getUniqueKey(item, uniqueKeys)));

    }

    /**
     * Returns a difference row when the seller's sell field minus the sum of all buyers' buy
     * fields is nonzero. It returns null otherwise, when both sides are absent, or when no merge
     * formula text is set; the text only gates this step and is not evaluated here. Example:
     * seller 1000 and buyers 600 and 300 give a row of 100, while seller 500 and one buyer of 500
     * give null. Amounts are cast directly, so they must be BigDecimal or null.
     */
    private IntrRow calculateMergeFormula(IntrRow sellerRow, List<IntrRow> buyerRows) {
        if ((sellerRow == null && buyerRows == null) || StringUtils.isEmpty(this.ctx.getIntrCheckParam().getMfFormulaText())) {
            return null;
        }

        BigDecimal buySum = BigDecimal.ZERO;
        if (CollectionUtils.isNotEmpty(buyerRows)) {
            for (IntrRow buyerRow : buyerRows) {
                BigDecimal temp = (BigDecimal) buyerRow.getData()
                        .get(this.ctx.getIntrCheckParam().getBuyFieldNum());
                if (temp != null) {
                    buySum = buySum.add(temp);
                }
            }
        }
        BigDecimal sellValue = BigDecimal.ZERO;
        if (sellerRow != null && sellerRow.getData().get(this.ctx.getIntrCheckParam().getSellFieldNum()) != null) {
            sellValue = (BigDecimal) sellerRow.getData().get(this.ctx.getIntrCheckParam().getSellFieldNum());
        }

        BigDecimal diffValue = sellValue.subtract(buySum);
        // compareTo ignores scale, so 100.00 minus 100 counts as no difference.
        if (diffValue.compareTo(BigDecimal.ZERO) != 0) {
            Map<String, Object> mapRow = new HashMap<>();
            // The difference row carries the configured fill value in the bis field, the
            // difference in the buy field and the difference text in INTR_000. It is flagged so
            // that later matching keeps it apart from ordinary rows.
            mapRow.put(this.ctx.getIntrCheckParam().getBisNum(), this.ctx.getIntrCheckParam().getFillBisType());
            mapRow.put(this.ctx.getIntrCheckParam().getBuyFieldNum(), diffValue);
            mapRow.put("INTR_000", IntrConstant.getDiffText());
            IntrRow mergeRow = new IntrRow(mapRow);
            mergeRow.setDiffRow(true);
            this.initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
            return mergeRow;
        }
        return null;
    }

    /**
     * Fills every buyer unique key except INTR_001, INTR_000 and the buy field from the seller
     * row. When the seller value is missing, it falls back to the first buyer row, with
     * FIELD_ORG_NUMBER and FIELD_IC_NUMBER swapped. A key found on neither side is stored as null.
     */
    private void initUniqueKeyValue(IntrRow sellerRow, List<IntrRow> buyerRows, IntrRow mergeRow) {
        for (String key : this.ctx.getBuyerUniqueKeys()) {
            if (!"INTR_001".equals(key) && !"INTR_000".equals(key) && (this.ctx.getIntrCheckParam().getBuyFieldNum() == null || !this.ctx.getIntrCheckParam().getBuyFieldNum().equals(key))) {

                Object value = sellerRow != null ? sellerRow.getData().get(key) : null;

                if (Objects.isNull(value) && buyerRows != null && !buyerRows.isEmpty()) {
                    IntrRow intrRow = buyerRows.get(0);
                    if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(key)) {
                        value = intrRow.getData().get(IntrConstant.FIELD_IC_NUMBER);
                    } else if (IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(key)) {
                        value = intrRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
                    } else {
                        value = intrRow.getData().get(key);
                    }
                }
                mergeRow.getData().put(key, value);
            }
        }
    }

    /**
     * The seller value wins when present. The buyer side is used only if it has an entry under the
     * field's own number, and then the organisation and counterparty values are swapped. A null
     * result leaves the field absent rather than storing null.
     */
    private void initMergeFieldValue(IntrRow sellerRow, IntrRow buyerRow, Map<String, Object> mergeData, IntrField field) {
        Object value = null;
        if (sellerRow != null && sellerRow.getData().containsKey(field.getNumber())) {
            value = sellerRow.getData().get(field.getNumber());
        }
        if (value == null && buyerRow != null && buyerRow.getData().containsKey(field.getNumber())) {
            if (IntrConstant.FIELD_ORG_NUMBER.equals(field.getNumber())) {
                value = buyerRow.getData().get(IntrConstant.FIELD_IC_NUMBER);
            } else if (IntrConstant.FIELD_IC_NUMBER.equals(field.getNumber())) {
                value = buyerRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
            } else {
                value = buyerRow.getData().get(field.getNumber());
            }
        }
        if (value != null) {
            mergeData.put(field.getNumber(), value);
        }
    }

    /**
     * Joins the normalized value of each key field with "_". A missing value becomes "", or "0"
     * for database numeric fields. BigDecimals lose trailing zeros, so 100.00 and 100 both give
     * "1E+2" and match.
     */
    private String getUniqueKey(IntrRow row, List<String> uniqueKeys) {
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> uks.add(this.getDefaultValue(row.getData(), field).toString()));
        return String.join(SPLIT_SYMBOL, uks);
    }

    private Object getDefaultValue(Map<String, Object> dataMap, String field) {
        if (dataMap != null && dataMap.get(field) != null) {
            Object value = dataMap.get(field);
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros();
            }
            return value;
        } else {
            Object defaultValue = "";
            IntrField intrField = this.ctx.getMergeFieldMap().get(field);
            if (intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
                defaultValue = BigDecimal.ZERO.stripTrailingZeros();
            }
            return defaultValue;
        }
    }

    /**
     * Works like getUniqueKey but reads FIELD_ORG_NUMBER and FIELD_IC_NUMBER from each other, with
     * "" when absent. Example with keys FIELD_ORG_NUMBER, FIELD_IC_NUMBER and INTR_001: a buyer
     * row with org B, counterparty A and X gives "A_B_X", the same key as a seller row with org A,
     * counterparty B and X.
     */
    private String getReverseUniqueKey(IntrRow row, List<String> uniqueKeys) {
        Map<String, Object> item = row.getData();
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> {
            if (IntrConstant.FIELD_ORG_NUMBER.equals(field) || IntrConstant.FIELD_IC_NUMBER.equals(field)) {
                if (IntrConstant.FIELD_ORG_NUMBER.equals(field)) {
                    uks.add(item.getOrDefault(IntrConstant.FIELD_IC_NUMBER, "").toString());
                }
                if (IntrConstant.FIELD_IC_NUMBER.equals(field)) {
                    uks.add(item.getOrDefault(IntrConstant.FIELD_ORG_NUMBER, "").toString());
                }
            } else {
                uks.add(this.getDefaultValue(item, field).toString());
            }
        });
        return String.join(SPLIT_SYMBOL, uks);
    }

    /**
     * Shallow copy: only the map is new, and the values are shared with the row.
     */
    private void convertMapRow(IntrRow intrRow, Map<String, Object> mapRow) {
        mapRow.putAll(intrRow.getData());
    }

    /**
     * Returns the shareholder and the investee for the selling organisation, taken from the seller
     * map or, when that is empty, from the merge row. The holding entity itself, and any
     * organisation without a recorded shareholder, give a pair of empty strings. One of the two
     * sources must hold a number, since equals is called on it.
     */
    private Pair<String, String> getInvestRelation(Map<String, Object> sellerMapRow, IntrRow mergeRow, String holdingEntiy) {
        String sellOrgNum = (String) sellerMapRow.get(IntrConstant.FIELD_ORG_NUMBER);

        String shareholder = "";
        String investeecompany = "";
        if (StringUtils.isEmpty(sellOrgNum)) {
            sellOrgNum = (String) mergeRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
        }
        if (sellOrgNum.equals(holdingEntiy)) {
            return Pair.onePair(shareholder, investeecompany);
        }
        if (this.ctx.getShareholderMap().get(sellOrgNum) != null) {
            shareholder = this.ctx.getShareholderMap().get(sellOrgNum);
            investeecompany = sellOrgNum;
        }

        return Pair.onePair(shareholder, investeecompany);
    }

    /**
     * 得到合并数据
     *
     * @return 合并数据
     */

    public IntrTable getMergeTable() {
        return this.mergeTable;
    }

    /**
     * 设置合并数据
     *
     * @param mergeTable 合并数据
     */

    public void setMergeTable(IntrTable mergeTable) {
        // Sets the table that caculate4CslReport works on; generate replaces it during
        // prepareData.
        this.mergeTable = mergeTable;
    }
}
