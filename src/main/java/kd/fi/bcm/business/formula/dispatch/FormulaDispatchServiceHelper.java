/*
 * Sends a formula's work to an external microservice and returns the reply as a map. Both methods
 * look up the service config by formula name and pick a method name from it. They call the service
 * by class path when one is configured, otherwise by service name, always passing the formula name
 * and the params string. They then parse the reply as JSON. The calculate variant lets parse
 * errors propagate, while the filter-member variant logs them and returns an empty map.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public final class FormulaDispatchServiceHelper {

    /**
     * Shared logger: the calculate path logs at debug level, the filter path at info level.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, FormulaDispatchServiceHelper.class);

    /**
     * 公式调度计算
     *
     * @param formulaName 公式名称
     * @param params      远程入参
     * @return 获取的调度结果
     */
    public static Map<String, Object> dispatchCalculate2MService(String formulaName, String params,
                                                                 boolean isBatchCalc) {
        ExternalFormulaServiceConfig service = ExternalFormulaLoader.getInstance()
                .getFormulaServiceConfig(formulaName);
        String result = "";
        // Batch calls use the config's batch method name. Single calls use the plain method name.
        String method = isBatchCalc ? service.getBatchMethod() : service.getMethod();
        // A blank method name means the service cannot be called, so this fails fast before any
        // remote call.
        if (StringUtils.isEmpty(method))
            throw new KDException(String.format("%s not config invoke %s method ", service.getClazzPath(),
                    (isBatchCalc ? "batch" : "")));
        log.debug("dispatchCalculate2MService call, formulaName:" + formulaName +
                "; method:" + method + "; service.getClazzPath():" + service.getClazzPath() + "; params:" + params);
        // When a class path is configured, it is passed along with cloud, app, service and method.
        // Otherwise the call goes by service name alone. The argument array is the same in both
        // branches.
        if (StringUtils.isNotEmpty(service.getClazzPath())) {
            result = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(
                    service.getCloudId(),
                    service.getAppId(),
                    service.getClazzPath(),
                    service.getService(),
                    method,
                    new Object[]{formulaName, params});
        } else {
            result = (String) MsServiceHelper.invokeService(
                    service.getCloudId(),
                    service.getAppId(),
                    service.getService(),
                    method,
                    new Object[]{formulaName, params});
        }
        log.debug("dispatchCalculate2MService res, result:" + result);
        // The reply string is expected to be a JSON object. It is cast straight to a map, with no
        // fallback here.
        return (Map<String, Object>) JSONObject.parse(result);
    }

    /**
     * 过滤成员调度
     *
     * @param formulaName 公式名称
     * @param params      远程入参
     * @return 获取的调度结果
     */
    public static Map<String, Object> dispatchFilterMember2MService(String formulaName, String params) {
        log.info(formulaName + "filtermember param: " + params);
        ExternalFormulaServiceConfig service = ExternalFormulaLoader.getInstance()
                .getFormulaServiceConfig(formulaName);
        String result = "";
        String method = service.getFilterMethod();
        // Unlike the calculate path there is no batch choice: only the filter method is used.
        if (StringUtils.isEmpty(method)) {
            throw new KDException(String.format("%s not config invoke %s method ", service.getClazzPath(), method));
        }
        if (StringUtils.isNotEmpty(service.getClazzPath())) {
            result = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(
                    service.getCloudId(),
                    service.getAppId(),
                    service.getClazzPath(),
                    service.getService(),
                    method,
                    new Object[]{formulaName, params});
        } else {
            result = (String) MsServiceHelper.invokeService(
                    service.getCloudId(),
                    service.getAppId(),
                    service.getService(),
                    method,
                    new Object[]{formulaName, params});
        }
        log.info("filtermember result" + result);
        // The empty map is the default result. It is kept if parsing fails, so callers receive an
        // empty map rather than an exception.
        Map<String, Object> values = new HashMap<>(16);
        try {
            values = (Map<String, Object>) JSONObject.parse(result);
        } catch (Exception e) {
            log.error(e);
        }
        return values;
    }

}
