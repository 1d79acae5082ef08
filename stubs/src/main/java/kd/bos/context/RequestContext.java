// Stand-in for the platform's request context: the current thread's user, org, session and language.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long userId;
    private long orgId;
    private String globalSessionId = UUID.randomUUID().toString();
    private Lang lang;

    /** The current thread's context, null when the host has set none. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(new RequestContext());
        }
        return CURRENT.get();
    }

    /** Installs a copy of the given context on the current thread. */
    public static void copyAndSet(RequestContext source) {
        RequestContext copy = new RequestContext();
        copy.userId = source.userId;
        copy.orgId = source.orgId;
        copy.globalSessionId = source.globalSessionId;
        copy.lang = source.lang;
        CURRENT.set(copy);
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
