/*
 * Finds and reads functions inside check formulas. getIFormulaList parses an expression with
 * ExpressParser and keeps, in order, the functions that have one name. getVList and
 * translateChkformla build on it: the first lists the text of each V formula, and the second turns
 * chosen dimension members in V parameters into names or numbers. hasXdmFormula and replaceSpace
 * work on the raw text without parsing it.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 校验公式辅助：解析公式中的函数、取 V 公式、识别拓展维（_DM）公式、翻译成员名称
 */
public class ChkFormulaServiceHelper {

    /** 拓展维取数函数：V_DM、V_DM_V、VS_DM_V、V_DM_EX、VS_DM_EX */
    private static final Pattern XDM_FORMULA = Pattern.compile("\\bVS?_DM(_V|_EX)?\\s*\\(");

    private ChkFormulaServiceHelper() {
    }

    /**
     * 表达式中名称为 name 的全部函数（按出现顺序）
     */
    public static List<IFormula> getIFormulaList(String formula, String name) {
        List<IFormula> result = new ArrayList<>(10);
        // Null or empty text gives an empty list and skips the parser.
        if (formula == null || formula.isEmpty()) {
            return result;
        }
        Pair<String, List<IFormula>> pair;
        // Any parse failure is rethrown as KDBizException carrying only the message, so the
        // original cause is not kept.
        try {
            pair = new ExpressParser().parse(formula, new EncoderService());
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        for (IFormula f : pair.p2) {
            // pair.p2 holds every parsed function, and the name must match exactly, including
            // case.
            if (name.equals(f.getName())) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * 表达式中全部 V 公式的文本
     */
    public static List<String> getVList(String formula) {
        List<String> vList = new ArrayList<>(10);
        for (IFormula f : getIFormulaList(formula, VFormula.getVName())) {
            vList.add(f.toString());
        }
        return vList;
    }

    public static boolean hasXdmFormula(String formula) {
        // The regex looks at the raw text. The \b keeps a longer name such as XV_DM( from
        // matching, and blanks are allowed before the parenthesis; null gives false.
        return formula != null && XDM_FORMULA.matcher(formula).find();
    }

    /**
     * 去掉双引号字符串以外的空白
     */
    public static String replaceSpace(String expression) {
        if (expression == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(expression.length());
        boolean inQuote = false;
        for (char c : expression.toCharArray()) {
            if (c == '"') {
                // The quote flips the state before the test, so both the opening and the closing
                // quote are kept; for example V( "a b" , x ) becomes V("a b",x).
                inQuote = !inQuote;
            }
            if (inQuote || !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 翻译 V 公式中指定维度（以 ";" 分隔的维度编码，不区分大小写）的成员，用 "|" 连接；
     * type 为 1 时取成员名称，否则取成员编码
     */
    public static String translateChkformla(String vFormula, long modelId, int type, String dims) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        Set<String> wantDims = new HashSet<>();
        // Wanted dimensions are trimmed and lower-cased so that the later comparison ignores case.
        for (String d : Arrays.asList(dims.split(";"))) {
            wantDims.add(d.trim().toLowerCase(Locale.ENGLISH));
        }
        StringJoiner joiner = new StringJoiner("|");
        for (IFormula f : getIFormulaList(vFormula, VFormula.getVName())) {
            for (ParamItem param : f.getParamList()) {
                // Quotes are dropped and the text is split once at the first '@' or '.', so
                // "Entity.E01.X" gives [Entity, E01.X]; a parameter with neither character is
                // skipped.
                String[] split = param.toString().replace("\"", "").split("[@.]", 2);
                if (split.length != 2) {
                    continue;
                }
                // A short dimension number is turned into the full number, and an unknown prefix
                // is kept as written.
                String dimNumber = short2Number.getOrDefault(split[0], split[0]);
                if (!wantDims.contains(dimNumber.toLowerCase(Locale.ENGLISH))) {
                    continue;
                }
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, dimNumber, split[1]);
                // With type 1 a found member gives its name; any other type, or a member that is
                // not found, gives the member number as written in the formula.
                joiner.add(type == 1 && member != IDNumberTreeNode.NotFoundTreeNode ? member.getName() : split[1]);
            }
        }
        return joiner.toString();
    }
}
