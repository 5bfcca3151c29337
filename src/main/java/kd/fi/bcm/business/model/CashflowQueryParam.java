/*
 * Serializes the cash flow query parameters to JSON text through toString, which is the text the
 * ledger cash flow service reads.
 */
package kd.fi.bcm.business.model;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 现金流量查询参数（总账现金流量服务 getCashFlowAmount）; the service reads the JSON text of toString.
 */
public class CashflowQueryParam {

    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            // Any serialization failure is rethrown as a system-error KDException, so callers
            // never get a partial string.
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
