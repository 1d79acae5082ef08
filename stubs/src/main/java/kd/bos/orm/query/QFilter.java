// Stand-in for the platform's query filter, evaluated on loaded objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds the condition to this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * Whether the object passes. A condition on an entry field ("entry.field") keeps the object
     * when some row passes, and removes the rows that don't.
     */
    public boolean test(DynamicObject obj) {
        int dot = property.indexOf('.');
        boolean pass;
        if (dot > 0 && obj.getDataEntityType().getProperty(property.substring(0, dot)) instanceof EntryProp) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.substring(0, dot));
            rows.removeIf(row -> !matches(row.get(property.substring(dot + 1))));
            pass = !rows.isEmpty();
        } else {
            pass = matches(obj.get(property));
        }
        return pass && ands.stream().allMatch(f -> f.test(obj));
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
                return values != null && values.stream().anyMatch(v -> same(actual, v));
            // Only the five compare operators above are handled, so others such as ">", "<" and
            // "like" throw here, while the platform's filter accepts them.
            default:
                throw new IllegalArgumentException("Unsupported compare " + cp);
        }
    }

    /** Orders two values: dates by time, numbers and numeric strings by value, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return value instanceof String ? new BigDecimal((String) value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
