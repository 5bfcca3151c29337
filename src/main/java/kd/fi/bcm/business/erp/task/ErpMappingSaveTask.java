/*
 * Saves the mappings a user has prepared for each ERP mapping view as a background job. For every
 * view it loads the pending to-do records for the batch and tenant, checks them against the cached
 * JSON mapping for that view's strategy number, and parses the cache into the model class for that
 * view. Mappings are saved only after every view passes, so a single failing view saves nothing.
 * The outcome is reported through a feedback map whose message key is set on failure.
 */
package kd.fi.bcm.business.erp.task;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.erp.BcmTodoListHelper;
import kd.fi.bcm.business.erp.service.BcmErpMappingService;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 保存方案映射
 **/
public class ErpMappingSaveTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ErpMappingSaveTask.class);

    /**
     * Views not listed here are parsed as ListReceiveModel; dimension properties and members share
     * the tree model.
     */
    private static final Map<BcmERPMappingViewEnum, Class<? extends ReceiveModel>> MODEL_TYPE_MAP = new HashMap<>();

    static {
        MODEL_TYPE_MAP.put(BcmERPMappingViewEnum.DIMENSION, DimReceiveModel.class);
        MODEL_TYPE_MAP.put(BcmERPMappingViewEnum.DIM_PROPERTY, TreeReceiveModel.class);
        MODEL_TYPE_MAP.put(BcmERPMappingViewEnum.MEMBER, TreeReceiveModel.class);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("正在保存中，请稍后..", "ErpMappingSaveTask_1", "fi-bcm-business"), null);
        HashMap<String, Object> feedbackData = new HashMap<>();
        try {
            // The casts are unchecked, and model and batchId must arrive as boxed longs, otherwise
            // the cast throws and the catch reports the message.
            Map<String, String> cacheMap = (Map) map.get("cacheMap");
            long model = (long) map.get("model");
            long batchId = (long) map.get("batchId");
            String tenantId = (String) map.get("tenantId");

            // 查询需要处理的数据
            Map<BcmERPMappingViewEnum, List<? extends ReceiveModel>> res = new HashMap<>(16);
            for (BcmERPMappingViewEnum value : BcmERPMappingViewEnum.values()) {
                // Pending records are queried for every view, including views with no cached
                // mapping, so beforeCheck can detect views the user left untouched.
                List<ReceiveModel> receiveModels = BcmTodoListHelper.queryToDoList(tenantId, batchId, value.getStrategyNumber());
                String cacheStr = cacheMap.get(value.getStrategyNumber());
                beforeCheck(cacheStr, receiveModels, value, feedbackData);
                // Returning here still runs the finally block, so the message is fed back to the
                // caller.
                if (feedbackData.get("message") != null) {
                    return;
                }

                // A view with no pending records and no cache is left out of the result, and
                // nothing is saved for it.
                if (cacheStr != null) {
                    Class<? extends ReceiveModel> modelClass = MODEL_TYPE_MAP.getOrDefault(value, ListReceiveModel.class);
                    res.put(value, parseMapping(feedbackData, model, receiveModels, cacheStr, value, modelClass));
                }
            }

            // This is reached with a message only when the last view's mapping check failed; a
            // failure in an earlier view returns from the loop at the next view's check.
            if (feedbackData.get("message") == null) {
                // 保存数据
                for (Map.Entry<BcmERPMappingViewEnum, List<? extends ReceiveModel>> entry : res.entrySet()) {
                    saveMapping(model, entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            LOG.error("---query failed", e);
            feedbackData.put("message", e.getMessage());
        } finally {
            // 反馈执行结果
            feedbackCustomdata(feedbackData);
        }
    }


    /**
     * Flags a view that has pending records but no cached mapping at all; a view with neither
     * passes.
     */
    private void beforeCheck(String cacheStr, List<ReceiveModel> receiveModels, BcmERPMappingViewEnum value, HashMap<String, Object> feedbackData) {
        if (!receiveModels.isEmpty() && cacheStr == null) {
            feedbackData.put("message", String.format(ResManager.loadKDString("%s 模块存在未处理数据。", "ErpMappingSaveTask_2", "fi-bcm-business"), value.getName()));
        }
    }

    private <T extends ReceiveModel> List<T> parseMapping(HashMap<String, Object> feedbackData, long model, List<ReceiveModel> needSaveModels,
                                                          String cache, BcmERPMappingViewEnum value, Class<T> modelClass) {
        if (cache != null) {
            // 解析缓存中的映射数据
            List<T> receiveModels = JSON.parseArray(cache, modelClass);
            boolean success = checkNeedSave(value, feedbackData, needSaveModels, receiveModels);
            if (success) {
                return receiveModels;
            }
        }
        return Collections.emptyList();
    }

    private <T extends ReceiveModel> boolean checkNeedSave(BcmERPMappingViewEnum value, HashMap<String, Object> feedbackData, List<ReceiveModel> needSaveModels, List<T> receiveModels) {
        // For example, with 3 pending records and 2 cached mappings the view fails at once, before
        // any ids are compared.
        if (needSaveModels.size() > receiveModels.size()) {
            feedbackData.put("message", String.format(ResManager.loadKDString("%s 模块数据未处理。", "ErpMappingSaveTask_3", "fi-bcm-business"), value.getName()));
            return false;
        }

        // Indexed by id so each pending record can be looked up directly; if the cache holds
        // duplicate ids, the later entry wins.
        Map<Long, ReceiveModel> saveMap = new HashMap<>(receiveModels.size());
        for (T receiveModel : receiveModels) {
            saveMap.put(receiveModel.getId(), receiveModel);
        }

        for (ReceiveModel needSaveModel : needSaveModels) {
            // Every pending record needs a cached entry with a non-empty opType; cached entries
            // beyond the pending ones are allowed and are returned for saving.
            if (!saveMap.containsKey(needSaveModel.getId()) || StringUtils.isEmpty(saveMap.get(needSaveModel.getId()).getOpType())) {
                feedbackData.put("message", String.format(ResManager.loadKDString("%s 模块存在未处理数据。", "ErpMappingSaveTask_2", "fi-bcm-business"), value.getName()));
                return false;
            }
        }
        return true;
    }


    private void saveMapping(long model, BcmERPMappingViewEnum value, List<? extends ReceiveModel> receiveModels) {
        BcmErpMappingService instance = BcmErpMappingService.getInstance();
        // Each view's list is saved under its strategy number for the given model.
        instance.saveMapping(model, value.getStrategyNumber(), receiveModels);
    }

}
