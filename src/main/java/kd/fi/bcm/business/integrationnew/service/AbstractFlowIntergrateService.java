/*
 * Resolves the context's organisation, currency, year and period into mapped members and stores
 * them in the context as a four-item input list. It then starts the service flow configured on the
 * integration scheme and polls its state every five seconds until the flow completes, fails or is
 * terminated. The constructor builds the shared mapping model and dimension cache that the input
 * resolution reads. callServiceflow sets the serviceflow field, and the caller's StopWatch and
 * StringBuilder receive the returned result and the time taken.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 接收服务流程反馈的数据处理基类
 */
public abstract class AbstractFlowIntergrateService extends AbstractIntegrateService{

    /**
     * Shared by all instances and subclasses because it is static.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, MiddleLibIntegrationService.class);
    /**
     * Set on each callServiceflow from the scheme's serviceflow reference; stays null when the
     * scheme has none.
     */
    protected DynamicObject serviceflow;
    protected SingleMapModel singleMapModel;
    protected DimensionMsgCache dim;
    /**
     * Wildcard source member: a mapping for it lets any member of that dimension pass through
     * under its own number.
     */
    protected static final String ALL= "*";

    public AbstractFlowIntergrateService(IIntegrateContext ctx) {
        super(ctx);
        // The mapping model and the dimension cache are built once per instance and reused by
        // every initProviderParams call.
        this.singleMapModel = new SingleMapModel(_ctx);
        this.dim = new DimensionMsgCache(_ctx.getModel().p1);//维度信息缓存
    }

    /**
     * 调用服务流程接口
     */
    protected void callServiceflow(StopWatch sw, StringBuilder spendTimeMessage) {
        // Loads the integration scheme by its id (p1 of the schema pair), reading only the
        // serviceflow field.
        DynamicObject isScheme = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "bcm_isscheme", "serviceflow");
        serviceflow = isScheme.getDynamicObject("serviceflow");
        // Runs before the null check, so unmapped members raise an error even when no service flow
        // is configured; it also stores the inputs read below.
        initProviderParams();
        if (serviceflow != null) {
            String serviceflowName = serviceflow.getString("name");
            if (!serviceflow.getBoolean("enable")) {
                // 服务流程[%s]未启用
                throw new KDBizException(ResManager.loadKDString("服务流程[%s]未启用", "XExtendIntegrationService_0", "fi-bcm-business", new Object[]{serviceflowName}));
            }
            // Built by initProviderParams in the order organisation, year, period, currency.
            List<Object> inputs = (List<Object>) _ctx.getCustomParam("inputs4Serviceflow");
            // start returns the id of the flow instance, which every getState poll uses.
            long id = (long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{serviceflow.getString("number"), inputs});
            // No iteration limit: the loop ends only on the Complete state or an exception.
            while (true) {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState", new Object[]{id});
                // A missing or null state counts as failure, and the whole result map goes into
                // the message.
                if (!result.containsKey("state") || result.get("state") == null) {
                    // 服务流程[{0}]执行失败：{1}
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s", "XExtendIntegrationService_2", "fi-bcm-business", new Object[0]), serviceflowName, result));
                }
                String state = (String) result.get("state");
                // For a Failed state, only the flow's output entry is reported.
                if ("Failed".equals(state)) {
                    // 服务流程[{0}]执行失败：{1}
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s", "XExtendIntegrationService_2", "fi-bcm-business", new Object[0]), serviceflowName, result.get("output")));
                }
                // Appends the result as JSON, then the time since the stopwatch was last
                // restarted.
                if ("Complete".equals(state)) {
                    if (result != null) {
                        // 服务流程[{0}]返回结果：{1}
                        spendTimeMessage.append(ResManager.loadKDString("服务流程[%s]返回结果：", "XExtendIntegrationService_3", "fi-bcm-business", new Object[]{serviceflowName}))
                                .append(JSONObject.toJSONString(result)).append(',');
                        // 服务流程[{0}]处理耗时
                        appendSpendTimeMessage(sw, spendTimeMessage, String.format(ResManager.loadKDString("服务流程[%s]处理耗时", "XExtendIntegrationService_1", "fi-bcm-business", new Object[0]), serviceflowName));
                    }
                    break;
                }
                if ("Terminated".equals(state)) {
                    // 服务流程“%s”已撤销。
                    throw new KDBizException(String.format(ResManager.loadKDString("服务流程“%s”已撤销。", "XExtendIntegrationService_4", "fi-bcm-business", new Object[0]), serviceflowName));
                }
                // Waits five seconds between polls; an interruption becomes a business exception
                // carrying the interrupt message.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new KDBizException(e.getMessage());
                }

            }
        }
    }

    /**
     * The StopWatch must be running, because split fails on a stopped watch. Resetting and
     * restarting makes each call measure only the step since the previous call. For example, a
     * call 3.2 s after the last restart appends the message followed by that 3.2 s as split text.
     */
    protected void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        // 重置，继续计时
        sw.reset();
        sw.start();
    }

    /**
     * 从映射获取成员，如果没有设置映射，则认为是通用码处理，直接取业务码
     */
    protected Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {
        // A null pair means no direct mapping exists for the member. A "*" mapping yields Pair(0,
        // member), passing the member number through unchanged. For example, entity E01 with only
        // "*" mapped gives (0, "E01"). Currency also accepts an "EC" mapping. Anything else throws
        // a business error naming the dimension and member.
        if (pair == null) {
            // 目前默认只在集成方案配置"*" 和EC
            pair = singleMapModel.getSrc(dim.getNumber(), ALL)!=null ? Pair.onePair(0L, member):null;
            if (pair == null && DimTypesEnum.CURRENCY == dim ) {
                pair = singleMapModel.getSrc(dim.getNumber(), "EC")!=null ? Pair.onePair(0L, member):null;
            }
            if (pair == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的“%1$s %2$s”没有维护在维度成员映射中。",
                        "StandardMultiDataProvider_5", "fi-bcm-business", new Object[0]), dim.getName(), member));
            }
        }
        return pair;
    }

    /**
     * 初始化服务流程参数
     */
    protected void initProviderParams() {
        // Target mappings for the four dimensions must be built before the getSrc lookups below
        // can find them.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        // Looks up the mapping by member number (p2 of each context pair).
        Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
        Pair<Long, String> curPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        // Each pair is non-null after validation, so the p2 reads below are safe.
        orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair, _ctx.getOrg().p2);
        curPair = validateAndSetPair(DimTypesEnum.CURRENCY, curPair, _ctx.getCurrency().p2);
        fyPair = validateAndSetPair(DimTypesEnum.YEAR, fyPair, _ctx.getFy().p2);
        periodPair = validateAndSetPair(DimTypesEnum.PERIOD, periodPair, _ctx.getPeriod().p2);

        // 服务流程入参顺序：组织、财年、期间、币种
        List<String> inputs4Serviceflow = new ArrayList<>(4);
        // This position order is what the flow receives as its inputs; changing it changes the
        // meaning of each argument.
        inputs4Serviceflow.add(orgPair.p2);
        inputs4Serviceflow.add(fyPair.p2);
        inputs4Serviceflow.add(periodPair.p2);
        inputs4Serviceflow.add(curPair.p2);
        _ctx.putCustomParam("inputs4Serviceflow", inputs4Serviceflow);
        // Logs the class and scheme name together with the resolved inputs.
        log.info(String.format("[%s]-[%s] inputs4Serviceflow :%s", this.getClass().getName(), _ctx.getSchema().p2, inputs4Serviceflow));
    }

}
