// Stand-in for the platform's language: a language code.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public class Lang {
    private final String code;

    private Lang(String code) {
        this.code = code;
    }

    /** The current request's language, zh_CN without one. */
    public static Lang get() {
        RequestContext ctx = RequestContext.get();
        return ctx == null || ctx.getLang() == null ? from("zh_CN") : ctx.getLang();
    }

    public static Lang from(String code) {
        return new Lang(code);
    }

    @Override
    public String toString() {
        return code;
    }
}
