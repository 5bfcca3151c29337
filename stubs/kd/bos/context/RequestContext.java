// Stand-in for the platform's request context: who runs the current request (user, tenant,
// account) and where from. The host start creates one and binds it to its thread with set(...).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String client;
    private String loginIP;
    private long orgId;
    private Lang lang = Lang.defaultLang();
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = UUID.randomUUID().toString().replace("-", "");
    private String globalSessionId = UUID.randomUUID().toString().replace("-", "");
    private String clientFullContextPath = "";

    public RequestContext() {
    }

    /**
     * A context for the given user, tenant and account, as the host start makes one.
     */
    public static RequestContext create(String userId, String userName, String tenantId, String accountId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.tenantId = tenantId;
        ctx.tenantCode = tenantId;
        ctx.accountId = accountId;
        return ctx;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.tenantId = tenantId;
        ctx.tenantCode = tenantCode;
        ctx.accountId = accountId;
        ctx.client = client;
        ctx.loginIP = loginIP;
        ctx.orgId = orgId;
        ctx.lang = lang;
        ctx.traceId = traceId;
        ctx.globalSessionId = globalSessionId;
        ctx.clientFullContextPath = clientFullContextPath;
        return ctx;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
