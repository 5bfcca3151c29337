/*
 * Collects every registered MergeFlowCustomService implementation into a new list. The list is
 * empty when none is registered, and each call loads the providers anew.
 */
package kd.fi.bcm.business.mergecontrol.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 流程业务定制：按 java.util.ServiceLoader 找出部署时登记的 MergeFlowCustomService 实现
 * （META-INF/services/kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService）
 */
public class MergeCustomServiceHelper {

    private MergeCustomServiceHelper() {
    }

    public static List<MergeFlowCustomService> findCustomService() {
        List<MergeFlowCustomService> services = new ArrayList<>(2);
        for (MergeFlowCustomService service : ServiceLoader.load(MergeFlowCustomService.class)) {
            services.add(service);
        }
        return services;
    }
}
