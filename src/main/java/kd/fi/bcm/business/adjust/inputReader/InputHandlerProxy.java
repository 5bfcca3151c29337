/*
 * Picks and caches the input handler for a key. invokeHandler finds a map in BcmThreadCache and,
 * on first use of a key, fills it with getInputHandler. getInputHandler builds the handler on a
 * clone of the context rather than on the caller's object. Entity, convert money, internal company
 * and olap org share one map per model, scenario, year and period. Every other key gets its own
 * map keyed by model and the key.
 */
package kd.fi.bcm.business.adjust.inputReader;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.fi.bcm.business.adjust.inputReader.handler.AccountInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.CommonInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.ConvertInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.DefaultInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.DimensionScopeHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.EntityInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.FloatScopeInputHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.ICInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.OlapOrgInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.BcmThreadCache;

import org.apache.http.client.utils.CloneUtils;

/**
 * @Description 输入处理器代理
 *
 */
class InputHandlerProxy {


    /**
     * Returns a fresh proxy on each call; the proxy has no fields, so all caching lives in the
     * thread cache.
     */
    static InputHandlerProxy getInstance() {
        return new InputHandlerProxy();
    }


    /**
     * 参数签名匹配处理器对象
     *
     * @param ctx
     * @param sign
     * @return
     */
    public IInputHandler invokeHandler(AdjustOperationContext ctx, String sign) {
        Map<String, IInputHandler> invokeHandlerMap;
        if (needInsulateVer(sign)) {
             //实体,金额,内部单位,组织每个版本单独缓存对象,key带上版本ID
             invokeHandlerMap = (Map) BcmThreadCache.get("InputHandlerProxy", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), Maps::newHashMap);
        }else{
             //不分版本,整个模型共用
             invokeHandlerMap = (Map) BcmThreadCache.get("InputHandlerProxy", ctx.getModelId(), sign, Maps::newHashMap);
        }
        // computeIfAbsent keeps one handler per key in the chosen map, so a handler is built once
        // per key and cache scope.
        return invokeHandlerMap.computeIfAbsent(sign, key -> getInputHandler(ctx, sign));
    }

    private boolean needInsulateVer(String sign) {
        // Only these four keys are separated by scenario, year and period; any other key,
        // including a plain dimension number, is shared across the model.
        return "Entity".equals(sign) || "ConvertMoney".equals(sign) || "InternalCompany".equals(sign) || "olaporg".equals(sign);
    }

    private IInputHandler getInputHandler(AdjustOperationContext ctx, String sign) {

        try {
            // The clone is inside the try, so a context that cannot be cloned also ends in an
            // EmptyInputHandler, which then gets the original ctx.
            ctx = CloneUtils.cloneObject(ctx);
            switch (sign) {
                case "Entity":
                    return new EntityInputDimMemberHandler(ctx);
                case "Account":
                    return new AccountInputDimMemberHandler(ctx);
                case "InternalCompany":
                    return new ICInputDimMemberHandler(ctx);
                case "CommonMoney":
                    return new CommonInputMoneyHandler(ctx);
                case "ConvertMoney":
                    return new ConvertInputMoneyHandler(ctx);
                case "olaporg":
                    return new OlapOrgInputHandler(ctx);
                case "floatscope":
                    return new FloatScopeInputHandler(ctx);
                case "dimensionscope":
                    return new DimensionScopeHandler(ctx);
                default:
                    // Any other key is treated as a dimension number: one present in the scheme
                    // context's number map gets the generic member handler, anything else an
                    // EmptyInputHandler.
                    if(ctx.getSctx().getNumberMap().containsKey(sign)) return new DefaultInputDimMemberHandler(ctx,sign);
                    return new EmptyInputHandler(ctx);
            }
        } catch (Throwable t) {
            // Any failure while building a handler yields an EmptyInputHandler, and
            // computeIfAbsent then caches it for the key.
            return new EmptyInputHandler(ctx);
        }
    }

}
