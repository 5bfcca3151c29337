/*
 * Holds how to reach the microservice behind one group of external formulas: cloud, app, service
 * and method, an optional class path, a batch method, a filter setting and a resource module.
 * ExternalFormulaLoader fills it from a reply's mservice section, adds the class path from the
 * registration row, and hands it out per formula name.
 */
package kd.fi.bcm.business.formula.register;

import java.util.List;

public class ExternalFormulaServiceConfig {

    private String cloudId;
    private String appId;
    private String service;
    private String method;
    private String clazzPath;

    private String batchMethod;

    /**
     * Filled from the isFilterMember key of the mservice section.
     */
    private String filterMethod;

    /**
     * May stay null; in that case the loader copies it into ExternalFormulaConfig as an empty
     * string.
     */
    private String resModule;

    public ExternalFormulaServiceConfig() {
    }

    /**
     * Sets only the four connection fields; the remaining fields stay null.
     */
    public ExternalFormulaServiceConfig(String cloudId, String appId, String service, String method, List<ExternalFormulaCatlog> catlogItems) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.service = service;
        this.method = method;
    }




    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getClazzPath() {
        return clazzPath;
    }

    public void setClazzPath(String clazzPath) {
        this.clazzPath = clazzPath;
    }


    public String getBatchMethod() {
        return batchMethod;
    }

    public void setBatchMethod(String batchMethod) {
        this.batchMethod = batchMethod;
    }

    public String getFilterMethod() {
        return filterMethod;
    }

    public void setFilterMethod(String filterMethod) {
        this.filterMethod = filterMethod;
    }

    public String getResModule() {
        return resModule;
    }

    public void setResModule(String resModule) {
        this.resModule = resModule;
    }
}
