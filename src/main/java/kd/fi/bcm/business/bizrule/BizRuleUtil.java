/*
 * Static helpers for business rules in a consolidation model: creating execution records,
 * validating rule numbers, names and scripts, assigning internal ids and per-model unique ids,
 * turning formula expressions into script text, loading script-editor hint definitions from
 * classpath JSON, and deciding whether a running script may read or write extended-model data in
 * its current scope. Most member checks resolve dimension members through MemberReader by model
 * number and compare them with the scope items of the running outline. setMethodNeed and
 * updateQueryCommandNeedSum share a per-thread flag keyed by data model number: the flag must be
 * set earlier on the same thread, or the query command's needSum is left as it is, and the flag is
 * removed after each use. editBizRule depends on the BIZ_NUM page-cache entry that the calling
 * form has already stored.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimDataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

import org.apache.commons.collections.CollectionUtils;

public class BizRuleUtil {

    /**
     * Page-cache key read by editBizRule; the value is either a plain rule number or a
     * "number#row#" string whose middle part selects a row in the opened editor.
     */
    public static final String BIZ_NUM = "biznum";
    /**
     * 创建执行记录
     *
     * @param bizRuleIds 业务规则id
     * @param modelId 模型id
     * @return 执行记录dy
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
        // One execution record per rule id, in the same order as the input, all saved in a single
        // call; the saved objects are returned in place of the unsaved ones.
        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        return SaveServiceHelper.save(execInfos);
    }

    /**
     * Marks the record as executing, with the current time in milliseconds as its start time and
     * the current request user as its executor.
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
        execInfo.set("bizrule", bizRuleId);
        execInfo.set("model", modelId);
        execInfo.set("starttime", System.currentTimeMillis());
        execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
        execInfo.set("executor", RequestContext.get().getUserId());
    }

    public static long getPeriodDimensionId(Object modelId) {
        // Expects the model to hold one period dimension and returns the id from the row that
        // queryOne yields; getProcessDimensionId below works the same way for the process
        // dimension.
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] {filter}).getLong("id");
    }

    public static long getProcessDimensionId(Object modelId) {
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] {filter}).getLong("id");
    }

    /**
     * Only version 1 of templates whose type is among the common template types; the map is keyed
     * by template number, so if two rows share a number the later one overwrites the earlier.
     */
    public static Map<String, Long> getAllTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("versionnumber", "=", 1));
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,name,number", new QFilter[] {filter});
        for(DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    /**
     * 验证规则编码，禁止输入中文
     */
    public static String validBizRuleNumber(String number) {
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);

        String validStr = ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
        + "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
        "BizRuleUtil_3", "fi-bcm-business");

        // Returns an empty string for a valid number and the localized explanation otherwise, so
        // callers test for emptiness rather than a boolean.
        return (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) ? validStr : "";
    }

    /**
     * 补全业务规则缺失的内部id
     * @param log 日志
     */
    public static void updateBizRuleInternalId(WatchLogger log) {
        // ds1 holds rules that still have no internal id (finternalid 0); ds2 lists all internal
        // ids in descending order so its first row is the current maximum.
        try (DataSet ds1 = DB.queryDataSet("", BCMConstant.DBROUTE, "select fid id from t_bcm_bizrule where finternalid = 0");
             DataSet ds2 = DB.queryDataSet("", BCMConstant.DBROUTE,
                     "select finternalid from t_bcm_bizrule order by finternalid desc")) {

            // 获取最大的 finternalid
            long max = getMaxInternal(ds2);
            // Each rule missing an id gets the next free value in turn: with a current maximum of
            // 7, max starts at 8 and two rules receive 8 and 9 because of the post-increment.
            Map<Long, Long> map = new HashMap<>(16);
            // 设置 internalid
            for (Row row : ds1) {
                Long id = row.getLong("id");
                map.put(id, max++);
            }

            // Nothing is written when no rule lacks an internal id.
            if (!map.isEmpty()) {
                String updateSql = "update t_bcm_bizrule set finternalid = ? where fid = ?";
                List<Object[]> paramsList = new ArrayList<>();
                //批量添加数据到参数列表
                map.forEach((key, value) -> {
                    // Parameters are ordered value, key to match the placeholders "finternalid =
                    // ?" and "fid = ?".
                    Object[] param = new Object[] {value, key};
                    paramsList.add(param);
                });
                //批量更新主数据
                int[] ints = DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
                if (log != null) {
                    log.info("update amount: " + ints.length);
                }
            }
        }
    }

    /**
     * Because ds2 is sorted descending, the first row is the largest id, so this returns one above
     * it; an empty table yields 1, so numbering starts at 1.
     */
    private static long getMaxInternal(DataSet ds2) {
        if (ds2.hasNext()) {
            return ds2.next().getLong("finternalid") + 1;
        }
        return 1;
    }

    /**
     * Splits on commas, strips every double quote from the first two segments only and keeps later
     * segments as they are. Example: "\"USD\",\"CNY\",\"M1\"" becomes "USD,CNY,\"M1\"".
     * String.split drops trailing empty segments, so "a,b," comes back as "a,b".
     */
    public static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i <= 1) {
                sb.append(strs[i].replace("\"",""));
            } else{
                sb.append(strs[i]);
            }
            if(i != strs.length -1){
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Maps range codes to the script member function that expands a member; any other code, such
     * as a plain member range, yields an empty string.
     */
    public static String getFunctionNameByScope(int scopeInt) {
        if (scopeInt == RangeEnum.VALUE_20.getValue()) {
            return "children()";
        } else if (scopeInt == RangeEnum.VALUE_90.getValue()) {
            return "base()";
        } else if (scopeInt == RangeEnum.VALUE_50.getValue()) {
            return "hierarchy()";
        } else if (scopeInt == RangeEnum.VALUE_40.getValue()) {
            return "descendant()";
        }
        return "";
    }

    /**
     * Returns an empty string when everything is valid and otherwise concatenated localized
     * messages; id must parse as a long because it is used to exclude the rule being edited.
     */
    public static String validate(String name, String number, String debug, String id, Long modelId) {
        int msgFlag = 0;
        StringBuilder msg = new StringBuilder();
        String result = checkNumberAndName(name, number);
        if (StringUtils.isNotEmpty(result)) {
            msg.append(result);
        } else {
            // 同一模型下未删除的业务规则，编码、名称不允许重复
            QFilter filter1 = new QFilter("number", "=", number);
            QFilter filter2 = new QFilter("name", "=", name);
            QFilter filter3 = new QFilter("model", "=", modelId);
            // Excluding the rule's own id lets an existing rule be saved again without matching
            // its own stored number and name.
            QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
            QFilter filter5 = new QFilter("deletestatus", "!=", true);
            QFilter[] qFilters1 = {filter1,filter3,filter4,filter5};
            boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
            if (numberFlag) {
                // msgFlag is a bit set: 1 for a duplicate number, 2 for a duplicate name, so 3
                // means both and selects the combined message.
                msgFlag = 1;
            }
            QFilter[] qFilters2 = {filter2,filter3,filter4,filter5};
            boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
            if (nameFlag) {
                msgFlag += 2;
            }
            switch (msgFlag) {
                case 1:
                    msg.append(ResManager.loadKDString("编码重复。", "BizRuleUtil_9", "fi-bcm-business"));
                    break;
                case 2:
                    msg.append(ResManager.loadKDString("名称重复。", "BizRuleUtil_10", "fi-bcm-business"));
                    break;
                case 3:
                    msg.append(ResManager.loadKDString("编码和名称重复，请重新输入。", "BizRuleUtil_11", "fi-bcm-business"));
                    break;
                default:
                    break;
            }
        }
        // The script grammar check runs even when the name or number failed, so one call can
        // report both kinds of problem.
        msg.append(checkScriptGrammar(debug));
        return msg.toString();
    }

    public static String checkScriptGrammar(String script) {
        // Returns whatever message the analyzer produces for the script text; validate appends it
        // directly.
        return new BizRuleScriptAnalyzer(script).checkValidate();
    }

    private static String checkNumberAndName(String name, String number) {
        // Number is checked before name, so only the first missing field is reported.
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleUtil_12", "fi-bcm-business");
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "BizRuleUtil_13", "fi-bcm-business");
        }
        return "";
    }

    /**
     * 校验所有过程已适配
     * @param isCommon 是否常用性
     * @param alloprocess 适配过程成员
     * @param alloprocessname 适配过程成员名称
     * @param isMounted 是否挂载
     * @return bool
     */
    public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname, boolean isMounted) {
        // A true result means the rule cannot be saved as is: only a non-common, mounted rule is
        // checked, and it fails when either the process members or their names are empty. Common
        // or unmounted rules always return false.
        if (!isCommon && isMounted) {
            return !StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname);
        }
        return false;
    }

    public static String getLogicForm(String logicType) {
        // Falls back to the generic logical-calculation form when the type is empty or has no
        // mapped form id.
        if (StringUtils.isEmpty(logicType)|| StringUtils.isEmpty((String) BizRuleConstant.LOGIC_FORM_MAP.get(logicType))) {
            return "bcm_bizrulelogicalcal";
        } else {
            return (String) BizRuleConstant.LOGIC_FORM_MAP.get(logicType);
        }
    }

    /**
     * getDesc1 through getDesc5 each return one localized label used around logic output (code,
     * name, log output, start and finish text).
     */
    public static String getDesc5() {
        return ResManager.loadKDString("  执行完成", "BizRuleUtil_8", "fi-bcm-business");
    }

    public static String getDesc4() {
        return ResManager.loadKDString("  开始执行", "BizRuleUtil_7", "fi-bcm-business");
    }

    public static String getDesc3() {
        return ResManager.loadKDString("日志输出", "BizRuleUtil_6", "fi-bcm-business");
    }

    public static String getDesc2() {
        return ResManager.loadKDString("逻辑名称", "BizRuleUtil_5", "fi-bcm-business");
    }

    public static String getDesc1() {
        return ResManager.loadKDString("逻辑编码", "BizRuleUtil_4", "fi-bcm-business");
    }

    public static boolean hasConditions(BizRuleComponent conditions) {

        // Builds the full condition script just to test that it is non-empty, so the cost grows
        // with the condition tree on every call.
        return conditions !=null && StringUtils.isNotEmpty(conditions.generateJsScript());
    }

    public static Map<String, Long> getAllInvTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("versionnumber", "=", 1));
        // Investment-elimination templates are selected by a catalog long number beginning with
        // "root.InvElim"; like the common-template map, only version 1 is kept and duplicate
        // numbers overwrite.
        filter.and(new QFilter("templatecatalog.longnumber", "like", "root.InvElim%"));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id,name,number", new QFilter[] {filter});
        for(DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    public static String convert2Js(VFormula vFormula) {
        // Joins each parameter's text with commas into one single-quoted argument of a v call:
        // parameters A and B give v('A,B').
        StringJoiner sj = new StringJoiner(",");
        vFormula.getParamList().forEach(param->{
            sj.add(param.toString());
        });
        return String.format("%s('%s')", "v" ,sj);
    }

    /**
     * 将参数左右加引号 -"xxxx"
     *
     * @param text 参数
     * @return String 处理后的参数
     */
    public static String wrapQuote(String text){
        // Example: abc becomes "abc".
        return "\"" + text  + "\"";
    }

    /**
     * 拼接成参数的JS操作
     * @param text 参数
     * @return String 拼接后的参数
     */
    public static String appendQuote(String text){
        // Produces text that closes a script string literal, concatenates the expression and
        // reopens the literal: x becomes "+x+", so "P@"+x+"" evaluates x at run time.
        return String.format("\"+%s+\"" , text);
    }

    /**
     * 将特殊参数替换成便于转成Js的形式
     * @param text 文本
     * @return String
     */
    public static String replaceSpecialJs(String text) {
        // Quoted context references are unquoted so they are evaluated as expressions, for example
        // "ctx.E.number" in quotes becomes ctx.E.number.
        String wrappedParam = BizRuleUtil.wrapQuote("ctx.E.number");
        String wrappedParam1 = BizRuleUtil.wrapQuote("ctx.E.parent().controlOrg");
        String replacedStr = text;
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam , BizRuleUtil.unWrapQuote(wrappedParam));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam1 , BizRuleUtil.unWrapQuote(wrappedParam1));

        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastYearEnd()", BizRuleUtil.appendQuote("getLastYearEnd()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "FY@ctx.FY.lastYear()", "FY@" + BizRuleUtil.appendQuote("ctx.FY.lastYear()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastPeriod()", BizRuleUtil.appendQuote("getLastPeriod()"));
        return replacedStr;
    }

    /**
     * 去除左右双引号
     * @param text 参数
     * @return String 去除左右双引号后的参数
     */
    public static String unWrapQuote(String text){
        // Null and empty input are returned as they are; otherwise every double quote is removed,
        // not only the outer pair, so a"b becomes ab.
        if(StringUtils.isEmpty(text)){
            return text;
        }
        return text.replace("\"","");
    }

    public static String getExpr(ParamItem expression) {
        // The default form converts = and <> to the script's equality operators.
        return getExpr(expression,true);
    }

    /**
     * 根据参数取得对应的表达式
     * @return String 表达式
     */
    public static String getExpr(ParamItem expression , boolean replaceEqualOperation) {
        // Operation trees and function calls are written through a formatter that lowercases
        // function names before each node and uppercases them again afterwards; any other
        // parameter is appended through its string form. The result goes through
        // ChkFormulaServiceHelper.replaceSpace.
        StringBuffer sb = new StringBuffer();
        if (expression.getParam() instanceof OperationExpr) {
            OperationExpr operationExpr = (OperationExpr) (expression.getParam());
            // The formatter changes function names on the shared expression tree only while it is
            // written out, restoring them in afterOutput.
            operationExpr.output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                /**
                 * 运算符处理
                 * @param op 运算符
                 * @return 处理后的运算符
                 */
                @Override
                public String formatOP(String op) {
                    // Example: a = b is written as a == b and a <> b as a != b; with
                    // replaceEqualOperation false both are kept as written.
                    if (replaceEqualOperation){
                        // 将等号、不等号替换为JS的运算符
                        if("=".equals(op))
                        {
                            return "==";
                        }
                        else if("<>".equals(op))
                        {
                            return "!=";
                        }
                    }

                    return op;
                }

                @Override
                public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {

                    // Brackets are added around a nested binary expression only when comparePRI
                    // ranks this node's operator above the nested one, which keeps the original
                    // evaluation order in the output text.
                    if (OperationType.comparePRI(myself.getOperationType()  , expression.getOperationType()) >0)
                    {   // 调整运算优先级
                        return true;
                    }
                    return false;
                }
            });
        } else if (expression.getParam() instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) (expression.getParam());
            functionExpr.output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    // Function-call output leaves operators unchanged, so equality operators
                    // inside a top-level function call are not converted.
                    return op;
                }
            });
        } else {
            // StringBuffer.append(Object) uses the parameter's toString text here.
            sb.append(expression);
        }
        return ChkFormulaServiceHelper.replaceSpace(sb.toString());
    }

    /**
     * Restores by uppercasing every function name with the English locale, which keeps the mapping
     * independent of the server's locale; a name such as GETRATE that was renamed to getRate comes
     * back as GETRATE.
     */
    private static void restoreFunctionExpr(Expression ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) ex;
            functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * 函数名转换成小写
     *
     * @param ex 表达式
     */
    private static void formatFunctionExpr(Expression ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) ex;
            String functionName = functionExpr.getFuncionName();
            // GETRATE keeps a fixed mixed-case spelling, X is left untouched, and every other
            // function name is lowercased, for example SUM becomes sum.
            if ("GETRATE".equals(functionName)) {
                // getRate函数使用固定的驼峰写法
                functionExpr.setFuncionName("getRate");
            } else if ("X".equals(functionName)) {
                // X函数名保持不变
            } else {
                functionExpr.setFuncionName(functionName.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * 解析逗号分隔的“维度@成员”格式的字符串
     * @param cube 模型编码
     * @param dimCode 解析字符串
     * @return Map<String, String>
     */
    public static Map<String, String> parseDimStr(String cube, String dimCode) {
        // Blank input yields an empty map; otherwise each comma-separated item is split into
        // dimension and member, the dimension is normalised to its full number, the member must
        // exist in that dimension, and a later item for the same dimension overwrites an earlier
        // one. Example: "E@C01" with short number E mapping to Entity gives {Entity=C01}.
        Map<String, String> dimMap = new HashMap<>(4);
        if (dimCode.trim().isEmpty()) {
            return dimMap;
        }
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
        String[] dims = dimCode.split(",");
        for (String temp : dims) {
            // Splits at the first '@' or '.' only, so "E.C01.2" gives dimension E and member
            // C01.2; an item with neither separator fails the length check below.
            String[] split = temp.split("[@.]",2);
            if (split.length < 2) {
                throw new BizRuleException(String.format(
                        ResManager.loadKDString("维度成员串%s格式错误，格式为“维度@成员”。", "BizRuleUtil_19", "fi-bcm-business"), temp));
            }
            String dim = split[0].trim();
            String mem = split[1].trim();
            String key;
            // A short number is translated to the dimension number; a full dimension number is
            // accepted as it is; anything else raises an error.
            if (shortNums.containsKey(dim)) {
                key = shortNums.get(dim);
            } else if (shortNums.containsValue(dim)) {
                key = dim;
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度编码%s不存在", "BizRuleUtil_14", "fi-bcm-business"), dim));
            }

            IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, key, mem);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(String.format(ResManager.loadKDString("成员编码%s不存在", "BizRuleUtil_15", "fi-bcm-business"), mem));
            }
            dimMap.put(key, mem);
        }
        return dimMap;
    }

    /**
     * 检查被包含的维度串
     * @param inDims 所有维度
     * @param dimMap 被包含的维度
     * @param message 错误信息
     */
    public static void checkDimMap(List<String> inDims, Map<String, String> dimMap, String message) {
        // Every dimension in dimMap must appear in inDims; the first one that does not raises the
        // given message.
        for (String dim : dimMap.keySet()) {
            if (!inDims.contains(dim)) {
                throw new BizRuleException(message);
            }
        }
    }

    /**
     * 取得新的业务规则InternalId（当前最大值加1）
     */
    public static long getNewInternalId() {
        // Takes the single row with the highest internal value inside a required transaction and
        // adds 1; with no rules the first id is 1.
        try(TXHandle tx = TX.required()) {
            // 查询内部标识，最大的那个值
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity",
                    "internal", null, "internal desc", 1);
            // 如果为空，返回1；不为空，在最大值基础上加1
            if (query.isEmpty()) {
                return 1L;
            } else {
                return query.get(0).getLong("internal") +1;
            }
        }
    }

    /**
     * 读取 bcm/keys.json 中的脚本关键字
     */
    public static JSONArray getRuleKeys() {
        // Reads the classpath resource as UTF-8 in 1024-character chunks; a missing resource is
        // not treated as an error here and leaves the text empty, while read failures are rethrown
        // as KDBizException.
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        try (InputStream resourceAsStream = BizRuleUtil.class.getClassLoader()
                .getResourceAsStream("bcm/keys.json")) {
            if (resourceAsStream != null) {
                Reader in = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                int charsRead;
                while ((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
                    out.append(buffer, 0, charsRead);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return JSONArray.parseArray(out.toString());
    }


    /**
     * 读取 bcm/bcm_ecmascript.json，并合并“!parent”指向的父对象属性
     */
    public static JSONObject getECMAScript() {
        // Same resource loading as getRuleKeys, for the script hint definitions.
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        try (InputStream resourceAsStream = BizRuleUtil.class.getClassLoader()
                .getResourceAsStream("bcm/bcm_ecmascript.json")) {
            if (resourceAsStream != null) {
                Reader in = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                int charsRead;
                while ((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
                    out.append(buffer, 0, charsRead);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        JSONObject jsonObject = JSONObject.parseObject(out.toString());
        // Each top-level object that names a "!parent" receives the parent's properties it does
        // not already have. The merge is done in one pass in the JSON object's iteration order, so
        // a parent contributes the properties it holds at the moment its child is visited.
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                JSONObject next = (JSONObject) value;
                if (next.containsKey("!parent")) {
                    String parent = next.get("!parent").toString();
                    JSONObject parentObj = (JSONObject) jsonObject.get(parent);
                    mergeObject(next, parentObj);
                }
            }
        }
        return jsonObject;
    }


    /**
     * putIfAbsent keeps the child's own values: child {a:1} with parent {a:2, b:3} becomes {a:1,
     * b:3}. The child's own "!parent" entry is never overwritten.
     */
    private static void mergeObject(JSONObject next, JSONObject parentObj) {
        for (Map.Entry<String, Object> parent: parentObj.entrySet()) {
            String key = parent.getKey();
            Object value = parent.getValue();
            next.putIfAbsent(key,value);
        }
    }

    /**
     * 将模型下其他维度的提示信息补充到脚本定义中
     * @param jsonObject 脚本定义
     * @param modelId 模型id
     */
    public static void addOtherDimension(JSONObject jsonObject,long modelId) {
        // Every model dimension gets a numeric property on ScriptCell; dimensions whose short
        // number is not one of the seven built-in ones (E, S, FY, P, C, BP, A) also get a
        // top-level member-function definition with an "in" range function. The jsonObject must
        // already contain a ScriptCell object.
        Map<String, DynamicObject> shortNums = MemberReader.getDimDyoByModelId(modelId);
        List<String> have = Arrays.asList("E", "S", "FY", "P", "C", "BP", "A");
        JSONObject scriptCell = (JSONObject) jsonObject.get("ScriptCell");
        for (Map.Entry<String, DynamicObject> entry :shortNums.entrySet()) {
            String number = entry.getKey();
            DynamicObject dim = entry.getValue();
            String shortNumber = dim.getString("shortnumber");
            if (!have.contains(shortNumber)) {
                JSONObject prop = new JSONObject();
                prop.put("!type", "fn(value: string) -> ScriptMember");
                prop.put("!doc", String.format(ResManager.loadKDString("%s维度成员", "BizRuleUtil_16", "fi-bcm-business"), dim.getString("name")));
                JSONObject inProp = new JSONObject();
                inProp.put("!type", "fn(value: ?)-> ScopeInfo");
                inProp.put("!doc", String.format(ResManager.loadKDString("%s维度成员范围", "BizRuleUtil_17", "fi-bcm-business"), dim.getString("name")));
                prop.put("in", inProp);
                // The same definition object is stored under both the dimension number and its
                // short number, so both names offer identical hints.
                jsonObject.put(number, prop);
                jsonObject.put(shortNumber, prop);
            }

            JSONObject dimObject = new JSONObject();
            dimObject.put("!type", "number");
            dimObject.put("!doc", String.format(ResManager.loadKDString("%s成员编码", "BizRuleUtil_18", "fi-bcm-business"), dim.getString("name")));
            scriptCell.put(number, dimObject);
        }

    }

    /**
     * 校验是否可编辑拓展数据
     */
    public static boolean canEditExtData(IOutline outline, XDMScopeInfo xdmScopeInfo) {
        // Editable unless a filter dimension that also appears in the scope selects a different
        // member than the scope holds. No scope info or no filters means editable.
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();

        if (xdmScopeInfo == null || CollectionUtils.isEmpty(xdmScopeInfo.getXdmFilters())) {
            return true;
        }

        //如果scope range维度与xdmScopeInfo维度交集的过滤后维度成员不一致，则不可编辑
        Map<String, Set<String>> map = new HashMap<>(16);
        for (XDMDimensionFilterItem filter : xdmScopeInfo.getXdmFilters()) {
            if (scopeItems.containsKey(filter.getName())) {
                // Only filter dimensions present in the scope are kept, and their values are
                // compared as strings.
                Set<String> values = filter.getValues().stream().map(Object::toString).collect(Collectors.toSet());
                map.put(filter.getName(), values);
            }
        }

        for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
            String dim = entry.getKey();
            String memNum = entry.getValue().p2;

            if (dim.equals(SysDimensionEnum.Entity.getNumber())) {
                // Entity members are compared without their parent prefix: "G01_C01" becomes
                // "C01". split("_")[1] keeps only the second segment, so "A_B_C" compares as "B".
                String newNum = memNum.contains("_") ? memNum.split("_")[1] : memNum;
                Set<String> entities = map.get(SysDimensionEnum.Entity.getNumber());
                if (entities != null) {
                    // Only the first value from the filter's set is compared; when the filter
                    // holds a single value this is that value.
                    Optional<String> first = entities.stream().findFirst();
                    if (first.isPresent()) {
                        String tar = first.get().contains("_") ? first.get().split("_")[1] : first.get();
                        if (!newNum.equals(tar)) {
                            return false;
                        }
                    }
                }
            } else if (dim.equals(SysDimensionEnum.Process.getNumber())) {
                // The scope process is mapped through switchProcess before comparison, so a scope
                // of EIRpt matches a filter value of IRpt; the filter value itself is compared
                // unmapped.
                String newNum = switchProcess(memNum);

                Set<String> process = map.get(SysDimensionEnum.Process.getNumber());
                if (process != null) {
                    Optional<String> first = process.stream().findFirst();
                    if (first.isPresent() && !first.get().equals(newNum)) {
                        return false;
                    }
                }
            } else {
                Set<String> mems = map.get(dim);
                if (mems != null) {
                    Optional<String> memOp = mems.stream().findFirst();
                    if (memOp.isPresent() && !memOp.get().equals(memNum)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Scope中的维度成员与过滤条件中唯一的成员一致时才可修改
     */
    public static boolean canEditExtData(IOutline outline, Map<String, String[]> dimFilter) {
        // Rules executed as intercompany-only queries skip the check and are always allowed.
        if (BizRuleExecuteTypeEnum.INTR_ONLY == outline.getBuiltin().getArgs().get("executeType")) {
            // 内部交易查询规则，不需要判断
            return true;
        }
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        // Only filters holding exactly one member constrain editing; dimensions with no filter or
        // several filter values always pass.
        for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
            String dim = entry.getKey();
            String memNum = entry.getValue().p2;

            if (dim.equals(SysDimensionEnum.Entity.getNumber())) {
                String newNum = memNum.contains("_") ? memNum.split("_")[1] : memNum;
                String[] entity = dimFilter.get(SysDimensionEnum.Entity.getNumber());
                if (entity != null && entity.length == 1) {
                    String tar = entity[0].contains("_") ? entity[0].split("_")[1] : entity[0];
                    if (!newNum.equals(tar)) {
                        return false;
                    }
                }
            } else if (dim.equals(SysDimensionEnum.Process.getNumber())) {
                String newNum = switchProcess(memNum);

                String[] process = dimFilter.get(SysDimensionEnum.Process.getNumber());
                // Both sides are mapped through switchProcess, so scope ERAdj and filter RAdj are
                // treated as the same process.
                if (process != null && process.length == 1 && !switchProcess(process[0]).equals(newNum)) {
                    return false;
                }
            } else {
                String[] mems = dimFilter.get(dim);
                if (mems != null && mems.length == 1 && !memNum.equals(mems[0])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * EIRpt maps to IRpt and ERAdj maps to RAdj; every other process number is returned unchanged.
     */
    public static String switchProcess(String process) {
        String res = process;

        if ("EIRpt".equals(process)) {
            res = "IRpt";
        } else if ("ERAdj".equals(process)) {
            res = "RAdj";
        }

        return res;
    }

    /**
     * 判断是否启用内部往来版本
     */
    public static boolean isOpenVersion(String modelNum, long scenario, long year, long period) {
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        // Versioning counts as on only when the model's CM060 boolean parameter is set and
        // scenario, year and period ids are all non-zero.
        return ConfigServiceHelper.getBoolParam(modelId, "CM060") && scenario != 0 && year != 0 && period != 0;
    }

    /**
     * 判断内部往来成员在当前版本下是否有效
     */
    public static boolean isValidIC(String modelNum, long scenario, long year, long period, String entityNum) {
        MemberReader.findModelIdByNum(modelNum);
        // Without versioning every intercompany member is valid; with it, the member must be found
        // in the version for that scenario, year and period and its parent must be the member
        // numbered ICEntity.
        if (isOpenVersion(modelNum, scenario, year, period)) {
            VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
            IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, entityNum);
            return icNode != IDNumberTreeNode.NotFoundTreeNode && icNode.getParent() != null && "ICEntity".equals(icNode.getParent().getNumber());
        }
        return true;
    }

    /**
     * 过滤scope的所有成员
     *
     * @param member 范围成员
     * @param scenario 情景
     * @param year 年度
     * @param period 期间
     * @param range 范围
     * @return ScriptMember[] 成员
     */
    public static ScriptMember[] validICByScope(ScriptMember member, long scenario, long year, long period, int range) {
        // Resolves the member's node in the intercompany tree by id, builds a range item from its
        // id, long number and number, and lets matchItem4Ic call back once per member valid in the
        // version; each match becomes a ScriptMember in the input member's dimension.
        String modelNum = member.getOutline().getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        IDNumberTreeNode icNode = MemberReader.findMemberById(modelNum, "bcm_icmembertree", member.getId());
        MembBaseItem item = new MembBaseItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(), range, false, modelId);
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        List<ScriptMember> members = new ArrayList<>(10);
        item.matchItem4Ic(param, ic -> members.add(ScriptMember.create(ic.getNumber(), member.getDimension(), (Long) ic.getId())));
        return members.toArray(new ScriptMember[0]);
    }

    /**
     * 获取成员的父节点
     *
     * @param member 范围成员
     * @param scenario 情景
     * @param year 年度
     * @param period 期间
     * @return params
     */
    public static ScriptMember validParent(ScriptMember member, long scenario, long year, long period) {
        // Returns the version-valid parent as a ScriptMember, or null when the member is not found
        // in the version or has no parent.
        String modelNum = member.getOutline().getModelNum();
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, member.getNumber());
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && icNode.getParent() != null) {
            return ScriptMember.create(icNode.getParent().getNumber(), member.getDimension(), icNode.getParent().getId());
        }
        return null;
    }

    /**
     * 判断icNum是否存在parent的base范围中
     *
     * @param modelNum 模型库编码
     * @param scenario 情景
     * @param year 年度
     * @param period 期间
     * @param icNum 公司编码
     * @param parent 父编码
     */
    public static boolean isValidBase(String modelNum, long scenario, long year, long period, String icNum, String parent) {
        // Both the version-valid member and the parent must be found; the check then scans the
        // member's long number path, split on '!', excluding its last segment.
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);

        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, icNum);
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), parent);
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
            String[] parents = icNode.getLongNumber().split("!");
            // Example: long number "ICEntity!G1!C01" with parent G1 returns true, while parent C01
            // returns false because the node's own segment is skipped.
            for (int i = 0; i < parents.length - 1; i++) {
                if (parents[i].equals(parentNode.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断icNum是否存在parent的descendant范围中
     *
     * @param modelNum 模型库编码
     * @param scenario 情景
     * @param year 年度
     * @param period 期间
     * @param icNum 公司编码
     * @param parent 父编码
     */
    public static boolean isValidDescendant(String modelNum, long scenario, long year, long period, String icNum, String parent) {
        // Membership is decided by id among parentNode.getAllChildren(4); nodes without an id
        // never match.
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);

        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, icNum);
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), parent);
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
            return parentNode.getAllChildren(4).stream().anyMatch(c -> c.getId() != null && icNode.getId() != null && Objects.equals(c.getId(), icNode.getId()));
        }
        return false;
    }

    /**
     * 判断icNum是否存在parent的hierarchy范围中
     *
     * @param modelNum 模型库编码
     * @param scenario 情景
     * @param year 年度
     * @param period 期间
     * @param icNum 公司编码
     * @param parent 父编码
     */
    public static boolean isValidHierarchy(String modelNum, long scenario, long year, long period, String icNum, String parent) {
        // Hierarchy means the parent itself or any descendant; the parent case compares the two
        // numbers directly without a lookup.
        return isValidDescendant(modelNum, scenario, year, period, icNum, parent) || parent.equals(icNum);
    }

    /**
     * Like isValidDescendant but only the parent's direct children are compared.
     */
    public static boolean isValidChild(String modelNum, long scenario, long year, long period, String icNum, String parent) {
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, icNum);
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), parent);
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
            return parentNode.getChildren().stream().anyMatch(c -> c.getId() != null && icNode.getId() != null && Objects.equals(c.getId(), icNode.getId()));
        }
        return false;
    }

    /**
     * 校验合并组织是否可编辑拓展模型数据
     */
    public static void validCanMergeOrgEditData(IOutline outline, SaveCommand saveCommand) {
        // Intercompany-only executions skip the check entirely.
        if (ScriptBuiltinExtHelper.isIntrOnlyExectype(outline)) {
            // 内部交易查询规则不校验
            return;
        }

        // The scope entity is resolved by id (p1), while the process is taken by number (p2).
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(outline.getModelNum(), (Long) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1);
        String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;

        boolean isLeaf = treeNode.isLeaf();
        // For a non-leaf entity every written row must use a leaf audit trail; then, unless the
        // entity's merge source is elimination (CSTE) or the target group is not part of merge,
        // each row must also combine an adjustment process with an adjustment-sourced audit trail.
        // A leaf entity only gets the leaf audit-trail check.
        if (!isLeaf) {
            for (Object[] values : saveCommand.getAllValues()) {
                // The last column of each value row holds the audit trail member number.
                checkATIsLeaf(saveCommand.getModelNum(), values[values.length -1]);
            }

            // 合并数据来源为抵消时不再校验
            if (isCSTE(outline)) {
                return;
            }

            DynamicObject dy = saveCommand.getGroupObject();
            if (!dy.getBoolean("isparticipmerge")) {
                return;
            }

            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            for (Object[] values : saveCommand.getAllValues()) {
                // A null audit trail is looked up as "", which has no data source and so counts as
                // non-adjusting, causing the rule to be rejected.
                if (!processIsAdjust(process) || !isFromAdjustDataSource(modelId, values[values.length -1] == null ? "" : values[values.length -1].toString())){
                    throw new BizRuleException(ResManager.loadKDString("合并数据来源为“报表汇总”的组织不允许在数据来源为非调整的审计线索和非调整类过程上修改“参与合并”的拓展维模型数据。",
                            "ScriptBuiltinExtHelper_53", "fi-bcm-business"));
                }
            }
        } else {
            for (Object[] values : saveCommand.getAllValues()) {
                checkATIsLeaf(saveCommand.getModelNum(), values[values.length -1]);
            }
        }
    }

    /**
     * 校验合并组织是否可编辑拓展模型数据
     */
    public static void validCanMergeOrgEditData(IOutline outline, EDResultSet edRs, QueryCommand queryCommand) {
        // Same rules as the save overload, applied to rows read from the result set through their
        // AuditTrail column; the intercompany-only test uses the query command's outline while the
        // scope comes from the outline argument.
        if (ScriptBuiltinExtHelper.isIntrOnlyExectype(queryCommand.getOutline())) {
            // 内部交易查询规则不校验
            return;
        }

        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(outline.getModelNum(), (Long) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1);
        String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;

        boolean isLeaf = treeNode.isLeaf();
        if (!isLeaf) {
            for (EDRow row : edRs.getRows()) {
                Object atNum = row.getValue(row.getMetaData().getColIndex("AuditTrail"));
                checkATIsLeaf(queryCommand.getModelNum(), atNum);
            }

            // 仅参与合并且合并数据来源不为抵消时继续校验
            if (!queryCommand.getGroupObject().getBoolean("isparticipmerge") || isCSTE(outline)) {
                return;
            }

            for (EDRow row : edRs.getRows()) {
                if (!processIsAdjust(process) || !isFromAdjustDataSource(queryCommand.getModelId(), row.getValue(row.getMetaData().getColIndex("AuditTrail")).toString())){
                    throw new BizRuleException(ResManager.loadKDString("合并数据来源为“报表汇总”的组织不允许在数据来源为非调整的审计线索和非调整类过程上修改“参与合并”的拓展维模型数据。",
                            "ScriptBuiltinExtHelper_53", "fi-bcm-business"));
                }
            }
        } else {
            for (EDRow row : edRs.getRows()) {
                Object atNum = row.getValue(row.getMetaData().getColIndex("AuditTrail"));
                checkATIsLeaf(queryCommand.getModelNum(), atNum);
            }
        }
    }

    /**
     * Passes only when the audit trail member exists and is a leaf; a null value is looked up as
     * "".
     */
    private static void checkATIsLeaf(String modelNum, Object atNum) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.AuditTrail.getNumber(), atNum == null ? "" : atNum.toString());
        if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
            return;
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("审计线索%s为非明细成员不能新增和修改数据。",
                "ScriptBuiltinExtHelper_55", "fi-bcm-business"), node.getNumber()));
    }

    /**
     * 校验当前合并组织是否为抵消
     */
    private static boolean isCSTE(IOutline outline) {
        // The merge source is determined from the scope's scenario, year, period and entity member
        // ids (each pair's p1).
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        return MergeDataSourceEnum.CSTE == MergeControlHelper.getMergeSource(modelId, scopeItems.get(PresetConstant.SCENE_DIM).p1, scopeItems.get(PresetConstant.FY_DIM).p1,
                scopeItems.get(PresetConstant.PERIOD_DIM).p1, scopeItems.get(PresetConstant.ENTITY_DIM).p1);
    }

    /**
     * True only when one of the seven system dimensions named here is filtered to more than one
     * member; other dimensions and a null scope never count.
     */
    public static boolean isXDMScopeMultiDim(XDMScopeInfo scopeInfo) {
        if (scopeInfo != null) {
            Collection<XDMDimensionFilterItem> filters = scopeInfo.getXdmFilters();
            if (!filters.isEmpty()) {
                for (XDMDimensionFilterItem filter : filters) {
                    String name = filter.getName();
                    if ("Entity".equals(name) || "Scenario".equals(name) || "Year".equals(name) || "Period".equals(name) ||"Currency".equals(name) || "Process".equals(name) || "AuditTrail".equals(name)) {
                        if (filter.getValues().size() > 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断规则中是否需要汇总
     */
    public static void updateQueryCommandNeedSum(QueryCommand queryCommand) {
        // All six system dimensions must be present in the filter; only the first value of each is
        // used.
        Map<String, String[]> dimFilter = queryCommand.getDimFilter();
        if (dimFilter.get(DimTypesEnum.PROCESS.getNumber()) == null
                || dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber()) == null
                || dimFilter.get(DimTypesEnum.ENTITY.getNumber()) == null
                || dimFilter.get(DimTypesEnum.SCENARIO.getNumber()) == null
                || dimFilter.get(DimTypesEnum.YEAR.getNumber()) == null
                || dimFilter.get(DimTypesEnum.PERIOD.getNumber()) == null) {
            throw new BizRuleException("params error");
        }
        String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
        String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
        String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
        String sceneValue = dimFilter.get(DimTypesEnum.SCENARIO.getNumber())[0];
        String yearValue = dimFilter.get(DimTypesEnum.YEAR.getNumber())[0];
        String periodValue = dimFilter.get(DimTypesEnum.PERIOD.getNumber())[0];

        IDNumberTreeNode entityNode;
        // The entity node is found by main organisation id when set, otherwise from the composite
        // number "parent_org" using the explicit parent organisation or the derived parent base
        // number. Example: parent G01 and organisation C01 look up G01_C01.
        if (queryCommand.getMainOrgId() != 0) {
            // 按主组织查询对应的组织成员
            entityNode = MemberReader.findEntityMemberById(queryCommand.getModelId(), queryCommand.getMainOrgId());
        } else if (queryCommand.getParentOrg() != null) {
            entityNode = MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.ENTITY.getNumber(), queryCommand.getParentOrg() +"_" +orgValue);
        } else {
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(queryCommand.getModelNum(), orgValue);
            entityNode = MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.ENTITY.getNumber(), parentOrgBaseNumber + "_" + orgValue);
        }

        // needSum is only recomputed when setMethodNeed armed the flag for this data model on this
        // thread; otherwise the command keeps its current value.
        if (ThreadCache.get(queryCommand.getDatamodel() + "needSum") != null) {
            // With both process and audit trail as leaves, summing is needed only for a
            // participating group whose entity is non-leaf, whose merge source is not elimination,
            // and whose process or audit trail is not of the adjusting kind; if either member is a
            // parent, summing is always needed.
            if (MemberReader.findProcessMemberByNum(queryCommand.getModelNum(), processValue).isLeaf()
                    && MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimEntityNumEnum.AUDITTRIAL.getNumber(), atValue).isLeaf()) {
                if (!queryCommand.getGroupObject().getBoolean("isparticipmerge")) {
                    queryCommand.setNeedSum(false);
                } else {
                    queryCommand.setNeedSum(!entityNode.isLeaf() && MergeDataSourceEnum.CSTE != MergeControlHelper.getMergeSource(queryCommand.getModelId(),
                            MemberReader.findScenaMemberByNum(queryCommand.getModelNum(), sceneValue).getId(),
                            MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.YEAR.getNumber(), yearValue).getId(),
                            MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.PERIOD.getNumber(), periodValue).getId(),
                            entityNode.getId()) && (!processIsAdjust(processValue) || !isFromAdjustDataSource(queryCommand.getModelId(), atValue)));
                }
            } else {
                queryCommand.setNeedSum(true);
            }
        }
        // Removing the flag makes each setMethodNeed call apply to one update only.
        ThreadCache.remove(queryCommand.getDatamodel() + "needSum");
    }

    /**
     * 判断审计线索的数据来源是否为Entry或Style
     */
    public static boolean isFromAdjustDataSource(long modelId, String auNum) {
        // The number-to-data-source map of all audit trail members in the model is loaded once per
        // thread and model and reused from ThreadCache afterwards.
        Map<String, String> sourceMap = (Map<String, String>) ThreadCache.get("getAdjustDataSource" + modelId, () -> {
            DynamicObjectCollection cols = QueryServiceHelper.query(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "number,datasource", new QFBuilder("model", "=", modelId).toArray());
            Map<String, String> map = new HashMap<>(16);
            for (DynamicObject col : cols) {
                map.put(col.getString("number"), col.getString("datasource"));
            }
            return map;
        });
        String source = sourceMap.get(auNum);
        // Unknown audit trail numbers have no source and return false; only the Entry and Style
        // sources count as adjusting.
        return DimDataSourceEnum.Entry.getIndex().equals(source) || DimDataSourceEnum.Style.getIndex().equals(source);
    }

    public static boolean processIsAdjust(String process) {
        // Adjusting processes are the organisation-relation processes from OrgRelaProcessMembPool
        // plus ERAdj, RAdj, DADJ and DEJE.
        return OrgRelaProcessMembPool.isRelaProcess(process) || "ERAdj".equals(process) || "RAdj".equals(process) || "DADJ".equals(process) || "DEJE".equals(process);
    }

    public static void setMethodNeed(String datamodelNum) {
        // Arms the per-thread flag consumed and cleared by updateQueryCommandNeedSum for the same
        // data model number.
        ThreadCache.put(datamodelNum + "needSum", true);
    }

    public static void editBizRule(AbstractFormPlugin iFormPlugin, long modelId) {
        IFormView iFormView = iFormPlugin.getView();
        // BIZ_NUM must already be in the page cache; text after the first '#' is dropped when
        // finding the rule.
        String bizNum = iFormView.getPageCache().get(BIZ_NUM);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("bizrule.number", "=", bizNum.contains("#") ? bizNum.substring(0, bizNum.indexOf("#")) : bizNum);
        qf.add("bizrule.deletestatus", "=", false);
        // The rule is found through its process assignments in this model, excluding deleted
        // rules; when none exist nothing happens, and otherwise the first row's rule id is used.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizrulealloprocess", "member,bizrule.id",
            qf.toArray());
        if (!query.isEmpty()) {
            long ruleId = query.get(0).getLong("bizrule.id");
            DynamicObject single = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_bizruleentity");
            boolean iscommon = single.getBoolean("iscommon");
            // Editing is allowed when the permission check returns 1 for this user, model and list
            // form, or when the user has root permission on the model; otherwise a no-permission
            // exception is raised.
            int permResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), modelId,
                AppMetadataCache.getAppInfo(iFormView.getFormShowParameter().getAppId()).getId(), "bcm_bizrulelist",
                "4715a0df000000ac") ;
            if (permResult == 1 || MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
                Map<String, Object> openParameter = new HashMap<>(16);
                // Configuration-type rules open the configuration editor form and all others the
                // standard rule form; common rules are opened with nodeId -1.
                if (BizRuleTypeEnum.CONFIG.getType().equals(single.getString("type"))) {
                    openParameter.put("formId", "bcm_bizruleentityconfig");
                } else {
                    openParameter.put("formId", "bcm_bizruleentity");
                }
                openParameter.put("pkId", String.valueOf(ruleId));
                openParameter.put("listPageID", iFormView.getPageId());
                if (iscommon) {
                    openParameter.put("nodeId", "-1");
                }
                IFormView mainPageView = iFormView.getMainView();
                IFormView parentView = iFormView.getParentView();
                // The page id is the parent page id (or the current page id when there is no
                // parent) plus the rule id, so an already-open editor
                // for the rule is activated instead of opened again. In that case selectrow is not
                // applied.
                String pageId = (parentView != null ? parentView.getPageId() : iFormView.getPageId()) + ruleId;
                // An editor already open under this page id is activated and no new form is shown.
                if (mainPageView != null && mainPageView.getView(pageId) != null) {
                    IFormView childFormView = mainPageView.getView(pageId);
                    childFormView.activate();
                    iFormView.sendFormAction(childFormView);
                } else {
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                    showParameter.setPageId(pageId);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(String.format(
                        ResManager.loadKDString("业务规则-%s", "BizRuleRetrievalPlugin_5", "fi-bcm-formplugin"),
                        single.getString("name")));
                    if (bizNum.contains("#")) {
                        // Expects the "number#row#" form with the row between the first and last
                        // '#'; the one-based row becomes zero-based, so "BR01#3#" selects row
                        // index 2.
                        int row = Integer.parseInt(bizNum.substring(bizNum.indexOf("#")+1,bizNum.lastIndexOf("#")));
                        showParameter.setCustomParam("selectrow", row - 1);
                    }
                    // Without a parent view the editor is shown from this view and the method
                    // returns without closing it; with a parent view the editor is shown there and
                    // this view is closed afterwards.
                    if (ObjectUtils.isEmpty(parentView)) {
                        XkMergeUtils.setMainNewTabPage(iFormPlugin.getView().getFormShowParameter().getAppId(), iFormView,
                            showParameter);
                        iFormView.showForm(showParameter);
                        return;
                    } else {
                        XkMergeUtils.setMainNewTabPage(iFormPlugin.getView().getFormShowParameter().getAppId(), parentView,
                            showParameter);
                        parentView.showForm(showParameter);
                        iFormView.sendFormAction(parentView);
                    }
                }
                // Reached after activating an existing editor or showing the new one from the
                // parent view.
                iFormView.close();
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 保存业务规则，采用分布式锁，保证uniqueId不重复
     * @param modelId 模型id
     * @param bizRules 业务规则
     */
    public static void saveBizRules(long modelId, DynamicObject[] bizRules) {
        // Null or empty input is a no-op.
        if (bizRules == null || bizRules.length <= 0) {
            return;
        }

        // Only the first rule is inspected: if it already has a unique id the whole batch is saved
        // as it is, without allocation.
        if (bizRules[0].getLong("uniqueid") != 0) {
            SaveServiceHelper.save(bizRules);
        } else {
            // The lock is per model, so rules of different models are saved concurrently;
            // tryLock(10000) bounds the wait.
            try (DLock dl = DLock.create("saveBizRules|" + modelId)) {
                if (dl.tryLock(10000)) {
                    try {
                        // Ids are allocated and saved while holding the lock, so two concurrent
                        // saves in the same model cannot pick the same free ids; ids are assigned
                        // in array order.
                        List<Long> nextUniqueIds = getNextUniqueIds(modelId, bizRules.length);
                        for (int i=0; i<bizRules.length; i++) {
                            bizRules[i].set("uniqueid", nextUniqueIds.get(i));
                        }
                        SaveServiceHelper.save(bizRules);
                    } finally {
                        dl.unlock();
                    }
                } else {
                    // When the lock cannot be obtained the rules are saved without being given
                    // unique ids.
                    SaveServiceHelper.save(bizRules);
                }
            }
        }
    }

    /**
     * 从1开始取得当前模型下未被占用的uniqueId
     * @param modelId 模型id
     * @param count 需要几个id
     * @return List<Long>
     */
    public static List<Long> getNextUniqueIds(long modelId, int count) {
        // Fills gaps from 1 upward: with existing ids {1, 2, 4} and count 3 the result is [3, 5,
        // 6]; a count of 0 or less yields an empty list.
        Set<Long> uniqueIds = getExistUniqueId(modelId);

        List<Long> result = new ArrayList<>();
        long i = 1;
        while (result.size() < count) {
            if (!uniqueIds.contains(i)) {
                result.add(i);
            }
            i++;
        }

        return result;
    }

    /**
     * 查询当前模型下存在的uniqueId，用于判断是否重复
     * @param modelId 模型id
     * @return Set<Long>
     */
    public static Set<Long> getExistUniqueId(long modelId) {
        Set<Long> uniqueIds = new HashSet<>(16);
        // Every row of the model is read, deleted rules included, so their unique ids are never
        // handed out again.
        try (DataSet ds = DB.queryDataSet("getNewUniqueId", BCMConstant.DBROUTE, "select funiqueid from t_bcm_bizrule where fmodelid = " + modelId)) {
            while (ds.hasNext()) {
                uniqueIds.add(ds.next().getLong("funiqueid"));
            }
        }
        return uniqueIds;
    }


    // 清除模型下业务规则ID与唯一ID对应关系的缓存
    public static void removeModelUniqueIdCache(long modelId) {
        // Invalidates the entry that getExistUniqueIdMap caches, so the next call reloads rule ids
        // and unique ids from the table.
        CacheGenFactory.getCommonCache().invalidateByKey(getModelUniqueIdCacheKey(modelId));
    }

    private static String getModelUniqueIdCacheKey(long modelId) {
        // The key is built from the model number looked up from the id, so both methods resolve
        // the same entry for one model.
        return "getModelUniqueIds" + MemberReader.findModelNumberById(modelId);
    }

    public static Map<Long, Long> getExistUniqueIdMap(long modelId) {
        // Maps rule id to unique id for the model; it is loaded from the table on a cache miss and
        // then served from the common cache until removeModelUniqueIdCache clears it.
        return (Map<Long, Long>) GlobalCacheServiceHelper.getOrLoadFromCommonCache(getModelUniqueIdCacheKey(modelId), () -> {
            Map<Long, Long> uniqueIds = new HashMap<>(16);
            try (DataSet ds = DB.queryDataSet("getModelUniqueIds", BCMConstant.DBROUTE,
                    "select fid,funiqueid from t_bcm_bizrule where fmodelid = " + modelId)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    uniqueIds.put(row.getLong("fid"), row.getLong("funiqueid"));
                }
            }
            return uniqueIds;
        });
    }
}
