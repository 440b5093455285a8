// Stand-in for the host platform's request context: the current user and org.
package kd.bos.context;

public class RequestContext {

    /**
     * This stub keeps one static context shared by all threads, unlike the platform's per-thread
     * request context.
     */
    private static RequestContext current = new RequestContext(1L, 0L);

    private final long currUserId;
    private final long orgId;

    public RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
