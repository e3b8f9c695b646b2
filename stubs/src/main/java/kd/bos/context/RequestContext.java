// Stand-in for the platform: the request context of the current thread, from the context.* settings.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.stub.Settings;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long userId = Long.parseLong(Settings.get("context.userid"));

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return Settings.get("context.accountid");
    }

    public String getTenantId() {
        return Settings.get("context.tenantid");
    }

    public Lang getLang() {
        return Lang.valueOf(Settings.get("context.lang"));
    }

    public String getTraceId() {
        return Settings.get("context.traceid");
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return Long.parseLong(Settings.get("context.orgid"));
    }

    public String getClient() {
        return Settings.get("context.client");
    }

    public String getLoginIP() {
        return Settings.get("context.loginip");
    }
}
