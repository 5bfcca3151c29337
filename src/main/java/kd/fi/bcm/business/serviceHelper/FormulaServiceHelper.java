/*
 * Translates consolidation formula expressions into readable names and back for a formula editor.
 * ExpressParser turns an expression into an encoded string, in which upper-case letters stand for
 * formula factors, plus the ordered list of parsed formulas. analyFullFormula and the model-based
 * transFormula overload walk that string in step with the list, replacing each factor either with
 * a {"sign","name"} token or with plain text. The random signs from getComboSign are the keys
 * shared with the page cache and the application cache: analyFullFormula stores sign→formula text
 * and sign+"name"→readable name, and transFormula(String, IPageCache) and rebuildFormula read them
 * back. The pack methods wrap text in small JSON command objects, and getExchangeInfoMap supplies
 * per-thread exchange-rate account names that callers can pass to transToChinese.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.lang.RandomStringUtils;

/**
 * All members are static and the only fields are constants, so calls share state only through the
 * page cache, the application cache entry invchangeformulacache and the thread cache.
 */
public class FormulaServiceHelper {

    private static final String FORMULA = "formula";

    /**
     * EXCHANGE, PRE_EXCHANGE and CVT_FACTOR are the prefixes that can precede '@' in the first CVT
     * parameter; analyFullFormula switches on them and transToChinese compares against them.
     */
    private static final String EXCHANGE = "exchange";

    private static final String PRE_EXCHANGE = "preexchange";

    private static final String EXCHANGE_INFO = "exchangeInfo";

    private static final String CVT_FACTOR = "cvtfactor";

    /**
     * Keys of formula groups that analyCvtFullFormula replaces with translated tokens; membership
     * is an exact, case-sensitive match, so groups under any other key are left as written.
     */
    private final static HashSet<String> TRANS_FORMULA = Sets.newHashSet(FormulaEnum.Inv.name(),FormulaEnum.Esp.name(),FormulaEnum.Gev.name(),FormulaEnum.Lyv.name(),
            FormulaEnum.Dvb.name(),FormulaEnum.Pn.name(),FormulaEnum.Mf.name(),FormulaEnum.Bn.name(),"V","CVT");

    /**
     * 翻译公式
     *
     * @param formula
     * @param pageCache
     * @return
     */
    public static String transFormula(String formula, IPageCache pageCache) {
        // Splitting on '{' and then on '}' flattens the expression into plain text pieces and
        // brace contents; a formula that starts with a brace yields an empty first piece, which
        // appends nothing.
        List<String> strLs = Lists.newArrayList();
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            strLs.addAll(Arrays.asList(rightStrs));
        }
        // Combo prefixes that mark a piece as a cache key. The test is a substring match, so any
        // piece containing one of these, including plain text that happens to contain "bn", is
        // treated as a key.
        Set<String> formulaSet = new HashSet<String>();
        formulaSet.add("formula_fx_");
        formulaSet.add("invformulacb");
        formulaSet.add("gevformulacb");
        formulaSet.add("espformulacb");
        formulaSet.add("bn");
        formulaSet.add("lyvformulacb");
        formulaSet.add("lpvformulacb");
        formulaSet.add("dvbformulacb");
        formulaSet.add("mfformulacb");
        formulaSet.add("pnformulacb");
        formulaSet.add("getinvperformulacb");
        formulaSet.add("getinvactformulacb");
        formulaSet.add("despformulacb");
        formulaSet.add("getjlentryformulacb");
        formulaSet.add("excrateacbformulacb");
        StringBuilder text = new StringBuilder();
        StringBuilder name = new StringBuilder();
        for (String str : strLs) {
            boolean flag = formulaSet.stream().anyMatch(str::contains);
            if (flag) {
                // Drops the first and last character, the quotes around the key; e.g. the piece
                // "invformulacbk3x9a" with its quotes gives invformulacbk3x9a, whose formula and
                // name are then read from the page cache as key and key+"name".
                String s = str.subSequence(1, str.length() - 1).toString();
                text.append(pageCache.get(s));
                name.append(pageCache.get(s + "name"));
            } else {
                text.append(str);
                name.append(str);
            }
        }
        // The formula half and the readable half are joined by @@@; a key absent from the page
        // cache appends the text null to both halves, as StringBuilder does for a null String.
        return text.append("@@@").append(name).toString();
    }

    /**
     * 重写公式
     *
     * @param formula
     * @param pageCache
     * @return
     */
    public static String rebuildFormula(String formula, IPageCache pageCache) {
        //{"invformulacb15067828114c5be72888351","被投资单位b积累累计-期末(借方)期初(借方)"}
        StringBuilder str = new StringBuilder();
        // Copies the expression character by character. Each brace is expected to hold only a
        // quoted key, e.g. {"invformulacbk3x9a"}, which is rewritten as
        // {"invformulacbk3x9a","<name>"} with the name taken from the page cache.
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == '{') {
                str.append(c);
                // Consumes the opening quote right after the brace, then collects characters up to
                // the closing quote; the closing quote is copied to the output but not added to
                // the key.
                i++;
                str.append(formula.charAt(i));
                i++;
                StringBuilder keystr = new StringBuilder();
                for (; i < formula.length(); i++) {
                    c = formula.charAt(i);
                    str.append(c);
                    if (c == '\"') {
                        break;
                    } else {
                        keystr.append(c);
                    }
                }
                String key = keystr.toString();
                String text = "";
                // A key unknown to the page cache gets an empty name instead of failing.
                if (pageCache.get(key) != null) {
                    text = pageCache.get(key + "name");
                }
                str.append(",\"");
                str.append(text);
                str.append('"');
                // Steps past the closing quote and copies the next character, which in the
                // expected form is the closing brace.
                i++;
                str.append(formula.charAt(i));
            } else {
                str.append(c);
            }
        }
        return str.toString();
    }

    /**
     * 公式翻译，并缓存公式
     *
     * @param formulaExpress
     * @param pageCache
     * @param modelId
     * @return
     */
    public static String analyFullFormula(String formulaExpress, IPageCache pageCache, long modelId) {
        // No custom parameter translation; through the four-argument overload the result is also
        // written to the caches.
        return analyFullFormula(formulaExpress, pageCache, modelId, null);
    }

    public static String analyFullFormulaNew(String formulaExpress, IPageCache pageCache, long modelId) {
        // Upper-cased codes of every FormulaEnum value; function names are upper-cased before the
        // lookup too, so the match ignores case.
        Set<String> formulaNames = Arrays.stream(FormulaEnum.values()).map(p -> p.getCode().toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        // Parses the expression into a tree, swaps each function node whose name is a known
        // formula code for a string node holding that function's analyFullFormula token, and hands
        // the rewritten tree to handelParam, whose result is returned; all other nodes are kept
        // unchanged.
        return InvestFormulaParseHelper.handelParam(AdjustFormulaParseHelper.walkDeepExpress(InvestFormulaParseHelper.parseFormula(formulaExpress), exp -> {
            if (exp instanceof FunctionExpr && formulaNames.contains(((FunctionExpr) exp).getFuncionName().toUpperCase(Locale.ROOT))) {
                exp = new StringExpr(FormulaServiceHelper.analyFullFormula(exp.toString(), pageCache, modelId));
            }
            return exp;
        }));
    }

    /**
     * 把公式转化换为英文名称
     *
     * @param formulaExpress
     * @return
     */
    public static String getEnglishName(String formulaExpress) {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        StringBuilder str = new StringBuilder();
        String result = "";
        try {
            // p1 is the encoded expression and p2 the parsed formulas; both maps are keyed by
            // formula UUID, and the loop below looks them up with a single placeholder letter from
            // p1 as that key.
            Pair<String, List<IFormula>> pair = parser.parse(formulaExpress, encoder);
            int size = pair.p2.size();
            HashMap<String, String> uuid2en = new HashMap(size);
            HashMap<String, String> uuid2origin = new HashMap(size);
            for (int formulaIndex = 0; formulaIndex < size; formulaIndex++) {
                IFormula formula = pair.p2.get(formulaIndex);
                String englishName = formula.toString();
                // For CVT the English form is the text after '@' in the first parameter, e.g.
                // exchange@CurYearAvgRate gives CurYearAvgRate; every other formula keeps its own
                // text.
                if ("CVT".equals(formula.getName())) {
                    String[] number = formula.getParamList().get(0).toString().split("@");
                    englishName = number[1];
                }
                uuid2origin.put(formula.getUUID(), formula.toString());
                uuid2en.put(formula.getUUID(), englishName);
            }
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    // Only a complete factor consumes its entry, which is then removed, so
                    // whatever remains in uuid2en afterwards was not written through a
                    // placeholder.
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        String key = String.valueOf(pair.p1.charAt(i));
                        str.append(uuid2en.get(key));
                        uuid2en.remove(key);
                    }
                } else {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    str.append(oper);
                }
            }
            result = str.toString();
            // Leftover formulas are replaced textually: their original text is swapped for the
            // English form wherever String.replace finds it in the result.
            for (Map.Entry<String, String> data : uuid2en.entrySet()) {
                result = result.replace(uuid2origin.get(data.getKey()), data.getValue());
            }
            return result;
        } catch (Exception e1) {
            // Any failure, including a parse error, is rethrown as a KDBizException carrying the
            // original exception's text.
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
    }

    /**
     * 将表达式中可翻译的公式替换为翻译结果
     *
     * @param formulaExpress
     * @param pageCache
     * @param modelId
     */
    public static String analyCvtFullFormula(String formulaExpress, IPageCache pageCache, long modelId) {
        // getPoolMng yields the expression's formulas grouped under a key that is checked against
        // TRANS_FORMULA; groups under other keys are skipped.
        for(Map.Entry<String, List<IFormula>> data :ChkCheckServiceHelper.getPoolMng(formulaExpress)) {
            if(TRANS_FORMULA.contains(data.getKey())){
               for(IFormula s : data.getValue()) {
                   // Pattern.LITERAL matches the formula text verbatim, so brackets or dots in it
                   // are not read as regex syntax. replaceFirst rewrites one occurrence per
                   // formula, so two equal formulas in one group replace the first and then the
                   // next occurrence in turn.
                   formulaExpress = Pattern.compile(s.toString(), Pattern.LITERAL).matcher(formulaExpress)
                           .replaceFirst(FormulaServiceHelper.analyFullFormula(s.toString(), pageCache, modelId));
               }
            }
        }
        return formulaExpress;
    }

    /**
     * 公式翻译，并缓存公式，指定翻译信息
     *
     * @param formulaExpress
     * @param pageCache
     * @param modelId
     * @param custom
     * @return
     */
    public static String analyFullFormula(String formulaExpress, IPageCache pageCache, long modelId, Function custom) {
        // Keeps the default of writing the generated signs to the caches.
        return analyFullFormula(formulaExpress, pageCache, modelId, custom, true);
    }

    /**
     * 公式翻译，并缓存公式
     *
     * @param formulaExpress
     * @param pageCache
     * @param modelId
     * @param custom         公式参数的自定义翻译
     * @param isPutCache     指定是否放到缓存里
     * @return
     */
    public static String analyFullFormula(String formulaExpress, IPageCache pageCache, long modelId, Function custom, boolean isPutCache) {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        StringBuilder str = new StringBuilder();
        // Collects sign→formula text and sign+"name"→readable name for every factor; it is written
        // to the caches only after the whole expression has been parsed and translated.
        Map<String, String> cache = Maps.newHashMap();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formulaExpress, encoder);
            int formulaIndex = 0;
            // Upper-case letters of the encoded string stand for factors and are matched to p2 in
            // order through formulaIndex; every other character is copied as an operator or
            // literal.
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    // Only a factor that checkFactorComplete accepts advances formulaIndex, so the
                    // accepted letters must appear in the same order as the formulas in p2.
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        IFormula formula = pair.p2.get(formulaIndex);
                        // Each factor is emitted as {"sign","name"}, where the sign is a combo
                        // prefix plus the random suffix from getComboSign.
                        str.append("{\"");
                        StringBuilder chinaName = new StringBuilder();
                        String sign = "";
                        // Inv takes the account number from parameter 1 and the change type number
                        // from parameter 2 and shows their member names as account|changetype; a
                        // member not found in the model leaves that side empty.
                        if (FormulaEnum.Inv.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("invformulacb");
                            str.append(sign);
                            String aNumber = formula.getParamList().get(1).toString();
                            String ctNumber = formula.getParamList().get(2).toString();
                            DynamicObject accountMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, aNumber);
                            DynamicObject changeTypeMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelId, ctNumber);
                            chinaName.append(accountMember == null ? "" : accountMember.getString("name"));
                            chinaName.append('|').append(changeTypeMember == null ? "" : changeTypeMember.getString("name"));
                        } else if (FormulaEnum.Esp.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("espformulacb");
                            str.append(sign);
                            String invType = formula.getParamList().get(0).toString();
                            String numberType = formula.getParamList().get(1).toString();
                            String name = HolderTypeEnum.getNameByNumber(numberType);
                            // Investment types 4 and 5 replace the holder type name with
                            // UniteScale whatever parameter 1 holds.
                            if ("4".equals(invType) || "5".equals(invType)) {
                                name = HolderTypeEnum.UniteScale.getName();
                            }
                            chinaName.append(name);
                        } else if (FormulaEnum.Gev.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("gevformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Gev.getText());
                            chinaName.append("(");
                            // A given custom function translates the raw parameter text; without
                            // one the parameter is shown as written, e.g. Gev with parameter X
                            // shows the Gev text followed by (X).
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Lyv.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("lyvformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Lyv.getText());
                            chinaName.append("(");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Lpv.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("lpvformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Lpv.getText());
                            chinaName.append("(");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Dvb.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("dvbformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Dvb.getText());
                            chinaName.append("(");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            // The second Dvb parameter is optional and is only shown when present.
                            if (formula.getParamList().size() >= 2) {
                                chinaName.append(",");
                                chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(1).toString() : custom.apply(formula.getParamList().get(1).toString()));
                            }
                            chinaName.append(")");
                        } else if (FormulaEnum.Pn.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("pnformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Pn.getText());
                            chinaName.append("(");
                            // Pn needs four parameters and shows them as (p0,p1—p2,p3).
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(",");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(1).toString() : custom.apply(formula.getParamList().get(1).toString()));
                            chinaName.append("—");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(2).toString() : custom.apply(formula.getParamList().get(2).toString()));
                            chinaName.append(",");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(3).toString() : custom.apply(formula.getParamList().get(3).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Mf.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("mfformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Mf.getText());
                            chinaName.append("(");
                            // Mf ignores the custom translator and shows its first parameter as
                            // written.
                            chinaName.append(formula.getParamList().get(0).toString());
                            chinaName.append(")");
                        } else if (FormulaEnum.Bn.name().equalsIgnoreCase(formula.getName())) {
                            // Bn uses the bare sign bn with no random suffix, so every Bn factor
                            // writes the same cache keys.
                            sign = "bn";
                            str.append(sign);
                            chinaName.append(FormulaEnum.Bn.getText());
                        } else if (FormulaEnum.Getinvper.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("getinvperformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Getinvper.getText());
                        } else if (FormulaEnum.Getinvact.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("getinvactformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Getinvact.getText());
                        } else if (FormulaEnum.ExcRate.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("excrateacbformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.ExcRate.getText());
                        } else if (FormulaEnum.Desp.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("despformulacb");
                            str.append(sign);
                            String numberType = formula.getParamList().get(1).toString();
                            chinaName.append(InvFetchType.getDescByName(numberType));
                        } else if ("V".equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("formula_fx_");
                            str.append(sign);
                            // V formulas are named by InvestServiceHelper against the model.
                            chinaName.append(InvestServiceHelper.translateInvformla(formula.toString(), modelId));
                        } else if ("CVT".equals(formula.getName())) {
                            sign = getComboSign("cvtformulacb");
                            str.append(sign);
                            // The first CVT parameter has the form prefix@number; the prefix
                            // decides how the number is named.
                            String[] number = formula.getParamList().get(0).toString().split("@");
                            switch (number[0]) {
                                case CVT_FACTOR:
                                    chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
                                    break;
                                case EXCHANGE:
                                    // Only CurYearAvgRate is named from CvtFactorEnum; any other
                                    // exchange number has no break and falls through into the
                                    // PRE_EXCHANGE case, which looks it up as an account member.
                                    if ("CurYearAvgRate".equals(number[1])) {
                                        chinaName.append(CvtFactorEnum.CurYearAvgRate.getName());
                                        break;
                                    }
                                case PRE_EXCHANGE:
                                    // A leading pre is removed for the member lookup and the name
                                    // is shown with the previous-period template; e.g. preX looks
                                    // up account X and fills the template with its name.
                                    String exchangeNum = number[1].replaceFirst("pre", "");
                                    DynamicObject accountMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, exchangeNum);
                                    chinaName.append(number[1].startsWith("pre") ? ResManager.loadKDString("上期%s", "FormulaServiceHelper_1", "fi-bcm-business", accountMember.getString("name")) : accountMember.getString("name"));
                                    break;
                                case "rights":
                                    chinaName.append(ResManager.loadKDString("等效持股比例", "FormulaServiceHelper_2", "fi-bcm-business"));
                                    break;
                                // Unknown prefixes leave the name empty.
                                default:
                            }
                        } else if ("GetjlEntry".equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("getjlentryformulacb");
                            str.append(sign);
                            chinaName.append(ResManager.loadKDString("分录数", "FormulaServiceHelper_4", "fi-bcm-business"));
                        }
                        // A formula name matched by none of the branches leaves sign and name
                        // empty, so the token reads {"",""} and the empty key is cached.
                        cache.put(sign, formula.toString());
                        cache.put(sign + "name", chinaName.toString());
                        str.append("\",\"");
                        str.append(chinaName);
                        str.append("\"}");
                        // Without a page cache the builder is swapped for the current name
                        // builder, so an expression made of one factor alone comes back as just
                        // its readable name, with no token.
                        if (pageCache == null) {
                            str = chinaName;
                        }
                        formulaIndex++;
                    }
                } else {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    str.append(oper);
                }
            }
            // Caching happens only with a page cache, at least one factor and isPutCache set; the
            // same map goes to the page cache and is merged into the application cache.
            if (pageCache != null && !cache.isEmpty() && isPutCache) {
                pageCache.put(cache);
                cacheFormula(cache);
            }
        } catch (Exception e1) {
            // Any failure aborts the whole translation before caching and is rethrown as a
            // KDBizException with the original exception's text.
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
        return str.toString();
    }

    /**
     * 增加公式缓存
     *
     * @param dataCache
     */
    public static void cacheFormula(Map<String, String> dataCache) {
        // Reads the shared map stored under invchangeformulacache; an existing map gets the new
        // entries, overwriting equal keys, and is stored again with the 1800 timeout argument,
        // otherwise the given map itself is stored.
        LinkedHashMap cache = (LinkedHashMap) AppCacheServiceHelper.get("invchangeformulacache");
        if (cache != null) {
            cache.putAll(dataCache);
            AppCacheServiceHelper.put("invchangeformulacache", cache, 1800);
        } else {
            AppCacheServiceHelper.put("invchangeformulacache", dataCache, 1800);
        }
    }

    /**
     * 包装获取表达式字符串集js
     *
     * @return
     */
    public static Object packGetText() {
        JSONObject data = new JSONObject();
        // Command asking the front end for its expression text; the data field carries the current
        // timestamp.
        data.put("operate", "getText");
        data.put("data", TimeServiceHelper.getTimeStamp());
        return data;
    }

    /**
     * 包装增加表达式js
     *
     * @param key
     * @param text
     * @return
     */
    public static Object packAddText(String key, String text) {
        // Builds the same {"key","text"} form that analyFullFormula emits, by plain concatenation,
        // and sends it as an addText command stamped with the current time.
        StringBuilder data = new StringBuilder();
        data.append("{\"");
        data.append(key);
        data.append("\",\"");
        data.append(text);
        data.append("\"}");
        JSONObject obj = new JSONObject();
        obj.put("operate", "addText");
        obj.put("data", data.toString());
        obj.put("time", TimeServiceHelper.now());
        return obj;
    }

    /**
     * 修改公式描述
     *
     * @param text
     * @return
     */
    public static Object packUpdateText(String text) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", text);
        data.put("time", TimeServiceHelper.now());
        return data;
    }

    /**
     * 修改公式描述，带隐藏字段
     *
     * @param text
     * @return
     */
    public static Object packUpdateTextWithHide(String text, String functions) {
        // Adds the hidden-function field to an updateText command; the cast holds because
        // packUpdateText returns a JSONObject.
        Object data = packUpdateText(text);
        packUpdateTextWithHide((JSONObject) data, functions);
        return data;
    }


    /**
     * 修改公式描述，带隐藏字段
     *
     * @param data
     * @param functions
     * @return
     */
    public static Object packUpdateTextWithHide(JSONObject data, String functions) {
        // An existing operate is kept, so an updateText command stays one; only an object without
        // operate becomes an init command.
        if (!data.containsKey("operate"))
            data.put("operate", "init");
        data.put("ishide", functions);
        return data;
    }

    /**
     * 修改公式描述
     *
     * @param key
     * @param text
     * @return
     */
    public static Object packUpdateText(String key, String text) {
        // Same token form as packAddText, sent as an updateText command.
        StringBuilder data = new StringBuilder();
        data.append("{\"");
        data.append(key);
        data.append("\",\"");
        data.append(text);
        data.append("\"}");
        JSONObject obj = new JSONObject();
        obj.put("operate", "updateText");
        obj.put("data", data.toString());
        obj.put("time", TimeServiceHelper.now());
        return obj;
    }

    /**
     * 获取combo标识
     *
     * @param type
     * @return
     */
    public static String getComboSign(String type) {
        // Appends five random letters or digits, lower-cased, e.g. invformulacb becomes
        // invformulacbk3x9a; the suffix keeps the signs of separate factors apart in the caches.
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 转换公式
     */
    public static Pair<String, String> transFormula(Long modelId, String formula, Map<String, String> exchangeInfo) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder chinese = new StringBuilder();
        try {
            // Same walk as analyFullFormula, but each complete factor becomes plain text from
            // transToChinese and nothing is cached.
            Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            int formulaIndex = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        chinese.append(transToChinese(modelId, pair.p2.get(formulaIndex), exchangeInfo));
                        formulaIndex++;
                    }
                } else {
                    chinese.append(pair.p1.charAt(i));
                }
            }
        } catch (Exception e) {
            // Any parse or translation failure is reported with one fixed message asking to check
            // the conversion formula; the cause is not included.
            throw new KDBizException(ResManager.loadKDString("请检查折算公式。", "CvtFormulaEditPlugin_5", "fi-bcm-business"));
        }
        // Returns the input formula paired with its translation.
        return Pair.onePair(formula, chinese.toString());
    }

    /**
     * 公式转变为中文
     *
     * @param f
     * @param exchangeInfo
     * @return
     */
    public static String transToChinese(Long modelId, IFormula f, Map<String, String> exchangeInfo) {
        StringBuilder chinaName = new StringBuilder();
        // Names are compared case-sensitively here, unlike the equalsIgnoreCase checks in
        // analyFullFormula.
        if (f.getName().equals("CVT")) {
            String[] number = f.getParamList().get(0).toString().split("@");
            if (number[0].equals(CVT_FACTOR)) {
                chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
            } else if (number[0].equals(EXCHANGE) || number[0].equals(PRE_EXCHANGE)) {
                // Exchange names come from the supplied map, keyed by account number without the
                // pre prefix; e.g. preexchange@preX yields the previous-period label filled with
                // the map's value for X. A number absent from the map is shown as null.
                chinaName.append(number[1].startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", "fi-bcm-business"), exchangeInfo.get(number[1].replaceFirst("pre", ""))) : exchangeInfo.get(number[1]));
            } else if (number[0].equals("rights")) {
                chinaName.append(ResManager.loadKDString("等效持股比例", "CvtFormulaEditPlugin_6", "fi-bcm-business"));
            }
        } else if (f.getName().equals(FormulaEnum.Inv.name())) {
            // Shown as account name|change type name, read from parameters 1 and 2.
            String aNumber = f.getParamList().get(1).toString();
            String ctNumber = f.getParamList().get(2).toString();
            DynamicObject accountMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, aNumber);
            DynamicObject changeTypeMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelId, ctNumber);
            chinaName.append(accountMember.getString("name"));
            chinaName.append('|').append(changeTypeMember.getString("name"));
        } else if (f.getName().equals(FormulaEnum.Esp.name())) {
            String invType = f.getParamList().get(0).toString();
            String numberType = f.getParamList().get(1).toString();
            String name = HolderTypeEnum.getNameByNumber(numberType);
            if ("4".equals(invType) || "5".equals(invType)) {
                name = HolderTypeEnum.UniteScale.getName();
            }
            chinaName.append(name);
        } else if (f.getName().equals("V")) {
            String oldValue = f.toString();
            // V formulas go through the check-formula translator with the account and change type
            // dimensions.
            chinaName.append(ChkFormulaServiceHelper.translateChkformla(oldValue, modelId, 1, "account;changetype"));
        }
        // Formula names not handled above yield an empty string.
        return chinaName.toString();
    }


    /**
     * 获取折算汇率科目信息,取币种方案下的科目,thread缓存
     *
     * @param modelId
     * @return
     */
    public static Map getExchangeInfoMap(Long modelId) {
        // Stored in the thread cache under a key that includes the model id; the supplier builds
        // the number→name map for that key.
        return (Map<String, String>) ThreadCache.get("exchangeinfomap" + modelId, () -> {
            Map<String, String> exchangeInfo = new HashMap<>();
            //币种方案下的科目
            QFilter qFilter = new QFilter("model", "=", modelId);
            // Only account members of this model whose parent is ExchangeRate, ordered by dseq; a
            // later duplicate number would overwrite an earlier one in the map.
            qFilter.and("parent.number", "=", "ExchangeRate");
            DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "name,number", new QFilter[]{qFilter}, "dseq");
            for (DynamicObject dot : cols) {
                String name = dot.getString("name");
                String number = dot.getString("number");
                exchangeInfo.put(number, name);
            }
            return exchangeInfo;
        });
    }
}
