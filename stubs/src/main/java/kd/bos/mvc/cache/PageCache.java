// Stand-in for the platform's page cache: strings per page id, shared by all threads, visible as soon as they are put.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    public String get(String key) {
        return values.get(key);
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Values are already visible at put; nothing is left to write. */
    public void saveChanges() {
    }
}
