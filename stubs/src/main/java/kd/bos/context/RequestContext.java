/*
 * Stand-in for the platform's request context (kd.bos.context.RequestContext): who is calling (user, org, tenant).
 */
package kd.bos.context;

import java.io.Serializable;

/**
 * One context per thread; a thread started from another inherits a copy of its context. Without a host every
 * thread starts with user "1" ("admin"), org 1, tenant "default". The host changes the current thread's context
 * through {@code RequestContext.get().setUserId(...)} and the other setters.
 */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }

        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? new RequestContext() : parent.copy();
        }
    };

    private String userId = "1";
    private String userName = "admin";
    private long orgId = 1L;
    private String tenantId = "default";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes a copy of the given context the current thread's context and returns that copy. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? new RequestContext() : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        c.tenantId = tenantId;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        return "RequestContext{userId=" + userId + ", userName=" + userName + ", orgId=" + orgId + ", tenantId="
            + tenantId + "}";
    }
}
