/*
 * Calls the remote check service in the fi app with a byte-serialized CheckParam and deserializes
 * the returned string into a CheckResult; a null or empty reply yields a failed CheckResult rather
 * than an exception.
 */
package kd.fi.bcm.business.check.helper;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class CheckMsServiceHelper {

    public static CheckResult invokeCheckService(CheckParam param) {
        String restult = (String) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "CheckMsService", "check",
                new Object[]{ObjectSerialUtil.toByteSerialized(param)});

        if(StringUtils.isNotEmpty(restult)){
            return (CheckResult) ObjectSerialUtil.deSerializedBytes(restult);
        }

        return CheckResult.fail("invokeBizService CheckMsService.check fail!");
    }

}
