// Stand-in for the platform's per-request parameter store: a key-to-object map held per thread.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    /** Clears every key of the current thread. */
    public static void remove() {
        PARAMS.remove();
    }
}
