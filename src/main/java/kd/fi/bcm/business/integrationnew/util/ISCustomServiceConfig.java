/*
 * Immutable holder of the call target. All five values are set once by the constructor and only
 * read afterwards through getters.
 */
package kd.fi.bcm.business.integrationnew.util;

/**
 * Where a scheme's custom service is called: cloud, app, service number, method and, for a
 * class-path call, the class path.
 */
public class ISCustomServiceConfig {

    private final String cloudId;
    private final String appId;
    private final String service;
    private final String method;
    private final String clazzPath;

    /**
     * Values are stored exactly as given, nulls included; nothing is validated here.
     */
    public ISCustomServiceConfig(String cloudId, String appId, String service, String method, String clazzPath) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.service = service;
        this.method = method;
        this.clazzPath = clazzPath;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public String getClazzPath() {
        return clazzPath;
    }
}
