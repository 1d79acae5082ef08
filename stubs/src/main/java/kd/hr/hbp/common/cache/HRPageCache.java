// Stand-in for the platform's HR page cache: objects kept per page id, shared by the threads of this process.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class HRPageCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, Object> values;

    public HRPageCache(IFormView view) {
        values = PAGES.computeIfAbsent(view.getFormShowParameter().getPageId(), k -> new ConcurrentHashMap<>());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The object under the key, null when none. */
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
