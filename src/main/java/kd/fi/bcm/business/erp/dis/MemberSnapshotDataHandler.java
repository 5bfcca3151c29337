/*
 * Snapshot handler for dimension members that runs the base handling once per entity number, in
 * batches of 1000.
 */
package kd.fi.bcm.business.erp.dis;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

public class MemberSnapshotDataHandler extends AbstractSnapshotDataHandler {

    public MemberSnapshotDataHandler(McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> dataBeans, String strategyNumber) {
        super(mcSnapshotDynamicBuilder, dataBeans, strategyNumber);
    }

    @Override
    public void handle(){
        // Each pass overwrites the shared entityNumber and dataBeans fields before calling the
        // base handle, so after the loop dataBeans holds only the last group's beans. Group order
        // follows the HashMap that groupingBy builds.
        Map<String, List<McDisSchemeDetailBean>> dataGroupByEntityNumber = dataBeans.stream().collect(Collectors.groupingBy(McDisSchemeDetailBean::getEntityNumber));
        for (Map.Entry<String, List<McDisSchemeDetailBean>> entry : dataGroupByEntityNumber.entrySet()) {
            this.entityNumber = entry.getKey();
            dataBeans = entry.getValue();
            super.handle();
        }
    }

    @Override
    protected int getBatchSize() {
        return 1000;
    }
}
