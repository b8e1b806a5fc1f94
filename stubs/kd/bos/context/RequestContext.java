// Stand-in for the host platform: the context of the current request (user 1 on a local client).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getClientUrl() {
        return "http://localhost:8080/ierp";
    }
}
