/*
 * Parses spreadsheet-style formula text into expression trees and works on the function calls
 * inside them. One path collects those calls; another fills blank org, book type, year and period
 * arguments of account-fetch functions in place and prints the formula back out. Another group
 * turns lookup parameters into database ids by querying base data, account books and periods.
 * Default values come from member numbers: digits only for year and period, upper-case letters
 * only for currency. Org and book-type defaults are cached per thread.
 */
package kd.fi.bcm.business.formula.express;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.lang3.StringUtils;

public class FormulaAnalyze {


    /**
     * 解析公式表达式，获取其中的函数表达式
     *
     * @param express 公式表达式
     * @return 函数表达式列表，解析失败时返回已收集的部分
     */
    public static List<FunctionExpr> analyticFun(String express) {
        // This list is filled by the tree walk below. On a parse failure it is returned as it
        // stands.
        List<FunctionExpr> lstFormula = new ArrayList<>(10);
        try {
            Expression exprs = ExcelFormulaPaserHelper.parse(express);
            StringBuffer buffer = new StringBuffer();
            // The encoded text written to this buffer is not read afterwards. Only the tree walk
            // below feeds the result.
            exprs.outputEncodeExpr(buffer, x -> {
                EncoderService encoder = new EncoderService();
                return x instanceof FunctionExpr ? encoder.getCode() : x.toString();
            });
            collectFunctionExpr(lstFormula, exprs);
            return lstFormula;
        } catch (Exception e) {
            // A formula that fails to parse yields an empty list instead of an error.
            return lstFormula;
        }
    }

    /**
     * Walks only through binary and unary operators. A function expression is added without
     * looking at its parameters, so a function nested inside another function's arguments is not
     * collected. Literals and other node kinds are ignored.
     */
    private static void collectFunctionExpr(List<FunctionExpr> lst, Expression exprs) {
        if (exprs instanceof FunctionExpr) {
            lst.add((FunctionExpr) exprs);
        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if ((Object) exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(lst, ((UnaryOperationExpr) (Object) exprs).getOperand());
        }
    }


    /**
     * 总账参数联查
     *
     * @param formulProp 参数关键信息
     * @param lstNumber  参数编码
     * @return 返回填充参数
     */
    public static Map<String, Object> generalledgerQueryParams(List<Map<String, Object>> formulProp, List<Object> lstNumber) {
        Map<String, Object> queryParams = new HashMap<>(16);
        // formulProp and lstNumber are read by the same index, so they must be the same length and
        // in the same order. The org and accountbookstype entries must come before account,
        // because their ids are read from this map as it is being built.
        for (int i = 0; i < formulProp.size(); i++) {
            Map<String, Object> item = formulProp.get(i);
            // Quotes are stripped from each argument, so a value of "1001" (with quotes) becomes
            // 1001.
            String number = lstNumber.get(i).toString().replaceAll("\"", "");
            if (item.get("number").equals("account")) {
                String[] numbers = getAccountOrAsstactTypeNumbers(number);
                // A value such as 1001|X splits into two parts. Only the account part is swapped
                // for its id set, giving something like [101]|X after the join.
                if (numbers.length > 1) {
                    numbers[0] = queryAccountIdByNumber(item.get("value").toString(), numbers[0],
                            Long.parseLong(queryParams.get("org").toString()),
                            Long.parseLong(queryParams.get("accountbookstype").toString()));
                    queryParams.put(item.get("number").toString(), StringUtils.join(numbers, "|"));
                } else {
                    queryParams.put(item.get("number").toString(),
                            queryAccountIdByNumber(item.get("value").toString(), number,
                                    Long.parseLong(queryParams.get("org").toString()),
                                    Long.parseLong(queryParams.get("accountbookstype").toString())));
                }
            } else if (item.get("number").equals("fetchtype") ||
                    item.get("number").equals("fy") ||
                    item.get("number").equals("period") ||
                    (item.get("number").equals("currency") && "".equals(number)) ||
                    item.get("number").equals("cashflow") ||
                    item.get("number").equals("reclassparam") ||
                    item.get("number").equals("contraaccount")) {
                queryParams.put(item.get("number").toString(), number);
            } else if ("commonassist".equals(item.get("number"))) {
                throw new KDBizException(ResManager.loadKDString("当前联查功能不支持总账公共维度联查，如需要请联系管理员开启新联查功能后使用。",
                        "FormulaAnalyze_5", "fi-bcm-business", new Object[0]));
            } else {
                // Every other parameter is treated as a base-data entity name plus number. It
                // resolves to a single id, or throws if the number is not found.
                queryParams.put(item.get("number").toString(), queryEntityIdByNumber(item.get("value").toString(), number));
            }
        }
        return queryParams;
    }


    /**
     * 获取科目或者辅助项编码
     *
     * @param number 以“|”分隔的编码
     */
    public static String[] getAccountOrAsstactTypeNumbers(String number) {
        // Splits on a literal pipe. For example, 1001|A|B gives three parts, and a value with no
        // pipe gives a one-element array.
        final Pattern pattern = Pattern.compile("(\\|)");
        return pattern.split(number);
    }


    /**
     * 根据编码获取ID
     *
     * @param entityNumber 参数实体
     * @param number       参数编码
     * @return 基础资料ID
     */
    public static String queryEntityIdByNumber(String entityNumber, String number) {

        QFilter filter2 = new QFilter("number", "=", number);
        // Matches on exact number only and returns the first row's id.
        DynamicObject object = QueryServiceHelper.queryOne(entityNumber, "id,number", new QFilter[]{filter2});
        if (null != object) {
            return object.getString("id");
        }
        String msg = String.format(ResManager.loadKDString("未找到编码%s对应的基础资料，请检查输入的编码。", "FormulaAnalyze_2", "fi-bcm-business", new Object[0]), number);
        throw new KDBizException(msg);
    }

    /**
     * 根据科目编码查询科目ID
     *
     * @param entityNumber 实体
     * @param number       参数用逗号隔开
     */
    public static String queryAccountIdByNumber(String entityNumber, String number, long orgId, long accountbookstype) {
        // The account table is taken from the book that matches org and book type. Account numbers
        // are then searched only within that table.
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
        if (bookInfo == null) {
            throw new KDBizException(ResManager.loadKDString("科目余额表未找到。", "FormulaAnalyze_0", "fi-bcm-business", new Object[0]));
        }
        long acctTableId = bookInfo.getLong("accounttable.id");
        QFilter qfAcctTable = new QFilter("accounttable", "=", acctTableId);
        QFilter qfNumber;
        if (number.contains("[")) {
            // Bracketed values are ranges. For example, [1001,1122] becomes 1001,1122 once the
            // brackets are removed.
            String tempStr = number.trim().substring(1, number.length() - 1);
            if (tempStr.split(",").length == 1) {
                throw new KDBizException(ResManager.loadKDString("科目填写错误。公式中的科目为连续类型时，请使用格式“a,b”。",
                        "FormulaAnalyze_1", "fi-bcm-business", new Object[0]));
            }
            boolean flag = true;
            // The two bounds are ordered case-insensitively, so [1122,1001] still queries number
            // >= 1001 and <= 1122.
            if (tempStr.split(",")[0].compareToIgnoreCase(tempStr.split(",")[1]) > 0) {
                flag = false;
            }
            qfNumber = new QFilter("number", ">=", flag ? tempStr.split(",")[0] : tempStr.split(",")[1]);
            qfNumber.and("number", "<=", flag ? tempStr.split(",")[1] : tempStr.split(",")[0]);
        } else if (number.contains(",")) {
            // A comma list without brackets becomes an IN filter over the listed numbers.
            qfNumber = new QFilter("number", "in", number.trim().split(","));
        } else {

            qfNumber = new QFilter("number", "=", number);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{qfAcctTable, qfNumber});
        if (dynamicObjects.size() != 0) {
            // Duplicate ids collapse in the set. The result is the set's text form, such as [101,
            // 102], and its order is not fixed.
            HashSet<Long> resultSet = new HashSet<>(dynamicObjects.size());
            dynamicObjects.forEach(dyo -> {
                resultSet.add(dyo.getLong("id"));
            });
            return resultSet.toString();
        }
        // When no account matches, the text 0 is returned instead of an empty set.
        return "0";
    }

    /**
     * 根据组织，帐簿类型获取帐簿
     *
     * @param org      组织
     * @param bookType 帐簿类型
     * @return DynamicObject
     */
    public static DynamicObject getBookObject(long org, long bookType) {
        QFilter orgF = new QFilter("org", "=", org);
        QFilter bookTypeF = new QFilter("bookstype", "=", bookType);
        // Finds the id first, then loads the full book with the listed fields from cache. The
        // result is null when no book matches org and book type.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[]{orgF, bookTypeF});
        if (book == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(book.getLong("id")),
                "gl_accountbook", "org,bookstype,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,cashinitperiod,isendinit,accountingsys");

    }


    /**
     * The periodtype, fy and period values in params must each be present and numeric, because
     * they are parsed as Long.
     */
    public static DynamicObject getCorrentPeriod(Map<String, Object> params) {
        QFilter periodf1 = new QFilter("periodtype", "=", Long.valueOf(String.valueOf(params.get("periodtype"))));
        QFilter periodf2 = new QFilter("periodyear", "=", Long.valueOf(String.valueOf(params.get("fy"))));
        QFilter periodf3 = new QFilter("periodnumber", "=", Long.valueOf(String.valueOf(params.get("period"))));
        QFilter[] filter = new QFilter[]{periodf1, periodf2, periodf3};
        return QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber,begindate,enddate", filter);
    }


    public static StringExpr setOrgDefaultValue(Long entityPK) {
        // Cached per thread and per entityPK.
        return (StringExpr) ThreadCache.get("FormulaAnalyze.sodv." + entityPK, () -> {
            DynamicObject dyEntity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number",
                    new QFilter[]{new QFilter("id", "=", entityPK)});
            if (dyEntity != null) {
                return new StringExpr(dyEntity.getString("number"));
            } else {
                return null;
            }
        });
    }

    public static StringExpr setBookTypeDefaultValue() {
        // The key holds no arguments, so within one thread every call returns the first result:
        // the number of a book type with account type 1.
        return (StringExpr) ThreadCache.get("FormulaAnalyze.sbtdv", () -> {
            DynamicObject dyBookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,name,number",
                    new QFilter[]{new QFilter("accounttype", "=", "1")});
            if (dyBookType != null) {
                return new StringExpr(dyBookType.getString("number"));
            } else {
                return null;
            }
        });
    }

    public static IntExpr setFYOrPeriodDefaultValue(DynamicObject dyn) {
        // Strips every non-digit from the member number. For example, M03 becomes 3. A number with
        // no digits makes parseLong fail.
        Pattern pattern = Pattern.compile("[^0-9]");
        String fymember = dyn.getString("number");
        fymember = pattern.matcher(fymember).replaceAll("");

        IntExpr expr = new IntExpr();
        expr.setValue(BigInteger.valueOf(Long.parseLong(fymember)));
        return expr;
    }

    public static IntExpr setFYOrPeriodDefaultValue(String value) {
        Pattern pattern = Pattern.compile("[^0-9]");
        // Same digit stripping as above, applied to a raw string. For example, Y24 gives an
        // integer literal of 24.
        value = pattern.matcher(value).replaceAll("");
        return new IntExpr(BigInteger.valueOf(Long.parseLong(value)));
    }

    public static StringExpr setCurrencyOrPeriodDefaultValue(DynamicObject dyn) {
        // Keeps only upper-case ASCII letters. For example, C_AB1 becomes CAB.
        Pattern pattern = Pattern.compile("[^A-Z]");
        String fymember = dyn.getString("number");
        return new StringExpr(pattern.matcher(fymember).replaceAll(""));
    }


    /**
     * 填充ACCT类型参数
     */
    public static String fillAcctTypeParam(String express, String orgNum, String yearNum, String periodNum) {
        try {
            Expression exprs = ExcelFormulaPaserHelper.parse(express);
            // Fills the function calls in place, then prints the changed tree back to text.
            fillFunctionExpr(exprs, orgNum, yearNum, periodNum);
            StringBuffer sb = new StringBuffer();
            exprs.output(sb);
            return sb.toString();
        } catch (Exception e) {
            // Any failure in parsing or filling is reported with the formula text in the message.
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "填充ACCT类型公式参数错误，当前公式：%s。",
                    "GLFormulaDataProvider_5", "fi-bcm-business", new Object[0]), express));
        }
    }

    /**
     * Walks the tree the same way as the collecting walk above. The message returned for
     * unsupported or short calls is dropped here, so those calls are printed unchanged.
     */
    private static void fillFunctionExpr(Expression exprs, String orgNum, String yearNum, String periodNum) {
        if (exprs instanceof FunctionExpr) {
            fillAcctTypeParam((FunctionExpr) exprs, orgNum, yearNum, periodNum);
        } else if (exprs instanceof BinaryOperationExpr) {
            fillFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), orgNum, yearNum, periodNum);
            fillFunctionExpr(((BinaryOperationExpr) exprs).getRight(), orgNum, yearNum, periodNum);
        } else if ((Object) exprs instanceof UnaryOperationExpr) {
            fillFunctionExpr(((UnaryOperationExpr) (Object) exprs).getOperand(), orgNum, yearNum, periodNum);
        }
    }

    public static String fillAcctTypeParam(FunctionExpr formula, String orgNum, String yearNum, String periodNum) {
        String functionName = formula.getFuncionName();
        // Names are compared case-insensitively. Any name outside the five account-fetch functions
        // returns a message, not null.
        if (!functionName.equalsIgnoreCase("acct") && !functionName.equalsIgnoreCase("acctcf") && !functionName.equalsIgnoreCase("acctage")
                && !functionName.equalsIgnoreCase("ictacct") && !functionName.equalsIgnoreCase("ictcf")) {
            return ResManager.loadKDString("该公式暂不支持联查。", "FormulaAnalyze_4", "fi-bcm-business", new Object[0]);
        }
        // At least six arguments are needed before any filling happens.
        boolean isErr = formula.getParameters().size() < 6 ? true : false;
        if (isErr) {
            return ResManager.loadKDString("无效的取数公式。", "FormulaAnalyze_3", "fi-bcm-business", new Object[0]);
        }

        //组织填充
        if (null != orgNum) {
            // Org is filled only when it is blank after removing quotes. An existing org argument
            // is never overwritten.
            if (formula.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
                formula.getParameters().set(0, new StringExpr(orgNum));
            }
        }
        //帐簿填充
        if (formula.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
            // In the integration mode, the book comes from the org argument. Because org may have
            // just been filled above, this step must run after the org step.
            if (!IntergrationUtil.isXkEpm()) {
                formula.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
            } else {
                DynamicObject book = IntergrationUtil.getBook(formula.getParameters().get(0).toString().replaceAll("\"", ""));
                if (null != book) {
                    formula.getParameters().set(1, new StringExpr(book.getString("number")));
                }
            }
        }

        int fyIndex, periodIndex;
        // acctage gets no year or period filling. acct and acctcf keep year and period at
        // positions 4 and 5. ictacct and ictcf keep them at positions 6 and 7.
        if (!functionName.equalsIgnoreCase("acctage")) {
            if (functionName.equalsIgnoreCase("acct") || functionName.equalsIgnoreCase("acctcf")) {
                fyIndex = 4;
                periodIndex = 5;
            } else {
                fyIndex = 6;
                periodIndex = 7;
            }

            String originalYear = formula.getParameters().get(fyIndex).toString().replaceAll("\"", "");
            if (null != yearNum) {
                // A year of 0 or blank counts as unset and is replaced by the digits of yearNum.
                if ("0".equals(originalYear) || originalYear.length() == 0) {
                    formula.getParameters().set(fyIndex, FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum));
                }
            }
            String originalPeriod = formula.getParameters().get(periodIndex).toString().replaceAll("\"", "");
            boolean isText = DataCollectUtils.acctFormulaPeriodIsTxt(functionName);
            if (null != periodNum) {
                if ("0".equals(originalPeriod) || originalPeriod.length() == 0) {
                    // Period codes marked with T are shortened only for numeric periods and only
                    // when the strict setting is off. For example, T13 becomes 13, while T05 stays
                    // T05 because 5 is below 13. The change to periodNum lasts only for this call.
                    if (!isText && !ConfigServiceHelper.getGlobalBoolParam("isStriclyDisPerCode") && periodNum.contains("T")) {
                        String newPeriod = periodNum.replace("T", "");
                        int number = Integer.parseInt(newPeriod);
                        if (number >= 13) {
                            periodNum = newPeriod;
                        }
                    }
                    formula.getParameters().set(periodIndex, new StringExpr(periodNum));
                }
            }

        }

        // Null means the call was accepted and its arguments were filled in place.
        return null;
    }
}
