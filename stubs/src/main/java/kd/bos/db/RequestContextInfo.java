// Stand-in for the platform: the tenant and account of the current request.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final RequestContext rc = RequestContext.get();

    public static RequestContextInfo get() {
        return new RequestContextInfo();
    }

    public String getTenantId() {
        return rc.getTenantId();
    }

    public String getAccountId() {
        return rc.getAccountId();
    }
}
