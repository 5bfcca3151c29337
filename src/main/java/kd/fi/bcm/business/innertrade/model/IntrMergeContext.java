/*
 * Assembles, in one constructor pass, what building or saving an intercompany sheet needs from the
 * template named by an IntrMergeParam. The template is loaded first because the three extension
 * model references, the column lists and the check settings are all read from it. The merged
 * columns then get their formulas, and the join keys are derived from the seller and buyer key
 * columns. The org list is read lazily on first request, while the shareholder map and the ESP
 * cache start empty and are filled by whatever builds the sheet.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Everything an intercompany sheet is built from: the template's seller, buyer and merged
 * extension models with their columns (the key columns rows are matched by), the difference check
 * (seller amount against buyer amounts), the orgs of the consolidation unit and the formulas of the
 * merged columns.
 */
public class IntrMergeContext {

    private final IntrMergeParam param;
    private final DynamicObject template;
    private final Pair<Long, String> sellerExtModel;
    private final Pair<Long, String> buyerExtModel;
    private final Pair<Long, String> mergeExtModel;
    private final List<IntrField> sellerFieldList;
    private final List<IntrField> buyerFieldList;
    private final List<IntrField> mergeFieldList;
    /**
     * Merged columns by number, in the merged column list's order; it holds the same IntrField
     * objects as that list, so a change made through one shows in the other.
     */
    private final Map<String, IntrField> mergeFieldMap = new LinkedHashMap<>(16);
    private final List<String> joinKeys = new ArrayList<>(8);
    private final IntrCheckParam intrCheckParam;
    /**
     * Null until getLeafEntitys first runs; then filled once and reused.
     */
    private Map<String, FourTuple<String, String, String, Long>> leafEntitys;
    private final Map<String, String> shareholderMap = new HashMap<>(16);
    /**
     * A concurrent map, so puts from several threads do not corrupt it.
     */
    private final Map<String, Object> espKvMapCache = new ConcurrentHashMap<>(16);

    public IntrMergeContext(IntrMergeParam param) {
        this.param = param;
        // Must run before refOf and text, which read the template; a missing template leaves every
        // model reference at id 0, every column list empty and every check setting null.
        this.template = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        this.sellerExtModel = refOf("seller");
        this.buyerExtModel = refOf("purchaser");
        this.mergeExtModel = refOf("mergenode");
        this.sellerFieldList = fieldsOf(sellerExtModel.p1);
        this.buyerFieldList = fieldsOf(buyerExtModel.p1);
        this.mergeFieldList = fieldsOf(mergeExtModel.p1);
        // A template formula makes the merged column read-only and gives it its calculation order;
        // columns without one keep no formula and order 0 and stay editable.
        Map<String, Pair<String, Integer>> formulas = IntrTemplateHelper.getFieldFormulas(template);
        for (IntrField field : mergeFieldList) {
            Pair<String, Integer> formula = formulas.get(field.getNumber());
            if (formula != null) {
                field.setFormula(formula.p1);
                field.setCalcSeq(formula.p2);
                field.setReadOnly(true);
            }
            mergeFieldMap.put(field.getNumber(), field);
        }
        // Join keys keep the seller's order and drop seller keys the buyer lacks: seller keys A,
        // B, C and buyer keys C, A give join keys A, C.
        List<String> buyerKeys = getBuyerUniqueKeys();
        for (String key : getSellerUniqueKeys()) {
            if (buyerKeys.contains(key)) {
                joinKeys.add(key);
            }
        }
        this.intrCheckParam = new IntrCheckParam(text("mfformula"), text("sellfield"), text("buyfield"),
                text("bisfield"), text("fillbistype"));
    }

    /**
     * Reads a referenced extension model as (id, number); an absent template or reference yields
     * id 0, which fieldsOf treats as no model.
     */
    private Pair<Long, String> refOf(String field) {
        if (template != null) {
            DynamicObject ref = template.getDynamicObject(field);
            if (ref != null) {
                return Pair.onePair(ref.getLong("id"), ref.getString("number"));
            }
        }
        return Pair.onePair(0L, "");
    }

    private String text(String field) {
        return template != null ? template.getString(field) : null;
    }

    /** The columns of an extension model: its dimensions (members shown as F7) and its fields. */
    private static List<IntrField> fieldsOf(Long extModelId) {
        List<IntrField> fields = new ArrayList<>(16);
        // An id of null or 0 means no model, so the list stays empty and no ExtendsModel is
        // loaded.
        if (extModelId == null || extModelId == 0L) {
            return fields;
        }
        ExtendsModel extModel = new ExtendsModel(extModelId);
        for (DimFieldEntry dimEntry : extModel.getDimFieldEntry()) {
            kd.fi.bcm.business.template.model.Dimension dim = dimEntry.getDimension();
            // A dimension without a mapped field binds to its number lower-cased with the English
            // locale, so the result does not depend on the server locale: number AB binds to ab.
            String bound = dim.getFieldmapped() == null ? dim.getNumber().toLowerCase(Locale.ENGLISH) : dim.getFieldmapped();
            IntrField field = new IntrField(dim.getId(), dim.getNumber(), dim.getName(), bound, null);
            field.setShowType("F7");
            field.setDimInfo(Pair.onePair(dim.getId(), dim.getNumber()));
            // A null unique-check flag counts as false.
            field.setJoinKey(Boolean.TRUE.equals(dimEntry.getUniqueCheck()));
            fields.add(field);
        }
        // Extension fields follow the dimensions, so key lists and sheet heads list dimension
        // columns first.
        for (ExtFieldEntry fieldEntry : extModel.getExtFieldEntry()) {
            IntrField field = new IntrField(fieldEntry.getExtField().getId(), fieldEntry.getExtField().getNumber(),
                    fieldEntry.getExtField().getName(), fieldEntry.getExtField().getMapped(), fieldEntry.getExtField().getDataType());
            field.setShowType("TEXT");
            field.setJoinKey(Boolean.TRUE.equals(fieldEntry.getUniqueCheck()));
            fields.add(field);
        }
        return fields;
    }

    /**
     * Collects the numbers of the key columns in list order into a new list on each call, so a
     * caller may change the result without touching the context.
     */
    private static List<String> keysOf(List<IntrField> fields) {
        List<String> keys = new ArrayList<>(8);
        fields.stream().filter(IntrField::isJoinKey).forEach(f -> keys.add(f.getNumber()));
        return keys;
    }

    public IntrMergeParam getParam() {
        return param;
    }

    public Pair<Long, String> getCurrency() {
        return param.getCurrency();
    }

    public Pair<Long, String> getSellerExtModel() {
        return sellerExtModel;
    }

    public Pair<Long, String> getBuyerExtModel() {
        return buyerExtModel;
    }

    public Pair<Long, String> getMergeExtModel() {
        return mergeExtModel;
    }

    public List<IntrField> getSellerFieldList() {
        return sellerFieldList;
    }

    public List<IntrField> getBuyerFieldList() {
        return buyerFieldList;
    }

    public List<IntrField> getMergeFieldList() {
        return mergeFieldList;
    }

    public Map<String, IntrField> getMergeFieldMap() {
        return mergeFieldMap;
    }

    public List<String> getSellerUniqueKeys() {
        return keysOf(sellerFieldList);
    }

    public List<String> getBuyerUniqueKeys() {
        return keysOf(buyerFieldList);
    }

    public List<String> getMergeUniqueKeys() {
        return keysOf(mergeFieldList);
    }

    /** The key columns a seller row and its buyer rows are matched by. */
    public List<String> getJoinKeys() {
        return joinKeys;
    }

    public IntrCheckParam getIntrCheckParam() {
        return intrCheckParam;
    }

    /**
     * The orgs of the consolidation unit that take part (org number -> number, long number,
     * currency, id), read once.
     */
    public Map<String, FourTuple<String, String, String, Long>> getLeafEntitys() {
        if (leafEntitys == null) {
            leafEntitys = new LinkedHashMap<>(16);
            String modelNum = param.getModelNumber();
            // Orgs come grouped from IntrEntityHelper for the unit's number and long number;
            // groups are walked in map order, and an org found in several groups is kept once, at
            // its first position.
            Map<String, Set<Long>> orgs = IntrEntityHelper.getSortEntity(param.getModel().p1, param.getScenario().p1,
                    param.getYear().p1, param.getPeriod().p1, Pair.onePair(param.getEntity().p2, param.getEntity().p3));
            orgs.values().forEach(ids -> ids.forEach(id -> {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, id);
                // Ids with no entity member in the model are skipped.
                if (org != IDNumberTreeNode.NotFoundTreeNode) {
                    leafEntitys.putIfAbsent(org.getNumber(),
                            new FourTuple<>(org.getNumber(), org.getLongNumber(), org.getCurrency(), org.getId()));
                }
            }));
        }
        return leafEntitys;
    }

    /** Investee company number -> shareholder number, filled while the sheet is built. */
    public Map<String, String> getShareholderMap() {
        return shareholderMap;
    }

    /** The org whose holdings the investment relations are read for: the consolidation unit. */
    public String getEntityHolding() {
        return param.getEntity().p2;
    }

    /** Values the ESP formulas look up, kept for the whole sheet. */
    public Map<String, Object> getEspKvMapCache() {
        return espKvMapCache;
    }

    /** Whether the sheet is a consolidation sheet (its rows are entered, not merged from seller and buyer). */
    public boolean isCsl() {
        // Compares the template's usage with 1; no template or no usage gives false.
        return "1".equals(text("usage"));
    }

    public boolean isHaveLyvFormula() {
        return hasFormula("lyv(");
    }

    public boolean isHaveLpvFormula() {
        return hasFormula("lpv(");
    }

    public boolean isHaveESPFormula() {
        return hasFormula("esp(");
    }

    /**
     * Case-insensitive substring search over the merged formulas: a formula containing LYV(
     * matches lyv(, while lyv followed by a space and then a bracket does not.
     */
    private boolean hasFormula(String function) {
        return mergeFieldList.stream().anyMatch(f -> f.getFormula() != null
                && f.getFormula().toLowerCase(Locale.ENGLISH).contains(function));
    }

    /**
     * The difference check of the sheet: the formula of the merged amount, the seller's and the
     * buyer's amount columns, and the business type column with the type difference rows get.
     */
    public static class IntrCheckParam {

        private final String mfFormulaText;
        private final String sellFieldNum;
        private final String buyFieldNum;
        private final String bisNum;
        private final String fillBisType;

        public IntrCheckParam(String mfFormulaText, String sellFieldNum, String buyFieldNum, String bisNum, String fillBisType) {
            this.mfFormulaText = mfFormulaText;
            this.sellFieldNum = sellFieldNum;
            this.buyFieldNum = buyFieldNum;
            this.bisNum = bisNum;
            this.fillBisType = fillBisType;
        }

        public String getMfFormulaText() {
            return mfFormulaText;
        }

        public String getSellFieldNum() {
            return sellFieldNum;
        }

        public String getBuyFieldNum() {
            return buyFieldNum;
        }

        public String getBisNum() {
            return bisNum;
        }

        public String getFillBisType() {
            return fillBisType;
        }
    }
}
