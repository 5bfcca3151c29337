/*
 * Static helpers that parse report formulas into expression trees and walk their function calls,
 * read a template's spreadsheet JSON to find float areas and the member scopes of their floating
 * lines, and query a model's dimension-mapping rows to turn model members into mapped members.
 * Formula analysis results are cached per formula text in a shared concurrent map that this class
 * never clears. The template helpers all go through templateSpread. Mapping keys are always built
 * by getAssistMemberCacheId, so getMemberMapping, which fills the maps, and getAssgrpMapValue,
 * which reads them, agree on the key form.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Reads the fetch formulas of report templates: their functions and floating ("@") parameters,
 * the float areas of a template with the member scopes of their floating dimensions, and the
 * dimension and member mappings between the model and the general ledger that fetching uses.
 */
public class AnalysisFormulaUtil {

    /**
     * A parameter whose text contains this is floating; in an assist item, the member part must
     * start with it.
     */
    private static final String FLOAT = "@";
    /**
     * Joins dimension and member lists in getFormulaDyo, the function and parameter in mapping
     * keys, and is the separator inside assist items.
     */
    private static final String SPLIT = "|";
    /** The argument of a general-ledger fetch function that lists its assist dimensions. */
    private static final int ASSIST_PARAM = 2;
    /**
     * Value of the isfloat column that selects floating mappings, compared as text.
     */
    private static final String FLOAT_MAPPING = "1";

    /**
     * Keyed by raw formula text, so formulas that differ only in spacing or case get separate
     * entries. Each result reflects the ledger function set and parameter config as they were at
     * the first call for that formula. The cached map and list are shared by every caller and must
     * not be modified.
     */
    private static final Map<String, Pair<Map<String, List<String>>, List<String>>> DIM_PAIR_CACHE =
            new ConcurrentHashMap<>(256);

    /** Consumer of the general-ledger members found for the model members of each dimension. */
    public interface AssgrpConsumer {
        /**
         * Called once per dimension, always with the complete result, not only that dimension's
         * entries.
         */
        void accept(HashMultimap<String, String> result, String glDim, Set<String> bcmMembers);
    }

    public static Expression parseExpression(String formula) {
        return ExcelFormulaPaserHelper.parse(formula);
    }

    /** Hands every function call of the expression, nested ones included, to the consumer. */
    public static void handleExpression(Expression expression, Consumer<Expression> consumer) {
        // The cast fixes the lambda's target type. Only FunctionExpr nodes reach the consumer, so
        // literals, names and references are skipped.
        ExcelFormulaPaserHelper.walk(expression, (IExpressionHandler) e -> {
            if (e instanceof FunctionExpr) {
                consumer.accept(e);
            }
        });
    }

    /** Sets isCheck when a function call of the expression passes the predicate. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void functionTypeCheckByExpression(Expression expression, AtomicBoolean isCheck, Predicate predicate) {
        // A null expression leaves isCheck untouched, so the caller sees whatever value it already
        // held.
        if (expression == null) {
            return;
        }
        // isCheck is only ever set to true and never reset, so one flag can collect results over
        // several expressions; the walk still visits every call after the first match.
        handleExpression(expression, e -> {
            if (predicate.test(e)) {
                isCheck.set(true);
            }
        });
    }

    /**
     * The floating parameters of a fetch formula: p1 maps each function (lower case) to the names
     * of its parameters given as "@"; p2 lists the general-ledger assist dimensions that float
     * ("dim|@" in the assist argument of a ledger function). Results are kept per formula text.
     */
    public static Pair<Map<String, List<String>>, List<String>> getFormulaDimPairByCache(String formula) {
        // The whole parse runs inside computeIfAbsent, so concurrent calls for the same formula
        // parse it once; a parse that throws records no entry.
        return DIM_PAIR_CACHE.computeIfAbsent(formula, f -> {
            Map<String, List<String>> params = new LinkedHashMap<>(4);
            List<String> glDims = new ArrayList<>(4);
            Set<String> glFormulas = DataCollectUtil.getGLFormulaNums();
            Map<String, List<String>> paramNames = FormulaConfig.getInstance().getFormulaParamMap();
            handleExpression(parseExpression(f), e -> {
                FunctionExpr fe = (FunctionExpr) e;
                // Lower-casing uses a fixed locale so the lookups in the ledger set and the
                // parameter map do not vary with the default locale.
                String name = fe.getFuncionName().toLowerCase(Locale.ENGLISH);
                List<?> args = fe.getParameters();
                if (glFormulas.contains(name)) {
                    // The assist list is the third argument (index 2); a ledger call with two or
                    // fewer arguments adds nothing.
                    if (args.size() > ASSIST_PARAM) {
                        for (String[] item : assistItems(args.get(ASSIST_PARAM).toString())) {
                            // A dimension is listed once even when several calls float it, in
                            // first-seen order. Example: the assist argument "customer|@,
                            // supplier|S01" adds only customer.
                            if (item[1].startsWith(FLOAT) && !glDims.contains(item[0])) {
                                glDims.add(item[0]);
                            }
                        }
                    }
                    // Ledger functions are never checked for floating parameters; this return ends
                    // only this call of the lambda, and the walk continues.
                    return;
                }
                List<String> names = paramNames.get(name);
                for (int i = 0; i < args.size(); i++) {
                    // A parameter floats when its text, stripped of one pair of quotes, contains @
                    // anywhere. It is recorded only if the configured name list has a name at that
                    // index. Example: with names [a, b] and arguments x, "@", "@", only b is
                    // added, since index 2 has no name. Repeated calls add repeated names.
                    if (unquote(args.get(i).toString()).contains(FLOAT) && names != null && i < names.size()) {
                        params.computeIfAbsent(name, k -> new ArrayList<>(2)).add(names.get(i));
                    }
                }
            });
            return Pair.onePair(params, glDims);
        });
    }

    /**
     * Collects the floating assist items of the ledger functions of the formula, in order: p1 gets
     * each item's text as written (such as "customer|@"), p2 its assist dimension.
     */
    public static void generateFloatAcctDy(String formula, Pair<List<String>, List<String>> pair) {
        // Unlike the cached method, this reparses on every call and appends to the caller's lists
        // without removing duplicates, so an item floated in two calls appears twice.
        Set<String> glFormulas = DataCollectUtil.getGLFormulaNums();
        handleExpression(parseExpression(formula), e -> {
            FunctionExpr fe = (FunctionExpr) e;
            List<?> args = fe.getParameters();
            if (!glFormulas.contains(fe.getFuncionName().toLowerCase(Locale.ENGLISH)) || args.size() <= ASSIST_PARAM) {
                return;
            }
            // Both lists get one entry per matching item, so they stay index-aligned: p1.get(i) is
            // the written item whose dimension is p2.get(i).
            for (String text : unquote(args.get(ASSIST_PARAM).toString()).split(",")) {
                String[] item = item(text);
                if (item != null && item[1].startsWith(FLOAT)) {
                    pair.p1.add(text.trim());
                    pair.p2.add(item[0]);
                }
            }
        });
    }

    /**
     * Adds to result every combination that takes one value from each list of dimValue, in list
     * order, starting at list layer with the values chosen so far in current.
     */
    public static void descartes(List<List<String>> dimValue, List<List<String>> result, int layer, List<String> current) {
        // This is the base case, where a full combination has been built. An empty dimValue gives
        // no combination rather than one empty one, and an empty inner list gives none at all
        // because the loop never reaches this point.
        if (layer >= dimValue.size()) {
            if (!dimValue.isEmpty()) {
                // A copy is needed because current keeps changing after this.
                result.add(new ArrayList<>(current));
            }
            return;
        }
        // current is used as a stack and holds its starting contents again on return. Example:
        // [[a,b],[1,2]] from layer 0 with an empty current gives [a,1], [a,2], [b,1], [b,2].
        for (String v : dimValue.get(layer)) {
            current.add(v);
            descartes(dimValue, result, layer + 1, current);
            current.remove(current.size() - 1);
        }
    }

    /**
     * Fills an empty scope of a floating line with its default: every base member under the root
     * member of the line's dimension.
     */
    public static void setDefaultScope(long modelId, BasePointInnerLineInfo line, List<DynaMembScopeInfo> scope) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimNum = line.getDimension().getNumber();
        // The root is looked up with dimNum as its member number. A missing root fails at getName
        // below.
        IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNum, dimNum, dimNum);
        Dimension dimension = new Dimension(line.getDimension().getName(), dimNum,
                MemberReader.getEntityNumberByDim(modelNum, dimNum));
        DimMember member = new DimMember(root.getName(), root.getNumber(), "", dimension);
        // A null root id is stored as 0.
        member.setId(root.getId() == null ? 0L : root.getId());
        // The scope is appended to the caller's list, so callers pass the list they keep.
        scope.add(new DynaMembScopeInfo(member, RangeEnum.VALUE_90.getValue(), false));
    }

    /**
     * The float area that holds the cell, as {"area": the area's range in the template,
     * "dynaArea": its range on the sheet}; null when the cell is in none.
     */
    public static Map<String, String> getfloatArea(int row, int col, SpreadManager sm) {
        BasePointInfo base = sm.getBasePointInfo(row, col);
        if (base == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>(4);
        // getFloatDimmScope matches an area string against either of these two ranges.
        result.put("area", base.getOriginalDynaRange());
        result.put("dynaArea", base.getDynaRange());
        return result;
    }

    /**
     * The fetch formulas of the sheet as rows of bcm_intergration_entity: each cell of the data
     * domain with a formula (with onlyFetch, only one that calls a fetch function) gives its
     * formula, its dimensions and members, the currency, its id and, in a float area, that area
     * with "@" as the member of each floating dimension.
     */
    public static List<DynamicObject> getFormulaDyo(SpreadManager sm, long templateId, String currency, boolean onlyFetch) {
        List<DynamicObject> rows = new ArrayList<>(16);
        FormulaChecker checker = new FormulaChecker();
        // Only the first sheet of the book is scanned.
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // && binds tighter than ||, so the fetch check runs only when onlyFetch is true and
            // the cell already has a formula in the data domain.
            if (!cell.hasFormula() || !cell.isMdDataDomain() || onlyFetch && !checker.checkFormulaExits(cell.getFormula())) {
                return;
            }
            // The copy keeps the cell's own map untouched, and its insertion order keeps dimkey
            // and membkey aligned.
            Map<String, String> members = new LinkedHashMap<>(cell.getMemberFromUserObjectDimNumbers());
            BasePointInfo base = sm.getBasePointInfo(cell.getRow(), cell.getCol());
            if (base != null) {
                for (BasePointInnerLineInfo line : base.getBasePointInnerLineInfo()) {
                    if (line.isFloated()) {
                        // A floating dimension replaces the cell's member with @ at the same
                        // position, or is appended when the cell has no member for it.
                        members.put(line.getDimension().getNumber(), FLOAT);
                    }
                }
            }
            // The rows are only built in memory; nothing here saves them.
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_intergration_entity");
            row.set("template", templateId);
            row.set("datafrom", cell.getFormula());
            // Both strings come from one map, so the nth dimension pairs with the nth member.
            // Example: {Entity: E1, Account: @} gives Entity|Account and E1|@.
            row.set("dimkey", String.join(SPLIT, members.keySet()));
            row.set("membkey", String.join(SPLIT, members.values()));
            row.set("currency", currency);
            row.set("cellid", cell.getCellId());
            row.set("floatarea", base == null ? null : base.getOriginalDynaRange());
            rows.add(row);
        });
        return rows;
    }

    /** The floating dimensions of all float areas of the template. */
    public static Set<String> getFloatDimNumber(long templateId) {
        Set<String> dims = new LinkedHashSet<>(8);
        SpreadManager sm = templateSpread(TemplateServiceHelper.getTemplateModelById(templateId));
        // A missing template, or one with no spreadsheet data, gives an empty set. A dimension
        // floated in several areas is listed once.
        if (sm == null) {
            return dims;
        }
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                for (BasePointInnerLineInfo line : b.getBasePointInnerLineInfo()) {
                    if (line.isFloated()) {
                        dims.add(line.getDimension().getNumber());
                    }
                }
            }
        }
        return dims;
    }

    /**
     * The member scopes of each floating dimension of the template's float area (its range in the
     * template); a line without scopes gets the default one.
     */
    public static Map<String, List<DynaMembScopeInfo>> getFloatDimmScope(TemplateModel template, String area) {
        Map<String, List<DynaMembScopeInfo>> result = new LinkedHashMap<>(8);
        SpreadManager sm = templateSpread(template);
        if (sm == null) {
            return result;
        }
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                // Either range form of a base point matches. Only the first matching base point is
                // used, and the method returns right after it even if later ones would match.
                if (!area.equals(b.getOriginalDynaRange()) && !area.equals(b.getDynaRange())) {
                    continue;
                }
                for (BasePointInnerLineInfo line : b.getBasePointInnerLineInfo()) {
                    if (line.isFloated()) {
                        // The list is copied so that a filled-in default scope is not added to the
                        // line's own list.
                        List<DynaMembScopeInfo> scope = new ArrayList<>(line.getDynaMembScopes());
                        if (scope.isEmpty()) {
                            setDefaultScope(template.getModelId(), line, scope);
                        }
                        // If a dimension is floated on two lines of the area, the later line's
                        // scopes win.
                        result.put(line.getDimension().getNumber(), scope);
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * The member numbers each floating dimension of the float area takes. A dimension the report
     * filter fixes (filterDimSetting, dimension to member id) keeps only that member and the
     * members under it.
     */
    public static Map<String, Set<String>> getFloatDimmembMap(long templateId, String area, Map<String, Long> filterDimSetting) {
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        // The template must exist, since its model id drives every lookup below.
        long modelId = template.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, Set<String>> result = new LinkedHashMap<>(8);
        getFloatDimmScope(template, area).forEach((dim, scopes) -> {
            String entity = MemberReader.getEntityNumberByDim(modelNum, dim);
            Set<String> numbers = new LinkedHashSet<>(64);
            for (DynaMembScopeInfo s : scopes) {
                // Each scope is expanded by MembRangeItem from its member, range and custom flag
                // into member numbers. The set keeps first-seen order and drops numbers shared by
                // several scopes.
                numbers.addAll(new MembRangeItem(entity, s.getMember().getId(), s.getMember().getNumber(),
                        s.getRangeId(), s.isCustom(), modelId).matchItem4UnmodifiableSet());
            }
            // A null filter map, or a dimension not in it, leaves the float members as found.
            Long fixed = filterDimSetting == null ? null : filterDimSetting.get(dim);
            if (fixed != null) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNum, entity, fixed);
                // This is an intersection, not a replacement: a fixed member that no scope reaches
                // leaves the dimension with an empty set.
                numbers.retainAll(new MembRangeItem(entity, fixed, node.getNumber(), RangeEnum.VALUE_50.getValue(),
                        false, modelId).matchItem4UnmodifiableSet());
            }
            result.put(dim, numbers);
        });
        return result;
    }

    /**
     * The floating-parameter mappings of the model: for each function (lower case) and parameter
     * name, the model dimension whose members the parameter takes. They are the enabled floating
     * dimension mappings that name functions.
     */
    public static Table<String, String, String> getParam2BcmDim(long modelId) {
        // Rows are functions, columns are parameter names, and values are model dimension numbers.
        // A mapping with an empty formula field adds nothing, and when two mappings give the same
        // function and parameter, the later one wins.
        Table<String, String, String> table = HashBasedTable.create();
        for (DynamicObject map : floatMappings(modelId)) {
            for (String formula : formulas(map)) {
                table.put(formula, map.getString("dimensionmap.number"), map.getString("dimension.number"));
            }
        }
        return table;
    }

    /** For each model dimension, the floating parameters ("function|parameter") mapped to it. */
    public static Map<String, List<String>> getFloatDim2ParamMap(long modelId) {
        Map<String, List<String>> result = new LinkedHashMap<>(8);
        // Example: row f, column p, value Entity adds f|p to Entity's list. The order within a
        // list follows the table's hash iteration, not the query order.
        getParam2BcmDim(modelId).cellSet().forEach(c ->
                result.computeIfAbsent(c.getValue(), k -> new ArrayList<>(2)).add(c.getRowKey() + SPLIT + c.getColumnKey()));
        return result;
    }

    /** The key of the member mapping between a model dimension and an assist dimension. */
    public static String getAssistMemberCacheId(String bcmDim, String formulaNum, String asstDim) {
        // A null or empty function gives the plain key; otherwise the function is lower-cased and
        // joined with a bar. Example: (Entity, "GL", Customer) gives Entity-gl|Customer, and
        // (Entity, "", Customer) gives Entity-Customer.
        return formulaNum == null || formulaNum.isEmpty() ? bcmDim + "-" + asstDim
                : bcmDim + "-" + formulaNum.toLowerCase(Locale.ENGLISH) + SPLIT + asstDim;
    }

    /** The key of the member mapping between a model dimension and a parameter of a function. */
    public static String getIctMemberCacheId(String bcmDim, String formulaNum, String param) {
        // This uses the same key form as assist mappings, so function parameters and assist
        // dimensions share one key space.
        return getAssistMemberCacheId(bcmDim, formulaNum, param);
    }

    /**
     * The member mappings of the model dimensions (model member to mapped member), by mapping key
     * ({@link #getAssistMemberCacheId}); a mapping that names functions is also kept under the
     * key of each function.
     */
    public static Map<String, Map<String, String>> getMemberMapping(Set<String> dims, long modelId) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        // A null or empty dims gives an empty map without querying.
        if (dims == null || dims.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isenable", "=", "1");
        filter.and("dimension.number", "in", new ArrayList<>(dims));
        // One query reads the mapping headers, then one more query per header reads its member
        // rows.
        DynamicObjectCollection maps = QueryServiceHelper.query("bcm_dimensionmapnew",
                "id,dimension.number,dimensionmap.number,formula", filter.toArray());
        for (DynamicObject map : maps) {
            QFilter rows = new QFilter("dimmapid", "=", map.getLong("id"));
            Map<String, String> members = new HashMap<>(64);
            for (DynamicObject row : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember", rows.toArray())) {
                // If a model member repeats within one mapping, its last mapped member is kept.
                members.put(row.getString("bcmmember"), row.getString("asstmember"));
            }
            String bcmDim = map.getString("dimension.number");
            String asstDim = map.getString("dimensionmap.number");
            // Every mapping is filed under its plain key. Two headers with the same dimension pair
            // merge into one map, and later rows overwrite earlier ones.
            result.computeIfAbsent(getAssistMemberCacheId(bcmDim, "", asstDim), k -> new HashMap<>(64)).putAll(members);
            for (String formula : formulas(map)) {
                // The same members are also filed under each listed function, so lookups with or
                // without a function both find them.
                result.computeIfAbsent(getAssistMemberCacheId(bcmDim, formula, asstDim), k -> new HashMap<>(64)).putAll(members);
            }
        }
        return result;
    }

    /**
     * The general-ledger members of the model members of each assist dimension: for each
     * dimension of glDimToBcmMembs (assist dimension to model members) and each model member, the
     * mapped ledger member, or the member itself where no mapping applies, under the key
     * "dimension_#-member". The consumer, when given, gets the result once per dimension. The
     * entity (org, isFilterByOrg) does not narrow the mapping: the member mappings are kept per
     * model, not per entity.
     */
    public static HashMultimap<String, String> getAssgrpMapValue(Map<String, Set<String>> glDimToBcmMembs,
            AssgrpConsumer consumer, String org, boolean isFilterByOrg, Map<String, String> glDimToBcmDim,
            Map<String, Map<String, String>> memberMappings) {
        HashMultimap<String, String> result = HashMultimap.create();
        glDimToBcmMembs.forEach((glDim, bcmMembers) -> {
            // A ledger dimension with no model dimension, or with no map under the plain key,
            // passes its members through unchanged.
            String bcmDim = glDimToBcmDim == null ? null : glDimToBcmDim.get(glDim);
            Map<String, String> mapping = memberMappings == null || bcmDim == null ? null
                    : memberMappings.get(getAssistMemberCacheId(bcmDim, "", glDim));
            for (String bcmMember : bcmMembers) {
                // A member with no mapped value also passes through as itself. Example: glDim
                // customer with member C1 mapped to 1001 gives the key customer_#-C1 with the
                // value 1001.
                String glMember = mapping == null ? null : mapping.get(bcmMember);
                result.put(glDim + "_#-" + bcmMember, glMember != null ? glMember : bcmMember);
            }
        });
        // The consumer runs only after every dimension is mapped, so it always sees the complete
        // result.
        if (consumer != null) {
            glDimToBcmMembs.forEach((glDim, bcmMembers) -> consumer.accept(result, glDim, bcmMembers));
        }
        return result;
    }

    /**
     * Returns the enabled floating mapping headers of the model; only getParam2BcmDim reads them,
     * through each header's formula list.
     */
    private static List<DynamicObject> floatMappings(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isenable", "=", "1");
        filter.and("isfloat", "=", FLOAT_MAPPING);
        return QueryServiceHelper.query("bcm_dimensionmapnew", "dimension.number,dimensionmap.number,formula",
                filter.toArray());
    }

    /**
     * Splits the comma-separated formula field, trims and lower-cases each entry and skips blanks;
     * a null field gives an empty list. Example: " GL, ,Ict" gives [gl, ict].
     */
    private static List<String> formulas(DynamicObject map) {
        String text = map.getString("formula");
        List<String> list = new ArrayList<>(4);
        if (text != null) {
            for (String f : text.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim().toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return list;
    }

    private static SpreadManager templateSpread(TemplateModel template) {
        if (template == null) {
            return null;
        }
        // data is preferred; rptData is used only when data is null or empty, and the method
        // returns null when both are.
        String data = template.getData() != null && !template.getData().isEmpty() ? template.getData() : template.getRptData();
        return data == null || data.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(data);
    }

    /** The items of an assist argument, as dimension and member. */
    private static List<String[]> assistItems(String arg) {
        List<String[]> items = new ArrayList<>(4);
        // Items without a usable bar are dropped; see item.
        for (String text : unquote(arg).split(",")) {
            String[] item = item(text);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Splits at the first bar, and later bars stay in the member part. No bar, or a bar at index
     * 0, gives null, so neither customer nor |@ is an item.
     */
    private static String[] item(String text) {
        int bar = text.indexOf('|');
        if (bar <= 0) {
            return null;
        }
        return new String[]{text.substring(0, bar).trim(), text.substring(bar + 1).trim()};
    }

    /**
     * After trimming, one matching pair of double or single quotes is stripped. The inner text is
     * not trimmed again and doubled quotes are not unescaped. A lone quote character is kept,
     * since stripping needs two.
     */
    private static String unquote(String s) {
        String t = s.trim();
        if (t.length() >= 2 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'"))) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }
}
