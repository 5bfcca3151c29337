/*
 * Stand-in for the check application (cloud epm, app epml), which runs elsewhere: EpmlCheckMsService
 * takes the push status of checked data and keeps it in the store (app_servicecall). The service
 * dispatcher finds it here.
 */
package kd.epm.epml;

import java.util.Map;

import kd.bos.service.AppCalls;

public final class EpmlServices {

    private EpmlServices() {
    }

    public static class EpmlCheckMsService {

        public void updatePushStatus(Map<String, Object> arg) {
            AppCalls.record("epm/epml/EpmlCheckMsService", "updatePushStatus", "Complete", arg);
        }
    }
}
