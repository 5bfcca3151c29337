/*
 * Checks, before a run script executes, that no org it writes has its period data closed, and logs
 * the outcome afterwards. verifyDimensionDataStatus merges each group of v(...) dimension maps and
 * takes the entity, scenario, year and period members from it or from the scope. It resolves each
 * member through find and asks PeriodSettingHelper for the data status of every combination.
 * recordRunScript writes the log line and, on error, an error log for the model.
 */
package kd.fi.bcm.business.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 运行公式执行前的数据状态校验与执行记录
 */
public class RunScriptRecordUtil {

    private static final Log LOG = LogFactory.getLog(RunScriptRecordUtil.class);
    private static final String PARAM_ERROR = "fi.bcm.scriptParamError";

    private RunScriptRecordUtil() {
    }

    /**
     * 公式写入的组织、情景、财年、期间取自 v(...) 中的成员，没有时取执行范围；成员不存在时报参数错误，
     * 组织当期数据已关闭时不允许执行。
     */
    public static void verifyDimensionDataStatus(List<ScopeBuilder.DimensionScopeInfo> scopes,
                                                 List<List<Map<String, String>>> scriptDims, String cubecatalog) {
        Map<String, String[]> scopeMap = new HashMap<>(8);
        scopes.forEach(s -> scopeMap.put(s.getDimNum(), s.getScope()));
        Long modelId = MemberReader.findModelIdByNum(cubecatalog);
        // With no v(...) targets, one empty target is checked, so the scope alone decides the
        // members.
        List<List<Map<String, String>>> targets = scriptDims.isEmpty() ? Collections.singletonList(new ArrayList<>()) : scriptDims;
        for (List<Map<String, String>> vDims : targets) {
            Map<String, String> target = new HashMap<>(8);
            // Maps later in the list overwrite earlier ones for the same dimension.
            vDims.forEach(target::putAll);
            List<String> entities = members(PresetConstant.ENTITY_DIM, target, scopeMap);
            List<String> scenarios = members(PresetConstant.SCENE_DIM, target, scopeMap);
            List<String> years = members(PresetConstant.FY_DIM, target, scopeMap);
            List<String> periods = members(PresetConstant.PERIOD_DIM, target, scopeMap);
            // A target lacking any of the four dimensions is not checked at all.
            if (entities.isEmpty() || scenarios.isEmpty() || years.isEmpty() || periods.isEmpty()) {
                continue;
            }
            for (String scenario : scenarios) {
                // Each member is resolved at its own loop level, so an unknown scenario throws
                // before any year or period is looked up.
                IDNumberTreeNode scenarioNode = find(cubecatalog, PresetConstant.SCENE_DIM, scenario);
                for (String year : years) {
                    IDNumberTreeNode yearNode = find(cubecatalog, PresetConstant.FY_DIM, year);
                    for (String period : periods) {
                        IDNumberTreeNode periodNode = find(cubecatalog, PresetConstant.PERIOD_DIM, period);
                        for (String entity : entities) {
                            IDNumberTreeNode entityNode = find(cubecatalog, PresetConstant.ENTITY_DIM, entity);
                            // The org is the part after the first underscore: "P_C" gives "C",
                            // while a number without an underscore is used as it is.
                            String orgNumber = entityNode.getNumber().contains("_")
                                    ? entityNode.getNumber().split("_", 2)[1] : entityNode.getNumber();
                            if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioNode.getId(),
                                    yearNode.getId(), periodNode.getId(), "datastatus")) {
                                // The first closed combination stops the whole check.
                                throw new KDBizException(String.format(ResManager.loadKDString("组织“%1$s”%2$s期间数据已关闭，不能执行运行公式。",
                                        "RunScriptRecordUtil_0", "fi-bcm-business"), orgNumber, period));
                            }
                        }
                    }
                }
            }
        }
    }

    private static List<String> members(String dim, Map<String, String> target, Map<String, String[]> scopeMap) {
        List<String> list = new ArrayList<>(2);
        // A member from v(...) wins over the scope and gives a single member; with neither, the
        // list is empty.
        if (target.get(dim) != null) {
            list.add(target.get(dim));
        } else if (scopeMap.get(dim) != null) {
            for (String m : scopeMap.get(dim)) {
                list.add(m);
            }
        }
        return list;
    }

    private static IDNumberTreeNode find(String cubecatalog, String dim, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(cubecatalog, dim, number);
        // Both a null result and the NotFoundTreeNode marker mean an unknown number, and both
        // raise the parameter error with code PARAM_ERROR.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(new ErrorCode(PARAM_ERROR,
                    String.format(ResManager.loadKDString("运行公式参数错误：维度%1$s不存在成员%2$s。", "RunScriptRecordUtil_1",
                            "fi-bcm-business"), dim, number)));
        }
        return node;
    }

    /**
     * 记录运行公式的执行情况：出错时写错误日志。
     */
    public static void recordRunScript(Exception e, String cubecatalog, String content, boolean isError) {
        if (isError) {
            LOG.error("runScript error: " + content, e);
            // A null exception leaves the detail text null.
            ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubecatalog),
                    ResManager.loadKDString("运行公式", "RunScriptRecordUtil_2", "fi-bcm-business"),
                    content, e == null ? null : ThrowableHelper.toString(e));
        } else {
            LOG.info("runScript: " + content);
        }
    }
}
