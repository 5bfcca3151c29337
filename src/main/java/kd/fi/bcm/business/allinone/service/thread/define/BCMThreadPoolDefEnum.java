/*
 * Names the thread pools used by the business code, each with a default core and maximum pool
 * size. BCMThreadPoolService.doExecute passes these constants to ThreadPoolService.getInstance
 * through the IThreadPoolDef interface. In every constant the core size equals the maximum size.
 * Only the two waiting pools report isIgnore as true.
 */
package kd.fi.bcm.business.allinone.service.thread.define;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public enum BCMThreadPoolDefEnum implements IThreadPoolDef {
    CM_COMMON(16, 16), bcm_allInOne(20, 20),
    bcm_allInOne_merge(50, 50), bcm_allInOne_mergechk(20, 20), bcm_allInOne_detail(50, 50), bcm_allInOne_unit(50, 50), bcm_allInOne_wait(100, 100),
    bcm_perm_upgrade(8, 8), bcm_model_upgrade(8, 8), bcm_Integrate_detail(10, 10), bcm_Integrate_detail_bat(5, 5), bcm_glIntegrate(5, 5), bcm_calAfterIntegrate(10, 10), bcm_dataCollect(5, 5), bcm_dataCollect4org(5, 5),
    bcm_modelolap(10, 10),
    bcm_adjustOper(10, 10), bcm_adjustChildTaskOper(15, 15), bcm_checkTaskOper(10, 10), pool_name_adjustunitwaiting(150, 150), pool_name_adjustdetailtask(50, 50),
    bcm_syncThreadOpr(50, 50), bcm_syncThreadOprOther(50, 50), bcm_cslreportprocess(50, 50), bcm_sync_formulas(1, 1), bcm_merge_chk(15, 15),
    bcm_reportlist_chk(5, 5), bcm_schedule_chk(5, 5),
    bcm_reportexport(5, 5), bcm_reportexport2(10, 10),
    bcm_tplLinkInfo(10, 10), bcm_extMerge(10, 10), bcm_syncConvertExtThread(10, 10), bcm_syncConvertOlapThread(10, 10), bcm_BizRuleExecuteThreadPool(10, 10), bcm_auditlogs(20, 20),
    /**
     * This pool is sized from the processor count when the enum class initializes, so on an
     * 8-processor host both its core and maximum sizes are 8.
     */
    bcm_completableFuture_future(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors()),
    bcm_mergecontrolmonitor(5, 5);
    private final Integer defaultMaxPoolSize;
    private final Integer defaultCorePoolSize;

    /**
     * The arguments come in core-then-max order, the reverse of the field declarations above, so a
     * new constant must list the core size first.
     */
    BCMThreadPoolDefEnum(int defaultCorePoolSize, int defaultMaxPoolSize) {
        this.defaultCorePoolSize = defaultCorePoolSize;
        this.defaultMaxPoolSize = defaultMaxPoolSize;
    }

    @Override
    public Integer getDefaultMaxPoolSize() {
        return defaultMaxPoolSize;
    }

    @Override
    public Integer getDefaultCorePoolSize() {
        return defaultCorePoolSize;
    }

    @Override
    public boolean isIgnore() {
        // The two constants are compared by identity. Every other constant returns false.
        return this == bcm_allInOne_wait || this == pool_name_adjustunitwaiting;
    }
}
