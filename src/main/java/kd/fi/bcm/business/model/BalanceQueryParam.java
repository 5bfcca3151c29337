/*
 * Serializes the balance query parameters to JSON text through toString, which is the text the
 * ledger balance service reads.
 */
package kd.fi.bcm.business.model;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 科目余额表查询参数（总账余额服务 getBalance）; the service reads the JSON text of toString.
 */
public class BalanceQueryParam {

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
