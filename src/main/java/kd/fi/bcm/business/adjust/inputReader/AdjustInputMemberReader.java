/*
 * Turns raw adjustment input into resolved objects such as member sets, money nodes, float-scope
 * nodes and dimension scopes. Each resolve method names a handler key: a dimension number,
 * "ConvertMoney", "CommonMoney", "floatscope" or "dimensionscope". It asks InputHandlerProxy for
 * the handler for that key under this reader's context, then casts the handler's result to the
 * type it expects. The context is either passed in or created lazily by getDefaultctx, and is
 * kept, so all calls on one reader share it.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.Set;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.Pair;

/**
 * 成员读取器
 *
 */
public class AdjustInputMemberReader {


    private AdjustOperationContext ctx;

    private InputHandlerProxy proxy;


    public AdjustInputMemberReader() {
        // Each reader gets a fresh proxy from getInstance; handlers are reused through the thread
        // cache the proxy consults, not through this field.
        this.proxy = InputHandlerProxy.getInstance();
    }

    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        // Chains to the no-arg constructor so the proxy is set before the context is stored.
        this();
        this.ctx = ctx;
    }

    /**
     * 解析得到对应的维度成员，金额名称，单间数据。
     *
     * @param sign
     * @return
     */
    public Object resolveInputValue(String sign, Object inputValue) {
        return proxy.invokeHandler(getDefaultctx(), sign).resolveInputValue(inputValue);
    }


    /**
     * 获取多维取值节点
     *
     * @param inputValue
     * @return
     */
    public MutiDimensionNode resolveFloatScopeInputValue(Object inputValue) {
        return (MutiDimensionNode) proxy.invokeHandler(getDefaultctx(), "floatscope").resolveInputValue(inputValue);
    }

    /**
     * 取得维度区域
     *
     * @param dimNum
     * @param inputValue
     * @return
     */
    public DimensionScope resolveDimensionScopeInputValue(String dimNum, Object inputValue) {
        return (DimensionScope) proxy.invokeHandler(getDefaultctx(), "dimensionscope").resolveInputValue(Pair.onePair(dimNum, inputValue));
    }


    /**
     * 获取上下文
     *
     * @return
     */
    public AdjustOperationContext getDefaultctx() {
        if (this.ctx == null) {
            // With no context supplied, one built with 0L is created on first use and kept for
            // every later call.
            this.ctx = new AdjustOperationContext(0L);
        }
        return this.ctx;
    }


    public DimMemberNode resolveSingleDimMemInputValue(String dimNum, Object inputValue) {
        Set<DimMemberNode> results = resolveDimMemInputValue(dimNum, inputValue);
        // Gives an element of the set, which is not a defined one when several members match, and
        // null when nothing matched.
        return !results.isEmpty() ? results.iterator().next() : null;
    }

    /**
     * 解析维度成员集合
     *
     * @param dimNum
     * @param inputValue
     * @return
     */
    public Set<DimMemberNode> resolveDimMemInputValue(String dimNum, Object inputValue) {
        // Unchecked cast that relies on the handler for dimNum returning a set of member nodes.
        return (Set<DimMemberNode>) resolveInputValue(dimNum, inputValue);
    }


    /**
     * 解析得到转换金额
     *
     * @param inputValue 转换金额对象
     * @return
     */
    public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode inputValue) {
        return (ConvertMoneyNode) resolveInputValue("ConvertMoney", inputValue);
    }


    /**
     * 解析得到金额项名称
     *
     * @param inputValue
     * @return
     */
    public CurrencyMoneyNode resolveInputMoney(CurrencyMoneyNode inputValue) {
        return (CurrencyMoneyNode) resolveInputValue("CommonMoney", inputValue);
    }


}
