// Stand-in for the platform's request context: who and where the current call runs for.
package kd.bos.context;

/**
 * The request context of the current thread: tenant, account, user and organisation. The host
 * sets it with {@link #copyAndSet(RequestContext)}; {@link #get()} gives back the one of this thread.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;
    private String traceId = java.util.UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Sets a copy of the given context as this thread's context and gives the copy back. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        if (rc != null) {
            copy.tenantId = rc.tenantId;
            copy.accountId = rc.accountId;
            copy.userId = rc.userId;
            copy.orgId = rc.orgId;
            copy.traceId = rc.traceId;
        }
        CURRENT.set(copy);
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
