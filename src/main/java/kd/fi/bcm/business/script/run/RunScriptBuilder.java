/*
 * Assembles OLAP calculation scripts made of run(run_scope,"...") statements and executes them
 * through OlapServiceHelper against the cube catalog. Expressions are built either in the single
 * runScript buffer, closed by endRunExpress, or as a list of separate expressions, closed by
 * endBatchRunExpress. Both close steps append a finished statement to runScriptFact, which
 * runScript sends together with the ScopeBuilder scope under the run_scope key. Callers therefore
 * add scopes and expressions, close each statement, then run. lockDimData and unlockDimData reuse
 * the same buffers to build and execute their own write statements.
 */
package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.script.RunScriptRecordUtil;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 计算公式执行构造器
 */
public class RunScriptBuilder {

    /**
     * 环境
     */
    private String cubecatalog;

    /**
     * Collects dimension scopes from addDimensionScope. genScopeInfo turns them into the run_scope
     * parameter at execution.
     */
    private ScopeBuilder scopeBuilder;

    /**
     * 数据源
     */
    private OlapSourceEnum sourceEnum;

    /**
     * A nonzero value overrides sourceEnum, since it is put into params after it under the same
     * key.
     */
    private int sourceType;
    /**
     * run表达式中拼接的表达
     */
    private StringBuilder runScript = new StringBuilder();

    /**
     * run表达式
     */
    private StringBuilder runScriptFact = new StringBuilder();

    /**
     * 多个run表达式
     */
    private List<StringBuilder> batchRunScript = new ArrayList<>();

    /**
     * The same name appears in the generated run(...) text and as the params key, so both stay in
     * step.
     */
    private static final String key_scope = "run_scope";

    /**
     * 执行公式的dim，按v(...)中从左到右的顺序记录
     */
    private List<List<Map<String, String>>> scriptDims = new ArrayList<>();


    /**
     * 构造函数
     */
    @SdkDeprecated
    public RunScriptBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
        this.scopeBuilder = new ScopeBuilder();
    }

    /**
     * 设置数据源
     */
    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    public void setSourceEnum(int sourceEnumType) {
        this.sourceType = sourceEnumType;
    }

    @SdkDeprecated
    public void addDimensionScope(String dimNum, String... scope) {
        scopeBuilder.addDimensionScope(dimNum, scope);
    }

    /**
     * 执行计算公式
     */
    @SdkDeprecated
    public void runScript() {
        this.runScript(true);
    }

    public void runScript(boolean isVerifyData) {
        Map<String, Object> params = new HashMap();
        params.put(key_scope, this.scopeBuilder.genScopeInfo());
        if (!Objects.isNull(this.sourceEnum)) {
            params.put("sourceType", this.sourceEnum.getType());
        }
        if (this.sourceType != 0) {
            params.put("sourceType", this.sourceType);
        }

        // Verification runs before execution and may throw, in which case nothing is executed.
        if (isVerifyData) {
            verifyData();
        }

        // Sends every statement accumulated in runScriptFact. The buffer is not cleared
        // afterwards, so a second call sends them again.
        OlapServiceHelper.excuteScript(this.cubecatalog, runScriptFact.toString(), params);

    }

    //校验维度数据状态，沙箱cube不校验；失败时记录，仅脚本参数错误以外的业务异常继续抛出
    private void verifyData() {
        if (OlapServiceHelper.isSandBoxCube(cubecatalog)) {
            return ;
        }
        try {
            // Any exception is recorded first. Exceptions that are not KDBizException are
            // swallowed, so execution still proceeds.
            RunScriptRecordUtil.verifyDimensionDataStatus(this.scopeBuilder.getScopes(), this.scriptDims, this.cubecatalog);
        } catch (Exception e) {
            RunScriptRecordUtil.recordRunScript(e, this.cubecatalog, String.format("%s %s", this.scopeBuilder.toString(), this.runScriptFact.toString()), true);
            if (e instanceof KDBizException && !"fi.bcm.scriptParamError".equals(((KDBizException) e).getErrorCode().getCode())) {
                throw e;
            }
        } finally {
            // Clearing here makes each verification see only the dimensions gathered since the
            // previous one.
            this.scriptDims.clear();
        }
    }

    private String buildRunScript() {
        // For runScript holding v('A@x')=1, this yields run(run_scope,"v('A@x')=1");
        return "run("+key_scope+",\"" + runScript.toString()+"\");";
    }

    @SdkDeprecated
    public void appendV(PairList<String, String> pairs) {
        runScript.append(parseV(pairs));
    }

    /**
     * 构建一个表达式
     */
    public void appendOneV(PairList<String, String> pairs) {
        // Starts a new entry. appendOneEqualSign and appendOneStr extend only the most recent
        // entry and do nothing while the list is empty.
        StringBuilder one = new StringBuilder();
        one.append(parseV(pairs));
        batchRunScript.add(one);
    }

    public void appendOneEqualSign() {
        if (batchRunScript.size() > 0) {
            batchRunScript.get(batchRunScript.size() - 1).append("=");
        }
    }

    public void appendOneStr(String str) {
        if (batchRunScript.size() > 0) {
            batchRunScript.get(batchRunScript.size() - 1).append(str);
        }
    }

    public void endBatchRunExpress() {
        // Each expression becomes its own quoted argument: entries v('A@x')=1 and v('A@y')=2 give
        // run(run_scope,"v('A@x')=1","v('A@y')=2");. Statements accumulate in runScriptFact across
        // calls, and both working buffers are reset for the next statement.
        StringJoiner sj = new StringJoiner("\",\"");
        batchRunScript.forEach(sj::add);
        this.runScriptFact.append("run(").append(key_scope).append(",\"").append(sj.toString()).append("\");");
        this.runScript.setLength(0);
        this.batchRunScript.clear();
    }

    @SdkDeprecated
    public void appendEqualSign() {
        runScript.append('=');
    }

    @SdkDeprecated
    public void appendStr(String data) {
        runScript.append(data);
    }
    public void appendLeftBracket() {
        runScript.append('(');
    }

    @SdkDeprecated
    public void endRunExpress(){
        // Closes the single-buffer statement and clears the buffer, so the next expression starts
        // empty.
        this.runScriptFact.append(buildRunScript());
        this.runScript.setLength(0);
    }
    public void appendRightBracket() {
        runScript.append(')');
    }
    public void addV(PairList<String, String> pairs) {
        runScript.append('+').append(parseV(pairs));
    }
    public void subtractV(PairList<String, String> pairs) {
        runScript.append('-').append(parseV(pairs));
    }
    public void multiplyV(PairList<String, String> pairs) {
        runScript.append('*').append(parseV(pairs));
    }
    public void divideV(PairList<String, String> pairs) {
        runScript.append('/').append(parseV(pairs));
    }

    //构建v表达式并缓存维度信息
    public String parseV(PairList<String, String> pairs){
        // Pairs (Entity,E1) and (Account,A1) give v('Entity@E1,Account@A1'); deleteCharAt removes
        // the trailing comma.
        StringBuilder sb = new StringBuilder();
        sb.append("v('");
        pairs.forEach(p ->
                sb.append(String.format("%s%s%s,", p.p1, "@", p.p2))
        );
        sb.deleteCharAt(sb.length() - 1);
        sb.append("')");
        addScriptDims(pairs);
        return sb.toString();
    }

    private void addScriptDims(PairList<String, String> pairs) {
        // Only runScript is checked. In the single-buffer path, dimensions are recorded only for
        // v(...) before '=', the target. appendOneV does not write to runScript, so batch
        // expressions are recorded unless runScript already holds '='.
        if (runScript.toString().contains("="))
            return;

        try {
            List<Map<String, String>> vDims = new ArrayList<>();
            // Each pair becomes its own single-entry map, keeping the left-to-right order of the
            // v(...) pairs.
            pairs.forEach(p -> {
                        Map<String, String> map = new HashMap<>();
                        map.put(p.p1, p.p2);
                        vDims.add(map);
                    }
            );
            this.scriptDims.add(vDims);
        } catch (Exception e) {
        }
    }

    public void lockDimData(Map<String, Set<String>> scope, List<Map<String, String>> combo) {
        // Writes the literal 1 * 1 into every targeted cell; unlock writes null instead.
        lockOrUnlockData(scope, combo, "1 * 1");
    }

    public void unlockDimData(Map<String, Set<String>> scope, List<Map<String, String>> combo) {
        lockOrUnlockData(scope, combo, null);
    }

    private void lockOrUnlockData(Map<String, Set<String>> scope, List<Map<String, String>> combo, Object value) {
        // Duplicate combos are dropped first. Nothing is executed when there are no combos and the
        // scope is null or empty.
        List<Map<String, String>> newCombo = removeRepeatedCombo(combo);
        if (CollectionUtils.isNotEmpty(newCombo) || (scope != null && !scope.isEmpty())) {
            // A copy lets dimensions used as targets be removed while the original scope is
            // iterated.
            Map<String, Set<String>> newScope = scope == null ? new HashMap<>() : new HashMap<>(scope);
            List<PairList<String, String>> expressions = new ArrayList<>();

            // With no combos, the first scope dimension that holds exactly one member becomes the
            // v(...) target, else each member of the first dimension becomes one. That dimension is
            // then removed from the scope.
            if (newCombo.isEmpty()) {
                PairList<String, String> pairList = new PairList<>();
                for (Map.Entry<String, Set<String>> entry : scope.entrySet()) {
                    if (entry.getValue().size() == 1) {
                        pairList.add(Pair.onePair(entry.getKey(), new ArrayList<>(entry.getValue()).get(0)));
                        newScope.remove(entry.getKey());
                        expressions.add(pairList);
                        break;
                    }
                }
                if (expressions.isEmpty()) {
                    Map.Entry<String, Set<String>> first = scope.entrySet().iterator().next();
                    first.getValue().forEach(m -> expressions.add(new PairList<String, String>().addPair(first.getKey(), m)));
                    newScope.remove(first.getKey());
                }
            } else {
                newCombo.forEach(com -> {
                });
                // Each combo map becomes one v(...) target in map iteration order, e.g. Entity=E1
                // with Account=A1 gives v('Entity@E1,Account@A1').
                for (Map<String, String> map : newCombo) {
                    PairList<String, String> pairList = new PairList<>();
                    map.forEach((key, val) -> pairList.add(Pair.onePair(key, val)));
                    expressions.add(pairList);
                }
            }
            if (!expressions.isEmpty()) {
                // Remaining scope dimensions are passed to the ScopeBuilder. Both script buffers
                // are then reset so only the lock statement is sent.
                newScope.forEach((key, val) -> this.addDimensionScope(key, val.toArray(new String[]{})));
                this.batchRunScript.clear();
                this.runScriptFact.setLength(0);
                for (PairList<String, String> expression : expressions) {
                    this.appendOneV(expression);
                    // Each expression becomes v(...)=1 * 1 or v(...)=null, and all are joined into
                    // one run statement.
                    this.appendOneStr("=");
                    this.appendOneStr(value == null ? "null" : value.toString());
                }
                this.endBatchRunExpress();
                Map<String, Object> params = new HashMap<>();
                params.put(key_scope, this.scopeBuilder.genScopeInfo());
                // Unlike runScript, no verification is done and no sourceType is sent. FLOCK=true
                // goes with both lock and unlock.
                params.put("FLOCK", true);

                OlapServiceHelper.excuteScript(this.cubecatalog, this.runScriptFact.toString(), params);
            }
        }
    }

    private List<Map<String, String>> removeRepeatedCombo(List<Map<String, String>> combo) {
        // Keeps the first of each group of equal maps, in input order. A map matches a kept one
        // when both have the same size and each of its entries has an equal value there. The scan
        // stops at the first mismatch, so the count reaches the size only on a full match. For
        // example, [{E=a,A=b},{A=b,E=a},{E=c}] gives [{E=a,A=b},{E=c}].
        List<Map<String, String>> newCombos = new ArrayList<>();
        for (Map<String, String> map : combo) {
            boolean exist = false;
            for (Map<String, String> newCombo : newCombos) {
                if (newCombo.size() != map.size()) {
                    continue;
                }
                int index = 0;
                for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (newCombo.containsKey(entry.getKey()) && entry.getValue().equals(newCombo.get(entry.getKey()))) {
                        index++;
                    } else {
                        break;
                    }
                }
                if (index == newCombo.size()) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                newCombos.add(map);
            }
        }
        return newCombos;
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }
}
