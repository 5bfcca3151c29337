/*
 * Runs the base snapshot flow once per entity-number group, so each group gets its own resolved
 * ids, preloaded records and snapshot rows.
 */
package kd.fi.bcm.business.erp.dis;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

/**
 * @Description 自定义属性快照数据处理器，按实体编码分组处理
 */
public class CustomPropertySnapshotDataHandler extends AbstractSnapshotDataHandler{

    public CustomPropertySnapshotDataHandler(McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> dataBeans, String strategyNumber) {
        super(mcSnapshotDynamicBuilder, dataBeans, strategyNumber);
    }

    @Override
    public void handle() {
        // groupingBy collects into a HashMap here, so the groups run in no fixed order. After the
        // loop, dataBeans holds the last group.
        Map<String, List<McDisSchemeDetailBean>> dataGroupByEntityNumber = dataBeans.stream().collect(Collectors.groupingBy(McDisSchemeDetailBean::getEntityNumber));
        for (Map.Entry<String, List<McDisSchemeDetailBean>> entry : dataGroupByEntityNumber.entrySet()) {
            entityNumber = entry.getKey();
            dataBeans = entry.getValue();
            super.handle();
        }
    }
}
