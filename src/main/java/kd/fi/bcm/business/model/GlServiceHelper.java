/*
 * Static bridge from consolidation integration code to general-ledger services. Each method
 * dispatches to a service in the "fi"/"gl" app through DispatchServiceHelper.invokeBizService and
 * measures the call with System.currentTimeMillis. It hands the elapsed time to
 * IntegrationUtil.addTimeUse under a "Service:method" label in the shared IIntegrateContext. The
 * list-returning variants send the query object's toString text and decode a JSON string reply,
 * while the Api variants wrap that text in a map under "data" and return the service's reply map
 * unchanged. Most methods also write the request and reply to ErrorLogServiceHelper under the
 * context model's p1, prefixed with the schema and org p2 values.
 */
package kd.fi.bcm.business.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class GlServiceHelper {

    /**
     * Shared watch logger; only the JSON getBalance overload starts its watch and writes to it.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(GlServiceHelper.class);

    /**
     * Sends the query as its toString text to BalanceService.getBalance and decodes the JSON reply
     * into a list of row maps; a null reply gives null, and a reply JSONUtils cannot parse is
     * rethrown as a system-error KDException.
     */
    public static List<Map<String, Object>> getBalance(BalanceQueryParam param, IIntegrateContext _ctx) {
        // 启动性能监控
        log.startWatch();
        // The start time is taken just before the dispatch and recorded before decoding, so the
        // logged cost covers the remote call only.
        Long starTime = System.currentTimeMillis();
        String result = (String)DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService",
                "getBalance", new Object[] { param.toString() });
        //监控统计
        IntegrationUtil.addTimeUse(_ctx, starTime, "BalanceService:getBalance");
        log.info("BalanceQueryParam单次取数耗时");
        if (result == null) {
            return null;
        }
        try {
            return (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.systemError, new Object[] { e });
        }
    }

    /**
     * Wraps the query text under the "data" key and returns the service's reply map as is; the
     * parameters and the reply are both written to the error log so a fetch can be traced per
     * schema and org.
     */
    public static Map<String, Object> getBalance(BalanceQueryParamApi param, IIntegrateContext _ctx) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("data", param.toString());
        // Log prefix of the form "<schema p2>|<org p2>", used by both log entries of this call.
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        // 记录日志，方便排查
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceParam",
                schemeAndOrg + ":" + param.toString());
        // 启动性能监控
        Long starTime = System.currentTimeMillis();
        Map<String, Object> res = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "gl",
                "BanlanceServiceApiHelper", "getBalance", new Object[] { temp });
        //监控统计
        IntegrationUtil.addTimeUse(_ctx, starTime, "BanlanceServiceApiHelper:getBalance");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceResult",
                schemeAndOrg + ":" + res.toString());
        return res;
    }

    /**
     * Same request as the map-based getBalance plus the "useBookInterface" flag set to "1"; it
     * calls the same remote method and uses the same log keys and timing label, so entries from
     * the two overloads cannot be told apart by label.
     */
    public static Map<String, Object> getxkBalance(BalanceQueryParamApi param, IIntegrateContext _ctx) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("data", param.toString());
        temp.put("useBookInterface", "1");
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        // 记录日志，方便排查
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceParam",
                schemeAndOrg + ":" + param.toString());
        // 启动性能监控
        Long starTime = System.currentTimeMillis();
        Map<String, Object> res = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "gl",
                "BanlanceServiceApiHelper", "getBalance", new Object[] { temp });
        //监控统计
        IntegrationUtil.addTimeUse(_ctx, starTime, "BanlanceServiceApiHelper:getBalance");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceResult",
                schemeAndOrg + ":" + res.toString());
        return res;
    }

    /**
     * Reclassification balances: the query text goes to BalanceService.getReClassBalance and the
     * raw string reply is returned without decoding, with the parameters and the reply logged.
     */
    public static String getBalance(BalanceReClassNumberParam param, IIntegrateContext _ctx) {
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceParam",
                schemeAndOrg + ":" + param.toString());
        // 启动性能监控
        Long starTime = System.currentTimeMillis();
        String res = (String)DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService",
                "getReClassBalance", new Object[] { param.toString() });
        //监控统计
        IntegrationUtil.addTimeUse(_ctx, starTime, "BalanceService:getReClassBalance");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getBalanceResult",
                schemeAndOrg + ":" + res);
        return res;
    }

    /**
     * Cash-flow counterpart of the JSON getBalance overload, with the same null handling, decoding
     * and KDException wrapping but no error-log entries.
     */
    public static List<Map<String, Object>> getCashFlowAmount(CashflowQueryParam param, IIntegrateContext _ctx) {
        Long starTime = System.currentTimeMillis();
        String result = (String)DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowService",
                "getCashFlowAmount", new Object[] { param.toString() });
        //监控统计
        IntegrationUtil.addTimeUse(_ctx, starTime, "CashflowService:getCashFlowAmount");
        if (result == null) {
            return null;
        }
        try {
            return (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.systemError, new Object[] { e });
        }
    }

    /**
     * Map-based cash-flow query sent to CashflowServiceApiHelper.getCashflow; its log entries use
     * the getCashFlowAmountParam and getCashFlowAmountResult keys instead of the balance ones.
     */
    public static Map<String, Object> getCashFlowAmount(CashflowQueryParamApi param, IIntegrateContext _ctx) {
        Map<String, Object> temp = new HashMap<>();
        // Any failure while turning the query into text is rethrown as a KDBizException carrying
        // only the original message, before anything is logged or sent.
        try {
            temp.put("data", param.toString());
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getCashFlowAmountParam",
                schemeAndOrg + ":" + param.toString());
        Long starTime = System.currentTimeMillis();
        Map<String, Object> res = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "gl",
                "CashflowServiceApiHelper", "getCashflow", new Object[] { temp });
        //监控统计
        IntegrationUtil.addTimeUse(_ctx, starTime, "CashflowServiceApiHelper:getCashflow");
        ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "getCashFlowAmountResult",
                schemeAndOrg + ":" + res.toString());
        return res;
    }

    /**
     * Returns true when the check is bypassed or when GL reports the book closed for the given org
     * number, book type, year and period. When parameter CM042 is off for the context's model and
     * scene, the answer is true without any GL call. When it is on, orgs whose p2 is in the
     * model's CM042 exception set also pass, and every other org gets GL's isAccountBookClose
     * answer, which is logged with the four arguments.
     */
    public static boolean isAccountBookClose(IIntegrateContext _ctx, String orgNumber, String bookType, String yearNum,
                                             String periodNum) {
        // CM042
        // 参数CM042启用时才校验过账，例外组织直接通过
        boolean allowFetchingData = ConfigServiceHelper.getCM042(_ctx.getModel().p1,
                _ctx.getScene().p1);
        if (allowFetchingData) {
            Set<String> exceptOrgs4CM042 = ConfigServiceHelper.getExceptOrgs4CM042(_ctx.getModel().p1);
            // A context without an org skips the exception lookup and goes straight to GL.
            if (_ctx.getOrg() != null && exceptOrgs4CM042.contains(_ctx.getOrg().p2)) {
                return true;
            }
            Boolean result = (Boolean)DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService",
                    "isAccountBookClose", new Object[] { orgNumber, bookType, yearNum, periodNum });
            ErrorLogServiceHelper.saveErrorLog(_ctx.getModel().p1, "isAccountBookClose",
                    orgNumber + "|" + bookType + "|" + yearNum + "|" + periodNum + ":" + result);
            return result.booleanValue();
        }
        return true;
    }
}
