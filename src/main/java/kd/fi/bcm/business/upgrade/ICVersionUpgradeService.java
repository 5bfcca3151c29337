/*
 * Upgrade step that resets the tag aggregation expressions of the internal-company total and root
 * members for models whose parameter CM060 is switched on. upgrade runs upgradeICTotalAndICRoot
 * over every model first and continues with the parent upgrade only if that throws nothing. The
 * static method reads model ids and numbers and filters them by the parameter table. For each
 * remaining model it asks the OLAP service for the ICTotal member's factors, and it rewrites both
 * members' expressions only when the returned type is aggTagExpression.v1.
 */
package kd.fi.bcm.business.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.SlowEvolvingServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 订正内部公司和内部公司汇总的汇总表达式，具体实现如下：
 * <p>
 * 1、判断公共参数CM060是否开启，开启了则需要订正
 * 2、调用SDK的getFactorsV2方法，传入cubeName、path内部公司汇总的entry；通过getFactorsV2的返回值中calcExpression里的type是否为aggTagExpression.v1
 * 3、如果是aggTagExpression.v1，则重新设置内部公司汇总和内部公司的标签汇总表达式
 */
public class ICVersionUpgradeService extends BcmUpgradeService {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ICVersionUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        // 0 means every model. A model that fails does not stop the others; the first failure is
        // then returned as the upgrade's result.
        try {
            upgradeICTotalAndICRoot(0);
        } catch (RuntimeException e) {
            return fail(e);
        }
        return super.upgrade();
    }

    /**
     * 判断模型是否开启了参数CM060，如果开启则刷表达式
     *
     * @param modelId 模型id，为0时处理所有模型
     */
    public static void upgradeICTotalAndICRoot(long modelId) {
        // 获取所有模型信息
        String modelSql = "select fid, fnumber from t_bcm_model";
        if (modelId != 0) {
            // modelId is a long, so the appended text holds only digits and an optional minus
            // sign.
            modelSql += " where fid = " + modelId;
        }
        // Model rows come from the BCM database route, while the parameter rows below come from
        // the EPM route, so the two are matched in Java by model id rather than in one join.
        DataSet modelSet = DB.queryDataSet("select_all_model", BCMConstant.DBROUTE, modelSql);
        Map<Long, String> id2Nums = new HashMap<>(16);
        while (modelSet.hasNext()) {
            Row next = modelSet.next();
            Long id = next.getLong("fid");
            String number = next.getString("fnumber");
            id2Nums.put(id, number);
        }
        // With no model rows, including a modelId that does not exist, the parameter table is
        // never read.
        if (id2Nums.size() == 0) {
            return;
        }

        // 查询出所有开启了参数CM060的模型封装成集合
        String paramSql = "select b.fmodelid as modelid,b.fparams as params from t_epbs_preset_param a inner join t_epbs_param_set b on a.fid = b.fid where a.fnumber = 'CM060';";
        DataSet paramSet = DB.queryDataSet("select_param_model", BCMConstant.EPM, paramSql);
        Set<Long> modelIds = new HashSet<>(10);
        while (paramSet.hasNext()) {
            Row next = paramSet.next();
            String open = next.getString("params");
            // Only the exact string 1 counts as switched on; any other or null params value leaves
            // the model out.
            if ("1".equals(open)) {
                modelIds.add(next.getLong("modelid"));
            }
        }
        if (modelIds.size() == 0) {
            return;
        }
        RuntimeException failure = null;
        // 遍历开启了参数的模型
        for (Map.Entry<Long, String> next : id2Nums.entrySet()) {
            // Models are handled in HashMap order, and a model with the parameter on but no row in
            // t_bcm_model is never visited.
            if (modelIds.contains(next.getKey())) {
                try {
                    // 通过SDK接口获取该模型内部公司汇总的汇总表达式
                    String modelNum = next.getValue();
                    PropertyBag propertyBag = new PropertyBag();
                    propertyBag.set("cubeName", modelNum);
                    propertyBag.set("path", "InternalCompany.ICTotal");
                    FunctionCommandInfo commandInfo = new FunctionCommandInfo("getFactorsV2", propertyBag);
                    // Each model gets its own connection, looked up by model number, which also
                    // serves as the cube name.
                    OlapConnection olapConn = OlapServiceHelper.getOlapConnection(modelNum);
                    OlapCommand command = new OlapCommand(olapConn, commandInfo);
                    PropertyBag result = command.executeFunction();
                    // continue inside the try moves on to the next model, so an absent result is
                    // not treated as a failure.
                    if (result == null || result.getValues() == null) {
                        continue;
                    }
                    // 如果表达式类型为标签表达式v1，则修改内部公司汇总和内部公司的慢变维数据
                    JSONArray expressions = JSON.parseArray(result.getValues().toString());
                    if (expressions.size() > 0) {
                        String expression = ((JSONObject) ((JSONObject) ((JSONArray) JSON.parseArray(result.getValues().toString()).get(0)).get(0)).
                                get("calcExpression")).get("type").toString();
                        if ("aggTagExpression.v1".equals(expression)) {
                            // 设置内部公司汇总的标签汇总表达式
                            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(
                                    modelNum,
                                    PresetConstant.INTERNALCOMPANY_DIM,
                                    "ICTotal",
                                    String.join(",", PresetConstant.TAG_IC_TOTAL));

                            // 设置内部公司的标签汇总表达式
                            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(
                                    modelNum,
                                    PresetConstant.INTERNALCOMPANY_DIM,
                                    "InternalCompany",
                                    String.join(",", PresetConstant.TAG_INTERNAL_COMPANY));
                        }
                    }
                } catch (RuntimeException e) {
                    LOG.error(e.getMessage(), e);
                    // Keeping only the first exception lets the loop try every model; later
                    // failures appear only in the log.
                    failure = failure == null ? e : failure;
                }
            }
        }
        if (failure != null) {
            // The stored exception is rethrown only after all models have been tried.
            throw failure;
        }
    }
}
