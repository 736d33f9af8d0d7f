// Stand-in for the host's request context: the current user, account and trace of this thread's request.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId = 1L;
    private String userName = "admin";
    private String accountId = "1";
    private String tenantId = "tenant";
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String traceId = Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        return getOrCreate();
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

    public static RequestContext copy(RequestContext from) {
        RequestContext c = new RequestContext();
        c.currUserId = from.currUserId;
        c.userName = from.userName;
        c.accountId = from.accountId;
        c.tenantId = from.tenantId;
        c.client = from.client;
        c.loginIP = from.loginIP;
        c.traceId = from.traceId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
