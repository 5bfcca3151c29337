/*
 * upgrade walks the consolidation models in id order and runs updateByModelId for each, stopping
 * at the first result whose success entry is not Boolean.TRUE. Results are always maps built by
 * success or fail. Subclasses either override the per-model step and keep this loop, or replace
 * upgrade and use queryBcmModel or getCmAndRptModel for the models.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 升级服务基类: 平台按类名实例化并调用 upgrade(), 返回结果 map（success/errorInfo）。
 */
public abstract class BcmUpgradeService {

    public static final String SUCCESS = "success";
    public static final String ERROR_INFO = "errorInfo";

    /** The log of the concrete upgrade service. */
    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, getClass());

    /**
     * 升级入口：逐个合并模型执行 updateByModelId，遇到失败即返回其结果；子类可覆盖整个入口。
     */
    public Map<String, Object> upgrade() {
        for (Pair<Long, String> model : queryBcmModel()) {
            Map<String, Object> result = updateByModelId(model.p1);
            // A missing or null success entry counts as a failure; the models after the failing
            // one are not run.
            if (!Boolean.TRUE.equals(result.get(SUCCESS))) {
                return result;
            }
        }
        return success();
    }

    /**
     * 单个模型的升级，子类按需覆盖。
     */
    public Map<String, Object> updateByModelId(long modelId) {
        // The default does nothing, so an untouched subclass succeeds on every model.
        return success();
    }

    protected Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.TRUE);
        return result;
    }

    protected Map<String, Object> fail(Throwable e) {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.FALSE);
        // A null throwable gives an empty error text; otherwise the message is stored as is, which
        // may itself be null.
        result.put(ERROR_INFO, e == null ? "" : e.getMessage());
        return result;
    }

    /**
     * 合并体系（CM）的全部模型: (id, number)
     */
    protected List<Pair<Long, String>> queryBcmModel() {
        return queryModels(ApplicationTypeEnum.CM.index);
    }

    /**
     * 合并（CM）与报表（RPT）的全部模型: (id, number)
     */
    protected List<Pair<Long, String>> getCmAndRptModel() {
        return queryModels(ApplicationTypeEnum.CM.index, ApplicationTypeEnum.RPT.index);
    }

    private static List<Pair<Long, String>> queryModels(String... reportTypes) {
        // Filters on reporttype against the given types and sorts by id, so the upgrade order is
        // stable.
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id,number",
                new QFilter[]{new QFilter("reporttype", "in", reportTypes)}, "id");
        List<Pair<Long, String>> result = new ArrayList<>(models.size());
        for (DynamicObject model : models) {
            result.add(Pair.onePair(model.getLong("id"), model.getString("number")));
        }
        return result;
    }
}
