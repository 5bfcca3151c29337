/*
 * Template for integration outputs. output() always runs beforeOutput, doOutput and afterOutput in
 * that order. beforeOutput fixes the ordered list of dimension numbers and their index map for the
 * model. It also stores the model's lock dimension in the context under "lockDim", so subclasses
 * may use these only inside doOutput or later. The constructor reads the data-trace switch and the
 * model's distinguish-zero-and-null flag once per instance.
 */
package kd.fi.bcm.business.integration.di.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ConfigEnum;

public abstract class AbstractDIOutput implements DIIOutput {

    protected DIIIntegrateContext _ctx;
    protected List<String> dimNumbers;    // 维度number排序列表
    /**
     * Filled only in beforeOutput. Calling getDimIndex before that throws.
     */
    private Map<String, Integer> dimIndexMap; // 维度number与下标索引
    protected static final String LOCK_DIM = "lockDim";
    protected boolean isOpenTrace;
    protected boolean iSDistZeroAndNull;// 区分无数据/null和数值0

    public AbstractDIOutput(DIIIntegrateContext ctx) {
        this._ctx = ctx;
        this.isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        this.iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1,"isDistinguish0AndNull");
    }

    @Override
    public void output() {
        beforeOutput();
        doOutput();
        afterOutput();
    }

    protected void beforeOutput() {
        // The order follows the values of the short-number map. Each number's position in this
        // list is its index in dimIndexMap and in any dimension array built from it.
        dimNumbers = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(_ctx.getModel().p2).values());
        dimIndexMap = new HashMap<>(dimNumbers.size());
        for (int i = 0; i < dimNumbers.size(); i++) {
            dimIndexMap.put(dimNumbers.get(i), i);
        }
        // 获取锁定维度
        _ctx.putCustomParam(LOCK_DIM, IntegrationUtil.getLockDim(_ctx.getModel().p1));
    }

    protected abstract void doOutput();

    protected void afterOutput() {

    }

    // 维度number取得下标
    protected int getDimIndex(String number) {
        // Unboxes the map value, so a number that is not a model dimension throws
        // NullPointerException.
        return dimIndexMap.get(number);
    }

    /**
     * Cached per thread under the key "org|scenario|year|period". The result is the org's
     * auto-convert currencies with the entity's own currency removed.
     */
    protected Set<String> getAutoCvts(String orgNum, String scenarioNum, String yearNum, String periodNum) {
        return ThreadCache.get(orgNum + "|" + scenarioNum + "|" + yearNum + "|" + periodNum, () -> {
            Set<String> currencys = ConvertServiceHelper.getAutoPCByOrgNum(_ctx.getModel().p2, orgNum, scenarioNum, yearNum, periodNum);
            String orgEC = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, orgNum).getCurrency();
            currencys.remove(orgEC);
            return currencys;
        });
    }
}
