/*
 * Deserializes the string into a CheckParam, runs the check on it, and returns the result
 * serialized back to a string.
 */
package kd.fi.bcm.business.check.service;

import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The calculation node's check service (fi/bcm_calcnode CheckMsService): runs the check of one
 * serialized CheckParam and answers with the serialized CheckResult.
 */
public class CheckMsService {

    public String check(String param) {
        // A payload that deserializes to some other type fails here with ClassCastException.
        CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes(param);
        return ObjectSerialUtil.toByteSerialized(CheckServiceHelper.check(checkParam));
    }
}
