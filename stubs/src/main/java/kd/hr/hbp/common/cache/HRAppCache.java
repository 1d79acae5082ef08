// Stand-in for the HR platform's application cache: one in-memory map per region.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, IHRAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IHRAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> {
            Map<String, Object> values = new ConcurrentHashMap<>();
            return new IHRAppCache() {
                public void remove(String key) {
                    values.remove(key);
                }

                public <T> T get(String key, Class<T> type) {
                    return type.cast(values.get(key));
                }

                public void put(String key, Object value) {
                    values.put(key, value);
                }
            };
        });
    }
}
