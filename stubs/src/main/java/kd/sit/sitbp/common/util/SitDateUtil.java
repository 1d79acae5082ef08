// Stand-in for the platform's date helper: converts the named values of a map to Date in place.
package kd.sit.sitbp.common.util;

import java.util.Date;
import java.util.Map;

import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public final class SitDateUtil {
    private SitDateUtil() {
    }

    public static void convertDate(Map<String, Object> data, String[] keys) {
        for (String key : keys) {
            if (data.containsKey(key)) {
                data.put(key, BaseDataConverter.convert(data.get(key), Date.class));
            }
        }
    }
}
