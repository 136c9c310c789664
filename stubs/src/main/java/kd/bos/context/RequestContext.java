// Stand-in for the Kingdee Cosmic platform (kd.bos): the context of the current request (user, org, tenant), settable by the host, members this app calls only.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long userId;
    private long orgId;
    private String userName = "";
    private String tenantId = "";
    private String traceId = "";
    private String requestId = "";
    private String globalSessionId = "";
    private String clientFullContextPath = "http://127.0.0.1/ierp/";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** 把 context 的值设到当前线程 */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = context.copy();
        CURRENT.set(copy);
        return copy;
    }

    private RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        c.userName = userName;
        c.tenantId = tenantId;
        c.traceId = traceId;
        c.requestId = requestId;
        c.globalSessionId = globalSessionId;
        c.clientFullContextPath = clientFullContextPath;
        return c;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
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

    // set by the host runner
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** a new id for each request (each event the host fires) */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
