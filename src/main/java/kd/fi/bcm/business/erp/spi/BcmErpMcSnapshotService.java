/*
 * Builds BCM snapshots for distribution scheme details by grouping them on strategy number and
 * running the handler class registered for each strategy. Each handler is created reflectively
 * through a constructor that takes the snapshot builder, the group's details and the strategy
 * number, and is then handled. Processing stops at the first unsuccessful result, and the result
 * returned is the one from the last group processed.
 */
package kd.fi.bcm.business.erp.spi;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.service.AbstractErpMcSnapshotService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.fi.bcm.business.erp.dis.AbstractSnapshotDataHandler;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;

@SdkSpiApi(name = "ErpMcSnapshotService")
public class BcmErpMcSnapshotService extends AbstractErpMcSnapshotService {

    private static final Log log = LogFactory.getLog(BcmErpMcSnapshotService.class);

    @Override
    protected EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> mcDisSchemeDetailBeans, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder) {
        // groupingBy collects into a HashMap by default, so the order in which strategies run is
        // not fixed.
        Map<String, List<McDisSchemeDetailBean>> dataGroupByStrategyNum = mcDisSchemeDetailBeans.stream().collect(Collectors.groupingBy(McDisSchemeDetailBean::getStrategyNum));
        return disBcmSnapshotHandler(dataGroupByStrategyNum,mcSnapshotDynamicBuilder);
    }
    private EpbsOperationResult disBcmSnapshotHandler(Map<String, List<McDisSchemeDetailBean>> data, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder) {
        EpbsOperationResult operationResult = new EpbsOperationResult();
        // 按策略逐组创建bcm快照
        for (Map.Entry<String, List<McDisSchemeDetailBean>> entry : data.entrySet()) {
            String strategyNum = entry.getKey();
            List<McDisSchemeDetailBean> mcDisSchemeDetailBeans = entry.getValue();
            // 根据策略获取快照创建类
            DisSnapshotHandlerEnum disSnapshotHandlerEnum = DisSnapshotHandlerEnum.getDisSnapshotHandlerEnumByNumber(strategyNum);
            // Strategies with no registered handler are skipped, which leaves the previous group's
            // result in place for the check below.
            if (disSnapshotHandlerEnum != null) {
                try{
                    AbstractSnapshotDataHandler createSnapshotHandler = (AbstractSnapshotDataHandler) disSnapshotHandlerEnum.getCreateSnapshotHandler()
                                    .getConstructor(McSnapshotDynamicBuilder.class, List.class, String.class)
                            .newInstance(mcSnapshotDynamicBuilder,mcDisSchemeDetailBeans,strategyNum);
                    createSnapshotHandler.handle();
                    // The handler's own result replaces the accumulated one, and it is marked
                    // successful once handle returns without throwing.
                    operationResult = createSnapshotHandler.getOperationResult();
                    operationResult.setSuccess(true);

                } catch (Exception e) {
                    log.error("BcmSnapshotHandler error:",e);
                    // On any failure, including a missing constructor or a failed cast, the
                    // current result is marked failed with the exception message, and this stops
                    // the loop.
                    operationResult.setSuccess(false);
                    operationResult.setMsg(e.getMessage());
                }
            }
            if (!operationResult.isSuccess()){
                break;
            }
        }
        return operationResult;
    }
}
