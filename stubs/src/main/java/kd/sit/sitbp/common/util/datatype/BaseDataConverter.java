// Stand-in for the platform's value converter: turns raw request values into Date, Long, BigDecimal or String.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDException;

public final class BaseDataConverter {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private BaseDataConverter() {
    }

    /**
     * Null, an empty string or a value that cannot be read as the type gives null. Dates are read
     * from "yyyy-MM-dd[ HH:mm:ss]" or epoch milliseconds.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return (T) text;
        }
        if (text.isEmpty()) {
            return null;
        }
        try {
            if (type == Long.class) {
                return (T) Long.valueOf(value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValueExact());
            }
            if (type == BigDecimal.class) {
                return (T) new BigDecimal(text);
            }
            if (type == Date.class) {
                return (T) (value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(text));
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
        throw new KDException("Cannot convert to " + type.getName());
    }

    public static String toString(Object value) {
        return convert(value, String.class);
    }

    private static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
